/*
 * Tests BrowserActivity, which is opened with webUrl and webTitle extras. It shows the title in
 * its custom action bar view, loads the URL into its WebView, switches to a bundled error page
 * when loading fails, and returns to the Drawer on back or on the home button.
 */
package mdev.bluestorm.forwardng.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import mdev.bluestorm.forwardng.AppTest;
import mdev.bluestorm.forwardng.Drawer;
import mdev.bluestorm.forwardng.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class BrowserActivityTest extends AppTest {

	/**
	 * Builds the screen through its full start-up lifecycle with the two extras it reads.
	 */
	BrowserActivity open(String url, String title) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("webUrl", url).putExtra("webTitle", title);
		return Robolectric.buildActivity(BrowserActivity.class, in).setup().get();
	}

	@Test
	public void loadsThePageUnderItsTitleShowsTheErrorPageAndGoesBack() {
		BrowserActivity web = open("http://social.example/campaign", "Campaign page");
		TextView title = (TextView) web.getSupportActionBar().getCustomView().findViewById(R.id.ab_title);
		assertEquals("Campaign page", title.getText().toString());
		WebView view = (WebView) web.findViewById(R.id.webView);
		assertEquals("http://social.example/campaign", shadowOf(view).getLastLoadedUrl());

		// Calls the WebView client's error callback directly with code -2 and the matching
		// host-lookup message, as a page whose host cannot be resolved would report.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://social.example/campaign");
		assertEquals("file:///android_asset/error.html", shadowOf(view).getLastLoadedUrl());

		web.onBackPressed();
		assertEquals(Drawer.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());

		web = open("http://photos.social.example/campaign", "Photo stream");
		assertTrue(web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(Drawer.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}
}
