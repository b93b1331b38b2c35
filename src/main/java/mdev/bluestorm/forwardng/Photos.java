/*
 * Shows the gallery's albums as a grid of tiles, each with a name and a thumbnail, inside a
 * pull-to-refresh layout. getPhotos checks connectivity and starts an HttpTask. Its listener
 * rebuilds two parallel fields: dataArray, the album records, and thumbnails, the image URLs.
 * ImageAdapter reads both by the same position. Tapping a tile opens PhotosInner with that album's
 * id. The refresh gesture only works while the grid is scrolled to its very top.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class Photos extends Fragment {

	private static final String TAG = "Photos";
	String[] imageUrls;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	Typeface mon;
	String mTitle = "PHOTOS";
	HttpTask httpMethod;
	GridView albums;
	ConnCheck cc = new ConnCheck();
	ArrayList<Data> dataArray;
	/**
	 * Kept in step with dataArray: entry i is the image URL built from item i's ident. The grid
	 * length comes from this list's size, not from dataArray.
	 */
	ArrayList<String> thumbnails = new ArrayList<String>();
	Data item;
	TextView errorView;
	ProgressBar mPb;
	SwipeRefreshLayout pullRefresh;
	String thumbUrl;
	

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View view = inflater.inflate(R.layout.photos, container, false);
		
		mon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon.ttf");
		
		configureAb();
		
		MyApp.singleton.isLoading = true;
		MyApp.singleton.eventsLoading = true;
		MyApp.singleton.surveyLoading = true;
		
		// Shows one drawable while loading or for an empty URI and another on failure, and caches
		// in memory and on disk. ARGB_8888 keeps full colour with alpha, at 4 bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_photomap)
		.showImageForEmptyUri(R.drawable.ic_photomap)
		.showImageOnFail(R.drawable.ic_cross)
		.considerExifParams(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
		
		// Sends one screen-view hit each time the fragment's view is created.
		Tracker pho_t = ((MyApp) getActivity().getApplication()).getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		pho_t.setScreenName("Photos Page");
		pho_t.send(new HitBuilders.AppViewBuilder().build());
		
		mPb = (ProgressBar) view.findViewById(R.id.ph_progress);
		mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
		.colors(getResources().getIntArray(R.array.pb_colours))
		.build());

	    pullRefresh = (SwipeRefreshLayout) view.findViewById(R.id.photos_swipe); 
	     // Set a distinct color scheme
	     pullRefresh.setColorScheme(R.color.white, R.color.green, R.color.red, R.color.black);
	    // Set the listener that will be notified of refresh gestures
	    pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            // The spinner is turned on here and turned off by getPhotos in both the success
	            // and the no-connection branch.
	            public void onRefresh() {
	            	pullRefresh.setRefreshing(true);
	            	getPhotos();
	            }
	    });
		
		errorView = (TextView) view.findViewById(R.id.photos_errorMessage);
		
		albums = (GridView)view.findViewById(R.id.photo_grid);
		
		albums.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The position indexes dataArray directly because getItem returns null. This
				// relies on dataArray having been filled by the fetch listener.
				String albumId = dataArray.get(position).getId();
				// A null id shows a toast instead of launching the album screen.
				if (albumId != null){
					Intent in = new Intent(getActivity(), PhotosInner.class);
					in.putExtra("albumId", albumId);
		        	startActivity(in);
		        	getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
				} else {
					Toast.makeText(getActivity(), "An error has occured. Please try again later", Toast.LENGTH_SHORT).show();
					Log.d(TAG, "albumId: " + albumId);
				
				}
				
			}
			
			
		});
		
		
		albums.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Here we make it so that the SwipeRefreshLayout is only enabled if the list view is at the top of the list
				// This way we stop the conflict between the GridView scrolling and the SwipeRefreshLayout
				boolean enable = false;
			    // The child-count check keeps getChildAt(0) from being called on an empty grid.
			    // With no children, enable stays false, so pull-to-refresh is off.
			    if(albums != null && albums.getChildCount() > 0){
			        // check if the first item of the list is visible
			        boolean firstItemVisible = albums.getFirstVisiblePosition() == 0;
			        // check if the top of the first item is visible
			        boolean topOfFirstItemVisible = albums.getChildAt(0).getTop() == 0;
			        // enabling or disabling the refresh layout
			        enable = firstItemVisible && topOfFirstItemVisible;
			    }
			    pullRefresh.setEnabled(enable);				
			}
		});
		
		getPhotos();
		
		return view;
		
	}
	
	/**
	 * Without a connection the fetch is skipped and a blocking dialog is shown. Otherwise the
	 * result arrives later in onPostCompleted, on the listener.
	 */
	private void getPhotos() {
		boolean conn = cc.checkNow(getActivity());
		if (conn) {
			httpMethod = new HttpTask(getActivity(), "GET\n/gallery\n");
			
			httpMethod.setListener(new HttpTask.onCompleteTask() {
						
				@Override
				public void onPostCompleted(ArrayList<Data> itemsList) {
					
					// Clearing first means a pull-to-refresh rebuilds the URL list rather than
					// appending a second copy after the first.
					thumbnails.clear();
					
					for (int i = 0; i < itemsList.size(); i++){
						
						item = itemsList.get(i);
						
						String error = item.getErrorMessage();
						
						// Visibility is decided item by item, so the last item processed decides
						// the final state. A URL is added only for items processed while the grid
						// is visible.
						if (error != null && error.contains("Connection timeout,")){
							albums.setVisibility(View.GONE);
							errorView.setText(error);
							errorView.setVisibility(View.VISIBLE);
							mPb.setVisibility(View.GONE);
						} else if (error == null ||  (error != null && !error.contains("Connection timeout,"))){
							albums.setVisibility(View.VISIBLE);
							errorView.setVisibility(View.GONE);
							mPb.setVisibility(View.GONE);
						}
						
						if (albums.getVisibility() == View.VISIBLE){
						
							// The whole list is stored, and a new adapter is set on every visible
							// iteration. Each adapter reads the shared thumbnails list, so its
							// count grows with the loop.
							dataArray = itemsList;
							thumbUrl = "http://images.example/"+ item.getIdent();
							thumbnails.add(thumbUrl);				
							albums.setAdapter(new ImageAdapter(dataArray));
							
						}
						
					}
					// Also after an empty result, which shows an empty grid.
					mPb.setVisibility(View.GONE);
					// Stops the refresh indicator for every completed fetch, including one started
					// by onCreateView rather than by a swipe.
					pullRefresh.setRefreshing(false);
					
				}
			});

			// The base URL and query string go to the task as two separate arguments.
			httpMethod.execute("http://203.0.113.10/gallery", "?count=0");
		} else {
			mPb.setVisibility(View.GONE);
			pullRefresh.setRefreshing(false);
			NoConnection nc = new NoConnection(getActivity());
			// Not cancelable, so the user must act on the dialog itself.
			nc.setCancelable(false);
			nc.show();
		}
		
	}
	
	/**
	 * Replaces the action bar's title with a custom view. It runs after mon is loaded, so the
	 * title uses that font.
	 */
	public void configureAb(){
    	
    	((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true); 
    	((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    	
    	LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View v = inflator.inflate(R.layout.ab_view, null);
    	TextView title = (TextView) v.findViewById(R.id.ab_title);
    	title.setText(mTitle);
    	title.setTypeface(mon);
    	title.setTextColor(getActivity().getResources().getColor(R.color.gold));
    	((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(v);
        	
    }
	
public class ImageAdapter extends BaseAdapter {
		
		/**
		 * The constructor also overwrites the outer dataArray field, which onItemClick reads.
		 */
		public ImageAdapter(ArrayList<Data> items) {
			dataArray = items;
		}
		
		@Override
		public int getCount() {
			return thumbnails.size();
		}

		@Override
		public Object getItem(int position) {
			// Always null; click handling and getView read dataArray instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	// A recycled view is reused, and only its text and image are reset below.
	    	if(convertView == null)
	    	convertView = inflater.inflate(R.layout.photos_list_item, parent, false);
	    	
	    	ImageView thumbnail = (ImageView) convertView.findViewById(R.id.item_thumb);
	    	
	    	TextView title = (TextView) convertView.findViewById(R.id.title_item);
	    	title.setText(dataArray.get(position).getName());
	    	title.setTypeface(mon);
	    	
	    	// The image loads asynchronously, and the loading drawable from options shows until it
	    	// arrives.
	    	imageLoader.displayImage(thumbnails.get(position), thumbnail, options);	
			
			return convertView;
		}
		
	}
	
}
