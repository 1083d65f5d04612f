/*
 * Builds the function-key hotkey bar: two rows of image buttons, one per FuncHotkey constant,
 * whose touches either send key press and release events through JNILib.nativeSendKeyboardEvent or
 * ask the owner to switch to another bar. initHotkey fills three EnumMaps keyed by constant
 * (normal drawable, pressed drawable, Android key code). getHotkeyView gives each button its
 * constant's ordinal as view id, and both touch listeners turn that id back into the constant with
 * values()[id] to look up drawables and codes. The listeners call both callbacks without a null
 * check, so setOnReleaseCallback and setOnTouchCallback must be called before the bar's view is
 * touched.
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

public class FunctionHotkey extends Hotkey implements IHotkeyDispatch
{
    /**
     * The declaration order drives the layout and the view ids: F1 through F6 plus BACK (seven
     * constants, up to BACK's ordinal) go in the first row, and F7 through F12 plus UNDEFINED
     * (seven) go in the second, so reordering moves buttons between rows.
     */
    public static enum FuncHotkey
    {
        F1, F2, F3, F4, F5, F6, BACK, F7, F8, F9, F10, F11, F12, UNDEFINED
    }
    
    /**
     * Invoked on every function-key press; HotkeySupport wires it to release the common bar's held
     * hotkey.
     */
    private HotkeySupport.ReleaseHotkeyCallback mReleaseCallback;
    /**
     * Receives the bar type to switch to when BACK is released.
     */
    private HotkeySupport.HotkeyTouchCallback mTouchCallback;
    /**
     * Drawable shown while a button is not pressed; each of the fourteen constants has one.
     */
    private EnumMap<FuncHotkey, Integer> mHotkeyResMap;
    /**
     * Drawable shown while the finger is down; UNDEFINED has none.
     */
    private EnumMap<FuncHotkey, Integer> mHotkeyOResMap;
    /**
     * Android key code sent to the server; only F1 through F12 have one, and only those buttons
     * get mHotkeyClickListener.
     */
    private EnumMap<FuncHotkey, Integer> mHotkeyCodeMap;
    private Context mContext;
    
    /**
     * Touch handler for F1 through F12: swaps to the pressed drawable and sends a key-down on
     * touch, restores the drawable and sends a key-up on release.
     */
    private View.OnTouchListener mHotkeyClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            // The id is the ordinal set in getHotkeyView, so id 7 maps back to F7.
            FuncHotkey hotkey = FuncHotkey.values()[id];
            int code = mHotkeyCodeMap.get(hotkey);
            
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                invalidate(v, mHotkeyOResMap.get(hotkey));
                // Action 1 is key down and 2 is key up, the same codes Softkeyboard gets from
                // action + 1.
                JNILib.nativeSendKeyboardEvent(1, code);
                // Pressing a function key releases the held common-bar hotkey right after the
                // key-down is sent.
                mReleaseCallback.release();
                break;
                case MotionEvent.ACTION_UP:
                invalidate(v, mHotkeyResMap.get(hotkey));
                JNILib.nativeSendKeyboardEvent(2, code);
                break;
            }
            
            // Returning true consumes ACTION_DOWN, which is what makes ACTION_UP arrive at this
            // same view.
            return true;
        }
    };
    
    /**
     * Touch handler for BACK: shows the pressed drawable while held and, on release, asks the
     * owner to switch to the more bar.
     */
    private View.OnTouchListener mFnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            FuncHotkey hotkey = FuncHotkey.values()[id];
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                invalidate(v, mHotkeyOResMap.get(hotkey));
                break;
                case MotionEvent.ACTION_UP:
                invalidate(v, mHotkeyResMap.get(hotkey));
                if (id == FuncHotkey.BACK.ordinal()) {
                }
                // HotkeySupport handles MORE_BAR by dismissing this popup and showing the combo
                // bar.
                mTouchCallback.dispatchTouchEvent(HotkeySupport.MORE_BAR);
                break;
            }
            
            return true;
        }
    };
    
    public FunctionHotkey (Context context) {
        super(context);
        mContext = context;
        // Maps are filled in the constructor so getHotkeyView can run any time after construction.
        initHotkey();
    }
    
    private void initHotkey()
    {
        mHotkeyResMap = new EnumMap<FuncHotkey, Integer>(FuncHotkey.class);
        mHotkeyOResMap = new EnumMap<FuncHotkey, Integer>(FuncHotkey.class);
        mHotkeyCodeMap = new EnumMap<FuncHotkey, Integer>(FuncHotkey.class);
        mHotkeyResMap.put(FuncHotkey.F1, R.drawable.f1);
        mHotkeyOResMap.put(FuncHotkey.F1, R.drawable.f1_o);
        mHotkeyCodeMap.put(FuncHotkey.F1, KeyEvent.KEYCODE_F1);
        mHotkeyResMap.put(FuncHotkey.F2, R.drawable.f2);
        mHotkeyOResMap.put(FuncHotkey.F2, R.drawable.f2_o);
        mHotkeyCodeMap.put(FuncHotkey.F2, KeyEvent.KEYCODE_F2);
        mHotkeyResMap.put(FuncHotkey.F3, R.drawable.f3);
        mHotkeyOResMap.put(FuncHotkey.F3, R.drawable.f3_o);
        mHotkeyCodeMap.put(FuncHotkey.F3, KeyEvent.KEYCODE_F3);
        mHotkeyResMap.put(FuncHotkey.F4, R.drawable.f4);
        mHotkeyOResMap.put(FuncHotkey.F4, R.drawable.f4_o);
        mHotkeyCodeMap.put(FuncHotkey.F4, KeyEvent.KEYCODE_F4);
        mHotkeyResMap.put(FuncHotkey.BACK, R.drawable.back);
        mHotkeyOResMap.put(FuncHotkey.BACK, R.drawable.back_o);
        mHotkeyResMap.put(FuncHotkey.F5, R.drawable.f5);
        mHotkeyOResMap.put(FuncHotkey.F5, R.drawable.f5_o);
        mHotkeyCodeMap.put(FuncHotkey.F5, KeyEvent.KEYCODE_F5);
        mHotkeyResMap.put(FuncHotkey.F6, R.drawable.f6);
        mHotkeyOResMap.put(FuncHotkey.F6, R.drawable.f6_o);
        mHotkeyCodeMap.put(FuncHotkey.F6, KeyEvent.KEYCODE_F6);
        mHotkeyResMap.put(FuncHotkey.F7, R.drawable.f7);
        mHotkeyOResMap.put(FuncHotkey.F7, R.drawable.f7_o);
        mHotkeyCodeMap.put(FuncHotkey.F7, KeyEvent.KEYCODE_F7);
        mHotkeyResMap.put(FuncHotkey.F8, R.drawable.f8);
        mHotkeyOResMap.put(FuncHotkey.F8, R.drawable.f8_o);
        mHotkeyCodeMap.put(FuncHotkey.F8, KeyEvent.KEYCODE_F8);
        mHotkeyResMap.put(FuncHotkey.F9, R.drawable.f9);
        mHotkeyOResMap.put(FuncHotkey.F9, R.drawable.f9_o);
        mHotkeyCodeMap.put(FuncHotkey.F9, KeyEvent.KEYCODE_F9);
        mHotkeyResMap.put(FuncHotkey.F10, R.drawable.f10);
        mHotkeyOResMap.put(FuncHotkey.F10, R.drawable.f10_o);
        mHotkeyCodeMap.put(FuncHotkey.F10, KeyEvent.KEYCODE_F10);
        mHotkeyResMap.put(FuncHotkey.F11, R.drawable.f11);
        mHotkeyOResMap.put(FuncHotkey.F11, R.drawable.f11_o);
        mHotkeyCodeMap.put(FuncHotkey.F11, KeyEvent.KEYCODE_F11);
        mHotkeyResMap.put(FuncHotkey.F12, R.drawable.f12);
        mHotkeyOResMap.put(FuncHotkey.F12, R.drawable.f12_o);
        mHotkeyCodeMap.put(FuncHotkey.F12, KeyEvent.KEYCODE_F12);
        // UNDEFINED only needs a drawable to size its button, which getHotkeyView makes invisible
        // but still lays out in the second row.
        mHotkeyResMap.put(FuncHotkey.UNDEFINED, R.drawable.back);
    }
    
    @Override
    public void releaseHotkey(boolean released) {
        
    }

    @Override
    public View getHotkeyView(Configuration config) {
        LinearLayout v = new LinearLayout(mContext);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setBackgroundColor(mContext.getResources().getColor(R.color.black));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With WRAP_CONTENT and equal weight, the buttons in a row split the leftover width
        // evenly.
        param.weight = 1;
        
        float scalex;
        // Portrait gets the smaller factor, 1.7, and landscape 2.8.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) { //For phone, scale for portrait
            scalex = 1.7f;
        } else {
            scalex = 2.8f;
        }
        
        LinearLayout line1 = new LinearLayout(mContext);
        LinearLayout line2 = new LinearLayout(mContext);
        for (FuncHotkey key : FuncHotkey.values()) {
            // The ordinal becomes the view id that the touch listeners decode.
            ImageView view = (ImageView)makeHotkeyViewFor9Drawable(key.ordinal(), mHotkeyResMap.get(key), scalex);
            if (key == FuncHotkey.BACK) {
                view.setOnTouchListener(mFnTouchListener);
            } else if (key == FuncHotkey.UNDEFINED) {
                // INVISIBLE, unlike GONE, still takes its space in the layout.
                view.setVisibility(android.view.View.INVISIBLE);
            } else {
                view.setOnTouchListener(mHotkeyClickListener);
            }
            
            // Ordinals 0 to 6 (F1 through BACK) go to line1, the rest to line2.
            if (key.ordinal() <= FuncHotkey.BACK.ordinal()) {
                line1.addView(view, param);
            } else {
                line2.addView(view, param);
            }
        }
        v.addView(line1);
        v.addView(line2);
        
        return v;
    }
    
    public void setOnReleaseCallback(HotkeySupport.ReleaseHotkeyCallback callback)
    {
        mReleaseCallback = callback;
    }
    
    public void setOnTouchCallback(HotkeySupport.HotkeyTouchCallback callback)
    {
        mTouchCallback = callback;
    }

}
