/*
 * Downloads XML items over HTTP off the UI thread, parses them with XMLHandler into Data objects
 * and delivers the list to a registered listener. doInBackground joins the first two params into a
 * URL, points it at the serverUrl preference, signs message with the key and secret resources via
 * returnHash, and issues a GET carrying that Authorization header. Before parsing, the
 * carriage-return entities in the reply are rewritten, and they are doubled for news replies that
 * have a slug. onPostExecute forwards the result to the onCompleteTask listener when one was set
 * with setListener.
 */
package mdev.bluestorm.forwardng.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.os.Parcel;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mdev.bluestorm.forwardng.R;
import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.hash.Hash;
import mdev.bluestorm.forwardng.parsers.XMLHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

public class HttpTask extends AsyncTask<String, Void, ArrayList<Data>>{

	private String key;
	private String secret;
	private String auth;
	private String hash;
	private Context mContext;
	int statusCode;
	InputStream is = null;
	StringBuilder sb  = null;
	String result = "";
	/**
	 * A Parcel taken from the pool feeds the Data constructor for the single error item that both
	 * timeout branches share.
	 */
	Parcel in = Parcel.obtain();
	Data item = new Data(in);
	/**
	 * Notified by onPostExecute; if setListener was never called, the result is dropped.
	 */
	onCompleteTask mCompleteTask;
	private static final String TAG = "HttpTask";
	String message;

    public interface onCompleteTask{
        void onPostCompleted(ArrayList<Data> result);
    }
    
    public void setListener( onCompleteTask listener ){
        mCompleteTask = listener;
    }

	public HttpTask(Context context, String msg) {
		mContext = context;
		message = msg;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	@Override
	protected ArrayList<Data> doInBackground(String... params) {
		
		ArrayList<Data> itemsList = new ArrayList<Data>();
		
		String url;
		// At least two params are required; a null second one leaves the first as the URL,
		// otherwise the two are concatenated.
		if(params[1] == null)
			url = params[0];
		else
			url = params[0] + params[1];
		// Swaps the built-in host prefix for the serverUrl preference, which defaults to that same
		// prefix.
		url = url.replace("http://203.0.113.10", PreferenceManager.getDefaultSharedPreferences(mContext).getString("serverUrl", "http://203.0.113.10"));
		Log.d(TAG, url);
		key = mContext.getResources().getString(R.string.key);
		secret = mContext.getResources().getString(R.string.secret);
		
		// Runs after key and secret are loaded, because returnHash reads them together with
		// message to fill auth.
		returnHash(hash);
		
	    try{
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Authorization", auth);
			
			HttpParams httpParameters = new BasicHttpParams();
			// The connect and socket-read limits are both 7000 ms; when either runs out, control
			// goes to the timeout catches.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
			HttpConnectionParams.setSoTimeout(httpParameters, 7000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			statusCode = statusLine.getStatusCode();
			Log.i(TAG, "Code: " + statusCode);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
	    }catch(ConnectTimeoutException timeout){
	    	// A timeout adds the error item, but a successful parse later replaces the list, so
	    	// the item reaches the listener only when parsing also fails.
	    	item.setErrorMessage("Connection timeout, please try again later");
	    	itemsList.add(item);
	    }catch(SocketTimeoutException ste){
	    	item.setErrorMessage("Connection timeout, please try again later");
	    	itemsList.add(item);
	    }catch(ClientProtocolException e) {
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
                 
        try{
        	// With no response, is stays null, this throws, the catch logs it and result keeps its
        	// empty default. Lines are joined without separators.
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
        
        // a reply holding a news item and a slug gets a blank line between paragraphs
        String ReplacedChars;
        // For example, "a&#13;b" becomes "a&#10;&#10;b" in a news reply with a slug and "a&#10;b"
        // in any other reply.
        if(result.contains("type=\"news\"")){
        	if(result.contains("<slug>"))
        		ReplacedChars = result.replace("&#13;", "&#10;&#10;");
        	else
        		ReplacedChars = result.replace("&#13;", "&#10;");
        }		
		else{
			ReplacedChars = result.replace("&#13;", "&#10;");
		}
		
                 try{
                 SAXParserFactory mSPFactory = SAXParserFactory.newInstance();
                 SAXParser mSParser = mSPFactory.newSAXParser();
                 XMLHandler xmlHandler = new XMLHandler();
                 InputSource resultInputSource = new InputSource(new StringReader(ReplacedChars));
                 mSParser.parse(resultInputSource, xmlHandler);     
		         // The list is taken only after parse returns; any exception, such as one from
		         // parsing an empty result, keeps the list built above.
		         itemsList = xmlHandler.getItemsList();
                 }catch(Exception e){
                         Log.d(TAG, "ERROR_PARSING");
                         e.printStackTrace();
                 }
                 return itemsList;
	}
	
	@Override
    protected void onPostExecute(ArrayList<Data> itemsList) {
            super.onPostExecute(itemsList);
            // Runs on the UI thread after doInBackground finishes.
            if (mCompleteTask != null) {
                mCompleteTask.onPostCompleted(itemsList);
                Log.d("onPostExecute", "made it");
            }
    }

	/**
	 * Signs message with secret through Hash.hmacSha1, stores key, a colon and that signature in
	 * auth for the Authorization header, and returns it.
	 */
	public String returnHash(String hash){
		hash = Hash.hmacSha1(message, secret);
		auth = key + ":" + hash;
		return auth;
	}
	
}
