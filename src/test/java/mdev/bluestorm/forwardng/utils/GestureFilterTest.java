/*
 * Feeds synthetic touch drags into GestureFilter and records the directions its listener reports.
 * A 400-pixel drag right gives 4, the same drag left gives 3, and a 60-pixel drag reports nothing.
 */
package mdev.bluestorm.forwardng.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureFilterTest {

	final List<Integer> swipes = new ArrayList<Integer>();

	// A drag from x0 to x1 over 100 ms in ten steps, slightly downwards.
	void drag(GestureFilter filter, float x0, float x1) {
		long t = 1000;
		filter.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 300, 0));
		// Ten events 10 ms apart, the last being ACTION_UP at x1, so each drag takes 100 ms. For
		// example, 100 to 500 moves at 4000 px/s, while 200 to 260 moves at only 600 px/s.
		for (int i = 1; i <= 10; i++)
			filter.onTouchEvent(MotionEvent.obtain(t, t + i * 10, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					x0 + (x1 - x0) * i / 10, 300 + i, 0));
	}

	@Test
	public void flingsReportTheirDirection() {
		GestureFilter filter = new GestureFilter(Robolectric.buildActivity(Activity.class).setup().get(),
				new GestureFilter.SimpleGestureListener() {
					public void onSwipe(int direction) {
						swipes.add(direction);
					}

					public void onDoubleTap() {
					}
				});
		drag(filter, 100, 500);
		drag(filter, 500, 100);
		drag(filter, 200, 260);
		assertEquals(List.of(4, 3), swipes);
	}
}
