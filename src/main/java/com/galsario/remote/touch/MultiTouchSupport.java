/*
 * Sorts multi-finger touches into a two-finger tap, wheel scroll or pinch zoom, and three- or
 * four-finger taps, and reports each through the listener. mMode carries the gesture state between
 * events and is reset to UNDEFINED whenever a finger lifts. Only two to four fingers are handled
 * here; other counts return false so the caller can deal with them.
 */
package com.galsario.remote.touch;

import android.content.Context;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

public class MultiTouchSupport extends BaseTouch {

	private static final String TAG = "IRISView";
	private static final boolean DEBUG = false;

	/**
	 * Fifty density-independent pixels in device pixels, rounded; at density 1.5 that is 75.
	 */
	private final int mScrollThreshold;
	private float mZoomStartedDistance = 100;
	/**
	 * In two-pointer mode these keep the pointer-down positions, so moves are measured from where
	 * the fingers landed; in wheel mode they advance on each move.
	 */
	private float mLastX0, mLastY0, mLastX1, mLastY1;

	private final MultiTouchZoomListener mListener;

	/** Current mode */
	private Mode mMode = Mode.UNDEFINED;

	public MultiTouchSupport(Context context, MultiTouchZoomListener listener) {
		mScrollThreshold = (int) (50 * context.getResources()
				.getDisplayMetrics().density + 0.5f);
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// At POINTER_UP the count still includes the finger being lifted, so lifting one of two
		// fingers arrives in case 2.
		int fingerCount = event.getPointerCount();
		float x0, x1, y0, y1;

		switch (fingerCount) {
		case 2:
			handled = true;
			x0 = event.getX(0);
			y0 = event.getY(0);

			x1 = event.getX(1);
			y1 = event.getY(1);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				mMode = Mode.TWOPOINTER;
				mLastX0 = x0;
				mLastY0 = y0;
				mLastX1 = x1;
				mLastY1 = y1;
				break;
			case MotionEvent.ACTION_MOVE:
				float diffx0 = Math.abs(mLastX0 - x0);
				float diffx1 = Math.abs(mLastX1 - x1);
				// Vertical moves keep their sign so the direction of the two fingers can be
				// compared; horizontal moves only need their size.
				float diffy0 = mLastY0 - y0;
				float diffy1 = mLastY1 - y1;
				float distance = FloatMath.sqrt((x1 - x0) * (x1 - x0)
						+ (y1 - y0) * (y1 - y0));

				if (mMode == Mode.TWOPOINTER) {
					// The product is nonzero only once both fingers have moved on both axes; until
					// then the mode stays TWOPOINTER and a lift counts as a tap. With threshold
					// 75, x moves of 10 and 12 (sum 22) and y moves of 30 and 25 give a wheel; y
					// moves of 30 and -30 give a zoom.
					if (diffx0 * diffy0 * diffx1 * diffy1 != 0) {
						// small horizontal motion with both fingers moving the same vertical way scrolls
						if ((diffx0 + diffx1 < mScrollThreshold)
								&& (diffy0 * diffy1 > 0)) {
							mMode = Mode.WHEEL;
						} else {
							mListener.onZoomStarted(new PointF((x0 + x1) / 2,
									(y0 + y1) / 2));
							mZoomStartedDistance = distance;
							mMode = Mode.ZOOM;
						}
					}
				}

				if (mMode == Mode.ZOOM) {
					// The scale is the ratio to the distance at zoom start, e.g. 300 / 200 = 1.5.
					mListener.onZooming(distance / mZoomStartedDistance);
				} else if (mMode == Mode.WHEEL) {
					// Delta is the first finger's vertical move since the last event; it is
					// positive when the finger moves up. The listeners send whole pixels, so the
					// fraction left over carries to the next move.
					mListener.onWheelMove(0, mLastY0 - y0);
					mLastX0 = x0;
					// Example: mLastY0 100 and y0 97.4 send 2.6; the int part 2 is taken off, so
					// mLastY0 becomes 98 and a next y0 of 96 sends 2.0.
					mLastY0 -= (int) (mLastY0 - y0);
					mLastX1 = x1;
					mLastY1 = y1;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// A zoom ends here, an undecided two-finger touch becomes a tap, and a wheel just
				// stops; every lift returns the mode to UNDEFINED.
				if (mMode == Mode.ZOOM) {
					mListener.onZoomEnded();
				}
				if (mMode == Mode.TWOPOINTER) {
					mListener.onTwoFingerTap();
				}
				mMode = Mode.UNDEFINED;
				break;
			}
			break;
		case 3:
		// Four fingers share the three-finger path, so a fourth finger going down sets
		// THREEPOINTER again.
		case 4:
			handled = true;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				mMode = Mode.THREEPOINTER;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Only the first lift fires the tap, because the mode is then reset; once the
				// count falls to two, moves are ignored until another finger goes down.
				if (mMode == Mode.THREEPOINTER) {
					mListener.onThreeFingerTap();
				}
				mMode = Mode.UNDEFINED;
				break;
			}
			break;
		default:
			// One finger, or five or more, is left unhandled and returns false.
			break;
		}

		return handled;
	}
}
