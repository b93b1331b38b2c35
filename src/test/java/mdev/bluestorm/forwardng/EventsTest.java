/*
 * Tests the Events screen on the stub server. Rows show each event's day, month, title and time
 * span, formatted with Locale.UK. Reaching the ninth row asks for the next page until a short page
 * ends paging, and a refresh starts over. An event opens EventsInner, which shows the details and
 * offers a calendar insert, a share chooser and long-press toasts. Further tests check that a
 * hanging or refused page adds no row and stops further requests, and that an unknown event id
 * shows nothing and its buttons only toast.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class EventsTest extends AppTest {

	/**
	 * Seconds are multiplied by 1000 for Date; 1402765200 becomes 1402765200000 ms. Locale.UK
	 * fixes the language of month names, and the zone is the JVM default.
	 */
	static String format(String pattern, long seconds) {
		return new SimpleDateFormat(pattern, Locale.UK).format(new Date(seconds * 1000));
	}

	static void assertRow(View row, String title, long start, long end) {
		assertEquals(format("dd", start), VideosTest.text(row, R.id.event_day));
		assertEquals(format("MMMM", start), VideosTest.text(row, R.id.event_month));
		assertEquals(title, VideosTest.text(row, R.id.event_title));
		// The expected time reads "HH:mm - HH:mm", start first.
		assertEquals(format("HH:mm", start) + " - " + format("HH:mm", end), VideosTest.text(row, R.id.event_time));
	}

	@Test
	public void listPagesOnAndEventAddsToCalendarAndShares() throws ReflectiveOperationException {
		Drawer drawer = VideosTest.openRow(3);
		Events events = (Events) drawer.getSupportFragmentManager().findFragmentByTag("Events");
		ListView list = (ListView) events.getView().findViewById(R.id.events_list);
		waitFor(() -> list.getChildCount() > 1);
		// The first page holds ten events.
		assertEquals(10, list.getCount());
		assertRow(list.getChildAt(0), "Town hall meeting", 1402765200L, 1402772400L);
		assertRow(list.getChildAt(1), "Volunteer training day", 1403024400L, 1403031600L);

		// Row 9 is the last, and selecting it asks for the next page. That page adds two rows, 12
		// in all, and the footer going away shows that paging has ended.
		list.setSelection(9);
		waitFor(() -> list.getCount() == 12 && list.getFooterViewsCount() == 0);
		// after the short last page, a refresh starts over and paging works again
		pullToRefresh(events.pullRefresh);
		waitFor(() -> list.getCount() == 10);
		list.setSelection(9);
		waitFor(() -> list.getCount() == 12 && list.getFooterViewsCount() == 0);
		list.setSelection(10);
		// Row 10 is reached through the visible children, offset by the first visible position.
		waitFor(() -> list.getFirstVisiblePosition() > 0);
		View row = list.getChildAt(10 - list.getFirstVisiblePosition());
		assertRow(row, "Music night", 1405357200L, 1405364400L);

		list.performItemClick(row, 10, 10);
		Intent in = shadowOf(drawer).getNextStartedActivity();
		// Position 10 is the eleventh event, so its id is "11".
		assertEquals("11", in.getStringExtra("eventId"));
		EventsInner inner = Robolectric.buildActivity(EventsInner.class, in).setup().get();
		// The headline fills in once EventsInner's own load returns.
		waitFor(() -> inner.headline.length() > 0);
		assertEquals("Music night", inner.headline.getText().toString());
		assertEquals("Local bands play in support of voter registration.\nEntry is free and everyone is welcome.",
				inner.content.getText().toString());
		assertEquals("Open Air Theatre", inner.venue.getText().toString());
		assertEquals("+1 555 0111", inner.contact_phone.getText().toString());
		assertEquals("Start time: " + format("HH:mm", 1405357200L), inner.startTime.getText().toString());
		assertEquals("End time: " + format("HH:mm", 1405364400L), inner.endTime.getText().toString());

		inner.calendar.performClick();
		Intent cal = shadowOf(inner).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, cal.getAction());
		// Calendar extras are in milliseconds: 1405357200 s × 1000.
		assertEquals(1405357200000L, cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(1405364400000L, cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

		inner.share.performClick();
		Intent chooser = shadowOf(inner).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.votesite.example/music-night", send.getStringExtra(Intent.EXTRA_TEXT));

		inner.calendar.performLongClick();
		assertEquals(inner.getString(R.string.ContentDescCalendar), ShadowToast.getTextOfLatestToast());
		inner.share.performLongClick();
		assertEquals(inner.getString(R.string.ContentDescVarious), ShadowToast.getTextOfLatestToast());
	}

	// next pages asked for so far, as the screen logs them
	static long pagesAsked() {
		// ShadowLog keeps every log of the test, so the count only grows.
		return ShadowLog.getLogsForTag("Events").stream().filter(log -> log.msg.equals("Load next page")).count();
	}

	@Test
	public void aLoadingOrFailedPageAddsNoRowAndEndsPaging() throws Exception {
		Drawer drawer = VideosTest.openRow(3);
		Events events = (Events) drawer.getSupportFragmentManager().findFragmentByTag("Events");
		waitFor(() -> events.eventsList.getCount() == 10);
		// back from another screen, the first page comes before any next one
		ListView nav = (ListView) drawer.findViewById(R.id.left_drawer);
		// Row 8 opens the Manifesto screen; back then returns to Events.
		nav.performItemClick(nav.getChildAt(8), 8, 8);
		shadowOf(Looper.getMainLooper()).idle();
		drawer.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = events.eventsList;
		waitFor(() -> list.getCount() == 10);
		// No "Load next page" log yet shows that the return did not page before its first page.
		assertEquals(0, pagesAsked());

		try (ServerSocket silent = silentServer()) {
			list.setSelection(9);
			// The silent server holds the page request, so the loading footer stays.
			waitFor(() -> list.getFooterViewsCount() == 1);
			// Position 10 is the footer row; clicking it starts no activity.
			list.performItemClick(null, 10, 10);
			assertNull(shadowOf(drawer).getNextStartedActivity());
			// the page times out: no row for the timeout
			waitFor(() -> list.getFooterViewsCount() == 0);
			// After the timeout the list is still the ten rows of the first page.
			assertEquals(10, list.getCount());
		}

		// after a refresh, a page that fails at once is the last one asked for
		prefs.edit().putString("serverUrl", "http://127.0.0.1:" + server.port()).commit();
		// The refresh resets paging, so a next page can be asked for again.
		pullToRefresh(events.pullRefresh);
		waitFor(() -> !events.pullRefresh.isRefreshing());
		// A port bound and then closed has nothing listening, so the next connection to it is
		// refused at once.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		prefs.edit().putString("serverUrl", "http://127.0.0.1:" + closed.getLocalPort()).commit();
		list.setSelection(9);
		// Two requests in all: the one that timed out and this refused one.
		waitFor(() -> pagesAsked() == 2 && list.getFooterViewsCount() == 0 && !MyApp.singleton.eventsLoading);
		// Real time plus 300 ms of looper time give any further request the chance to log; the
		// count staying at 2 shows paging has stopped.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(2, pagesAsked());
		assertEquals(10, list.getCount());
	}

	@Test
	public void unknownEventShowsNothingAndItsButtonsSaySo() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), EventsInner.class).putExtra("eventId", "99");
		EventsInner inner = Robolectric.buildActivity(EventsInner.class, in).setup().get();
		// The checks wait until the detail load for id 99 has finished.
		waitFor(() -> inner.httpMethod.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("", inner.headline.getText().toString());
		inner.calendar.performClick();
		assertNull(shadowOf(inner).getNextStartedActivity());
		assertEquals("An error occrured, please try again later.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		inner.share.performClick();
		assertEquals("An error occrured, please try again later.", ShadowToast.getTextOfLatestToast());

		// once the tutorial was seen, the first swipe right leaves
		prefs.edit().putBoolean("overlayShown", true).commit();
		EventsInner seen = Robolectric.buildActivity(EventsInner.class, in).setup().get();
		NewsInnerTest.swipeRight(seen);
		assertTrue(seen.isFinishing());
	}
}
