/*
 * Shows the photos of one album, whose id comes from the "albumId" intent extra, in a grid.
 * Tapping a photo opens ImagePager at that position. The content sits in a FrameLayout so that,
 * until it is dismissed once, a tutorial overlay can cover it. Dismissal is stored in the default
 * SharedPreferences under "overlayShown". getPhotoAlbum fetches the album and fills two parallel
 * fields, dataArray and thumbnails, that the adapter and the pager launch read by position. Every
 * touch also passes through a GestureFilter. A right swipe either dismisses the overlay or returns
 * to Drawer, as do the home button and back.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.commons.ConnCheck;
import mdev.bluestorm.forwardng.commons.NoConnection;
import mdev.bluestorm.forwardng.tasks.HttpTask;
import mdev.bluestorm.forwardng.utils.GestureFilter;

public class PhotosInner extends ActionBarActivity implements GestureFilter.SimpleGestureListener {

	private static final String TAG = "PhotosInner";

	/**
	 * Keys under which startImagePager stores the URL array, the tapped position and the record
	 * list.
	 */
	public static class ImageExtra {

		public static final String IMAGES = "mdev.bluestorm.goodluck.imageUrls";
		public static final String IMAGE_POSITION = "mdev.bluestorm.goodluck.IMAGE_POSITION";
		public static final String IMAGE_DESC = "mdev.bluestorm.goodluck.IMAGE_DESC";

	}
	
	GridView photoGrid;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	Typeface mon;
	Typeface monB;
	String mTitle;
	HttpTask httpMethod;
	String albumId;
	String urlParam;
	ConnCheck cc = new ConnCheck();
	ArrayList<Data> dataArray;
	/**
	 * Filled once per onCreate, because getPhotoAlbum is private and called only there, so it is
	 * not cleared first.
	 */
	ArrayList<String> thumbnails = new ArrayList<String>();
	Data item;
	TextView errorView;
	ProgressBar mPb;
	String start_thumbUrl = "http://images.example/";
	String thumbUrl;
	Animation slideBetween;
	FrameLayout container;
	View main;
	View tutOverlay;
	SharedPreferences mPrefs;
	/**
	 * Read once in onCreate. Later dismissals write the preference but do not update this field.
	 */
	boolean tutShown;
	Animation slideOutRight;
	Button closeTut;
    private GestureFilter detector;


	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// A FrameLayout stacks its children, so the overlay added after main is drawn on top of
		// it.
		container = new FrameLayout(getApplicationContext());
	    setContentView(container);
	    // Inflated against the container so it gets FrameLayout layout params, then added
	    // explicitly because attachToRoot is false.
	    main = getLayoutInflater().inflate(R.layout.photos_inner, container, false);
	    container.addView(main);
		
	    slideBetween = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_between);
	    
		 // Load shared prefs and check if tutorial overlay has been shown before 
        // and take appropriate action
        mPrefs = PreferenceManager.getDefaultSharedPreferences(PhotosInner.this);
        // Defaults to false, so the overlay appears on the first visit.
        tutShown = mPrefs.getBoolean("overlayShown", false);
	    
	    tutOverlay = getLayoutInflater().inflate(R.layout.tut_overlay, container, false);
	    
	   	Tracker p_inner_t = ((MyApp) getApplication()).getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		p_inner_t.setScreenName("Photos Inner Page");
		p_inner_t.send(new HitBuilders.AppViewBuilder().build());
	    
		if (tutShown == false){
				tutOverlay.setVisibility(View.VISIBLE);
				container.addView(tutOverlay);
		        
		        // Load and animate swipe illustration
		        final LinearLayout hand = (LinearLayout) tutOverlay.findViewById(R.id.hand);
		        
		        hand.startAnimation(slideBetween);
		        
		        slideBetween.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						// Each time the animation ends, it restarts after a 500 ms offset, so the
						// hand keeps sweeping with a pause between runs for as long as the overlay
						// exists.
						slideBetween.setStartOffset(500);
						hand.startAnimation(slideBetween);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {						
					}

					@Override
					public void onAnimationStart(Animation animation) {						
					}			    	
			    });
		        
		        // Attach listener to button for tutorial close
		        closeTut = (Button) tutOverlay.findViewById(R.id.close_tut);
		        
		        // Pressing close removes the overlay and commits the flag synchronously, so it is
		        // not shown on later visits.
		        closeTut.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Hiding overlay and saving shared pref so that it will not be shown again
						container.removeView(tutOverlay);
						tutOverlay.setVisibility(View.GONE);
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putBoolean("overlayShown", true);
						editor.commit();
					}
		        	
		        });
		        
		        // Consuming every touch stops taps reaching the grid underneath.
		        // dispatchTouchEvent still sees them first, so swipes are still detected.
		        tutOverlay.setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
		        	
		        });
		     }
		
		slideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);		
		
		albumId = getIntent().getStringExtra("albumId");
		// For example, albumId "12" gives "/12". This value is used both in the request line and
		// as the execute argument.
		urlParam = "/" + albumId;
	
		mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		monB = Typeface.createFromAsset(getAssets(), "fonts/Mon-Bold.ttf");
		
		configureAb();
		
		// detector for the swipe actions
  		detector = new GestureFilter(this, this);
		
		// RGB_565 uses 2 bytes per pixel and no alpha, half the memory of the ARGB_8888 config in
		// Photos.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_photomap)
		.showImageForEmptyUri(R.drawable.ic_photomap)
		.showImageOnFail(R.drawable.ic_cross)
		.considerExifParams(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		mPb = (ProgressBar) findViewById(R.id.pi_progress);
		mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
		.colors(getResources().getIntArray(R.array.pb_colours))
		.build());
		
		errorView = (TextView) findViewById(R.id.photosinner_errorMessage);
		
		photoGrid = (GridView)findViewById(R.id.photos_inner_grid);
		
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				startImagePager(position);
				
				// The same index into thumbnails that startImagePager used.
				String tappedUrl = thumbnails.get(position);
				Log.d(TAG, tappedUrl);
				
									
			}
			
		});
		
		getPhotoAlbum();
		
		
		
	}
	
	private void startImagePager(int position) {
        Intent intent = new Intent(this, ImagePager.class);
        // The array comes from the same list the grid shows, so the tapped position indexes the
        // same URL in the pager.
        String[] imageUrls = thumbnails.toArray(new String[thumbnails.size()]);
        intent.putExtra(ImageExtra.IMAGES, imageUrls);
        intent.putExtra(ImageExtra.IMAGE_POSITION, position);
        // putParcelableArrayListExtra only accepts a list of Parcelable, so Data must implement
        // it.
        intent.putParcelableArrayListExtra(ImageExtra.IMAGE_DESC, dataArray);
        startActivity(intent);
    }

	private void getPhotoAlbum() {
		boolean conn = cc.checkNow(PhotosInner.this);
		if (conn) {
			httpMethod = new HttpTask(PhotosInner.this, "GET\n/gallery"+urlParam+"\n");
			
			httpMethod.setListener(new HttpTask.onCompleteTask() {
				
				@Override
				public void onPostCompleted(ArrayList<Data> itemsList) {
					
					// Same per-item visibility rule as in Photos: a timeout message hides the
					// grid, and any other message or none shows it.
					for (int i = 0; i < itemsList.size(); i++){
						
						item = itemsList.get(i);
						
						String error = item.getErrorMessage();
						
						if (error != null && error.contains("Connection timeout,")){
							photoGrid.setVisibility(View.GONE);
							errorView.setText(error);
							errorView.setVisibility(View.VISIBLE);
							mPb.setVisibility(View.GONE);
						} else if (error == null ||  (error != null && !error.contains("Connection timeout,"))){
							photoGrid.setVisibility(View.VISIBLE);
							errorView.setVisibility(View.GONE);
							mPb.setVisibility(View.GONE);
						}
						
						if (photoGrid.getVisibility() == View.VISIBLE){
							
							dataArray = itemsList;
							// The title comes from the first record's album name. configureAb
							// rebuilds the custom action bar view on each visible iteration.
							mTitle = itemsList.get(0).getAlbumName();
							configureAb();								
							// The URL is the fixed prefix plus the current item's ident.
							thumbUrl = start_thumbUrl + item.getIdent();
							thumbnails.add(thumbUrl);				
							photoGrid.setAdapter(new ImageAdapter(dataArray));
								
						}
					
					}
					// Also after an empty album, which shows an empty grid.
					mPb.setVisibility(View.GONE);
				}

			});

			httpMethod.execute("http://203.0.113.10/gallery", urlParam);
		} else {
			mPb.setVisibility(View.GONE);
			NoConnection nc = new NoConnection(PhotosInner.this);
			nc.setCancelable(false);
			nc.show();
		}
		
	}
	
	/**
	 * It is first called from onCreate before mTitle is set. The album name appears when the fetch
	 * listener calls it again.
	 */
	public void configureAb(){
    	
    	getSupportActionBar().setDisplayShowCustomEnabled(true); 
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	// The home button with a back icon is handled in onOptionsItemSelected as
    	// android.R.id.home.
    	getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setIcon(R.drawable.ic_back);
    	
    	LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View v = inflator.inflate(R.layout.ab_view, null);
    	TextView title = (TextView) v.findViewById(R.id.ab_title);
    	title.setText(mTitle);
    	title.setTypeface(mon);
    	title.setTextColor(getResources().getColor(R.color.gold));
    	getSupportActionBar().setCustomView(v);
        	
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled;
		
		switch(item.getItemId()){
		
		case android.R.id.home:
			// Home opens Drawer and finishes this activity instead of relying on the back stack.
			Intent in = new Intent(PhotosInner.this, Drawer.class);
			startActivity(in);
			finish();
        	overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		
		}
		
		return handled;
	}
	
	@Override
	public void onBackPressed(){
		
		Intent in=  new Intent(PhotosInner.this, Drawer.class);
    	startActivity(in);
    	finish();
    	overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
		// This runs after finish() has already been called in this method.
		super.onBackPressed();
		
	}
	
	public boolean dispatchTouchEvent(MotionEvent me){
		// super runs first so views and the overlay still receive the event. The value returned is
		// the detector's, not super's.
		super.dispatchTouchEvent(me);
		return detector.onTouchEvent(me);		
	}
	
	@Override
	public void onSwipe(int direction) {
				
		// Only right swipes are handled; other directions do nothing.
		switch (direction) {

		case GestureFilter.SWIPE_RIGHT:
			// While the overlay shows, a right swipe slides it out. When the animation ends, the
			// overlay is removed and the same flag as the close button is saved. Otherwise the
			// swipe returns to Drawer.
			if (tutOverlay != null && tutOverlay.getVisibility() == View.VISIBLE){
				tutOverlay.startAnimation(slideOutRight);
				slideOutRight.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						container.removeView(tutOverlay);
						tutOverlay.setVisibility(View.GONE);
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putBoolean("overlayShown", true);
						editor.commit();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
					
				});
			} else {
				Intent in = new Intent(PhotosInner.this, Drawer.class);
	        	startActivity(in);
	        	finish();
	        	overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
			}
			break;
		
		}

	}

	/**
	 * GestureFilter.SimpleGestureListener requires this method; a double tap has no effect here.
	 */
	@Override
	public void onDoubleTap() {

	}
	
	/**
	 * Unlike the album tiles in Photos, each cell shows only the image, with no title.
	 */
	public class ImageAdapter extends BaseAdapter {
		
		public ImageAdapter(ArrayList<Data> items) {
			dataArray = items;
		}
		
		@Override
		public int getCount() {
			// The size of thumbnails sets the cell count, and getView uses position to index it.
			return thumbnails.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	if(convertView == null)
	    	convertView = inflater.inflate(R.layout.photos_inner_item, parent, false);
	    	
	    	ImageView photo = (ImageView) convertView.findViewById(R.id.photo);    	
			
	    	imageLoader.displayImage(thumbnails.get(position), photo, options);
						
			return convertView;
		}
		
	}

}
