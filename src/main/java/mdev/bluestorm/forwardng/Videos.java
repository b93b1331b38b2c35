/*
 * Lists videos in pages. onCreateView builds the list, the refresh control and the scroll
 * listener, then getVideos fetches the first page and installs a CListAdapter over the returned
 * list. Scrolling to the end fetches "?page=N" for the next N and appends those items through the
 * adapter, which writes into that same list. This keeps dataArray positions in step with the rows
 * a tap opens in VideoFragment. The loading, scrolling and fewerThanTen flags gate paging: no
 * request starts before the first page arrives, while another is running, or after a page shorter
 * than ten. Pull to refresh reruns getVideos and resets the page count.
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

/**
 * Paged list of videos from GET /video; a tap opens VideoFragment with the item's id.
 */
public class Videos extends Fragment {

    private static final String TAG = "Videos";
    String mTitle = "VIDEOS";
    ListView videosList;
    ProgressBar mPb;
    TextView errorView;
    ArrayList<Data> dataArray = new ArrayList<Data>();
    Typeface mon;
    Typeface monB;
    ArrayAdapter<Data> myAdap;
    HttpTask httpMethod;
    ConnCheck cc = new ConnCheck();
    LayoutAnimationController controller;
    SwipeRefreshLayout pullRefresh;
    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Number of the last page requested. The first request sends no page and counts as 1.
     */
    int page = 1;
    /**
     * nextPage is built as urlPageParam plus page, so page 3 gives "?page=3".
     */
    String nextPage, urlPageParam = "?page=";
    /**
     * Set after each reply: true when it held fewer than ten items. That ends paging until a
     * refresh brings a fuller page.
     */
    private boolean fewerThanTen;
    /**
     * Paging flags kept here rather than on MyApp, whose flags belong to the other lists. loading
     * stays true until the first page has arrived.
     */
    private boolean loading = true, scrolling = false;
    /**
     * Shown under the list while a next page loads. It is added before each page request and
     * removed when the reply comes.
     */
    View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.videos, container, false);
        mon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon.ttf");
        monB = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon-Bold.ttf");

        // Runs after the fonts load, because the action bar title uses mon.
        configureAb();

        // Sets three shared flags on MyApp to true. This fragment reads none of them.
        MyApp.singleton.isLoading = true;
        MyApp.singleton.eventsLoading = true;
        MyApp.singleton.surveyLoading = true;

        controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.controller);

        Tracker vid_t = ((MyApp) getActivity().getApplication())
                .getTracker(MyApp.TrackerName.SCREEN_TRACKER);
        vid_t.setScreenName("Videos Page");
        vid_t.send(new HitBuilders.AppViewBuilder().build());

        // The feed icon shows while a thumbnail loads, when its address is empty and when loading
        // fails. Loaded images are cached in memory as RGB_565 bitmaps, which use two bytes per
        // pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_feed)
                .showImageForEmptyUri(R.drawable.ic_feed)
                .showImageOnFail(R.drawable.ic_feed)
                .considerExifParams(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        mPb = (ProgressBar) view.findViewById(R.id.vi_progress);
        mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
                .colors(getResources().getIntArray(R.array.pb_colours))
                .build());

        pullRefresh = (SwipeRefreshLayout) view.findViewById(R.id.videos_swipe);
        pullRefresh.setColorScheme(R.color.white, R.color.green, R.color.red, R.color.black);
        pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner keeps showing until getVideos's listener turns it off.
                pullRefresh.setRefreshing(true);
                getVideos();
            }
        });

        errorView = (TextView) view.findViewById(R.id.videos_errorMessage);
        footerView = inflater.inflate(R.layout.footer, null);
        videosList = (ListView) view.findViewById(R.id.videos_list);
        videosList.setLayoutAnimation(controller);
        videosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(getActivity(), VideoFragment.class);
                // Passes the tapped item's id. VideoFragment reads it as "itemId" and requests
                // /video/<id>.
                in.putExtra("itemId", dataArray.get(position).getId());
                startActivity(in);
                getActivity().overridePendingTransition(R.anim.slide_in_right,
                        android.R.anim.slide_out_right);
            }
        });

        videosList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Pull to refresh only when the list is at its top.
                boolean enable = false;
                // With no rows yet, getChildCount is zero and refresh stays disabled.
                if (videosList != null && videosList.getChildCount() > 0) {
                    boolean firstItemVisible = videosList.getFirstVisiblePosition() == 0;
                    // Position 0 alone is not enough, since the first row may be partly scrolled
                    // off. Its top must also sit at 0.
                    boolean topOfFirstItemVisible = videosList.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                pullRefresh.setEnabled(enable);

                // Next page once the end is visible and the last page was full.
                if (!loading && (firstVisibleItem + visibleItemCount) >= totalItemCount
                        && !fewerThanTen && !scrolling) {
                    // Not selectable, so a tap on the footer never reaches the click listener.
                    videosList.addFooterView(footerView, null, false);
                    // Example: with 10 items and 6 visible from index 4, 4 + 6 >= 10 triggers the
                    // request. page goes from 1 to 2, so nextPage is "?page=2".
                    page++;
                    nextPage = urlPageParam + page;
                    Log.d(TAG, nextPage);

                    // Both flags are raised before the request. Scroll events keep arriving while
                    // the list moves, and this stops them from starting a second request for the
                    // same page.
                    scrolling = true;
                    loading = true;
                    // The method-and-path string has no page suffix. The page travels only in the
                    // execute argument.
                    HttpTask nextPageTask = new HttpTask(getActivity(), "GET\n/video\n");
                    nextPageTask.setListener(new HttpTask.onCompleteTask() {

                        @Override
                        public void onPostCompleted(ArrayList<Data> itemsList) {
                            scrolling = false;
                            loading = false;
                            // The footer comes off before new rows are added, whatever the reply
                            // holds.
                            videosList.removeFooterView(footerView);
                            // A short page, including an empty one, stops further paging. A page
                            // of exactly ten lets the next end-of-list scroll ask again.
                            fewerThanTen = itemsList.size() < 10;
                            for (int i = 0; i < itemsList.size(); i++) {
                                // A timeout item has no video in it.
                                if (itemsList.get(i).getErrorMessage() == null) {
                                    myAdap.add(itemsList.get(i));
                                }
                            }
                            myAdap.notifyDataSetChanged();
                        }
                    });
                    nextPageTask.execute("http://203.0.113.10/video", nextPage);
                }
            }
        });

        // Fetches the first page once every listener is in place.
        getVideos();
        return view;
    }

    private void getVideos() {

        // Checked on every call, including each pull to refresh.
        boolean conn = cc.checkNow(getActivity());
        if (conn) {
            httpMethod = new HttpTask(getActivity(), "GET\n/video\n");
            httpMethod.setListener(new HttpTask.onCompleteTask() {

                @Override
                public void onPostCompleted(ArrayList<Data> itemsList) {
                    // A screen left with Back before the answer came has nothing to show it in.
                    if (getActivity() == null) return;
                    // A refresh starts paging over from the first page.
                    page = 1;
                    // A first page of fewer than ten items, such as 4, means there is nothing more
                    // to page through.
                    fewerThanTen = itemsList.size() < 10;
                    loading = false;
                    mPb.setVisibility(View.GONE);
                    // Also runs on the first load, when no refresh animation is showing.
                    pullRefresh.setRefreshing(false);

                    // Only the first item is checked for an error. An empty reply counts as no
                    // error and gives an empty list.
                    String error = itemsList.isEmpty() ? null : itemsList.get(0).getErrorMessage();
                    if (error != null && error.contains("Connection timeout,")) {
                        videosList.setVisibility(View.GONE);
                        errorView.setText(error);
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        videosList.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        // The adapter adds next pages to this same list, so positions index it.
                        dataArray = itemsList;
                        // Each refresh builds a new adapter, which drops the rows paged in
                        // earlier.
                        myAdap = new CListAdapter(getActivity(), R.layout.videos_list_item, itemsList);
                        videosList.setAdapter(myAdap);
                    }
                }
            });
            // Passes null where page requests pass "?page=N".
            httpMethod.execute("http://203.0.113.10/video", null);
        } else {
            mPb.setVisibility(View.GONE);
            NoConnection nc = new NoConnection(getActivity());
            // Not cancelable, so only its OK button closes it.
            nc.setCancelable(false);
            nc.show();
        }
    }

    public class CListAdapter extends ArrayAdapter<Data> {

        /**
         * The same list object the superclass was given, so items added through add show up in
         * getCount and getView.
         */
        private ArrayList<Data> objects;

        public CListAdapter(Context context, int resource, ArrayList<Data> objects) {
            super(context, resource, objects);
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater myInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Rows are recycled. A non-null convertView is reused and every field is set again
            // below, so no old value remains.
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.videos_list_item, parent, false);
            }

            ImageView thumb = (ImageView) convertView.findViewById(R.id.video_thumb);
            TextView name = (TextView) convertView.findViewById(R.id.video_name);
            TextView desc = (TextView) convertView.findViewById(R.id.video_desc);

            Data video = objects.get(position);
            // The thumbnail address is the image base followed by the item's ident. The loader
            // fills the view asynchronously, using the options built in onCreateView.
            imageLoader.displayImage("http://images.example/" + video.getIdent(), thumb, options);
            name.setText(video.getName());
            desc.setText(video.getDescription());
            name.setTypeface(monB);
            desc.setTypeface(mon);

            return convertView;
        }
    }

    /**
     * Casts the host activity to ActionBarActivity, so this fragment must be shown inside one. The
     * title is set in mon, so the fonts must already be loaded.
     */
    public void configureAb() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater abInflator = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = abInflator.inflate(R.layout.ab_view, null);
        TextView title = (TextView) v.findViewById(R.id.ab_title);
        title.setText(mTitle);
        title.setTypeface(mon);
        title.setTextColor(getActivity().getResources().getColor(R.color.gold));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(v);
    }

}
