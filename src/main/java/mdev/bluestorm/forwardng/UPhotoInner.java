/*
 * Shows a captured photo stored under a fixed name in the app's external pictures folder, and lets
 * the user share it through the system chooser, delete it, or upload it with a description to a
 * server and post it to Facebook as an Open Graph action. onCreate builds the screen, may layer a
 * one-time tutorial overlay on top, loads the photo through getImageFile and openImage, and then
 * calls checkLogin to pick which of the login or server-share buttons shows. doFbLogin saves
 * profile fields to the default SharedPreferences and sets startedLogin, which lets
 * onActivityResult ask for publish permission. uploadStuff signs a message with returnHash, posts
 * XML, parses the returned ident and, when one comes back, creates the Open Graph object and
 * action. Swiping right, pressing back or discarding deletes the photo file and leaves the screen.
 */
package mdev.bluestorm.forwardng;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mdev.bluestorm.forwardng.MyApp.TrackerName;
import mdev.bluestorm.forwardng.arrays.Data;
import mdev.bluestorm.forwardng.hash.Hash;
import mdev.bluestorm.forwardng.parsers.XMLHandler;
import mdev.bluestorm.forwardng.tasks.People;
import mdev.bluestorm.forwardng.utils.GestureFilter;
import mdev.bluestorm.forwardng.utils.GestureFilter.SimpleGestureListener;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.xml.sax.InputSource;

/**
 * Receives clicks from the four photo buttons, and swipe and double-tap callbacks from the
 * GestureFilter built in onCreate.
 */
public class UPhotoInner extends ActionBarActivity implements OnClickListener, SimpleGestureListener{
	// Debugging
	private static final String TAG = "UPhotoInner";
	
	/**
	 * Forwards lifecycle events and activity results to the Facebook SDK so session state changes
	 * reach callback.
	 */
	private UiLifecycleHelper uiHelper;
	
	// Globals
	FrameLayout container;
	ProgressDialog mPb;
	Animation slideBetween;
	SharedPreferences mPrefs;
	/**
	 * Copy of the "overlayShown" preference taken once in onCreate; closing the overlay writes the
	 * preference but leaves this field as it was.
	 */
	boolean tutShown;
	Animation slideOutRight;
	View tutOverlay;
	View main;
	Button closeTut;
	Typeface mon;
	/**
	 * Set in onCreate; the discard button, back and a right swipe delete this file.
	 */
	File photoFile = null;
	ImageView photoView;
	Button discard, share, serverShare, fbLogin;
	private Uri imageUri;
	/**
	 * bm is always the full decode, while scaledBm is set only for photos whose two sides both
	 * exceed 1000 pixels; uploadStuff sends scaledBm when present, else bm.
	 */
	Bitmap bm, scaledBm;
	String photoPath;
	Data item;
	LinearLayout imageButtons;
	/**
	 * Becomes true once the /me request finishes, and from then on onActivityResult asks for
	 * publish_actions whenever it is missing.
	 */
	boolean startedLogin = false;
	LayoutAnimationController controller;
	
	//Networking
	private String message;
	/**
	 * auth holds the Authorization header value "key:digest" that returnHash builds.
	 */
	private String hash, auth;
	private String userTitle;
	private String key, secret;
	String baseImage;
	/**
	 * These four fields are shared across runs of uploadStuff, so doInBackground resets them
	 * before each upload.
	 */
	InputStream is = null;
	StringBuilder sb = null;
	String result="";
	String returnResponse = null;
	/**
	 * Request code for the share chooser; onActivityResult does not branch on request codes, so
	 * the chooser's return also runs the publish-permission check.
	 */
	private static final int SHARE_RESULT = 2;
	private GestureFilter detector;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // A FrameLayout lets the tutorial overlay be stacked over the main layout, since later
        // children draw on top.
        container = new FrameLayout(getApplicationContext());
		setContentView(container);
		
		main = getLayoutInflater().inflate(R.layout.uphoto_inner, container, false);
		container.addView(main);
		
		slideBetween = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_between);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false, so the overlay appears until the user closes it or swipes it away
		// once.
		tutShown = mPrefs.getBoolean("overlayShown", false);
		
		MyApp.singleton.fromUPInner = true;
		
		tutOverlay = getLayoutInflater().inflate(R.layout.tut_overlay, container, false);
		
		Tracker up_inner_t = ((MyApp) getApplication()).getTracker(TrackerName.SCREEN_TRACKER);
		up_inner_t.setScreenName("Upload Photo Inner Page");
		up_inner_t.send(new HitBuilders.AppViewBuilder().build());
		
		if(tutShown != true){
			tutOverlay.setVisibility(View.VISIBLE);
			container.addView(tutOverlay);
			 
			final LinearLayout hand = (LinearLayout) tutOverlay.findViewById(R.id.hand);
			hand.startAnimation(slideBetween);
			// Loops the hand animation: after the first run a 500 ms start offset is set, so each
			// later repeat begins after a half-second pause.
			slideBetween.setAnimationListener(new AnimationListener() {
					
				@Override
				public void onAnimationStart(Animation arg0) {
				}
						
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
						
				@Override
				public void onAnimationEnd(Animation arg0) {
					slideBetween.setStartOffset(500);
					hand.startAnimation(slideBetween);	
				}
			});
			closeTut = (Button) tutOverlay.findViewById(R.id.close_tut);
			// Removes the overlay and persists the flag so later launches skip it.
			closeTut.setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					container.removeView(tutOverlay);
					tutOverlay.setVisibility(View.GONE);
					Editor ed = mPrefs.edit();
					ed.putBoolean("overlayShown", true);
					ed.commit();
				}
			});
			tutOverlay.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consume touch events so they don't fucking reach down to the bloody background.
					return true;
				}
			});
		}
			
		slideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		
		// The callback reruns checkLogin on every session state change, keeping the two
		// login-dependent buttons in step with the session.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		
		configureAb();
		
		detector = new GestureFilter(this, this);
		
		controller = AnimationUtils.loadLayoutAnimation(this, R.anim.uphoto_controller);
		
		photoView = (ImageView) findViewById(R.id.photo_shot);
		imageButtons = (LinearLayout) findViewById(R.id.buttonsLayout);
		
		discard = (Button) findViewById(R.id.discardBtn);
		share = (Button) findViewById(R.id.shareBtn);
		serverShare = (Button) findViewById(R.id.serverBtn);
		fbLogin = (Button) findViewById(R.id.fb_uphoto);
		
		discard.setTypeface(mon);
		share.setTypeface(mon);
		serverShare.setTypeface(mon);
		fbLogin.setTypeface(mon);
		
		discard.setOnClickListener(this);
        share.setOnClickListener(this);
        serverShare.setOnClickListener(this);
        fbLogin.setOnClickListener(this);
        
        // Runs after the buttons and imageButtons are looked up, because openImage makes
        // imageButtons visible once the photo decodes.
        try {
			photoFile = getImageFile();
			imageUri = Uri.fromFile(photoFile);
			openImage();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // Needs serverShare and fbLogin already found, since it toggles their visibility.
        checkLogin();
    }
    
    private StatusCallback callback = new StatusCallback() {
		@Override
	    public void call(Session session, SessionState state, Exception exception) {
			checkLogin();
		}
    };
    
    /**
     * Added to the session by onActivityResult when publish permission is requested, so the
     * buttons refresh once that request settles.
     */
    private StatusCallback publishCallback = new StatusCallback() {
		@Override
	    public void call(Session session, SessionState state, Exception exception) {
			checkLogin();
		}
	};	
    
    /**
     * openActiveSessionFromCache opens a session only from a cached token, without showing login
     * UI; an open session shows server share and hides login, anything else does the reverse, so
     * exactly one of the two is visible.
     */
    public void checkLogin(){
    	Session session = Session.openActiveSessionFromCache(this);
        if(session != null && session.isOpened()){
        	 serverShare.setVisibility(View.VISIBLE);
        	 fbLogin.setVisibility(View.GONE);
        } else {
        	fbLogin.setVisibility(View.VISIBLE);
        	serverShare.setVisibility(View.GONE);
        }
    }
    
    /**
     * The home icon set here is handled in onOptionsItemSelected, which returns to Drawer.
     */
    public void configureAb(){
    	getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText("CAPTURED IMAGE");
		title.setTypeface(mon);
		title.setTextColor(getResources().getColor(R.color.gold));
		getSupportActionBar().setCustomView(v);
    }
    
	/**
	 * Because session starts as null, each call builds a new Session, makes it the active one and
	 * attaches a state callback before trying to open it.
	 */
	public void doFbLogin() {
		// start Facebook Login
		Session session = null;
		if (session == null) {
			session = new Session(this);
			Session.setActiveSession(session);
			session.addCallback(new StatusCallback() {

				@Override
				public void call(final Session session, SessionState state,
						Exception exception) {
					// Only the OPENED state fetches the user's profile; the request runs
					// asynchronously and its callback runs later.
					if (state == SessionState.OPENED) {
						Log.i("Open", "Session opened");
						// make request to the /me API
						Request request = Request.newMeRequest(session,
			                    new Request.GraphUserCallback() {

			                      // callback after Graph API response with user object
			                      @Override
			                      public void onCompleted(GraphUser user, Response response) {
			                    	  // startedLogin is set even when the request returns no user,
			                    	  // so the next activity result still asks for publish
			                    	  // permission.
			                    	  checkLogin();
			                    	  startedLogin = true;
			                    	  // A failed request brings no user, and nothing to save.
			                    	  if (user == null)
			                    		  return;
			                    	  String userEmail = null;
			                    	  String userHometown = null;
			                    	  String userLocation = null;
			                    	  String userWork = null;
			                    	  
			                    	  String firstName = user.getFirstName();
			                    	  String lastName = user.getLastName();
			                    	  String profileId = user.getId();
			                    	  String userBirthday = user.getBirthday();
			                    	  
			                    	  // Optional fields stay null when absent; hometown and work
			                    	  // are stored as the toString of whatever value the map
			                    	  // holds.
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
										// A JSONException here only leaves userLocation null, and
										// the other fields are still saved.
										if(user.getLocation() != null && user.getLocation().getInnerJSONObject().get("name") != null) { 
											userLocation = user.getLocation().getInnerJSONObject().get("name").toString();
										  }
										} catch (JSONException e) {
											e.printStackTrace();
										}
			                    	  
			                    	  // SharedPreferences treats putString with a null value as
			                    	  // removing the key, so fields absent from this login clear
			                    	  // values saved by an earlier one.
			                    	  Editor ed = mPrefs.edit();
			                    	  ed.putString("firstName", firstName);
			                    	  ed.putString("lastName", lastName);
			                    	  ed.putString("profileId", profileId);
			                    	  ed.putString("userBirthday", userBirthday);
			                    	  ed.putString("userEmail", userEmail);
			                    	  ed.putString("userHometown", userHometown);
			                    	  ed.putString("userLocation", userLocation);
			                    	  ed.putString("userWork", userWork);
			                    	  ed.commit();
			                    	  
			    					  // Started only after commit, so the saved profile fields are
			    					  // already on disk before the task runs.
			    					  new People(UPhotoInner.this).execute();
			                      }
			                    });
			                request.executeAsync();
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

		// Asks for read permissions; SSO_WITH_FALLBACK tries the native app first and then a web
		// dialog, and the outcome comes back through onActivityResult and the state callback
		// above.
		if (!session.isOpened()) {
			Log.i("Not opened", "Not open");
			OpenRequest oR = new OpenRequest(this);
			oR.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			oR.setPermissions(Arrays.asList("public_profile",
					"user_birthday", "user_location", "user_hometown", "user_work_history", "email"));
			session.openForRead(oR);
		}
	}
	
	/**
	 * uiHelper must receive the result first so the session can finish opening; after that, the
	 * publish request runs only once startedLogin is set and the active session still lacks
	 * publish_actions, and each such result adds publishCallback again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null && !session.getPermissions().contains("publish_actions")) {
			if(startedLogin){
				  NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this,"publish_actions");
				  session.addCallback(publishCallback);
				  session.requestNewPublishPermissions(newPermissionsRequest);
			}
		}
	}
	
	/**
	 * The fixed name means every capture shares one file; when storage is not mounted storageDir
	 * stays null, and new File(null, name) then gives a path relative to the process.
	 */
	private File getImageFile() throws IOException{
		String imageFilename = "IMG_1" + ".png";
		File storageDir = null;
		
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		}else{
			Toast.makeText(getApplicationContext(), "ERROR: Unable to save image, this may cause errors with sharing", Toast.LENGTH_LONG).show();
		}
		File image = new File(storageDir, imageFilename);
		photoPath = "file:" + image.getAbsolutePath();
		
		return image;
	}
	
	/**
	 * Decodes the full bitmap first to learn its size; if both sides exceed 1000 it decodes again
	 * with inSampleSize 6, which the decoder rounds down to the power of two 4, so 4000x3000 shows
	 * at about 1000x750, while 1200x800 stays full size.
	 */
	private void openImage(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 6;
		
		bm = BitmapFactory.decodeFile(imageUri.getPath());
		// No readable photo: nothing is shown, and the buttons stay hidden.
		if(bm == null)
			return;
		int height = bm.getHeight();
		int width = bm.getWidth();
		Log.d(TAG, "TesT: " + height + "x" + width);
		if(height > 1000 && width > 1000){
			scaledBm = BitmapFactory.decodeFile(imageUri.getPath(), options);
			photoView.setImageBitmap(scaledBm);
		} else {
			photoView.setImageBitmap(bm);
		}
		
		// The buttons appear only after a photo decodes; the layout animation controller runs on
		// the next layout pass.
		imageButtons.setVisibility(View.VISIBLE);
		imageButtons.setLayoutAnimation(controller);
		Log.d("PATH", imageUri.getPath());
		Log.d("DONE", "DONE");
	}
	
	/**
	 * Runs the upload and Open Graph posting on a background thread, while onPreExecute and
	 * onPostExecute run on the UI thread around it.
	 */
	public class uploadStuff extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The indeterminate, non-cancelable dialog blocks input until onPostExecute dismisses
			// it.
			mPb = ProgressDialog.show(UPhotoInner.this, null, "Uploading...", true, false, null);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// An earlier upload's stream and responses do not count for this one.
			is = null;
			result = "";
			returnResponse = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Both come from string resources on each run and feed returnHash.
			key = getResources().getString(R.string.key);
			secret = getResources().getString(R.string.secret);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Small images are never scaled, so fall back to the original bitmap
			Bitmap uploadBm = scaledBm != null ? scaledBm : bm;
			// PNG is lossless, so Android ignores the quality value of 50.
			uploadBm.compress(Bitmap.CompressFormat.PNG, 50, baos);
			byte[] b = baos.toByteArray();
			
			// Base64.DEFAULT inserts a line break every 76 characters; removing the breaks leaves
			// one unbroken line for the message and the XML body.
			baseImage = Base64.encodeToString(b, Base64.DEFAULT);
			baseImage = baseImage.replace("\n", "");
			baseImage = baseImage.replace("\r", "");
			
			String encodedImage = null;
			String encodedTitle = null;
			
			try {
				// encodedImage and encodedTitle appear only in message, which is what gets signed;
				// the request body carries baseImage and the HTML-escaped title instead. If
				// encoding throws, both stay null and the message holds the text "null".
				encodedImage = URLEncoder.encode(baseImage, "UTF-8");
				encodedImage = encodedImage.replace("+", "%2B");
				encodedImage = encodedImage.replace("/", "%2F");
				encodedImage = encodedImage.replace("=", "%3D");
				encodedTitle = URLEncoder.encode(userTitle, "UTF-8");
				Log.d("ENCODED_IMAGE", encodedImage);
				Log.d("ENCODED_TITLE", encodedTitle);
				Log.d("BASE_IMAGE", baseImage);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// The signed string is the method, the path and a form-style parameter string,
			// separated by newlines.
			message = "POST\n/image/create\ntitle=" + encodedTitle + "&image=" + encodedImage;
			Log.d("UPhotoInner", message);
			// Must follow the message assignment and the key and secret lookups, since returnHash
			// reads those fields.
			auth = returnHash(hash);
			
			try {
				// profileId is written at Facebook login; without it the query carries
				// "person=null", and serverUrl falls back to a built-in address.
				String personId = mPrefs.getString("profileId", null);
				String fullUrl = mPrefs.getString("serverUrl", "http://203.0.113.10") + "/image/create?person=" + personId;

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(fullUrl);
				httpPost.addHeader("Authorization", auth);

				// The title is HTML-escaped because it sits inside an XML element, and Base64
				// output has no characters that need escaping.
				String formedXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><param name=\"title\">"+TextUtils.htmlEncode(userTitle)+"</param><param name=\"image\">" + baseImage + "</param></request>";
				Log.i(TAG, formedXML);
				
				StringEntity stringEntity = new StringEntity(formedXML, HTTP.UTF_8);
				httpPost.setEntity(stringEntity);
				// The status code is only logged; the body is read whatever the code is.
				HttpResponse httpResponse = httpClient.execute(httpPost);
				StatusLine status = httpResponse.getStatusLine();
				int responseCode = status.getStatusCode();
				Log.i(TAG, "Code: " + responseCode);
				
				// When the request throws, is stays null, the reader below fails inside its catch,
				// and result stays "".
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"), 8);
				sb = new StringBuilder();
				String line = null;
				// readLine drops line breaks, so a multi-line response is joined with none.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				is.close();
				result = sb.toString();
				Log.i("Convert:", result);

			} catch (Exception e) {
				Log.i("Error", "Error converting");
			}
			
			String ident = null;

			// XMLHandler gathers Data items and the loop keeps the ident of the last one; an empty
			// list, an empty result or a parse error leaves ident null.
			try {
				SAXParser mSParser = SAXParserFactory.newInstance()
						.newSAXParser();

				XMLHandler handler = new XMLHandler();

				mSParser.parse(new InputSource(new StringReader(result)),
						handler);

				ArrayList<Data> itemsList = handler.getItemsList();

				for (int i = 0; i < itemsList.size(); i++) {
					item = itemsList.get(i);
					ident = item.getIdent();
				}

			} catch (Exception e) {
				Log.d(TAG, "ERROR_PARSING");
				e.printStackTrace();
			}
			
			// With no ident, nothing is posted and the task returns null, which shows the error
			// toast.
			if(ident != null){
				String userImage = "http://images.example/" + ident;
				OpenGraphObject object = OpenGraphObject.Factory.createForPost("goodluck-app:user_image");
				object.setProperty("title", "Title for image upload");
				object.setProperty("image", userImage);
				object.setProperty("url", userImage);
				object.setProperty("description", userTitle);
				
				// executeAndWait blocks this background thread until the object post completes;
				// only when it has no error is the action posted, linking the returned object.
				Request request = Request.newPostOpenGraphObjectRequest(Session.getActiveSession(), object ,new Request.Callback() {
					
					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if (error == null) {
							OpenGraphAction action = 
									OpenGraphAction.Factory.createForPost("goodluck-app:upload");
								action.setProperty("user_image", response.getGraphObject());
								Request request = Request.newPostOpenGraphActionRequest(Session.getActiveSession(), action, new Request.Callback() {
									
									@Override
									public void onCompleted(Response response) {
										// returnResponse is set only when the action request
										// completes, so a failure while posting the object leaves
										// it null.
										returnResponse = response.toString();
										Log.d(TAG, response.toString());
									}
								});
								request.executeAndWait();
						} else {
							Log.e(TAG, error.getErrorMessage());
						}
					}
				});
				request.executeAndWait();
			}
			return returnResponse;
		}

		@Override
		protected void onPostExecute(String status) {
			// The dialog is dismissed whether the upload succeeded or failed.
			super.onPostExecute(status);
			mPb.dismiss();
			// A failed upload or a failed Open Graph object post leaves no response.
			if(status == null)
				Toast.makeText(UPhotoInner.this, "An error has occured. Please try again later", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.serverBtn:
				final Dialog myDialog = new Dialog(this);
				myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				myDialog.setContentView(R.layout.user_desc);
				myDialog.setCancelable(false);
				TextView title = (TextView) myDialog.findViewById(R.id.ud_title);
				final EditText userEdit = (EditText) myDialog.findViewById(R.id.ud_edit);
				title.setTypeface(mon);
				Button ok = (Button) myDialog.findViewById(R.id.ud_ok);
				ok.setTypeface(mon);
				ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty description keeps the dialog open and shows a red hint; text
						// made only of spaces is accepted.
						if(userEdit.getText().toString().equals("")){
							userEdit.setHint("You must enter a description.");
							userEdit.setHintTextColor(getResources().getColor(R.color.holo_red_light));
						}else{
							// userTitle must be set before the task starts, since doInBackground
							// encodes and escapes it.
							userTitle = userEdit.getText().toString();
							myDialog.dismiss();
							new uploadStuff().execute();
						}
					}
				});
				myDialog.show();
			break;
			case R.id.fb_uphoto:
				doFbLogin();
			break;
			case R.id.discardBtn:
				// Deletes the file, then finishes with the same slide transition the other exits
				// use.
				photoFile.delete();
				Toast.makeText(this, "Photo deleted", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
			break;
			// Sends the photo's file Uri through the system chooser; the request code means
			// onActivityResult runs when the chooser returns.
			case R.id.shareBtn:
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				
				share.putExtra(Intent.EXTRA_STREAM, imageUri);
				share.setType("image/jpeg");
				startActivityForResult(Intent.createChooser(share, "Share image to: "), SHARE_RESULT);	
				
				Tracker t = ((MyApp) getApplication()).getTracker(TrackerName.SHARE_TRACKER);

				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
				    .setCategory("user_share")
				    .setAction("photo share")
				    .setLabel("\"img_1.png\" from local folder")
				    .build());
				
				// Pushes queued analytics hits now, without waiting for the next scheduled
				// dispatch.
				GoogleAnalytics.getInstance(getApplicationContext()).dispatchLocalHits();
			break;
		}
	}
	
	/**
	 * Back deletes the photo and opens Drawer before finishing, unlike the home button, which
	 * keeps the file.
	 */
	@Override
	public void onBackPressed() {
		photoFile.delete();
		Toast.makeText(this, "Photo deleted", Toast.LENGTH_SHORT).show();
		Intent in = new Intent(this, Drawer.class);
		startActivity(in);
    	finish();
    	overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
		super.onBackPressed();
	}
	
	/**
	 * The home icon returns to Drawer without deleting the photo; other items go to the
	 * superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean retval = true;
		switch(menuItem.getItemId()){
			case android.R.id.home:
				Intent in = new Intent(this, Drawer.class);
				startActivity(in);
		    	finish();
		    	overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
			break;
			default: retval = super.onOptionsItemSelected(menuItem);
		}
		return retval;
    }
	
	/**
	 * Views get the event first through super, but the value returned to the system is whatever
	 * the gesture filter returns.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // Call onTouchEvent of GestureFilter class
         super.dispatchTouchEvent(me); 
         return detector.onTouchEvent(me);
    }
	
	/**
	 * A right swipe first dismisses the tutorial overlay when it is showing; otherwise it leaves
	 * like back, deleting the photo. Other directions do nothing.
	 */
	@Override
	public void onSwipe(int direction) {
		switch (direction) {
		case GestureFilter.SWIPE_RIGHT:
			if(tutOverlay != null && tutOverlay.getVisibility() == View.VISIBLE){
				tutOverlay.startAnimation(slideOutRight);
				// The listener is attached just after the animation starts, and it still fires
				// because the end comes later; on the end it removes the overlay and persists the
				// flag.
				slideOutRight.setAnimationListener(new AnimationListener() {
						
					@Override
					public void onAnimationStart(Animation arg0) {	
					}
							
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
							
					@Override
					public void onAnimationEnd(Animation arg0) {
						container.removeView(tutOverlay);
						tutOverlay.setVisibility(View.GONE);
						Editor ed = mPrefs.edit();
						ed.putBoolean("overlayShown", true);
						ed.commit();
					}
				});		
			} else {
		    	Intent in = new Intent(this, Drawer.class);
		    	startActivity(in);
		    	finish();
		    	overridePendingTransition(R.anim.slide_in_right, android.R.anim.slide_out_right);
		    	photoFile.delete();
				Toast.makeText(this, "Photo deleted", Toast.LENGTH_SHORT).show();
			}
		break;
		}
	}
	
	/**
	 * Double taps are ignored on this screen.
	 */
	@Override
	public void onDoubleTap() {	
	}
	
	/**
	 * Computes an HMAC-SHA1 of the message field under secret and stores "key:digest" in auth as
	 * well as returning it, so message and secret must already be set.
	 */
	public String returnHash(String hash) {
		hash = Hash.hmacSha1(message, secret);
		auth = key + ":" + hash;
		return auth;
	}
}
