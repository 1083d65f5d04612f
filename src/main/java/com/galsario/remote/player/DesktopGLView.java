/*
 * Shows the remote desktop video in a GLSurfaceView that draws only on demand, with the GL ES 2
 * drawing done by native code. When the surface is created, native video starts and a poller
 * thread begins. That thread blocks on the native poll and turns each status into a redraw
 * request, or into a texture upload queued on the GL thread. Renderer callbacks pass the create,
 * size and draw events to native. Zoom changes reach native through the Observer callback, and key
 * handling opens the control panel.
 */
package com.galsario.remote.player;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.softkeyboard.Softkeyboard;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import java.util.Observable;
import java.util.Observer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class DesktopGLView extends GLSurfaceView implements Observer
{
    private static final boolean DEBUG = false;
    private static final String TAG = "IRISView";

    public static final int MODELVIEW_BIT               = 1;
    public static final int TEXTURE_BIT                 = 2;
    public static final int EVENT_SURFACE_CREATE        = 1;
    public static final int EVENT_SURFACE_DESTROY       = 2;
    public static final int EVENT_TEXTURE_UPDATE        = 3;
    public static final int EVENT_RENDER                = 4;

    private Softkeyboard mSoftkeyboard;
    private ZoomControl mZoomControl;

    private VideoRenderGL2Poller mPoller;

    /**
     * Runs on the GL thread through queueEvent, so the native texture upload has a current
     * context; it requests a frame only when native reports true.
     */
    final Runnable mUploadTextureTask = new Runnable() {
        public void run() {
            if ( JNILib.nativeVideoDrawGL2( EVENT_TEXTURE_UPDATE ) )
                requestRender();
        }
    };


    public DesktopGLView( Context context, ServerInfoBean info )
    {
        super( context );

        // Define a custom context factory to use GLES 2.0
        setEGLContextFactory( new ContextFactory() );

        // Define a custom config chooser in order to set RGBA sizes
        int r = 5;
        int g = 6;
        int b = 5;
        int a = 0;
        if ( false )
        {
            r = g = b = a = 8;
        }
        // Asks for a 5/6/5 RGB config with no alpha.
        setEGLConfigChooser( new GLConfigChooser( r, g, b, a, 0, 0 ) );

        setRenderer( new GLRenderer() );    // Set the renderer responsible for frame rendering
        // Frames are drawn only when requestRender is called, so the poller thread and the upload
        // task are what drive the display.
        setRenderMode( RENDERMODE_WHEN_DIRTY );
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) 
    {
        return mSoftkeyboard.getInputConnection( this, outAttrs );
    }

    /**
     * Consumes only MENU, which opens the control panel on key release. Volume, back and any other
     * code in range return false and reach the IME and the system.
     */
    @Override
    public boolean onKeyPreIme( int keyCode, KeyEvent event ) 
    {
        boolean r = true;
        // A key code above the platform maximum skips the switch and stays true, so that key is
        // consumed.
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

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) 
    {
        // Native gets the new view size before the superclass handles the change.
        JNILib.nativeWindowSizeChanged( w, h, oldw, oldh );
        super.onSizeChanged( w, h, oldw, oldh );
    }

    /**
     * All three callbacks run on the GL thread, where the context exists.
     */
    class GLRenderer implements GLSurfaceView.Renderer 
    {
        public void onDrawFrame( GL10 gl ) 
        {
            // GL thread
            JNILib.nativeVideoDrawGL2( EVENT_RENDER );
        }

        public void onSurfaceChanged( GL10 unused, int width, int height ) 
        {
            JNILib.nativeVideoSetSurfaceSize( width, height );
            // The zoom control may not be set yet, so it is updated only if present.
            if ( mZoomControl != null )
                mZoomControl.setSurfaceSize( width, height );
        }

        public void onSurfaceCreated( GL10 unused, EGLConfig config ) 
        {
            JNILib.nativeVideoDrawGL2( EVENT_SURFACE_CREATE );
        }
    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory 
    {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) 
        {
            // The client-version attribute set to 2 makes the context GLES 2.0, which the native
            // GL2 draw calls expect.
            int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            return egl.eglCreateContext( display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list );
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) 
        {
            egl.eglDestroyContext( display, context );
        }
    }

    /**
     * The GL thread is paused before native video stops, and on resume it restarts before native
     * video starts again.
     */
    public void onPause() 
    {
        super.onPause();
        JNILib.nativeVideoStop();
    }

    public void onResume() 
    {
        super.onResume();
        JNILib.nativeVideoStart();
    }


    /**
     * Must be set before the IME asks for an input connection, or onCreateInputConnection
     * dereferences null.
     */
    public void setSoftkeyBoard( Softkeyboard sk )
    {
        mSoftkeyboard = sk;
    }

    /**
     * The argument must be non-null, because this view registers itself as the observer right
     * away.
     */
    public void setZoomControl( ZoomControl zoomControl )
    {
        mZoomControl = zoomControl;
        mZoomControl.setObserver( this );       
    }

    /**
     * Native video is initialised and started before the poller exists, so its first blocking poll
     * has a running pipeline.
     */
    public void surfaceCreated( SurfaceHolder holder ) 
    {
        JNILib.nativeVideoInit();
        JNILib.nativeVideoStart();

        mPoller = new VideoRenderGL2Poller();
        mPoller.start();
        super.surfaceCreated( holder );
    }

    public void surfaceDestroyed( SurfaceHolder holder ) 
    {
        super.surfaceDestroyed( holder );
        JNILib.nativeVideoStop();
        // The flag is checked only between polls, so the thread exits once a pending poll returns
        // or when the poll returns a negative status.
        mPoller.mQuitRequested = true;
    }

    @Override
    public void update( Observable o, Object arg) 
    {
        // The observable must be a ZoomState, or this cast throws.
        ZoomState ss = (ZoomState) o;
        float zoom   = ss.getZoom();

        JNILib.nativeOnZoom( ss.getOffsetLeft(), ss.getOffsetTop(), zoom );
    }


    class VideoRenderGL2Poller extends Thread
    {
        volatile boolean mQuitRequested               = false;

        @Override
        public void run() 
        {
            while ( !mQuitRequested )
            {
                // Blocking
                int status = JNILib.nativePollVideoRenderGL2();
                if ( status < 0 )  // Quit 
                    break;
                else
                {
                    // MODELVIEW_BIT takes precedence: status 3 only requests a render and does not
                    // queue the texture upload, while status 2 queues the upload.
                    if ( ( status & MODELVIEW_BIT ) > 0 )
                        requestRender();
                    else 
                        if ( ( status & TEXTURE_BIT ) > 0 )
                            queueEvent( mUploadTextureTask );
                }
            }
        }
    }
}
