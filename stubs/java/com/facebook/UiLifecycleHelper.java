// Stand-in for the Facebook SDK's UiLifecycleHelper: keeps the screen's callback on the active
// session while the screen lives; the stand-in login needs no other lifecycle work.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        addToActiveSession();
    }

    public void onResume() {
        addToActiveSession();
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.removeCallback(callback);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void addToActiveSession() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.addCallback(callback);
        }
    }
}
