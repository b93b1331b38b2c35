/*
 * Shows the achievements text from the app database next to an image, both of which slide in when
 * the view appears. onCreateView applies a bundled font, sets the action bar title, flags
 * MyApp.singleton as loading and logs the screen to analytics. It then reads the _manifesto column
 * of mc_data through DBHelper. The share menu item sends a fixed link as plain text through a
 * system chooser.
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
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mdev.bluestorm.forwardng.db.DBHelper;

public class Achievements extends Fragment {

    TextView body;

    // DB variables
    String manBody;
    DBHelper myDbHelper;
    SQLiteDatabase db;
    ImageView image;

    private static final String TAG = "Achievements";
    Animation inRight;
    Animation inLeft;


    Typeface mon;

    /**
     * Title put into the custom action bar by configureAb.
     */
    String mTitle = "ACHIEVEMENTS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.manifesto, container, false);
        // Must come before configureAb, which uses this font for the title.
        mon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon.ttf");
        configureAb();
        // Enables the share menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // All three shared flags are set true on every view creation.
        MyApp.singleton.isLoading = true;

        MyApp.singleton.eventsLoading = true;
        MyApp.singleton.surveyLoading = true;
        // Get the shared global analytics tracker
        Tracker man_t = ((MyApp) getActivity().getApplication()).getTracker(
                MyApp.TrackerName.SCREEN_TRACKER);
        man_t.setScreenName("Manifesto Page");
        man_t.send(new HitBuilders.AppViewBuilder().build());

        // Retrieving Saved Manifesto Data
        myDbHelper = new DBHelper(getActivity());

        try {
            // An open failure is printed and ignored, and the query below still runs.
            myDbHelper.openDb();
        } catch (SQLException sqle) {

            sqle.printStackTrace();

        }

        inRight =AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right_delay);
        inLeft =AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_delay);
        
        body = (TextView) view.findViewById(R.id.manifesto_body);
        image = (ImageView) view.findViewById(R.id.manifesto_image);

        body.setTypeface(mon);
        
        
        
        body.setAnimation(inRight);
        image.setAnimation(inLeft);

        db = myDbHelper.getReadableDatabase();

        // Each row replaces the body text, so the last row wins; if the table is empty, the
        // layout's text remains.
        Cursor c = db.rawQuery("SELECT * FROM mc_data", null);
        if (c.moveToFirst()) {

            do {
                manBody = c.getString(c.getColumnIndex("_manifesto"));
                body.setText(manBody);

            } while (c.moveToNext());

        }
        // The cursor is closed first, then the database.
        c.close();
        db.close();

        return view;
    }


		//processing Share menu
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
				inflater.inflate(R.menu.share, menu);
				super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				boolean res;
				switch(item.getItemId()){
				// Sends a fixed link as plain text through a chooser and reports the item as
				// handled.
				case R.id.shares:
						Intent shareIn = new Intent(Intent.ACTION_SEND);
						shareIn.setType("text/plain");
						shareIn.putExtra(Intent.EXTRA_TEXT,"http://www.campaign.example/app");
						startActivity(Intent.createChooser(shareIn,"Share to: "));
						res = true;
						break;
				default:
						// Items other than share fall back to the default handling.
						res = super.onOptionsItemSelected(item);
						break;
				}
				return res;
		}

    /**
     * Requires an ActionBarActivity host; it swaps the title for a gold custom view in the bundled
     * font.
     */
    public void configureAb() {
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);

        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View v = inflator.inflate(R.layout.ab_view,null);

        TextView title = (TextView)v.findViewById(R.id.ab_title);
        title.setText(mTitle);
        title.setTypeface(mon);
        title.setTextColor(getActivity().getResources().getColor(R.color.gold));
        ((ActionBarActivity)getActivity()).getSupportActionBar().setCustomView(v);

    }
}
