/*
 * Checks that the text pages behind drawer rows 7, 8 and 9 show the content MainActivity's
 * start-up stored, and that each page shares a link. The test waits for the start-up data, opens
 * each row and reads views from the drawer's window. shared() then fires the page's share item and
 * unwraps the chooser intent.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TextsTest extends AppTest {

	/**
	 * Clicks the shares menu item and takes the next started activity. That must be a chooser
	 * wrapping an ACTION_SEND intent, and the method returns the inner intent's EXTRA_TEXT.
	 * getNextStartedActivity removes the intent it returns, so each share needs its own call.
	 */
	static String shared(Drawer drawer) {
		shadowOf(drawer).clickMenuItem(R.id.shares);
		Intent chooser = shadowOf(drawer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void pagesShowWhatTheStartStoredAndShareTheirLinks() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until start-up has written four rows to htv_data, the same count the step list on
		// row 9 is later expected to show.
		waitFor(() -> SurveyTest.rows("SELECT * FROM htv_data") == 4);

		Drawer drawer = SurveyTest.openRow(7);
		View page = drawer.getWindow().getDecorView();
		assertTrue(SurveyTest.text(page, R.id.manifesto_body).startsWith("We want a region"));
		assertTrue(SurveyTest.text(page, R.id.manifesto_body).contains("doors.\nOur plan"));
		assertEquals("http://www.campaign.example/app", shared(drawer));

		drawer = SurveyTest.openRow(8);
		page = drawer.getWindow().getDecorView();
		assertTrue(SurveyTest.text(page, R.id.candidate_body).contains("fifteen years.\nShe believes"));
		assertEquals("http://www.campaign.example/app", shared(drawer));

		drawer = SurveyTest.openRow(9);
		page = drawer.getWindow().getDecorView();
		assertTrue(SurveyTest.text(page, R.id.beforeView).startsWith("Voting is simple."));
		assertTrue(SurveyTest.text(page, R.id.afterView).startsWith("Thank you for voting."));
		ExpandableListView steps = (ExpandableListView) drawer.findViewById(R.id.step_list);
		ExpandableListAdapter adapter = steps.getExpandableListAdapter();
		assertEquals(4, adapter.getGroupCount());
		assertEquals("Register", SurveyTest.text(adapter.getGroupView(0, false, null, steps), R.id.step));
		assertTrue(SurveyTest.text(adapter.getChildView(3, 0, true, null, steps), R.id.step_desc).startsWith("Mark one box"));
		assertEquals("http://www.votesite.example/app", shared(drawer));
	}
}
