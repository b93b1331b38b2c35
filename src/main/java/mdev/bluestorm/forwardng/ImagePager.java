/*
 * Shows full-screen photos in a ViewPager. onCreate reads three extras (URLs, start position and
 * the Data list), builds one shared set of display options and gives the pager an adapter that
 * inflates each page on demand. Pages are created in instantiateItem and removed in destroyItem.
 * imageUrls and descs are read with the same position index, so descs needs at least as many
 * entries as imageUrls has.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import mdev.bluestorm.forwardng.PhotosInner.ImageExtra;
import mdev.bluestorm.forwardng.arrays.Data;

/**
 * Pages through the photos PhotosInner hands over, starting at the tapped one, each with its name
 * (or its description when it has no name). Home and back close it.
 */
public class ImagePager extends ActionBarActivity {

	String mTitle = "PHOTOS";
	Typeface mon;
	ViewPager pager;
	/**
	 * Its length is the page count; the entry at each index is the photo for that page.
	 */
	String[] imageUrls;
	ArrayList<Data> descs;
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);

		Tracker pager_t = ((MyApp) getApplication())
				.getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		pager_t.setScreenName("Image Pager Page");
		pager_t.send(new HitBuilders.AppViewBuilder().build());

		mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		configureAb();

		// The caller must supply this extra, since getCount reads its length.
		imageUrls = getIntent().getStringArrayExtra(ImageExtra.IMAGES);
		// A missing position opens the first photo.
		int position = getIntent().getIntExtra(ImageExtra.IMAGE_POSITION, 0);
		descs = getIntent().getParcelableArrayListExtra(ImageExtra.IMAGE_DESC);

		// ic_photomap is shown while loading and for an empty URL, and ic_cross is shown on
		// failure. RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, which halves
		// bitmap memory. The memory and disk caches mean paging back does not fetch an image
		// again, and the EXIF setting applies the photo's stored rotation.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_photomap)
				.showImageForEmptyUri(R.drawable.ic_photomap)
				.showImageOnFail(R.drawable.ic_cross)
				.considerExifParams(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// Called after setAdapter, because before that the pager has no pages to select.
		pager.setCurrentItem(position);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page View itself is the key object that instantiateItem returns, so an identity
			// check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// attachToRoot is false because the page is added to the container by hand below,
			// which the pager requires inside instantiateItem.
			View page = getLayoutInflater().inflate(R.layout.image_pager_item, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.pager_image);
			TextView desc = (TextView) page.findViewById(R.id.pager_desc);

			ImageLoader.getInstance().displayImage(imageUrls[position], image, options);
			Data photo = descs.get(position);
			// When the name is null, the description is shown instead; when both are null,
			// setText(null) leaves the text empty.
			desc.setText(photo.getName() != null ? photo.getName() : photo.getDescription());
			desc.setTypeface(mon);

			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Undoes the addView from instantiateItem for a page the pager has dropped.
			container.removeView((View) object);
		}
	}

	public void configureAb() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getResources().getColor(R.color.gold));
		getSupportActionBar().setCustomView(v);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
