/*
 * Shows a paged list of surveys fetched over HTTP and routes a tapped survey either to a
 * completion screen or to the survey itself. getSurvey runs a full load through HttpTask, and its
 * callback builds a CListAdapter over the returned Data items and keeps them in dataArray.
 * Pull-to-refresh repeats that load, and the scroll listener appends further pages while the last
 * page was full. The MyApp.singleton flags surveyLoading and surveyScroll, together with
 * fewerThanTen and page, decide when a next-page request may start. A tap reads the local
 * survey_data table and compares its stored profile with the saved profileId preference to choose
 * the next screen.
 */
package mdev.bluestorm.forwardng;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import java.util.ArrayList;

import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.commons.ConnCheck;
import mdev.bluestorm.forwardng.commons.NoConnection;
import mdev.bluestorm.forwardng.db.DBHelper;
import mdev.bluestorm.forwardng.tasks.HttpTask;

public class Survey extends Fragment {
	/**
	 * Shown in the custom action bar by configureAb.
	 */
	String mTitle = "SURVEYS";
	LayoutAnimationController controller;
	TextView errorView;
	RelativeLayout noLoggedIn;
	Button loginBtn;
	Dialog myDialog;
	private static final String TAG = "Survey";
	/**
	 * Set when a response batch has fewer than 10 items; while it is true, reaching the end of the
	 * list starts no further page request.
	 */
	private boolean fewerThanTen;
	String urlPageParam = "?page=";
	/**
	 * Next-page counter, reset to 1 by every full load; paging from page 1 builds "?page=2" first.
	 */
	int page = 1;
	HttpTask httpMethod;
	ProgressBar mPb;
	Data item;
	/**
	 * Set only after a full load and used to turn a tapped list position into a survey id.
	 */
	ArrayList<Data> dataArray;
	ListView sList;
	String nextPage;
	ArrayAdapter<Data> myAdap;
	View footerView;
	Typeface mon, monBold;
	SharedPreferences mPrefs;
	SwipeRefreshLayout pullRefresh;
	SQLiteDatabase db;
	DBHelper myDbHelper;
	ConnCheck cc = new ConnCheck();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.survey, container, false);
		mon = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Mon.ttf");
		monBold = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Mon-Bold.ttf");
		// Must run after the fonts are loaded, because configureAb applies mon to the title.
		configureAb();
		MyApp.singleton.isLoading = true;
		MyApp.singleton.eventsLoading = true;
		MyApp.singleton.surveyLoading = true;
		controller = AnimationUtils.loadLayoutAnimation(getActivity(),
				R.anim.controller);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// GA
		Tracker sur_t = ((MyApp) getActivity().getApplication())
				.getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		sur_t.setScreenName("Survey Page");
		sur_t.send(new HitBuilders.AppViewBuilder().build());

		mPb = (ProgressBar) view.findViewById(R.id.sur_progress);
		mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(
				getActivity())
				.colors(getResources().getIntArray(R.array.pb_colours))
				.build());
		errorView = (TextView) view.findViewById(R.id.survey_errorMessage);
		// Inflated once and reused, so the same footer is added when a page request starts and
		// removed in its callback.
		footerView = inflater.inflate(R.layout.footer, null);
		sList = (ListView) view.findViewById(R.id.survey_list);
		sList.setLayoutAnimation(controller);

		// mPb, errorView and sList must be assigned before this call, because the no-connection
		// branch and the load callback both use them.
		getSurvey();

		pullRefresh = (SwipeRefreshLayout) view.findViewById(R.id.survey_swipe);
		pullRefresh.setColorScheme(R.color.white, R.color.green, R.color.red,
				R.color.black);
		pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The indicator is cleared in getSurvey's load callback.
				pullRefresh.setRefreshing(true);
				getSurvey();
			}
		});
		sList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer row, shown while a page loads, comes after the surveys and opens
				// nothing.
				if (position >= dataArray.size())
					return;
				String surveyId = dataArray.get(position).getId();

				// Check if logged on relevant profile else serve other page
				myDbHelper = new DBHelper(getActivity());
				try {
					myDbHelper.openDb();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				// Looks up the locally stored row for this survey to see which profile it was
				// recorded against.
				db = myDbHelper.getReadableDatabase();

				Cursor c = db.rawQuery(
						"SELECT * FROM survey_data WHERE _survey_id=?",
						new String[] { surveyId });

				// With a matching row, equal non-null profile ids open SurveyComplete and
				// different ones open SurveyInner; if either id is null, or no row exists,
				// SurveyInner opens when surveyId is non-null and a toast appears otherwise.
				if (c.moveToFirst()) {
					String profile_id = c.getString(c.getColumnIndex("_profile"));
					String savedProfile = mPrefs.getString("profileId", null);
					Log.d(TAG, String.valueOf(profile_id));
					if (savedProfile != null && profile_id != null) {
						if (savedProfile.equals(profile_id)) {
							// No statusCode extra is passed, so SurveyComplete falls back to 200
							// and shows its thank-you message.
							Intent in = new Intent(getActivity(),
									SurveyComplete.class);
							startActivity(in);
							getActivity().overridePendingTransition(
									R.anim.slide_in_right,
									android.R.anim.slide_out_right);
						} else {
							Intent in = new Intent(getActivity(),
									SurveyInner.class);
							in.putExtra("surveyId", surveyId);
							startActivity(in);
							getActivity().overridePendingTransition(
									R.anim.slide_in_right,
									android.R.anim.slide_out_right);
						}
					} else {
						if (surveyId != null) {
							Intent in = new Intent(getActivity(),
									SurveyInner.class);
							in.putExtra("surveyId", surveyId);
							startActivity(in);
							getActivity().overridePendingTransition(
									R.anim.slide_in_right,
									android.R.anim.slide_out_right);
						} else {
							Toast.makeText(getActivity(),
									"An error has occured. Please try again later",
									Toast.LENGTH_SHORT).show();
							Log.d(TAG, "surveyId: " + surveyId);
						}
					}
				} else {
					if (surveyId != null) {
						Intent in = new Intent(getActivity(),
								SurveyInner.class);
						in.putExtra("surveyId", surveyId); 
						startActivity(in);
						getActivity().overridePendingTransition(
								R.anim.slide_in_right,
								android.R.anim.slide_out_right);
					} else {
						Toast.makeText(getActivity(),
								"An error has occured. Please try again later",
								Toast.LENGTH_SHORT).show();
						Log.d(TAG, "surveyId: " + surveyId);
					}
				}
				// Both are closed after every tap, since each tap opens a new helper and database.
				c.close();
				db.close();
			}
		});
		sList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Enable disable pull to refresh
				if (sList == null || sList.getChildCount() <= 0)
					pullRefresh.setEnabled(false);
				else {
					boolean firstItemVisible = sList.getFirstVisiblePosition() == 0;
					boolean topOfFirst = sList.getChildAt(0).getTop() == 0;
					pullRefresh.setEnabled(firstItemVisible && topOfFirst);
				}
				// Load next page
				if (!MyApp.singleton.surveyLoading
						&& (firstVisibleItem + visibleItemCount >= totalItemCount)
						&& !fewerThanTen && !MyApp.singleton.surveyScroll) {
					// The footer serves as the loading row and is removed when the page arrives.
					sList.addFooterView(footerView);

					Log.d(TAG, "Load next page");
					page += 1;
					nextPage = urlPageParam + page;
					Log.d(TAG, nextPage);
					// Both flags are set before the request because onScroll fires repeatedly
					// while the end stays visible; without them one scroll would start many
					// requests.
					MyApp.singleton.surveyScroll = true;
					MyApp.singleton.surveyLoading = true;

					// Next page request
					HttpTask nextPageTask = new HttpTask(getActivity(),
							"GET\n/survey\n");
					nextPageTask
							.setListener(new HttpTask.onCompleteTask() {
								@Override
								public void onPostCompleted(
										ArrayList<Data> itemsList) {
									// Clearing the flags here lets the next scroll to the end
									// request another page.
									MyApp.singleton.surveyScroll = false;
									MyApp.singleton.surveyLoading = false;
									sList.removeFooterView(footerView);
									// An empty batch is the last one as well.
									if (itemsList.size() == 0)
										fewerThanTen = true;
									for (int i = 0; i < itemsList.size(); i++) {
										item = itemsList.get(i);
										// The same test is made for every item; a batch of 7 sets
										// fewerThanTen and stops paging.
										if (itemsList.size() < 10) {
											fewerThanTen = true;
										} else {
											fewerThanTen = false;
										}
										// A timeout item is not a survey, so it gets no row.
										if (item.getErrorMessage() != null)
											continue;
										myAdap.add(item);
										myAdap.notifyDataSetChanged();
									}
								}
							});
					nextPageTask.execute("http://203.0.113.10/survey", nextPage);

				}
			}
		});
		return view;
	}

	/**
	 * Checks connectivity first: when online it issues the survey GET and fills the list in the
	 * callback, otherwise it hides the spinner and shows a NoConnection dialog.
	 */
	private void getSurvey() {
		// check if online. If yes go. If no serve no conn page
		boolean conn = cc.checkNow(getActivity());
		if (conn) {
			// Fetches items from open survey
			httpMethod = new HttpTask(getActivity(),
					"GET\n/survey\n");
			httpMethod
					.setListener(new HttpTask.onCompleteTask() {
						@Override
						public void onPostCompleted(ArrayList<Data> itemsList) {
							// A screen left with Back before the answer came has nothing to show it in.
							if (getActivity() == null) return;
							// Resetting the page means paging after a refresh starts again from
							// page 2.
							page = 1;
							// The list updates run inside this per-item loop, so an empty
							// result leaves the list and adapter as they were.
							for (int i = 0; i < itemsList.size(); i++) {
								item = itemsList.get(i);
								if (itemsList.size() < 10) {
									fewerThanTen = true;
								} else {
									fewerThanTen = false;
								}
								// check connection errors
								String error = item.getErrorMessage();
								// An item whose error message contains "Connection timeout," hides
								// the list and shows that message; any other item shows the list.
								if ((error != null)
										&& error.contains("Connection timeout,")) {
									sList.setVisibility(View.GONE);
									errorView.setText(error);
									errorView.setVisibility(View.VISIBLE);
									mPb.setVisibility(View.GONE);

								} else if ((error == null)
										|| !error
												.contains("Connection timeout,")) {
									errorView.setVisibility(View.GONE);
									sList.setVisibility(View.VISIBLE);
									mPb.setVisibility(View.GONE);
								}
								// The adapter is rebuilt over the whole itemsList on each pass, so
								// the list ends up showing every returned item.
								if (sList.getVisibility() == View.VISIBLE) {
									myAdap = new CListAdapter(getActivity(),
											R.layout.survey_list_item,
											itemsList);
									sList.setAdapter(myAdap);
									dataArray = itemsList;
								}
							}
							if (itemsList.size() == 0) {
								fewerThanTen = true;
								mPb.setVisibility(View.GONE);
							}
							// Clearing surveyLoading allows onScroll to request following
							// pages.
							MyApp.singleton.surveyLoading = false;
							pullRefresh.setRefreshing(false);
						}
					});
			httpMethod.execute(
					new String[] { "http://203.0.113.10/survey",
							null });
		} else {
			mPb.setVisibility(View.GONE);
			// The first load runs before pullRefresh is set; a refresh stops its spinner here.
			if (pullRefresh != null)
				pullRefresh.setRefreshing(false);
			NoConnection nc = new NoConnection(getActivity());
			// Not cancelable, so back presses and outside touches do not dismiss the dialog.
			nc.setCancelable(false);
			nc.show();
		}
	}

	/**
	 * Replaces the host action bar title with the ab_view layout showing mTitle in gold; the host
	 * activity must be an ActionBarActivity or the cast fails.
	 */
	public void configureAb() {
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setDisplayShowCustomEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setDisplayShowTitleEnabled(false);
		View v = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getActivity().getResources().getColor(R.color.gold));
		((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(
				v);
	}

	/**
	 * Inner, non-static adapter, so each row can use the fragment's fonts and activity.
	 */
	public class CListAdapter extends ArrayAdapter<Data> {
		private ArrayList<Data> objects;

		public CListAdapter(Context context, int resource,
				ArrayList<Data> objects) {
			super(context, resource, objects);
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(
							getActivity().getApplicationContext().LAYOUT_INFLATER_SERVICE);
			// Inflates a row only when no recycled view is offered.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.survey_list_item,
						parent, false);
			}

			TextView sTitle = (TextView) convertView
					.findViewById(R.id.survey_list_title);
			sTitle.setText(objects.get(position).getName());
			sTitle.setTypeface(monBold);

			TextView sDesc = (TextView) convertView
					.findViewById(R.id.survey_list_desc);
			sDesc.setText(objects.get(position).getHeadline());
			sDesc.setTypeface(mon);

			TextView sNo = (TextView) convertView
					.findViewById(R.id.survey_list_num);
			// A survey with 12 questions shows "Number of questions: 12".
			sNo.setText("Number of questions: "
					+ objects.get(position).getNoQuestions());
			sNo.setTypeface(mon);
			return convertView;
		}
	}
}
