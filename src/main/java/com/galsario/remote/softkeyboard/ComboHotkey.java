/*
 * Builds a two-row panel of PC shortcut keys and turns touches on it into keyboard events sent
 * through JNILib. Three EnumMaps, filled once by the constructor, give each key its normal
 * drawable, its pressed drawable and the key codes it sends. getHotkeyView creates one view per
 * enum value and picks its listener. Shortcut keys press their codes on touch down and release
 * them on touch up, while BACK and F1_12 only report a bar constant to the callback registered
 * with setOnTouchCallback.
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

public class ComboHotkey extends Hotkey implements IHotkeyDispatch {
	public enum ComHotkey {
		/**
		 * Ordinals matter: they become the view ids, decide the row (up to BACK on the first, the
		 * rest on the second), and are turned back into keys with values() in the listeners.
		 */
		CTRL_C, CTRL_V, CTRL_X, ALT_F4, WIN_D, CTRL_ALT_DEL, BACK, LEFT, RIGHT, UP, DOWN, F1_12, UNDEFINED1, UNDEFINED2
	};

	private EnumMap<ComHotkey, Integer> mHotkeyResMap;
	/**
	 * Drawable shown while a key is held; the UNDEFINED entries have none because they never
	 * receive touches.
	 */
	private EnumMap<ComHotkey, Integer> mHotkeyOResMap;
	/**
	 * Key codes in the order they are pressed and released; BACK, F1_12 and the UNDEFINED entries
	 * have none because mHotkeyClickListener is never attached to them.
	 */
	private EnumMap<ComHotkey, int[]> mHotkeyCodeMap;
	private HotkeySupport.HotkeyTouchCallback mTouchCallback;
	private Context mContext;

	public ComboHotkey(Context ctx) {
		super(ctx);
		mContext = ctx;
		initHotkey();
	}

	private void initHotkey() {
		mHotkeyResMap = new EnumMap<ComboHotkey.ComHotkey, Integer>(ComHotkey.class);
		mHotkeyOResMap = new EnumMap<ComboHotkey.ComHotkey, Integer>(ComHotkey.class);
		mHotkeyCodeMap = new EnumMap<ComboHotkey.ComHotkey, int[]>(ComHotkey.class);

		mHotkeyResMap.put(ComHotkey.CTRL_C, R.drawable.ctrl_c);
		mHotkeyOResMap.put(ComHotkey.CTRL_C, R.drawable.ctrl_c_o);
		mHotkeyCodeMap.put(ComHotkey.CTRL_C, new int[] { KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_C });

		mHotkeyResMap.put(ComHotkey.CTRL_V, R.drawable.ctrl_v);
		mHotkeyOResMap.put(ComHotkey.CTRL_V, R.drawable.ctrl_v_o);
		mHotkeyCodeMap.put(ComHotkey.CTRL_V, new int[] { KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_V });

		mHotkeyResMap.put(ComHotkey.CTRL_X, R.drawable.ctrl_x);
		mHotkeyOResMap.put(ComHotkey.CTRL_X, R.drawable.ctrl_x_o);
		mHotkeyCodeMap.put(ComHotkey.CTRL_X, new int[] { KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_X });

		mHotkeyResMap.put(ComHotkey.ALT_F4, R.drawable.alt_f4);
		mHotkeyOResMap.put(ComHotkey.ALT_F4, R.drawable.alt_f4_o);
		mHotkeyCodeMap.put(ComHotkey.ALT_F4, new int[] { KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_F4 });

		mHotkeyResMap.put(ComHotkey.WIN_D, R.drawable.win_d);
		mHotkeyOResMap.put(ComHotkey.WIN_D, R.drawable.win_d_o);
		mHotkeyCodeMap.put(ComHotkey.WIN_D, new int[] { KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_D });

		mHotkeyResMap.put(ComHotkey.CTRL_ALT_DEL, R.drawable.ctrl_alt_del);
		mHotkeyOResMap.put(ComHotkey.CTRL_ALT_DEL, R.drawable.ctrl_alt_del_o);
		mHotkeyCodeMap.put(ComHotkey.CTRL_ALT_DEL, new int[] { KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_ALT_RIGHT, KeyEvent.KEYCODE_FORWARD_DEL });

		mHotkeyResMap.put(ComHotkey.BACK, R.drawable.back);
		mHotkeyOResMap.put(ComHotkey.BACK, R.drawable.back_o);

		mHotkeyResMap.put(ComHotkey.LEFT, R.drawable.left);
		mHotkeyOResMap.put(ComHotkey.LEFT, R.drawable.left_o);
		mHotkeyCodeMap.put(ComHotkey.LEFT, new int[] { KeyEvent.KEYCODE_DPAD_LEFT });

		mHotkeyResMap.put(ComHotkey.RIGHT, R.drawable.right);
		mHotkeyOResMap.put(ComHotkey.RIGHT, R.drawable.right_o);
		mHotkeyCodeMap.put(ComHotkey.RIGHT, new int[] { KeyEvent.KEYCODE_DPAD_RIGHT });

		mHotkeyResMap.put(ComHotkey.UP, R.drawable.up);
		mHotkeyOResMap.put(ComHotkey.UP, R.drawable.up_o);
		mHotkeyCodeMap.put(ComHotkey.UP, new int[] { KeyEvent.KEYCODE_DPAD_UP });

		mHotkeyResMap.put(ComHotkey.DOWN, R.drawable.down);
		mHotkeyOResMap.put(ComHotkey.DOWN, R.drawable.down_o);
		mHotkeyCodeMap.put(ComHotkey.DOWN, new int[] { KeyEvent.KEYCODE_DPAD_DOWN });

		mHotkeyResMap.put(ComHotkey.F1_12, R.drawable.f1_12);
		mHotkeyOResMap.put(ComHotkey.F1_12, R.drawable.f1_12_o);

		mHotkeyResMap.put(ComHotkey.UNDEFINED1, R.drawable.ctrl_alt_del);
		mHotkeyResMap.put(ComHotkey.UNDEFINED2, R.drawable.back);

	}

	@Override
	public View getHotkeyView(Configuration cfg) {
		LinearLayout rootView = new LinearLayout(mContext);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setBackgroundColor(mContext.getResources().getColor(R.color.black));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		// Landscape or any other non-portrait orientation gets the larger 2.8 scale passed to
		// makeHotkeyViewFor9Drawable.
		float scaleRatio = 1.7f;

		if (cfg.orientation != Configuration.ORIENTATION_PORTRAIT) {
			scaleRatio = 2.8f;
		}

		LinearLayout l = new LinearLayout(mContext);
		LinearLayout l2 = new LinearLayout(mContext);

		for (ComHotkey hotkeyIndex : ComHotkey.values()) {
			// The ordinal is passed as the view id; both listeners read v.getId() back as an index
			// into ComHotkey.values(), so the two must stay equal.
			ImageView hotkey = (ImageView) makeHotkeyViewFor9Drawable(hotkeyIndex.ordinal(), mHotkeyResMap.get(hotkeyIndex), scaleRatio);

			if (hotkeyIndex == ComHotkey.BACK || hotkeyIndex == ComHotkey.F1_12) {
				hotkey.setOnTouchListener(mComboTouchListener);
			} else {
				if (hotkeyIndex == ComHotkey.UNDEFINED1 || hotkeyIndex == ComHotkey.UNDEFINED2) {
					// INVISIBLE still takes its weighted share of the row, so the second row keeps
					// seven cells (LEFT, RIGHT, UP, DOWN, F1_12 and the two placeholders),
					// matching CTRL_C through BACK on the first.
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

	private View.OnTouchListener mHotkeyClickListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int index = v.getId();
			ComHotkey hotkeyIndex = ComHotkey.values()[index];
			int[] keycode = mHotkeyCodeMap.get(hotkeyIndex);

			int i;

			// Returning true below consumes ACTION_DOWN, which is what lets this listener receive
			// the matching ACTION_UP; other actions such as ACTION_MOVE change nothing.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					invalidate(v, mHotkeyOResMap.get(hotkeyIndex));
					if (hotkeyIndex == ComHotkey.CTRL_ALT_DEL) {
						// dedicated event instead of sending the key codes
						JNILib.nativeSendKeyboardEvent(66, 1);
					} else {
						// Sends 1 with each code in array order, so for CTRL_C the left Ctrl press
						// goes out before C.
						for (i = 0; i < keycode.length; ++i) {
							JNILib.nativeSendKeyboardEvent(1, keycode[i]);
						}
					}
				}

				break;

				case MotionEvent.ACTION_UP: {
					invalidate(v, mHotkeyResMap.get(hotkeyIndex));
					if (hotkeyIndex != ComHotkey.CTRL_ALT_DEL) {
						// Releases send 2 in the same order as the presses, not the reverse;
						// CTRL_ALT_DEL sent no per-key press, so it sends nothing here.
						for (i = 0; i < keycode.length; ++i) {
							JNILib.nativeSendKeyboardEvent(2, keycode[i]);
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
            // COMMON_BAR for BACK and F1_12_BAR for F1_12; any other key falls back to COMMON_BAR.
            int dispatch = HotkeySupport.COMMON_BAR;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the image changes on press; the bar switch waits until the finger
                    // lifts.
                    invalidate(view, mHotkeyOResMap.get(hotkeyIndex));
                    break;
                case MotionEvent.ACTION_UP:
                    invalidate(view, mHotkeyResMap.get(hotkeyIndex));

                    if (index == ComHotkey.BACK.ordinal()) {
                        dispatch = HotkeySupport.COMMON_BAR;
                    } else if (index == ComHotkey.F1_12.ordinal()) {
                        dispatch = HotkeySupport.F1_12_BAR;
                    }

                    // A callback must have been registered through setOnTouchCallback before BACK
                    // or F1_12 is released, since it is called without a null check.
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
