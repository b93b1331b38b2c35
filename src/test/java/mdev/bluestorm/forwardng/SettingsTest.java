/*
 * Tests the Settings fragment opened from the Drawer. It covers the push and analytics switches
 * and the preferences they write, the terms link, and Facebook sign-in and sign-out. openSettings
 * must run first, because view() searches the page it stores. Push changes are observed through
 * the application's sent broadcasts, whose first extra key names the event. Sign-in is followed up
 * through the person record posted to the test server.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.net.ServerSocket;
import java.util.List;

import mdev.bluestorm.forwardng.utils.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	Drawer drawer;
	View page;

	@Before
	public void noActiveSession() {
		// No Facebook session carries over between tests, so each test starts signed out unless it
		// opens a session itself.
		Session.setActiveSession(null);
	}

	/** Opens Settings from the drawer's last row. */
	void openSettings() {
		drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		ListView list = (ListView) drawer.findViewById(R.id.left_drawer);
		// Settings is row 10 of the drawer list, and its row view is built from the adapter to
		// pass to performItemClick. Idling the main looper then lets the fragment transaction
		// commit before the fragment is looked up by tag.
		list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		page = drawer.getSupportFragmentManager().findFragmentByTag("Settings").getView();
	}

	<T extends View> T view(int id) {
		// The caller's variable type fixes T, so a wrong id or view type fails with a
		// ClassCastException at the assignment.
		return (T) page.findViewById(id);
	}

	/** The event of the push stand-in's last registration broadcast. */
	static String lastPushEvent() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Takes the newest broadcast and returns its first extra key, which names the event, such
		// as REGISTER_EVENT. It throws on an empty list, so call it only after a broadcast is
		// expected.
		return sent.get(sent.size() - 1).getExtras().keySet().iterator().next();
	}

	@Test
	public void switchesShowAndSaveSettingsAndTermsOpenBrowser() {
		prefs.edit().putBoolean("pushSetting", false).commit();
		openSettings();
		CompoundButton push = view(R.id.push_switch), ga = view(R.id.ga_switch);
		assertFalse(push.isChecked());
		assertTrue(ga.isChecked());
		// With pushSetting stored as false, the switch starts off and opening Settings sends no
		// broadcast.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

		// Each click flips the switch, and idling lets the broadcast be recorded: off to on sends
		// REGISTER_EVENT, on to off sends UNREGISTER_EVENT.
		push.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("pushSetting", false));
		assertEquals("REGISTER_EVENT", lastPushEvent());
		push.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("pushSetting", true));
		assertEquals("UNREGISTER_EVENT", lastPushEvent());
		ga.performClick();
		assertFalse(prefs.getBoolean("gaSetting", true));

		view(R.id.tc_settings).performClick();
		Intent in = shadowOf(drawer).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("http://www.appsite.example/terms", in.getStringExtra("webUrl"));
		assertEquals("TERMS & CONDITIONS", in.getStringExtra("webTitle"));
	}

	@Test
	public void signInShowsNameAndPostsPerson() {
		openSettings();
		assertEquals(View.GONE, view(R.id.fb_username).getVisibility());
		// The count is taken before the click, so the new record is found at index before no
		// matter what earlier requests posted.
		int before = server.posted("people").size();
		view(R.id.fb_button).performClick();
		waitFor(() -> view(R.id.fb_username).getVisibility() == View.VISIBLE);

		assertEquals("Logged in as Ada Okafor", ((TextView) view(R.id.fb_username)).getText().toString());
		assertEquals(View.GONE, view(R.id.fb_button).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.fb_logout_btn).getVisibility());
		waitFor(() -> server.posted("people").size() > before);
		assertEquals("Ada", server.posted("people").get(before).get("first_name"));
	}

	@Test
	public void signInWithFacebookUnreachableSavesNothing() throws Exception {
		openSettings();
		int before = server.posted("people").size();
		// Binding port 0 and then closing the socket yields a local port with nothing listening,
		// so requests to facebookUrl fail to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		prefs.edit().putString("facebookUrl", "http://127.0.0.1:" + closed.getLocalPort()).commit();
		view(R.id.fb_button).performClick();
		settle();

		assertNull(prefs.getString("profileId", null));
		assertEquals(View.VISIBLE, view(R.id.fb_button).getVisibility());
		assertEquals(View.GONE, view(R.id.fb_username).getVisibility());
		assertEquals(before, server.posted("people").size());
	}

	@Test
	public void cachedSessionShowsNameAndSignOutClearsIt() {
		// Opening a session and then dropping the active one leaves only a cached session, which
		// Settings finds on start together with the stored first and last names.
		new Session(RuntimeEnvironment.getApplication()).openForRead(new Session.OpenRequest((Activity) null));
		Session.setActiveSession(null);
		prefs.edit().putString("firstName", "Bola").putString("lastName", "Eze").commit();
		openSettings();
		assertEquals("Logged in as Bola Eze", ((TextView) view(R.id.fb_username)).getText().toString());

		view(R.id.fb_logout_btn).performClick();
		// After sign-out there is nothing left to reopen from the cache.
		assertNull(Session.openActiveSessionFromCache(drawer));
		assertEquals("You have been signed out", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(R.id.fb_button).getVisibility());
		assertEquals(View.GONE, view(R.id.fb_username).getVisibility());
	}
}
