package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class DrawerTest extends AppTest {

	static final String[] TAGS = { "LatestNews", "Videos", "Photos", "Events", "Survey", "AR", "UPhoto",
			"Manifesto", "Candidate", "HTVote", "Settings" };

	Drawer drawer;
	ListView list;

	void tap(int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the screen's load finishes before the next tap replaces it
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	@Test
	public void eachRowOpensItsScreenOnceAndBackChecksTheFirst() {
		drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		list = (ListView) drawer.findViewById(R.id.left_drawer);
		FragmentManager fm = drawer.getSupportFragmentManager();
		waitFor(() -> fm.findFragmentByTag("LatestNews").isVisible());
		assertEquals(TAGS.length, list.getCount());

		tap(0);
		assertEquals(0, fm.getBackStackEntryCount());
		// each row opens its screen under its tag (row 0 last); tapping it again replaces nothing
		for (int n = 1; n <= TAGS.length; n++) {
			int row = n % TAGS.length;
			for (int again = 0; again < 2; again++) {
				tap(row);
				assertTrue(TAGS[row], fm.findFragmentByTag(TAGS[row]).isVisible());
				assertEquals(n, fm.getBackStackEntryCount());
			}
		}

		tap(3);
		assertEquals(3, list.getCheckedItemPosition());
		drawer.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fm.findFragmentByTag("LatestNews").isVisible());
		assertEquals(0, list.getCheckedItemPosition());
	}

	@Test
	public void homeOpensAndClosesTheDrawer() {
		drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		DrawerLayout layout = (DrawerLayout) drawer.findViewById(R.id.drawer_layout);
		for (boolean open : new boolean[] { true, false }) {
			assertTrue(drawer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			// frames of the slide: the drawer moves on computeScroll as each frame is drawn
			for (int frame = 0; frame < 50; frame++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				layout.computeScroll();
			}
			assertEquals(open, layout.isDrawerOpen(GravityCompat.START));
		}
	}
}
