/*
 * Posts the stored user profile to the server's /people/create path in the background and returns
 * the response body. doInBackground reads eight profile fields from the default shared preferences
 * and escapes them into an XML request body. It also URL-encodes the same fields into the message
 * that returnHash signs with the key and secret resources. The POST goes to the serverUrl
 * preference plus /people/create with that Authorization header, and the reply is read into
 * result. onPostExecute only logs the returned text.
 */
package mdev.bluestorm.forwardng.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mdev.bluestorm.forwardng.R;
import mdev.bluestorm.forwardng.hash.Hash;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class People extends AsyncTask<String, Void, String>{

	/**
	 * Profile values are loaded from preferences on each run; a missing key defaults to the text
	 * "null", which is then sent as is.
	 */
	String firstName, lastName, profileId, userBirthday, userLocation, userEmail, userHometown, userWork;
	SharedPreferences mPrefs;
	InputStream is = null;
	StringBuilder sb  = null;
	/**
	 * Response body; it stays empty when the request or the read fails, and that empty string is
	 * what doInBackground returns.
	 */
	String result = "";
	private String key;
	private String secret;
	private String auth;
	private String hash;
	private Context mContext;
	private static final String TAG = "People";
	/**
	 * message is the text signed for the Authorization header; formedXml is the POST body.
	 */
	String message, formedXml;

	public People(Context context) {
		mContext = context;
		
			
	}
	
	
	@Override
	protected String doInBackground(String... params) {	
		
		// Preferences are read here, in the background, so each execution sends the values saved
		// at that moment.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
        firstName = mPrefs.getString("firstName", "null");
        lastName = mPrefs.getString("lastName", "null");
        profileId = mPrefs.getString("profileId", "null");
        userBirthday = mPrefs.getString("userBirthday", "null");
        userLocation = mPrefs.getString("userLocation", "null");
        userEmail = mPrefs.getString("userEmail", "null");
        userHometown = mPrefs.getString("userHometown", "null");
        userWork = mPrefs.getString("userWork", "null");
        
        // htmlEncode escapes markup characters, e.g. a job "R&D" is sent as "R&amp;D", which keeps
        // the body well-formed XML.
        formedXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        			+ "<request>"
			        	+ "<param name=\"facebook_id\">" + TextUtils.htmlEncode(profileId) + "</param>"
			        	+ "<param name=\"first_name\">" + TextUtils.htmlEncode(firstName) + "</param>"
			        	+ "<param name=\"last_name\">" + TextUtils.htmlEncode(lastName) +"</param>"
			        	+ "<param name=\"email\">" + TextUtils.htmlEncode(userEmail) +"</param>"
			        	+ "<param name=\"dob\">" + TextUtils.htmlEncode(userBirthday) +"</param>"
			        	+ "<param name=\"town\">" + TextUtils.htmlEncode(userLocation) +"</param>"
			        	+ "<param name=\"town_home\">" + TextUtils.htmlEncode(userHometown) +"</param>"
			        	+ "<param name=\"job\">" + TextUtils.htmlEncode(userWork) +"</param>"
			        + "</request>";
        
        String encodedFirstName = null, encodedLastName = null, encodedProfile = null, encodedLocation = null, encodedWork = null, encodedEmail= null, encodedHometown = null, encodedBirthday= null;
        
			// Form-style encoding for the signed string, e.g. "Ann Lee" becomes "Ann+Lee".
			try {
				encodedFirstName = URLEncoder.encode (firstName,"UTF-8" );
				encodedLastName = URLEncoder.encode (lastName,"UTF-8" );
				encodedProfile = URLEncoder.encode (profileId,"UTF-8" );
				encodedLocation = URLEncoder.encode (userLocation,"UTF-8" );
				encodedWork = URLEncoder.encode (userWork,"UTF-8" );
				encodedEmail = URLEncoder.encode (userEmail,"UTF-8" );
				encodedHometown = URLEncoder.encode (userHometown,"UTF-8" );
				encodedBirthday = URLEncoder.encode (userBirthday,"UTF-8" );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		key = mContext.getResources().getString(R.string.key);
		secret = mContext.getResources().getString(R.string.secret);
		
		// string to sign: method, path and the url-encoded parameters
		message = "POST\n" + "/people/create\n" + "facebook_id=" + encodedProfile + "&first_name=" + encodedFirstName + "&last_name=" + encodedLastName +
				"&email=" + encodedEmail + "&dob=" + encodedBirthday + "&town=" + encodedLocation + "&town_home=" + encodedHometown + "&job=" +
				encodedWork;
		
		// The parameters in the signed string follow the same order as the XML params. returnHash
		// must run after message, key and secret are set, since it reads all three to fill auth.
		returnHash(hash);
		Log.d(TAG, message);
		try{
		    HttpClient httpClient = new DefaultHttpClient();
		    // The URL is built straight from the serverUrl preference plus the path, and defaults
		    // to the built-in host.
		    HttpPost httpPost = new HttpPost(mPrefs.getString("serverUrl", "http://203.0.113.10") + "/people/create");
		    httpPost.addHeader("Authorization", auth);
		    
		    // The server receives the XML as a UTF-8 string entity; the URL-encoded pairs serve
		    // only for signing.
		    StringEntity entity = new StringEntity(formedXml, "UTF-8");
			httpPost.setEntity(entity);
			
		    HttpResponse httpResponse = httpClient.execute(httpPost);
		    StatusLine statusLine = httpResponse.getStatusLine();
		    int statusCode = statusLine.getStatusCode();
			// The status is only logged; the body is read whatever it is.
			Log.d(TAG, "Code: " + statusCode);
		    is = httpResponse.getEntity().getContent();

		} catch(ClientProtocolException e){
		    e.printStackTrace();
		} catch(IOException e){
		    e.printStackTrace();
		}
		try{
			// If the POST failed, is is still null, so this throws into the catch and result stays
			// empty.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
			  is, "UTF-8"), 8);
			sb = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null){
			sb.append(line);
			}
			is.close();
			result = sb.toString();
			Log.i("Convert:", result);
		}catch(Exception e){
			Log.i("Error", "Error converting");
		}
		
		return result;
	}
	
	@Override
    protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // res is never null here, because result starts as an empty string.
            Log.d(TAG, res);
    }
	
	/**
	 * Computes Hash.hmacSha1 of message with secret, stores key, a colon and that value in auth,
	 * and also returns it.
	 */
	public String returnHash(String hash) {
		hash = Hash.hmacSha1(message , secret);
		auth = key + ":" + hash;
		return auth;
	}

}
