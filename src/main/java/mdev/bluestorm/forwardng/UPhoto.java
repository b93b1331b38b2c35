/*
 * Captures a photo with the device camera into a fixed file and opens UPhotoInner once the capture
 * succeeds. On a first visit, marked by the firstVisit preference defaulting to true, the camera
 * starts only from the button, and pressing it clears the flag. Later visits open the camera as
 * soon as the view is created, except on a return from UPInner: MyApp.singleton.fromUPInner then
 * skips the camera once and is reset. Opening this screen also sets app-wide loading flags on
 * MyApp.singleton.
 */
package mdev.bluestorm.forwardng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;

public class UPhoto extends Fragment implements View.OnClickListener {
	/**
	 * Request code sent with the capture intent.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	String mTitle = "CAMERA UPLOAD";
	boolean firstVisit;
	SharedPreferences mPrefs;
	TextView placeholderText;
	Typeface mon;
	Button manualStart;
	boolean startedLogin = false;
	File photoFile = null;
	/**
	 * Holds "file:" plus the absolute path, so "/x/IMG_1.png" becomes "file:/x/IMG_1.png".
	 */
	String photoPath;
	private static final String TAG = "UPhoto";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upload_photo, container, false);
		mon = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Mon.ttf");
		// Runs after mon is loaded, because configureAb applies it to the title.
		configureAb();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		MyApp.singleton.isLoading = true;
		MyApp.singleton.eventsLoading = true;
		// While surveyLoading is true, Survey's scroll handler requests no next page until
		// Survey's own load callback clears it.
		MyApp.singleton.surveyLoading = true;
		placeholderText = (TextView) view.findViewById(R.id.ImagePH);
		manualStart = (Button) view.findViewById(R.id.start_photo_process);
		manualStart.setTypeface(mon);
		manualStart.setOnClickListener(this);
		
		// GA
		Tracker upho_t = ((MyApp)getActivity().getApplication()).getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		upho_t.setScreenName("Upload Photo Page");
		upho_t.send(new HitBuilders.AppViewBuilder().build());

		firstVisit = mPrefs.getBoolean("firstVisit", true);
		// On a first visit the camera is only started from the button
		if (!firstVisit) {
			// The flag is consumed here, so only a single return skips the camera.
			if (MyApp.singleton.fromUPInner) {
				// Coming back from UPInner, don't reopen the camera
				MyApp.singleton.fromUPInner = false;
			} else {
				// If not from UPInner open camera
				dispatchCam();
			}
		}
		return view;
	}

	public void configureAb() {
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setDisplayShowCustomEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setDisplayShowTitleEnabled(false);
		View v = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getActivity().getResources().getColor(R.color.gold));
		((ActionBarActivity) getActivity()).getSupportActionBar().setCustomView(
				v);
	}

	private void dispatchCam() {
		Intent takePic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Check against camera activity existing
		if (takePic.resolveActivity(getActivity().getPackageManager()) != null) {
			// Ensure file has been created
			try {
				photoFile = createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("dispatchCam", "Error");
			}
			// Continue if create image was a success
			if (photoFile != null) {
				takePic.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
						startActivityForResult(takePic, REQUEST_IMAGE_CAPTURE);
			}
		}
	}

	private File createImageFile() throws IOException {
		File storageDir = null;
		// Check if storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// When external storage is not mounted, storageDir stays null and the File constructor
			// falls back to the bare name "IMG_1.png".
			storageDir = getActivity().getExternalFilesDir(
					Environment.DIRECTORY_PICTURES);
		} else {
			Log.d("createImageFile()", "Error");
		}

		// The name is fixed, so each capture overwrites the previous one.
		File image = new File(storageDir, "IMG_1.png");

		// Save path for later intent
		photoPath = "file:" + image.getAbsolutePath();
		return image;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK moves on to UPhotoInner, whatever the request code; a cancelled capture
		// keeps this screen.
		if (resultCode == Activity.RESULT_OK) {
			Intent in = new Intent(getActivity(), UPhotoInner.class);
			startActivity(in);
			// Animate transition
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.start_photo_process:
			// commit writes the flag synchronously, so automatic camera opening is in effect on
			// the next visit.
			dispatchCam();
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("firstVisit", false);
			editor.commit();
			break;
		}
	}
}
