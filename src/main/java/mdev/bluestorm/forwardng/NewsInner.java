/*
 * Shows one news article chosen by the "newsId" intent extra. onCreate stacks the article layout
 * in a FrameLayout and, until the user has dismissed it once, puts a tutorial overlay on top. It
 * then reads the screen metrics, sets up the action bar and views, and calls getNewsDetails. That
 * method checks connectivity and either shows a NoConnection dialog or runs an HttpTask whose
 * listener fills in the headline, content, image and timestamp. Every touch goes to the views and
 * then to a GestureFilter; its swipe callback either dismisses the overlay or returns to Drawer,
 * and the share menu uses the slug stored by the listener.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.commons.ConnCheck;
import mdev.bluestorm.forwardng.commons.NoConnection;
import mdev.bluestorm.forwardng.tasks.HttpTask;
import mdev.bluestorm.forwardng.utils.GestureFilter;

public class NewsInner extends ActionBarActivity implements GestureFilter.SimpleGestureListener {

	private static final String TAG = "NewsInner";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	String mTitle = "ARTICLE";
	HttpTask httpMethod;
	ConnCheck cc = new ConnCheck();
	/**
	 * urlParam is "/" plus the article id, and density is the display density as a string,
	 * compared exactly (for example "2.0") when picking the image file.
	 */
	String urlParam, newsId, density;
	int widthPixels, heightPixels;
	/**
	 * smallestWidth is the shorter screen side in dp; it decides between the tablet and phone
	 * image sizes.
	 */
	float floatdensity, widthDp, heightDp, smallestWidth;
	Animation slideOutRight, slideBetween;
	Typeface mon, monB;
	/**
	 * Stays null until an article is shown, so sharing before a load or after a timeout falls to
	 * the error toast.
	 */
	String slug;
	View tutOverlay;
	FrameLayout container;
	SharedPreferences mPrefs;
	/**
	 * Read from the "overlayShown" preference; false until the overlay is closed by its button or
	 * by a swipe.
	 */
	boolean tutShown;
	Button closeTut;
	Animation pushUp, pushDown, inLeft;
	TextView headline, content, timestamp, errorView;
	ProgressBar mPb;
	ImageView image, goodluck_logo;
	private GestureFilter detector;
	Data item;
	RelativeLayout newsDets, tutorial;
	View main;
	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A FrameLayout draws later children above earlier ones, so adding the overlay after main
		// puts it over the article.
		container = new FrameLayout(getApplicationContext());
		setContentView(container);

		// Inflated with attachToRoot false so the root's layout params apply, then added
		// explicitly.
		main = getLayoutInflater().inflate(R.layout.latest_news_details,
				container, false);
		container.addView(main);

		slideBetween = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_between);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		tutShown = mPrefs.getBoolean("overlayShown", false);
		tutOverlay = getLayoutInflater().inflate(R.layout.tut_overlay,
				container, false);

		Tracker n_inner_t = ((MyApp) getApplication())
				.getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		n_inner_t.setScreenName("Latest News Inner Page");
		n_inner_t.send(new HitBuilders.AppViewBuilder().build());

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_map)
				.showImageForEmptyUri(R.drawable.ic_map)
				.showImageOnFail(R.drawable.ic_map).considerExifParams(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();

		if (!tutShown) {
			tutOverlay.setVisibility(View.VISIBLE);
			container.addView(tutOverlay);

			final LinearLayout hand = (LinearLayout) tutOverlay
					.findViewById(R.id.hand);
			hand.startAnimation(slideBetween);

			// Each time the hand animation ends it is restarted with a 500 ms start offset, so it
			// loops with a pause for as long as the overlay exists.
			slideBetween.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					slideBetween.setStartOffset(500);
					hand.startAnimation(slideBetween);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});

			closeTut = (Button) tutOverlay.findViewById(R.id.close_tut);
			closeTut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the overlay and stores the flag, so later openings of this screen
					// skip the tutorial.
					container.removeView(tutOverlay);
					tutOverlay.setVisibility(View.GONE);
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("overlayShown", true);
					editor.commit();
				}
			});

			// Returning true consumes every touch on the overlay, so the article underneath can't
			// be tapped while it shows. Swipes still work because dispatchTouchEvent feeds the
			// detector separately.
			tutOverlay.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		// Example: a 1080x1920 screen at density 2.0 gives 540 by 960 dp, so smallestWidth is 540
		// and the phone image sizes are used.
		floatdensity = getResources().getDisplayMetrics().density;
		density = Float.toString(floatdensity);
		Log.d(TAG, "Density of this device: " + floatdensity);
		widthPixels = getResources().getDisplayMetrics().widthPixels;
		heightPixels = getResources().getDisplayMetrics().heightPixels;
		widthDp = widthPixels / floatdensity;
		heightDp = heightPixels / floatdensity;
		smallestWidth = Math.min(widthDp, heightDp);
		slideOutRight = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right);
		mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		monB = Typeface.createFromAsset(getAssets(), "fonts/Mon-Bold.ttf");
		// Must run after mon is loaded, because the action bar title uses that typeface.
		configureAb();

		// Contents of Intent
		newsId = getIntent().getStringExtra("newsId");
		// If the extra is missing, string concatenation yields "/null" rather than throwing.
		urlParam = "/" + newsId;

		detector = new GestureFilter(this, this);

		// These lookups succeed only because main was already added to the content view.
		mPb = (ProgressBar) findViewById(R.id.ni_progress);
		mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
				.colors(getResources().getIntArray(R.array.pb_colours))
				.build());

		pushUp = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		inLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		pushDown = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
		newsDets = (RelativeLayout) findViewById(R.id.news_details);
		errorView = (TextView) findViewById(R.id.newsinner_errorMessage);
		headline = (TextView) findViewById(R.id.item_headline);
		content = (TextView) findViewById(R.id.item_content);
		timestamp = (TextView) findViewById(R.id.item_updated);
		image = (ImageView) findViewById(R.id.item_image);
		goodluck_logo = (ImageView) findViewById(R.id.newsinner_logo);
		headline.setTypeface(monB);
		content.setTypeface(mon);
		timestamp.setTypeface(mon);

		getNewsDetails();

	}

	private void getNewsDetails() {
		boolean conn = cc.checkNow(NewsInner.this);
		if (conn == true) {
			// The request description is the method, a newline, the path "/news" plus the id, and
			// a trailing newline.
			httpMethod = new HttpTask(NewsInner.this, "GET" + "\n" + "/news"
					+ urlParam + "\n");

			httpMethod.setListener(new HttpTask.onCompleteTask() {

				@Override
				public void onPostCompleted(final ArrayList<Data> itemsList) {

					// The visibility choice is made again for every item, so the last item in the
					// list decides the final state and the value left in the field item.
					for (int i = 0; i < itemsList.size(); i++) {
						item = itemsList.get(i);

						String error = item.getErrorMessage();
						// Only an error whose text contains "Connection timeout," hides the
						// article. Any other error message still shows the article view.
						if (error != null && error.contains("Connection timeout,")) {
							newsDets.setVisibility(View.GONE);
							errorView.setText(error);
							errorView.setVisibility(View.VISIBLE);
							mPb.setVisibility(View.GONE);
						} else if (error == null || !error.contains("Connection timeout,")) {
							newsDets.setVisibility(View.VISIBLE);
							errorView.setVisibility(View.GONE);
							mPb.setVisibility(View.GONE);
						}

						// Fills the views only when the article view was just made visible, so a
						// timeout item leaves slug and the text untouched.
						if (newsDets.getVisibility() == View.VISIBLE) {
							slug = item.getSlug();

							String url, thumbUrl, hdpiURL, mdpiUrl, xhdpiURL, xxhdpiURL, xxxhdpiURL, specialUrl;

							url = "http://images.example/";

							// Pick the image size by screen width and density
							if (smallestWidth >= 600) {
								if (density.equals("1.0")) {
									// Gets this dpi
									hdpiURL = item.getIdent()
											+ "_640x360.png";
									hdpiURL = url.concat(hdpiURL);
									thumbUrl = hdpiURL;
								} else if (density.contains("1.3")) {
									// Gets this dpi
									hdpiURL = item.getIdent()
											+ "_640x360.png";
									hdpiURL = url.concat(hdpiURL);
									thumbUrl = hdpiURL;
								} else if (density.equals("1.5")) {
									// Gets this dpi
									mdpiUrl = item.getIdent()
											+ "_238x102.png";
									mdpiUrl = url.concat(mdpiUrl);
									thumbUrl = mdpiUrl;
								} else if (density.equals("2.0")) {
									// Gets this dpi
									xhdpiURL = item.getIdent()
											+ "_358x152.png";
									xhdpiURL = url.concat(xhdpiURL);
									thumbUrl = xhdpiURL;
								} else if (density.equals("3.0")) {
									// Gets this dpi
									xhdpiURL = item.getIdent()
											+ "_358x152.png";
									xhdpiURL = url.concat(xhdpiURL);
									thumbUrl = xhdpiURL;
								} else {
									specialUrl = item.getIdent()
											+ "_358x152.png";
									specialUrl = url.concat(specialUrl);
									thumbUrl = specialUrl;
								}
							} else {
								if (density.equals("1.0")) {
									// Gets this dpi
									hdpiURL = item.getIdent()
											+ "_320x160.png";
									hdpiURL = url.concat(hdpiURL);
									thumbUrl = hdpiURL;
								} else if (density.equals("1.5")) {
									mdpiUrl = item.getIdent()
											+ "_480x240.png";
									mdpiUrl = url.concat(mdpiUrl);
									thumbUrl = mdpiUrl;
								} else if (density.equals("2.0")) {
									// Gets this dpi
									xhdpiURL = item.getIdent()
											+ "_640x320.png";
									xhdpiURL = url.concat(xhdpiURL);
									thumbUrl = xhdpiURL;
								} else if (density.equals("3.0")) {
									// Gets this dpi
									xxxhdpiURL = item.getIdent()
											+ "_960x480.png";
									xxxhdpiURL = url.concat(xxxhdpiURL);
									thumbUrl = xxxhdpiURL;
								} else if (density.equals("0.75")) {
									// Gets this dpi
									xxhdpiURL = item.getIdent()
											+ "_320x160.png";
									xxhdpiURL = url.concat(xxhdpiURL);
									thumbUrl = xxhdpiURL;
								} else {
									xxxhdpiURL = item.getIdent()
											+ "_960x480.png";
									xxxhdpiURL = url.concat(xxxhdpiURL);
									thumbUrl = xxxhdpiURL;
								}
							}

							// The options show the map drawable while loading and for an empty or
							// failed URL, and cache the bitmap in memory.
							imageLoader.displayImage(thumbUrl, image, options);
							goodluck_logo.setVisibility(View.VISIBLE);
							headline.setText(item.getHeadline());
							content.setText(item.getContent());

							// getUpdateAt is taken as seconds and multiplied by 1000 to get the
							// milliseconds Date expects. A null or non-numeric value makes
							// parseLong throw NumberFormatException inside the listener.
							long updated = Long.parseLong(item.getUpdateAt());
							Date uDate = new Date(1000 * updated);
							// A fixed Locale.UK keeps the month name in English whatever the
							// device locale is.
							SimpleDateFormat sdf_time = new SimpleDateFormat(
									"HH:mm", Locale.UK);
							SimpleDateFormat sdf_day = new SimpleDateFormat(
									"dd", Locale.UK);
							SimpleDateFormat sdf_monthyear = new SimpleDateFormat(
									"MMMM-yyyy", Locale.UK);
							String uaTime = sdf_time.format(uDate);
							String uaDay = sdf_day.format(uDate);
							String uaMonthYear = sdf_monthyear.format(uDate);
							timestamp.setText("Last updated at: " + uaTime
									+ " on " + uaDay + " of " + uaMonthYear);

							// setAnimation only attaches each animation; it plays when the view is
							// next drawn after being shown.
							timestamp.setAnimation(inLeft);
							headline.setAnimation(inLeft);
							content.setAnimation(pushUp);
							image.setVisibility(View.VISIBLE);
							image.setAnimation(pushDown);
						}
					}

				}

			});

			// Runs the task with the base URL and the id path as its two arguments; the result
			// arrives in onPostCompleted.
			httpMethod.execute(new String[] {
					"http://203.0.113.10/news", urlParam });
		} else {
			// With no connection the spinner is hidden and a dialog that can't be cancelled is
			// shown instead.
			mPb.setVisibility(View.GONE);
			NoConnection nc = new NoConnection(NewsInner.this);
			nc.setCancelable(false);
			nc.show();
		}
	}

	/**
	 * Replaces the action bar title with a custom view showing mTitle in gold, and uses the back
	 * icon as the home button.
	 */
	public void configureAb() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getResources().getColor(R.color.gold));
		getSupportActionBar().setCustomView(v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button opens Drawer and finishes this screen, with a slide-in-from-the-right
		// transition.
		case android.R.id.home:
			Intent in = new Intent(NewsInner.this, Drawer.class);
			startActivity(in);
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.slide_out_right);
			return true;

		case R.id.shares:
			// Shares a text link built from the slug; without a slug a toast is shown instead.
			if (slug != null) {
				Intent shareIn = new Intent(Intent.ACTION_SEND);
				shareIn.setType("text/plain");
				shareIn.putExtra(Intent.EXTRA_TEXT,
						"http://www.news-site.example/" + slug);
				startActivity(Intent.createChooser(shareIn, "Share to: "));
			} else {
				Toast.makeText(NewsInner.this,
						"An error occrured, please try again later.",
						Toast.LENGTH_SHORT).show();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Same navigation as the home button.
		Intent in = new Intent(NewsInner.this, Drawer.class);
		startActivity(in);
		finish();
		overridePendingTransition(R.anim.slide_in_right,
				android.R.anim.slide_out_right);
		super.onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The views get the event first; the return value comes from the GestureFilter, which
		// calls onSwipe and onDoubleTap.
		super.dispatchTouchEvent(ev);
		return detector.onTouchEvent(ev);
	}

	@Override
	public void onSwipe(int direction) {
		switch (direction) {
		// A swipe right is the only swipe handled; every other direction is ignored.
		case GestureFilter.SWIPE_RIGHT:
			// While the overlay is visible the swipe only dismisses it, and only a later swipe
			// leaves the screen.
			if (tutOverlay != null && tutOverlay.getVisibility() == View.VISIBLE) {
				tutOverlay.startAnimation(slideOutRight);
				// The listener is attached right after the animation starts, so it is in place
				// before the animation ends.
				slideOutRight.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation arg0) {
						// Removing the view, hiding it and saving the flag keep onSwipe and
						// onCreate from treating the overlay as still present.
						container.removeView(tutOverlay);
						tutOverlay.setVisibility(View.GONE);
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putBoolean("overlayShown", true);
						editor.commit();
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
			} else {
				Intent in = new Intent(NewsInner.this, Drawer.class);
				startActivity(in);
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.slide_out_right);
			}
			break;

		}
	}

	/**
	 * Double taps reported by the GestureFilter do nothing on this screen.
	 */
	@Override
	public void onDoubleTap() {
	}

}
