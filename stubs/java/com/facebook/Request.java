// Stand-in for the Facebook SDK's Request: GET {facebookUrl}/me and POST {facebookUrl}/objects
// or /actions on the stand-in Facebook server, with the session token as bearer. facebookUrl is
// the default SharedPreferences string "facebookUrl"; unset, every request fails.
package com.facebook;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

    private final Session session;
    private final String method;
    private final String path;
    private final GraphObject body;
    private final Callback callback;

    private Request(Session session, String method, String path, GraphObject body, Callback callback) {
        this.session = session;
        this.method = method;
        this.path = path;
        this.body = body;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "GET", "/me", null, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphUser user = null;
                if (response.getError() == null) {
                    user = new GraphUser(response.getGraphObject().getInnerJSONObject());
                }
                callback.onCompleted(user, response);
            }
        });
    }

    public static Request newPostOpenGraphObjectRequest(Session session, OpenGraphObject object, Callback callback) {
        return new Request(session, "POST", "/objects", object, callback);
    }

    public static Request newPostOpenGraphActionRequest(Session session, OpenGraphAction action, Callback callback) {
        return new Request(session, "POST", "/actions", action, callback);
    }

    // Sends off the main thread; the callback runs on the main thread.
    public void executeAsync() {
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                return send();
            }

            @Override
            protected void onPostExecute(Response response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        }.execute();
    }

    // Sends on the calling thread and calls the callback before returning.
    public Response executeAndWait() {
        Response response = send();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private Response send() {
        if (session == null) {
            return failed(0, "No session");
        }
        // The Facebook SDK sends requests to its Graph API host, but this stub takes the base URL
        // from the facebookUrl preference. When that preference is unset or empty, the request
        // fails without any network call.
        String base = PreferenceManager.getDefaultSharedPreferences(session.getContext())
                .getString("facebookUrl", null);
        if (base == null || base.length() == 0) {
            return failed(0, "Network unreachable: no facebookUrl set");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
            if (body != null) {
                byte[] bytes = body.getInnerJSONObject().toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = conn.getResponseCode();
            String reply = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code >= 400) {
                return failed(code, "HTTP " + code + ": " + reply);
            }
            return new Response(code, new GraphObject(new JSONObject(reply)), null);
        } catch (IOException e) {
            return failed(0, e.toString());
        } catch (JSONException e) {
            return failed(0, "Bad reply: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static Response failed(int code, String message) {
        return new Response(code, null, new FacebookRequestError(message));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
