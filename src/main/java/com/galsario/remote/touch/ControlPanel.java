/*
 * Builds a hidden bar pinned to the bottom of the main view and routes its buttons and
 * multi-finger taps to the desktop activity and to native options. The context is cast to Activity
 * and to DesktopActivity, so it must be a DesktopActivity. The mScaleChanged flag is shared by the
 * scale button, sendScaleStatus and a handler that shows a two-stage toast. Every button press
 * ends by hiding the bar again.
 */
package com.galsario.remote.touch;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galsario.remote.JNILib;
import com.galsario.remote.R;
import com.galsario.remote.panel.ScrollbarPanel;
import com.galsario.remote.player.DesktopActivity;

public class ControlPanel implements View.OnClickListener,
		TouchSupport.OnFingerTapListener {

	private Context mContext;
	private RelativeLayout mMainView;
	private LinearLayout mControlPanel;
	/**
	 * Selects smooth (true) or sharp (false) scaling; sendScaleStatus turns it into the icon and
	 * into native option 1 with value 2 or 1.
	 */
	private boolean mScaleChanged = false;
	
	// Scroll bars (similar to control panel)
	private ScrollbarPanel mScrollbarPanel;

	public ControlPanel(Context context, RelativeLayout mainView) {
		this.mContext = context;
		this.mMainView = mainView;

		// setup control panel
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// These assignments override the constructor arguments, so the bar spans the full width
		// and wraps its height.
		lp.width = LayoutParams.FILL_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Inflated with no parent, so the layout params passed to addView are the ones the bar
		// gets.
		mControlPanel = (LinearLayout) ((Activity) context)
				.getLayoutInflater().inflate(R.layout.controlpanelbar, null);
		mMainView.addView(mControlPanel, lp);
		mControlPanel.findViewById(R.id.controlpanel_hints)
				.setOnClickListener(this);
		mControlPanel.findViewById(R.id.controlpanel_switch)
				.setOnClickListener(this);
		mControlPanel.findViewById(R.id.controlpanel_scale)
				.setOnClickListener(this);
		mControlPanel.findViewById(R.id.controlpanel_trackpad)
				.setOnClickListener(this);
		mControlPanel.findViewById(R.id.controlpanel_scroll)
				.setOnClickListener(this);
		
		// The scrollbar panel sits on the same main view, but its visibility is toggled apart from
		// this bar.
		mScrollbarPanel = new ScrollbarPanel(context, mainView);
		
		// The bar starts hidden and appears through showControlPanel or a three-finger tap.
		mControlPanel.setVisibility(View.GONE);
	}
	
	/**
	 * Returns 74 at high density, 37 at low (74 / 6 * 3) and 49 at medium (74 / 6 * 4 = 49.33,
	 * truncated); any other densityDpi keeps 74.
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
	
	public ScrollbarPanel getScrollbarPanel() {
		return mScrollbarPanel;
	}

	/**
	 * Returns true only when the bar was showing; only then is the mouse panel pushed again.
	 */
	public boolean hideControlPanel() {
		boolean bRet = false;
		if (mControlPanel.isShown()) {
			mControlPanel.setVisibility(View.GONE);
			((DesktopActivity) mContext).pushMousePanel();
			bRet = true;
		}
		return bRet;
	}

	public boolean isScaleChanged() {
		return mScaleChanged;
	}

	public boolean isShown() {
		return mControlPanel.isShown();
	}

	@Override
	public void onClick(View v) {
		// Every branch falls through to hideControlPanel below, so a press always closes the bar.
		switch (v.getId()) {
		case R.id.controlpanel_hints:
			((DesktopActivity) mContext).showHintsDialog(false);
			break;
		case R.id.controlpanel_switch:
			JNILib.nativeSetOption(2, 2);
		    ((DesktopActivity) mContext).resetCursor();
			break;
		case R.id.controlpanel_scale:
			// The flag flips before the messages and sendScaleStatus, so all of them read the new
			// mode.
			mScaleChanged = !mScaleChanged;
			Message msg = new Message();
			msg.what = 0;
			// Message 0 shows the toast at once; message 1 arrives 500 ms later and swaps the
			// image on that same toast view.
			mHandler.sendMessage(msg);
			msg = new Message();
			msg.what = 1;
			mHandler.sendMessageDelayed(msg, 500);
			sendScaleStatus();
			break;
		case R.id.controlpanel_trackpad:
		    ((DesktopActivity) mContext).switchMode();
			break;
		case R.id.controlpanel_scroll:
		    if (mScrollbarPanel.isShown()) {
		        mScrollbarPanel.hide();
		    } else {
		        mScrollbarPanel.show();
		    }
		    break;
		}
		
		// View.isShown is true only when the bar and all its ancestors are visible, so this is a
		// no-op when the bar is already hidden.
		hideControlPanel();
	}

	@Override
	public void onFingerTap(int numOfFinger) {
		// Two fingers switch the touch mode and three toggle the bar; four and five do nothing,
		// but every count ends by pushing the mouse panel.
		switch (numOfFinger) {
		case 2:
		    ((DesktopActivity) mContext).switchMode();
			break;
		case 3:
			mControlPanel.setVisibility(mControlPanel.isShown() ? View.GONE : View.VISIBLE);
			break;
		case 4:
			break;
		case 5:
			break;
		}
		((DesktopActivity) mContext).pushMousePanel();
	}

	/**
	 * Keeps the icon and the native side in step with the flag; call it after setScaleChanged,
	 * which only stores the value.
	 */
	public void sendScaleStatus() {
		((ImageView) mControlPanel.findViewById(R.id.controlpanel_scale))
				.setImageResource(mScaleChanged ? R.drawable.controlpanel_smooth
						: R.drawable.controlpanel_sharp);
		JNILib.nativeSetOption(1,
				mScaleChanged ? 2
						: 1);
	}

	public void setScaleChanged(boolean scaleChanged) {
		mScaleChanged = scaleChanged;
	}

	public void showControlPanel() {
		mControlPanel.setVisibility(View.VISIBLE);
		((DesktopActivity) mContext).pushMousePanel();
	}

	public void switchScrollPanel(boolean bShown) {
		// Guards the scrollbar panel reference before showing or hiding it.
		if (null != mScrollbarPanel) {
			if (bShown) {
				mScrollbarPanel.show();
			} else {
				mScrollbarPanel.hide();
			}
		}
	}

	public void toggleTrackPadIcon(DesktopActivity.TouchMode mode) {
	    // Any mode other than gesture mode keeps the trackpad icon.
	    int id = R.drawable.controlpanel_trackpad;
	    switch (mode) {
	    case GESTURE_MODE:
	        id = R.drawable.controlpanel_gesture;
	        break;
	    case TRACKPAD_MODE:
	        id = R.drawable.controlpanel_trackpad;
	        break;
	    }
	    ((ImageView) mControlPanel.findViewById(R.id.controlpanel_trackpad))
                .setImageResource(id);
	}

	/**
	 * Toast and view are kept in fields so that message 1 can change the image of the toast
	 * created by message 0.
	 */
	private Handler mHandler = new Handler() {
		private Toast toast;
		private ImageView view;
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				toast = new Toast(mContext);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				view = new ImageView(mContext);
				// The image is picked from the flag when the message is handled, so it follows the
				// mode just toggled.
				if (mScaleChanged) {
					view.setImageResource(R.drawable.switchtosmoothmode01);
				} else {
					view.setImageResource(R.drawable.switchtosharpmode01);
				}
				toast.setView(view);
				toast.show();
			} else if (msg.what == 1) {
				if (mScaleChanged) {
					view.setImageResource(R.drawable.switchtosmoothmode02);
				} else {
					view.setImageResource(R.drawable.switchtosharpmode02);
				}
			}
		}
	};

}
