package com.galsario.remote.scrollbar;

/**
 * Told by WheelView when a scroll of the wheel starts and when it ends.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
