/*
 * Turns single-pointer gestures into native event-loop calls at the touch point, and hands events
 * with more than one pointer to a MultiTouchSupport built around this object. The gesture listener
 * and onTouch share mMode, the last double-tap position and the multi-touch flag. A double tap
 * sends type 1 at once, and the up that follows either finishes a double click or ends a drag.
 * Scrolls pan mZoomControl, and pinch ratios become zoom levels measured from the zoom at the
 * start of the pinch.
 */
package com.galsario.remote.touch;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galsario.remote.JNILib;

public class NormalTouchSupport extends TouchSupport {
    private GestureDetector mGestureDetector;
    private MultiTouchSupport mMultiTouchSupport;

    /**
     * Set as soon as a touch has more than one pointer. While it is set, eventLoop sends nothing.
     * It is cleared by the next single tap up or by an up the gesture detector does not consume.
     */
    private boolean bUseMultiTouchMode;
    private Mode mMode = Mode.UNDEFINED;
    /**
     * Position of the last double tap, reused by sendDoubleTapEvent when the second tap lifts.
     */
    private float x, y;

    private int mRenderType;
    private int mServerType;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        public boolean onDoubleTap(android.view.MotionEvent e) {
            mMode = Mode.DOUBLE_CLICK;
            x = e.getX();
            y = e.getY();
            eventLoop(x, y, 1);
            return true;
        }

        public boolean onDoubleTapEvent(android.view.MotionEvent e) {

            switch (e.getAction()) {
                case MotionEvent.ACTION_UP:
                    // With no move in between, the second tap completes a double click. If moves
                    // came first, onTouch has already switched to DRAG, and the up only sends type
                    // 0.
                    if (mMode == Mode.DOUBLE_CLICK)
                        sendDoubleTapEvent();
                    else if (mMode == Mode.DRAG)
                        eventLoop(e.getX(), e.getY(), 0);
                    mMode = Mode.UNDEFINED;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Returning false can leave the move unconsumed by the detector, so onTouch
                    // handles it and turns DOUBLE_CLICK into DRAG.
                    return false;
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            if (mMode == Mode.UNDEFINED) {
                mMode = Mode.LONG_CLICK;
                // These locals shadow the fields, so a long press leaves the stored double-tap
                // position unchanged.
                float x = e.getX();
                float y = e.getY();
                eventLoop(x, y, 3);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            mMode = Mode.PAN;
            onPanStarted(e1);
            onPanning(distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This fires only after the double-tap timeout passes with no second tap, and it acts
            // only if onSingleTapUp armed SINGLE_CLICK.
            if (mMode == Mode.SINGLE_CLICK) {
                eventLoop(e.getX(), e.getY(), 1);
                eventLoop(e.getX(), e.getY(), 0);
                mMode = Mode.UNDEFINED;
            }
            return true;
        }


        public boolean onSingleTapUp(MotionEvent e) {
            // The first tap up after a multi-touch gesture only clears the flag, so lifting the
            // last finger is not sent as a click.
            if (!bUseMultiTouchMode)
                mMode = Mode.SINGLE_CLICK;
            else
                bUseMultiTouchMode = false;

            return true;
        }

    };

    public NormalTouchSupport(Context context, int renderType, int serverType) {
        mRenderType = renderType;
        mServerType = serverType;
        mGestureDetector = new GestureDetector(context, gestureListener);
        mMultiTouchSupport = new MultiTouchSupport(context, this);
    }

    public void eventLoop(float x, float y, int type) {
        // Coordinates are truncated to int, e.g. 10.9 becomes 10.
        if (!bUseMultiTouchMode)
            JNILib.nativeEventLoop((int) x, (int) y, type);
    }

    @Override
    public void onPanEnded() {
    }

    @Override
    public void onPanStarted(MotionEvent start) {
    }

    @Override
    public void onPanning(float distanceX, float distanceY) {
        mZoomControl.pan(distanceX, distanceY);
        // Render type 2 also passes the raw pan distances to native code, in addition to panning
        // the zoom control.
        if (mRenderType == 2) {
            JNILib.nativeOnPan(distanceX, distanceY);
        }
    }

    // Two finger zoom state
    private PointF initialMultiTouchCenterPoint;
    private float initialMultiTouchZoom;

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        boolean retVal = true;
        if (e.getPointerCount() > 1) {
            bUseMultiTouchMode = true;
            return mMultiTouchSupport.onTouchEvent(e);
        }

        if (mGestureDetector.onTouchEvent(e))
            return retVal;
        else if (e.getAction() == MotionEvent.ACTION_UP) {
            bUseMultiTouchMode = false;
            mMode = Mode.UNDEFINED;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            switch (mMode) {
                case DOUBLE_CLICK:
                case DRAG:
                    mMode = Mode.DRAG;
                    eventLoop(e.getX(), e.getY(), 2);
                    break;
            }
        }

        return retVal;
    }

    @Override
    public void onWheelMove(float distanceX, float distanceY) {
        // Calls native code directly instead of eventLoop, so wheel events are sent even while
        // multi-touch mode is set.
        JNILib.nativeEventLoop((int) distanceX, (int) distanceY,
                11);
    }

    @Override
    public void onZoomEnded() {
    }

    @Override
    public void onZoomStarted(PointF centerPoint) {
        initialMultiTouchCenterPoint = centerPoint;
        initialMultiTouchZoom = mZoomControl.getZoomState().getZoom();
    }

    @Override
    public void onZooming(float ratio) {
        // Each doubling of the pinch ratio adds 1.5 to the starting zoom. Ratio 2 gives +1.5 and
        // ratio 0.5 gives -1.5. Ratio 1 gives no change, so no zoom call is made.
        float newRatio = (float) (Math.log(ratio) / Math.log(2) * 1.5f);
        float newZoom = initialMultiTouchZoom + newRatio;
        if (Math.abs(newZoom - initialMultiTouchZoom) > 0.001)
            // 该判断只是为了屏蔽中间的这部分判断
            mZoomControl.zoom(newZoom, initialMultiTouchCenterPoint.x,
                    initialMultiTouchCenterPoint.y);
    }

    public void sendDoubleTapEvent() {
        // The button was already pressed in onDoubleTap
        eventLoop(x, y, 0);
        try {
            // Blocks the calling thread for 50 ms between the two clicks; an interrupt just ends
            // the wait early.
            Thread.sleep(50);
        } catch (Exception e) {
        }
        eventLoop(x, y, 1);
        eventLoop(x, y, 0);

        // Server type 3 gets an additional click
        if (mServerType == 3) {
            eventLoop(x, y, 1);
            eventLoop(x, y, 0);
        }
    }
}
