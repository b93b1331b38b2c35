/*
 * Walks the photo flow screen by screen. The Photos fragment shows the album grid, PhotosInner
 * shows the grid of one album, and ImagePager opens at a tapped photo. Each screen is built in
 * Robolectric from the intent the previous screen started, so the tests follow the extras handed
 * along the chain: albumId, then the ImageExtra keys. shownPage picks the visible pager page by
 * matching a page's left edge to the pager's scroll offset.
 */
package mdev.bluestorm.forwardng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import mdev.bluestorm.forwardng.PhotosInner.ImageExtra;
import mdev.bluestorm.forwardng.arrays.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PhotosTest extends AppTest {

	/**
	 * The album title lives in the action bar's custom view, not in the activity layout, so it is
	 * read through getCustomView.
	 */
	static String abTitle(PhotosInner inner) {
		TextView title = (TextView) inner.getSupportActionBar().getCustomView().findViewById(R.id.ab_title);
		return title.getText().toString();
	}

	/** The text on the page the pager shows now. */
	static String shownPage(ImagePager pager) {
		// The pager keeps neighbouring pages attached as children too, so only the child whose
		// left edge equals the pager's scrollX is the one on screen. Null means no page sits at
		// that offset yet, which the tests wait on.
		for (int i = 0; i < pager.pager.getChildCount(); i++) {
			View page = pager.pager.getChildAt(i);
			if (page.getLeft() == pager.pager.getScrollX())
				return VideosTest.text(page, R.id.pager_desc);
		}
		return null;
	}

	@Test
	public void albumOpensPhotosAndPhotoOpensPagerAtIt() {
		Drawer drawer = VideosTest.openRow(2);
		Photos photos = (Photos) drawer.getSupportFragmentManager().findFragmentByTag("Photos");
		GridView albums = (GridView) photos.getView().findViewById(R.id.photo_grid);
		waitFor(() -> albums.getChildCount() == 3);
		assertEquals("Campaign launch", VideosTest.text(albums.getChildAt(0), R.id.title_item));
		assertEquals("Youth forum", VideosTest.text(albums.getChildAt(1), R.id.title_item));

		// Position 1 is the second album, "Youth forum", and its id "2" must arrive as albumId in
		// the started intent.
		albums.performItemClick(albums.getChildAt(1), 1, 1);
		Intent in = shadowOf(drawer).getNextStartedActivity();
		assertEquals("2", in.getStringExtra("albumId"));
		PhotosInner inner = Robolectric.buildActivity(PhotosInner.class, in).setup().get();
		// PhotosInner loads its photos by itself, so the test waits until the grid shows all
		// three.
		waitFor(() -> inner.photoGrid.getChildCount() == 3);
		assertEquals("Youth forum", abTitle(inner));

		// Tapping the third photo, at position 2, must start ImagePager, which must then open at
		// that same index.
		inner.photoGrid.performItemClick(inner.photoGrid.getChildAt(2), 2, 2);
		Intent tap = shadowOf(inner).getNextStartedActivity();
		assertEquals(ImagePager.class.getName(), tap.getComponent().getClassName());
		ImagePager pager = Robolectric.buildActivity(ImagePager.class, tap).setup().get();
		waitFor(() -> shownPage(pager) != null);
		assertEquals(2, pager.pager.getCurrentItem());
		assertEquals("Group photo", shownPage(pager));
	}

	@Test
	public void unknownAlbumShowsEmptyGrid() {
		// Album 99 is not one of the listed albums; the grid stays empty and the action bar title
		// blank.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotosInner.class).putExtra("albumId", "99");
		PhotosInner inner = Robolectric.buildActivity(PhotosInner.class, in).setup().get();
		waitFor(() -> inner.httpMethod.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, inner.photoGrid.getCount());
		assertEquals("", abTitle(inner));
	}

	@Test
	public void pagerShowsDescriptionOfPhotoWithoutName() {
		// The second photo has a description but no name, and the pager must show the description
		// in its place.
		Data named = new Data(), unnamed = new Data();
		named.setName("Market");
		unnamed.setDescription("Painting a bus shelter.");
		ArrayList<Data> photos = new ArrayList<Data>();
		photos.add(named);
		photos.add(unnamed);
		// The intent carries the image URLs, the start position 1 and the Data list whose entries
		// match the URLs by index.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ImagePager.class)
				.putExtra(ImageExtra.IMAGES, new String[] { "http://images.example/a", "http://images.example/b" })
				.putExtra(ImageExtra.IMAGE_POSITION, 1)
				.putParcelableArrayListExtra(ImageExtra.IMAGE_DESC, photos);
		ImagePager pager = Robolectric.buildActivity(ImagePager.class, in).setup().get();
		waitFor(() -> shownPage(pager) != null);
		assertEquals("Painting a bus shelter.", shownPage(pager));

		// A back press finishes the pager.
		pager.onBackPressed();
		assertTrue(pager.isFinishing());
	}
}
