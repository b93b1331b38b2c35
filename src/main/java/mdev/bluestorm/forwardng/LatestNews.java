/*
 * Shows a scrolling feed of mixed items (news, videos, galleries, surveys, events and social
 * links) fetched over HTTP. The first item is drawn in a large list header and the rest appear as
 * rows. onCreateView builds the list, starts the first load through getNews, and wires up
 * pull-to-refresh plus an end-of-list listener. That listener requests the next page, using the
 * last item's update time as a cursor. getNews replaces the data and adapter, while the paging
 * callback appends to the same adapter. The thumbnails list runs parallel to the item list, with
 * index 0 belonging to the header, and MyApp.singleton.isLoading with calledScroll stop a new page
 * request while a load is marked running.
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
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import mdev.bluestorm.forwardng.utils.BrowserActivity;

public class LatestNews extends Fragment {
	
	private static final String TAG = "LatestNews";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	LayoutAnimationController controller; 
	
    SwipeRefreshLayout pullRefresh;
	String mTitle = "HOME";
	ProgressBar mPb;
	ListView newsList;
	HttpTask httpMethod;
	String thumbUrl;
	View headerView, footerView;
	/**
	 * Float.toString of the display density, such as "1.0", "1.5" or "2.0". The thumbnail size
	 * choices compare this string, so a density like 2.625 matches none of them and takes the
	 * fallback branch.
	 */
	String density;
	TextView errorView;
	
	/**
	 * lastUA holds getUpdateAt of the last item received and serves as the paging cursor; nextPage
	 * is urlOptionsParam followed by it.
	 */
	String nextPage, lastUA;
	float floatdensity;
	int widthPixels; 
	int heightPixels;
	/**
	 * Screen size in dp; a smallestWidth of 600 or more selects the tablet image sizes.
	 */
	float widthDp, heightDp, smallestWidth;
	/**
	 * Scratch reference reused by both result loops for the item being processed.
	 */
	Data item;
	DisplayImageOptions options, optionsHeader;
	Typeface mon, monB;
	
	/**
	 * Set when a page comes back with fewer than ten items, none included; while it is true,
	 * reaching the end of the list requests nothing more.
	 */
	private boolean fewerThanTen;
	String urlOptionsParam = "?options=date_start:";
    
	ArrayAdapter<Data> myAdap;
	
	ArrayList<String> headlineList = new ArrayList<String>();
		
    /**
     * The click listener indexes this list with raw list positions, header included.
     */
    ArrayList<Data> dataArray = new ArrayList<Data>();
    
	ConnCheck cc = new ConnCheck();
	
    /**
     * Thumbnail URLs parallel to the item list. Slot 0 is overwritten with the header image URL in
     * getView, and row p reads slot p+1.
     */
    ArrayList<String> thumbnails = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.lastest_news, container, false);
		mon = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Mon.ttf");
		monB = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Mon-Bold.ttf");
		configureAb();	
		
		// Marks the first load as running so the scroll listener cannot request a page before it
		// ends; getNews's callback clears isLoading.
		MyApp.singleton.isLoading = true;
		MyApp.singleton.eventsLoading = true;
		MyApp.singleton.surveyLoading = true;
		
		floatdensity=getResources().getDisplayMetrics().density;
		
		density = Float.toString(floatdensity);
		
		Log.d(TAG, "Density of this device: "+floatdensity);
		
		widthPixels = getResources().getDisplayMetrics().widthPixels;
		heightPixels = getResources().getDisplayMetrics().heightPixels;
		widthDp = widthPixels / floatdensity;
		heightDp = heightPixels / floatdensity;
		// Example: 1200x1920 px at density 2.0 gives 600x960 dp, so smallestWidth is 600 and the
		// tablet sizes apply.
		smallestWidth = Math.min(widthDp, heightDp);
		
		//Screen tracking
		Tracker news_t = ((MyApp) getActivity().getApplication()).getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		news_t.setScreenName("Latest News Page Android");
		news_t.send(new HitBuilders.AppViewBuilder().build());
		
		// The header image uses a different placeholder from the rows; both sets of options cache
		// in memory.
		optionsHeader = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_map)
		.showImageForEmptyUri(R.drawable.ic_map)
		.showImageOnFail(R.drawable.ic_map)
		.considerExifParams(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_feed)
		.showImageForEmptyUri(R.drawable.ic_feed)
		.showImageOnFail(R.drawable.ic_feed)
		.considerExifParams(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
		
		controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.controller);
		
		mPb = (ProgressBar)view.findViewById(R.id.ln_progress);
		mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity()).colors(getResources().getIntArray(R.array.pb_colours)).build());
		
		newsList = (ListView)view.findViewById(R.id.otherItems);
		errorView = (TextView)view.findViewById(R.id.errorMessage);
		
		// Header and footer are inflated once with no parent and reused. CListAdapter.getView
		// fills the header, and the footer is attached only while a further page loads.
		headerView = inflater.inflate(R.layout.latest_news_row_one, null);
		
		footerView = inflater.inflate(R.layout.footer, null);
		
		newsList.addHeaderView(headerView);
		newsList.setLayoutAnimation(controller);
		
		
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions from the listener count the header view as position 0, so position
				// indexes dataArray directly, which holds the header item at index 0 as well. The
				// footer row, shown while a page loads, comes after them and opens nothing.
				if(position >= dataArray.size())
					return;
				String type = dataArray.get(position).getType();
					
					// Each known type opens its own screen with the item id as an extra; only news
					// checks the id for null.
					if(type.equals("news")){
						

							String newsId = dataArray.get(position).getId();
							
							if(newsId != null){
								Intent in = new Intent(getActivity(), NewsInner.class);
								in.putExtra("newsId", dataArray.get(position).getId());
								startActivity(in);
								getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
							}
							
						
					}
					else if(type.equals("video")){
						
							
							String itemId = dataArray.get(position).getId();
							
							Intent in = new Intent(getActivity(), VideoFragment.class);
							in.putExtra("itemId", itemId);
							startActivity(in);
							getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
											
					}
					else if(type.equals("survey")){
						
							
							String surveyId = dataArray.get(position).getId();
							
							Intent in = new Intent(getActivity(), SurveyInner.class);
							in.putExtra("surveyId", surveyId);
							startActivity(in);
							getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
												
					}
					else if(type.equals("gallery")){
												
						String albumId = dataArray.get(position).getId();
						
						Intent in = new Intent(getActivity(), PhotosInner.class);
						in.putExtra("albumId", albumId);
						startActivity(in);
						getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
							
					}
					else if(type.equals("event")){
						
							
							String eventId = dataArray.get(position).getId();
							
							Intent in = new Intent(getActivity(), EventsInner.class);
							in.putExtra("eventId", eventId);
							startActivity(in);
							getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
											
					}
					else if(type.equals("social")){
											
						// Social items open their link in the in-app browser, with the item name
						// as the title.
						String url = dataArray.get(position).getLink();
						String title = dataArray.get(position).getName();
						
						Intent in = new Intent(getActivity(), BrowserActivity.class);
						in.putExtra("webUrl", url);
						in.putExtra("webTitle", title);
						startActivity(in);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							
					}
					else{
						// A type not listed above opens nothing and only shows this message.
						Toast.makeText(getActivity(), "An error has occured. Please try again later", Toast.LENGTH_SHORT).show();
					}
				
			}
			
		});
		
			
		// Starts the first load; its results arrive through the listener set in getNews.
		getNews();
		
		
		
		pullRefresh = (SwipeRefreshLayout)view.findViewById(R.id.latestnews_swipe);
		pullRefresh.setColorScheme(R.color.white, R.color.green, R.color.red, R.color.black);
		pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override public void onRefresh() {
		    	Log.i(TAG, "Called");
		    	// The spinner stays on until getNews's callback or its no-connection path turns it
		    	// off.
		    	pullRefresh.setRefreshing(true);
		    	getNews();
		    } 
		});
		
		newsList.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {

		    }



		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // Enable or disable the refresh layout.
		    	boolean enable = false;
				
				 if(newsList != null && newsList.getChildCount() > 0){
				        // check if the first item of the list is visible
				        boolean firstItemVisible = newsList.getFirstVisiblePosition() == 0;
				        // check if the top of the first item is visible
				        boolean topOfFirst = newsList.getChildAt(0).getTop() == 0;
				        // enabling or disabling the refresh layout
				        enable = firstItemVisible && topOfFirst;
				    }
		        
		        // Without this check, a pull gesture in the middle of the list would start a
		        // refresh instead of scrolling up.
		        pullRefresh.setEnabled(enable);
		        
		        // The counts include the header row, and the footer while it is attached. Example:
		        // ten items give an adapter count of 9 plus the header, 10 in all. With the first
		        // visible item at 3 and 7 visible, 3+7 >= 10, so a page is requested if no load is
		        // running and the last page held ten or more items.
		        if(!MyApp.singleton.isLoading && (firstVisibleItem + visibleItemCount) >= (totalItemCount) && !fewerThanTen && !MyApp.singleton.calledScroll){
					
					newsList.addFooterView(footerView);
					
					//start loading another 10
					Log.d(TAG, "Load more");
					// Builds the page query from the cursor; for example, a lastUA of 1400 gives
					// "?options=date_start:1400".
					nextPage = urlOptionsParam +""+ lastUA;
					Log.d(TAG, nextPage);
					
					// Both flags are set before the request, so scroll events arriving while it
					// runs fail the check above.
					MyApp.singleton.calledScroll = true;
					MyApp.singleton.isLoading = true;
					HttpTask nextPageTask = new HttpTask(getActivity(), "GET\n/feed\n");
					nextPageTask.setListener(new HttpTask.onCompleteTask(){

						@Override
						public void onPostCompleted(ArrayList<Data> itemsList) {						
							
							Log.d(TAG, "Size: "+itemsList.size());
							
							// An empty page marks the end and keeps the old cursor; otherwise the
							// cursor moves to this page's last item.
							if(itemsList.size() == 0){
								fewerThanTen = true;
							}
							else{
								lastUA = itemsList.get(itemsList.size()-1).getUpdateAt();
							}
							
							// Flags are cleared before the items are added, so the next
							// end-of-list scroll can request a further page.
							MyApp.singleton.calledScroll = false;
							MyApp.singleton.isLoading = false;
							newsList.removeFooterView(footerView);
							
							for (int i = 0; i < itemsList.size(); i++) {
																			    
							    item = itemsList.get(i);
							    
							    
							    // This depends only on the page size, so each pass gives the same
							    // result; a page of 7 sets it and stops further paging.
							    if(itemsList.size() < 10){
									fewerThanTen = true;
								}
								else{
									fewerThanTen = false;
								}
							    // A timeout item is not a feed item, so it gets no row.
							    if(item.getErrorMessage() != null)
							    	continue;
							    
											// Picks a thumbnail size from the device class and the
											// density string; for example, a phone at "1.5" gets
											// _179x77 and a tablet at "2.0" gets _238x102. Only
											// the tablet branch checks contains("1.3"), which
											// catches densities that Float.toString prints with
											// more digits.
											if(smallestWidth >= 600){
												if(density.equals("1.0")){
													//mdpi tablets
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_119x51.png"; 
												}
												else if(density.contains("1.3")){
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_179x77.png"; 
												}
												else if(density.equals("1.5")){
													//hdpi tablets
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_179x77.png"; 
												}
												else if(density.equals("2.0")){
													//xhdpi tablets
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_238x102.png"; 
												}
												else if(density.equals("3.0")){
													//xxhdpi tablets
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_358x152.png"; 
												}
												else{
													//other - try xxhdpi tablets
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_358x152.png"; 
												}

											}
											else{
												//phones
												if(density.equals("1.0")){
													//mdpi phones
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_119x51.png"; 
												}
												else if(density.equals("1.5")){
													//hdpi phones
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_179x77.png"; 
												}
												else if(density.equals("2.0")){
													//xhdpi phones
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_238x102.png"; 
												}
												else if(density.equals("3.0")){
													//xxhdpi phones
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_358x152.png"; 
												}
												else if(density.equals("0.75")){
													//ldpi
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_119x51.png"; 
												}
												else{
													//other - try xxhdpi phones
													thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_358x152.png";
												}
											}
									
								// Added in the same order as the item, so thumbnails and adapter
								// items stay aligned; timeout items skipped above add to neither.
								thumbnails.add(thumbUrl);	    
							    
							    // Appends the item to the adapter's data so it becomes the last
							    // row.
							    myAdap.add(item);		    
							    myAdap.notifyDataSetChanged();
							    
							}
													
						}

					});
					// Same endpoint as getNews, with the page query as the second argument where
					// the full load passes null.
					nextPageTask.execute("http://203.0.113.10/feed", nextPage);
					
				}
		            	        
		        
		    }
		});
		
		return view;
	}
	
	/**
	 * Loads the first page and rebuilds the list from it, for both the first load and
	 * pull-to-refresh. With no connection it shows a dialog instead of sending a request.
	 */
	private void getNews(){
		
		
		boolean conn = cc.checkNow(getActivity());
		
		if(conn){
							    
		    httpMethod = new HttpTask(getActivity(), "GET\n/feed\n");
			
			httpMethod.setListener(new HttpTask.onCompleteTask(){

				@Override
				public void onPostCompleted(ArrayList<Data> dataList) {
					// A screen left with Back before the answer came has nothing to show it in.
					if (getActivity() == null) return;
					
					// Each full load rebuilds the thumbnail list from scratch so its indexes match
					// dataList.
					thumbnails.clear();
					
					// An empty result leaves lastUA as it was; it is a short last page, and the
					// load still ends below the loop.
					if(dataList.size() > 0){
						// The last item's update time becomes the cursor the scroll listener sends
						// for the next page.
						lastUA = dataList.get(dataList.size()-1).getUpdateAt();
					}
					else{
						// With no items the loop below never runs and no adapter is built, so any
						// list already attached stays as it was.
						fewerThanTen = true;
						mPb.setVisibility(View.GONE);
					}
					
					for (int i = 0; i < dataList.size(); i++) {
																		    
					    item = dataList.get(i);
					    
					    if(dataList.size() < 10){
							fewerThanTen = true;
						}
						else{
							fewerThanTen = false;
						}
					    
					    String error = item.getErrorMessage();
										    
					    // A timeout item hides the list and shows its message in errorView, while
					    // any other item shows the list. Because this runs for each item, the last
					    // item decides what is visible.
					    if(error != null && error.contains("Connection timeout,")){ 
							newsList.setVisibility(View.GONE);
							errorView.setText(error);
							errorView.setVisibility(View.VISIBLE);
							mPb.setVisibility(View.GONE);
						}
						else if(error == null || !error.contains("Connection timeout,")){
							errorView.setVisibility(View.GONE);
							newsList.setVisibility(View.VISIBLE);
							mPb.setVisibility(View.GONE);	
						}
					    
					    // The adapter is rebuilt and reattached
					    // once for each item, ending on the full list.
					    if(newsList.getVisibility() == View.VISIBLE){
					    	
					    	// dataArray is set below to the same dataList the adapter is built
					    	// with, so click positions match the adapter's items.
					    	myAdap = new CListAdapter(getActivity(), R.layout.latest_news_item, dataList);
						    
						    dataArray = dataList;
						    
						    // Same size choice as in the paging loop, except that a phone with an
						    // unlisted density gets _119x51 here.
						    if(smallestWidth >= 600){
								if(density.equals("1.0")){
									//mdpi tablets
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_119x51.png"; 
								}
								else if(density.contains("1.3")){
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_179x77.png"; 
								}
								else if(density.equals("1.5")){
									//hdpi tablets
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_179x77.png"; 
								}
								else if(density.equals("2.0")){
									//xhdpi tablets
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_238x102.png"; 
								}
								else if(density.equals("3.0")){
									//xxhdpi tablets
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_358x152.png"; 
								}
								else{
									//other - try xxhdpi tablets
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_358x152.png"; 
								}

							}
							else{
								//phones
								if(density.equals("1.0")){
									//mdpi phones
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_119x51.png"; 
								}
								else if(density.equals("1.5")){
									//hdpi phones
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_179x77.png"; 
								}
								else if(density.equals("2.0")){
									//xhdpi phones
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_238x102.png"; 
								}
								else if(density.equals("3.0")){
									//xxhdpi phones
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_358x152.png"; 
								}
								else if(density.equals("0.75")){
									//ldpi
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_119x51.png"; 
								}
								else{
									//other - use the mdpi size
									thumbUrl = "http://images.newsfeed.example/"+item.getIdent()+"_119x51.png";
								}
							}
							
							
							// Only items processed while the list is visible add a thumbnail.
							thumbnails.add(thumbUrl);
					    
					    
					    newsList.setAdapter(myAdap);
					    }
					}
					
					// Clearing isLoading here lets the scroll listener page from this result; it
					// is cleared for empty and timeout results too.
					MyApp.singleton.isLoading = false;
					pullRefresh.setRefreshing(false);
																			
				}

			});
			
			// A full load sends no page query, so the second argument is null.
			httpMethod.execute("http://203.0.113.10/feed", null);
			
		}
		else{
			mPb.setVisibility(View.GONE);
			// The first load runs before pullRefresh is set; a refresh stops its spinner here.
			if(pullRefresh != null)
				pullRefresh.setRefreshing(false);
			// setCancelable(false) keeps the dialog from closing on Back or on a touch outside it.
			NoConnection nc = new NoConnection(getActivity());
			nc.setCancelable(false);
			nc.show();
		}
		
	}
		
	/**
	 * Renders item 0 into the shared headerView and every other item as a row, so adapter position
	 * p shows objects[p+1] and thumbnails[p+1].
	 */
	public class CListAdapter extends ArrayAdapter<Data>{
		
		private ArrayList<Data> objects;

		public CListAdapter(Context context, int resource,ArrayList<Data> objects) {
			super(context, resource, objects);
			this.objects = objects;
		}
		
		// the first item is shown in the list header, not as a row
		@Override
		public int getCount() {
			// getNews builds this adapter only when at least one item exists, so the count is
			// never negative; a single item gives zero rows and only the header.
			return objects.size()-1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
						
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Reuses a recycled row when the list passes one in.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.latest_news_item, parent, false);				
			}
			
			// The header is not an adapter row, so it is rebound on every getView call rather than
			// only for one position.
			ImageView row1thumbnail = (ImageView)headerView.findViewById(R.id.news_rowone_image);
			ImageView row1play = (ImageView)headerView.findViewById(R.id.play_icon_rowone);
			TextView row1Headline = (TextView)headerView.findViewById(R.id.news_rowone_headline);
			TextView row1excerpt = (TextView)headerView.findViewById(R.id.news_rowone_excerpt);
			
			row1Headline.setTypeface(monB);
			row1excerpt.setTypeface(mon);
			
			
			// Header images are larger than row thumbnails; for example, a phone at "2.0" gets
			// _640x320 and a tablet at "3.0" gets _960x480.
			if(smallestWidth >= 600){
				if(density.equals("1.0")){
					//mdpi tablets
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_640x320.png"; 
				}
				else if(density.contains("1.3")){
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_640x320.png"; 
				}
				else if(density.equals("1.5")){
					//hdpi tablets
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_640x320.png"; 
				}
				else if(density.equals("2.0")){
					//xhdpi tablets
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_640x320.png"; 
				}
				else if(density.equals("3.0")){
					//xxhdpi tablets
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_960x480.png"; 
				}
				else{
					//other - try xxhdpi tablets
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_960x480.png"; 
				}

			}
			else{
				//phones
				if(density.equals("1.0")){
					//mdpi phones
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_320x160.png"; 
				}
				else if(density.equals("1.5")){
					//hdpi phones
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_480x240.png"; 
				}
				else if(density.equals("2.0")){
					//xhdpi phones
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_640x320.png"; 
				}
				else if(density.equals("3.0")){
					//xxhdpi phones
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_960x480.png"; 
				}
				else if(density.equals("0.75")){
					//ldpi
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_320x160.png"; 
				}
				else{
					//other - try xxhdpi phones
					thumbUrl = "http://images.newsfeed.example/"+objects.get(0).getIdent()+"_960x480.png";
				}
			}
			
			
			// Replaces slot 0, which getNews filled with a row-sized URL, with the header size.
			// This needs at least one URL in thumbnails, which getNews adds before attaching the
			// adapter.
			thumbnails.remove(0);
			thumbnails.add(0, thumbUrl);
			
			imageLoader.displayImage(thumbnails.get(0), row1thumbnail, optionsHeader);
			
			// Fills the header text by type; a type not listed leaves the header text as it was.
			if(objects.get(0).getType().equals("news")){
				
				row1play.setVisibility(View.GONE);
				
				row1Headline.setText(objects.get(0).getHeadline());
				row1excerpt.setText(objects.get(0).getExcerpt());
				
				
			}
			else if(objects.get(0).getType().equals("video")){
				
				row1play.setVisibility(View.VISIBLE);
				
				row1Headline.setText(objects.get(0).getName());
				row1excerpt.setText(objects.get(0).getDescription());
				
			}
			else if(objects.get(0).getType().equals("gallery")){
				
				row1play.setVisibility(View.GONE);
				
				row1Headline.setText("Photos - "+objects.get(0).getName());
				
			}
			else if(objects.get(0).getType().equals("survey")){
				
				row1play.setVisibility(View.GONE);
				
				row1Headline.setText(objects.get(0).getName());
				row1excerpt.setText("Number of questions: "+objects.get(0).getNoQuestions());
				
			}
			else if(objects.get(0).getType().equals("event")){
				
				row1play.setVisibility(View.GONE);
				
				// getEventStart is read as seconds since the epoch and scaled to milliseconds for
				// Date; a non-numeric value makes Long.parseLong throw NumberFormatException. The
				// text reads, for example, "This event is scheduled for 05 of March".
				long startSecs = Long.parseLong(objects.get(0).getEventStart());
				
				java.util.Date date = new java.util.Date(startSecs*1000L);
				SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.UK);
				String dayNum = sdf.format(date);
				SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.UK);
				String monthName = sdfMonth.format(date);			
				
				row1Headline.setText(objects.get(0).getHeadline());
				row1excerpt.setText("This event is scheduled for " +dayNum+" of " +monthName);
				
			}
			else if(objects.get(0).getType().equals("social")){
				
				row1play.setVisibility(View.GONE);
				
				row1Headline.setText(objects.get(0).getName());
				row1excerpt.setText(objects.get(0).getDescription());
				
			}
			

			ImageView thumbnail = (ImageView)convertView.findViewById(R.id.news_thumb);
			ImageView play = (ImageView)convertView.findViewById(R.id.play_icon);
			
			TextView headline = (TextView)convertView.findViewById(R.id.news_headline);
			TextView excerpt = (TextView)convertView.findViewById(R.id.news_excerpt);
			
			headline.setTypeface(monB);
			excerpt.setTypeface(mon);
			
			// Row p reads slot p+1 because slot 0 belongs to the header.
			imageLoader.displayImage(thumbnails.get(position+1), thumbnail, options);
			
			if(objects.get(position+1).getType().equals("news")){
				
				play.setVisibility(View.GONE);
				
				headline.setText(objects.get(position+1).getHeadline());
				excerpt.setText(objects.get(position+1).getExcerpt());
				
				
			}
			else if(objects.get(position+1).getType().equals("video")){
				
				play.setVisibility(View.VISIBLE);
				
				headline.setText(objects.get(position+1).getName());
				excerpt.setText(objects.get(position+1).getDescription());
				
			}
			else if(objects.get(position+1).getType().equals("gallery")){
				
				play.setVisibility(View.GONE);
				
				headline.setText("Photos - "+objects.get(position+1).getName());
				
			}
			else if(objects.get(position+1).getType().equals("survey")){
				
				play.setVisibility(View.GONE);
				
				headline.setText(objects.get(position+1).getName());
				excerpt.setText("Number of questions: "+objects.get(position+1).getNoQuestions());
				
			}
			else if(objects.get(position+1).getType().equals("event")){
				
				play.setVisibility(View.GONE);
				
				// Same seconds-to-date conversion as for the header.
				long startSecs = Long.parseLong(objects.get(position + 1).getEventStart());
				
				java.util.Date date = new java.util.Date(startSecs*1000L);
				SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.UK);
				String dayNum = sdf.format(date);
				SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.UK);
				String monthName = sdfMonth.format(date);			
				
				headline.setText(objects.get(position+1).getHeadline());
				excerpt.setText("This event is scheduled for " +dayNum+" of " +monthName);
				
			}
			else if(objects.get(position+1).getType().equals("social")){
				
				play.setVisibility(View.GONE);
				
				headline.setText(objects.get(position+1).getName());
				excerpt.setText(objects.get(position+1).getDescription());
				
			}
			
			return convertView;
		}
	
	}

	/**
	 * Replaces the action bar title with a custom view showing mTitle in the mon font. It needs
	 * mon set first and the host to be an ActionBarActivity, or the cast throws
	 * ClassCastException.
	 */
	public void configureAb(){
			
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
				
		LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.ab_view, null);
		
		TextView title = (TextView)v.findViewById(R.id.ab_title);
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getActivity().getResources().getColor(R.color.gold));
					
		((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(v);
		
	}
		
}
