/*
 * Tests the AR screen and its error dialog. Once the plugin reports started, drawer row 5 has a
 * start button that opens ArView with the configured channel id, and ArView shows that channel in
 * a text. Utils' dialog for a failed plugin start shows the result code in its message.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.metaio.cloud.plugin.MetaioCloudPlugin;

import mdev.bluestorm.forwardng.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ARTest extends AppTest {

	@Test
	public void startButtonOpensTheConfiguredChannel() {
		// started is static, so it is reset here; the wait below passes only once it is set again
		// in this run.
		MetaioCloudPlugin.started = false;
		Drawer drawer = SurveyTest.openRow(5);
		waitFor(() -> MetaioCloudPlugin.started);
		drawer.findViewById(R.id.startAR).performClick();
		Intent in = shadowOf(drawer).getNextStartedActivity();
		assertEquals(ArView.class.getName(), in.getComponent().getClassName());
		int channel = drawer.getResources().getInteger(R.integer.channelid);
		// The default of 0 means a missing extra fails the check unless the configured channel is
		// 0.
		assertEquals(channel, in.getIntExtra("channel_id", 0));

		ArView ar = Robolectric.buildActivity(ArView.class, in).setup().get();
		// The first child of ar_container is a FrameLayout whose first child holds the channel
		// text.
		FrameLayout view = (FrameLayout) ((FrameLayout) ar.findViewById(R.id.ar_container)).getChildAt(0);
		assertEquals("AR channel " + channel, ((TextView) view.getChildAt(0)).getText().toString());
	}

	@Test
	public void failedPluginStartShowsItsCode() {
		Drawer drawer = Robolectric.buildActivity(Drawer.class).setup().get();
		Utils.showErrorForCloudPluginResult(7, drawer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("error 7"));
	}
}
