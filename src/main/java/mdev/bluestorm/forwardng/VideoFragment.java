/*
 * Shows the details of one video. onCreate reads the item id from the launching intent, builds the
 * views and calls getVideoDetails. getVideoDetails checks connectivity and runs an HttpTask for
 * /video/<id>. The task's listener hides the spinner, then either shows the timeout text in
 * errorView or fills the title and description and starts playing the item's link. Without a
 * connection, a non-cancelable NoConnection dialog appears instead. Home and back both start
 * Drawer and finish this screen with a slide transition.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import java.util.ArrayList;

import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.commons.ConnCheck;
import mdev.bluestorm.forwardng.commons.NoConnection;
import mdev.bluestorm.forwardng.tasks.HttpTask;

/**
 * Shows one video chosen by the "itemId" extra: its name and description, and plays its link.
 * An activity despite the name. Home and back return to Drawer.
 */
public class VideoFragment extends ActionBarActivity {

	String mTitle = "VIDEO";
	HttpTask httpMethod;
	ConnCheck cc = new ConnCheck();
	String urlParam, itemId;
	Typeface mon, monB;
	ProgressBar mPb;
	TextView errorView, title, description;
	LinearLayout videoDets;
	VideoView videoView;
	MediaController mediaController;
	/**
	 * Holds the last item the listener handled. When a reply has several items, each one
	 * overwrites the views in turn, so the last one stays on screen.
	 */
	Data item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_fragment);

		Tracker v_inner_t = ((MyApp) getApplication())
				.getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		v_inner_t.setScreenName("Video Inner Page");
		v_inner_t.send(new HitBuilders.AppViewBuilder().build());

		mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		monB = Typeface.createFromAsset(getAssets(), "fonts/Mon-Bold.ttf");
		// Called after the fonts load, because configureAb sets mon on the action bar title.
		configureAb();

		itemId = getIntent().getStringExtra("itemId");
		// An id of 42 gives "/42". The same suffix goes into the request string and into the
		// execute call.
		urlParam = "/" + itemId;

		mPb = (ProgressBar) findViewById(R.id.vf_progress);
		mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
				.colors(getResources().getIntArray(R.array.pb_colours))
				.build());

		errorView = (TextView) findViewById(R.id.vf_errorMessage);
		videoDets = (LinearLayout) findViewById(R.id.video_details);
		videoView = (VideoView) findViewById(R.id.video_view);
		title = (TextView) findViewById(R.id.video_title);
		description = (TextView) findViewById(R.id.video_description);
		title.setTypeface(monB);
		description.setTypeface(mon);

		// Attaching the controller to the VideoView gives the user play, pause and seek controls
		// anchored to it.
		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		getVideoDetails();
	}

	private void getVideoDetails() {
		boolean conn = cc.checkNow(this);
		if (conn) {
			// The second argument is the method and then the path, each followed by a newline.
			httpMethod = new HttpTask(this, "GET\n/video" + urlParam + "\n");
			httpMethod.setListener(new HttpTask.onCompleteTask() {

				@Override
				public void onPostCompleted(ArrayList<Data> itemsList) {
					mPb.setVisibility(View.GONE);
					for (int i = 0; i < itemsList.size(); i++) {
						item = itemsList.get(i);
						String error = item.getErrorMessage();

						// Only an error text containing this phrase switches to the error view.
						// Any other item has its name and description shown.
						if (error != null && error.contains("Connection timeout,")) {
							videoDets.setVisibility(View.GONE);
							errorView.setText(error);
							errorView.setVisibility(View.VISIBLE);
						} else {
							errorView.setVisibility(View.GONE);
							videoDets.setVisibility(View.VISIBLE);
							title.setText(item.getName());
							description.setText(item.getDescription());
							// Playback starts only when the item carries a link. Without one, the
							// details still show and the video area stays empty.
							if (item.getLink() != null) {
								videoView.setVideoURI(Uri.parse(item.getLink()));
								videoView.start();
							}
						}
					}
				}
			});
			httpMethod.execute("http://203.0.113.10/video", urlParam);
		} else {
			mPb.setVisibility(View.GONE);
			NoConnection nc = new NoConnection(this);
			// Not cancelable, so only the dialog's OK button closes it. The spinner is already
			// hidden and nothing is fetched.
			nc.setCancelable(false);
			nc.show();
		}
	}

	public void configureAb() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.ab_view, null);
		TextView abTitle = (TextView) v.findViewById(R.id.ab_title);
		abTitle.setText(mTitle);
		abTitle.setTypeface(mon);
		abTitle.setTextColor(getResources().getColor(R.color.gold));
		getSupportActionBar().setCustomView(v);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home icon, enabled in configureAb with the back drawable, leads to
		// Drawer.
		case android.R.id.home:
			Intent in = new Intent(this, Drawer.class);
			startActivity(in);
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.slide_out_right);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does the same as the home button: it starts Drawer, then finishes with the same
		// transition.
		Intent in = new Intent(this, Drawer.class);
		startActivity(in);
		finish();
		overridePendingTransition(R.anim.slide_in_right,
				android.R.anim.slide_out_right);
		super.onBackPressed();
	}

}
