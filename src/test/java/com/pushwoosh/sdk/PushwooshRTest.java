/*
 * Checks that the R class of com.pushwoosh.sdk resolves the notification layout to the app's own
 * resource id. It also checks that the inflated layout's image id finds an ImageView.
 */
package com.pushwoosh.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push library finds the app's notification picture through these fixed ids. */
@RunWith(RobolectricTestRunner.class)
public class PushwooshRTest {

	@Test
	public void idsFindTheAppsNotificationLayoutAndImage() {
		View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.notification, null);
		assertTrue(v.findViewById(R.id.image) instanceof ImageView);
		// Equal ids show that both R classes name one layout, not two separate copies.
		assertEquals(mdev.bluestorm.forwardng.R.layout.notification, R.layout.notification);
	}
}
