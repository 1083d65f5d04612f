/*
 * Builds a hidden bottom bar with left and right mouse buttons whose touches feed one
 * GestureDetector each. A single tap sends a matched pair of native mouse events at the trackpad
 * cursor, and a long press sends only the first event and latches the button until the next tap on
 * it or reset. The latch flags are shared with the TrackpadTouchSupport through
 * setMousePanelPressed. initTrackpadTouchSupport must run before show, reset, clicks or
 * setFingerTapListener.
 */
package com.galsario.remote.touch;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galsario.remote.JNILib;
import com.galsario.remote.R;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.zoom.ZoomControl;

public class MousePanel implements View.OnTouchListener {
	private static final String TAG = "IRISView";
	private static final boolean DEBUG = false;
	private Context mContext;
	private RelativeLayout mMainView;
	private LinearLayout mMousePanel;
	/**
	 * Latch flags: set by a long press and cleared by the next single tap on the same button or by
	 * reset.
	 */
	private boolean mLeftBtnPressed = false, mRightBtnPressed = false;
	/**
	 * One detector per button, so taps and long presses are recognised on each button separately.
	 */
	private GestureDetector mLGestureDetector, mRGestureDetector;
	private GestureDetector.SimpleOnGestureListener mLGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			doLeftLongClick();
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			doLeftClick();
			return true;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				return mTrackPadTouchSupport.onDoubleTap(event);
			}
			return true;
		}
	};
	private GestureDetector.SimpleOnGestureListener mRGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			doRightLongClick();
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			doRightClick();
			return true;
		}
	};
	private TrackpadTouchSupport mTrackPadTouchSupport;

	/**
	 * mTrackPadTouchSupport stays null until initTrackpadTouchSupport runs. Clicks, reset, show
	 * and setFingerTapListener all dereference it.
	 */
	public MousePanel(Context context, RelativeLayout mainView) {
		this.mContext = context;
		this.mMainView = mainView;

		// setup mouse panel
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The width and height set here override the constructor arguments: full width, wrapped
		// height.
		lp.width = LayoutParams.FILL_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMousePanel = (LinearLayout) ((Activity) context)
				.getLayoutInflater().inflate(R.layout.mousepanelbar, null);
		mMainView.addView(mMousePanel, lp);
		View leftBtn = mMousePanel.findViewById(R.id.layoutLButton);
		View rightBtn = mMousePanel.findViewById(R.id.layoutRButton);
		leftBtn.setOnTouchListener(this);
		rightBtn.setOnTouchListener(this);
		mLGestureDetector = new GestureDetector(mContext, mLGestureListener);
		mRGestureDetector = new GestureDetector(mContext, mRGestureListener);
		// Starts hidden; show makes it visible after a reset.
		mMousePanel.setVisibility(View.GONE);
	}

	/**
	 * When latched, sends only event 6, clears the latch, redraws the button and tells the
	 * trackpad whether any button is still latched; otherwise sends 5 then 6 at once. Cursor
	 * coordinates are truncated to int.
	 */
	private void doLeftClick() {
		float x = mTrackPadTouchSupport.getCursorX();
		float y = mTrackPadTouchSupport.getCursorY();
		if (mLeftBtnPressed) {
			mLeftBtnPressed = false;
			drawLButton(false);
			JNILib.nativeSendMouseEvent(6, (int) x, (int) y, 0);
			mTrackPadTouchSupport.setMousePanelPressed(mLeftBtnPressed || mRightBtnPressed);
		} else {
			JNILib.nativeSendMouseEvent(5, (int) x, (int) y, 0);
			JNILib.nativeSendMouseEvent(6, (int) x, (int) y, 0);
		}
	}

	/**
	 * The long press fires while the finger is still down, so the latch is set before the up event
	 * and onTouch leaves the button drawn pressed.
	 */
	private void doLeftLongClick() {
		mLeftBtnPressed = true;
		mTrackPadTouchSupport.setMousePanelPressed(true);
		JNILib.nativeSendMouseEvent(5, (int) mTrackPadTouchSupport.getCursorX(),
				(int) mTrackPadTouchSupport.getCursorY(), 0);
	}

	/**
	 * Mirrors doLeftClick for the right button, with event 9 on release of a latch and 8 then 9
	 * for a plain click.
	 */
	private void doRightClick() {
		float x = mTrackPadTouchSupport.getCursorX();
		float y = mTrackPadTouchSupport.getCursorY();
		if (mRightBtnPressed) {
			mRightBtnPressed = false;
			drawRButton(false);
			JNILib.nativeSendMouseEvent(9, (int) x, (int) y, 0);
			mTrackPadTouchSupport.setMousePanelPressed(mLeftBtnPressed || mRightBtnPressed);
		} else {
			JNILib.nativeSendMouseEvent(8, (int) x, (int) y, 0);
			JNILib.nativeSendMouseEvent(9, (int) x, (int) y, 0);
		}
	}

	/**
	 * Mirrors doLeftLongClick: latch the right button and send only event 8.
	 */
	private void doRightLongClick() {
		mRightBtnPressed = true;
		mTrackPadTouchSupport.setMousePanelPressed(true);
		JNILib.nativeSendMouseEvent(8, (int) mTrackPadTouchSupport.getCursorX(),
				(int) mTrackPadTouchSupport.getCursorY(), 0);
	}

	/**
	 * Swaps three resources together (button image, corner image and expander background) so the
	 * whole left button looks pressed or released.
	 */
	private void drawLButton(boolean bPressed) {
		if (bPressed) {
			((ImageView) mMousePanel.findViewById(R.id.imageLButton))
					.setImageResource(R.drawable.trackpad_left_mouse_o);
			((ImageView) mMousePanel.findViewById(R.id.imageLButtonCorner))
					.setImageResource(R.drawable.trackpad_mouse_corner_l_o);
			mMousePanel.findViewById(R.id.layoutLButtonExpander)
					.setBackgroundResource(R.drawable.trackpad_mouse_bg_o);
		} else {
			((ImageView) mMousePanel.findViewById(R.id.imageLButton))
					.setImageResource(R.drawable.trackpad_left_mouse);
			((ImageView) mMousePanel.findViewById(R.id.imageLButtonCorner))
					.setImageResource(R.drawable.trackpad_mouse_corner_l);
			mMousePanel.findViewById(R.id.layoutLButtonExpander)
					.setBackgroundResource(R.drawable.trackpad_mouse_bg);
		}
	}

	/**
	 * Same three-part swap for the right button.
	 */
	private void drawRButton(boolean bPressed) {
		if (bPressed) {
			((ImageView) mMousePanel.findViewById(R.id.imageRButton))
					.setImageResource(R.drawable.trackpad_right_mouse_o);
			((ImageView) mMousePanel.findViewById(R.id.imageRButtonCorner))
					.setImageResource(R.drawable.trackpad_mouse_corner_r_o);
			mMousePanel.findViewById(R.id.layoutRButtonExpander)
					.setBackgroundResource(R.drawable.trackpad_mouse_bg_o);
		} else {
			((ImageView) mMousePanel.findViewById(R.id.imageRButton))
					.setImageResource(R.drawable.trackpad_right_mouse);
			((ImageView) mMousePanel.findViewById(R.id.imageRButtonCorner))
					.setImageResource(R.drawable.trackpad_mouse_corner_r);
			mMousePanel.findViewById(R.id.layoutRButtonExpander)
					.setBackgroundResource(R.drawable.trackpad_mouse_bg);
		}
	}
	
	/**
	 * Same sizing as the control bar: 74 at high density, 37 at low and 49 at medium (49.33
	 * truncated); any other density keeps 74.
	 */
	public int getHeight() {
		float fHeight = 74.0f;
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW: // half of 74 px
			fHeight = fHeight / 6.0f * 3.0f;
			break;
		case DisplayMetrics.DENSITY_MEDIUM: // two thirds of 74 px
			fHeight = fHeight / 6.0f * 4.0f;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			break;
		}
		return (int) fHeight;
	}

	/**
	 * Returns null until initTrackpadTouchSupport has run.
	 */
	public View.OnTouchListener getTrackPadTouchSupport() {
		return mTrackPadTouchSupport;
	}

	public void hide() {
		mMousePanel.setVisibility(View.GONE);
	}

	/**
	 * Creates the trackpad touch support and registers it for surface changes
	 * of the given zoom control.
	 */
	public void initTrackpadTouchSupport(ServerInfoBean serverInfo, ZoomControl zoomControl) {
		mTrackPadTouchSupport = new TrackpadTouchSupport(mContext, serverInfo);
		mTrackPadTouchSupport.setZoomControl(zoomControl);
		zoomControl.setSurfaceChangeListener(mTrackPadTouchSupport);
	}

	public boolean isShown() {
		return mMousePanel.isShown();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The pressed image is drawn on down; on up it is cleared only when the button is not
		// latched. The detector then gets every event so it can time taps and long presses.
		switch (v.getId()) {
		case R.id.layoutLButton:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				drawLButton(true);
			} else if (MotionEvent.ACTION_UP == event.getAction()
					&& !mLeftBtnPressed) {
				drawLButton(false);
			}
			// The detector runs after the redraw, so a long press that latches the button leaves
			// the pressed image in place.
			mLGestureDetector.onTouchEvent(event);
			break;
		case R.id.layoutRButton:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				drawRButton(true);
			} else if (MotionEvent.ACTION_UP == event.getAction()
					&& !mRightBtnPressed) {
				drawRButton(false);
			}
			mRGestureDetector.onTouchEvent(event);
			break;
		}
		
		// always consume the touch event
		return true;
	}

	/**
	 * Sends the closing event only for a button that is latched, then clears the trackpad's
	 * pressed flag in every case.
	 */
	public void reset() {
		float x = mTrackPadTouchSupport.getCursorX();
		float y = mTrackPadTouchSupport.getCursorY();
		if (mLeftBtnPressed) {
			JNILib.nativeSendMouseEvent(6, (int)x, (int)y, 0);
			mLeftBtnPressed = false;
			drawLButton(false);
		}
		if (mRightBtnPressed) {
			JNILib.nativeSendMouseEvent(9, (int)x, (int)y, 0);
			mRightBtnPressed = false;
			drawRButton(false);
		}
		mTrackPadTouchSupport.setMousePanelPressed(false);
	}
	
	public void resetCursorPosition() {
		mTrackPadTouchSupport.resetCursorPosition();
	}
	
	public void setBottomMargin(int pixels) {
		// Edits the panel's existing params object; the margin applies on the panel's next layout
		// pass.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMousePanel.getLayoutParams();
		lp.bottomMargin = pixels;
	}

    public void setFingerTapListener(ControlPanel controlPanel) {
        // Both counts go to the same control panel, whose onFingerTap tells them apart by the
        // number of fingers.
        mTrackPadTouchSupport.setTwoFingerTapListener(controlPanel);
        mTrackPadTouchSupport.setThreeFingerTapListener(controlPanel);
    }

	public void show() {
		// The reset comes first so any latched button is released and drawn unpressed before the
		// bar appears.
		reset();
		mMousePanel.setVisibility(View.VISIBLE);
		mTrackPadTouchSupport.resetCursorPosition();
	}
}
