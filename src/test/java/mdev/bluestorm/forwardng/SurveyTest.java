/*
 * Tests the survey feature: the survey list in the Drawer with its paging and pull-to-refresh, the
 * SurveyInner question form, and the SurveyComplete result screen. A successful send posts to the
 * test server's answer endpoint and records the survey in survey_data for the saved profileId. The
 * list uses survey_data to decide whether a row opens SurveyComplete or SurveyInner. openRow,
 * text, db and rows are shared helpers; db opens the database before handing the helper out, and
 * rows closes both the cursor and the helper.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Map;

import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.db.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

public class SurveyTest extends AppTest {

	static Drawer openRow(int row) {
		Drawer drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		ListView nav = (ListView) drawer.findViewById(R.id.left_drawer);
		// The row view is built from the adapter to pass to performItemClick, and idling the main
		// looper lets the row's fragment transaction commit before the caller looks for its views.
		nav.performItemClick(nav.getAdapter().getView(row, null, nav), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		return drawer;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static DBHelper db() {
		DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
		// openDb runs before the helper is returned, and every caller closes the helper when done.
		h.openDb();
		return h;
	}

	static int rows(String sql, String... args) {
		DBHelper h = db();
		Cursor c = h.getReadableDatabase().rawQuery(sql, args);
		// Only the count is needed, so the cursor is closed right after it is read.
		int n = c.getCount();
		c.close();
		h.close();
		return n;
	}

	@Test
	public void listOpensCompleteOnlyForSurveyAnsweredBySavedProfile() {
		prefs.edit().putString("profileId", "p1").commit();
		DBHelper h = db();
		// Survey 1 is recorded for p1, the saved profile, and survey 2 for another profile, so
		// only survey 1 counts as completed.
		h.insertSurvey("1", "p1");
		h.insertSurvey("2", "someone-else");
		h.close();
		Drawer drawer = openRow(4);
		ListView list = (ListView) drawer.findViewById(R.id.survey_list);
		// The adapter is set only once the feed has loaded, so the test waits for it and for four
		// rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Local priorities", text(row, R.id.survey_list_title));
		assertEquals("Number of questions: 3", text(list.getAdapter().getView(1, null, list), R.id.survey_list_num));

		String[] opens = { SurveyComplete.class.getName(), SurveyInner.class.getName(), SurveyInner.class.getName() };
		for (int i = 0; i < 3; i++) {
			// Position 0, the completed survey, opens SurveyComplete with no surveyId; positions 1
			// and 2 open SurveyInner with ids i + 1, that is "2" and "3".
			list.performItemClick(null, i, i);
			Intent in = shadowOf(drawer).getNextStartedActivity();
			assertEquals(opens[i], in.getComponent().getClassName());
			assertEquals(i == 0 ? null : String.valueOf(i + 1), in.getStringExtra("surveyId"));
		}
	}

	@Test
	public void scrollingToEndOfFullPageLoadsNextPage() throws Exception {
		// Eight surveys with ids 5 to 12 are added to the feed. Their update_at falls as the id
		// rises, from 1299999995 down to 1299999988, and they make the feed longer than one page
		// of 10.
		StringBuilder more = new StringBuilder();
		for (int i = 5; i <= 12; i++)
			more.append("<item type=\"survey\"><id>" + i + "</id><name>Survey " + i + "</name><headline>h</headline>"
					+ "<no_questions>1</no_questions><update_at>" + (1300000000 - i) + "</update_at></item>");
		StubServer paged = serverWith("feed.xml", feed -> feed.replace("</items>", more + "</items>"));
		try {
			Drawer drawer = openRow(4);
			ListView list = (ListView) drawer.findViewById(R.id.survey_list);
			waitFor(() -> list.getAdapter() != null && list.getCount() >= 10);
			// The first page holds exactly 10 items.
			assertEquals(10, list.getAdapter().getCount());
			// Selecting the last row of the page starts the next load. The wait ends when at least
			// 12 data rows are listed and the loading footer has been removed again.
			list.setSelection(9);
			waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() >= 12 && list.getFooterViewsCount() == 0);
			// Survey 12 lands at position 11, and tapping it must carry its id.
			assertEquals("Survey 12", ((Data) list.getItemAtPosition(11)).getName());
			list.performItemClick(null, 11, 11);
			assertEquals("12", shadowOf(drawer).getNextStartedActivity().getStringExtra("surveyId"));

			// after a refresh paging starts again, and a tap on its loading row opens nothing
			Survey survey = (Survey) drawer.getSupportFragmentManager().findFragmentByTag("Survey");
			// A refresh resets paging, so the list goes back to the first 10 items.
			pullToRefresh(survey.pullRefresh);
			waitFor(() -> !survey.pullRefresh.isRefreshing());
			assertEquals(10, list.getCount());
			// Inside this block the loading footer appears at position 10, below the last row, and
			// a tap on it must start nothing.
			try (ServerSocket silent = silentServer()) {
				list.setSelection(9);
				waitFor(() -> list.getFooterViewsCount() == 1);
				list.performItemClick(null, 10, 10);
				assertNull(shadowOf(drawer).getNextStartedActivity());
			}
			// The footer must be gone again once the block has closed the socket.
			waitFor(() -> list.getFooterViewsCount() == 0);
		} finally {
			paged.stop();
		}
	}

	/**
	 * The container's children alternate between question text and that question's answer group,
	 * so groups sit at the odd indices 1, 3 and 5. answer is the index of a button within the
	 * group.
	 */
	static void answer(ViewGroup questions, int group, int answer) {
		((ViewGroup) questions.getChildAt(group)).getChildAt(answer).performClick();
	}

	@Test
	public void answeringEveryQuestionPostsAndRecordsTheSurvey() {
		prefs.edit().putString("profileId", "p-inner").commit();
		SurveyInner s = Robolectric.buildActivity(SurveyInner.class, new Intent().putExtra("surveyId", "2")).setup().get();
		ViewGroup qs = (ViewGroup) s.findViewById(R.id.si_questions);
		// Survey 2 has three questions, which gives six children.
		waitFor(() -> qs.getChildCount() == 6);
		assertEquals("Have you taken part in a training scheme?", ((TextView) qs.getChildAt(0)).getText().toString());
		assertEquals("Maybe", ((RadioButton) ((ViewGroup) qs.getChildAt(5)).getChildAt(2)).getText().toString());
		int posts = server.posted("answer").size();
		answer(qs, 1, 1);
		answer(qs, 3, 0);
		s.findViewById(R.id.si_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the group at index 5 still unanswered, sending shows the hint and posts nothing.
		assertEquals("Please answer every question.", text(s.getWindow().getDecorView(), R.id.si_hint));
		assertEquals(View.VISIBLE, s.findViewById(R.id.si_hint).getVisibility());
		assertEquals(posts, server.posted("answer").size());

		answer(qs, 5, 2);
		s.findViewById(R.id.si_send).performClick();
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		Map<String, String> post = server.posted("answer").get(posts);
		assertEquals("2", post.get("survey_id"));
		assertEquals("p-inner", post.get("facebook_id"));
		// The answers field joins question:answer ids with commas, in question order.
		assertEquals("q3:a7,q4:a8,q5:a13", post.get("answers"));
		assertEquals(1, rows("SELECT * FROM survey_data WHERE _survey_id=? AND _profile=?", "2", "p-inner"));
		Intent in = shadowOf(s).getNextStartedActivity();
		// SurveyComplete receives the HTTP status in statusCode; 201 leads to its thank-you text.
		assertEquals(201, in.getIntExtra("statusCode", 0));
		SurveyComplete done = Robolectric.buildActivity(SurveyComplete.class, in).setup().get();
		assertTrue(text(done.getWindow().getDecorView(), R.id.complete_text).startsWith("Thank you for answering"));
	}

	/**
	 * Sends the form and expects a refusal: SurveyComplete starts with the given statusCode,
	 * nothing is recorded in survey_data, and the failure text is shown.
	 */
	static void sendFails(SurveyInner s, int statusCode) {
		s.findViewById(R.id.si_send).performClick();
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent in = shadowOf(s).getNextStartedActivity();
		assertEquals(statusCode, in.getIntExtra("statusCode", -1));
		assertEquals(0, rows("SELECT * FROM survey_data"));
		SurveyComplete done = Robolectric.buildActivity(SurveyComplete.class, in).setup().get();
		assertTrue(text(done.getWindow().getDecorView(), R.id.complete_text).startsWith("Sorry, something went wrong"));
	}

	@Test
	public void refusedOrUnsentAnswersShowFailureAndRecordNothing() throws Exception {
		// Survey 99 has no questions. Once the progress view hides, the form is empty, and sending
		// it must be refused with 400.
		SurveyInner s = Robolectric.buildActivity(SurveyInner.class, new Intent().putExtra("surveyId", "99")).setup().get();
		waitFor(() -> s.findViewById(R.id.si_progress).getVisibility() == View.GONE);
		assertEquals(0, ((ViewGroup) s.findViewById(R.id.si_questions)).getChildCount());
		sendFails(s, 400);

		SurveyInner s1 = Robolectric.buildActivity(SurveyInner.class, new Intent().putExtra("surveyId", "1")).setup().get();
		ViewGroup qs = (ViewGroup) s1.findViewById(R.id.si_questions);
		waitFor(() -> qs.getChildCount() == 4);
		answer(qs, 1, 0);
		answer(qs, 3, 1);
		// A closed port as serverUrl makes the answer post fail to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		prefs.edit().putString("serverUrl", "http://127.0.0.1:" + closed.getLocalPort()).commit();
		s1.findViewById(R.id.si_send).performClick();
		TextView hint = (TextView) s1.findViewById(R.id.si_hint);
		waitFor(() -> hint.getText().toString().startsWith("Your answers could not be sent"));
		// A send that cannot connect stays on the form, shows the hint, starts no activity and
		// records nothing.
		assertNull(shadowOf(s1).getNextStartedActivity());
		assertEquals(0, rows("SELECT * FROM survey_data"));
	}
}
