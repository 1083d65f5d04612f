/*
 * Runs one remote desktop session on screen. onCreate reads server info, starts the native
 * session, and builds a layout holding a render surface, an image cursor, a control panel, a mouse
 * panel, a soft keyboard button and, for some servers, a benchmark text line. Touches go either to
 * gesture support or to the trackpad panel, depending on a touch mode that is stored in
 * preferences. Two AsyncTasks work in the background: one blocks until the native session ends and
 * then finishes the activity, and the other keeps re-reading cursor images. Timers post messages
 * to mHandler, which updates the benchmark text and shows or acts on session time limits. Pausing
 * for 15 seconds stops the session natively, and the next onResume then finishes the activity.
 */
package com.galsario.remote.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.remote.JNILib;
import com.galsario.remote.R;
import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.dialog.GestureHintDialog;
import com.galsario.remote.dialog.SimpleAlertDialog;
import com.galsario.remote.softkeyboard.Softkeyboard;
import com.galsario.remote.touch.ControlPanel;
import com.galsario.remote.touch.MousePanel;
import com.galsario.remote.touch.NormalTouchSupport;
import com.galsario.remote.touch.TouchSupport;
import com.galsario.remote.touch.TrackballSupport;
import com.galsario.remote.utils.Common;
import com.galsario.remote.zoom.ZoomControl;

import java.util.Timer;
import java.util.TimerTask;

public class DesktopActivity extends Activity {
	private static final boolean DEBUG = false;
	private final static String TAG = "IRISView";

	/**
	 * Drives only the benchmark ticks and is cancelled in onDestroy.
	 */
	private final Timer timer = new Timer();
	private boolean mShowFrameRateText = false;
	/**
	 * The same period is used for benchmark ticks, for the countdown tick interval and for
	 * nativeGetBenchmark.
	 */
	private int time_period = 1000;
	// After 5 min and show 60 seconds hint
	private int time_timeout = 5*60*1000;
	/**
	 * With 1000 ms ticks, the single tick that lands between 59000 and 60000 ms remaining posts
	 * message 201.
	 */
	private int time_left_hint = 60*1000;
	/**
	 * Updated on every free-mode tick and saved as "leftTime", so a recreated activity continues
	 * the countdown instead of restarting at five minutes.
	 */
	private long time_remaining = 0;
	private int nook_timeout = 10*60*1000;
	private CountDownTimer cdt;

	private SimpleAlertDialog dlg;

	/**
	 * These hold the same values as MotionEvent.ACTION_POINTER_DOWN and ACTION_POINTER_UP.
	 */
	public static final int ACTION_POINTER_DOWN = 5;
	public static final int ACTION_POINTER_UP = 6;
	/**
	 * onCreateDialog builds the quit confirmation without checking the id, so this is the only
	 * dialog id the activity relies on.
	 */
	private static final int DIALOG_QUIT_CONFIRM_ID = 100;

	private RelativeLayout mMainLayout;
	private SurfaceView mSurface;

	private TouchSupport mTouchSupport;

	private TextView mTextView;

	private GestureHintDialog mHintsDlg; // gesture hints dialog
	private boolean bShowHintChkbox = true; // " show again" checkbox on
											// gesture hints dialog
	// soft-key-board
	private Softkeyboard mSoftkeyboard;

	private int mRenderType;
	/**
	 * Set by mForceQuitRunnable and cleared in onPause and onStop. onResume and WaitCloseTask read
	 * it to decide who finishes the activity.
	 */
	private boolean mNeedForceQuit = false;
	private ZoomControl mZoomControl = new ZoomControl();

	private TrackballSupport mTrackballSupport = new TrackballSupport();

	public static final int MAX_CURSOR_DATA_LENGTH = 5000;
	private AsyncTask<Void, Void, Boolean> mReadDataAsyncTask;
	private byte[] mCursorData;
	public static final int CURSOR_DATA_HEADER_LENGTH = 76;
	private int mCursorDataLength;
	private ImageView mImageCursor;

	// mouse touch mode
	public enum TouchMode {
		GESTURE_MODE,
		TRACKPAD_MODE
	}
	private TouchMode mTouchMode = TouchMode.GESTURE_MODE;
	private ControlPanel mControlPanel;
	private MousePanel mMousePanel;

	/**
	 * Blocks in the native status wait. A result of -2 becomes RESULT_OK and any other value
	 * becomes RESULT_CANCELED. It skips finishing when the task was cancelled or a forced quit
	 * happened, because onDestroy or onResume handle those cases.
	 */
	class WaitCloseTask extends AsyncTask<Handler, Void, Integer> {
		@Override
		protected Integer doInBackground(Handler... input) {
			// Do blocking wait.
			return JNILib.nativeSessionStatusWait();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (!isCancelled() && !mNeedForceQuit)
			{
				setResult(result == -2 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
				finish();
			}
		}
	}
	/**
	 * An AsyncTask instance can only execute once, and onCreate executes this one.
	 */
	private WaitCloseTask mWaitCloseTask = new WaitCloseTask();
	/**
	 * The hotspot starts at 1 and is replaced by each cursor read. setCursorPos uses it to offset
	 * the image.
	 */
	private int mHotspotX = 1;
	private int mHotspotY = 1;
	/**
	 * Created on the main thread, so timer and countdown callbacks reach the views through it. -3
	 * is a benchmark tick, 201 shows the time warning, and 202 and 204 end the session with those
	 * result codes.
	 */
	private Handler mHandler = new Handler() {
		private int count = 0;
		private final int timeStart = 5;
		private double timePeriodSec = time_period/1000.0;
		private double timeDuration = 0.0;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case -3:
				// The first six ticks (count 0 to 5) are skipped. Because timeDuration only grows
				// on ticks that display, the shown clock starts at zero.
				if ( count++ > timeStart) {
					BenchmarkBean benchmark = new BenchmarkBean();
					JNILib.nativeGetBenchmark(benchmark, time_period);
					String lines;
					if (null != mTextView) {
						timeDuration += timePeriodSec;
						String conn_info = "";

						// A connection type of 2 shows "UPNP", 3 or higher shows per-channel info,
						// and anything lower shows "LAN".
						if (benchmark.m_conn_type == 2) {
							conn_info = "UPNP";
						} else if (benchmark.m_conn_type >= 3) {
							conn_info = "V:" + benchmark.m_video_channel_info
									+ " A:" + benchmark.m_audio_channel_info
									+ " C:" + benchmark.m_command_channel_info
									+ " R:" + benchmark.m_control_channel_info;
						} else {
							conn_info = "LAN";
						}
						// timeDuration 125.0 prints as 2:05. The CPU value is multiplied by 100,
						// so 0.253 prints 25.3%. Each bps value is shifted right by 7, which
						// divides it by 128, so 256000 shows 2000.
						lines = String.format(
								"Time[%d:%02d] CPU:%.1f%% Fps:%02d(%02d<%02d>%02d)\n"
										+ "Bps:%02d(%02d<%02d>%02d)kb Rtt:%02d(%02d<%02d>%02d) Ping:%02d(%02d<%02d>%02d)\n"
										+ "Render:%s%s %s", (int) (timeDuration / 60),
								(int) (timeDuration % 60), benchmark.m_cpu * 100,
								benchmark.m_fps, benchmark.m_fps_min,
								benchmark.m_fps_avg, benchmark.m_fps_max,
								(benchmark.m_bps >> 7), (benchmark.m_bps_min >> 7),
								(benchmark.m_bps_avg >> 7), (benchmark.m_bps_max >> 7),
								benchmark.m_rtt, benchmark.m_rtt_min,
								benchmark.m_rtt_avg, benchmark.m_rtt_max,
								benchmark.m_ping, benchmark.m_ping_min,
								benchmark.m_ping_avg, benchmark.m_ping_max,
								benchmark.m_opt_dual_decode ? "Dual" : "Single",
								Common.getRenderType(mRenderType), conn_info);
						mTextView.setText(String.format("%s", lines));
					}
				}
				break;
			case 201:
				// When the activity is already finishing, the dialog is dropped so that nothing is
				// shown on a window that is going away.
				dlg = new SimpleAlertDialog(DesktopActivity.this,DesktopActivity.this,201);
				if ( !isFinishing() ) {
					dlg.show();
				} else {
					dlg = null;
				}
				break;

			case 202:
				if ( dlg != null )
					dlg.dismiss();

				// The result must be set before finish() for the caller to receive it.
				setResult(202);
				finish();
				break;

			case 204:
				if ( dlg != null )
					dlg.dismiss();

				setResult(204);
				finish();
				break;
			default:
				break;

			}
		}
	};
	/**
	 * Posted 15 seconds after onPause. It stops the native session and sets the flag so that
	 * onResume finishes with RESULT_CANCELED, while WaitCloseTask then skips its own finish.
	 */
	private Runnable mForceQuitRunnable = new Runnable() {
		@Override
		public void run() {
			JNILib.nativeSessionStop(true);
			mNeedForceQuit = true;

		}
	};



	/**
	 * show and hide image cursor.
	 */
	public void showCursor() {
		// The animation only starts when the visibility actually changes, so repeated calls do not
		// replay the fade.
		Animation animation = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
		if (mImageCursor.getVisibility() == View.GONE) {
			mImageCursor.startAnimation(animation);
			mImageCursor.setVisibility(View.VISIBLE);
		}
	}
	public void hideCursor() {
		Animation animation = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
		if (mImageCursor.getVisibility() == View.VISIBLE) {
			mImageCursor.startAnimation(animation);
			mImageCursor.setVisibility(View.GONE);
		}
	}

	/**
	 * reset cursor position.
	 */
	public void resetCursor() {
		mMousePanel.resetCursorPosition();
	}

	public Softkeyboard getSoftkeyboard() {
		return mSoftkeyboard;
	}

	public void startAsyncTask() {
		mReadDataAsyncTask = new ReadDataAsyncTask().execute();
	}

	/**
	 * Reading with null comes before cancelling. Because onPostExecute checks isCancelled, a
	 * cancelled read does not start the next one, and the loop stops.
	 */
	public void cancleAsyncTask() {
		JNILib.nativeSessionDataRead(null);
		if (mReadDataAsyncTask != null) {
			mReadDataAsyncTask.cancel(true);
		}
	}

	/**
	 * setting cursor position.
	 *
	 * @param x
	 *            The X cursor position
	 * @param y
	 *            The Y cursor position
	 */
	public void setCursorPos(int x, int y) {

		// The margins place the 48x48 image so the hotspot sits near (x, y). The factor 3/2 uses
		// integer math, so a hotspot of 10 gives an offset of 15 and the default of 1 gives 1. On
		// an 800-wide surface with a 48-wide cursor, x=780 gives a right margin of -28. This
		// adjustment only applies once the surface has been laid out, that is when its width is
		// greater than 0.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(48, 48);
		int rightMargin = 0;
		int bottomMargin = 0;
		if (mSurface.getWidth() > 0
				&& x >= mSurface.getWidth() - mImageCursor.getWidth()) {
			rightMargin = mSurface.getWidth() - mImageCursor.getWidth() - x;
		}
		if (mSurface.getHeight() > 0
				&& y >= mSurface.getHeight() - mImageCursor.getHeight()) {
			bottomMargin = mSurface.getHeight() - mImageCursor.getHeight() - y;
		}
		lp.setMargins(x - mHotspotX * 3 / 2, y - mHotspotY * 3 / 2, rightMargin,
				bottomMargin);
		mImageCursor.setLayoutParams(lp);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The keyboard is told about the new orientation. A showing hint dialog is rebuilt with
		// the same checkbox state. The catch covers a hint dialog that was never created.
		super.onConfigurationChanged(newConfig);

		// soft-key-board
		mSoftkeyboard.onRotateScreen(newConfig);

		// show gesture hints on orientation change
		try {
			if (mHintsDlg.isShowing()) {
				mHintsDlg.dismiss();
				showHintsDialog(bShowHintChkbox);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean sp_autolock = sp.getBoolean("AUTOLOCK", false);

		// The screen stays on unless autolock is enabled and the system timeout is not -1. The
		// default of 3000 is used when the setting is missing.
		int cur_screen = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 3000);
		if (!sp_autolock || cur_screen == -1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ServerInfoBean sib = new ServerInfoBean();
		JNILib.nativeGetServerInfo(sib);
		Bundle b = getIntent().getExtras();
		// Render type 1 selects the GL view and every other value selects DesktopView. The later
		// casts only handle 0, 1 and 2, so any other type never receives the zoom control or the
		// keyboard.
		mRenderType = b.getInt("renderType"); // Gets data from the incoming Intent
		JNILib.nativeSessionStart();
		switch (mRenderType) {
		case 1:
			mSurface = new DesktopGLView(this, sib);
			break;
		default:
			mSurface = new DesktopView(this, sib, mRenderType);
		}
		mTouchSupport = new NormalTouchSupport(this, mRenderType, sib.getType());
		mTouchSupport.setZoomControl(mZoomControl);

		mMainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = null;
		// Views added later draw above earlier ones, so the surface stays beneath the cursor, the
		// panels and the overlays.
		mMainLayout.addView(mSurface);

		mSurface.setLongClickable(true);
		mSurface.setFocusable(true);
		mSurface.setFocusableInTouchMode(true);
		
		mMousePanel = new MousePanel(this, mMainLayout);
		mMousePanel.initTrackpadTouchSupport(sib, mZoomControl);

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mImageCursor = new ImageView(this);
		mImageCursor.setImageResource(R.drawable.cursor);
		mImageCursor.setVisibility(View.GONE);
		mMainLayout.addView(mImageCursor, lp);

		mControlPanel = new ControlPanel(this, mMainLayout);
		setContentView(mMainLayout);
		mTouchSupport.setTwoFingerTapListener(mControlPanel);
		mTouchSupport.setThreeFingerTapListener(mControlPanel);
		mMousePanel.setFingerTapListener(mControlPanel);

		mZoomControl.setVideoSize(sib.getWidth(), sib.getHeight());

		switch (mRenderType) {
		case 0:
		case 2:
			((DesktopView) mSurface).setZoomControl(mZoomControl);
			break;
		case 1:
			((DesktopGLView) mSurface).setZoomControl(mZoomControl);
			break;
		}

		// soft-key-board
		mSoftkeyboard = new Softkeyboard(this, getResources().getConfiguration());
		mSoftkeyboard.enableHotkey( sib.getType(), mMainLayout);
		mSurface.setOnKeyListener(mSoftkeyboard);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMainLayout.addView(mSoftkeyboard.getImageView(), lp);
		switch (mRenderType) {
		case 0:
		case 2:
			((DesktopView) mSurface).setSoftkeyBoard(mSoftkeyboard);
			break;
		case 1:
			((DesktopGLView) mSurface).setSoftkeyBoard(mSoftkeyboard);
			break;
		default:
			break;
		}


		// The benchmark overlay appears only for server names that start with "dvmtest", ignoring
		// case. The timer thread posts -3 immediately and then every time_period, and the handler
		// does the UI work.
		mShowFrameRateText = b.getString("server_name").toLowerCase().startsWith("dvmtest");
		if (mShowFrameRateText) {
			mTextView = new TextView(this);
			mTextView.setBackgroundResource(R.color.black);
			mTextView.setTextColor(Color.WHITE);
			mTextView.setPadding(2, 2, 2, 2);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mMainLayout.addView(mTextView, lp);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendMessage(mHandler.obtainMessage(-3));
				}
			}, 0, time_period);
		}

		// The stored value is a TouchMode ordinal: 0 is gesture and 1 is trackpad. switchMode
		// needs the mouse panel, control panel and cursor that were created above.
		int mode = sp.getInt("SP_KEY_TOUCH_MODE", 0);
		switchMode(TouchMode.values()[mode]);

		if (Common.isEnableUpdateCursor()) {
			startAsyncTask();
		}

		/*
		 * show hints dialog
		 */
		if (sp.getBoolean("HINTCHECK", true)) {
			boolean bShowDialog = true;
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("bShowHint"))
					bShowDialog = savedInstanceState.getBoolean("bShowHint");
				if (savedInstanceState.containsKey("bShowHintChkbox"))
					bShowHintChkbox = savedInstanceState.getBoolean("bShowHintChkbox");
			}
			if (bShowDialog)
				showHintsDialog(bShowHintChkbox);
		}

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("bShowScrollbar") && savedInstanceState.getBoolean("bShowScrollbar"))
				mControlPanel.getScrollbarPanel().show();
			if (savedInstanceState.containsKey("mScaleChanged")) {
				mControlPanel.setScaleChanged(savedInstanceState.getBoolean("mScaleChanged"));
				mControlPanel.sendScaleStatus();
			}
		}

		mWaitCloseTask.execute(mHandler);

		// The free-mode countdown resumes from a saved "leftTime" when one exists. A restored
		// value already below 59000 ms passes the warning window, so message 201 is never posted.
		if ( Common.isFreeMode() && cdt == null ) {
			long main_timeout = time_timeout;
			if ( savedInstanceState != null && savedInstanceState.containsKey("leftTime") ) {
				main_timeout = savedInstanceState.getLong("leftTime");
			}
			cdt = new CountDownTimer(main_timeout, time_period) {

				@Override
				public void onFinish() {
					mHandler.sendMessage(mHandler.obtainMessage(202));
				}

				@Override
				public void onTick(long millisUntilFinished) {
					time_remaining = millisUntilFinished;
					if ( millisUntilFinished < time_left_hint && millisUntilFinished > time_left_hint - time_period)
						mHandler.sendMessage(mHandler.obtainMessage(201));
				}

			};
			cdt.start();
		}
		// Release key code 9 gets a ten-minute limit ending with result 204, but only when no
		// free-mode countdown was created. Its ticks do nothing.
		if ( 9 == Common.getReleaseKeyCode() && cdt == null ) { // NOOK
			long main_timeout = nook_timeout;
			if ( savedInstanceState != null && savedInstanceState.containsKey("leftTime") ) {
				main_timeout = savedInstanceState.getLong("leftTime");
			}
			cdt = new CountDownTimer(main_timeout, time_period) {

				@Override
				public void onFinish() {
					mHandler.sendMessage(mHandler.obtainMessage(204));
				}

				@Override
				public void onTick(long millisUntilFinished) {
				}

			};
			cdt.start();
		}

	} // END onCreate()

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The positive button finishes with result 203, and the negative button only closes the
		// dialog.
		return new AlertDialog.Builder(DesktopActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.session_quit_title)
				.setMessage(R.string.session_quit_message)
				.setPositiveButton(R.string.session_quit_position_btn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								setResult(203);
								finish();
							}
						})
				.setNegativeButton(R.string.session_quit_negative_btn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// The trackball handler gets the event first, and the framework only sees events it does
		// not consume.
		return mTrackballSupport.onTrackballEvent(event) || super.onTrackballEvent(event);
	}

	@Override
	protected void onDestroy() {

		try {
			// The catch blocks cover views or dialogs that were never created.
			mMainLayout.removeView(mImageCursor);
		} catch (Exception e) {
		}
		super.onDestroy();

		try {
			mHintsDlg.dismiss();
		} catch (Exception e) {
		}
		// Cancelling everything here keeps the timers, the cursor read loop and the forced quit
		// from acting on a destroyed activity. cancel(false) leaves the native wait blocking, but
		// the isCancelled check prevents its finish.
		timer.cancel();
		if (Common.isEnableUpdateCursor()) {
			cancleAsyncTask();
		}
		if ( cdt != null ) {
			cdt.cancel();
		}
		mHandler.removeCallbacks(mForceQuitRunnable);
		mWaitCloseTask.cancel(false);

	}

	@Override
	protected void onPause() {

		super.onPause();
		// Audio stops here and restarts in onResume. A GL surface has to receive the pause and
		// resume calls as well.
		JNILib.nativeAudioStop();
		hideSoftkeyboard();

		if (mRenderType == 1)
			((GLSurfaceView) mSurface).onPause();
		mNeedForceQuit = false;
		mHandler.postDelayed(mForceQuitRunnable, 15000);
	}

	@Override
	protected void onResume() {

		super.onResume();
		JNILib.nativeAudioStart();
		if (mRenderType == 1)
			((GLSurfaceView) mSurface).onResume();

		// Returning within 15 seconds removes the pending forced quit. If the forced quit already
		// ran, the activity finishes.
		mHandler.removeCallbacks(mForceQuitRunnable);
		if (mNeedForceQuit) {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}

	// soft-key-board
	public boolean hideSoftkeyboard(){
		// Returns whether the keyboard was showing, so callers such as onBackPressed can treat the
		// back press as consumed.
		boolean result = mSoftkeyboard.isHotkeyShowing();
		if (result) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mMainLayout.getWindowToken(), 0);
			mSoftkeyboard.hide();
		}
		return result ;
	}

	@Override
	public void onBackPressed() {
		// Back closes the keyboard first, then a shown control panel, and only then asks whether
		// to quit.
		boolean result = hideSoftkeyboard();
		if (!result && mControlPanel.isShown())
			result = mControlPanel.hideControlPanel();
		if (!result)
			showDialog(DIALOG_QUIT_CONFIRM_ID);
	}

	/**
	 * show the {@link GestureHintDialog}.
	 */
	public void showHintsDialog(boolean bChecked) {
		// Each call builds a new dialog and records the checkbox state, which onSaveInstanceState
		// saves and onConfigurationChanged reuses.
		bShowHintChkbox = bChecked;
		try {
			mHintsDlg = new GestureHintDialog(this, bChecked, mTouchMode);
			mHintsDlg.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {

		super.onStart();
		// The receiver is registered here and unregistered in onStop, so a LICENSE_ERROR broadcast
		// only finishes a started activity.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("LICENSE_ERROR");
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onStop() {

		super.onStop();
		// Clearing the flag here affects only a forced quit that ran before the stop. The runnable
		// still pending from onPause sets it again after 15 seconds.
		mNeedForceQuit = false;
		unregisterReceiver(mReceiver);
	}

	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("LICENSE_ERROR"))
			{
				finish();
			}
		}
	};

	private class ReadDataAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		private SessionDataBean scm;

		public ReadDataAsyncTask() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Blocks in native code until cursor data is available, filling scm.
			scm = new SessionDataBean();
			return JNILib.nativeSessionDataRead(scm);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// After a successful read, the hotspot and image are applied and the next read is
			// chained. A size of 0 only re-reads. A false result or an exception ends the loop.
			if (!isCancelled()) {
				try {
					if (result) {
						if (scm.getDataSize() > 0) {
							mHotspotX = scm.getHotspotX();
							mHotspotY = scm.getHotspotY();
							mCursorData = new byte[scm.getDataSize()];
							mCursorDataLength = JNILib.nativeGetDataChannel(
									mCursorData, scm.getDataSize());
							// The first CURSOR_DATA_HEADER_LENGTH bytes are a header and the image
							// starts after them. For example, 1100 bytes returned gives a
							// 1024-byte image at offset 76. A shorter read or an error value
							// leaves the cursor as it is.
							if (mCursorDataLength >= DesktopActivity.CURSOR_DATA_HEADER_LENGTH) {
								Bitmap bm = BitmapFactory.decodeByteArray(mCursorData,
										DesktopActivity.CURSOR_DATA_HEADER_LENGTH,
										mCursorDataLength - DesktopActivity.CURSOR_DATA_HEADER_LENGTH);
								mImageCursor.setImageBitmap(bm);
							}
						}
						mReadDataAsyncTask = new ReadDataAsyncTask().execute();
					}
				} catch (Exception e) {
				}

			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The hint state, the remaining free time and the scrollbar and scale state are saved
		// here, and onCreate restores them.
		super.onSaveInstanceState(outState);
		if(mHintsDlg != null)	{
			outState.putBoolean("bShowHint", mHintsDlg.isShowing());
			outState.putBoolean("bShowHintChkbox", bShowHintChkbox);
		}
		else
			outState.putBoolean("bShowHint", false);

		if ( Common.isFreeMode() ) { //Free Mode
			outState.putLong("leftTime", time_remaining);
		}

		if (mControlPanel.getScrollbarPanel() != null) {
			outState.putBoolean("bShowScrollbar", mControlPanel.getScrollbarPanel().isShown());
			outState.putBoolean("mScaleChanged", mControlPanel.isScaleChanged());
		}
	}

	/**
	 * Toggles the control panel between shown and hidden.
	 */
	public void showControlPanel() {
		if (mControlPanel.isShown())
			mControlPanel.hideControlPanel();
		else
			mControlPanel.showControlPanel();
	}

	/**
	 * Toggles the touch mode. The first switch to trackpad shows the hint dialog once with its
	 * checkbox off, and a preference records that it was shown.
	 */
	public void switchMode() {
		if (mTouchMode == TouchMode.GESTURE_MODE) {
			switchMode(TouchMode.TRACKPAD_MODE);

			// Show hint on 1st time
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			boolean firstLaunchTrackPad = sp.getBoolean("SP_KEY_TRACKPAD_FIRST_LAUNCH", true);
			if (firstLaunchTrackPad) {
				sp.edit().putBoolean("SP_KEY_TRACKPAD_FIRST_LAUNCH", false).commit();
				showHintsDialog(false);
			}
		} else
			switchMode(TouchMode.GESTURE_MODE);
	}

	/**
	 * Native option 6 is set to 0 for gestures and 1 for trackpad. In trackpad mode the zoom area
	 * is padded by the mouse panel height. The chosen mode is saved so that onCreate restores it.
	 */
	public void switchMode(TouchMode mode) {
		switch (mode) {


		case GESTURE_MODE:
			JNILib.nativeSetOption(6, 0);
			mZoomControl.setPadding(0, 0, 0, 0, true);
			mMousePanel.setBottomMargin(0);
			mMousePanel.hide();
			hideCursor();
			mSurface.setOnTouchListener(mTouchSupport);
			break;
		case TRACKPAD_MODE:
			JNILib.nativeSetOption(6, 1);
			mZoomControl.setPadding(0, 0, mMousePanel.getHeight(), 0, false);
			mSurface.setOnTouchListener(mMousePanel.getTrackPadTouchSupport());
			mMousePanel.show();
			showCursor();
			break;
		}
		mTouchMode = mode;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("SP_KEY_TOUCH_MODE", mTouchMode.ordinal()).commit();
		mControlPanel.toggleTrackPadIcon(mode);
		if (Common.isNOOK()) {
			mControlPanel.switchScrollPanel(TouchMode.TRACKPAD_MODE == mode);
		}
	}

	/**
	 * Raises the mouse panel by the control panel height while the control panel is shown, so the
	 * two do not overlap.
	 */
	public void pushMousePanel() {
		if (mMousePanel != null) {
			int extraMargin = 0;
			if (mControlPanel.isShown()) extraMargin = mControlPanel.getHeight();
			mMousePanel.setBottomMargin(extraMargin);
		}
	}

}
