/*
 * Serves as the launch screen: it refreshes the stored program content, handles push events, and
 * sends the user to login, the drawer or a detail screen. On create it reads the push preference
 * and starts or stops push registration and geo tracking. It then opens the database, fetches
 * content over HTTP when a connection exists, and replaces the stored rows when the response
 * arrives. Push intents and broadcasts reach doOnMessageReceive, which reads the payload's
 * userdata and opens a matching detail screen, or falls back to checkLogin. The cameViaPush flag
 * set there decides whether checkLogin navigates, while lFrag and isFinishing stop checkLogin from
 * acting twice. Receivers are registered in onResume, and also in onCreate when push is enabled,
 * and are dropped in onPause.
 */
package mdev.bluestorm.forwardng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.facebook.Session;

import java.util.ArrayList;

import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.commons.ConnCheck;
import mdev.bluestorm.forwardng.db.DBHelper;
import mdev.bluestorm.forwardng.push.SendTagsCallBack;
import mdev.bluestorm.forwardng.tasks.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements SendTagsCallBack {
	
	/**
	 * Used in onCreate to open the database and later in the HTTP callback, which opens, clears,
	 * fills and closes it.
	 */
	DBHelper dbHelper;
	private SQLiteDatabase myDb;
	
	// PushWoosh Tag
    public static final String TAG = "MainActivity";
    PushManager pushManager;
    
    /**
     * Non-null once the login fragment has been added; checkLogin returns early after that.
     */
    private LoginFragment lFrag;
	
    SharedPreferences mPrefs;
    HttpTask httpMethod;
    /**
     * Read from "pushSetting", and true when the user never changed it.
     */
    boolean pushChecked;
    
    /**
     * When false, registerReceivers skips the push message receiver; nothing in this class sets it
     * to false.
     */
    boolean broadcastPush = true;
    
    ConnCheck connCheck = new ConnCheck();
    
    /**
     * Set by doOnMessageReceive; true only when the payload contains userdata. checkLogin does not
     * navigate while it is set.
     */
    boolean cameViaPush = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// PushWoosh Tag
		// Start push manager
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        pushChecked = mPrefs.getBoolean("pushSetting", true);
		pushManager = PushManager.getInstance(this);
		// Startup errors are logged and ignored so that registration still runs; the launch intent
		// is then checked, and it may start a detail screen and finish this one.
		if(pushChecked){
			 registerReceivers();
		     try {
		         pushManager.onStartup(this);
		     } catch(Exception e) {
		    	 Log.i(TAG, "Error starting pushmanager");
		         e.printStackTrace();
		     }
		     pushManager.registerForPushNotifications();
			 pushManager.startTrackingGeoPushes();
		     checkMessage(getIntent());
		     
		} else if(!pushChecked){
			 // Push disabled: unregistration runs on every create, whether or not the app was
			 // registered before.
			 pushManager.unregisterForPushNotifications();
			 pushManager.stopTrackingGeoPushes();
		}
                
		// The database must be opened before getManCan, whose callback uses dbHelper.
		dbHelper = new DBHelper(getApplicationContext());
		myDb = dbHelper.getWritableDatabase();
		
		// The request is asynchronous, so the stored content is replaced only after checkLogin may
		// already have left this screen.
		getManCan();
		
		// After checkMessage this may be a second call, because doOnMessageReceive also calls
		// checkLogin when a message is null or carries no usable userdata; that call does nothing.
		checkLogin();
		
		
	}
	
	
	/**
	 * Called to get the information about the program
	 * Manifesto and Candidate
	 */
	private void getManCan(){
		// With no connection, no request is made and the stored content stays as it was.
		boolean conn = connCheck.checkNow(getApplicationContext());
    	
    	if(conn){
    		httpMethod = new HttpTask(MainActivity.this, "GET\n/content\n");
    		// The listener receives the list of parsed items once the request completes.
    		httpMethod.setListener(new HttpTask.onCompleteTask() {
    	    	@Override
    	    	public void onPostCompleted(ArrayList<Data> itArray) {
    	    		// Each value comes from the first item that supplies a non-null one. For
    	    		// example, if item 0 has a manifesto but no candidate and item 1 has a
    	    		// candidate, manRes comes from item 0 and canRes from item 1.
    	    		String manRes=null,canRes=null,before=null,after=null;
    	    		ArrayList<String> stepK = null;
                    ArrayList<String> stepV = null;
    	    		for(int i=0;i<itArray.size();i++){
    	    			Data d = itArray.get(i);
    	    			
    	    			if(manRes == null)
    	    				manRes = d.getManifesto();
    	    			if(canRes == null)
    	    				canRes = d.getCandidate();
                        if(stepK == null)
                            stepK = d.getStep();
                        if(stepV == null)
                            stepV = d.getStepDesc();
                        if(before == null)
                        	before = d.getBefore();
                        if(after == null)
                            after = d.getAfter();
    	    		}
    	    		// Storage runs only when both manifesto and candidate were found. The table is
    	    		// cleared first, so old content is replaced rather than duplicated. before and
    	    		// after are passed even when null.
    	    		if(canRes != null && manRes != null){
    	    			dbHelper.openDb();
    	    			dbHelper.clearTable();
    	    			dbHelper.insertData(manRes,canRes);
                        dbHelper.insertHTVBA(before,after);
    	    			Log.i("MainActivity data found","Will be inserted");
    	    			// Only steps with both a key and a description are stored.
    	    			for(int ii=0;stepK != null && stepV != null && ii<stepK.size() && ii<stepV.size();ii++){
                            // With 3 keys and 2 descriptions, pairs 0 and 1 are stored and the
                            // third key is dropped.
                            dbHelper.insertHTVStep(stepK.get(ii),stepV.get(ii));
    	    			}
    	    			dbHelper.close();
    	    		} else {
    	    			dbHelper.close();
    	    			Log.i("MainActivity no data found", "Nothing to insert");
    	    		}
    	    	}
    		});
    		// The content URL and a null second argument are passed to execute.
    		httpMethod.execute("http://203.0.113.10/content",null);
    		
    	} else {
    		Log.d(TAG,"Connection not found");
    		dbHelper.close();
    	}
	}
	
	
	// PushWoosh Tag

	/**
	 * Register receivers for push notifications
	 */
	@Override
	public void onResume() {
	    // Runs each time the screen comes to the front, so broadcasts are only received while it
	    // is visible.
	    super.onResume();

	    // Register receivers for push notifications
	    registerReceivers();
	}

	/**
	 * Unregister receivers for push notifications
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    // Each receiver is unregistered in its own try, so a failure for one, such as a receiver
	    // that was never registered, does not skip the other.
	    unregisterReceivers();
	}
	 
	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Push events sent to an already running instance go through the same dispatch as the
	    // launch intent.
	    checkMessage(intent);
	}
	
	public void registerReceivers() {
	    // The action is prefixed with the package name, so only this app's push broadcasts match.
	    IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
	    
	    if(broadcastPush){
	    	registerReceiver(mReceiver, intentFilter);
	    }
	 
	    // Register receiver for registration events
	    registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "." + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}
	
	public void unregisterReceivers() {
	    try
	    {
	        unregisterReceiver(mReceiver);
	    } catch(Exception e)
	    {
	    	e.printStackTrace();
	    	Log.d(TAG, "mReceiever unregister error");
	    }
	 
	    try
	    {
	        unregisterReceiver(mBroadcastReceiver);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	Log.d(TAG, "mBroadcastReceiver unregister error");
	    }
	}

	//Registration receiver
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
	    // Registration broadcasts are handed to checkMessage, which picks the event by its extra
	    // key.
	    @Override
	    protected void onRegisterActionReceive(Context context, Intent intent) {
	        checkMessage(intent);
	    }
	};
	 
	//Push message receiver
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		// Message broadcasts go straight to doOnMessageReceive, without checkMessage or
		// resetIntentValues.
		@Override
	    protected void onMessageReceive(Intent intent) {
	        // "pw_data_json_string" contains JSON payload of push notification.
	        doOnMessageReceive(intent.getExtras().getString("pw_data_json_string"));
	    }
	};

	
	// Implement PushManager callback for tags
		@Override
		public void onStatusChange(int pushwooshStatus) {
			// These SendTagsCallBack methods only log.
			Log.d("onStatusChanged", "Status: " + pushwooshStatus);
		}
		@Override
		public void onTaskEnds() {
			Log.d("MainActivity", "Task ended");
		}
		@Override
		public void onTaskStarts() {
			Log.d("MainActivity", "Task started");
		}  
			
	/**
	 * Only the first extra found is handled, in this order: push, register, unregister, register
	 * error, unregister error. A null intent is ignored.
	 */
	private void checkMessage(Intent intent) {
	    if (null != intent)
	    {
	        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
	        	doOnMessageReceive(intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
	        }
	        else if (intent.hasExtra("REGISTER_EVENT")) {
	        	doOnRegistered(intent.getExtras().getString("REGISTER_EVENT"));
	        }
	        else if (intent.hasExtra("UNREGISTER_EVENT")) {
	        	doOnUnregistered(intent.getExtras().getString("UNREGISTER_EVENT"));
	        }
	        else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
	        	doOnRegisteredError(intent.getExtras().getString("REGISTER_ERROR_EVENT"));
	        }
	        else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
	        	doOnUnregisteredError(intent.getExtras().getString("UNREGISTER_ERROR_EVENT"));
	        }
	        // Runs even when no extra matched; it strips the handled extra from the activity's
	        // current intent so the same event is not handled again.
	        resetIntentValues();
	    }
	}
	 
	/**
	 * Will be called after application registers in PushWoosh service
	 * @param token - Unique device identifier
	 */
	public void doOnRegistered(String token) {
		Log.d("Registered", token);
	}
	 
	/**
	 * Will be called after application fails to register in PushWoosh service
	 * @param errorId - Error information
	 */
	public void doOnRegisteredError(String errorId) {
		Log.d("Register error", errorId);
	}
	 
	/**
	 * Will be called after application unregisters from PushWoosh service
	 * @param token - Unique device identifier
	 */
	public void doOnUnregistered(String token) {
		Log.d("Unregistered", token);
	}
	 
	/**
	 * Will be called after application fails to unregister from PushWoosh service
	 * @param errorId - Error information
	 */
	public void doOnUnregisteredError(String errorId) {
		Log.d("Unregister error", errorId);
	}
	 
	/**
	 * Will be called after application receives message from PushWoosh service
	 * @param message - message from PushWoosh service
	 */
	public void doOnMessageReceive(String message) {
		// String.valueOf logs a null message as "null" instead of failing.
		Log.d("Message receive", String.valueOf(message));
		
		if(message != null){
			// This is a plain substring test on the raw text, so "userdata" anywhere in the
			// payload sets cameViaPush.
			if(!message.contains("userdata")){
				cameViaPush = false;
				Log.d(TAG, "Doesn't contain userdata");
			} else {
				Log.d(TAG, "Contains userdata");
				cameViaPush = true;
			}
		} else {
			cameViaPush = false;
			// cameViaPush is now false, so checkLogin runs again at the end of this method; that
			// second call returns early because lFrag is set or the screen is finishing.
			checkLogin();
		}
		
		if(cameViaPush){
			Log.d(TAG, "Start parsing");
			try {
				// A JSONException here, for example when "id" or "type" is missing, is logged and
				// the login check runs.
				JSONObject json = new JSONObject(message);
				// The payload needs a "userdata" object holding "id" and "type".
				JSONObject userdata = json.getJSONObject("userdata");
                String id = userdata.getString("id"),type = userdata.getString("type");
                Log.d(TAG,id);
                Log.d(TAG,type);
				// An empty id or type is treated as if the message had not come via push.
				if(type.equals("") || id.equals("")){
					Log.d(TAG, "eMPTY TAGS");
	                cameViaPush = false;
	                checkLogin();
	            } else {
	    			// Each type opens its own detail screen under its own extra key, and an
	    			// unknown type runs the login check.
	    			if(type.equals("news")){
	    				Intent in = new Intent(this,NewsInner.class);
	    				in.putExtra("newsId", id);
	    				this.startActivity(in);
	                    // Finishing removes this screen from the back stack; back on the detail
	                    // screen opens Drawer.
	                    finish();
	                    // Sets the slide animation for this switch; it must follow startActivity
	                    // and finish.
	                    overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
	    			} else if (type.equals("video")){
                        // Video items use the extra key "itemId", not a type-specific name.
                        Intent in = new Intent(this,VideoFragment.class);
                        in.putExtra("itemId", id);
                        this.startActivity(in);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
	    			} else if (type.equals("survey")){
                        Intent in = new Intent(this,SurveyInner.class);
                        in.putExtra("surveyId", id);
                        this.startActivity(in);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
	    			} else if (type.equals("gallery")){
                        Intent in = new Intent(this,PhotosInner.class);
                        in.putExtra("albumId", id);
                        this.startActivity(in);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
	    			} else if (type.equals("event")){
                        Intent in = new Intent(this,EventsInner.class);
                        in.putExtra("eventId", id);
                        this.startActivity(in);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
	    			} else {
	    				// The type must match exactly, so "News" or "poll" lands here.
	    				cameViaPush = false;
	    				checkLogin();
	    			}
	            }
			} catch (JSONException e) {
				e.printStackTrace();
				cameViaPush = false;
				checkLogin();
			}
    	} else {
    		Log.d(TAG, "Didn't come via push");
    		// Normal launches with no push payload reach the login decision here.
    		checkLogin();
    	}
	}
	
	/**
     * Check if logged in or not
     */
    private void checkLogin() {
    	// Once the login fragment is shown or the drawer started, a further call does nothing.
    	if(lFrag != null || isFinishing())
    		return;
    	// The session is restored only from the cache, so no login prompt appears here.
    	Session session = Session.openActiveSessionFromCache(getApplicationContext());
 		 if(session != null && session.isOpened()) {
 			 // While cameViaPush is set, neither branch navigates, leaving the routing to the push
 			 // handler.
 			 if(cameViaPush){
	         	Log.d("checkLogin", "Logged in, cameViaPush");
	         } else {
	        	 Log.d("checkLogin", "Logged in");
	             Intent in = new Intent(this,Drawer.class);
	             startActivity(in);
	             // Finishing keeps back navigation from returning to this screen from the drawer.
	             this.finish();
	         }
         } else if(cameViaPush){
        	 Log.d("checkLogin", "Logged out, cameViaPush");
         } else {
 			Log.d("checkLogin", "Logged out");
        	// Setting lFrag before the commit makes any later checkLogin call return early.
        	lFrag = new LoginFragment();
            // The fragment is placed in the window's root content container.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, lFrag).commit();
         }
    }
	 
		/**
		 * Removes only the first matching extra, in the same order checkMessage uses.
		 */
		private void resetIntentValues() {
		    Intent mainAppIntent = getIntent();
		    if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
		    	mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		    }
		    else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
		    	mainAppIntent.removeExtra("REGISTER_EVENT");
		    }
		    else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
		    	mainAppIntent.removeExtra("UNREGISTER_EVENT");
		    }
		    else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
		    	mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		    }
		    else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
		    	mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		    }
		 
		    // Stores the altered intent so that getIntent no longer carries the handled event.
		    setIntent(mainAppIntent);
		}

}
