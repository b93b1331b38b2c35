/*
 * Tests LatestNews, the Drawer's first screen, on the stub feed with UTC as the default zone. The
 * header and rows show a headline and an excerpt, with built texts for events and surveys. Each
 * tapped item opens its screen with its id, and a link item opens BrowserActivity. Full ten-item
 * pages ask for more until a short page ends paging, a refresh starts over, and the loading row
 * opens nothing. Other tests cover an empty feed, and a small feed whose next page adds nothing
 * and whose tenth item has an unknown type.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.TimeZone;

import mdev.bluestorm.forwardng.utils.BrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class LatestNewsTest extends AppTest {

	Drawer drawer;
	ListView list;

	void open() {
		// A fixed zone keeps the dates in excerpts the same on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		list = (ListView) drawer.findViewById(R.id.otherItems);
		// More than one row means the first page has arrived.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
	}

	// headline and excerpt at a list position (0 is the header)
	String texts(int position) {
		// Building the row from the adapter lets positions that are off screen be read too.
		View row = list.getAdapter().getView(position, null, list);
		boolean head = position == 0;
		return ((TextView) row.findViewById(head ? R.id.news_rowone_headline : R.id.news_headline)).getText() + " | "
				+ ((TextView) row.findViewById(head ? R.id.news_rowone_excerpt : R.id.news_excerpt)).getText();
	}

	Intent tap(int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The result is null when the tap starts no activity.
		return shadowOf(drawer).getNextStartedActivity();
	}

	void scrollToEnd() {
		list.setSelection(list.getCount() - 1);
		// 100 ms of looper time lets the scroll handler post its page request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	// next pages asked for so far, as the screen logs them
	long pagesAsked() {
		return ShadowLog.getLogsForTag("LatestNews").stream().filter(log -> log.msg.equals("Load more")).count();
	}

	@Test
	public void showsTheFeedOpensItsItemsAndPages() throws Exception {
		open();
		assertEquals("Town hall meeting | This event is scheduled for 14 of June", texts(0));
		assertEquals("Campaign launches in Northfield | Volunteers and neighbours met in Northfield to open the campaign.", texts(1));
		assertEquals("Volunteer training day | This event is scheduled for 17 of June", texts(3));
		assertEquals("Local priorities | Number of questions: 2", texts(4));

		// Positions 0 to 5 are checked in order; position 6 is not tapped, and 7 is the link item.
		String[][] opens = { { "EventsInner", "eventId", "1" }, { "NewsInner", "newsId", "1" }, { "VideoFragment", "itemId", "1" },
				{ "EventsInner", "eventId", "2" }, { "SurveyInner", "surveyId", "1" }, { "PhotosInner", "albumId", "1" } };
		for (int i = 0; i < opens.length; i++) {
			Intent in = tap(i);
			assertEquals("mdev.bluestorm.forwardng." + opens[i][0], in.getComponent().getClassName());
			assertEquals(opens[i][2], in.getStringExtra(opens[i][1]));
		}
		Intent web = tap(7);
		assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://social.example/campaign", web.getStringExtra("webUrl"));
		assertEquals("Campaign page", web.getStringExtra("webTitle"));

		// a full page asks for the items older than its last one; the short third page is the end
		assertEquals(10, list.getAdapter().getCount());
		// Ten rows plus a full page of ten make 20, then a page of nine makes 29; a page of fewer
		// than ten is the last.
		for (int count : new int[] { 20, 29 }) {
			scrollToEnd();
			waitFor(() -> list.getAdapter().getCount() == count && list.getFooterViewsCount() == 0);
		}
		assertEquals("Meet the candidate | A short interview about priorities for the region.", texts(10));
		assertEquals("Final rally | This event is scheduled for 17 of July", texts(28));
		// A scroll after the short page sends no request, so the log still shows two.
		scrollToEnd();
		assertEquals(2, pagesAsked());
		assertEquals(29, list.getAdapter().getCount());

		// a refresh starts over at the first page, and paging works again from there
		pullToRefresh(((LatestNews) drawer.getSupportFragmentManager().findFragmentByTag("LatestNews")).pullRefresh);
		waitFor(() -> list.getAdapter().getCount() == 10);
		scrollToEnd();
		waitFor(() -> list.getAdapter().getCount() == 20 && list.getFooterViewsCount() == 0);

		// a tap on the loading row opens nothing
		try (ServerSocket silent = silentServer()) {
			// The silent server holds the page request, so the footer stays.
			scrollToEnd();
			waitFor(() -> list.getFooterViewsCount() == 1);
			// Position 20 is the footer that follows the twenty rows.
			assertNull(tap(20));
		}
		// Once the silent server closes, the request ends and the footer goes.
		waitFor(() -> list.getFooterViewsCount() == 0);
	}

	@Test
	public void anEmptyFeedEndsTheLoadOfNewsAndEvents() throws Exception {
		// Every item is removed from feed.xml.
		StubServer empty = serverWith("feed.xml", xml -> "<items></items>");
		try {
			drawer = VideosTest.openRow(0);
			LatestNews news = (LatestNews) drawer.getSupportFragmentManager().findFragmentByTag("LatestNews");
			waitFor(() -> news.mPb.getVisibility() == View.GONE);
			// The loading flag clears even though the first page brought nothing.
			assertFalse(MyApp.singleton.isLoading);
			pullToRefresh(news.pullRefresh);
			waitFor(() -> !news.pullRefresh.isRefreshing());

			ListView nav = (ListView) drawer.findViewById(R.id.left_drawer);
			nav.performItemClick(nav.getChildAt(3), 3, 3);
			shadowOf(Looper.getMainLooper()).idle();
			Events events = (Events) drawer.getSupportFragmentManager().findFragmentByTag("Events");
			waitFor(() -> events.mPb.getVisibility() == View.GONE);
			assertFalse(MyApp.singleton.eventsLoading);
			pullToRefresh(events.pullRefresh);
			waitFor(() -> !events.pullRefresh.isRefreshing());
			// The Events screen asked for no next page on the empty feed.
			assertEquals(0, EventsTest.pagesAsked());
		} finally {
			empty.stop();
		}
	}

	@Test
	public void anEmptyPageStopsPagingAndAnUnknownTypeOnlyWarns() throws IOException {
		StubServer small = HttpTaskTest.smallServer();
		try {
			prefs.edit().putString("serverUrl", "http://127.0.0.1:" + small.port()).commit();
			open();
			// Item 1 has no excerpt element, so its excerpt text is empty.
			assertEquals("Story 1 | ", texts(0));
			scrollToEnd();
			waitFor(() -> !MyApp.singleton.calledScroll);
			scrollToEnd();
			// The one next page asked for adds no rows, and the scroll after it asks for none.
			assertEquals(1, pagesAsked());
			assertEquals(10, list.getAdapter().getCount());

			// The tenth item, of type "poll", opens nothing and only raises a toast.
			assertEquals(null, tap(9));
			assertEquals("An error has occured. Please try again later", ShadowToast.getTextOfLatestToast());
		} finally {
			small.stop();
		}
	}
}
