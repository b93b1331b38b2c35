/*
 * Checks what starting the app does. MainActivity registers or unregisters for push according to
 * pushSetting, stores the downloaded content in local database tables, and picks either the login
 * fragment or Drawer depending on whether a cached Facebook session exists. A separate test checks
 * that MyApp.onCreate applies gaSetting to the Google Analytics opt-out. rows reads a table back
 * so the stored text can be compared.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import mdev.bluestorm.forwardng.db.DBHelper;

import stubs.StubServer;

public class StartTest extends AppTest {

	@Before
	public void noActiveSession() {
		// Each test starts with no active Facebook session, so only a session the test caches
		// itself can skip the login.
		Session.setActiveSession(null);
	}

	/** Rows of a table, each row's columns after _id joined with "|". */
	static String rows(String table) {
		StringBuilder sb = new StringBuilder();
		// try-with-resources closes the cursor and then the helper. Columns 1 and 2 are the two
		// after _id, so a step row reads like Register|Take your identity card.
		try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
				Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY _id", null)) {
			while (c.moveToNext())
				sb.append(c.getString(1)).append('|').append(c.getString(2)).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void firstLaunchRegistersPushCachesContentAndShowsLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A log under the tag "MainActivity data found" marks that the content has been stored,
		// and the tables are read only after it.
		waitFor(() -> !ShadowLog.getLogsForTag("MainActivity data found").isEmpty());

		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		// The REGISTER_EVENT extra of the first broadcast must equal the message logged under
		// Registered.
		assertEquals(sent.getStringExtra("REGISTER_EVENT"), ShadowLog.getLogsForTag("Registered").get(0).msg);

		String mc = rows("mc_data"), ba = rows("htv_ba"), steps = rows("htv_data");
		assertTrue(mc, mc.startsWith("We want a region") && mc.contains("schools that open doors.\nOur plan"));
		assertTrue(mc, mc.contains("|Our candidate grew up in Northfield"));
		assertTrue(ba, ba.startsWith("Voting is simple.") && ba.contains("|Thank you for voting."));
		// htv_data has one line per step, four with the default content.
		String[] s = steps.split("\n");
		assertEquals(4, s.length);
		assertTrue(s[0], s[0].startsWith("Register|Take your identity card"));
		assertTrue(s[3], s[3].startsWith("Mark your ballot|Mark one box"));

		Fragment login = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(login instanceof LoginFragment);
		assertEquals("Welcome. Sign in to get started.",
				((TextView) login.getView().findViewById(R.id.login_text)).getText().toString());
	}

	@Test
	public void aStepWithoutItsDescriptionIsLeftOut() throws Exception {
		// The lambda cuts the last step_desc element out of content.xml, from its opening tag to
		// the end of its closing tag, so that one step has no description.
		StubServer other = serverWith("content.xml", xml -> xml.substring(0, xml.lastIndexOf("<step_desc>"))
				+ xml.substring(xml.lastIndexOf("</step_desc>") + "</step_desc>".length()));
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor(() -> !ShadowLog.getLogsForTag("MainActivity data found").isEmpty());
			// Four steps minus the one without a description leave three rows.
			assertEquals(3, rows("htv_data").split("\n").length);
		} finally {
			// The replacement server is stopped in finally, so a failed assertion does not leave
			// it running.
			other.stop();
		}
	}

	@Test
	public void pushOffUnregisters() {
		prefs.edit().putBoolean("pushSetting", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one Unregistered log and no Registered log; the login still shows because no
		// session is cached.
		assertEquals(1, ShadowLog.getLogsForTag("Unregistered").size());
		assertTrue(ShadowLog.getLogsForTag("Registered").isEmpty());
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
	}

	@Test
	public void analyticsFollowTheSavedSetting() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		prefs.edit().putBoolean("gaSetting", false).commit();
		// onCreate is called again by hand so the changed preference is read; the opt-out must
		// follow gaSetting each time.
		app.onCreate();
		assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
		prefs.edit().putBoolean("gaSetting", true).commit();
		app.onCreate();
		assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
	}

	@Test
	public void cachedSessionOpensDrawerOnLatestNews() {
		// Opening a session and dropping the active one leaves only a cached session for
		// MainActivity to find on start.
		new Session(RuntimeEnvironment.getApplication()).openForRead(new Session.OpenRequest((Activity) null));
		Session.setActiveSession(null);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Drawer.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Going straight to Drawer adds no login fragment.
		assertNull(main.getSupportFragmentManager().findFragmentById(android.R.id.content));

		Drawer drawer = Robolectric.buildActivity(Drawer.class, next).setup().get();
		// Built from the intent MainActivity started, Drawer must add the LatestNews fragment.
		assertTrue(drawer.getSupportFragmentManager().findFragmentByTag("LatestNews").isAdded());
	}
}
