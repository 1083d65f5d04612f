/*
 * Drives MainActivity through connects against fake streamers from ShadowJNILib, with
 * MainScreenCase helpers to tap rows, wait and press dialog buttons. It checks the password prompt
 * loop and what gets stored, the toast each failure shows, the upgrade prompt by OS type and
 * version, and the screen size sent with each connect.
 */
package com.galsario.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.provider.Remote;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConnectTest extends MainScreenCase {
	/**
	 * Clicks the checkbox only when its state differs, since a click toggles it and fires its
	 * listener; then presses OK.
	 */
	private static void typePassword(Dialog d, String pwd, boolean save) {
		((EditText) d.findViewById(R.id.pwd_edittext)).setText(pwd);
		CheckBox keep = (CheckBox) d.findViewById(R.id.save_pwd_ckbox);
		if (keep.isChecked() != save)
			keep.performClick();
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void tapAsksPasswordAgainWhenWrongThenConnectsAndStores() throws Exception {
		// Nothing is stored beforehand, so the row tapped is the one the app finds itself; the
		// right password is "secret".
		ShadowJNILib.addStreamer("127.0.0.5", 6783, "UID-5", "Office PC", "secret", 1, 1280, 800, 50000000, HW, null);
		launchMain();
		tap("Office PC");
		settle(() -> dialog() != null && dialog().findViewById(R.id.pwd_edittext) != null);
		Dialog d = dialog();
		assertEquals(main.getString(R.string.hint_pwd), message(d));

		// An empty password brings the prompt back: the same dialog stays up with the plain hint
		// and a cleared field.
		typePassword(d, "", false);
		assertSame(d, dialog());
		assertEquals(main.getString(R.string.hint_pwd), message(d));
		assertEquals("", ((EditText) d.findViewById(R.id.pwd_edittext)).getText().toString());
		typePassword(d, "guess", false);
		// A wrong password shows the bad-password message (hint type 14) and opens no session.
		settle(() -> dialog() != null && message(dialog()).equals(main.getString(R.string.bad_password)));
		assertFalse(ShadowJNILib.sessionOpen());

		// With the box checked, the row is stored with its password and save type 1, LAN.
		typePassword(dialog(), "secret", true);
		Intent session = awaitSession();
		assertTrue(ShadowJNILib.sessionOpen());
		assertEquals("Office PC", session.getStringExtra("server_name"));
		try (Cursor c = main.getContentResolver().query(Remote.Servers.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			ServerBean saved = new ServerBean(c);
			assertEquals("Office PC", saved.getMacName());
			assertEquals("secret", saved.getMacPwd());
			assertEquals(1, saved.getMacSaveType());
		}
		assertEquals(1, list.getAdapter().getCount());
		// The list row now carries the stored _id instead of -1.
		assertTrue(row(0).getId() >= 0);
	}

	@Test
	public void busyUnreachableAndOldStreamerSaySo() throws Exception {
		// The busy flag makes this streamer refuse, while "Gone" has no streamer at its address at
		// all.
		ShadowJNILib.addStreamer("127.0.0.6", 6783, "UID-6", "Busy", "pw", 1, 1280, 800, 50000000, HW, null).busy = true;
		ShadowJNILib.addStreamer("127.0.0.7", 6783, "UID-7", "Old Mac", "pw", 3, 1280, 800, 17235972, HW, null);
		store("Busy", "127.0.0.6", 0, null);
		store("Gone", "127.0.0.9", 0, null);
		store("Old Mac", "127.0.0.7", 0, null);
		launchMain();

		tap("Busy");
		settle(() -> main.getString(R.string.server_busy).equals(ShadowToast.getTextOfLatestToast()));
		tap("Gone");
		settle(() -> main.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowJNILib.sessionOpen());

		tap("Old Mac");
		settle(() -> dialog() != null && title(dialog()).equals(main.getString(R.string.prompt_streamer_need_upgrade_title)));
		assertFalse(ShadowJNILib.sessionOpen());
		// While the upgrade prompt is up, no activity is started; its positive button connects
		// anyway.
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitSession();
		assertEquals("Old Mac", ShadowJNILib.sessionStreamer().name);
	}

	@Test
	public void versionCheckAndStatusCodes() throws Exception {
		ShadowJNILib.addStreamer("127.0.0.11", 6783, "U11", "Mac new", "pw", 3, 1280, 800, 17235973, HW, null);
		ShadowJNILib.addStreamer("127.0.0.12", 6783, "U12", "Win bad", "pw", 1, 1280, 800, 33554438, HW, null);
		ShadowJNILib.addStreamer("127.0.0.13", 6783, "U13", "Win old", "pw", 1, 1280, 800, 17235972, HW, null);
		store("Mac new", "127.0.0.11", 0, null);
		store("Win bad", "127.0.0.12", 0, null);
		ServerBean winOld = store("Win old", "127.0.0.13", 0, null);
		// Switched to client_native and written back, so the second connect sends the device's
		// screen size.
		winOld.setMacResolution("client_native");
		app.getContentResolver().update(ContentUris.withAppendedId(Remote.Servers.CONTENT_URI, winOld.getId()), winOld.getCV(), null, null);
		launchMain();
		for (String name : new String[] { "Mac new", "Win old" }) {
			tap(name);
			awaitSession();
			assertEquals(name, ShadowJNILib.sessionStreamer().name);
		}
		// the stored resolution key, then the device's own screen, as the streamer received them
		DisplayMetrics screen = main.getResources().getDisplayMetrics();
		assertEquals(Arrays.asList("connect 1024 768", "connect " + screen.widthPixels + " " + screen.heightPixels),
				ShadowJNILib.sent("connect"));
		// Same OS type as "Win old", but this version gets the upgrade prompt.
		tap("Win bad");
		settle(() -> dialog() != null && title(dialog()).equals(main.getString(R.string.prompt_streamer_need_upgrade_title)));
		assertFalse(ShadowJNILib.sessionOpen());

		ServerBean b = new ServerBean();
		int toasts = ShadowToast.shownToastCount();
		// Status codes go straight to startDisplay: -1 shows no toast, -99 and 3 show their own,
		// and -5 shows one as well, three in all.
		main.startDisplay(-1, b);
		assertEquals(toasts, ShadowToast.shownToastCount());
		main.startDisplay(-99, b);
		assertEquals(main.getString(R.string.verify_failed), ShadowToast.getTextOfLatestToast());
		main.startDisplay(3, b);
		assertEquals(main.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
		main.startDisplay(-5, b);
		assertEquals(toasts + 3, ShadowToast.shownToastCount());
	}
}
