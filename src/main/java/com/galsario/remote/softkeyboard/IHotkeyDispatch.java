package com.galsario.remote.softkeyboard;

import android.content.res.Configuration;
import android.view.View;

/**
 * A hotkey bar that HKContext can show: builds its view for the configuration and releases its
 * latched keys.
 */
public interface IHotkeyDispatch
{
    View getHotkeyView(Configuration config);

    void releaseHotkey(boolean resetUI);
}
