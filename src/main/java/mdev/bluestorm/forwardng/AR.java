/*
 * Shows the augmented-reality screen as a fragment. onCreateView styles the layout and action bar
 * with a bundled font, reads the channel id from an integer resource, and records a screen view
 * with the app's analytics tracker. It also starts JunaioStarterTask in the background and sets
 * the shared loading flags on MyApp.singleton. The button launches ArView for the stored channel.
 * The Metaio native libraries load in a static block, before any instance exists.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.metaio.cloud.plugin.MetaioCloudPlugin;
import com.metaio.sdk.MetaioDebug;
import com.metaio.sdk.jni.IMetaioSDKAndroid;

import mdev.bluestorm.forwardng.utils.Utils;

public class AR extends Fragment {

    /**
     * Title text that configureAb puts into the custom action bar view.
     */
    String mTitle = "AUGMENTED REALITY";
    Button startAR;
    TextView arText;
    Typeface mon;

    private static final String TAG = "AR";

    /**
     * Read in onCreateView and used by the click listener when the button is pressed.
     */
    int myChannelId;

    static {

        // Runs once when the class loads, so the native code is present before any Metaio call.
        IMetaioSDKAndroid.loadNativeLibs();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.a_reality, container, false);
        // The font must exist before configureAb runs, since configureAb applies it to the title.
        mon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon.ttf");
        configureAb();

        // get my channel id added in config files..
        myChannelId = getActivity().getResources().getInteger(R.integer.channelid);




        startAR = (Button) view.findViewById(R.id.startAR);
        arText = (TextView) view.findViewById(R.id.ar_text);


        arText.setTypeface(mon);
        startAR.setTypeface(mon);

        // Get the shared global analytics tracker
        Tracker ar_t = ((MyApp) getActivity().getApplication()).getTracker(
                MyApp.TrackerName.SCREEN_TRACKER);
        ar_t.setScreenName("Augumented Reality Page");
        ar_t.send(new HitBuilders.AppViewBuilder().build());

        startAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                startChannel(myChannelId);


            }
        });



        // Loading AR data...
        AR.JunaioStarterTask jStarter = new AR.JunaioStarterTask();
        // The argument is not read by doInBackground, which starts the plugin on a worker thread.
        jStarter.execute(Integer.valueOf(1));

        // These flags are set true every time this view is created.
        MyApp.singleton.isLoading = true;

        MyApp.singleton.eventsLoading = true;
        MyApp.singleton.surveyLoading = true;


        MetaioDebug.enableLogging(true);


        return view;
    }

    /**
     * Passes the id under the key channel_id and slides the new activity in from the right.
     */
    public void startChannel(int channelId) {
        Intent in = new Intent(getActivity(), ArView.class);
        in.putExtra("channel_id", channelId);
        startActivity(in);
        (getActivity()).overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
    }

    /**
     * The hosting activity must be an ActionBarActivity, or the casts throw ClassCastException.
     */
    public void configureAb() {
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);

        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, because the action bar adopts the view through setCustomView.
        View v = inflator.inflate(R.layout.ab_view,null);

        TextView title = (TextView)v.findViewById(R.id.ab_title);
        title.setText(mTitle);
        title.setTypeface(mon);
        title.setTextColor(getActivity().getResources().getColor(R.color.gold));
        ((ActionBarActivity)getActivity()).getSupportActionBar().setCustomView(v);

    }







    private class JunaioStarterTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer ... params) {
            /** USING JUNAIO CLOUD PLUGIN. */
            int result = MetaioCloudPlugin.startJunaio(this, getActivity().getApplicationContext());
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Zero counts as success; any other result code is shown as an error for the hosting
            // activity.
            if(result!=0){
                Utils.showErrorForCloudPluginResult(result, getActivity());
            }
        }
    }


}
