/*
 * Checks the computer editor end to end. The list starts EditorActivity with an insert or edit
 * intent, and the test builds the editor from that intent and drives its fields and buttons. It
 * then hands the editor's result back to the list and checks both the list rows and the provider's
 * rows. stored and storedCount read the provider directly, so each save is checked where it is
 * kept, not only on screen. savePaths covers three save outcomes: a discarded new computer, a
 * discovered computer saved for the first time, and a stored computer whose address changes.
 */
package com.galsario.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.provider.Remote;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class EditorTest extends MainScreenCase {
	private ServerBean stored(String name) {
		// Selects by name. With duplicate names only the first match is returned, and null when
		// nothing matches.
		try (Cursor c = app.getContentResolver().query(Remote.Servers.CONTENT_URI, null, "name=?", new String[] { name }, null)) {
			return c.moveToFirst() ? new ServerBean(c) : null;
		}
	}

	private int storedCount() {
		try (Cursor c = app.getContentResolver().query(Remote.Servers.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	private IntentForResult editRow(String name) {
		// rowView idles the main looper first so the row exists. The row's own button opens the
		// editor, whereas a tap on the row itself starts a session.
		rowView(name).findViewById(R.id.item_btn).performClick();
		IntentForResult req = nextForResult(main);
		assertEquals(Intent.ACTION_EDIT, req.intent.getAction());
		// target resolves the intent's type through the provider, so this checks that the editor
		// is what the device would open for that URI.
		assertEquals(EditorActivity.class.getName(), target(req.intent));
		return req;
	}

	private static void type(EditorActivity e, int field, String text) {
		((EditText) e.findViewById(field)).setText(text);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the button click run before the test
		// checks the list or the provider.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addComputerFromTitleButtonOrMenu() throws Exception {
		launchMain();
		main.findViewById(R.id.b_add).performClick();
		IntentForResult req = nextForResult(main);
		assertEquals(Intent.ACTION_INSERT, req.intent.getAction());
		assertEquals(EditorActivity.class.getName(), target(req.intent));
		shadowOf(main).clickMenuItem(R.id.menu_add);
		// filterEquals compares action, data, type, component and categories but not extras, so
		// both entry points must build the same intent.
		assertTrue(req.intent.filterEquals(nextForResult(main).intent));
		EditorActivity e = openEditor(req);
		Button done = e.findViewById(R.id.donebtn);
		// Done stays disabled until both name and address are non-empty, and turns off again when
		// either is cleared.
		assertFalse(done.isEnabled());
		type(e, R.id.et_name, "Lab");
		assertFalse(done.isEnabled());
		type(e, R.id.et_ip, "127.0.1.8");
		assertTrue(done.isEnabled());
		type(e, R.id.et_name, "");
		assertFalse(done.isEnabled());
		type(e, R.id.et_name, "Lab");
		type(e, R.id.et_pwd, "secret");
		done.performClick();
		assertTrue(e.isFinishing());
		returnFrom(e, req);
		assertEquals(Arrays.asList("Lab"), names());
		// No streamer answers at this address, so the new row shows offline, and a typed-in
		// computer is saved with save type 0.
		assertFalse(row("Lab").getMacOnline());
		ServerBean lab = stored("Lab");
		assertEquals("127.0.1.8", lab.getMacAddr());
		assertEquals("secret", lab.getMacPwd());
		assertEquals(0, lab.getMacSaveType());
		assertEquals(1, storedCount());
	}

	@Test
	public void editComputerFromRowButtonAndSave() throws Exception {
		store("Office", "127.0.1.5", 0, null);
		launchMain();
		IntentForResult req = editRow("Office");
		EditorActivity e = openEditor(req);
		assertEquals("Office", ((EditText) e.findViewById(R.id.et_name)).getText().toString());
		assertEquals("127.0.1.5", ((EditText) e.findViewById(R.id.et_ip)).getText().toString());
		type(e, R.id.et_name, "Office 2");
		e.findViewById(R.id.donebtn).performClick();
		returnFrom(e, req);
		assertEquals(Arrays.asList("Office 2"), names());
		assertEquals("127.0.1.5", stored("Office 2").getMacAddr());
		// Renaming updates the same row: the count stays at one rather than adding a copy.
		assertEquals(1, storedCount());
	}

	@Test
	public void deleteFromContextMenuOrEditorMenu() throws Exception {
		store("Office", "127.0.1.5", 0, null);
		store("Den", "127.0.1.9", 0, null);
		launchMain();
		// Deleting asks first, and the row goes only after confirm presses the dialog's positive
		// button.
		contextMenu("Den", R.string.delete);
		confirm();
		assertEquals(Arrays.asList("Office"), names());
		assertNull(stored("Den"));
		IntentForResult req = editRow("Office");
		EditorActivity e = openEditor(req);
		// The editor's own delete also needs confirming, and once its result returns the provider
		// is empty.
		shadowOf(e).clickMenuItem(R.id.menu_delete);
		confirm();
		returnFrom(e, req);
		assertEquals(Collections.emptyList(), names());
		assertEquals(0, storedCount());
	}

	@Test
	public void wakeOnLanFromEditor() throws Exception {
		store("Office", "127.0.1.5", 0, null);
		ShadowJNILib.Streamer pc = streamer("127.0.1.5", "U1", "OFFICE-PC", null);
		launchMain();
		// Waits for discovery to mark the row online before the streamer goes offline, so the
		// editor opens for a known but now unreachable computer.
		settle(() -> row("Office").getMacOnline());
		pc.setOnline(false);
		EditorActivity e = openEditor(editRow("Office"));
		Button wol = e.findViewById(R.id.btn_wake_on_lan);
		assertEquals(View.VISIBLE, wol.getVisibility());
		wol.performClick();
		assertEquals(1, ShadowJNILib.wakePackets().size());
		ShadowJNILib.Packet p = ShadowJNILib.wakePackets().get(0);
		assertEquals("127.0.1.5", p.address);
		// The single packet goes to the stored address on port 6783 and carries the streamer's
		// hardware address.
		assertEquals(6783, p.port);
		assertArrayEquals(pc.hwAddr, p.hwAddr);
		assertTrue(pc.isOnline());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// The wait dialog is still up after 2900 ms and gone by 3000 ms, so it is dismissed on a
		// timer between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void savePaths() throws Exception {
		store("Office", "127.0.1.5", 0, "U1");
		streamer("127.0.0.6", "U2", "Studio", null);
		launchMain();
		settle(() -> names().contains("Studio"));
		// a new computer left with Revert leaves no placeholder row
		main.findViewById(R.id.b_add).performClick();
		IntentForResult req = nextForResult(main);
		EditorActivity e = openEditor(req);
		// Opening the editor for a new computer already writes a row, so the provider holds Office
		// plus that placeholder.
		assertEquals(2, storedCount());
		e.findViewById(R.id.revertbtn).performClick();
		// Moves the editor through onPause and onStop, as leaving the screen does, before its
		// result goes back to the list.
		editor.pause().stop();
		returnFrom(e, req);
		// Revert removed the placeholder. Studio is only discovered, not stored, so one row
		// remains.
		assertEquals(1, storedCount());
		assertEquals(Arrays.asList("Office", "Studio"), names());
		// a discovered computer is saved as a LAN computer and listed once
		req = editRow("Studio");
		e = openEditor(req);
		// A discovered computer has neither an address field nor a wake button in the editor.
		assertEquals(View.GONE, e.findViewById(R.id.et_ip).getVisibility());
		assertEquals(View.GONE, e.findViewById(R.id.btn_wake_on_lan).getVisibility());
		type(e, R.id.et_name, "Studio PC");
		e.findViewById(R.id.donebtn).performClick();
		editor.pause().stop();
		returnFrom(e, req);
		// Saved with save type 1 and its discovered UID U2, Studio PC is listed once and first,
		// and is still online from discovery.
		assertEquals(Arrays.asList("Studio PC", "Office"), names());
		assertTrue(row("Studio PC").getMacOnline());
		assertEquals(1, stored("Studio PC").getMacSaveType());
		assertEquals("U2", stored("Studio PC").getMacUid());
		// a changed address starts a fresh computer that keeps only its save type
		req = editRow("Office");
		e = openEditor(req);
		type(e, R.id.et_ip, "127.0.1.6");
		e.findViewById(R.id.donebtn).performClick();
		returnFrom(e, req);
		ServerBean office = stored("Office");
		assertEquals("127.0.1.6", office.getMacAddr());
		// The stored UID U1 is cleared to null while the new address and save type 0 persist, and
		// the list row shows the new address at once.
		assertNull(office.getMacUid());
		assertEquals(0, office.getMacSaveType());
		assertEquals("127.0.1.6", row("Office").getMacAddr());
	}
}
