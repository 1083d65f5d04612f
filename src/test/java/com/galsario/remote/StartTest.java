/*
 * Robolectric tests of first start: the launcher opens a splash screen that, after a delay, hands
 * over either to the welcome pages (an EulaActivity with the "oobe" extra) or to the main screen,
 * depending on the stored FIRSTRUN flag. The welcome pages step forward with one button and back
 * with the back key. Agreeing stores FIRSTRUN false and opens the main screen; declining starts
 * nothing and leaves the flag reading true.
 */
package com.galsario.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends RemoteTestCase {
	private Intent launch(Intent launcher) {
		EulaActivity splash = Robolectric.buildActivity(EulaActivity.class, launcher).setup().get();
		// Three seconds of main looper time let the splash delay run out, after which the splash
		// must have finished and started the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		return nextStarted(splash);
	}

	private Intent launcher() {
		// The package's launcher intent, so the entry point is the one the manifest declares.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void firstRunWelcomePagesAndAgree() {
		Intent oobe = launch(launcher());
		assertEquals(EulaActivity.class.getName(), oobe.getComponent().getClassName());
		assertTrue(oobe.getBooleanExtra("oobe", false));
		EulaActivity a = Robolectric.buildActivity(EulaActivity.class, oobe).setup().get();
		Button next = a.findViewById(R.id.oobe_btn);
		TextView title = a.findViewById(R.id.oobe_title);
		assertEquals(a.getString(R.string.oobe_welcome_title), title.getText().toString());
		next.performClick();
		assertEquals(a.getString(R.string.oobe_install_title), title.getText().toString());
		next.performClick();
		assertEquals(a.getString(R.string.oobe_complete_title), title.getText().toString());
		// The third click leaves the complete page and hides the whole welcome layout.
		next.performClick();
		assertEquals(View.GONE, a.findViewById(R.id.oobe_layout).getVisibility());
		a.findViewById(R.id.agreebtn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FIRSTRUN", true));
		// With FIRSTRUN now false, a fresh launch skips the welcome pages.
		assertEquals(MainActivity.class.getName(), launch(launcher()).getComponent().getClassName());
	}

	@Test
	public void backStepsPagesAndDeclineLeaves() {
		EulaActivity a = Robolectric.buildActivity(EulaActivity.class, launch(launcher())).setup().get();
		Button next = a.findViewById(R.id.oobe_btn);
		TextView title = a.findViewById(R.id.oobe_title);
		next.performClick();
		next.performClick();
		// From the complete page, back returns to the install page without finishing.
		a.onBackPressed();
		assertEquals(a.getString(R.string.oobe_install_title), title.getText().toString());
		assertFalse(a.isFinishing());
		next.performClick();
		// From the install page, two clicks pass the complete page and hide the layout again.
		next.performClick();
		a.findViewById(R.id.declinebtn).performClick();
		assertTrue(a.isFinishing());
		assertNull(nextStarted(a));
		// After declining, FIRSTRUN still reads true, so the next launch shows the welcome pages
		// again.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FIRSTRUN", true));
		assertTrue(launch(launcher()).hasExtra("oobe"));
	}
}
