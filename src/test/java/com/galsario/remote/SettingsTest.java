/*
 * Robolectric tests of the settings screen that the main screen's menu opens. Computers are
 * registered with ShadowJNILib, the main screen is launched and its list is allowed to fill, then
 * the settings rows are clicked through the list view. The effects are checked in default shared
 * preferences, in the window flags and dialog of a session opened on the last registered computer,
 * and in the activities the rows start. The two tests differ in whether a computer named "dvmtest
 * lab" is listed, which decides whether an experimental features row is there (five rows against
 * four).
 */
package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galsario.remote.dialog.GestureHintDialog;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.preference.ExperimentalFeatures;
import com.galsario.remote.preference.InternetDiscovery;
import com.galsario.remote.preference.RemoteSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends MainScreenCase {
	/**
	 * The last streamer openSettings registers; sessionKeepsScreenOn connects to it.
	 */
	private ShadowJNILib.Streamer office;

	/** The settings screen as the main screen's menu opens it, once the list holds the given computers. */
	private RemoteSettings openSettings(String... names) throws Exception {
		for (int i = 0; i < names.length; i++)
			office = ShadowJNILib.addStreamer("127.0.0." + (5 + i), 6783, "U" + i, names[i], "pw", 2, 800, 480, 50000000, null, null);
		launchMain();
		// Waits until every registered computer is a row, so the menu opens settings with the list
		// complete.
		settle(() -> list.getAdapter().getCount() == names.length);
		return settingsOf(main);
	}

	static RemoteSettings settingsOf(MainActivity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// The menu click only records the started intent; building the activity from that intent
		// gives the settings screen the extras the main screen put there.
		RemoteSettings settings = Robolectric.buildActivity(RemoteSettings.class, nextStarted(main)).setup().get();
		idle();
		return settings;
	}

	/**
	 * Row index of the preference with this key, or -1 when no row has it.
	 */
	private static int position(PreferenceActivity a, String key) {
		ListAdapter adapter = a.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				return i;
		return -1;
	}

	static void click(PreferenceActivity a, String key) {
		int i = position(a, key);
		// Clicking by list position goes the same way as a tap, so checkbox rows toggle and screen
		// rows start their activity.
		a.getListView().performItemClick(null, i, i);
	}

	/**
	 * Opens a new session on office at each call, so it sees the preferences as they stand then;
	 * true when the window carries FLAG_KEEP_SCREEN_ON.
	 */
	private boolean sessionKeepsScreenOn() throws Exception {
		DesktopActivity desk = openSession(office);
		return (desk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void settingsChangeTheSessionAndOpenTheirScreens() throws Exception {
		RemoteSettings settings = openSettings("dvmtest lab", "Office");
		assertEquals(5, settings.getListView().getAdapter().getCount());
		// With the preferences untouched, the session keeps the screen on and shows the gesture
		// hint dialog.
		assertTrue(sessionKeepsScreenOn());
		assertTrue(ShadowDialog.getLatestDialog() instanceof GestureHintDialog);

		click(settings, "HINTCHECK");
		click(settings, "USRTRACK");
		click(settings, "AUTOLOCK");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(sp.getBoolean("HINTCHECK", true));
		assertTrue(sp.getBoolean("USRTRACK", false));
		assertTrue(sp.getBoolean("AUTOLOCK", false));
		// Clears the first session's dialog, so the check below sees only what the second session
		// shows.
		ShadowDialog.reset();
		assertFalse(sessionKeepsScreenOn());
		assertFalse(ShadowDialog.getLatestDialog() instanceof GestureHintDialog);

		click(settings, "settings_experimental_features");
		// The screen rows only start an activity; the experimental one is built from its intent to
		// check the header text it shows.
		Intent i = nextStarted(settings);
		assertEquals(ExperimentalFeatures.class.getName(), i.getComponent().getClassName());
		ExperimentalFeatures exp = Robolectric.buildActivity(ExperimentalFeatures.class, i).setup().get();
		assertEquals(app.getString(R.string.settings_experimental_features_header),
				((TextView) exp.findViewById(R.id.experimental_feature_text)).getText().toString());
		click(settings, "internet_discovery");
		assertEquals(InternetDiscovery.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void experimentalFeaturesOnlyWithADvmtestComputer() throws Exception {
		RemoteSettings settings = openSettings("Office");
		// The default of true makes this check fail if the extra is missing, so the main screen
		// must pass false itself.
		assertFalse(settings.getIntent().getBooleanExtra("bHasDvmtest", true));
		assertEquals(-1, position(settings, "settings_experimental_features"));
		assertEquals(4, settings.getListView().getAdapter().getCount());
	}
}
