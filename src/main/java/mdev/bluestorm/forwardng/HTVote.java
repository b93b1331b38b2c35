/*
 * Builds the "HOW TO VOTE" page from a local SQLite database opened through DBHelper. The htv_ba
 * table supplies the header and footer text, and htv_data supplies step titles and descriptions
 * that are copied into two parallel arrays before the database is closed. Those arrays feed an
 * ExpandableListView in which each step expands into one child holding its description. The
 * fragment also sets loading flags on MyApp.singleton, records a screen view and adds a share
 * action to the options menu.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mdev.bluestorm.forwardng.db.DBHelper;

public class HTVote extends Fragment {

	String mTitle = "HOW TO VOTE";

	Typeface mon;
	Typeface monB;

	ExpandableListView stepList;

	View htvHeader;
	View htvFooter;

	TextView before;
	TextView after;

	/**
	 * Parallel arrays: index n of both comes from the same htv_data row, and the adapter reads
	 * them directly by group position.
	 */
	String[] steps;
	String[] descs;

	SQLiteDatabase db;
	DBHelper myDbHelper;

	LayoutAnimationController controller;

	ProgressBar mPb;

	private final static String TAG = "HTVote";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ht_vote, container, false);

		mon = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Mon.ttf");
		monB = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Mon-Bold.ttf");

		// Called after the fonts load because the action bar title uses mon.
		configureAb();
		// Without this the fragment's onCreateOptionsMenu would not be called, and the share
		// action would not appear.
		setHasOptionsMenu(true);

		// These shared flags are set to true each time this view is created.
		MyApp.singleton.isLoading = true;
		MyApp.singleton.eventsLoading = true;
		MyApp.singleton.surveyLoading = true;

		Tracker htv_t = ((MyApp) getActivity().getApplication())
				.getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		htv_t.setScreenName("How To Vote Page");
		htv_t.send(new HitBuilders.AppViewBuilder().build());

		controller = AnimationUtils.loadLayoutAnimation(getActivity(),
				R.anim.controller);

		stepList = (ExpandableListView) view.findViewById(R.id.step_list);

		htvHeader = inflater.inflate(R.layout.ht_vote_header, null);
		htvFooter = inflater.inflate(R.layout.ht_vote_footer, null);

		before = (TextView) htvHeader.findViewById(R.id.beforeView);
		after = (TextView) htvFooter.findViewById(R.id.afterView);

		// Header and footer are added before setAdapter below, an order older ListView versions
		// require.
		stepList.addHeaderView(htvHeader);
		stepList.addFooterView(htvFooter);
		stepList.setLayoutAnimation(controller);

		myDbHelper = new DBHelper(getActivity());

		// A SQLException from openDb is only printed, and the code goes on to get a readable
		// database.
		try {
			myDbHelper.openDb();
		} catch (SQLException sqle) {

			sqle.printStackTrace();
		}

		db = myDbHelper.getReadableDatabase();

		Cursor baCursor = db.rawQuery("SELECT * FROM htv_ba", null);

		// Every htv_ba row writes both texts, so the last row's values remain; an empty table
		// leaves the layout's own text.
		if (baCursor.moveToFirst()) {
			do {
				String before = baCursor.getString(baCursor.getColumnIndex("_before"));
				this.before.setText(before);

				String after = baCursor.getString(baCursor.getColumnIndex("_after"));
				this.after.setText(after);

			} while (baCursor.moveToNext());
		}

		baCursor.close();

		Cursor c = db.rawQuery("SELECT * FROM htv_data", null);

		// Arrays sized to the row count; an empty htv_data table gives a list with no groups.
		steps = new String[c.getCount()];
		descs = new String[c.getCount()];

		// Single-element arrays serve as counters; both advance once per row, so they always hold
		// the same index.
		final int[] i = { 0 };
		final int[] ii = { 0 };

		if (c.moveToFirst()) {
			do {
				String step = c.getString(c.getColumnIndex("_step"));
				steps[i[0]] = step;
				i[0]++;
				String desc = c.getString(c.getColumnIndex("_step_desc"));
				descs[ii[0]] = desc;
				ii[0]++;

			} while (c.moveToNext());
		}
		c.close();

		// The database is closed once both queries are read; after this the adapter uses only the
		// arrays.
		db.close();

		// The constructor keeps none of its arguments; the adapter reads steps, descs and fonts
		// from the enclosing fragment.
		stepList.setAdapter(new ListAdapter(getActivity(),
				R.layout.ht_vote_group, steps));

		return view;

	}

	public class ListAdapter extends BaseExpandableListAdapter {

		public ListAdapter(FragmentActivity activity, int htVoteItem,
				String[] steps) {

		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			// Each group has a single child: the description of that step
			return descs[groupPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Only a null convertView is inflated; a recycled view is reused and only its text and
			// font are set again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ht_vote_child, parent,
						false);
			}
			TextView desc = (TextView) convertView.findViewById(R.id.step_desc);

			desc.setText(descs[groupPosition]);
			desc.setTypeface(mon);

			return convertView;

		}

		/**
		 * Every step has exactly one child, which is why getChild ignores childPosition.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {

			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {

			return steps[groupPosition];
		}

		@Override
		public int getGroupCount() {

			return steps.length;
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.ht_vote_group, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(R.id.step);
			ImageView indicator = (ImageView) convertView
					.findViewById(R.id.group_indicator);

			title.setText(steps[groupPosition]);
			title.setTypeface(monB);

			// The icon follows the expanded state: minus when open, add when closed.
			if (isExpanded)
				indicator.setImageResource(R.drawable.ic_minus);
			else
				indicator.setImageResource(R.drawable.ic_add);

			return convertView;
		}

		/**
		 * Ids are positions, which stay stable because the arrays do not change after they are
		 * loaded.
		 */
		@Override
		public boolean hasStableIds() {

			return true;
		}

		/**
		 * Descriptions are display-only; child rows cannot be selected.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return false;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.share, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;

		switch (item.getItemId()) {
		// Shares a fixed link to the app page through the system chooser.
		case R.id.shares:

			Intent shareIn = new Intent(Intent.ACTION_SEND);
			shareIn.setType("text/plain");
			String shareBody = "http://www.votesite.example/app";
			shareIn.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(shareIn, "Share to: "));
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Casts the host to ActionBarActivity to reach the support action bar, so this fragment must
	 * be attached to one; it shows mTitle in gold as the custom view.
	 */
	public void configureAb() {

		// Set action bar items
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setDisplayShowCustomEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getActivity().getResources()
				.getColor(R.color.gold));

		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setCustomView(v);

	}
}
