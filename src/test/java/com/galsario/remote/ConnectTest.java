package com.galsario.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.provider.Remote;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConnectTest extends RemoteTestCase {
	static final byte[] HW = { 0, 0x1b, 0x21, 1, 2, 3 };

	/** MainActivity as EulaActivity starts it; the network broadcast the device sends on registering. */
	static MainActivity launchMain() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return a;
	}

	/** A computer stored by the editor (save type 0). */
	static void store(String name, String addr, String pwd) {
		ServerBean b = new ServerBean();
		b.setMacName(name);
		b.setMacAddr(addr);
		b.setMacPwd(pwd);
		b.setMacSaveType(0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Remote.Servers.CONTENT_URI, b.getCV());
	}

	static void tap(MainActivity a, String name) throws InterruptedException {
		ListView lv = (ListView) a.findViewById(R.id.list_view);
		int[] pos = { -1 };
		settle(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (name.equals(((ServerBean) lv.getAdapter().getItem(i)).getMacName()))
					return (pos[0] = i) >= 0;
			return false;
		});
		lv.performItemClick(null, pos[0], lv.getItemIdAtPosition(pos[0]));
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static String title(Dialog d) {
		return shadowOf((AlertDialog) d).getTitle().toString();
	}

	static Intent awaitSession(MainActivity a) throws InterruptedException {
		settle(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DesktopActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Draws a screen to target/shots/name.png: a showing dialog centred over it, or a surface's frame under it. */
	static void shot(View root, Dialog over, Bitmap under, String name) throws Exception {
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), top = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		if (under != null)
			c.drawBitmap(under, null, new Rect(0, 0, w, h), null);
		root.draw(new Canvas(top));
		c.drawBitmap(top, 0, 0, null);
		if (over != null) {
			View d = over.getWindow().getDecorView();
			d.measure(View.MeasureSpec.makeMeasureSpec(w - 40, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
			c.drawARGB(0x99, 0, 0, 0);
			c.translate(20, (h - d.getMeasuredHeight()) / 2f);
			d.draw(c);
		}
		File dir = new File("target/shots");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void typePassword(Dialog d, String pwd, boolean save) {
		((EditText) d.findViewById(R.id.pwd_edittext)).setText(pwd);
		CheckBox keep = (CheckBox) d.findViewById(R.id.save_pwd_ckbox);
		if (keep.isChecked() != save)
			keep.performClick();
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void tapAsksPasswordAgainWhenWrongThenConnectsAndStores() throws Exception {
		ShadowJNILib.addStreamer("127.0.0.5", 6783, "UID-5", "Office PC", "secret", 1, 1280, 800, 50000000, HW, null);
		MainActivity a = launchMain();
		tap(a, "Office PC");
		settle(() -> dialog() != null && dialog().findViewById(R.id.pwd_edittext) != null);
		Dialog d = dialog();
		assertEquals(a.getString(R.string.hint_pwd), message(d));
		shot(a.getWindow().getDecorView(), d, null, "password_prompt");

		typePassword(d, "", false);
		assertSame(d, dialog());
		assertEquals(a.getString(R.string.hint_pwd), message(d));
		assertEquals("", ((EditText) d.findViewById(R.id.pwd_edittext)).getText().toString());
		typePassword(d, "guess", false);
		settle(() -> dialog() != null && message(dialog()).equals(a.getString(R.string.bad_password)));
		assertFalse(ShadowJNILib.sessionOpen());

		typePassword(dialog(), "secret", true);
		Intent session = awaitSession(a);
		assertTrue(ShadowJNILib.sessionOpen());
		assertEquals("Office PC", session.getStringExtra("server_name"));
		try (Cursor c = a.getContentResolver().query(Remote.Servers.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			ServerBean saved = new ServerBean(c);
			assertEquals("Office PC", saved.getMacName());
			assertEquals("secret", saved.getMacPwd());
			assertEquals(1, saved.getMacSaveType());
		}
		ListView lv = (ListView) a.findViewById(R.id.list_view);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(((ServerBean) lv.getAdapter().getItem(0)).getId() >= 0);
	}

	@Test
	public void busyUnreachableAndOldStreamerSaySo() throws Exception {
		ShadowJNILib.addStreamer("127.0.0.6", 6783, "UID-6", "Busy", "pw", 1, 1280, 800, 50000000, HW, null).busy = true;
		ShadowJNILib.addStreamer("127.0.0.7", 6783, "UID-7", "Old Mac", "pw", 3, 1280, 800, 17235972, HW, null);
		store("Busy", "127.0.0.6", "pw");
		store("Gone", "127.0.0.9", "pw");
		store("Old Mac", "127.0.0.7", "pw");
		MainActivity a = launchMain();

		tap(a, "Busy");
		settle(() -> a.getString(R.string.server_busy).equals(ShadowToast.getTextOfLatestToast()));
		tap(a, "Gone");
		settle(() -> a.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowJNILib.sessionOpen());

		tap(a, "Old Mac");
		settle(() -> dialog() != null && title(dialog()).equals(a.getString(R.string.prompt_streamer_need_upgrade_title)));
		assertFalse(ShadowJNILib.sessionOpen());
		assertNull(shadowOf(a).peekNextStartedActivityForResult());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitSession(a);
		assertEquals("Old Mac", ShadowJNILib.sessionStreamer().name);
	}

	@Test
	public void versionCheckAndStatusCodes() throws Exception {
		ShadowJNILib.addStreamer("127.0.0.11", 6783, "U11", "Mac new", "pw", 3, 1280, 800, 17235973, HW, null);
		ShadowJNILib.addStreamer("127.0.0.12", 6783, "U12", "Win bad", "pw", 1, 1280, 800, 33554438, HW, null);
		ShadowJNILib.addStreamer("127.0.0.13", 6783, "U13", "Win old", "pw", 1, 1280, 800, 17235972, HW, null);
		store("Mac new", "127.0.0.11", "pw");
		store("Win bad", "127.0.0.12", "pw");
		store("Win old", "127.0.0.13", "pw");
		MainActivity a = launchMain();
		for (String name : new String[] { "Mac new", "Win old" }) {
			tap(a, name);
			awaitSession(a);
			assertEquals(name, ShadowJNILib.sessionStreamer().name);
		}
		tap(a, "Win bad");
		settle(() -> dialog() != null && title(dialog()).equals(a.getString(R.string.prompt_streamer_need_upgrade_title)));
		assertFalse(ShadowJNILib.sessionOpen());

		ServerBean b = new ServerBean();
		int toasts = ShadowToast.shownToastCount();
		a.startDisplay(-1, b);
		assertEquals(toasts, ShadowToast.shownToastCount());
		a.startDisplay(-99, b);
		assertEquals(a.getString(R.string.verify_failed), ShadowToast.getTextOfLatestToast());
		a.startDisplay(3, b);
		assertEquals(a.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
		a.startDisplay(-5, b);
		assertEquals(toasts + 3, ShadowToast.shownToastCount());
	}
}
