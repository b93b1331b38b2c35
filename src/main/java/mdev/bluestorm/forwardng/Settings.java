/*
 * Builds a settings screen that restores two on/off switches from the default shared preferences
 * and writes each change back. The push switch also registers or unregisters push notifications
 * and starts or stops geo push tracking. A Facebook login button opens a session for read
 * permissions; once it opens, a profile request saves the user's details to the same preferences,
 * starts a People task and swaps in the logout view, which checkLogin also restores from a cached
 * session. Every lifecycle override forwards to a UiLifecycleHelper, which must exist from
 * onCreate before the others run.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arellomobile.android.push.PushManager;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

import mdev.bluestorm.forwardng.tasks.People;
import mdev.bluestorm.forwardng.utils.BrowserActivity;

import org.jraf.android.backport.switchwidget.Switch;
import org.json.JSONException;

public class Settings extends Fragment {

    private static final String TAG = "Settings";
    /**
     * Created in onCreate; onResume, onPause, onDestroy, onSaveInstanceState and onActivityResult
     * all forward to it, so it must exist before any of them run.
     */
    private UiLifecycleHelper uiHelper;
    Typeface mon;
    TextView fbTxt, pushTxt, gaTxt, tcTxt, fbUser;
    Button fbLogin, fbLogout;
    Switch push, ga;
    /**
     * A snapshot read once in onCreateView to set the switches' starting state; the listeners
     * write the preferences directly and never update these fields.
     */
    boolean gaChecked, pushChecked;
    SharedPreferences mPrefs;
    PushManager pushManager;
    RelativeLayout tcSettings;
    String mTitle = "SETTINGS";
    /**
     * Filled by checkLogin from the saved preferences; the profile callback in doLogin uses its
     * own locals of the same names instead.
     */
    String firstName, lastName;
    ImageView tandc;
    /**
     * Passed to the UiLifecycleHelper but does nothing; login state changes are handled by the
     * callback that doLogin attaches to each new session.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_page, container, false);
        // The font must be loaded before configureAb, which applies it to the action bar title.
        mon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon.ttf");
        configureAb();
        MyApp.singleton.isLoading = true;
        MyApp.singleton.eventsLoading = true;
        MyApp.singleton.surveyLoading = true;
        Tracker t = ((MyApp) getActivity().getApplication()).getTracker(
                MyApp.TrackerName.SCREEN_TRACKER);

        t.setScreenName("Settings Page");
        t.send(new HitBuilders.AppViewBuilder().build());

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        pushManager = PushManager.getInstance(getActivity());
        fbLogin = (Button) view.findViewById(R.id.fb_button);
        fbLogout = (Button) view.findViewById(R.id.fb_logout_btn);
        push = (Switch) view.findViewById(R.id.push_switch);
        ga = (Switch) view.findViewById(R.id.ga_switch);

        fbTxt = (TextView) view.findViewById(R.id.fb_text);
        pushTxt = (TextView) view.findViewById(R.id.push_text);
        gaTxt = (TextView) view.findViewById(R.id.ga_text);
        tcTxt = (TextView) view.findViewById(R.id.tc_text);
        fbUser = (TextView) view.findViewById(R.id.fb_username);
        fbTxt.setTypeface(mon);
        pushTxt.setTypeface(mon);
        gaTxt.setTypeface(mon);
        tcTxt.setTypeface(mon);
        fbUser.setTypeface(mon);

        // Missing keys default to true, so on a first run both switches start on.
        gaChecked = mPrefs.getBoolean("gaSetting", true);
        pushChecked = mPrefs.getBoolean("pushSetting", true);

        // The switches are set before their listeners are attached below, so restoring the saved
        // state neither rewrites the preference nor calls the push manager.
        if (gaChecked) {
            ga.setChecked(true);
        } else if (!gaChecked) {
            ga.setChecked(false);
        }

        if (pushChecked) {
            push.setChecked(true);
        } else if (!pushChecked) {
            push.setChecked(false);
        }

        // commit writes synchronously, so the saved choice is on disk before push registration or
        // unregistration starts.
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("pushSetting", true);
                    editor.commit();
                    pushManager.registerForPushNotifications();
                    pushManager.startTrackingGeoPushes();
                } else if (!isChecked) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("pushSetting", false);
                    editor.commit();
                    pushManager.unregisterForPushNotifications();
                    pushManager.stopTrackingGeoPushes();

                }
            }
        });

        // Only records the choice under gaSetting; no tracker call is made here.
        ga.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("gaSetting", true);
                    editor.commit();

                } else if (!isChecked) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("gaSetting", false);
                    editor.commit();

                }
            }
        });

        fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        // Clears the cached token and returns to the logged-out layout, the reverse of what
        // checkLogin and the profile callback show.
        fbLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.openActiveSessionFromCache(getActivity());
                session.closeAndClearTokenInformation();
                fbLogout.setVisibility(View.GONE);
                fbLogin.setVisibility(View.VISIBLE);
                fbUser.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "You have been signed out",
                        Toast.LENGTH_SHORT).show();
            }
        });


        tcSettings = (RelativeLayout) view.findViewById(R.id.tc_settings);

        // The page address and title travel as the webUrl and webTitle extras. A screen view for
        // the in-app browser is sent after the activity starts.
        tcSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(), BrowserActivity.class);
                in.putExtra("webUrl", "http://www.appsite.example/terms");
                in.putExtra("webTitle", "TERMS & CONDITIONS");
                startActivity(in);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                Tracker browser_t = ((MyApp) getActivity().getApplication()).getTracker(
                        MyApp.TrackerName.SCREEN_TRACKER);

                browser_t.setScreenName("In-app Web Browser");
                browser_t.send(new HitBuilders.AppViewBuilder().build());

            }
        });

        // Runs last because it changes the visibility and text of views that were only just found
        // above.
        checkLogin();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper must see the result first, so the login started by doLogin can finish opening
        // the active session before its permissions are checked.
        uiHelper.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        if (session != null && !session.getPermissions().contains("publish_actions")) {
            // publish_actions has not been granted yet, so ask for it
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, "publish_actions");
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    /**
     * Changes views only when a cached session is open; otherwise the layout's default visibility
     * stays. The displayed name comes from the preferences saved by the profile callback, not from
     * the session.
     */
    public void checkLogin() {

        Session session = Session.openActiveSessionFromCache(getActivity());

        if (session != null && session.isOpened()) {
            fbLogin.setVisibility(View.GONE);
            fbLogout.setVisibility(View.VISIBLE);
            firstName = mPrefs.getString("firstName", null);
            lastName = mPrefs.getString("lastName", null);
            fbUser.setText("Logged in as " + firstName + " " + lastName);
            fbUser.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each call creates a new Session and makes it the active one. It attaches the state callback
     * and then opens it for read. Because the open request is built with this fragment, the login
     * result comes back through onActivityResult.
     */
    public void doLogin() {
        Session session = null;
        if (session == null) {
            session = new Session(getActivity());
            Session.setActiveSession(session);
            session.addCallback(new Session.StatusCallback() {
                @Override
                public void call(final Session session, SessionState state, Exception exception) {
                    // Only OPENED triggers the profile request; the other handled states just log,
                    // and CLOSED also closes the session.
                    if (state == SessionState.OPENED) {
                        Log.i("Open", "Session opened");
                        Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                // A failed request brings no user, and nothing to save.
                                if (user == null) return;
                                // Optional fields stay null when the profile lacks them;
                                // SharedPreferences treats putString with a null value as a
                                // removal, so stale values from an earlier login are cleared.
                                String userEmail = null, userHometown = null, userLocation = null, userWork = null;
                                String firstName = user.getFirstName(), lastName = user.getLastName(), profileId = user.getId(), userBirthday = user.getBirthday();
                                // hometown and work are nested objects in the profile map, so
                                // toString stores their JSON text rather than a plain name.
                                if (user.asMap().get("email") != null) {
                                    userEmail = user.asMap().get("email").toString();
                                }
                                if (user.asMap().get("hometown") != null) {
                                    userHometown = user.asMap().get("hometown").toString();
                                }
                                if (user.asMap().get("work") != null) {
                                    userWork = user.asMap().get("work").toString();
                                }
                                // JSONObject.get throws JSONException instead of returning null
                                // when "name" is absent; the catch then leaves userLocation null.
                                try {
                                    if (user.getLocation() != null && user.getLocation().getInnerJSONObject().get("name") != null) {
                                        userLocation = user.getLocation().getInnerJSONObject().get("name").toString();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // All eight keys go into one editor and are committed together
                                // before the People task is started.
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putString("firstName", firstName);
                                editor.putString("lastName", lastName);
                                editor.putString("profileId", profileId);
                                editor.putString("userBirthday", userBirthday);
                                editor.putString("userEmail", userEmail);
                                editor.putString("userHometown", userHometown);
                                editor.putString("userLocation", userLocation);
                                editor.putString("userWork", userWork);

                                editor.commit();
                                People people = new People(getActivity());
                                people.execute();
                                // Shows the same logged-in layout that checkLogin builds from a
                                // cached session.
                                fbLogin.setVisibility(View.GONE);
                                fbLogout.setVisibility(View.VISIBLE);
                                fbUser.setText("Logged in as " + firstName + " " + lastName);
                                fbUser.setVisibility(View.VISIBLE);
                            }
                        }).executeAsync();
                    } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                        Log.i("Updated", "Session updated");
                    } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                        Log.i("Closed", "Login failed");
                    } else if (state == SessionState.CLOSED) {
                        session.close();
                        Log.i("Closed", "Closed");
                    }
                }
            });
        }

        // A newly created session is not yet open, so this branch runs on every call and starts
        // the login flow.
        if (!session.isOpened()) {
            Log.i("Not opened", "Not open");
            Session.OpenRequest oR = new Session.OpenRequest(this);
            // Single sign-on uses the installed Facebook app when it can and falls back to a web
            // login dialog otherwise.
            oR.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            // These read permissions cover the fields the profile callback reads: name, birthday,
            // location, hometown, work and email.
            oR.setPermissions(Arrays.asList("public_profile", "user_birthday", "user_location", "user_hometown", "user_work_history", "email"));
            session.openForRead(oR);

        }

    }

    /**
     * Replaces the plain action bar title with a custom view showing mTitle in the loaded font and
     * gold colour; it needs mon set, so it runs after the font is loaded.
     */
    public void configureAb() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        View v = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ab_view,
                null);
        TextView title = (TextView) v.findViewById(R.id.ab_title);
        title.setText(mTitle);
        title.setTypeface(mon);
        title.setTextColor(getActivity()
                .getResources().getColor(R.color.gold));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(v);
    }


    /**
     * Each lifecycle override calls the superclass and then the helper, keeping the Facebook
     * session in step with this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        Session.getActiveSession();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

}
