// Stand-in for the push SDK's PushManager: registration makes a local token (kept in the default
// SharedPreferences) and announces it with the same broadcast the app's receiver listens for.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

public class PushManager {

    private static final String TAG = "PushManager";
    private static final String KEY_TOKEN = "pushToken";

    private static PushManager instance;

    private final Context context;
    private boolean trackingGeoPushes;

    private PushManager(Context context) {
        this.context = context;
    }

    // One manager per application.
    public static synchronized PushManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PushManager(app);
        }
        return instance;
    }

    public void onStartup(Context context) {
        Log.i(TAG, "Started for " + context.getPackageName());
    }

    public void registerForPushNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        sendRegisterBroadcast("REGISTER_EVENT", token);
    }

    public void unregisterForPushNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString(KEY_TOKEN, "");
        prefs.edit().remove(KEY_TOKEN).commit();
        sendRegisterBroadcast("UNREGISTER_EVENT", token);
    }

    public void startTrackingGeoPushes() {
        trackingGeoPushes = true;
    }

    public void stopTrackingGeoPushes() {
        trackingGeoPushes = false;
    }

    private void sendRegisterBroadcast(String event, String token) {
        final Intent intent = new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
        intent.putExtra(event, token);
        // Announced later on the main thread, as a server round trip would, so receivers the
        // screen registers after the call (in onResume) still get it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
