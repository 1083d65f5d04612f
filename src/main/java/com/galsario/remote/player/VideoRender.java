/*
 * Runs a thread that keeps fetching frames from native into an RGB565 bitmap the size of the
 * remote video. It draws the visible part of each frame onto the surface. On each zoom change,
 * update works out the source rectangle in the bitmap and the destination rectangle on the
 * surface, reports the scaled size to native, and redraws at once. drawBitmap and update are
 * synchronized, so the rectangles are not changed while a frame is drawn.
 */
package com.galsario.remote.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import com.galsario.remote.JNILib;
import com.galsario.remote.zoom.ZoomState;

import java.util.Observable;
import java.util.Observer;

public class VideoRender extends Thread implements Observer
{
    private static final boolean DEBUG = false;
    private static final String TAG = "IRISVideo";

    private volatile boolean mHalt = false;
    private final Paint  mPaint   = new Paint( Paint.FILTER_BITMAP_FLAG );
    /**
     * Source region in video pixels and target region in surface pixels. Both start empty, so
     * until update runs, frames show only the black fill.
     */
    private final Rect mRectSrc   = new Rect();
    private final Rect mRectDst   = new Rect();

    private Bitmap mBitmap;
    private SurfaceHolder mHolder;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	/**
	 * Set by native for each frame. Modes 0 and 1 draw the source as is, mode 2 scales the source
	 * coordinates, -1 ends the loop, and other values draw only black.
	 */
	private int mScaleMode = 0;

    public VideoRender( SurfaceHolder holder, int width, int height ) 
    {
        mHolder       = holder;
        mVideoWidth   = width;
        mVideoHeight  = height;
        mSurfaceWidth = mSurfaceHeight = 0;
        
        mBitmap       = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );
    }

    /**
     * Sets the halt flag and waits for run to finish its current frame. An interrupt while waiting
     * is only logged.
     */
    public void close()
    {
        try 
        {
        	mHalt = true;
            this.join();
        } 
        catch ( Exception e ) 
        {
            Log.e( TAG, "JVideoRender::close exception " + e.toString() );
        }
    }

    public synchronized void drawBitmap() 
    {
        // lockCanvas returns null when no surface is available, and that frame is then skipped.
        Canvas c = mHolder.lockCanvas();
        if ( c != null ) 
        {
        	c.drawColor( Color.BLACK );
        	switch ( mScaleMode )
        	{
        	case 0:
        	case 1: 
        			c.drawBitmap( mBitmap, mRectSrc, mRectDst, mPaint );
        			break;
        	case 2:
        		// Each coordinate is scaled by 2/3 with integer division: a left of 300 gives
        		// (300/3)*2 = 200, and a left of 301 also gives 200.
        		Rect r = new Rect( ( mRectSrc.left   / 3 ) * 2, 
        				           ( mRectSrc.top    / 3 ) * 2, 
        				           ( mRectSrc.right  / 3 ) * 2, 
        				           ( mRectSrc.bottom / 3 ) * 2 );
        		c.drawBitmap( mBitmap, r, mRectDst, mPaint );
        		break;
        	default: break;
        	}

            mHolder.unlockCanvasAndPost( c );
        }
    }

    public void run()
    {
    	// Stops when close sets the halt flag or when the last frame's mode was -1. That frame has
    	// still been drawn, and it drew only black.
    	while ( !mHalt && mScaleMode != -1 )
        {
            mScaleMode = JNILib.nativeVideoGetBitmap( mBitmap );
        	drawBitmap();
        }
    }

    /**
     * Takes effect only at the next update, since the rectangles are computed there; before this
     * call the destination has zero size.
     */
    public void setSurface( int width, int height )
    {
		mSurfaceWidth  = width;
		mSurfaceHeight = height;
    }

    @Override
    public synchronized void update( Observable o, Object arg) 
    {
    	ZoomState ss = (ZoomState) o;
    	
		float   zoom = ss.getZoom();
		
        // Init
		mRectSrc.left   = 0;
        mRectSrc.top    = 0;
        mRectSrc.right  = mVideoWidth;
        mRectSrc.bottom = mVideoHeight;
        mRectDst.left   = 0;
        mRectDst.top    = 0;
        mRectDst.right  = mSurfaceWidth;
        mRectDst.bottom = mSurfaceHeight;
        
        // A negative offset pans into the image. With zoom 2 and offset -200, source drawing
        // starts at video x = 100.
        mRectSrc.left = (int) ( -ss.getOffsetLeft() / zoom );
        mRectSrc.top  = (int) ( -ss.getOffsetTop()  / zoom );
        
        // When the zoomed image covers the surface, the source shrinks to what fits. For a
        // 1280x720 video on an 800x480 surface at zoom 1 with offset -100, the source becomes
        // 100..900 by 0..480.
        if ( mVideoWidth * zoom >= mSurfaceWidth )
            mRectSrc.right = (int) ( mSurfaceWidth / zoom ) + mRectSrc.left;
        if ( mVideoHeight * zoom >= mSurfaceHeight )
            mRectSrc.bottom = (int) ( mSurfaceHeight / zoom ) + mRectSrc.top;
        
        // Shrink the destination when the zoomed image is smaller than the surface
        if ( mRectSrc.width() * zoom < mSurfaceWidth )
            mRectDst.right = (int) ( mRectSrc.width() * zoom );
        if ( mRectSrc.height() * zoom < mSurfaceHeight )
            mRectDst.bottom = (int) ( mRectSrc.height() * zoom );
        
        // Clip
        if ( mRectSrc.left < 0 )  // Clip left
        {
            // A positive offset shifts the image right. At offset 50 with zoom 2, the source left
            // is -25, so the destination starts at 50 and the source at 0.
            mRectDst.left = (int) ( mRectDst.left + ( -mRectSrc.left * zoom ) );
            mRectSrc.left = 0;
        }
        else if ( mRectSrc.left > mVideoWidth )
            mRectSrc.left = mVideoWidth;    
        if ( mRectSrc.top < 0 ) // Clip top
        {
            mRectDst.top = (int) ( mRectDst.top + ( -mRectSrc.top * zoom ) );
            mRectSrc.top = 0;
        }
        else if ( mRectSrc.top > mVideoHeight )
            mRectSrc.top = mVideoHeight;
      
        // Any source past the video edge is cut off, and the destination is shortened by the same
        // amount times zoom, so the scale stays the same.
        if ( mRectSrc.right > mVideoWidth ) // Clip right
        {
            mRectDst.right = (int) ( mRectDst.right - ( ( mRectSrc.right - mVideoWidth ) * zoom ) );
            mRectSrc.right =         mVideoWidth;
        }
        if ( mRectSrc.bottom > mVideoHeight ) // Clip bottom
        {
            mRectDst.bottom = (int) ( mRectDst.bottom - ( ( mRectSrc.bottom - mVideoHeight ) * zoom ) );
            mRectSrc.bottom =         mVideoHeight;
        }
        // Truncation and the steps above can push the destination outside the surface, so it is
        // clamped to the surface bounds.
        if ( mRectDst.left < 0 )            // Dst clip
            mRectDst.left   = 0;
        if ( mRectDst.top < 0 )  
            mRectDst.top    = 0;
        if ( mRectDst.right > mSurfaceWidth )
            mRectDst.right  = mSurfaceWidth;
        if ( mRectDst.bottom > mSurfaceHeight )
            mRectDst.bottom = mSurfaceHeight ;
        
        // Report the zoomed video size to the native side
        JNILib.nativeSetRealVideoSize( ss.getOffsetLeft(), ss.getOffsetTop(), (int)( mVideoWidth * zoom ), (int)( mVideoHeight * zoom ) );
        // Redraws at once, so a zoom or pan shows without waiting for the next frame.
        drawBitmap();
    }
}
