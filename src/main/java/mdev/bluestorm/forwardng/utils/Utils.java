package mdev.bluestorm.forwardng.utils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Helpers for the AR screen.
 */
public class Utils {

	/**
	 * Tells the user the cloud plugin did not start, naming its result code.
	 */
	public static void showErrorForCloudPluginResult(int result, Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("AR")
				.setMessage("Augmented reality could not be started (error " + result + ").")
				.setPositiveButton("OK", null)
				.show();
	}

}
