/*
 * Shows the remote desktop on a plain SurfaceView in one of two render types. In type 0, a
 * VideoRender thread copies frames into a bitmap and draws them, and it also observes zoom
 * changes. In type 2, the Surface is handed to native code, zoom is disabled, and this view
 * forwards zoom state to native itself. Any other type only starts and stops native video.
 */
package com.galsario.remote.player;

import android.content.Context;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.softkeyboard.Softkeyboard;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import java.util.Observable;
import java.util.Observer;

public class DesktopView extends SurfaceView implements SurfaceHolder.Callback, Observer
{
    private static final boolean DEBUG = false;
    private static final String TAG = "IRISView";
	
	private VideoRender mVideo;
	private Softkeyboard mSoftkeyboard;
	private ZoomControl mZoomControl;

	private int mVideoWidth;
	private int mVideoHeight;
	private int mRenderType;


	/**
	 * Keeps the remote screen size from the server info, because the bitmap renderer is built
	 * later, when the surface exists.
	 */
	public DesktopView( Context context, ServerInfoBean sib, int renderType ) 
	{
		super ( context );
		getHolder().addCallback( this );
		mVideoWidth  = sib.getWidth();
		mVideoHeight = sib.getHeight();
		mRenderType  = renderType;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) 
	{
	    return mSoftkeyboard.getInputConnection( this, outAttrs );
	}

	/**
	 * Consumes only MENU, which opens the control panel on key release. Codes above the platform
	 * maximum are also consumed, and every other key returns false.
	 */
	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event ) 
	{
	    boolean r = true;
	    if ( keyCode <= KeyEvent.getMaxKeyCode() )
	    {
    		switch ( keyCode ) 
    		{
        		case KeyEvent.KEYCODE_VOLUME_UP:
        		case KeyEvent.KEYCODE_VOLUME_DOWN:  
        		case KeyEvent.KEYCODE_BACK: 
        		    r = false;
        		    break;
        		case KeyEvent.KEYCODE_MENU:
        	        if ( event.getAction() == KeyEvent.ACTION_UP) 
        	            ((DesktopActivity)getContext()).showControlPanel(); // Popup the pane
        	        break;
        	    default: 
        	        r = false;
    		}	
	    }
	    return r;
	}
	
	public void setSoftkeyBoard( Softkeyboard sk )
	{
		mSoftkeyboard = sk;
	}
	
	/**
	 * Must be called before surfaceCreated, because the zoom observer is registered only there.
	 */
	public void setZoomControl( ZoomControl zoomControl )
	{
		mZoomControl = zoomControl;
	}

	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) 
    {
		switch ( mRenderType )
		{
		// mVideo was built in surfaceCreated, which the holder calls before surfaceChanged.
		case 0: // Bitmap rendering through VideoRender
		    JNILib.nativeVideoSetSurfaceSize( width, height );
            mVideo.setSurface( width, height );
			break;
		case 2: // Native rendering onto the surface
		    // The surface is passed to native again, since a size or format change can follow.
		    JNILib.nativeVideoSetSurface( holder.getSurface() );
			break;
		}
        if ( mZoomControl != null )
            mZoomControl.setSurfaceSize( width, height );
    }

    public void surfaceCreated( SurfaceHolder holder ) 
    {
        JNILib.nativeVideoInit();
        JNILib.nativeVideoStart();

    	switch ( mRenderType )
    	{
    	case 0:
    		// Each new surface gets a new render thread, since the old one was joined and dropped
    		// in surfaceDestroyed.
    		mVideo = new VideoRender( getHolder(), mVideoWidth, mVideoHeight );
    		mVideo.start();
    		if ( mZoomControl != null )
    			mZoomControl.setObserver( mVideo );
    		break;
    	case 2:
    	    JNILib.nativeVideoSetSurface( holder.getSurface() );
    		if ( mZoomControl != null )
    		{
    			// Type 2 turns zoom off but still registers this view, so any zoom state reaching
    			// update is forwarded to native.
    			mZoomControl.setZoomEnable( false );
    			mZoomControl.setObserver( this );
    		}
     		break;
    	}
    }

    public void surfaceDestroyed( SurfaceHolder holder ) 
    {
        // Native video stops before close joins the render thread, so the thread's wait for a
        // bitmap can end.
        JNILib.nativeVideoStop();
        if ( mRenderType == 0 )
        {
            mVideo.close();
            // Cleared so a later surfaceCreated builds a new thread.
            mVideo = null;
        }
    }


    @Override
    public void update( Observable o, Object arg) 
    {
        ZoomState ss = (ZoomState) o;

        JNILib.nativeOnZoom( ss.getOffsetLeft(), ss.getOffsetTop(), ss.getZoom() );
    }

}
