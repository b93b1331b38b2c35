/*
 * Drives the Facebook sign-in. The button calls doLogin, which creates and activates a fresh
 * Session, attaches a status callback and opens the session for read with the profile permissions.
 * When the session reaches OPENED, a profile request fetches the user, the fields go into default
 * SharedPreferences, People is started and the host is replaced by Drawer. UiLifecycleHelper
 * receives each lifecycle call and the activity result, which is how the login result gets back to
 * the session.
 */
package mdev.bluestorm.forwardng;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;

import mdev.bluestorm.forwardng.tasks.People;

import org.json.JSONException;

/**
 * First-run screen shown by MainActivity when no Facebook session is cached. Signing in saves the
 * profile as Settings does, posts it with People and opens Drawer. The host is a plain
 * FragmentActivity, so there is no action bar to set up here.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = "LoginFragment";
    private UiLifecycleHelper uiHelper;
    Typeface mon;
    TextView loginTxt;
    Button loginBtn;
    SharedPreferences mPrefs;
    /**
     * The work is done by the callback doLogin adds to its own Session, so this one does nothing.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created first, because every later lifecycle method in this fragment
        // forwards to it.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, container, false);
        mon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mon.ttf");
        // Stored in a field because the profile callback inside doLogin writes through it later.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        loginTxt = (TextView) view.findViewById(R.id.login_text);
        loginBtn = (Button) view.findViewById(R.id.login_btn);
        loginTxt.setTypeface(mon);
        loginBtn.setTypeface(mon);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login result comes back here and the helper hands it to the session.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void doLogin() {
        // Each tap builds a new Session. It is made the active one before opening so that the
        // helper, which hands activity results to the active session, reaches this session.
        Session session = new Session(getActivity());
        Session.setActiveSession(session);
        // Added before openForRead so that no state change during opening is missed.
        session.addCallback(new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                // Only OPENED and CLOSED_LOGIN_FAILED are acted on; other states, such as OPENING,
                // pass through without effect.
                if (state == SessionState.OPENED) {
                    Log.i(TAG, "Session opened");
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // The profile request failed; the sign-in button stays for another try.
                            if (user == null) {
                                Log.i(TAG, "No profile: " + response);
                                return;
                            }
                            // Fields the profile lacks stay null. SharedPreferences treats
                            // putString with null like remove, so a value saved by an earlier
                            // sign-in is cleared rather than kept.
                            String userEmail = null, userHometown = null, userLocation = null, userWork = null;
                            String firstName = user.getFirstName(), lastName = user.getLastName(), profileId = user.getId(), userBirthday = user.getBirthday();
                            // Only location is narrowed to its name field; email, hometown and
                            // work are stored as whatever toString gives for the map value.
                            if (user.asMap().get("email") != null) {
                                userEmail = user.asMap().get("email").toString();
                            }
                            if (user.asMap().get("hometown") != null) {
                                userHometown = user.asMap().get("hometown").toString();
                            }
                            if (user.asMap().get("work") != null) {
                                userWork = user.asMap().get("work").toString();
                            }
                            try {
                                // JSONObject.get throws when "name" is absent instead of returning
                                // null, so the catch handles a location without a name and leaves
                                // userLocation null.
                                if (user.getLocation() != null && user.getLocation().getInnerJSONObject().get("name") != null) {
                                    userLocation = user.getLocation().getInnerJSONObject().get("name").toString();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Same keys as Settings, so People and the other screens read them.
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putString("firstName", firstName);
                            editor.putString("lastName", lastName);
                            editor.putString("profileId", profileId);
                            editor.putString("userBirthday", userBirthday);
                            editor.putString("userEmail", userEmail);
                            editor.putString("userHometown", userHometown);
                            editor.putString("userLocation", userLocation);
                            editor.putString("userWork", userWork);
                            // commit returns only after the write, so the values are in place
                            // before People starts.
                            editor.commit();

                            // Started without waiting for its result; Drawer opens at once.
                            new People(getActivity()).execute();

                            Intent in = new Intent(getActivity(), Drawer.class);
                            startActivity(in);
                            // Finishing the host removes the login screen from the back stack, so
                            // back from Drawer does not return to it.
                            getActivity().finish();
                        }
                    }).executeAsync();
                } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                    // A failed login is only logged; the button stays, and a new tap builds a
                    // fresh Session.
                    Log.i(TAG, "Login failed");
                }
            }
        });

        // Built with the fragment, so the login activity's result comes back to this fragment's
        // onActivityResult.
        Session.OpenRequest oR = new Session.OpenRequest(this);
        // Uses the installed Facebook app when it can sign in, and otherwise falls back to the web
        // dialog.
        oR.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
        // All of these are read permissions, as openForRead needs. Birthday, location, hometown,
        // work history and email back the profile fields read in the callback.
        oR.setPermissions(Arrays.asList("public_profile", "user_birthday", "user_location", "user_hometown", "user_work_history", "email"));
        session.openForRead(oR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each of these forwards the matching fragment lifecycle call so the helper can track the
        // session.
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
