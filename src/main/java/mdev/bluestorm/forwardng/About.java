/*
 * Displays the candidate text stored in the app database, with a slide-in animation for the text
 * and image. onCreateView styles the action bar and body with a bundled font, records a screen
 * view, opens the database through DBHelper and fills the body from the _candidate column of
 * mc_data. The options menu adds a share action that sends a fixed link as plain text through a
 * chooser.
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

public class About extends Fragment {
    TextView body;

    // DB variables
    String canBody;
    DBHelper myDbHelper;
    SQLiteDatabase db;
    ImageView image;
    Animation inRight;
    Animation inLeft;

    Typeface mon;

    /**
     * Title shown by configureAb in the custom action bar.
     */
    String mTitle = "ABOUT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.candidate, container, false);
        // Created before configureAb, which sets this font on the title.
        mon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon.ttf");
        configureAb();
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);

        MyApp.singleton.isLoading = true;
        // Get the shared global analytics tracker
        Tracker can_t = ((MyApp) getActivity().getApplication()).getTracker(
                MyApp.TrackerName.SCREEN_TRACKER);
        can_t.setScreenName("Candidate Page");
        can_t.send(new HitBuilders.AppViewBuilder().build());

        // Retrieving Saved Candidate Data
        myDbHelper = new DBHelper(getActivity());

        try {
            // A failure is only printed; the code still goes on to read the database below.
            myDbHelper.openDb();
        } catch (SQLException sqle) {

            sqle.printStackTrace();

        }

        inRight =AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right_delay);
        inLeft =AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_delay);
        
        body = (TextView) view.findViewById(R.id.candidate_body);
        image = (ImageView) view.findViewById(R.id.candidate_image);

        body.setTypeface(mon);
        
        
        
        body.setAnimation(inRight);
        image.setAnimation(inLeft);

        db = myDbHelper.getReadableDatabase();

        // Every row overwrites the body text, so the last row's value is shown; with no rows, the
        // body keeps its layout text.
        Cursor c = db.rawQuery("SELECT * FROM mc_data", null);
        if (c.moveToFirst()) {

            do {
                canBody = c.getString(c.getColumnIndex("_candidate"));
                body.setText(canBody);

            } while (c.moveToNext());

        }
        // The cursor is closed before its database.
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
                // Builds a plain-text send intent and lets the user pick the target app; returning
                // true marks the item handled.
                case R.id.shares:
                        Intent shareIn = new Intent(Intent.ACTION_SEND);
                        shareIn.setType("text/plain");
                        shareIn.putExtra(Intent.EXTRA_TEXT,"http://www.campaign.example/app");
                        startActivity(Intent.createChooser(shareIn,"Share to: "));
                        res = true;
                        break;
                default:
                        // Other items go to the default handling.
                        res = super.onOptionsItemSelected(item);
                        break;
                }
                return res;
        }

    /**
     * Replaces the action bar title with a custom view showing mTitle in gold; the hosting
     * activity must be an ActionBarActivity.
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
