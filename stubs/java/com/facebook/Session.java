// Stand-in for the Facebook SDK's Session: a login that opens at once with the asked
// permissions and a made-up access token. The open session is cached in the default
// SharedPreferences so openActiveSessionFromCache finds it after a restart.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Each open or permission request finishes inside the call, with no screen shown, and the
 * callbacks hear of it before the call returns; the SDK's Session shows a login activity for these
 * and reports the outcome later.
 */
public class Session {

    private static final String KEY_TOKEN = "fbSessionToken";
    private static final String KEY_PERMISSIONS = "fbSessionPermissions";

    private static Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private List<String> permissions = new ArrayList<String>();
    private String accessToken;

    public Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    // The active session when it is open, else the cached one (made active), else null.
    public static Session openActiveSessionFromCache(Context context) {
        if (activeSession != null && activeSession.isOpened()) {
            return activeSession;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        Session session = new Session(context);
        session.accessToken = token;
        String perms = prefs.getString(KEY_PERMISSIONS, "");
        if (perms.length() > 0) {
            session.permissions.addAll(Arrays.asList(perms.split(",")));
        }
        session.state = SessionState.OPENED;
        setActiveSession(session);
        return session;
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        permissions = new ArrayList<String>(request.permissions);
        accessToken = UUID.randomUUID().toString();
        state = SessionState.OPENED;
        saveToCache();
        notifyCallbacks(null);
    }

    /**
     * Added permissions are granted at once without asking the user, and a session that is not
     * open returns silently; the SDK asks the user on a login screen.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            return;
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        state = SessionState.OPENED_TOKEN_UPDATED;
        saveToCache();
        notifyCallbacks(null);
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getAccessToken() {
        return accessToken;
    }

    // Closes this session; the cache stays, so openActiveSessionFromCache opens it again.
    public void close() {
        if (state == SessionState.CLOSED) {
            return;
        }
        state = SessionState.CLOSED;
        notifyCallbacks(null);
    }

    public void closeAndClearTokenInformation() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PERMISSIONS)
                .commit();
        accessToken = null;
        close();
    }

    Context getContext() {
        return context;
    }

    private void saveToCache() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_TOKEN, accessToken)
                .putString(KEY_PERMISSIONS, TextUtils.join(",", permissions))
                .commit();
    }

    // A copy is walked, so callbacks may add or remove callbacks while being called.
    private void notifyCallbacks(Exception exception) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, exception);
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {

        SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
        List<String> permissions = new ArrayList<String>();

        /**
         * The activity or fragment is ignored, here and in NewPermissionsRequest; the SDK's
         * requests use it to start the login screen.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }
    }

    public static class NewPermissionsRequest {

        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }

        public NewPermissionsRequest(Fragment fragment, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }
    }
}
