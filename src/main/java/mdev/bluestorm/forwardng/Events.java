/*
 * Shows a pull-to-refresh, paged list of events fetched over HTTP, and opens the tapped event in
 * EventsInner. onCreateView wires the views and listeners and then calls getEvents for the first
 * page; the scroll listener asks for later pages with a page query suffix when the last row comes
 * into view. CListAdapter draws each Data item as a day, a month, a headline and a time range.
 * Loading state is shared through the MyApp.singleton flags eventsLoading and eventsScroll, plus
 * the fields page and fewerThanTen, so scrolling starts no second page request while one is
 * pending and stops asking once a short page arrives.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.ProgressBar;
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

/**
 * Fragment for the events tab, built anew in each onCreateView.
 */
public class Events extends Fragment {

    private static final String TAG = "Events";
    String mTitle = "EVENTS";
    ListView eventsList;
    ProgressBar mPb;
    TextView errorView;
    /**
     * The list the click handler indexes by position; after a first-page load it is the same list
     * the adapter was built on.
     */
    ArrayList<Data> dataArray = new ArrayList<Data>();
    Typeface mon;
    Typeface monB;
    ArrayAdapter<Data> myAdap;
    /**
     * Task for the first page; later pages use their own local task.
     */
    HttpTask httpMethod;
    /**
     * Last item handled, written by both the first-page and the next-page callbacks.
     */
    Data item;
    ConnCheck cc = new ConnCheck();
    LayoutAnimationController controller;
    SwipeRefreshLayout pullRefresh;
    /**
     * Number of the last page requested; getEvents resets it to 1 and each scroll load adds one
     * before building nextPage.
     */
    int page = 1;
    /**
     * nextPage holds the query suffix for the pending scroll load, for example "?page=2".
     */
    String nextPage, urlPageParam = "?page=";
    /**
     * True once a page came back with fewer than 10 items, or empty; while true, scrolling
     * requests no more pages.
     */
    private boolean fewerThanTen;
    /**
     * Loading row appended below the list during a scroll load and removed when that page arrives.
     */
    View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.events, container, false);
        // The fonts must load before configureAb runs, because the action bar title takes mon.
        mon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon.ttf");
        monB = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon-Bold.ttf");

        configureAb();

        // eventsLoading starts true so the scroll listener cannot ask for a later page before the
        // first page has arrived; getEvents clears it.
        MyApp.singleton.isLoading = true;
        MyApp.singleton.eventsLoading = true;
        MyApp.singleton.surveyLoading = true;

        // Row animation applied to the list when it is laid out.
        controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.controller);

        // analytics
        Tracker eve_t = ((MyApp) getActivity().getApplication())
                .getTracker(MyApp.TrackerName.SCREEN_TRACKER);
        eve_t.setScreenName("Events Page");
        eve_t.send(new HitBuilders.AppViewBuilder().build());

        mPb = (ProgressBar) view.findViewById(R.id.ev_progress);
        // The indeterminate spinner draws folding circles in the colours of the pb_colours array.
        mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
                .colors(getResources().getIntArray(R.array.pb_colours))
                .build());

        pullRefresh = (SwipeRefreshLayout) view.findViewById(R.id.events_swipe);
        pullRefresh.setColorScheme(R.color.white, R.color.green, R.color.red, R.color.black);
        pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                        @Override
                        public void onRefresh() {
                            // getEvents clears this refreshing state in both its success and
                            // no-connection paths.
                            pullRefresh.setRefreshing(true);
                            getEvents();
                        }
                    });

        errorView = (TextView) view.findViewById(R.id.events_errorMessage);
        // Inflated once with no parent so the same view can be added and removed on each page
        // load.
        footerView = inflater.inflate(R.layout.footer, null);
        eventsList = (ListView) view.findViewById(R.id.events_list);
        eventsList.setLayoutAnimation(controller);
        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataArray directly. The footer row, shown while a page loads,
                // comes after the list rows and opens nothing.
                if (position >= dataArray.size())
                    return;
                // A row whose Data has no id shows a toast instead of opening EventsInner.
                String eventId = dataArray.get(position).getId();

                if (eventId != null) {
                    Intent in = new Intent(getActivity(), EventsInner.class);
                    in.putExtra("eventId", eventId);
                    startActivity(in);
                    getActivity().overridePendingTransition(R.anim.slide_in_right,
                            android.R.anim.slide_out_right);
                } else {
                    Toast.makeText(getActivity(), "An error has occured. Please try again later",
                            Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "eventId: " + eventId);
                }
            }
        });

        eventsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Pull-to-refresh is allowed only while the list sits at its very top, so a
                // downward drag in mid-list scrolls instead of refreshing.
                boolean enable = false;
                if (eventsList != null && eventsList.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = eventsList.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = eventsList.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                pullRefresh.setEnabled(enable);

                // Fires when the last row is visible, for example firstVisibleItem 5 plus
                // visibleItemCount 5 reaching totalItemCount 10, provided no load is running, no
                // short page has been seen and no scroll load is pending.
                if (!MyApp.singleton.eventsLoading && (firstVisibleItem + visibleItemCount) >= totalItemCount
                        && !fewerThanTen && !MyApp.singleton.eventsScroll) {
                    eventsList.addFooterView(footerView);
                    Log.d(TAG, "Load next page");
                    // After the first page, page is 1, so the first scroll load asks for "?page=2"
                    // and the next one for "?page=3".
                    page++;
                    nextPage = urlPageParam + page;
                    Log.d(TAG, nextPage);

                    // Both flags are set before the request, so the many onScroll calls made while
                    // it runs start no duplicate load.
                    MyApp.singleton.eventsScroll = true;
                    MyApp.singleton.eventsLoading = true;
                    HttpTask nextPageTask = new HttpTask(getActivity(), "GET\n/event\n");
                    nextPageTask.setListener(new HttpTask.onCompleteTask() {

                        @Override
                        public void onPostCompleted(ArrayList<Data> itemsList) {
                            // Both flags are cleared before the items are added. An empty page
                            // is the last one, so scrolling to the end requests no later page.
                            MyApp.singleton.eventsScroll = false;
                            MyApp.singleton.eventsLoading = false;
                            eventsList.removeFooterView(footerView);
                            if (itemsList.size() == 0)
                                fewerThanTen = true;
                            for (int i = 0; i < itemsList.size(); i++) {
                                item = itemsList.get(i);
                                // A full page of 10 leaves paging on; a page of 7, for example,
                                // marks it as the last.
                                if (itemsList.size() < 10) {
                                    fewerThanTen = true;
                                } else {
                                    fewerThanTen = false;
                                }
                                // A timeout item is not an event, so it gets no row.
                                if (item.getErrorMessage() != null)
                                    continue;
                                Log.d(TAG, "Length of Type: " + item.getType().length());
                                // ArrayAdapter.add appends to the list the adapter was built on,
                                // which dataArray also refers to, so click positions keep matching
                                // rows.
                                myAdap.add(item);
                                myAdap.notifyDataSetChanged();
                            }
                        }



                    });
                    nextPageTask.execute("http://203.0.113.10/event", nextPage);
                }
            }
        });

        getEvents();
        return view;
    }

    private void getEvents() {

        // Without a connection, no request is made; the spinner and refresh indicator stop and a
        // non-cancelable NoConnection dialog is shown.
        boolean conn = cc.checkNow(getActivity());
        if (conn) {
            httpMethod = new HttpTask(getActivity(), "GET\n/event\n");
            httpMethod.setListener(new HttpTask.onCompleteTask() {

                @Override
                public void onPostCompleted(ArrayList<Data> itemsList) {
                    // A screen left with Back before the answer came has nothing to show it in.
                    if (getActivity() == null) return;
                    // A refresh starts paging over, so the next scroll load asks for page 2.
                    page = 1;
                    for (int i = 0; i < itemsList.size(); i++) {

                        item = itemsList.get(i);

                        // A short first page stops scroll loads; a full one allows them again.
                        if (itemsList.size() < 10) {
                            fewerThanTen = true;
                        } else {
                            fewerThanTen = false;
                        }

                        String error = item.getErrorMessage();
                        // Each item sets the visibility again, so the last item in the list
                        // decides whether the list or the timeout message is shown.
                        if (error != null && error.contains("Connection timeout,")) {
                            eventsList.setVisibility(View.GONE);
                            errorView.setText(error);
                            errorView.setVisibility(View.VISIBLE);
                            mPb.setVisibility(View.GONE);
                        } else if (error == null
                                || !error.contains("Connection timeout,")) {
                            eventsList.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.GONE);
                            mPb.setVisibility(View.GONE);
                        }

                        // The adapter is replaced only while the list is visible, so a timeout
                        // result leaves dataArray and the old adapter in place behind the error
                        // text.
                        if (eventsList.getVisibility() == View.VISIBLE){
                            dataArray = itemsList;
                            myAdap = new CListAdapter(getActivity(), R.layout.events_list_item,
                                itemsList);

                            eventsList.setAdapter(myAdap);
                        }
                    }
                    // An empty result is a short last page too, and ends the load all the same.
                    if (itemsList.size() == 0) {
                        fewerThanTen = true;
                        mPb.setVisibility(View.GONE);
                    }
                    // Clearing the flag here lets the scroll listener load later pages; ending the
                    // refresh stops the swipe spinner.
                    MyApp.singleton.eventsLoading = false;
                    pullRefresh.setRefreshing(false);
                }
            });
            // The first page is requested with no page suffix, unlike scroll loads, which pass
            // "?page=N".
            httpMethod.execute("http://203.0.113.10/event", null);
        } else {
            mPb.setVisibility(View.GONE);
            pullRefresh.setRefreshing(false);
            NoConnection nc = new NoConnection(getActivity());
            nc.setCancelable(false);
            nc.show();
        }
    }
    /**
     * Draws rows from the list it was given and counts rows from that same list.
     */
    public class CListAdapter extends ArrayAdapter<Data> {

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
            // A recycled row is reused as is, and a new one is inflated only when none is passed
            // in.
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.events_list_item, parent, false);
            }

            TextView day = (TextView) convertView.findViewById(R.id.event_day);
            TextView month = (TextView) convertView.findViewById(R.id.event_month);
            TextView headline = (TextView) convertView.findViewById(R.id.event_title);
            TextView times = (TextView) convertView.findViewById(R.id.event_time);

            // timestamps are in seconds and get converted to milliseconds below
            long start = Long.parseLong(objects.get(position).getEventStart());
            // Both values must be decimal strings; Long.parseLong throws NumberFormatException on
            // null or non-numeric text.
            long end = Long.parseLong(objects.get(position).getEventEnd());

            // Seconds times 1000 give milliseconds, for example 3600 becomes 3600000, which in UTC
            // formats as day "01", month "January" and time "01:00".
            Date date = new Date(start*1000);
            // Locale.UK sets only the month names; the time zone is the device default, so the
            // shown day and times follow it.
            SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.UK);
            String dayNum = sdf.format(date);
            SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.UK);
            String monthName = sdfMonth.format(date);

            Log.d(TAG, dayNum);
            Log.d(TAG, monthName);


            Date eDate = new Date(end*1000);
            // A 24-hour format, giving ranges such as "09:00 - 17:30".
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.UK);
            String start_time = time.format(date);
            String end_time = time.format(eDate);

            String result = start_time + " - " + end_time;

            day.setText(dayNum);
            month.setText(monthName);
            headline.setText(objects.get(position).getHeadline());
            times.setText(result);

            // Typefaces are set on every call because a recycled row may come from elsewhere in
            // the list.
            day.setTypeface(mon);
            month.setTypeface(mon);
            headline.setTypeface(monB);
            times.setTypeface(mon);

            return convertView;
        }
    }

    /**
     * Swaps the action bar title for a custom view showing mTitle in gold with the mon font; the
     * hosting activity must be an ActionBarActivity, or the casts throw ClassCastException.
     */
    public void configureAb() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater abInflator = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The title view is inflated with no parent and handed to the action bar as its custom
        // view.
        View v = abInflator.inflate(R.layout.ab_view, null);
        TextView title = (TextView) v.findViewById(R.id.ab_title);
        title.setText(mTitle);
        title.setTypeface(mon);
        title.setTextColor(getActivity().getResources().getColor(R.color.gold));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(v);
    }

}
