/*
 * Displays one AR channel under a custom action bar. onCreate records a screen view, loads the Mon
 * font, builds the bar with that font, then adds a ChannelView built for the intent's channel id
 * into the ar_container frame.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.metaio.cloud.plugin.view.ChannelView;

/**
 * Shows the AR channel whose id AR.startChannel passes as "channel_id". Home and back close it.
 */
public class ArView extends ActionBarActivity {

	String mTitle = "AR";
	Typeface mon;
	FrameLayout arContainer;
	int channelId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ar_view);

		Tracker ar_view_t = ((MyApp) getApplication())
				.getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		ar_view_t.setScreenName("AR View Page");
		ar_view_t.send(new HitBuilders.AppViewBuilder().build());

		// The font must be loaded before configureAb runs, because configureAb applies mon to the
		// title; calling it first would hand setTypeface a null mon.
		mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		configureAb();

		// A missing extra gives channel 0, which is still passed on to ChannelView.
		channelId = getIntent().getIntExtra("channel_id", 0);
		arContainer = (FrameLayout) findViewById(R.id.ar_container);
		arContainer.addView(new ChannelView(this, channelId));
	}

	/**
	 * Hides the built-in title and puts the inflated ab_view in its place, with a gold title in
	 * Mon and ic_back as the home icon that onOptionsItemSelected handles.
	 */
	public void configureAb() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the action bar becomes its parent through
		// setCustomView.
		View v = inflater.inflate(R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getResources().getColor(R.color.gold));
		getSupportActionBar().setCustomView(v);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes directly instead of calling super, the same as the home button.
		finish();
	}

}
