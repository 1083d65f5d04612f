package com.galsario.remote.scrollbar;

/**
 * Told by WheelView each time the wheel moves, with the move in pixels.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int delta);
}
