package com.galsario.remote.softkeyboard;

import android.content.res.Configuration;
import android.view.View;

/**
 * <code>HKContext</code> holds the currently selected hotkey bar.
 * <p>
 * The hotkey can be changed with the <code>setHotkey</code> API. <code>makeView</code>
 * creates the view of the selected hotkey.
 */
public class HKContext
{  
    /**
     * setHotkey must run before makeView or release, because both call the current hotkey without
     * a null check.
     */
    private IHotkeyDispatch hotkey;
    
    public View makeView(Configuration config) {
        return hotkey.getHotkeyView(config);
    }
    
    public void setHotkey(IHotkeyDispatch hotkey) {
        this.hotkey = hotkey;
    }
    
    public void release()
    {
        hotkey.releaseHotkey(false);
    }
}
