/*
 * Tests the sign-in button of the LoginFragment that MainActivity shows when no session is active.
 * A successful sign-in saves the profile fields to preferences, finishes MainActivity with Drawer
 * as the next screen and posts a person record. A failed profile request leaves all of that
 * undone, so a second tap can still succeed.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.Session;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SignInTest extends AppTest {

	MainActivity main;

	@Before
	public void showLogin() {
		// With the active session cleared, MainActivity puts the login fragment in
		// android.R.id.content, which tapSignIn depends on.
		Session.setActiveSession(null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void tapSignIn() {
		main.getSupportFragmentManager().findFragmentById(android.R.id.content).getView()
				.findViewById(R.id.login_btn).performClick();
	}

	@Test
	public void signInSavesProfilePostsPersonAndOpensDrawer() {
		int before = server.posted("people").size();
		tapSignIn();
		// MainActivity finishing marks the end of sign-in; the saved profile values are checked
		// only after it.
		waitFor(() -> main.isFinishing());

		assertEquals("Ada", prefs.getString("firstName", null));
		assertEquals("Okafor", prefs.getString("lastName", null));
		assertEquals("100001", prefs.getString("profileId", null));
		assertEquals("04/12/1990", prefs.getString("userBirthday", null));
		assertEquals("Northfield", prefs.getString("userLocation", null));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Drawer.class.getName(), next.getComponent().getClassName());

		// stored only when signed right; work is a JSON text, so its quotes and spaces are url-encoded in the hash
		waitFor(() -> server.posted("people").size() > before);
		Map<String, String> person = server.posted("people").get(before);
		assertEquals("100001", person.get("facebook_id"));
		assertEquals("Okafor", person.get("last_name"));
		assertEquals("ada.okafor@mail.example", person.get("email"));
		// The posted value is passed as the assertion message, so a mismatch shows what was
		// actually sent.
		assertTrue(person.get("town_home"), person.get("town_home").contains("Lakeside"));
		assertTrue(person.get("job"), person.get("job").contains("\"Northfield Water Board\""));
	}

	@Test
	public void failedProfileRequestKeepsSignInForAnotherTry() {
		String fb = prefs.getString("facebookUrl", null);
		// Without facebookUrl the profile request cannot be made, so the test waits for the
		// LoginFragment log line that starts with "No profile" instead of for a finish.
		prefs.edit().remove("facebookUrl").commit();
		tapSignIn();
		waitFor(() -> ShadowLog.getLogsForTag("LoginFragment").stream().anyMatch(l -> l.msg.startsWith("No profile")));
		assertFalse(main.isFinishing());
		assertNull(prefs.getString("firstName", null));
		assertNull(shadowOf(main).getNextStartedActivity());

		// Restoring the saved URL and tapping again on the same fragment shows that the failed
		// attempt left sign-in usable.
		prefs.edit().putString("facebookUrl", fb).commit();
		tapSignIn();
		waitFor(() -> main.isFinishing());
		assertEquals("Ada", prefs.getString("firstName", null));
	}
}
