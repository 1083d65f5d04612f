/*
 * Shows one hotkey bar at a time in a single PopupWindow anchored to the top-left of the parent
 * view. showHotkeyBar gets the bar's view from getHotkeyBar, which installs the bar object in
 * HKContext and builds its view with the stored Configuration. Each bar reports a switch through
 * newBarTouchCallback, which dismisses the popup (releasing the common bar's held hotkey) and then
 * shows the requested bar or hides the soft input. setConfig, setParentView and setServerType
 * should be called before showHotkeyBar, since bar creation and popup placement read those fields.
 * The common bar object and its view are kept and reused; the other bars are built anew on each
 * switch.
 */
package com.galsario.remote.softkeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

/**
 * <code>HotkeySupport</code> implements hotkey bar selection and shows the bars in a popup window.
 * <p>The bar views are created through <code>HKContext</code>, and <code>Hotkey</code> is the parent
 * of all hotkeys:
 * <code>
 *  FunctionHotkey
 *  DirectionHotkey
 *  CommonHotkey
 *  ComboHotkey, ComboMacHotkey
 * </code>
 */

public class HotkeySupport
{
    /**
     * Called by the function and direction bars when one of their keys is pressed, so the common
     * bar's held hotkey is let go.
     */
    public interface ReleaseHotkeyCallback
    {
        public void release();
    }
    
    public interface HotkeyTouchCallback
    {
        /**
         * Called with the bar type to switch to
         */
        void dispatchTouchEvent(int keyCode);
    }
    
    /**
     * Bar type codes accepted by showHotkeyBar and newBarTouchCallback; HIDE_BAR selects no bar
     * and instead hides the soft keyboard.
     */
    public static final int COMMON_BAR = 0x1;
    public static final int F1_12_BAR  = 0x2;
    public static final int DIRECTION_BAR = 0x3;
    public static final int MORE_BAR = 0x4;
    public static final int HIDE_BAR = 0x5;
    
    private Context mContext;
    private View mParentView;
    private Configuration mConfig;
    
    /**
     * Created on first show and then reused, with only its content view replaced.
     */
    private PopupWindow mHotkeyView;
    private CommonHotkey mCommHotkey;
    /**
     * View of the common bar, built once and reused on later shows.
     */
    private View mCommonBar;
    private HKContext mHKContext;
    private int mServerType;
    /**
     * Last bar type shown, used by remakeHotkeyBitmap to rebuild the same bar.
     */
    private int mBarType;
    
    public HotkeySupport(Context context)
    {
        mContext = context;
        mHKContext = new HKContext();
    }

    private HotkeyTouchCallback newBarTouchCallback = new HotkeyTouchCallback() {

        @Override
        public void dispatchTouchEvent(int barType) {
            switch (barType) {
                case COMMON_BAR:
                case F1_12_BAR:
                case DIRECTION_BAR:
                case MORE_BAR:
                    // The current popup is dismissed and its held hotkey released before the next
                    // bar is shown in the same popup.
                    finish(true);
                    showHotkeyBar(barType);
                    break;
                    
                case HIDE_BAR:
                    finish(true);
                    // The hide request uses the parent view's window token, so setParentView must
                    // have been called.
                    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mParentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
            }
        }
    };
    
    private View getHotkeyBar(int type)
    {
        switch (type) {
            case COMMON_BAR:
                // Created once and kept, so its pressed state stays readable through
                // isCommonHotkeyPressed after switching bars.
                if(mCommHotkey == null){
                    mCommHotkey = new CommonHotkey(mContext, mServerType);
                    mCommHotkey.setOnTouchCallback(newBarTouchCallback);
                }
                mHKContext.setHotkey(mCommHotkey);
                break;
                    
            case F1_12_BAR:
                // A fresh bar object is built on every switch, and each one gets a new drawable
                // cache.
                FunctionHotkey myFnHotkey = new FunctionHotkey(mContext);
                myFnHotkey.setOnTouchCallback(newBarTouchCallback);
                myFnHotkey.setOnReleaseCallback(new ReleaseHotkeyCallback() {

                    @Override
                    public void release() {
                        releaseHotkey();
                    }
                    
                });
                mHKContext.setHotkey(myFnHotkey);
                break;
                
            case DIRECTION_BAR:
                DirectionHotkey directionHotkey = new DirectionHotkey(mContext);
                directionHotkey.setOnTouchCallback(newBarTouchCallback);
                directionHotkey.setOnReleaseCallback(new ReleaseHotkeyCallback() {

                    @Override
                    public void release() {
                        releaseHotkey();
                    }
                    
                });
                mHKContext.setHotkey(directionHotkey);
                break;
                
            case MORE_BAR:
                // Server type 3 gets the Mac combo bar
                if(3 == mServerType){
                    ComboMacHotkey MoreMacHotkey = new ComboMacHotkey(mContext);
                    MoreMacHotkey.setOnTouchCallback(newBarTouchCallback);
                    mHKContext.setHotkey(MoreMacHotkey);
                }else{
                    ComboHotkey MoreHotkey = new ComboHotkey(mContext);
                    MoreHotkey.setOnTouchCallback(newBarTouchCallback);
                    mHKContext.setHotkey(MoreHotkey);
                }
                break;
        }
        
        // Builds the view from whichever bar was just installed in HKContext, using the
        // configuration from setConfig.
        return mHKContext.makeView(mConfig);
    }
    
    /**
     * Returns true only when a showing popup was dismissed; save additionally releases the common
     * bar's held hotkey.
     */
    public boolean finish(boolean save)
    {
        boolean finished = false;
        
        if (mHotkeyView != null && mHotkeyView.isShowing()) {
            mHotkeyView.dismiss();
            finished = true;
            if (save)
                releaseHotkey();
        }
        
        return finished;
    }
    
    public PopupWindow getHotkeyView()
    {
        return mHotkeyView;
    }
    
    public boolean isCommonHotkeyPressed()
    {
        if (mCommHotkey != null)
            return mCommHotkey.isPressed();
        else
            return false;
    }
    
    public boolean isHotkeyShowing()
    {
        boolean showing = false;
        
        if (mHotkeyView != null)
            showing = mHotkeyView.isShowing();
        
        return showing;
    }
    
    /**
     * Only the common bar keeps a held hotkey, so only it is released.
     */
    public void releaseHotkey()
    {
        if (mCommHotkey != null)
            mCommHotkey.releaseHotkey(true);
    }
    
    /**
     * Dismisses and shows the PopupWindow again to rebuild the current bar.
     */
    public void remakeHotkeyBitmap(Configuration config)
    {
        // Nothing is rebuilt while the popup is hidden.
        if (mHotkeyView != null && mHotkeyView.isShowing()) {
            finish(true);
            showHotkeyBar(mBarType);
            mHotkeyView.showAtLocation(mParentView, Gravity.LEFT | Gravity.TOP, 0, 0);
        }
    }
    
    public void setConfig(Configuration config)
    {
        mConfig  = config;
    }
    
    public void setParentView(View v)
    {
        mParentView = v;
    }
    
    public void setServerType(int type)
    {
        mServerType = type;
    }
    
    public void showHotkeyBar(int barType)
    {
        View v;
        mBarType = barType;
        
        // The cached common view is reused only after a first COMMON_BAR show has stored it.
        if (barType == COMMON_BAR && mCommonBar != null) {
            v = mCommonBar;
        } else {
            v = getHotkeyBar(barType);
            if (barType == COMMON_BAR)
                mCommonBar = v;
        }
            
        if (mHotkeyView == null) {
            // Full screen width, with height taken from the bar's content.
            mHotkeyView = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            mHotkeyView.setContentView(v);
        }
        
        // Every show places the popup at offset 0,0 from the top-left of the parent view.
        mHotkeyView.showAtLocation(mParentView, Gravity.LEFT | Gravity.TOP, 0, 0);
    }
}
