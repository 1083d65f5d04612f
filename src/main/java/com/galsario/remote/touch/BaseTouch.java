/*
 * Names a touch event's action for debugging and defines the Mode enum that subclasses use to
 * carry gesture state from one event to the next.
 */
package com.galsario.remote.touch;

import android.view.MotionEvent;

public class BaseTouch {

	public String getActionString(MotionEvent event) {
		String actionString = "";

		// Masking drops the pointer index, so a second finger going down reads POINTER_DOWN;
		// cancel and other actions return an empty string.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			actionString = "DOWN";
			break;
		case MotionEvent.ACTION_UP:
			actionString = "UP";
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			actionString = "POINTER_DOWN";
			break;
		case MotionEvent.ACTION_POINTER_UP:
			actionString = "POINTER_UP";
			break;
		case MotionEvent.ACTION_MOVE:
			actionString = "MOVE";
			break;
		default:
			break;
		}
		
		return actionString;
	}
	
	protected enum Mode {
		UNDEFINED,
		PAN, DRAG, SINGLE_CLICK, DOUBLE_CLICK, LONG_CLICK,
		ZOOM,
		WHEEL,
		ONEPOINTER,
		TWOPOINTER,
		THREEPOINTER
	}
}
