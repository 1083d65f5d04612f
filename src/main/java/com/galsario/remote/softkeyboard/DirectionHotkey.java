/*
 * Builds a row of four arrow keys plus a BACK key and turns touches on it into keyboard events
 * sent through JNILib. initHotkey fills EnumMaps keyed by DtHotkey with the normal image, the
 * pressed image and the D-pad key code of each arrow; BACK has images but no code. getHotkeyView
 * makes one ImageView per key, passing the enum ordinal as its id, and the listeners read the id
 * back as the key. The release and touch callbacks come from outside and must be set before the
 * first touch.
 */
package com.galsario.remote.softkeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galsario.remote.JNILib;
import com.galsario.remote.R;

import java.util.EnumMap;

public class DirectionHotkey extends Hotkey implements IHotkeyDispatch {
    /**
     * The listeners index values() by view id, so view ids are these ordinals (LEFT 0 to BACK 4)
     * and the order must stay in step.
     */
    public enum DtHotkey {
        LEFT,
        RIGHT,
        UP,
        DOWN,
        BACK
    }

    private EnumMap<DtHotkey, Integer> mHotkeyResMap;
    private EnumMap<DtHotkey, Integer> mHotkeyOResMap;
    private EnumMap<DtHotkey, Integer> mHotkeyCodeMap;
    private Context mContext;
    /**
     * Run on each arrow touch down, after that arrow's event 1 has been sent.
     */
    private HotkeySupport.ReleaseHotkeyCallback mReleaseCallback;
    private HotkeySupport.HotkeyTouchCallback mTouchCallback;

    public DirectionHotkey(Context context) {
        super(context);
        this.mContext = context;
        this.initHotkey();
    }

    private void initHotkey() {
        mHotkeyResMap = new EnumMap<DtHotkey, Integer>(DtHotkey.class);
        mHotkeyOResMap = new EnumMap<DtHotkey, Integer>(DtHotkey.class);
        mHotkeyCodeMap = new EnumMap<DtHotkey, Integer>(DtHotkey.class);
        mHotkeyResMap.put(DtHotkey.LEFT, R.drawable.left);
        mHotkeyOResMap.put(DtHotkey.LEFT, R.drawable.left_o);
        mHotkeyCodeMap.put(DtHotkey.LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        mHotkeyResMap.put(DtHotkey.RIGHT, R.drawable.right);
        mHotkeyOResMap.put(DtHotkey.RIGHT, R.drawable.right_o);
        mHotkeyCodeMap.put(DtHotkey.RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        mHotkeyResMap.put(DtHotkey.UP, R.drawable.up);
        mHotkeyOResMap.put(DtHotkey.UP, R.drawable.up_o);
        mHotkeyCodeMap.put(DtHotkey.UP, KeyEvent.KEYCODE_DPAD_UP);
        mHotkeyResMap.put(DtHotkey.DOWN, R.drawable.down);
        mHotkeyOResMap.put(DtHotkey.DOWN, R.drawable.down_o);
        mHotkeyCodeMap.put(DtHotkey.DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        mHotkeyResMap.put(DtHotkey.BACK, R.drawable.back);
        mHotkeyOResMap.put(DtHotkey.BACK, R.drawable.back_o);
    }

    /**
     * Each arrow sends event 1 on touch down and event 2 on lift for the same code, showing the
     * pressed image in between.
     */
    private View.OnTouchListener mHotkeyClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int id = view.getId();
            DtHotkey hotkey = DtHotkey.values()[id];
            // The code is unboxed here, so BACK, which has none, must stay on the other listener.
            final int code = mHotkeyCodeMap.get(hotkey);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    invalidate(view, mHotkeyOResMap.get(hotkey));
                    JNILib.nativeSendKeyboardEvent(1, code);
                    // Called only after the key event has gone out, so whatever it releases was
                    // still in effect for that arrow; a null callback throws here.
                    mReleaseCallback.release();
                    break;
                case MotionEvent.ACTION_UP:
                    invalidate(view, mHotkeyResMap.get(hotkey));
                    JNILib.nativeSendKeyboardEvent(2, code);
                    break;
            }
            return true;
        }
    };
    /**
     * Used only by BACK. On lift it reports MORE_BAR to the touch callback, which must be set first.
     */
    private View.OnTouchListener mDirTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int id = view.getId();
            DtHotkey hotkey = DtHotkey.values()[id];
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    invalidate(view, mHotkeyOResMap.get(hotkey));
                    break;
                case MotionEvent.ACTION_UP:
                    invalidate(view, mHotkeyResMap.get(hotkey));
                    if (id == DtHotkey.BACK.ordinal()) {
                    }
                    mTouchCallback.dispatchTouchEvent(HotkeySupport.MORE_BAR);
                    break;
            }
            return true;
        }
    };

    @Override
    public View getHotkeyView(Configuration configuration) {
        LinearLayout bottomLayout = new LinearLayout(this.mContext);
        bottomLayout.setBackgroundColor(mContext.getResources().getColor(R.color.black));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        // Width ratio is 1.7 in portrait and 2.8 in landscape, larger than the common bar's 1 and
        // 1.3; this row has five keys against nine there.
        float wrate = 1;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            wrate = 1.7f;
        } else {
            wrate = 2.8f;
        }
        // Every key has an image, so all five get a view.
        for (DtHotkey hotkey : DtHotkey.values()) {
            ImageView imageView = (ImageView) makeHotkeyViewFor9Drawable(hotkey.ordinal(), mHotkeyResMap.get(hotkey), wrate);
            if (hotkey == DtHotkey.BACK) {
                imageView.setOnTouchListener(mDirTouchListener);
            } else {
                imageView.setOnTouchListener(mHotkeyClickListener);
            }
            bottomLayout.addView(imageView, layoutParams);
        }
        return bottomLayout;
    }

    /**
     * Nothing latches here: each arrow sends both its events within one touch, so there is nothing
     * to release.
     */
    @Override
    public void releaseHotkey(boolean invalidate) {

    }

    public void setOnReleaseCallback(HotkeySupport.ReleaseHotkeyCallback callback) {
        mReleaseCallback = callback;
    }

    public void setOnTouchCallback(HotkeySupport.HotkeyTouchCallback callback) {
        mTouchCallback = callback;
    }
}
