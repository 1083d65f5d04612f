/*
 * Turns pan and pinch gestures into changes of a shared ZoomState, which clamps offsets and
 * notifies its one registered Observer. Size changes go to the state, which recomputes zoom and
 * offset, and the new surface size is then reported to an optional listener.
 */
package com.galsario.remote.zoom;

import android.util.Log;

import java.util.Observer;

public class ZoomControl {

  private static final String TAG = "IRISVideo";
  private static final boolean DEBUG = false;

  private final ZoomState mState = new ZoomState();

  private OnSurfaceChangeListener mListener;

  public static interface OnSurfaceChangeListener {
    public void onSurfaceSizeChanged(int width, int height);
  }

  public ZoomState getZoomState() {
    return mState;
  }

  public void pan(float dx, float dy) {
    if (dx == 0.0f && dy == 0.0f)
      return;
    // Offset 100 and dx 30 give 70. The int cast drops any fraction, and setOffset clamps the
    // result to the current bounds.
    int ox = mState.getOffsetLeft() - (int) dx;
    int oy = mState.getOffsetTop() - (int) dy;
    mState.setOffset(ox, oy);
  }

  public void setObserver(Observer observer) {
    if (DEBUG)
      Log.d(TAG, "ZoomControl::setObserver " + observer);
    // Removing earlier observers first leaves exactly one registered.
    mState.deleteObservers();
    mState.addObserver(observer);
  }

  public void setPadding(int top, int right, int bottom, int left, boolean fillx) {
    mState.setPadding(top, right, bottom, left);
    if (fillx) {
      // With fillx the offset moves by the difference of opposite paddings, and setOffset then
      // clamps it within the newly padded bounds.
      int ox = mState.getOffsetLeft() + left - right;
      int oy = mState.getOffsetTop() + top - bottom;
      mState.setOffset(ox, oy);
    }
  }

  public void setSurfaceChangeListener(OnSurfaceChangeListener listener) {
    mListener = listener;
  }

  public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
    if (DEBUG)
      Log.d(TAG, "ZoomControl::setSurfaceSize " + surfaceWidth + "-" + surfaceHeight);
    mState.setSurfaceSize(surfaceWidth, surfaceHeight);

    if (mListener != null)
      mListener.onSurfaceSizeChanged(surfaceWidth, surfaceHeight);
  }

  public void setVideoSize(int videoWidth, int videoHeight) {
    if (DEBUG)
      Log.d(TAG, "ZoomControl::setVideoSize " + videoWidth + "-" + videoHeight);
    mState.setVideoSize(videoWidth, videoHeight);
  }

  public void setZoomEnable(boolean zoomEnable) {
    mState.setZoomEnable(zoomEnable);
  }

  public void zoom(float newZoom, float localx, float localy) {
    if (mState.isZoomEnable()) {
      float oldZoom = mState.getZoom();
      // delta is the relative zoom change after setZoom clamps it. Panning by delta times the
      // distance from the offset keeps the point under localx, localy fixed. Zoom 1 to 2 with
      // localx 300 and offset 100 gives delta 1, dx 200 and a new offset of -100 before clamping.
      float delta = (mState.setZoom(newZoom) - oldZoom) / oldZoom;
      float dx = delta * (localx - mState.getOffsetLeft());
      float dy = delta * (localy - mState.getOffsetTop());
      pan(dx, dy);
      // Tells the observers of a zoom that the pan left in place (setZoom only marks it changed).
      mState.notifyObservers();
    } else {
      if (DEBUG)
        Log.d(TAG, "ZoomControl::zoom " + newZoom + ", " + localx + "-" + localy + "(disable)");
    }
  }
}
