/*
 * Sends trackball events to the native mouse-event call only when Common.isEnableOTP() is true;
 * otherwise the event is reported as unhandled.
 */
package com.galsario.remote.touch;

import android.view.MotionEvent;

import com.galsario.remote.JNILib;
import com.galsario.remote.utils.Common;

public class TrackballSupport {
	private static final boolean DEBUG = false;
	private static final String TAG = "IRISView";

	public TrackballSupport() {
	}

	public boolean onTrackballEvent(MotionEvent event) {
		boolean ret = false;
		if (Common.isEnableOTP()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				JNILib.nativeSendMouseEvent(5, 0, 0, 0);
				break;
			case MotionEvent.ACTION_MOVE:
				// Trackball motion values are small fractions, so they are scaled by 50 and
				// rounded, e.g. 0.1 becomes 5.
				JNILib.nativeSendMouseEvent(0x8a, Math.round(event.getX() * 50f), Math.round(event.getY() * 50f), 0);
				break;
			case MotionEvent.ACTION_UP:
				JNILib.nativeSendMouseEvent(6, 0, 0, 0);
				break;
			default:
				break;
			}
			// Once the check passes, every action counts as handled, including actions not listed
			// above.
			ret = true;
		}
		return ret;
	}
}
