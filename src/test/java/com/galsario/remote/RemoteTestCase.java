/*
 * Base for the Robolectric tests. Before each test it takes the application context, routes
 * AsyncTask work and gives the Wi-Fi service a connection. After each test it closes the session
 * listener and nulls the static singletons, so no state carries into the next test. The helpers
 * let tests wait on background work (settle, idle), take the intent the last screen started,
 * search a view tree by type, and run surface callbacks.
 */
package com.galsario.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.remote.security.CryptoObfuscator;
import com.galsario.remote.utils.Common;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device gives every test: a Wi-Fi address on 127.0.0.x, AsyncTask's thread pool (the
 * platform's default for apps targeting SDK 12 and below), and process-wide singletons cleared
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteTestCase {
	protected Context app;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// AsyncTask work goes to the thread pool, so background tasks run on their own threads
		// while a test waits in settle or idle.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.2"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	@After
	public void tearDownSingletons() {
		// The singleton fields are reached by reflection, so renaming mInstance breaks teardown at
		// run time, not at compile time.
		XFSession session = ReflectionHelpers.getStaticField(XFSession.class, "mInstance");
		if (session != null)
			session.closeSTListener();
		ReflectionHelpers.setStaticField(XFSession.class, "mInstance", null);
		ReflectionHelpers.setStaticField(CryptoObfuscator.class, "mInstance", null);
		ServerListCache.getInstance().clear();
		Common.setDisplayMetrics(null);
	}

	/** Lets the stand-in's threads and the main looper run until done holds (at most ~20 s). */
	protected static void settle(BooleanSupplier done) throws InterruptedException {
		// Each round waits for the native work to go quiet, then idles the main looper so results
		// posted back get handled. It sleeps only while the condition is still unmet.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowJNILib.awaitQuiet(200);
			shadowOf(Looper.getMainLooper()).idle();
			if (!done.getAsBoolean())
				Thread.sleep(20);
		}
		// If all 400 rounds pass without the condition, the test fails here rather than going on
		// in a wrong state.
		assertTrue("condition not reached", done.getAsBoolean());
	}

	/** Idles the main looper for a while, letting background work post back. */
	protected static void idle() throws InterruptedException {
		// A fixed ten rounds, for checks where no condition can be awaited, such as a list that
		// should stay as it is.
		for (int i = 0; i < 10; i++) {
			ShadowJNILib.awaitQuiet(100);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	protected static Intent nextStarted(Activity a) {
		// Robolectric removes the intent it returns from its queue, so each call yields the next
		// start, or null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View root, Class<T> type) {
		// Depth-first and root first: the first match in child order wins, and null means none was
		// found.
		if (type.isInstance(root))
			return (T) root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T v = find(g.getChildAt(i), type);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	/** The host's part of a surface: created, then sized. */
	protected static void surfaceReady(SurfaceView view, int width, int height) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Each registered callback gets created and then changed, the same order the platform
		// uses.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 0, width, height);
		}
	}
}
