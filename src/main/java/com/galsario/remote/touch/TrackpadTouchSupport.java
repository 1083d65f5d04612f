/*
 * Runs a trackpad-style mode. One finger moves a separate cursor by relative motion, and clicks
 * are sent at the cursor position, not at the touch point. The cursor starts at the display centre
 * and is clamped to the remote screen size from ServerInfoBean through ZoomState's coordinate
 * mapping. Near an edge, a step can pan the view instead of moving the cursor, and each new
 * position is pushed to the DesktopActivity context. onTouch feeds single-pointer events to a
 * GestureDetector, whose listener turns taps into clicks and a held second tap into a drag. It
 * hands multi-pointer events to MultiTouchSupport. A pinch zoom hides the cursor and puts it back
 * at the centre afterwards.
 */
package com.galsario.remote.touch;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

public class TrackpadTouchSupport extends TouchSupport implements ZoomControl.OnSurfaceChangeListener {

    private static final boolean DEBUG = false;
    private static final String TAG = "IRISView";

    /**
     * Must be a DesktopActivity, since cursor updates cast it to one.
     */
    private Context mContext;
    private GestureDetector mGestureDetector;
    private MultiTouchSupport mMultiTouchSupport;
    private Mode mMode = Mode.UNDEFINED;
    private Handler mHandler;
    private ServerInfoBean mServerInfo;

    /**
     * Cursor position in local surface pixels; the constructor replaces the -1 values with the
     * display centre.
     */
    private float mCursorX = -1, mCursorY = -1;
    /**
     * Pointer position from the previous single-pointer event, used as the baseline for the next
     * move delta.
     */
    private PointF mLastMovePos = new PointF(-1, -1);

    /**
     * Starts as the display size, then is overwritten by the view size on each touch and by
     * onSurfaceSizeChanged.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean isMousePanelPressed;

    public TrackpadTouchSupport(Context context, ServerInfoBean info) {
        mHandler = new Handler();
        mContext = context;
        mServerInfo = info;
        mGestureDetector = new GestureDetector(context, mSimpleGestureListener);
        // Long press is off, so holding a finger never reaches onLongPress; a hold on a second tap
        // becomes a drag in onDoubleTapEvent instead.
        mGestureDetector.setIsLongpressEnabled(false);
        mMultiTouchSupport = new MultiTouchSupport(context, this);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        surfaceWidth = displayMetrics.widthPixels;
        surfaceHeight = displayMetrics.heightPixels;
        mCursorX = surfaceWidth / 2;
        mCursorY = surfaceHeight / 2;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The view size is read on every event, so edge clamping follows the current layout.
        surfaceWidth = view.getWidth();
        surfaceHeight = view.getHeight();
        boolean retVal = false;

        if (event.getPointerCount() == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mMode == Mode.UNDEFINED) {
                        mMode = Mode.ONEPOINTER;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mMode == Mode.ONEPOINTER || mMode == Mode.DRAG) {
                        // Sends native mouse event 10 at the cursor position as it stands before
                        // this move is applied.
                        JNILib.nativeSendMouseEvent(10, (int) mCursorX, (int) mCursorY, 0);
                        locateCursorPosition(event);
                    }
                    break;
            }
            // Updated after the move is handled, so the next delta is measured from this event. A
            // down sets the baseline, so a new stroke does not jump the cursor.
            mLastMovePos.set(event.getX(), event.getY());
            retVal = mGestureDetector.onTouchEvent(event);
        } else {
            // Resetting mMode here means a move with one finger left after a pinch does not move
            // the cursor until a new down.
            mMode = Mode.UNDEFINED;
            retVal = mMultiTouchSupport.onTouchEvent(event);
        }
        return retVal;
    }

    //Moves the cursor by the finger movement, kept inside the remote screen; pans the view near the edges
    private void locateCursorPosition(MotionEvent event) {
        float panX = 0;
        float panY = 0;

        // Example: surface 1000x800, cursor at (500,400), finger moves 30 px right, so dx is 30.
        float dx = event.getX() - mLastMovePos.x;
        float dy = event.getY() - mLastMovePos.y;

        float center_x = surfaceWidth / 2;
        float center_y = surfaceHeight / 2;

        ZoomState zoomState = mZoomControl.getZoomState();

        //Get remote coordinate
        PointF remoteCenterPoint = zoomState.getRemoteCoordinate(mCursorX + dx,
                mCursorY + dy);
        //Get remote width, then check x
        if (remoteCenterPoint.x < 0) remoteCenterPoint.x = 0;
        if (remoteCenterPoint.x >= mServerInfo.getWidth())
            remoteCenterPoint.x = mServerInfo.getWidth() - 1;
        //Get remote height, then check y
        if (remoteCenterPoint.y < 0) remoteCenterPoint.y = 0;
        if (remoteCenterPoint.y >= mServerInfo.getHeight())
            remoteCenterPoint.y = mServerInfo.getHeight() - 1;

        PointF localZoomPt = zoomState.getLocalCoordinate(remoteCenterPoint.x, remoteCenterPoint.y);

        //Cursor pan will not exceed the boundary of surfaceView width
        dx = (localZoomPt.x - mCursorX);
        dy = (localZoomPt.y - mCursorY);
        //left
        if (mCursorX + dx < 0) {
            dx = -mCursorX;
        }
        //right
        if (mCursorX + dx > surfaceWidth) {
            dx = surfaceWidth - mCursorX;
        }
        //top
        if ((mCursorY + dy) < 0) {
            dy = -mCursorY;
        }
        //down
        if (mCursorY + dy > surfaceHeight) {
            dy = surfaceHeight - mCursorY;
        }

        //Distance from the new cursor position to the edge it moves toward
        float xDiff = dx < 0 ? mCursorX + dx : surfaceWidth - mCursorX - dx;
        float yDiff = dy < 0 ? mCursorY + dy : surfaceHeight - mCursorY - dy;

        if (!zoomState.checkOffsetX((int) dx) && xDiff < center_x) {
            panX = dx;
            dx = 0;
        }
        if (!zoomState.checkOffsetY((int) dy) && yDiff < center_y) {
            panY = dy;
            dy = 0;
        }

        if (panX!=0||panY!=0){
            // Panning happens before the cursor update, and a zero step on both axes makes no pan
            // call.
            mZoomControl.pan(panX, panY);
        }

        mCursorX = mCursorX + dx;
        mCursorY = mCursorY + dy;

        ((DesktopActivity) mContext).setCursorPos((int) mCursorX, (int) mCursorY);
    }

    //Get Cursor Position
    public float getCursorX() {
        return mCursorX;
    }

    public float getCursorY() {
        return mCursorY;
    }

    private GestureDetector.SimpleOnGestureListener mSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // These overrides only defer to the default listener; the trackpad behaviour lives in
        // onSingleTapConfirmed and onDoubleTapEvent.
        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A plain tap sends type 1 then type 0. In DRAG only type 0 is sent, closing the type
            // 1 sent when the drag began. Either way the mode returns to UNDEFINED.
            if (mMode == Mode.ONEPOINTER) {
                eventLoop(mCursorX, mCursorY, 1);
                eventLoop(mCursorX, mCursorY, 0);
            } else if (mMode == Mode.DRAG) {
                eventLoop(mCursorX, mCursorY, 0);
            }
            mMode = Mode.UNDEFINED;
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Down of the second tap arms DOUBLE_CLICK. The matching up sends the double
                    // click unless a move has already turned the gesture into a drag.
                    mMode = Mode.DOUBLE_CLICK;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mMode == Mode.DOUBLE_CLICK) {
                        // Qualified with the outer class, because the listener has its own
                        // onDoubleTap that would otherwise be called.
                        TrackpadTouchSupport.this.onDoubleTap(e);
                        mMode = Mode.UNDEFINED;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move counts as a drag only when the second tap has been held longer than
                    // the tap timeout. Because the mode leaves DOUBLE_CLICK, type 1 is sent only
                    // once per drag.
                    if (e.getEventTime() - e.getDownTime() > ViewConfiguration
                            .getTapTimeout()) {
                        if (mMode == Mode.DOUBLE_CLICK) {
                            // Drag
                            mMode = Mode.DRAG;
                            eventLoop(mCursorX, mCursorY, 1);
                        }
                    }
                    break;
            }
            return super.onDoubleTapEvent(e);
        }

    };


    /**
     * Sends two clicks 50 ms apart, blocking the calling thread for the wait. Server type 3 gets a
     * third click. It always returns true.
     */
    public boolean onDoubleTap(MotionEvent e) {
        eventLoop(mCursorX, mCursorY, 1);
        eventLoop(mCursorX, mCursorY, 0);

        try {
            Thread.sleep(50);
        } catch (Exception ex) {
        }
        eventLoop(mCursorX, mCursorY, 1);
        eventLoop(mCursorX, mCursorY, 0);

        // Server type 3 gets an additional click
        if (mServerInfo.getType() == 3) {
            eventLoop(mCursorX, mCursorY, 1);
            eventLoop(mCursorX, mCursorY, 0);
        }
        return true;
    }

    public void eventLoop(float x, float y, int type) {
        // Dropped entirely while the mouse panel is pressed.
        if (!isMousePanelPressed)
            JNILib.nativeEventLoop((int) x, (int) y, type);
    }

    @Override
    public void onSurfaceSizeChanged(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        // The reset is posted to the handler created in the constructor, so it runs later on that
        // thread, using the size stored just above.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                resetCursorPosition();
            }
        });
    }

    @Override
    public void onWheelMove(float distanceX, float distanceY) {
        // Calls native code directly, so wheel events ignore the mouse panel flag.
        JNILib.nativeEventLoop((int) distanceX, (int) distanceY, 11);
    }

    // Two finger zoom state
    private PointF initialMultiTouchCenterPoint;
    private float initialMultiTouchZoom;

    @Override
    public void onZoomEnded() {
        // After a zoom the cursor position is no longer meaningful, so it is put back at the
        // centre before being shown again.
        resetCursorPosition();
        ((DesktopActivity) mContext).showCursor();
    }

    @Override
    public void onZoomStarted(PointF centerPoint) {
        this.initialMultiTouchCenterPoint = centerPoint;
        initialMultiTouchZoom = mZoomControl.getZoomState().getZoom();
        ((DesktopActivity) mContext).hideCursor();
    }

    @Override
    public void onZooming(float ratio) {
        // Same mapping as the normal mode: ratio 4 gives log2(4) * 1.5 = +3 on the starting zoom,
        // and ratio 1 gives no zoom call.
        float newRatio = (float) (Math.log(ratio) / Math.log(2) * 1.5f);
        float newZoom = initialMultiTouchZoom + newRatio;
        if (Math.abs(newZoom - initialMultiTouchZoom) > 0.001)
            // ignore negligible zoom changes
            mZoomControl.zoom(newZoom, initialMultiTouchCenterPoint.x, initialMultiTouchCenterPoint.y);
    }

    public void resetCursorPosition() {
        // Integer division, so an odd width such as 1081 puts the cursor at 540.
        mCursorX = surfaceWidth / 2;
        mCursorY = surfaceHeight / 2;
        ((DesktopActivity) mContext).setCursorPos((int) mCursorX, (int) mCursorY);
    }

    public void setMousePanelPressed(boolean mousePanelPressed) {
        isMousePanelPressed = mousePanelPressed;
        // Releasing the panel clears any gesture state that built up while it was held.
        if(!isMousePanelPressed)
            mMode = Mode.UNDEFINED;
    }
}
