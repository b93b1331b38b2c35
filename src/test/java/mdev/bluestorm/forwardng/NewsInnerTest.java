/*
 * Drives the NewsInner article screen in Robolectric. open builds it from a newsId extra and waits
 * for its httpMethod task to finish, text reads one TextView, and swipeRight feeds a touch
 * sequence and then lets the main looper run. The two tests check three things: the shown
 * headline, body and update time; the share chooser or the error toast; and how the tutorial
 * overlay and a right swipe interact. Both tests rely on the overlayShown preference lasting
 * across NewsInner instances within one test.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class NewsInnerTest extends AppTest {

	NewsInner open(String newsId) {
		// The expected update time is formatted in the default zone, so the zone is pinned to UTC
		// before the activity is built; otherwise the hour in the assertion would depend on the
		// machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Intent in = new Intent(RuntimeEnvironment.getApplication(), NewsInner.class).putExtra("newsId", newsId);
		NewsInner news = Robolectric.buildActivity(NewsInner.class, in).setup().get();
		// The loaded texts are set only after httpMethod reaches FINISHED, so every test opens
		// articles through this method rather than building the activity directly.
		waitFor(() -> news.httpMethod.getStatus() == AsyncTask.Status.FINISHED);
		return news;
	}

	String text(NewsInner news, int id) {
		return ((TextView) news.findViewById(id)).getText().toString();
	}

	// a right fling across the screen, as a finger makes it
	static void swipeRight(Activity news) {
		long t = SystemClock.uptimeMillis();
		// Four points that move 100 px right each step with a 2 px downward drift: the first
		// becomes ACTION_DOWN, the last ACTION_UP and the middle two ACTION_MOVE.
		float[][] moves = { { 50, 300 }, { 150, 302 }, { 250, 304 }, { 350, 306 } };
		for (int i = 0; i < moves.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == moves.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event shares down time t and event times step 30 ms apart, so the 300 px of
			// travel takes 90 ms, which gives the gesture its speed.
			news.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, action, moves[i][0], moves[i][1], 0));
		}
		// Advancing the main looper by one second runs whatever the gesture posted, such as
		// finishing the activity or starting Drawer, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void showsTheArticleSharesItsLinkAndTheTutorialClosesForGood() {
		NewsInner news = open("2");
		assertEquals("Youth forum draws a full hall", text(news, R.id.item_headline));
		assertEquals("The youth forum at Lakeside College was full an hour before it started.\n\n"
				+ "Questions covered apprenticeships, bus fares and sports facilities.", text(news, R.id.item_content));
		assertEquals("Last updated at: 08:26 on 05 of June-2014", text(news, R.id.item_updated));

		// The share action is reached through onOptionsItemSelected directly, with a menu item
		// carrying only R.id.shares.
		news.onOptionsItemSelected(new RoboMenuItem(R.id.shares));
		Intent chooser = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.news-site.example/youth-forum", share.getStringExtra(Intent.EXTRA_TEXT));

		// the tutorial shows until closed; then a swipe right leaves for Drawer
		View close = news.findViewById(R.id.close_tut);
		// On a first article the close button of the tutorial is on screen.
		assertTrue(close.isShown());
		close.performClick();
		assertFalse(news.isFinishing());
		swipeRight(news);
		assertTrue(news.isFinishing());
		assertEquals(Drawer.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
		// on the next article the tutorial stays away, and the first swipe right leaves
		NewsInner next = open("1");
		// A null lookup means the tutorial view is not in the layout at all, not merely hidden.
		assertNull(next.findViewById(R.id.close_tut));
		swipeRight(next);
		assertTrue(next.isFinishing());
	}

	@Test
	public void aSwipeDismissesTheTutorialAndAnUnknownArticleHasNothingToShare() {
		// Id 99 gives an empty headline; sharing then starts no activity and shows the error toast
		// instead.
		NewsInner news = open("99");
		assertEquals("", text(news, R.id.item_headline));
		news.onOptionsItemSelected(new RoboMenuItem(R.id.shares));
		assertNull(shadowOf(news).getNextStartedActivity());
		assertEquals("An error occrured, please try again later.", ShadowToast.getTextOfLatestToast());

		// the first swipe only takes the tutorial away, and it stays away
		swipeRight(news);
		assertNull(news.findViewById(R.id.close_tut));
		assertFalse(news.isFinishing());
		// The first swipe stores overlayShown, which is what keeps the tutorial away afterwards;
		// only the second swipe finishes the activity.
		assertTrue(prefs.getBoolean("overlayShown", false));
		swipeRight(news);
		assertTrue(news.isFinishing());
	}
}
