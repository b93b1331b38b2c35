/*
 * Tests the videos list behind drawer row 1, the VideoFragment player screen it opens, and the
 * path taken when there is no connection. openRow builds a Drawer, clicks a row of its left drawer
 * list and drains the main looper; the tests then find the Videos fragment by its tag. Video data
 * loads in the background, so the tests wait on a child count, a title length or a task status
 * before asserting. Both the home button and back return to the Drawer and finish the screen.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import mdev.bluestorm.forwardng.commons.NoConnection;

public class VideosTest extends AppTest {

	/** Opens the screen behind a drawer row, as a user does. */
	static Drawer openRow(int row) {
		Drawer drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		// Idling before the click lets the list lay out, so getChildAt(row) returns a view; idling
		// afterwards runs whatever the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) drawer.findViewById(R.id.left_drawer);
		// The row index serves as both the position and the id.
		rows.performItemClick(rows.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		return drawer;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listOpensVideoThatPlaysAndHomeReturns() {
		Drawer drawer = openRow(1);
		Videos videos = (Videos) drawer.getSupportFragmentManager().findFragmentByTag("Videos");
		ListView list = (ListView) videos.getView().findViewById(R.id.videos_list);
		// More than one child means the adapter is filled and laid out; only then do getChildAt(0)
		// and getChildAt(1) exist.
		waitFor(() -> list.getChildCount() > 1);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Launch day highlights", text(list.getChildAt(0), R.id.video_name));
		assertEquals("A short interview about priorities for the region.", text(list.getChildAt(1), R.id.video_desc));

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent in = shadowOf(drawer).getNextStartedActivity();
		assertEquals(VideoFragment.class.getName(), in.getComponent().getClassName());
		// The item at list position 1 carries itemId "2", which is what the player screen
		// receives.
		assertEquals("2", in.getStringExtra("itemId"));

		VideoFragment video = Robolectric.buildActivity(VideoFragment.class, in).setup().get();
		// The title fills in once the background load returns.
		waitFor(() -> video.title.length() > 0);
		assertEquals("Meet the candidate", video.title.getText().toString());
		assertEquals("A short interview about priorities for the region.", video.description.getText().toString());
		assertEquals("http://videos.example/v2.mp4", shadowOf(video.videoView).getVideoURIString());
		assertTrue(video.videoView.isPlaying());

		assertTrue(video.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(Drawer.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
		assertTrue(video.isFinishing());
	}

	@Test
	public void unknownVideoShowsNothingAndBackReturns() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), VideoFragment.class).putExtra("itemId", "99");
		VideoFragment video = Robolectric.buildActivity(VideoFragment.class, in).setup().get();
		// An unknown id never fills the title, so the test waits for the load task itself to
		// finish. The idle then runs its completion, which AsyncTask posts to the main thread.
		waitFor(() -> video.httpMethod.getStatus() == AsyncTask.Status.FINISHED);
		shadowOf(Looper.getMainLooper()).idle();
		// For an unknown id, the spinner is hidden, the title is empty, no video URI is set and
		// nothing plays.
		assertEquals(View.GONE, video.mPb.getVisibility());
		assertEquals("", video.title.getText().toString());
		assertNull(shadowOf(video.videoView).getVideoURIString());
		assertFalse(video.videoView.isPlaying());

		video.onBackPressed();
		assertEquals(Drawer.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
		assertTrue(video.isFinishing());
	}

	@Test
	public void noConnectionShowsDialogInsteadOfList() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the test makes the device appear offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Videos videos = (Videos) openRow(1).getSupportFragmentManager().findFragmentByTag("Videos");
		NoConnection dialog = (NoConnection) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, videos.mPb.getVisibility());
		assertNull(videos.videosList.getAdapter());
	}
}
