/*
 * Shows the details of one event whose id arrives in the "eventId" intent extra, fetched through
 * HttpTask and written into the text views once the response arrives. The loaded Data item, its
 * slug and the start and end times in milliseconds are kept in fields, and the calendar and share
 * icons read them later in onClick. On first use a tutorial overlay sits on top of the content
 * until it is closed or swiped away, which stores "overlayShown" in the default preferences. Back,
 * the home icon and a right swipe all open Drawer and finish this activity.
 */
package mdev.bluestorm.forwardng;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.commons.ConnCheck;
import mdev.bluestorm.forwardng.commons.NoConnection;
import mdev.bluestorm.forwardng.tasks.HttpTask;
import mdev.bluestorm.forwardng.tasks.HttpTask.onCompleteTask;
import mdev.bluestorm.forwardng.utils.GestureFilter;

/**
 * Receives clicks from the calendar and share icons, and swipes from the GestureFilter that
 * dispatchTouchEvent feeds with every touch.
 */
public class EventsInner extends ActionBarActivity implements OnClickListener, GestureFilter.SimpleGestureListener {

	/**
	 * Root of the content view; the event layout goes in first and the tutorial overlay is added
	 * after it, so the overlay draws on top.
	 */
	FrameLayout container;
	View main;
	RelativeLayout eventDet;
	LinearLayout shareItems;

	ProgressBar mPb;

	Animation slideBetween;
	Animation slideOutRight;
	LayoutAnimationController controller;

	private GestureFilter detector;
	SharedPreferences mPrefs;
	private static final String TAG = "EventsInner";

	ConnCheck cc = new ConnCheck();

	HttpTask httpMethod;

	TextView errorView;

	/**
	 * Path suffix for the request, e.g. eventId "42" gives "/42"; a missing extra gives "/null" by
	 * string concatenation.
	 */
	String urlParam;
	String eventId;
	/**
	 * Last Data object from the response; it stays null until a response arrives, and onClick
	 * checks for that before building the calendar intent.
	 */
	Data item;

	TextView headline;
	TextView content;
	TextView contact_name;
	TextView contact_phone;
	TextView content_email;
	TextView venue;
	TextView address1;
	TextView address2;
	TextView address3;
	TextView city;
	TextView state;
	TextView startTime;
	TextView endTime;
	String start_time;
	String end_time;
	ImageView calendar;
	ImageView share;

	String slug;

	/**
	 * Epoch milliseconds from the server's second values times 1000; they become the begin and end
	 * extras of the calendar intent.
	 */
	long startMillis;
	long endMillis;

	View tutOverlay;
	Button closeTut;
	boolean tutShown;

	Typeface mon;
	Typeface monB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A FrameLayout is the content view rather than the inflated layout, so the overlay can be
		// stacked over it and removed later without touching the event views.
		container = new FrameLayout(getApplicationContext());
		this.setContentView(container);
		main = getLayoutInflater().inflate(R.layout.events_inner, container,
				false);
		container.addView(main);

		slideBetween = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_between);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// False on first run, so the overlay is shown until one of the two dismiss paths commits
		// true.
		tutShown = mPrefs.getBoolean("overlayShown", false);

		tutOverlay = getLayoutInflater().inflate(R.layout.tut_overlay,
				container, false);

		Tracker e_inner_t = ((MyApp) getApplication())
				.getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		e_inner_t.setScreenName("Events Inner Page");
		e_inner_t.send(new HitBuilders.AppViewBuilder().build());

		if (tutShown == false) {
			tutOverlay.setVisibility(View.VISIBLE);
			container.addView(tutOverlay);

			final LinearLayout hand = (LinearLayout) tutOverlay
					.findViewById(R.id.hand);
			hand.startAnimation(slideBetween);
			// The listener is attached after startAnimation but still fires at the end of that
			// first run, so the hand keeps looping while the overlay is shown.
			slideBetween.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// From the second run on, each repeat waits 500 ms before it moves, giving a
					// pause between loops.
					slideBetween.setStartOffset(500);
					hand.startAnimation(slideBetween);
				}
			});

			closeTut = (Button) tutOverlay.findViewById(R.id.close_tut);
			closeTut.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Closing with the button removes the overlay and saves the flag, so the
					// tutorial does not appear on later visits.
					container.removeView(tutOverlay);
					tutOverlay.setVisibility(View.GONE);

					Editor editor = mPrefs.edit();
					editor.putBoolean("overlayShown", true);
					editor.commit();
				}
			});

			// Returning true consumes every touch that reaches the overlay, so the event views
			// under it get no touches while it is shown.
			tutOverlay.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		slideOutRight = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right);
		// Swipes come back to onSwipe on this activity.
		detector = new GestureFilter(this, this);

		mon = Typeface
				.createFromAsset(getAssets(), "fonts/Mon.ttf");
		monB = Typeface.createFromAsset(getAssets(), "fonts/Mon-Bold.ttf");

		// Runs after the fonts load because the action bar title uses mon.
		configureAb();

		Intent in = getIntent();
		eventId = in.getStringExtra("eventId");
		urlParam = "/" + eventId;

		// These lookups find views inside the inflated layout because it was added to the content
		// view above.
		mPb = (ProgressBar) findViewById(R.id.ei_progress);
		mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
				.colors(getResources().getIntArray(R.array.pb_colours))
				.build());

		controller = AnimationUtils.loadLayoutAnimation(EventsInner.this,
				R.anim.controller);

		eventDet = (RelativeLayout) findViewById(R.id.event_details);
		shareItems = (LinearLayout) findViewById(R.id.share_items);

		// The share row animates its children with the loaded layout animation controller.
		shareItems.setLayoutAnimation(controller);

		errorView = (TextView) findViewById(R.id.ei_errorMessage);

		headline = (TextView) findViewById(R.id.ei_headline);
		content = (TextView) findViewById(R.id.ei_content);
		contact_name = (TextView) findViewById(R.id.ei_contactname);
		contact_phone = (TextView) findViewById(R.id.ei_contactphone);
		content_email = (TextView) findViewById(R.id.ei_contentemail);
		venue = (TextView) findViewById(R.id.ei_venuename);
		address1 = (TextView) findViewById(R.id.ei_addressone);
		address2 = (TextView) findViewById(R.id.ei_addresstwo);
		address3 = (TextView) findViewById(R.id.ei_addressthree);
		city = (TextView) findViewById(R.id.ei_venuecity);
		state = (TextView) findViewById(R.id.ei_venuestate);
		startTime = (TextView) findViewById(R.id.ei_start);
		endTime = (TextView) findViewById(R.id.ei_end);

		headline.setTypeface(monB);
		content.setTypeface(mon);
		contact_name.setTypeface(mon);
		contact_phone.setTypeface(mon);
		content_email.setTypeface(mon);
		venue.setTypeface(monB);
		address1.setTypeface(mon);
		address2.setTypeface(mon);
		city.setTypeface(mon);
		state.setTypeface(mon);
		startTime.setTypeface(mon);
		endTime.setTypeface(mon);

		calendar = (ImageView) findViewById(R.id.calendar_add);
		share = (ImageView) findViewById(R.id.event_share);

		calendar.setOnClickListener(this);
		calendar.setOnLongClickListener(vLong);
		share.setOnClickListener(this);
		share.setOnLongClickListener(vLong);

		// The fetch starts only after every view is bound, since the completion listener writes
		// into them.
		getEventDetails();
	}

	/**
	 * Checks connectivity first; with a connection it builds an HttpTask from a request string
	 * such as "GET\n/event/42\n", attaches the listener and runs it, and without one it hides the
	 * spinner and shows a NoConnection dialog that cannot be cancelled.
	 */
	private void getEventDetails() {
		boolean conn = cc.checkNow(this);

		if (conn) {
			httpMethod = new HttpTask(this, "GET\n"
					+ "/event" + urlParam + "\n");
			httpMethod.setListener(new onCompleteTask() {

				@Override
				public void onPostCompleted(ArrayList<Data> itemsList) {

					for (int i = 0; i < itemsList.size(); i++) {
						item = itemsList.get(i);
						String error = item.getErrorMessage();

						// An error containing "Connection timeout," hides the details and shows
						// the message; a null or any other error shows the details, so both
						// branches hide the spinner and show the share row.
						if (error != null && error.contains("Connection timeout,")) {
							eventDet.setVisibility(View.GONE);
							shareItems.setVisibility(View.VISIBLE);
							errorView.setText(error);
							errorView.setVisibility(View.VISIBLE);
							mPb.setVisibility(View.GONE);
						} else if (error == null
								|| !error.contains("Connection timeout,")) {
							eventDet.setVisibility(View.VISIBLE);
							shareItems.setVisibility(View.VISIBLE);
							errorView.setVisibility(View.GONE);
							mPb.setVisibility(View.GONE);
						}

						// The details are parsed and shown only in the non-timeout case, which is
						// also the only place slug and the time fields are set.
						if (eventDet.getVisibility() == View.VISIBLE) {
							slug = item.getSlug();

							Log.d(TAG, item.getEventStart());
							Log.d(TAG, item.getEventEnd());

							// The start and end are decimal seconds; for example "3600" becomes
							// 3600000 ms and formats as "01:00" when the device time zone is UTC,
							// since SimpleDateFormat uses the default zone.
							long start = Long.parseLong(item.getEventStart());
							long end = Long.parseLong(item.getEventEnd());

							Date sDate = new Date(start * 1000);
							Date eDate = new Date(end * 1000);

							SimpleDateFormat time = new SimpleDateFormat(
									"HH:mm", Locale.UK);

							start_time = time.format(sDate);
							end_time = time.format(eDate);

							// The millisecond values are kept for the calendar intent, while the
							// formatted strings only fill the two labels.
							startMillis = sDate.getTime();
							endMillis = eDate.getTime();

							Log.d(TAG, start_time);
							Log.d(TAG, end_time);

							startTime.setText("Start time: " + start_time);
							endTime.setText("End time: " + end_time);
							headline.setText(item.getHeadline());
							content.setText(item.getContent());
							contact_name.setText(item.getContactName());
							contact_phone.setText(item.getContactPhone());
							content_email.setText(item.getContentEmail());
							venue.setText(item.getVenueName());
							address1.setText(item.getVenueAd1());
							address2.setText(item.getVenueAd2());
							address3.setText(item.getVenueAd3());
							city.setText(item.getVenueCity());
							state.setText(item.getVenueState());
						}
					}
				}
			});

			// The base URL and path suffix go to execute as two parameters, separate from the
			// request string given to the constructor.
			httpMethod.execute("http://203.0.113.10/event", urlParam);

		} else {
			mPb.setVisibility(View.GONE);
			NoConnection nc = new NoConnection(this);
			nc.setCancelable(false);
			nc.show();
		}
	}

	/**
	 * Long press on either icon shows a toast with its description; returning true consumes the
	 * press so onClick does not also fire.
	 */
	private OnLongClickListener vLong = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			boolean result = false;

			switch (v.getId()) {
			case R.id.calendar_add:
				result = true;
				Toast.makeText(EventsInner.this, R.string.ContentDescCalendar,
						Toast.LENGTH_SHORT).show();
				break;

			case R.id.event_share:
				result = true;
				Toast.makeText(EventsInner.this, R.string.ContentDescVarious,
						Toast.LENGTH_SHORT).show();
				break;
			}

			return result;
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.calendar_add:

			// item is null until an event has loaded; like share, the button then shows the error
			// toast.
			if (item == null) {
				Toast.makeText(this,
						"An error occrured, please try again later.",
						Toast.LENGTH_SHORT).show();
				break;
			}

			// On ICE_CREAM_SANDWICH and later, ACTION_INSERT on Events.CONTENT_URI opens the
			// calendar's new-event screen; on older releases ACTION_EDIT with the event item type
			// is used. Both send the same title, description, times and location.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Address line 3 is not included in the location.
				Intent in = new Intent(Intent.ACTION_INSERT)
						.setData(Events.CONTENT_URI)
						.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
						.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
						.putExtra(Events.TITLE, item.getHeadline())
						.putExtra(Events.DESCRIPTION, item.getContent())
						.putExtra(
								Events.EVENT_LOCATION,
								item.getVenueAd1() + " " + item.getVenueAd2()
										+ " " + item.getVenueCity() + " "
										+ item.getVenueState())
						.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
				startActivity(in);
			} else {
				Intent in = new Intent(Intent.ACTION_EDIT)
						.setType("vnd.android.cursor.item/event")
						.putExtra(Events.TITLE, item.getHeadline())
						.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
						.putExtra(Events.ALL_DAY, false)
						.putExtra(Events.DESCRIPTION, item.getContent())
						.putExtra(
								Events.EVENT_LOCATION,
								item.getVenueAd1() + " " + item.getVenueAd2()
										+ " " + item.getVenueCity() + " "
										+ item.getVenueState())
						.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
						.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
				startActivity(in);
			}

			break;

		case R.id.event_share:

			// The slug is set only when event details were shown, so the share link, e.g. the site
			// address followed by the slug, exists only after a successful load.
			if (slug != null) {
				Intent shareIn = new Intent(Intent.ACTION_SEND);
				shareIn.setType("text/plain");
				String shareBody = "http://www.votesite.example/" + slug;
				shareIn.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(shareIn, "Share to: "));
			} else
				Toast.makeText(this,
						"An error occrured, please try again later.",
						Toast.LENGTH_SHORT).show();

			break;
		}
	}

	/**
	 * Replaces the action bar title with a custom view showing "EVENT" in gold, and shows the back
	 * icon as home.
	 */
	public void configureAb() {

		// Set action bar items
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);

		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText("EVENT");
		title.setTypeface(mon);
		title.setTextColor(getResources().getColor(R.color.gold));

		getSupportActionBar().setCustomView(v);

	}

	/**
	 * The home icon does the same as back: opens Drawer, finishes this activity and slides the
	 * page out to the right.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			result = true;
			Intent in = new Intent(this, Drawer.class);
			startActivity(in);
			this.finish();
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.slide_out_right);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Starts Drawer and finishes before calling super, so back always lands on Drawer with the
	 * custom transition.
	 */
	@Override
	public void onBackPressed() {

		Intent in = new Intent(this, Drawer.class);
		startActivity(in);
		this.finish();
		overridePendingTransition(R.anim.slide_in_right,
				android.R.anim.slide_out_right);

		super.onBackPressed();
	}

	/**
	 * Views get each touch first, then the GestureFilter sees it; the value returned is the
	 * detector's result, not the views'.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		super.dispatchTouchEvent(ev);
		return detector.onTouchEvent(ev);
	}

	/**
	 * Only a right swipe is handled: with the overlay visible it slides out and saves the flag
	 * once the animation ends; otherwise it leaves for Drawer the same way back does.
	 */
	@Override
	public void onSwipe(int direction) {

		switch (direction) {
		case GestureFilter.SWIPE_RIGHT:
			if (tutOverlay != null && tutOverlay.getVisibility() == View.VISIBLE) {
				tutOverlay.startAnimation(slideOutRight);

				slideOutRight.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						container.removeView(tutOverlay);
						tutOverlay.setVisibility(View.GONE);

						Editor editor = mPrefs.edit();
						editor.putBoolean("overlayShown", true);
						editor.commit();
					}
				});
			} else {
				Intent in = new Intent(this, Drawer.class);
				startActivity(in);
				this.finish();
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.slide_out_right);
			}

			break;
		}
	}

	/**
	 * Double taps are reported by GestureFilter but have no effect here.
	 */
	@Override
	public void onDoubleTap() {

	}

}
