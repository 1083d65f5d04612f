/*
 * Base touch listener in which every callback except the finger taps does nothing, so subclasses
 * override only what they handle; onTouch returns false and leaves events unconsumed. It holds the
 * ZoomControl that subclasses pan and zoom. It forwards two-, three- and four-finger taps to
 * separately registered listeners, passing the finger count. A tap with no listener registered is
 * dropped.
 */
package com.galsario.remote.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.galsario.remote.zoom.ZoomControl;

public class TouchSupport extends BaseTouch
        implements View.OnTouchListener, MultiTouchZoomListener {

    /**
     * Set through setZoomControl. Subclasses use it without a null check when panning and zooming,
     * so it must be set before those callbacks run.
     */
    protected ZoomControl mZoomControl;
    private OnFingerTapListener mTwoFingerTapListener;
    private OnFingerTapListener mThreeFingerTapListener;
    private OnFingerTapListener mFourFingerTapListener;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onPanStarted(MotionEvent start) {

    }

    @Override
    public void onPanning(float dx, float dy) {

    }

    @Override
    public void onPanEnded() {

    }

    @Override
    public void onWheelMove(float distanceX, float distanceY) {

    }

    @Override
    public void onZoomStarted(PointF centerPoint) {

    }

    @Override
    public void onZooming(float ratio) {

    }

    @Override
    public void onZoomEnded() {
    }

    @Override
    public void onTwoFingerTap() {
        if (mTwoFingerTapListener != null)
            mTwoFingerTapListener.onFingerTap(2);
    }

    @Override
    public void onThreeFingerTap() {
        if (mThreeFingerTapListener != null)
            mThreeFingerTapListener.onFingerTap(3);
    }


    @Override
    public void onFourFingerTap() {
        if (mFourFingerTapListener != null)
            mFourFingerTapListener.onFingerTap(4);
    }

    /**
     * Receives 2, 3 or 4 from the tap callbacks above, matching the number of fingers.
     */
    public interface OnFingerTapListener {
        void onFingerTap(int fingerNumbers);
    }

    public void setZoomControl(ZoomControl zoomControl) {
        mZoomControl = zoomControl;
    }

    public ZoomControl getZoomControl() {
        return mZoomControl;
    }

    /**
     * Passing null removes the listener, because each tap callback checks for null.
     */
    public void setTwoFingerTapListener(OnFingerTapListener listener) {
        mTwoFingerTapListener = listener;
    }

    public void setThreeFingerTapListener(OnFingerTapListener listener) {
        mThreeFingerTapListener = listener;
    }


    public void setFourFingerTapListener(OnFingerTapListener listener) {
        mFourFingerTapListener = listener;
    }

}
