/*
 * Drives the main screen's options menu and the rating prompt, and checks the intents the app
 * starts. pick builds a fresh menu, lets the activity fill it and select one item, then returns
 * the intent that selection started. The contact case uses pick twice: once as is, and once with
 * activity checks on and only a system chooser installed, which reaches the fallback path. The
 * rating case runs five sessions through the list, relaunching between them, then reads the prompt
 * and the preferences it writes.
 */
package com.galsario.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class ContactShareTest extends MainScreenCase {

	/** Opens the options menu and picks the item, as a press of Menu and a tap do. */
	private static Intent pick(MainActivity a, int item) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(item));
		return nextStarted(a);
	}

	@Test
	public void contactByMailAndShare() throws Exception {
		launchMain();
		Intent mail = pick(main, R.id.menu_contact);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto: support@vendor.example", mail.getDataString());
		assertEquals("Galsario Remote", mail.getStringExtra("subject"));
		String body = mail.getStringExtra("body");
		// The device line is built from the Build manufacturer, model and release, so the check
		// builds the expected text the same way rather than fixing a string.
		assertTrue(body, body.contains("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + "\n"));
		assertTrue(body, body.contains("App version: Galsario Remote v1.1F r11\n"));

		// A device with the system chooser but no mail app.
		ComponentName chooser = new ComponentName("android", "android.ChooserActivity");
		// Registering a chooser with an ACTION_CHOOSER filter lets the fallback chooser resolve.
		// With checkActivities on, startActivity throws ActivityNotFoundException for any intent
		// no registered activity handles, so the SENDTO mail intent has no taker.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter f = new IntentFilter(Intent.ACTION_CHOOSER);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(chooser, f);
		shadowOf(main.getApplication()).checkActivities(true);
		Intent noMailApp = pick(main, R.id.menu_contact);
		assertEquals(main.getString(R.string.send_log_text), noMailApp.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = noMailApp.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "support@vendor.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The fallback carries the same body as the mail intent, so only the way of sending
		// changes.
		assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT));

		// Activity checks are still on here, and the share goes out as a chooser that the
		// registered chooser activity answers.
		Intent share = pick(main, R.id.menu_share_this);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Try Galsario Remote Desktop", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"Galsario Remote Desktop to reach my PC and Mac desktop from my phone. Get it at: http://market.android.com/details?id=com.galsario.remote"));
	}

	@Test
	public void ratingPromptAfterFiveSessions() throws Exception {
		ShadowJNILib.addStreamer("127.0.0.5", 6783, "UID-5", "Office PC", "pw", 1, 1024, 768, 50000000, HW, null);
		store("Office PC", "127.0.0.5", 0, null);
		launchMain();
		for (int n = 1; n <= 5; n++) {
			tap("Office PC");
			// Each pass hands the list the session result with code 203. After four passes a
			// relaunch shows no prompt; after five it does.
			shadowOf(main).receiveResult(awaitSession(), 203, null);
			if (n == 4) {
				launchMain();
				assertNull(dialog());
			}
		}
		launchMain();
		AlertDialog rating = (AlertDialog) dialog();
		assertEquals(main.getString(R.string.rating_message), message(rating));
		press(rating, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.galsario.remote", nextStarted(main).getDataString());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertFalse(sp.getBoolean("ASK_RATING", true));
		assertEquals(0, sp.getInt("TIMES", -1));
	}
}
