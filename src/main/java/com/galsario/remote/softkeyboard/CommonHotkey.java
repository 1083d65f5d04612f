/*
 * Builds the bottom bar of modifier and editing keys for a remote keyboard and turns touches on it
 * into keyboard events sent through JNILib. The constructor picks a Mac set (server type 3, with
 * OPT) or a Windows set (with ALT). It fills EnumMaps keyed by CommHotkey with the normal image,
 * the pressed image, the Android key code and a latch state for each key that can be held.
 * getHotkeyView creates one ImageView per key that has an image, passing the enum ordinal as the
 * view id, and the two touch listeners read that id back as the key. A latched modifier stays held
 * until it is tapped again, ESC, TAB or DEL is pressed, or releaseHotkey runs.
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
import java.util.Set;

public class CommonHotkey extends Hotkey implements IHotkeyDispatch {
    /**
     * Ordinal order matters: the code tests ranges SHIFT..ALT (0 to 4, latching), ESC..DEL (5 to
     * 7, key-up on lift) and MORE..KEYBOARD (8 to 9, bar controls), and uses the ordinal as the
     * view id, so inserting or reordering constants changes how keys behave.
     */
    public enum CommHotkey {
        SHIFT,
        CTRL,
        OPT,//option
        CMD,//command
        ALT,
        ESC,
        TAB,
        DEL,
        MORE,
        KEYBOARD
    }

    /**
     * Normal image per key; a key with no entry gets no view, so the Mac bar has no ALT and the
     * Windows bar has no OPT.
     */
    private EnumMap<CommHotkey, Integer> mHotkeyResMap;
    /**
     * Image shown while a key is touched or latched.
     */
    private EnumMap<CommHotkey, Integer> mHotkeyOResMap;
    /**
     * Android key code per key; MORE and KEYBOARD have none.
     */
    private EnumMap<CommHotkey, Integer> mHotkeyCodeMap;
    /**
     * Latch state, present only for keys put in by the init method; reading a missing key unboxes
     * null and throws.
     */
    private EnumMap<CommHotkey, Boolean> mHotkeyStatus;
    /**
     * Views of the latching keys (SHIFT to ALT) from the latest getHotkeyView call, used by
     * releaseHotkey to reset their images; null until that call.
     */
    private EnumMap<CommHotkey, View> mHotkeyViewMap;
    private int mServerType = 5;
    private Context mContext;
    private HotkeySupport.HotkeyTouchCallback mTouchCallback;
    /**
     * Set true when a modifier latches, false when one unlatches or releaseHotkey(boolean) runs.
     */
    private boolean isPressed;

    public CommonHotkey(Context context, int serverType) {
        super(context);
        this.mContext = context;
        this.initHotkey(serverType);
    }

    /**
     * The stored type is read again at touch time by the DEL and TAB branches.
     */
    private void initHotkey(int serverType) {
        mServerType = serverType;
        // server type 3 is a Mac server
        if (3 == serverType)
            this.initMacHotkey();
        else
            this.initWinHotkey();
    }

    /**
     * The Mac layout has OPT but no ALT. OPT gets KEYCODE_ALT_LEFT, the same code ALT gets in the
     * Windows layout.
     */
    private void initMacHotkey() {
        mHotkeyResMap = new EnumMap<CommHotkey, Integer>(CommHotkey.class);
        mHotkeyOResMap = new EnumMap<CommHotkey, Integer>(CommHotkey.class);
        mHotkeyCodeMap = new EnumMap<CommHotkey, Integer>(CommHotkey.class);
        mHotkeyStatus = new EnumMap<CommHotkey, Boolean>(CommHotkey.class);
        mHotkeyResMap.put(CommHotkey.SHIFT, R.drawable.shift_mac);
        mHotkeyOResMap.put(CommHotkey.SHIFT, R.drawable.shift_mac_o);
        mHotkeyCodeMap.put(CommHotkey.SHIFT, KeyEvent.KEYCODE_SHIFT_LEFT);
        mHotkeyStatus.put(CommHotkey.SHIFT, false);
        mHotkeyResMap.put(CommHotkey.CTRL, R.drawable.ctrl_mac);
        mHotkeyOResMap.put(CommHotkey.CTRL, R.drawable.ctrl_mac_o);
        mHotkeyCodeMap.put(CommHotkey.CTRL, KeyEvent.KEYCODE_CTRL_LEFT);
        mHotkeyStatus.put(CommHotkey.CTRL, false);
        mHotkeyResMap.put(CommHotkey.OPT, R.drawable.opt_mac);
        mHotkeyOResMap.put(CommHotkey.OPT, R.drawable.opt_mac_o);
        mHotkeyCodeMap.put(CommHotkey.OPT, KeyEvent.KEYCODE_ALT_LEFT);
        mHotkeyStatus.put(CommHotkey.OPT, false);
        mHotkeyResMap.put(CommHotkey.CMD, R.drawable.cmd_mac);
        mHotkeyOResMap.put(CommHotkey.CMD, R.drawable.cmd_mac_o);
        mHotkeyCodeMap.put(CommHotkey.CMD, KeyEvent.KEYCODE_WINDOW);
        mHotkeyStatus.put(CommHotkey.CMD, false);
        mHotkeyResMap.put(CommHotkey.TAB, R.drawable.tab_mac);
        mHotkeyOResMap.put(CommHotkey.TAB, R.drawable.tab_mac_o);
        mHotkeyCodeMap.put(CommHotkey.TAB, KeyEvent.KEYCODE_TAB);
        mHotkeyStatus.put(CommHotkey.TAB, false);
        mHotkeyResMap.put(CommHotkey.ESC, R.drawable.esc_mac);
        mHotkeyOResMap.put(CommHotkey.ESC, R.drawable.esc_mac_o);
        mHotkeyCodeMap.put(CommHotkey.ESC, KeyEvent.KEYCODE_ESCAPE);
        // ESC and DEL get no latch entry, so releaseHotkey never sends anything for them; MORE and
        // KEYBOARD get images only.
        mHotkeyResMap.put(CommHotkey.DEL, R.drawable.del_mac);
        mHotkeyOResMap.put(CommHotkey.DEL, R.drawable.del_mac_o);
        mHotkeyCodeMap.put(CommHotkey.DEL, KeyEvent.KEYCODE_FORWARD_DEL);
        mHotkeyResMap.put(CommHotkey.MORE, R.drawable.more_mac);
        mHotkeyOResMap.put(CommHotkey.MORE, R.drawable.more_mac_o);
        mHotkeyResMap.put(CommHotkey.KEYBOARD, R.drawable.keyboard);
        mHotkeyOResMap.put(CommHotkey.KEYBOARD, R.drawable.keyboard_o);
    }

    /**
     * Same shape as the Mac set, with ALT in place of OPT and Windows images; CMD still sends
     * KEYCODE_WINDOW.
     */
    private void initWinHotkey() {
        mHotkeyResMap = new EnumMap<CommHotkey, Integer>(CommHotkey.class);
        mHotkeyOResMap = new EnumMap<CommHotkey, Integer>(CommHotkey.class);
        mHotkeyCodeMap = new EnumMap<CommHotkey, Integer>(CommHotkey.class);
        mHotkeyStatus = new EnumMap<CommHotkey, Boolean>(CommHotkey.class);
        mHotkeyResMap.put(CommHotkey.SHIFT, R.drawable.shift);
        mHotkeyOResMap.put(CommHotkey.SHIFT, R.drawable.shift_o);
        mHotkeyCodeMap.put(CommHotkey.SHIFT, KeyEvent.KEYCODE_SHIFT_LEFT);
        mHotkeyStatus.put(CommHotkey.SHIFT, false);
        mHotkeyResMap.put(CommHotkey.CTRL, R.drawable.ctrl);
        mHotkeyOResMap.put(CommHotkey.CTRL, R.drawable.ctrl_o);
        mHotkeyCodeMap.put(CommHotkey.CTRL, KeyEvent.KEYCODE_CTRL_LEFT);
        mHotkeyStatus.put(CommHotkey.CTRL, false);
        mHotkeyResMap.put(CommHotkey.CMD, R.drawable.windows);
        mHotkeyOResMap.put(CommHotkey.CMD, R.drawable.windows_o);
        mHotkeyCodeMap.put(CommHotkey.CMD, KeyEvent.KEYCODE_WINDOW);
        mHotkeyStatus.put(CommHotkey.CMD, false);
        mHotkeyResMap.put(CommHotkey.ALT, R.drawable.alt);
        mHotkeyOResMap.put(CommHotkey.ALT, R.drawable.alt_o);
        mHotkeyCodeMap.put(CommHotkey.ALT, KeyEvent.KEYCODE_ALT_LEFT);
        mHotkeyStatus.put(CommHotkey.ALT, false);
        mHotkeyResMap.put(CommHotkey.ESC, R.drawable.esc);
        mHotkeyOResMap.put(CommHotkey.ESC, R.drawable.esc_o);
        mHotkeyCodeMap.put(CommHotkey.ESC, KeyEvent.KEYCODE_ESCAPE);
        mHotkeyResMap.put(CommHotkey.TAB, R.drawable.tab);
        mHotkeyOResMap.put(CommHotkey.TAB, R.drawable.tab_o);
        mHotkeyCodeMap.put(CommHotkey.TAB, KeyEvent.KEYCODE_TAB);
        mHotkeyStatus.put(CommHotkey.TAB, false);
        mHotkeyResMap.put(CommHotkey.DEL, R.drawable.del);
        mHotkeyOResMap.put(CommHotkey.DEL, R.drawable.del_o);
        mHotkeyCodeMap.put(CommHotkey.DEL, KeyEvent.KEYCODE_FORWARD_DEL);
        mHotkeyResMap.put(CommHotkey.MORE, R.drawable.more);
        mHotkeyOResMap.put(CommHotkey.MORE, R.drawable.more_o);
        mHotkeyResMap.put(CommHotkey.KEYBOARD, R.drawable.keyboard);
        mHotkeyOResMap.put(CommHotkey.KEYBOARD, R.drawable.keyboard_o);
    }

    /**
     * Serves every key except MORE and KEYBOARD; the key code is unboxed before the switch, so a
     * key without a code entry would throw here.
     */
    private View.OnTouchListener mHotkeyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int id = view.getId();
            // The view id is taken as an ordinal, e.g. id 4 gives ALT; it must match the ordinal
            // passed when the view was made.
            final CommHotkey hotkey = CommHotkey.values()[id];
            final int code = mHotkeyCodeMap.get(hotkey);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // SHIFT to ALT latch: each touch down flips the state, so the first tap shows
                    // the pressed image and sends event 1, and the second shows the normal image
                    // and sends event 2.
                    if ((id >= CommHotkey.SHIFT.ordinal()) && (id <= CommHotkey.ALT.ordinal())) {
                        boolean pressed = mHotkeyStatus.get(hotkey) ? false : true;
                        mHotkeyStatus.put(hotkey, pressed);
                        if (pressed) {
                            invalidate(view, mHotkeyOResMap.get(hotkey));
                            JNILib.nativeSendKeyboardEvent(1, code);
                            isPressed = true;
                        } else {
                            invalidate(view, mHotkeyResMap.get(hotkey));
                            JNILib.nativeSendKeyboardEvent(2, code);
                            isPressed = false;
                        }
                    } else if (hotkey == CommHotkey.DEL) {
                        // The server type is tested before each map read because the Windows map
                        // has no OPT and the Mac map no ALT, and unboxing the missing entry would
                        // throw. In the combined case DEL is not highlighted.
                        if (((3 != mServerType) && mHotkeyStatus.get(CommHotkey.CTRL) && mHotkeyStatus.get(CommHotkey.ALT))
                                || ((3 == mServerType) && mHotkeyStatus.get(CommHotkey.CTRL) && mHotkeyStatus.get(CommHotkey.OPT))) {
                            // Ctrl + Alt (Ctrl + Opt on Mac) + Del is sent as a single event
                            JNILib.nativeSendKeyboardEvent(66, 1);
                        } else {
                            invalidate(view, mHotkeyOResMap.get(hotkey));
                            JNILib.nativeSendKeyboardEvent(1, code);
                        }
                        // Latched modifiers are released only after the key is sent, so they are
                        // still down on the host when DEL goes down; e.g. Ctrl latched then DEL
                        // gives DEL event 1, then Ctrl event 2.
                        releaseHotkey(true);
                    } else if (hotkey == CommHotkey.TAB) {
                        invalidate(view, mHotkeyOResMap.get(hotkey));
                        JNILib.nativeSendKeyboardEvent(1, code);
                        // Reads Alt on Windows or Opt on Mac; the null check covers a key with no
                        // latch entry.
                        Boolean status = false;
                        if (3 != mServerType)
                            status = mHotkeyStatus.get(CommHotkey.ALT);
                        else if (3 == mServerType) {
                            status = mHotkeyStatus.get(CommHotkey.OPT);
                        }
                        if ((status != null) && (status)) {
                            // Alt + Tab (Opt + Tab on Mac): the modifiers keep their pressed state
                            releaseHotkey(true, hotkey);
                        } else {
                            releaseHotkey(true);
                        }
                    } else {
                        // The remaining key here, ESC, sends its code and then drops all latched
                        // modifiers, in the same order as DEL.
                        invalidate(view, mHotkeyOResMap.get(hotkey));
                        JNILib.nativeSendKeyboardEvent(1, code);
                        releaseHotkey(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Only ESC, TAB and DEL send event 2 on lift; latching keys change state only
                    // on touch down.
                    if ((id >= CommHotkey.ESC.ordinal()) && (id <= CommHotkey.DEL.ordinal())) {
                        invalidate(view, mHotkeyResMap.get(hotkey));
                        JNILib.nativeSendKeyboardEvent(2, code);
                    }
                    break;
            }
            // Returning true keeps the gesture with this view, so its ACTION_UP arrives here.
            return true;
        }
    };
    /**
     * MORE and KEYBOARD send nothing to the host. On lift they report MORE_BAR (MORE) or HIDE_BAR
     * (KEYBOARD) to the touch callback, which must be set before any touch.
     */
    private View.OnTouchListener mCommonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final CommHotkey hotkey = CommHotkey.values()[view.getId()];
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    invalidate(view, mHotkeyOResMap.get(hotkey));
                    break;
                case MotionEvent.ACTION_UP:
                    invalidate(view, mHotkeyResMap.get(hotkey));
                    // HIDE_BAR is the default, so the KEYBOARD branch only restates it.
                    int dispatchEvent = HotkeySupport.HIDE_BAR;
                    if (view.getId() == CommHotkey.MORE.ordinal())
                        dispatchEvent = HotkeySupport.MORE_BAR;
                    else if (view.getId() == CommHotkey.KEYBOARD.ordinal())
                        dispatchEvent = HotkeySupport.HIDE_BAR;
                    mTouchCallback.dispatchTouchEvent(dispatchEvent);
                    break;
            }
            return true;
        }
    };

    /**
     * Builds a fresh row on each call, e.g. after rotation; the width ratio passed per key is 1 in
     * portrait and 1.3 in landscape.
     */
    @Override
    public View getHotkeyView(Configuration configuration) {
        LinearLayout bottomLayout = new LinearLayout(this.mContext);
        bottomLayout.setBackgroundColor(mContext.getResources().getColor(R.color.black));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Equal weight shares the row width among the keys; one params object is reused for every
        // child.
        layoutParams.weight = 1;

        float wrate = 1;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            wrate = 1;
        } else {
            wrate = 1.3f;
        }
        // Replaced on each build, so releaseHotkey resets the images of the views now shown.
        mHotkeyViewMap = new EnumMap<CommHotkey, View>(CommHotkey.class);
        for (CommHotkey hotkey : CommHotkey.values()) {
            // Keys without an image (ALT on Mac, OPT on Windows) are skipped, leaving nine keys in
            // either layout.
            if (mHotkeyResMap.get(hotkey) != null) {
                ImageView imageView = (ImageView) makeHotkeyViewFor9Drawable(hotkey.ordinal(), mHotkeyResMap.get(hotkey), wrate);
                if (hotkey.ordinal() >= CommHotkey.MORE.ordinal() && hotkey.ordinal() <= CommHotkey.KEYBOARD.ordinal()) {
                    imageView.setOnTouchListener(mCommonTouchListener);
                } else {
                    imageView.setOnTouchListener(mHotkeyTouchListener);
                }
                // Only latching keys are kept for later image resets.
                if ((hotkey.ordinal() >= CommonHotkey.CommHotkey.SHIFT.ordinal()) && (hotkey.ordinal() <= CommonHotkey.CommHotkey.ALT.ordinal()))
                    mHotkeyViewMap.put(hotkey, imageView);
                bottomLayout.addView(imageView, layoutParams);
            }
        }
        return bottomLayout;
    }

    public boolean isPressed() {
        return isPressed;
    }

    /**
     * For each key still latched, restores its image when invalidate is true, clears the latch and
     * sends event 2 with its code; keys not latched are skipped. Replacing the value of an
     * existing key while walking the key set leaves the map's structure unchanged.
     */
    @Override
    public void releaseHotkey(boolean invalidate) {
        isPressed = false;
        Set<CommHotkey> keys = mHotkeyStatus.keySet();
        for (CommHotkey key : keys) {
            if (mHotkeyStatus.get(key)) {
                if (invalidate)
                    invalidate(mHotkeyViewMap.get(key), mHotkeyResMap.get(key));
                mHotkeyStatus.put(key, false);
                JNILib.nativeSendKeyboardEvent(2, mHotkeyCodeMap.get(key));
            }
        }
    }

    /**
     * Releases one key only, leaving other latches and isPressed as they are; the key must have a
     * latch entry, or unboxing null throws.
     */
    public void releaseHotkey(boolean invalidate, CommHotkey hotkey) {
        if (mHotkeyStatus.get(hotkey)) {
            if (invalidate)
                invalidate(mHotkeyViewMap.get(hotkey), mHotkeyResMap.get(hotkey));
            mHotkeyStatus.put(hotkey, false);
            JNILib.nativeSendKeyboardEvent(2, mHotkeyCodeMap.get(hotkey));
        }
    }

    public void setOnTouchCallback(HotkeySupport.HotkeyTouchCallback callback) {
        mTouchCallback = callback;
    }
}
