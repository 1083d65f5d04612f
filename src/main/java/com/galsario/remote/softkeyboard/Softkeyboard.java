package com.galsario.remote.softkeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.galsario.remote.JNILib;
import com.galsario.remote.R;

/**
 * <p>
 * Soft keyboard support: provides the keyboard icon, an InputConnection that forwards
 * IME input to the server, and the hotkey bars.
 */
public class Softkeyboard implements View.OnKeyListener
{
    public interface HotkeyCallback
    {
        boolean isHotkeyShowing();
    }
    
    private static final boolean DEBUG = false;
    private static final String TAG = "IRISView";
    
    private Context mContext;
    private Configuration mConfig;
    private ImageView mImageView;
    private HotkeySupport mHotkey;
    
    /**
     * Toggles the soft keyboard. The common bar is shown only when no bar is showing, so a bar
     * already on screen, of any type, stays as it is.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            if (mHotkey != null && (null == mHotkey.getHotkeyView() || !mHotkey.getHotkeyView().isShowing())) 
                mHotkey.showHotkeyBar(HotkeySupport.COMMON_BAR);
        }
    };

    /**
     * Constructor
     * create a keyboard
     */
    public Softkeyboard(Context context, Configuration config)
    {
        mContext = context;
        mConfig = config;
        
        initKeyboardIcon();
    }
    
    private void initKeyboardIcon()
    {
        mImageView = new ImageView(mContext);
        mImageView.setImageResource(R.drawable.kbd_icon);
        mImageView.setOnClickListener(mClickListener);
        // Rotate the icon by 270 degrees.
        Matrix matrix = new Matrix();
        // Rotation swaps width and height, so for example a 48x32 icon becomes 32x48. This bitmap
        // replaces the resource image set just above.
        matrix.setRotate(270f);
        Bitmap resBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kbd_icon);
        Bitmap rotatedBitmap = Bitmap.createBitmap(resBitmap, 0, 0, resBitmap.getWidth(), resBitmap.getHeight(), matrix, false);
        mImageView.setImageBitmap(rotatedBitmap);
    }
    
    /**
     * Enables the hotkey bars for the given server type and parent view.
     */
    public void enableHotkey(int server_os, View callView)
    {
        // Until this runs, mHotkey is null and all hotkey methods here do nothing. Each call
        // creates a new HotkeySupport.
        initHotkeySupport(server_os, callView);
    }
    
    public HotkeySupport getHotkey()
    {
        return mHotkey;
    }
    
    public ImageView getImageView() {
        return mImageView;
    }
    
    /**
     * Method <code>getInputConnection</code> returns the InputConnection object that maps the actions.
     */
    public InputConnection getInputConnection(final View view, EditorInfo attrs) {
        attrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
        attrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // Input is forwarded to the server rather than edited locally. commitText never calls
        // super, so the view keeps no text.
        InputConnection inputConnection = new BaseInputConnection(view, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition)
            {
                int strlen = text.length();
                
                // With a common-bar hotkey held, a single character is sent as a key so it
                // combines with the held key. Letters are lowercased first, so 'C' and 'c' both
                // send KEYCODE_A + 2. The hotkey is released afterwards.
                if (isCommonHotkeyPressed() && (1 == strlen)) {
                    char c = Character.toLowerCase(text.charAt(strlen - 1));
                    
                    if ('a' <= c && c <= 'z') {
                        JNILib.nativeSendKeyboardEvent(1, c - 'a' + KeyEvent.KEYCODE_A);
                        JNILib.nativeSendKeyboardEvent(2, c - 'a' + KeyEvent.KEYCODE_A);
                    } else if (c == ' ') {
                        JNILib.nativeSendKeyboardEvent(1, KeyEvent.KEYCODE_SPACE);
                        JNILib.nativeSendKeyboardEvent(2, KeyEvent.KEYCODE_SPACE);
                    } else {
                        // Characters other than letters and space go out as action 64, which
                        // carries a character instead of a key code.
                        JNILib.nativeSendKeyboardEvent(64, c);
                    }
                    releaseHotkey();
                } else {
                    // Without a held hotkey, one character event is sent per code point of text.
                    for (int i = 0; i < strlen; i = Character.offsetByCodePoints(text, i, 1)) {
                        int utf32 = Character.codePointAt(text, i);
                        JNILib.nativeSendKeyboardEvent(64, utf32);
                    }
                }
                
                return true;
            }
            
            @Override
            public boolean deleteSurroundingText(int leftLength, int rightLength) {
                // Sends one DEL down/up per character to the left. rightLength sends nothing to
                // the server.
                for (int i = 0; i < leftLength; i ++) {
                    JNILib.nativeSendKeyboardEvent(1, KeyEvent.KEYCODE_DEL);
                    JNILib.nativeSendKeyboardEvent(2, KeyEvent.KEYCODE_DEL);
                }
                return super.deleteSurroundingText(leftLength, rightLength);
            }
            
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return Softkeyboard.this.sendKeyEvent(event);
            }
            
            @Override
            public boolean reportFullscreenMode(boolean enabled)
            {
                return false;
            }
        };
        
        return inputConnection;
    }
    
    /**
     * This method used to close hotkey window while the software keyboard pops-down.
     */
    public void hide()
    {
        // finish(true) dismisses the bar and also releases common-bar hotkeys.
        if (mHotkey != null)
            mHotkey.finish(true);
    }
    
    /**
     * Creates the hotkey support with the configuration, server type and parent view.
     */
    public void initHotkeySupport(int os, View callView)
    {
        mHotkey = new HotkeySupport(mContext);
        mHotkey.setConfig(mConfig);
        mHotkey.setServerType(os);
        mHotkey.setParentView(callView);
    }
    
    public boolean isCommonHotkeyPressed()
    {
        if (mHotkey != null)
            return mHotkey.isCommonHotkeyPressed();
        else
            return false;
    }
    
    public boolean isHotkeyShowing()
    {
        if (mHotkey != null)
            return mHotkey.isHotkeyShowing();
        else
            return false;
    }
    
    /**
     * Back and volume keys are not forwarded.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
                
            default:
                sendKeyEvent(event);
                break;
                
        }
        
        // Forwarded keys also return false, so the event still goes on to other handlers.
        return false;
    }
    
    /**
     * Rebuilds the hotkey bar after the screen is rotated.
     */
    public void onRotateScreen(Configuration config)
    {
        if (mHotkey != null)
            mHotkey.remakeHotkeyBitmap(config);
    }
    
    /**
     * Method <code>releaseHotkey</code> is used to release hotkey which has been pressed by user.
     */
    public void releaseHotkey()
    {
        if (mHotkey != null)
            mHotkey.releaseHotkey();
    }
    
    /**
     * This code is used for software key response.
     * Tab, Enter, keys with Shift/Alt/Sym held and keys without a unicode char are sent as
     * key events; other keys send their unicode char on key down.
     */    
    public boolean sendKeyEvent(KeyEvent event) {
        boolean handled = false;
        int act = event.getAction();
        int key = event.getKeyCode();
        int c = event.getUnicodeChar();
        if(DEBUG) Log.v(TAG, "sendKeyEvent() action="+act+"(KeyUP=1,KeyDown=0);key="+key+";unicode="+c);
        
        boolean special_key;
        switch (key) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_TAB:
                special_key = true;
                break;
                
            default:
                if (event.isShiftPressed() || event.isAltPressed() || event.isSymPressed())
                    special_key = true;
                else
                    special_key = false;
                break;
        }
                
        // With Shift held, 'a' goes out as the key code for A down and up, not as a character.
        if (special_key || c == 0) {
            JNILib.nativeSendKeyboardEvent(act + 1 /* action down/up maps to 1/2 */, key);
            handled = true;
        }
        else {
            // Character keys are sent only on key down. The up event is dropped, and handled stays
            // false for it.
            if (act == KeyEvent.ACTION_DOWN) {
                JNILib.nativeSendKeyboardEvent(64, c);
                handled = true;
            }
        }
        
        if (DEBUG) Log.v(TAG, "sendKeyEvent: special_key = " +special_key+"; handled = "+handled);
        // handled is set only when something was sent, so a character key's up event does not
        // release the hotkey. Its down event already did.
        if (handled && isCommonHotkeyPressed()) {
            releaseHotkey();
        }
        // Always true, even when nothing was sent.
        return true;
    }
    
    /**
     * User calls this method to show Hot Key view.
     */
    public void show()
    {
        // Same check as the click listener: the common bar is shown only when no bar is showing.
        if (mHotkey != null && (null == mHotkey.getHotkeyView() || !mHotkey.getHotkeyView().isShowing())) {
            mHotkey.showHotkeyBar(HotkeySupport.COMMON_BAR);
        }
    }
}
