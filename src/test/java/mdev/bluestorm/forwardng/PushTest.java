package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {

	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> running;
	MainActivity main;
	int started;

	@Before
	public void noActiveSession() {
		Session.setActiveSession(null);
	}

	/** Delivers a push to MainActivity: as its launch intent, or broadcast to it once running. Returns the screen started after. */
	Intent push(String json, boolean launched) {
		Intent launch = new Intent(app, MainActivity.class);
		if (launched)
			launch.putExtra("PUSH_RECEIVE_EVENT", json);
		if (running != null)
			running.pause().stop().destroy();
		running = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = running.get();
		if (!launched) {
			shadowOf(main).getNextStartedActivity();
			app.sendBroadcast(new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string", json));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// its receivers are registered twice (onCreate and onResume), so a broadcast can start the screen twice
		Intent first = shadowOf(main).getNextStartedActivity();
		for (started = first == null ? 0 : 1; shadowOf(main).getNextStartedActivity() != null; started++)
			;
		return first;
	}

	static String msg(String id, String type) {
		return "{\"title\":\"New\",\"userdata\":{\"id\":\"" + id + "\",\"type\":\"" + type + "\"}}";
	}

	@Test
	public void eachTypeOpensItsScreenWithItsId() {
		Object[][] cases = { { "news", NewsInner.class, "newsId" }, { "video", VideoFragment.class, "itemId" },
				{ "survey", SurveyInner.class, "surveyId" }, { "gallery", PhotosInner.class, "albumId" },
				{ "event", EventsInner.class, "eventId" } };
		for (boolean launched : new boolean[] { true, false })
			for (Object[] t : cases) {
				String id = t[0] + (launched ? "-7" : "-12");
				Intent in = push(msg(id, (String) t[0]), launched);
				assertEquals(((Class<?>) t[1]).getName(), in.getComponent().getClassName());
				assertEquals(id, in.getStringExtra((String) t[2]));
				assertTrue(main.isFinishing());
				// a launch push is handled once (its extra cleared) and no login screen goes over it
				assertFalse(main.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
				if (launched)
					assertNull(main.getSupportFragmentManager().findFragmentById(android.R.id.content));
			}
		// an unknown type or a userdata without an id opens nothing but runs the login check
		assertNull(push(msg("3", "poll"), true));
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
		assertNull(push("{\"userdata\":{\"type\":\"news\"}}", true));
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
	}

	@Test
	public void noUserdataOrEmptyIdRunsLoginCheck() {
		// the check runs once however many paths call it: one login screen, one drawer
		assertNull(push("{\"title\":\"Hello\"}", true));
		assertEquals(1, main.getSupportFragmentManager().getFragments().size());
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
		assertNull(push(null, true));
		assertEquals(1, main.getSupportFragmentManager().getFragments().size());
		assertNull(push(msg("", "news"), false));
		assertEquals(1, main.getSupportFragmentManager().getFragments().size());

		new Session(app).openForRead(new Session.OpenRequest((Activity) null));
		Intent in = push(msg("", "news"), true);
		assertEquals(Drawer.class.getName(), in.getComponent().getClassName());
		assertEquals(1, started);
		assertEquals(Drawer.class.getName(), push("{\"title\":\"Hello\"}", true).getComponent().getClassName());
		assertEquals(1, started);
	}
}
