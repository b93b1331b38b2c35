package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class UPhotoTest extends AppTest {

	/**
	 * The file the capture intent must point at; it is rewritten before every test and deleted by
	 * the discard test.
	 */
	File photo;

	@Before
	public void cameraAndStorage() throws Exception {
		// Clears any Facebook session an earlier test opened, so each test starts with no active
		// session unless it opens one itself.
		Session.setActiveSession(null);
		// Registers a fake activity for ACTION_IMAGE_CAPTURE, so that a package-manager query for
		// a camera finds one.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "test.camera";
		camera.activityInfo.name = "test.camera.Capture";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Marks external storage as mounted, so code that checks the storage state before saving a
		// photo finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// IMG_1.png in the app's external Pictures folder is the path that EXTRA_OUTPUT of the
		// capture intent is asserted to equal.
		photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_1.png");
		photo.getParentFile().mkdirs();
		// A blank 40x30 image; its width of 40 is what the photo screen's bitmap is checked
		// against later.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
	}

	@Test
	public void firstVisitCapturesFromButtonAndShowsThePhoto() {
		Drawer drawer = SurveyTest.openRow(6);
		// On a first visit, opening the row starts nothing by itself; the camera waits for the
		// button.
		assertNull(shadowOf(drawer).getNextStartedActivity());
		drawer.findViewById(R.id.start_photo_process).performClick();
		Intent capture = shadowOf(drawer).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals(Uri.fromFile(photo), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The click also records that the first visit is over, which is why the next test can set
		// firstVisit to false and expect the camera at once.
		assertFalse(prefs.getBoolean("firstVisit", true));

		// Returning RESULT_OK as the camera's answer makes the drawer start UPhotoInner. That same
		// intent is then used to build the screen, so it gets whatever extras the drawer passed.
		shadowOf(drawer).receiveResult(capture, Activity.RESULT_OK, null);
		Intent in = shadowOf(drawer).getNextStartedActivity();
		assertEquals(UPhotoInner.class.getName(), in.getComponent().getClassName());
		UPhotoInner inner = Robolectric.buildActivity(UPhotoInner.class, in).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) inner.findViewById(R.id.photo_shot)).getDrawable();
		// A width of 40 shows that the displayed bitmap was decoded from the file written in
		// cameraAndStorage.
		assertEquals(40, shown.getBitmap().getWidth());
	}

	@Test
	public void laterVisitOpensCameraAtOnceButNotAfterThePhotoScreen() {
		// With firstVisit already false, opening row 6 launches the camera with no click.
		prefs.edit().putBoolean("firstVisit", false).commit();
		Drawer drawer = SurveyTest.openRow(6);
		Intent capture = shadowOf(drawer).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A cancelled capture must not lead to the photo screen.
		shadowOf(drawer).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(drawer).getNextStartedActivity());

		// once the tutorial was seen, the first swipe right leaves the photo screen
		prefs.edit().putBoolean("overlayShown", true).commit();
		UPhotoInner inner = Robolectric.buildActivity(UPhotoInner.class).setup().get();
		NewsInnerTest.swipeRight(inner);
		assertTrue(inner.isFinishing());
		assertEquals(Drawer.class.getName(), shadowOf(inner).getNextStartedActivity().getComponent().getClassName());
		// Opening row 6 again after leaving the photo screen must not start the camera, even
		// though firstVisit is false.
		assertNull(shadowOf(SurveyTest.openRow(6)).getNextStartedActivity());
	}

	@Test
	public void discardDeletesAndShareSendsTheImage() {
		UPhotoInner inner = Robolectric.buildActivity(UPhotoInner.class).setup().get();
		// With no active session and no profileId, the upload button stays hidden.
		assertEquals(View.GONE, inner.findViewById(R.id.serverBtn).getVisibility());
		inner.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(inner).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is the same file the camera wrote to.
		assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));

		inner.findViewById(R.id.discardBtn).performClick();
		// Discarding removes the file on disk as well as closing the screen.
		assertFalse(photo.exists());
		assertTrue(inner.isFinishing());
	}

	@Test
	public void signInSavesAProfileWithoutLocationAndOutlivesAFailedRequest() throws Exception {
		StubServer other = serverWith("facebook_me.json", json -> json.replaceAll("(?m)^.*\"location\".*\n", ""));
		try {
			UPhotoInner inner = Robolectric.buildActivity(UPhotoInner.class).setup().get();
			inner.findViewById(R.id.fb_uphoto).performClick();
			// profileId is written once the me request returns, so waiting on it waits for sign-in
			// to finish.
			waitFor(() -> "100001".equals(prefs.getString("profileId", null)));
			assertEquals("Ada", prefs.getString("firstName", null));
			assertNull(prefs.getString("userLocation", null));
			assertEquals(View.VISIBLE, inner.findViewById(R.id.serverBtn).getVisibility());

			prefs.edit().remove("facebookUrl").remove("profileId").commit();
			// Resetting startedLogin makes the wait below see the second click's login rather than
			// the first one's.
			inner.startedLogin = false;
			inner.findViewById(R.id.fb_uphoto).performClick();
			waitFor(() -> inner.startedLogin);
			assertNull(prefs.getString("profileId", null));
		} finally {
			other.stop();
		}
	}

	@Test
	public void uploadNeedsADescriptionThenPostsImageAndOpenGraph() throws Exception {
		// Opens a session that asks for publish_actions before the screen is built; together with
		// profileId, this makes the upload button visible.
		new Session(RuntimeEnvironment.getApplication())
				.openForRead(new Session.OpenRequest((Activity) null).setPermissions(Arrays.asList("publish_actions")));
		prefs.edit().putString("profileId", "p-upload").commit();
		UPhotoInner inner = Robolectric.buildActivity(UPhotoInner.class).setup().get();
		assertEquals(View.VISIBLE, inner.findViewById(R.id.serverBtn).getVisibility());
		// Counts taken before the upload; the new posts are read at these indexes afterwards, so
		// posts from other tests don't matter.
		int images = server.posted("image").size(), objects = server.posted("fb_object").size(),
				actions = server.posted("fb_action").size();

		inner.findViewById(R.id.serverBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.ud_edit);
		// Confirming an empty description keeps the dialog open and turns the hint into the error
		// message.
		dialog.findViewById(R.id.ud_ok).performClick();
		assertEquals("You must enter a description.", edit.getHint().toString());
		assertTrue(dialog.isShowing());

		edit.setText("Market day");
		dialog.findViewById(R.id.ud_ok).performClick();
		// Only the fb_action post is waited for; the image and fb_object posts are read right
		// after without waiting.
		waitFor(() -> server.posted("fb_action").size() > actions);
		Map<String, String> image = server.posted("image").get(images);
		assertEquals(images + 1, server.posted("image").size());
		assertEquals("Market day", image.get("title"));
		assertEquals("p-upload", image.get("person"));
		// Only the length of the image field is checked, as a sign that photo data was sent.
		assertTrue(image.get("image").length() > 20);
		assertTrue(server.posted("fb_object").get(objects).get("body").contains("Market day"));
		waitFor(() -> !inner.mPb.isShowing());
		// A successful upload leaves no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		// an upload that can't reach the server says so
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		prefs.edit().putString("serverUrl", "http://127.0.0.1:" + closed.getLocalPort()).commit();
		inner.findViewById(R.id.serverBtn).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.ud_edit)).setText("Fair");
		again.findViewById(R.id.ud_ok).performClick();
		waitFor(() -> !inner.mPb.isShowing());
		// The expected text matches the app's message exactly, spelling included.
		assertEquals("An error has occured. Please try again later", ShadowToast.getTextOfLatestToast());
	}
}
