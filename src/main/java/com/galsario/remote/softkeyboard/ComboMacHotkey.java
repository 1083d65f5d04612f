/*
 * Builds a two-row panel of Mac shortcut keys and turns touches on it into keyboard events sent
 * through JNILib, with the Command key sent as KEYCODE_WINDOW. Three EnumMaps, filled by the
 * constructor, hold each key's normal drawable, pressed drawable and key codes. getHotkeyView
 * makes one view per enum value and chooses its listener. Shortcut keys press their codes on touch
 * down and release them on touch up, while BACK, F1_12 and ARROWS only report a bar constant on
 * release to the callback set with setOnTouchCallback.
 */
package com.galsario.remote.softkeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galsario.remote.JNILib;
import com.galsario.remote.R;

import java.util.EnumMap;
import java.util.Timer;
import java.util.TimerTask;

public class ComboMacHotkey extends Hotkey implements IHotkeyDispatch {
	public enum ComHotkey {
		/**
		 * Ordinals serve as view ids and decide the row: CMD_C through BACK (0 to 5) fill the
		 * first row, and CMD_Q through UNDEFINED (6 to 12) fill the second.
		 */
		CMD_C, CMD_V, CMD_X, CMD_Z, CMD_QUOTE, BACK, CMD_Q, CMD_W, OPT_CMD_ESC, ARROWS, F1_12, EJECT, UNDEFINED
	};

	private EnumMap<ComHotkey, Integer> mHotkeyResMap;
	private EnumMap<ComHotkey, Integer> mHotkeyOResMap;
	private EnumMap<ComHotkey, int[]> mHotkeyCodeMap;
    private HotkeySupport.HotkeyTouchCallback mTouchCallback;
	private Context mContext;

	public ComboMacHotkey(Context ctx) {
		super(ctx);
		mContext = ctx;
		initHotkey();
	}

	private void initHotkey() {
		mHotkeyResMap = new EnumMap<ComboMacHotkey.ComHotkey, Integer>(ComHotkey.class);
		mHotkeyOResMap = new EnumMap<ComboMacHotkey.ComHotkey, Integer>(ComHotkey.class);
		mHotkeyCodeMap = new EnumMap<ComboMacHotkey.ComHotkey, int[]>(ComHotkey.class);
		mHotkeyResMap.put(ComHotkey.CMD_C, R.drawable.cmd_c);
		mHotkeyOResMap.put(ComHotkey.CMD_C, R.drawable.cmd_c_o);
		// Each code array lists the modifier first, and the listener presses and releases in this
		// same order.
		mHotkeyCodeMap.put(ComHotkey.CMD_C, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_C });

		mHotkeyResMap.put(ComHotkey.CMD_V, R.drawable.cmd_v);
		mHotkeyOResMap.put(ComHotkey.CMD_V, R.drawable.cmd_v_o);
		mHotkeyCodeMap.put(ComHotkey.CMD_V, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_V });

		mHotkeyResMap.put(ComHotkey.CMD_X, R.drawable.cmd_x);
		mHotkeyOResMap.put(ComHotkey.CMD_X, R.drawable.cmd_x_o);
		mHotkeyCodeMap.put(ComHotkey.CMD_X, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_X });

		mHotkeyResMap.put(ComHotkey.CMD_Z, R.drawable.cmd_z);
		mHotkeyOResMap.put(ComHotkey.CMD_Z, R.drawable.cmd_z_o);
		mHotkeyCodeMap.put(ComHotkey.CMD_Z, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_Z });

		mHotkeyResMap.put(ComHotkey.CMD_QUOTE, R.drawable.cmd_grave);
		mHotkeyOResMap.put(ComHotkey.CMD_QUOTE, R.drawable.cmd_grave_o);
		// CMD_QUOTE sends the grave key, matching its cmd_grave drawables.
		mHotkeyCodeMap.put(ComHotkey.CMD_QUOTE, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_GRAVE });

		mHotkeyResMap.put(ComHotkey.BACK, R.drawable.back);
		mHotkeyOResMap.put(ComHotkey.BACK, R.drawable.back_o);

		mHotkeyResMap.put(ComHotkey.CMD_Q, R.drawable.cmd_q);
		mHotkeyOResMap.put(ComHotkey.CMD_Q, R.drawable.cmd_q_o);
		mHotkeyCodeMap.put(ComHotkey.CMD_Q, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_Q });

		mHotkeyResMap.put(ComHotkey.CMD_W, R.drawable.cmd_w);
		mHotkeyOResMap.put(ComHotkey.CMD_W, R.drawable.cmd_w_o);
		mHotkeyCodeMap.put(ComHotkey.CMD_W, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_W });

		mHotkeyResMap.put(ComHotkey.OPT_CMD_ESC, R.drawable.opt_cmd_esc);
		mHotkeyOResMap.put(ComHotkey.OPT_CMD_ESC, R.drawable.opt_cmd_esc_o);
		mHotkeyCodeMap.put(ComHotkey.OPT_CMD_ESC, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ESCAPE });

		mHotkeyResMap.put(ComHotkey.EJECT, R.drawable.eject);
		mHotkeyOResMap.put(ComHotkey.EJECT, R.drawable.eject_o);
		mHotkeyCodeMap.put(ComHotkey.EJECT, new int[] { KeyEvent.KEYCODE_F12 });

		mHotkeyResMap.put(ComHotkey.ARROWS, R.drawable.arrows);
		// ARROWS, BACK and F1_12 have drawables but no codes, since their listener only reports a
		// bar constant.
		mHotkeyOResMap.put(ComHotkey.ARROWS, R.drawable.arrows_o);

		mHotkeyResMap.put(ComHotkey.F1_12, R.drawable.f1_12);
		mHotkeyOResMap.put(ComHotkey.F1_12, R.drawable.f1_12_o);

		// UNDEFINED has only a normal drawable, as it is drawn invisible and gets no listener.
		mHotkeyResMap.put(ComHotkey.UNDEFINED, R.drawable.back);
	}

	@Override
	public View getHotkeyView(Configuration cfg) {
		LinearLayout rootView = new LinearLayout(mContext);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setBackgroundColor(mContext.getResources().getColor(R.color.black));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		float scaleRatio = 1.7f;

		// Any orientation other than portrait uses 2.8 instead of 1.7.
		if (cfg.orientation != Configuration.ORIENTATION_PORTRAIT) {
			scaleRatio = 2.8f;
		}

		LinearLayout l = new LinearLayout(mContext);
		LinearLayout l2 = new LinearLayout(mContext);

		for (ComHotkey hotkeyIndex : ComHotkey.values()) {
			// The ordinal becomes the view id, which both listeners turn back into a ComHotkey
			// through values(), so the two must stay equal.
			ImageView hotkey = (ImageView) makeHotkeyViewFor9Drawable(hotkeyIndex.ordinal(), mHotkeyResMap.get(hotkeyIndex), scaleRatio);

			if (hotkeyIndex == ComHotkey.BACK || hotkeyIndex == ComHotkey.F1_12 || hotkeyIndex == ComHotkey.ARROWS) {
				hotkey.setOnTouchListener(mComboTouchListener);
			} else {
				if (hotkeyIndex == ComHotkey.EJECT) {
					// GONE drops EJECT from the layout while UNDEFINED stays INVISIBLE and keeps
					// its space, so the second row shows six cells (CMD_Q, CMD_W, OPT_CMD_ESC,
					// ARROWS, F1_12 and the blank) against the six of the first row.
					hotkey.setVisibility(View.GONE);
				} else if (hotkeyIndex == ComHotkey.UNDEFINED) {
					hotkey.setVisibility(View.INVISIBLE);
				} else
					hotkey.setOnTouchListener(mHotkeyClickListener);
			}
			if (hotkeyIndex.ordinal() <= ComHotkey.BACK.ordinal()) {
				l.addView(hotkey, params);
			} else {
				l2.addView(hotkey, params);
			}
		}

		rootView.addView(l);
		rootView.addView(l2);
		return rootView;
	}

	/**
	 * Holds the Timer started when EJECT is pressed, so the release branch can cancel it.
	 */
	private Timer timer;

	private View.OnTouchListener mHotkeyClickListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int index = v.getId();
			ComHotkey hotkeyIndex = ComHotkey.values()[index];
			int[] keycode = mHotkeyCodeMap.get(hotkeyIndex);

			int i;

			// Returning true below consumes ACTION_DOWN, which is what delivers the later
			// ACTION_UP here; other actions such as ACTION_MOVE are ignored.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					invalidate(v, mHotkeyOResMap.get(hotkeyIndex));
					if (hotkeyIndex == ComHotkey.OPT_CMD_ESC) {
						// dedicated event instead of sending the key codes
						JNILib.nativeSendKeyboardEvent(66, 1);
					} else if (hotkeyIndex == ComHotkey.EJECT) {
						timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								for (int j = 0; j < 2000; j++) {
									JNILib.nativeSendKeyboardEvent(1, KeyEvent.KEYCODE_F12);
								}
							}
						},0);

					} else {
						// Sends 1 per code in array order, so for CMD_C the Command key goes down
						// before C.
						for (i = 0; i < keycode.length; ++i) {
							JNILib.nativeSendKeyboardEvent(1, keycode[i]);
						}
					}
				}
				break;

				case MotionEvent.ACTION_UP: {
					invalidate(v, mHotkeyResMap.get(hotkeyIndex));
					// OPT_CMD_ESC sent a single dedicated event on press and sends nothing on
					// release; every other key sends 2 per code in the press order.
					if (hotkeyIndex != ComHotkey.OPT_CMD_ESC) {
						if (hotkeyIndex == ComHotkey.EJECT) {
							// cancel stops the timer from starting new runs, though a run already
							// under way finishes; a single F12 release then follows.
							timer.cancel();
							JNILib.nativeSendKeyboardEvent(2, KeyEvent.KEYCODE_F12);
						} else {
							for (i = 0; i < keycode.length; ++i) {
								JNILib.nativeSendKeyboardEvent(2, keycode[i]);
							}
						}
					}
				}
				break;
			}

			return true;
		}
	};

	@Override
	public void releaseHotkey(boolean resetUI) {
		
	}

    private View.OnTouchListener mComboTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int index = view.getId();
            ComHotkey hotkeyIndex = ComHotkey.values()[index];
            // COMMON_BAR for BACK, F1_12_BAR for F1_12 and DIRECTION_BAR for ARROWS; any other key
            // falls back to COMMON_BAR.
            int dispatch = HotkeySupport.COMMON_BAR;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the pressed image is shown on touch down; the bar choice waits for
                    // ACTION_UP.
                    invalidate(view, mHotkeyOResMap.get(hotkeyIndex));
                    break;
                case MotionEvent.ACTION_UP:
                    invalidate(view, mHotkeyResMap.get(hotkeyIndex));

                    if (index == ComHotkey.BACK.ordinal()) {
                        dispatch = HotkeySupport.COMMON_BAR;
                    } else if (index == ComHotkey.F1_12.ordinal()) {
                        dispatch = HotkeySupport.F1_12_BAR;
                    } else if (index == ComHotkey.ARROWS.ordinal()) {
                        dispatch = HotkeySupport.DIRECTION_BAR;
                    }

                    // setOnTouchCallback must have been called before BACK, F1_12 or ARROWS is
                    // released, as mTouchCallback is used without a null check.
                    mTouchCallback.dispatchTouchEvent(dispatch);
                    break;

            }

            return true;
        }

    };

    /**
     * Register on touch callback
     * @param callback
     */
    public void setOnTouchCallback(HotkeySupport.HotkeyTouchCallback callback) {
        mTouchCallback = callback;
    }
}
