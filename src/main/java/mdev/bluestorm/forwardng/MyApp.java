/*
 * Runs before any activity, stores itself in the static singleton, applies the analytics opt-out
 * preference and sets up the shared image loader. Screens share loading and scroll flags through
 * this instance. getTracker creates one analytics tracker for each TrackerName on first use and
 * caches it.
 */
package mdev.bluestorm.forwardng;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

public class MyApp extends Application {

    /**
     * Public flags that screens share through getInstance; each starts as loading true and scroll
     * false.
     */
    public boolean isLoading = true,calledScroll = false;
    
    public boolean eventsLoading = true,eventsScroll = false;
    
    public boolean surveyLoading = true,surveyScroll = false;
    
    public boolean fromUPInner = false;
    
    /**
     * Set in onCreate; getInstance returns null before the application has been created.
     */
    public static MyApp singleton;
    public enum TrackerName {
        SHARE_TRACKER, // Tracker for sharing use.
        SCREEN_TRACKER, // Tracker for screen views.
    }

    public static MyApp getInstance(){
        return singleton;
    }
    
    SharedPreferences mPrefs;
    boolean optOut;
    
    private static String PROPERTY_ID = "UA-XXXXXXXX-X";

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    
    /**
     * Synchronized so that two first calls for the same name cannot create two trackers. For
     * example, the first SCREEN_TRACKER call builds and caches one, and every later call returns
     * that same object.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

          GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
          // Each name gets its own tracker object, all built from the same property id.
          Tracker t = (trackerId == TrackerName.SCREEN_TRACKER) ? analytics.newTracker(PROPERTY_ID)
              : (trackerId == TrackerName.SHARE_TRACKER) ? analytics.newTracker(PROPERTY_ID)
                  : analytics.newTracker(PROPERTY_ID);
          mTrackers.put(trackerId, t);

        }
         
        return mTrackers.get(trackerId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        singleton = this;
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Analytics stays on unless the user turned off "gaSetting"; optOut is the opposite of
        // that value.
        boolean gaEnabled = mPrefs.getBoolean("gaSetting", true);
        if(gaEnabled){
			optOut = false;
		} else if(!gaEnabled){
			optOut = true;
		}
        // The opt-out is applied app-wide before any tracker is requested.
        GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(optOut);
        initImageLoader(getApplicationContext());
    }
    
    /**
     * Must run before images are loaded. denyCacheImageMultipleSizesInMemory keeps only one
     * decoded size of each image in the memory cache.
     */
    public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).denyCacheImageMultipleSizesInMemory().build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
}
