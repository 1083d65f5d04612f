package com.galsario.remote.player;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2.0 config with the given colour sizes and at least the given depth and
 * stencil sizes.
 */
public class GLConfigChooser implements GLSurfaceView.EGLConfigChooser {
	// EGL10 has no constant for the ES 2.0 renderable bit.
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final int mRed, mGreen, mBlue, mAlpha, mDepth, mStencil;

	public GLConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
		mRed = r;
		mGreen = g;
		mBlue = b;
		mAlpha = a;
		mDepth = depth;
		mStencil = stencil;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] attribs = {
				EGL10.EGL_RED_SIZE, mRed,
				EGL10.EGL_GREEN_SIZE, mGreen,
				EGL10.EGL_BLUE_SIZE, mBlue,
				EGL10.EGL_ALPHA_SIZE, mAlpha,
				EGL10.EGL_DEPTH_SIZE, mDepth,
				EGL10.EGL_STENCIL_SIZE, mStencil,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE };

		int[] count = new int[1];
		egl.eglChooseConfig(display, attribs, null, 0, count);
		if (count[0] <= 0)
			throw new IllegalArgumentException("No OpenGL ES 2.0 config matches");

		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(display, attribs, configs, configs.length, count);

		// The sizes asked for are minimums to EGL, so an exact colour match is picked out.
		for (EGLConfig config : configs) {
			if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRed
					&& attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreen
					&& attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlue
					&& attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlpha)
				return config;
		}
		return configs[0];
	}

	private int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		int[] value = new int[1];
		if (egl.eglGetConfigAttrib(display, config, attribute, value))
			return value[0];
		return 0;
	}
}
