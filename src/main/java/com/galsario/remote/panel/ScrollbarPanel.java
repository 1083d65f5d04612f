package com.galsario.remote.panel;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsario.remote.JNILib;
import com.galsario.remote.scrollbar.OnWheelChangedListener;
import com.galsario.remote.scrollbar.WheelView;

/**
 * Vertical and horizontal scroll wheels on the session layout, hidden at first. Turning a wheel
 * sends the remote wheel event (type 11) the way two-finger scrolling does: a finger moving up or
 * left gives a positive distance.
 */
public class ScrollbarPanel {
	// wheel sizes in dp
	private static final int WHEEL_THICKNESS = 40;
	private static final int WHEEL_LENGTH = 200;

	private WheelView mVerticalWheel;
	private WheelView mHorizontalWheel;

	public ScrollbarPanel(Context context, RelativeLayout mainView) {
		float density = context.getResources().getDisplayMetrics().density;
		int thickness = Math.round(WHEEL_THICKNESS * density);
		int length = Math.round(WHEEL_LENGTH * density);

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int delta) {
				if (wheel == mVerticalWheel)
					JNILib.nativeEventLoop(0, -delta, 11);
				else
					JNILib.nativeEventLoop(-delta, 0, 11);
			}
		};

		// Orientation goes first: setWitdhAndHeight sizes the marks for it. 1 vertical, 0 horizontal.
		mVerticalWheel = new WheelView(context);
		mVerticalWheel.setOrientation(1);
		mVerticalWheel.setWitdhAndHeight(WHEEL_THICKNESS, WHEEL_LENGTH);
		mVerticalWheel.addChangingListener(listener);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(thickness, length);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		mainView.addView(mVerticalWheel, lp);

		// The top edge keeps the horizontal wheel clear of the mouse and control panels.
		mHorizontalWheel = new WheelView(context);
		mHorizontalWheel.setOrientation(0);
		mHorizontalWheel.setWitdhAndHeight(WHEEL_LENGTH, WHEEL_THICKNESS);
		mHorizontalWheel.addChangingListener(listener);
		lp = new RelativeLayout.LayoutParams(length, thickness);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mainView.addView(mHorizontalWheel, lp);

		hide();
	}

	public void show() {
		mVerticalWheel.setVisibility(View.VISIBLE);
		mHorizontalWheel.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mVerticalWheel.setVisibility(View.GONE);
		mHorizontalWheel.setVisibility(View.GONE);
	}

	public boolean isShown() {
		return mVerticalWheel.getVisibility() == View.VISIBLE;
	}
}
