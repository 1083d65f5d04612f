package com.galsario.remote;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.provider.Remote;
import com.galsario.remote.security.CryptoObfuscator;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The main list as the launcher hands over to it; the sticky connectivity broadcast arrives after onResume, as on a device. */
abstract class MainScreenCase extends RemoteTestCase {
	protected static final byte[] HW = { 0, 0x1b, 0x21, 1, 2, 3 };
	protected ActivityController<MainActivity> mainController;
	protected MainActivity main;
	protected ListView list;
	protected ActivityController<EditorActivity> editor;
	/** The intent the list last started DesktopActivity for result with. */
	protected Intent request;

	protected ServerBean store(String name, String addr, int saveType, String uid) {
		ServerBean b = new ServerBean();
		b.setMacName(name);
		b.setMacAddr(addr);
		b.setMacPwd("pw");
		b.setMacSaveType(saveType);
		b.setMacUid(uid);
		b.setId(ContentUris.parseId(app.getContentResolver().insert(Remote.Servers.CONTENT_URI, b.getCV())));
		return b;
	}

	protected static ShadowJNILib.Streamer streamer(String addr, String uid, String name, String jid) {
		return ShadowJNILib.addStreamer(addr, 6783, uid, name, "pw", 2, 1280, 800, 50000000,
				new byte[] { 0, 0x1A, 0x2B, 0x3C, 0x4D, (byte) uid.charAt(1) }, jid);
	}

	protected void signIn(String email, String password) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SP_KEY_XF_EMAIL", email)
				.putString("SP_KEY_XF_PWD_ENHANCED", CryptoObfuscator.getInstance(app).encrypt(password)).commit();
	}

	protected void launchMain() throws InterruptedException {
		mainController = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		main = mainController.get();
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		list = main.findViewById(R.id.list_view);
		idle();
	}

	protected List<String> names() {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			r.add(row(i).getMacName());
		return r;
	}

	protected ServerBean row(int i) {
		return (ServerBean) list.getAdapter().getItem(i);
	}

	protected ServerBean row(String name) {
		return row(names().indexOf(name));
	}

	/** The shown row of that name, after a layout pass. */
	protected View rowView(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString()))
				return list.getChildAt(i);
		return null;
	}

	protected String rowText(String name) {
		TextView t = rowView(name).findViewById(R.id.item_text);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** Taps the row of that name once the list shows it. */
	protected void tap(String name) throws InterruptedException {
		settle(() -> names().contains(name));
		int i = names().indexOf(name);
		list.performItemClick(null, i, list.getItemIdAtPosition(i));
	}

	/** Waits until the list has started the session for result; its intent. */
	protected Intent awaitSession() throws InterruptedException {
		settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null && DesktopActivity.class.getName()
				.equals(shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		return request = shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** The streamer's computer stored and tapped in the list; the session screen built from the intent the list sends. */
	protected DesktopActivity openSession(ShadowJNILib.Streamer s) throws InterruptedException {
		store(s.name, s.address, 0, null);
		launchMain();
		tap(s.name);
		return Robolectric.buildActivity(DesktopActivity.class, awaitSession()).setup().get();
	}

	/** The latest dialog while it shows, else null. */
	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	protected static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	protected static String title(Dialog d) {
		return shadowOf((AlertDialog) d).getTitle().toString();
	}

	protected static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	protected void contextMenu(String name, int title) {
		rowView(name).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (main.getString(title).equals(items.getAdapter().getItem(i).toString()))
				items.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the device would pick for the intent, its type resolved through the provider. */
	protected String target(Intent i) {
		Intent typed = new Intent(i).setDataAndType(i.getData(), i.resolveType(app));
		return app.getPackageManager().resolveActivity(typed, 0).activityInfo.name;
	}

	protected IntentForResult nextForResult(Activity a) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(r);
		return r;
	}

	protected EditorActivity openEditor(IntentForResult request) {
		editor = Robolectric.buildActivity(EditorActivity.class, new Intent(request.intent)).setup();
		return editor.get();
	}

	/** Hands the finished editor's result back to the main list. */
	protected void returnFrom(EditorActivity e, IntentForResult request) throws InterruptedException {
		shadowOf(main).receiveResult(request.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		idle();
	}
}
