/*
 * Holds the zoom factor and top-left offset that place a remote video frame on a local surface,
 * and maps points between the two spaces. Setting either size recomputes zoom and offset in init.
 * setOffset clamps offsets inside bounds built from the surface size, the scaled video size and
 * the padding. Observers are notified through Observable when the offset changes or when init
 * runs, but setZoom only marks a change, so callers notify afterwards.
 */
package com.galsario.remote.zoom;

import android.graphics.PointF;
import android.util.Log;

import java.util.Observable;

public class ZoomState extends Observable {

  private static final String TAG = "IRISVideo";
  private static final boolean DEBUG = false;

  /**
   * Local pixels per remote pixel. setZoom keeps it between zoomMin and zoomMax, while init may
   * set it directly.
   */
  private float zoom;
  private float zoomMin;
  private float zoomMax;
  private boolean zoomEnable;

  private int videoWidth;
  private int videoHeight;
  private int surfaceWidth;
  private int surfaceHeight;
  private int offsetLeft;
  private int offsetTop;
  private int paddingTop;
  private int paddingRight;
  private int paddingBottom;
  private int paddingLeft;

  public ZoomState() {
    zoomMin = 1.0f;
    zoomMax = 10.0f;
    zoom = 1.0f;
    zoomEnable = true;

    videoWidth = 0;
    videoHeight = 0;
    surfaceWidth = 0;
    surfaceHeight = 0;
    offsetLeft = 0;
    offsetTop = 0;
    paddingTop = 0;
    paddingRight = 0;
    paddingBottom = 0;
    paddingLeft = 0;
  }

  public boolean checkOffsetX(int dx) {
    int w = (int) (videoWidth * zoom);
    // Taking min and max keeps the range valid whether the scaled video is wider or narrower than
    // the surface. Surface 1000, scaled width 1500 and no padding give bounds -500 to 0.
    int boundLeft = Math.min(0 + paddingLeft, surfaceWidth - w - paddingRight);
    int boundRight = Math.max(0 + paddingLeft, surfaceWidth - w - paddingRight);
    // Returns true when panning by dx would leave the allowed range, using the same sign as
    // ZoomControl.pan.
    int offsetX = offsetLeft - dx;

    return (offsetX < boundLeft || offsetX > boundRight);
  }

  public boolean checkOffsetY(int dy) {
    int h = (int) (videoHeight * zoom);
    int boundTop = Math.min(0 + paddingTop, surfaceHeight - h - paddingBottom);
    int boundBottom = Math.max(0 + paddingTop, surfaceHeight - h - paddingBottom);
    int offsetY = offsetTop - dy;

    return (offsetY < boundTop || offsetY > boundBottom);
  }

  public PointF getLocalCoordinate(float remotex, float remotey) {
    float localx = remotex * zoom + offsetLeft;
    float localy = remotey * zoom + offsetTop;
    if (DEBUG)
      Log.d(TAG, "ZoomState::getLocalCoordinate " + remotex + "-" + remotey + " -> " + localx
          + "-" + localy);
    return new PointF(localx, localy);
  }

  public int getOffsetLeft() {
    return offsetLeft;
  }

  public int getOffsetTop() {
    return offsetTop;
  }

  public PointF getRemoteCoordinate(float localx, float localy) {
    // Inverse of getLocalCoordinate: remove the offset, then divide by zoom.
    float remotex = (localx - offsetLeft) / zoom;
    float remotey = (localy - offsetTop) / zoom;
    if (DEBUG)
      Log.d(TAG, "ZoomState::getRemoteCoordinate " + localx + "-" + localy + " -> " + remotex
          + "-" + remotey);
    return new PointF(remotex, remotey);
  }

  public float getZoom() {
    return zoom;
  }

  public boolean isZoomEnable() {
    return zoomEnable;
  }

  public void setOffset(int x, int y) {
    int w = (int) (videoWidth * zoom);
    int h = (int) (videoHeight * zoom);
    int boundLeft = Math.min(0 + paddingLeft, surfaceWidth - w - paddingRight);
    int boundRight = Math.max(0 + paddingLeft, surfaceWidth - w - paddingRight);
    int boundTop = Math.min(0 + paddingTop, surfaceHeight - h - paddingBottom);
    int boundBottom = Math.max(0 + paddingTop, surfaceHeight - h - paddingBottom);
    if (DEBUG)
      Log.d(TAG, "ZoomState::setOffset " + x + "-" + y + ", bound " + boundLeft + "-" + boundRight
          + "|" + boundTop + "-" + boundBottom);
    if (x < boundLeft)
      x = boundLeft;
    if (x > boundRight)
      x = boundRight;
    if (y < boundTop)
      y = boundTop;
    if (y > boundBottom)
      y = boundBottom;

    // Observers are notified only when the clamped offset differs from the stored one.
    if (offsetLeft != x || offsetTop != y) {
      offsetLeft = x;
      offsetTop = y;

      setChanged();
      notifyObservers();
    }
  }

  public void setPadding(int top, int right, int bottom, int left) {
    paddingTop = top;
    paddingRight = right;
    paddingBottom = bottom;
    paddingLeft = left;
  }

  public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
    this.surfaceWidth = surfaceWidth;
    this.surfaceHeight = surfaceHeight;
    init();
  }

  public void setVideoSize(int videoWidth, int videoHeight) {
    this.videoWidth = videoWidth;
    this.videoHeight = videoHeight;
    init();
  }

  public float setZoom(float newZoom) {
    float oldZoom = zoom;
    zoom = Math.min(zoomMax, newZoom);
    zoom = Math.max(zoomMin, zoom);
    // Only flags the change. notifyObservers is left to the caller, and the offset is not
    // re-clamped here.
    if (oldZoom != zoom)
      setChanged();
    return zoom;
  }

  public void setZoomEnable(boolean enable) {
    zoomEnable = enable;
  }

  private void init() {
    try {
      // This is float division, so a zero video dimension yields infinity or NaN instead of an
      // exception reaching the catch.
      float zx = (float) surfaceWidth / videoWidth;
      float zy = (float) surfaceHeight / videoHeight;
      // zoomMin fits the whole video inside the surface and the starting zoom fills it. A 1000x600
      // surface with an 800x600 video gives zx 1.25, zy 1.0, zoom 1.25 and offsetTop 600 - 750 =
      // -150, which aligns the video's bottom edge with the surface's.
      zoomMin = Math.min(zx, zy);
      zoom = Math.max(zx, zy);
      offsetLeft = 0;
      offsetTop = surfaceHeight - (int) (videoHeight * zoom);
      // With zoom disabled the video is shown at its own size and centered.
      if (!zoomEnable) {
        zoom = 1.0f;
        offsetLeft = (surfaceWidth - videoWidth) / 2;
        offsetTop = (surfaceHeight - videoHeight) / 2;
      }
      setChanged();
      notifyObservers();
      if (DEBUG)
        Log.d(TAG, "ZoomState::init " + surfaceWidth + "-" + surfaceHeight + " " + videoWidth + "-"
            + videoHeight + " " + zoomMin + " " + zoom + " " + offsetLeft + "-" + offsetTop);
    } catch (Exception e) {
      Log.e(TAG, "ZoomState::init " + e.toString());
    }
  }
}
