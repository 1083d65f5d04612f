/*
 * Covers how a desktop session ends: the back key's quit dialog, a dropped connection reported on
 * the list screen even after that screen is recreated, and the time limit of a free session. open
 * registers a computer, opens a session on it and dismisses the gesture hint dialog. Each test
 * passes the session activity's result code to main with receiveResult, and main's dialogs are
 * checked from there. alert fetches the current dialog and asserts its title.
 */
package com.galsario.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import com.galsario.remote.player.DesktopActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public class SessionEndTest extends MainScreenCase {
	/** A stored computer tapped in the list; the session screen built from the intent the list sends. */
	private DesktopActivity open(String name) throws Exception {
		DesktopActivity d = openSession(ShadowJNILib.addStreamer("127.0.0.5", 6783, "UID-5", name, "pw", 1, 1024, 768, 50000000, HW, null));
		dialog().findViewById(R.id.hint_button).performClick();
		return d;
	}

	/**
	 * The key is sent as a down then an up; idling the main looper lets the activity act on it and
	 * show its dialog.
	 */
	private void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * dialog() is cast to AlertDialog, so a different dialog type on screen fails with a
	 * ClassCastException.
	 */
	private static AlertDialog alert(String title) {
		AlertDialog d = (AlertDialog) dialog();
		assertEquals(title, title(d));
		return d;
	}

	@Test
	public void backAsksToQuit() throws Exception {
		DesktopActivity d = open("Office PC");
		back(d);
		press(alert(d.getString(R.string.session_quit_title)), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(d.isFinishing());
		// Answering no keeps both the activity and the connection open.
		assertTrue(ShadowJNILib.sessionOpen());
		back(d);
		press(alert(d.getString(R.string.session_quit_title)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		// The list gets the desktop's result; after that the session is closed and no dialog is
		// left showing.
		shadowOf(main).receiveResult(request, shadowOf(d).getResultCode(), null);
		assertFalse(ShadowJNILib.sessionOpen());
		assertNull(dialog());
	}

	@Test
	public void lostConnectionOffersReconnectAlsoFromARecreatedList() throws Exception {
		DesktopActivity d = open("Office PC");
		ShadowJNILib.dropConnection();
		settle(d::isFinishing);
		// The list is recreated before the result arrives, so the lost-connection dialog has to
		// come from the new instance.
		mainController.recreate();
		main = mainController.get();
		shadowOf(main).receiveResult(request, shadowOf(d).getResultCode(), null);
		AlertDialog lost = alert(main.getString(R.string.app_name_free));
		assertEquals(main.getString(R.string.connection_lost), message(lost));
		press(lost, AlertDialog.BUTTON_POSITIVE);
		// Confirming reconnects, and a new session is awaited and found open.
		awaitSession();
		assertTrue(ShadowJNILib.sessionOpen());
	}

	@Test
	public void freeSessionPlaysAudioShowsBenchmarkThenWarnsAndEnds() throws Exception {
		DesktopActivity d = open("dvmtest lab");
		long start = SystemClock.elapsedRealtime();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The main thread is never exactly on time: one countdown tick runs a few ms late.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1007));
		looper.idle();
		SurfaceView surface = find(d.getWindow().getDecorView(), SurfaceView.class);
		// Sizes the session's surface to 480x800 before waiting on audio and the benchmark text.
		surfaceReady(surface, 480, 800);
		settle(() -> ShadowJNILib.audioBuffersSent() > 2);
		TextView[] bench = { null };
		// A one-element array lets the lambda hand back the TextView it found.
		settle(() -> (bench[0] = find(d.getWindow().getDecorView(), TextView.class)) != null
				&& bench[0].getText().toString().startsWith("Time["));
		assertTrue(bench[0].getText().toString().contains("Render:Single"));
		assertTrue(bench[0].getText().toString().endsWith(" LAN"));

		// Runs the clock to 239.5 s after the start with no dialog yet; one more second (240.5 s)
		// brings the free-hint alert while the session keeps running.
		looper.idleFor(Duration.ofMillis(start + 239500 - SystemClock.elapsedRealtime()));
		assertNull(dialog());
		looper.idleFor(Duration.ofSeconds(1));
		assertEquals(d.getString(R.string.free_hint), message(alert(d.getString(R.string.app_name_free))));
		assertFalse(d.isFinishing());
		// At 300.1 s the session finishes with result code 202, which main turns into the timeout
		// alert.
		looper.idleFor(Duration.ofMillis(start + 300100 - SystemClock.elapsedRealtime()));
		assertTrue(d.isFinishing());
		assertEquals(202, shadowOf(d).getResultCode());

		shadowOf(main).receiveResult(request, 202, null);
		AlertDialog end = alert(main.getString(R.string.app_name_free));
		assertEquals(main.getString(R.string.free_timeout), message(end));
		// Confirming starts a view of the app's store page; by then the session is already closed.
		press(end, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.galsario.remote", nextStarted(main).getDataString());
		assertFalse(ShadowJNILib.sessionOpen());
	}
}
