/*
 * Shows a web page inside the app: the launching intent supplies the URL and title, the title goes
 * into a custom action-bar view with a bundled font, and the page loads in a WebView with zoom and
 * JavaScript on. A handler-driven runnable animates the window progress bar on a timer from each
 * page start, not from real load progress. A load error swaps in a local error page. Both the home
 * button and back return to the Drawer activity with a slide animation.
 */
package mdev.bluestorm.forwardng.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mdev.bluestorm.forwardng.Drawer;
import mdev.bluestorm.forwardng.MyApp;
import mdev.bluestorm.forwardng.R;

@SuppressLint("SetJavaScriptEnabled") public class BrowserActivity extends ActionBarActivity {
	String url;
	String mTitle;
	Typeface mon;
	WebView webView;
	Handler mHandler = new Handler();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The progress window feature has to be requested before setContentView, or the progress
		// bar cannot be shown.
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(true);

		setContentView(R.layout.web_view);

		Intent in =	getIntent();
		url =		in.getStringExtra("webUrl");
		mTitle =	in.getStringExtra("webTitle");
		
		// Get tracker.
		Tracker browser_t = ((MyApp) getApplication()).getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		// [START screen_view_hit]
		// Set screen name.
		browser_t.setScreenName("In-app Web Browser");
		// Send a screen view.
		browser_t.send(new HitBuilders.AppViewBuilder().build());
		// [END screen_view_hit]


		mon = 		Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		// Must run after mTitle and mon are assigned, because it reads both to build the title
		// view.
		configureAb();

		webView = (WebView) findViewById(R.id.webView);
		WebSettings ws = webView.getSettings();
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setUseWideViewPort(true);
		ws.setJavaScriptEnabled(true); 
		ws.setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Resetting to 0 restarts the timed animation for every page, including the error
				// page loaded below; a chain still running for the previous page is dropped first.
				mHandler.removeCallbacks(mProgressRunner);
				mProgress = 0;
				mProgressRunner.run();
			}

			public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
				// Loading the error asset itself fires onPageStarted, so the progress animation
				// runs again for it.
				webView.loadUrl(ERROR_PAGE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		webView.loadUrl(url);
	}

	// ERROR PAGE
	private static final String ERROR_PAGE = "file:///android_asset/error.html"; 

	// SHOW PROGRESS
	Runnable mProgressRunner = new Runnable() {
		public void run() {
			// Each tick adds 2 and repeats every 50 ms, so reaching 100 takes 50 ticks, about 2.5
			// seconds.
			mProgress += 2;
			// The window progress scale runs to 10000, so 50 becomes 5000, a half-full bar.
			setProgress(mProgress * 100);
			if (mProgress < 100) {
				mHandler.postDelayed(mProgressRunner, 50);
			}
		}
	};
	/**
	 * Starting at 100 keeps the runnable idle until a page start resets it to 0.
	 */
	private int mProgress = 100;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent in =	new Intent(this, Drawer.class);
			startActivity(in);
			finish();
			overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
			result = true;
			break;		
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void configureAb() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);
		LayoutInflater inflater = (LayoutInflater)  this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated view has no parent here; setCustomView attaches it to the action bar.
		View v = inflater.inflate(R.layout.ab_view, null);
		TextView title = 	((TextView) v.findViewById(R.id.ab_title));
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getResources().getColor(R.color.gold));
		getSupportActionBar().setCustomView(v);		
	}
	
	@Override
	public void onBackPressed() {
		Intent in =	new Intent(this, Drawer.class);
		startActivity(in);
		finish();
		overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onBackPressed();
	}
}
