/*
 * Drives the session screen's soft keyboard and its hotkey bars, and checks the key events sent to
 * the remote computer. session opens a session for a streamer of the given OS type, taps the
 * keyboard icon and takes an input connection from the desktop view. tap presses a bar key through
 * the view whose id equals the key's enum ordinal. sent compares only the events added since the
 * previous check, a position kept in seen. The two cases cover latched modifiers, bar switching
 * and Back, for OS type 2 and for the Mac bars.
 */
package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.player.DesktopView;
import com.galsario.remote.softkeyboard.ComboHotkey.ComHotkey;
import com.galsario.remote.softkeyboard.ComboMacHotkey;
import com.galsario.remote.softkeyboard.CommonHotkey.CommHotkey;
import com.galsario.remote.softkeyboard.DirectionHotkey.DtHotkey;
import com.galsario.remote.softkeyboard.FunctionHotkey.FuncHotkey;
import com.galsario.remote.softkeyboard.Softkeyboard;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class KeyboardTest extends MainScreenCase {
	private DesktopActivity desk;
	private Softkeyboard sk;
	private int seen;

	/** A session with the keyboard icon tapped: the soft keyboard and the common bar show. */
	private InputConnection session(int os) throws Exception {
		desk = openSession(ShadowJNILib.addStreamer("127.0.0.5", 6783, "U1", "Office", "pw", os, 800, 480, 50000000, null, null));
		sk = desk.getSoftkeyboard();
		sk.getImageView().performClick();
		assertTrue(sk.isHotkeyShowing());
		assertTrue(imeShown());
		// Counting starts after the keyboard opens, so events sent while opening it are never
		// checked.
		seen = ShadowJNILib.sent("key").size();
		return find(desk.getWindow().getDecorView(), DesktopView.class).onCreateInputConnection(new EditorInfo());
	}

	private boolean imeShown() {
		return shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	private View bar() {
		return sk.getHotkey().getHotkeyView().getContentView();
	}

	private void tap(Enum<?> key) {
		// Bar keys carry their enum ordinal as view id, so a key missing from the shown bar gives
		// null here.
		View v = bar().findViewById(key.ordinal());
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Asserts the key events sent since the last check. */
	private void sent(String... keys) {
		List<String> all = ShadowJNILib.sent("key");
		assertEquals(Arrays.asList(keys), all.subList(seen, all.size()));
		seen = all.size();
	}

	@Test
	public void typesLatchesAndSwitchesTheWindowsBars() throws Exception {
		InputConnection ic = session(2);
		ic.commitText("Hi", 1);
		// Plain text goes as "64" entries carrying each character's code point: 72 and 105 for H
		// and i, and 128512 for the emoji, whose surrogate pair becomes one code point.
		sent("key 64 72", "key 64 105");
		ic.commitText("\uD83D\uDE00", 1);
		sent("key 64 128512");
		tap(CommHotkey.CTRL);
		assertTrue(sk.isCommonHotkeyPressed());
		ic.commitText("c", 1);
		// A latched Ctrl wraps the next typed key: Ctrl down (113), C down and up (31), then Ctrl
		// up, after which the latch clears.
		sent("key 1 113", "key 1 31", "key 2 31", "key 2 113");
		assertFalse(sk.isCommonHotkeyPressed());
		tap(CommHotkey.CTRL);
		tap(CommHotkey.ALT);
		tap(CommHotkey.DEL);
		// With Ctrl and Alt held, Del sends the single "66 1" event, then releases Ctrl, Alt and
		// key 112.
		sent("key 1 113", "key 1 57", "key 66 1", "key 2 113", "key 2 57", "key 2 112");

		View common = bar();
		tap(CommHotkey.MORE);
		tap(ComHotkey.CTRL_ALT_DEL);
		tap(ComHotkey.LEFT);
		tap(ComHotkey.CTRL_C);
		// On the combo bar, Ctrl+Alt+Del is the same single "66 1" event, while Ctrl+C releases
		// Ctrl before C.
		sent("key 66 1", "key 1 21", "key 2 21", "key 1 113", "key 1 31", "key 2 113", "key 2 31");
		tap(ComHotkey.F1_12);
		tap(FuncHotkey.F1);
		tap(FuncHotkey.F12);
		sent("key 1 131", "key 2 131", "key 1 142", "key 2 142");
		tap(FuncHotkey.BACK);
		tap(ComHotkey.CTRL_ALT_DEL);
		sent("key 66 1");
		tap(ComHotkey.BACK);
		// Back from the combo bar restores the very same common bar view, not a rebuilt one.
		assertSame(common, bar());
		tap(CommHotkey.KEYBOARD);
		assertFalse(sk.isHotkeyShowing());
		assertFalse(imeShown());
	}

	@Test
	public void macLatchingRulesTypedKeysAndBack() throws Exception {
		// OS type 3 gives the Mac bars, which have no Alt key but do have Opt and Cmd.
		InputConnection ic = session(3);
		assertNull(bar().findViewById(CommHotkey.ALT.ordinal()));
		tap(CommHotkey.CTRL);
		tap(CommHotkey.OPT);
		tap(CommHotkey.DEL);
		sent("key 1 113", "key 1 57", "key 66 1", "key 2 113", "key 2 57", "key 2 112");
		// Opt+Tab keeps Opt held for the next Tab; Tab with any other modifier lets go of all
		tap(CommHotkey.OPT);
		tap(CommHotkey.TAB);
		tap(CommHotkey.TAB);
		tap(CommHotkey.OPT);
		tap(CommHotkey.SHIFT);
		tap(CommHotkey.TAB);
		// Traced: Opt down, two Tab presses under it, Opt released by its second tap. Then Shift
		// down, Tab down, and Shift up before Tab up.
		sent("key 1 57", "key 1 61", "key 2 61", "key 1 61", "key 2 61", "key 2 57", "key 1 59", "key 1 61", "key 2 59", "key 2 61");
		// a held key takes one typed key: letters lowercased as key codes, others as characters
		tap(CommHotkey.CMD);
		ic.commitText("C", 1);
		tap(CommHotkey.CMD);
		ic.commitText("1", 1);
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		ic.deleteSurroundingText(1, 0);
		// Cmd sends 171. Uppercase C goes as key code 31 and 1 as character 49. Enter goes as 66
		// down and up, the A key as character 97, and a one-character delete as 67.
		sent("key 1 171", "key 1 31", "key 2 31", "key 2 171", "key 1 171", "key 64 49", "key 2 171",
				"key 1 66", "key 2 66", "key 64 97", "key 1 67", "key 2 67");
		// switching bars lets go of held keys; the Mac combo bar reaches the arrows
		tap(CommHotkey.SHIFT);
		tap(CommHotkey.MORE);
		tap(ComboMacHotkey.ComHotkey.OPT_CMD_ESC);
		tap(ComboMacHotkey.ComHotkey.CMD_Q);
		tap(ComboMacHotkey.ComHotkey.ARROWS);
		tap(DtHotkey.UP);
		// More releases the held Shift (59). Opt+Cmd+Esc sends the single "66 1" event, Cmd+Q
		// sends 171 and 45, and Up sends 19.
		sent("key 1 59", "key 2 59", "key 66 1", "key 1 171", "key 1 45", "key 2 171", "key 2 45", "key 1 19", "key 2 19");
		tap(DtHotkey.BACK);
		tap(ComboMacHotkey.ComHotkey.BACK);
		// Back closes the bar and lets go of held keys before it would ask to quit
		tap(CommHotkey.CTRL);
		desk.onBackPressed();
		sent("key 1 113", "key 2 113");
		assertFalse(sk.isHotkeyShowing());
		// The first Back only closes the bar and releases Ctrl. No quit dialog shows until the
		// second Back.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		desk.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}
}
