package com.galsario.remote.touch;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Zoom scale is the ratio to the finger distance at zoom start. onThreeFingerTap also fires for
 * four fingers.
 */
public interface MultiTouchZoomListener {

	public abstract void onPanStarted(MotionEvent event);

	public abstract void onPanning(float deltaX, float deltaY);

	public abstract void onPanEnded();

	public abstract void onZoomStarted(PointF center);

	public abstract void onZooming(float scale);

	public abstract void onZoomEnded();
	
	public abstract void onWheelMove(float deltaX, float deltaY);
	
	public abstract void onTwoFingerTap();
	
	public abstract void onThreeFingerTap();
	
	public abstract void onFourFingerTap();	
}
