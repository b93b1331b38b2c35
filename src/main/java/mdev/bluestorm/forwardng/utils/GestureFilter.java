/*
 * Wraps a GestureDetector whose listener sorts flings into four swipe directions and passes double
 * taps on, reporting both through SimpleGestureListener. Screens forward each touch event to
 * onTouchEvent. A fling counts along its larger axis only if it travels at least MIN_DISTANCE
 * pixels, at least MIN_VELOCITY pixels per second, and drifts no more than MAX_OFF_PATH across
 * that axis.
 */
package mdev.bluestorm.forwardng.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Feeds touch events to a GestureDetector and reports swipes and double taps to the screen.
 */
public class GestureFilter {

	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	private static final int MIN_DISTANCE = 100;
	private static final int MAX_OFF_PATH = 350;
	private static final int MIN_VELOCITY = 100;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	public interface SimpleGestureListener {
		void onSwipe(int direction);
		void onDoubleTap();
	}

	public GestureFilter(Activity context, SimpleGestureListener sgl) {
		listener = sgl;
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling without both its start and end events is not reported.
				if (e1 == null || e2 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Example: dx = -150 and dy = 40 make a horizontal fling; with |velocityX| of 100
				// or more it reports SWIPE_LEFT. Equal |dx| and |dy| take the vertical branch.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY || Math.abs(dy) > MAX_OFF_PATH)
						return false;
					listener.onSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
				} else {
					if (Math.abs(dy) < MIN_DISTANCE || Math.abs(velocityY) < MIN_VELOCITY || Math.abs(dx) > MAX_OFF_PATH)
						return false;
					// Screen y grows downward, so a positive dy means SWIPE_DOWN.
					listener.onSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				listener.onDoubleTap();
				return true;
			}
		});
	}

	// The screens hand the result back from dispatchTouchEvent, so the event counts as handled.
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return true;
	}
}
