/*
 * Drives a remote desktop session end to end. open registers a computer that serves a two-colour
 * desktop, taps it in the list and starts DesktopActivity on a surface that draws into the screen
 * bitmap, so pixel reads what the renderer drew. touch builds multi-pointer MotionEvents on the
 * main looper's clock, and tap, tapAndDown and fingers combine it into gestures. Each test then
 * checks the commands the session sent (sent("event"), sent("mouse")), option values, the picture
 * offset and size, the cursor view, the control panel and the hint dialogs. surfaceLock is held
 * from lockCanvas to unlockCanvasAndPost and during pixel, so a read never sees a frame part-way
 * drawn.
 */
package com.galsario.remote;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsario.remote.dialog.GestureHintDialog;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.scrollbar.OnWheelScrollListener;
import com.galsario.remote.scrollbar.WheelView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A session on a 1024x768 desktop (left half red, right half blue) shown on an 800x480 screen. */
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class SessionTest extends MainScreenCase {
	/**
	 * Because the desktop splits at x 512, the colour at a screen pixel tells which half of the
	 * desktop was drawn there.
	 */
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
	private final ReentrantLock surfaceLock = new ReentrantLock();
	/**
	 * 800x480, matching both the config qualifier and the size passed to surfaceChanged.
	 */
	private final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	private DesktopActivity desk;
	private SurfaceView surface;
	/**
	 * Time of the current gesture's first ACTION_DOWN; every later event of that gesture carries
	 * it as its down time.
	 */
	private long downTime;

	/** Taps the stored computer in the list, then opens the session the app asks for on the screen's surface. */
	private void open() throws Exception {
		ShadowJNILib.Streamer s = ShadowJNILib.addStreamer("127.0.0.5", 6783, "U1", "Office", "pw", 2, 1024, 768,
				50000000, HW, null);
		s.desktop = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
		s.desktop.eraseColor(RED);
		Paint blue = new Paint();
		blue.setColor(BLUE);
		// Columns 512 to 1024 become blue, so the split falls at the desktop's midpoint.
		new Canvas(s.desktop).drawRect(512, 0, 1024, 768, blue);
		store("Office", "127.0.0.5", 0, null);
		launchMain();
		tap("Office");
		awaitSession();
		start();
	}

	/** Builds DesktopActivity from the app's intent; the host gives its surface a real 800x480 canvas. */
	private void start() {
		// request is the intent the list started for the session, so this activity opens the
		// session awaited in open.
		desk = Robolectric.buildActivity(DesktopActivity.class, request).setup().get();
		surface = find(desk.getWindow().getDecorView(), SurfaceView.class);
		ShadowSurfaceView.FakeSurfaceHolder host = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				surfaceLock.lock();
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas c) {
				surfaceLock.unlock();
			}
		};
		// The activity's callbacks are copied onto the new holder, which is then swapped in by
		// reflection so lockCanvas returns a canvas on screen.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			host.addCallback(cb);
		ReflectionHelpers.setField(shadowOf(surface), "fakeSurfaceHolder", host);
		for (SurfaceHolder.Callback cb : host.getCallbacks()) {
			cb.surfaceCreated(host);
			// Created, then changed to 800x480, the order the platform uses.
			cb.surfaceChanged(host, 0, 800, 480);
		}
		// Idle so anything the callbacks post runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int pixel(int x, int y) {
		surfaceLock.lock();
		try {
			return screen.getPixel(x, y);
		} finally {
			surfaceLock.unlock();
		}
	}

	private static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A touch ms after the previous one, with each finger's x, y; pointer actions act on the last finger. */
	private void touch(View v, long ms, int action, float... xy) {
		// Idling the paused main looper also moves the clock, so the gaps given here are the times
		// that timing-based gesture detection sees.
		later(ms);
		long now = SystemClock.uptimeMillis();
		if (action == ACTION_DOWN)
			downTime = now;
		int n = xy.length / 2;
		if (action == ACTION_POINTER_DOWN || action == ACTION_POINTER_UP)
			action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		// Pointer ids equal their index; the event has full pressure and size, unit precision, no
		// meta or button state, and a touchscreen source.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		v.dispatchTouchEvent(e);
		// Events from obtain go back to the pool after dispatch.
		e.recycle();
	}

	private void tap(View v, float x, float y) {
		touch(v, 0, ACTION_DOWN, x, y);
		touch(v, 50, ACTION_UP, x, y);
		// The 400 ms wait lets any pending tap timeout fire before the next gesture starts.
		later(400);
	}

	/** A tap, and the finger down again 100 ms later: a double tap held. */
	private void tapAndDown(float x, float y) {
		touch(surface, 0, ACTION_DOWN, x, y);
		touch(surface, 50, ACTION_UP, x, y);
		touch(surface, 100, ACTION_DOWN, x, y);
	}

	/** A tap with two or three fingers side by side. */
	private void fingers(int n) {
		// Each finger sits 100 px right of the one before on y 300; copyOf keeps the first k of
		// them.
		float[] xy = { 300, 300, 400, 300, 500, 300 };
		touch(surface, 0, ACTION_DOWN, 300, 300);
		for (int k = 2; k <= n; k++)
			touch(surface, 20, ACTION_POINTER_DOWN, Arrays.copyOf(xy, 2 * k));
		// Fingers lift in reverse order, and each pointer-up names the last finger still listed.
		for (int k = n; k >= 2; k--)
			touch(surface, 20, ACTION_POINTER_UP, Arrays.copyOf(xy, 2 * k));
		touch(surface, 20, ACTION_UP, 300, 300);
		later(400);
	}

	private void menu() {
		// Only a key up is sent, through pre-IME dispatch on the surface; the tests expect each
		// one to toggle the panel.
		surface.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	private void click(int id) {
		desk.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View panel() {
		// The panel is taken to be the hints button's parent, and the tests check that view's
		// visibility.
		return (View) desk.findViewById(R.id.controlpanel_hints).getParent();
	}

	private static int icon(View v) {
		// Returns the resource id the drawable was created from, for comparison with R.drawable
		// ids.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Offset and zoomed size of the picture as the renderer last reported them. */
	private static int[] picture() {
		// The last "realVideoSize" entry is split on spaces and its first token dropped, e.g. "...
		// 0 -120 800 600" gives {0, -120, 800, 600}.
		List<String> l = ShadowJNILib.sent("realVideoSize");
		return Arrays.stream(l.get(l.size() - 1).split(" ")).skip(1).mapToInt(Integer::parseInt).toArray();
	}

	private RelativeLayout.LayoutParams cursor() {
		// The cursor's screen position is read from its layout margins, and the cursor must be
		// visible for the read.
		ImageView c = ReflectionHelpers.getField(desk, "mImageCursor");
		assertTrue(c.isShown());
		return (RelativeLayout.LayoutParams) c.getLayoutParams();
	}

	@Test
	public void gestureModeDrivesTheRemoteMouseAndTheView() throws Exception {
		open();
		// Fitting 1024 to 800 wide makes the height 768 * 800 / 1024 = 600, and the y offset -120
		// equals 480 - 600.
		settle(() -> pixel(200, 240) == RED && pixel(600, 240) == BLUE);
		assertArrayEquals(new int[] { 0, -120, 800, 600 }, picture());

		// In order: a tap, a double tap, a double tap that drags, and a 700 ms hold; the event
		// list further down gives what each one sends.
		tap(surface, 100, 100);
		tapAndDown(200, 200);
		touch(surface, 50, ACTION_UP, 200, 200);
		later(400);
		tapAndDown(300, 300);
		touch(surface, 50, ACTION_MOVE, 350, 320);
		touch(surface, 50, ACTION_MOVE, 400, 340);
		touch(surface, 50, ACTION_UP, 400, 340);
		later(400);
		touch(surface, 0, ACTION_DOWN, 500, 100);
		later(700);
		touch(surface, 0, ACTION_UP, 500, 100);
		later(400);

		// A one-finger drag of 100 px down pans the picture from y offset -120 to -20 and sends no
		// event.
		touch(surface, 0, ACTION_DOWN, 400, 200);
		touch(surface, 20, ACTION_MOVE, 400, 260);
		touch(surface, 20, ACTION_MOVE, 400, 300);
		touch(surface, 20, ACTION_UP, 400, 300);
		later(400);
		assertArrayEquals(new int[] { 0, -20, 800, 600 }, picture());

		assertEquals(BLUE, pixel(700, 240));
		// Pinch around x 200: the fingers go from 140 px to 320 px apart.
		touch(surface, 0, ACTION_DOWN, 130, 250);
		touch(surface, 20, ACTION_POINTER_DOWN, 130, 250, 270, 230);
		touch(surface, 20, ACTION_MOVE, 120, 240, 280, 240);
		touch(surface, 20, ACTION_MOVE, 40, 240, 360, 240);
		touch(surface, 20, ACTION_POINTER_UP, 40, 240, 360, 240);
		touch(surface, 20, ACTION_UP, 40, 240);
		later(400);
		int[] zoomed = picture();
		assertEquals(2336, zoomed[2]);
		// Before zooming, screen x 200 showed desktop x 200 * 1024 / 800 = 256; the check is that
		// (200 - offset) / (width / 1024) still gives 256, so the pinch centre keeps its desktop
		// point.
		assertEquals(256, (200 - zoomed[0]) / (zoomed[2] / 1024f), 1);
		// After the zoom, screen x 700 lies left of desktop x 512 and so is red, while 790 is
		// blue.
		settle(() -> pixel(700, 240) == RED && pixel(790, 240) == BLUE);

		// Two fingers moving up 20 px and then 30 px give the last two entries below, "event 0 20
		// 11" and "event 0 30 11".
		touch(surface, 0, ACTION_DOWN, 300, 300);
		touch(surface, 20, ACTION_POINTER_DOWN, 300, 300, 500, 300);
		touch(surface, 20, ACTION_MOVE, 301, 280, 501, 280);
		touch(surface, 20, ACTION_MOVE, 302, 250, 502, 250);
		touch(surface, 20, ACTION_POINTER_UP, 302, 250, 502, 250);
		touch(surface, 20, ACTION_UP, 302, 250);
		later(400);

		// The pan and the pinch add nothing here; the list holds the taps, the drag, the hold and
		// the two-finger scroll, in that order.
		assertEquals(Arrays.asList("event 100 100 1", "event 100 100 0",
				"event 200 200 1", "event 200 200 0", "event 200 200 1", "event 200 200 0",
				"event 300 300 1", "event 350 320 2", "event 400 340 2", "event 400 340 0",
				"event 500 100 3", "event 0 20 11", "event 0 30 11"), ShadowJNILib.sent("event"));

		assertFalse(panel().isShown());
		// A three-finger tap toggles the panel, and so does the menu key.
		fingers(3);
		assertTrue(panel().isShown());
		menu();
		assertFalse(panel().isShown());
		menu();
		assertTrue(panel().isShown());
		fingers(3);
		assertFalse(panel().isShown());

		// A two-finger tap turns option 6 to 1 and shows the mouse buttons without sending an
		// event, so the count stays 13.
		fingers(2);
		assertEquals(1, ShadowJNILib.option(6));
		assertTrue(desk.findViewById(R.id.layoutLButton).isShown());
		assertEquals(13, ShadowJNILib.sent("event").size());
	}

	@Test
	public void trackpadModeMovesTheCursorAndClicksWithTheMousePanel() throws Exception {
		open();
		fingers(2);
		assertEquals(1, ShadowJNILib.option(6));
		// The cursor starts at the screen centre, with margins 399 and 239 for the default shape.
		assertEquals(399, cursor().leftMargin);
		assertEquals(239, cursor().topMargin);
		touch(surface, 0, ACTION_DOWN, 100, 100);
		touch(surface, 20, ACTION_MOVE, 150, 100);
		touch(surface, 20, ACTION_UP, 150, 100);
		later(400);
		// A 50 px drag moves the cursor 50 px on screen (399 to 449) and sends one "mouse 10"
		// entry, carrying 400 240.
		assertEquals(Arrays.asList("mouse 10 400 240 0"), ShadowJNILib.sent("mouse"));
		assertEquals(449, cursor().leftMargin);
		tap(surface, 700, 400);
		// In this mode a tap clicks where the cursor is (450,240), not where the finger touched
		// (700,400).
		assertEquals(Arrays.asList("event 450 240 1", "event 450 240 0"), ShadowJNILib.sent("event"));

		View left = desk.findViewById(R.id.layoutLButton);
		// A tap sends 5 then 6. The hold then sends only 5 and shows the held icon, the surface
		// tap adds nothing, and the next left tap sends the 6. The right button sends 8 then 9.
		tap(left, 10, 10);
		touch(left, 0, ACTION_DOWN, 10, 10);
		later(700);
		touch(left, 0, ACTION_UP, 10, 10);
		later(400);
		assertEquals(R.drawable.trackpad_left_mouse_o, icon(desk.findViewById(R.id.imageLButton)));
		tap(surface, 700, 400);
		tap(left, 10, 10);
		assertEquals(R.drawable.trackpad_left_mouse, icon(desk.findViewById(R.id.imageLButton)));
		tap(desk.findViewById(R.id.layoutRButton), 10, 10);
		assertEquals(Arrays.asList("mouse 10 400 240 0", "mouse 5 450 240 0", "mouse 6 450 240 0",
				"mouse 5 450 240 0", "mouse 6 450 240 0", "mouse 8 450 240 0", "mouse 9 450 240 0"),
				ShadowJNILib.sent("mouse"));
		assertEquals(2, ShadowJNILib.sent("event").size());

		Bitmap arrow = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		arrow.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Sends a 32x32 cursor image with 10 and 6. Once it shows, the cursor's margins sit 15 and
		// 9 below the centre position.
		ShadowJNILib.sendCursor(10, 6, png.toByteArray());
		ImageView shape = ReflectionHelpers.getField(desk, "mImageCursor");
		settle(() -> shape.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shape.getDrawable()).getBitmap().getWidth() == 32);
		touch(surface, 0, ACTION_DOWN, 150, 100);
		touch(surface, 20, ACTION_MOVE, 100, 100);
		assertEquals(400 - 15, cursor().leftMargin);
		assertEquals(240 - 9, cursor().topMargin);
	}

	@Test
	public void trackpadCursorStaysOnTheDesktopAndPansTheViewWhileItCan() throws Exception {
		open();
		fingers(2);
		touch(surface, 0, ACTION_DOWN, 400, 240);
		// Dragging 500 px left from the centre holds the cursor at the left edge (margin -1), and
		// the picture, already at x 0, does not move.
		touch(surface, 20, ACTION_MOVE, 100, 240);
		touch(surface, 20, ACTION_MOVE, -100, 240);
		assertEquals(-1, cursor().leftMargin);
		assertArrayEquals(new int[] { 0, -120, 800, 600 }, picture());
		// Moving up 40 px pans the picture (offset -120 to -80) and leaves the cursor's row alone;
		// the next 100 px up moves the cursor to 139 while the picture stays at -80.
		touch(surface, 20, ACTION_MOVE, -100, 200);
		assertEquals(239, cursor().topMargin);
		assertArrayEquals(new int[] { 0, -80, 800, 600 }, picture());
		touch(surface, 20, ACTION_MOVE, -100, 100);
		assertEquals(139, cursor().topMargin);
		assertArrayEquals(new int[] { 0, -80, 800, 600 }, picture());
		touch(surface, 20, ACTION_UP, -100, 100);
		later(400);
		tap(surface, 400, 240);
		assertEquals(Arrays.asList("mouse 10 400 240 0", "mouse 10 100 240 0", "mouse 10 0 240 0",
				"mouse 10 0 240 0"), ShadowJNILib.sent("mouse"));
		// The tap clicks at the cursor's screen position after clamping, 0,140.
		assertEquals(Arrays.asList("event 0 140 1", "event 0 140 0"), ShadowJNILib.sent("event"));
	}

	@Test
	public void controlPanelButtonsActAndCloseThePanel() throws Exception {
		open();
		menu();
		click(R.id.controlpanel_scale);
		assertFalse(panel().isShown());
		// The scale button turns option 1 to 2, shows the smooth icon and a toast, and closes the
		// panel; pressing it again sets 1 and the sharp icon.
		assertEquals(2, ShadowJNILib.option(1));
		assertEquals(R.drawable.controlpanel_smooth, icon(desk.findViewById(R.id.controlpanel_scale)));
		assertEquals(1, ShadowToast.shownToastCount());
		menu();
		click(R.id.controlpanel_scale);
		assertEquals(1, ShadowJNILib.option(1));
		assertEquals(R.drawable.controlpanel_sharp, icon(desk.findViewById(R.id.controlpanel_scale)));

		menu();
		click(R.id.controlpanel_switch);
		assertEquals(2, ShadowJNILib.option(2));

		menu();
		click(R.id.controlpanel_scroll);
		WheelView wheel = find(desk.getWindow().getDecorView(), WheelView.class);
		assertTrue(wheel.isShown());
		desk.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		List<String> scrolls = new ArrayList<>();
		wheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView w) {
				scrolls.add("started");
			}

			public void onScrollingFinished(WheelView w) {
				scrolls.add("finished");
			}
		});
		touch(wheel, 0, ACTION_DOWN, 20, 100);
		// slow enough not to fling: the fling's animation only ends as the clock runs
		for (int y = 90; y >= 70; y -= 10)
			touch(wheel, 400, ACTION_MOVE, 20, y);
		touch(wheel, 400, ACTION_UP, 20, 70);
		assertEquals(Arrays.asList("event 0 20 11", "event 0 10 11"), ShadowJNILib.sent("event"));
		assertEquals(Arrays.asList("started", "finished"), scrolls);
		menu();
		click(R.id.controlpanel_scroll);
		assertFalse(wheel.isShown());

		menu();
		click(R.id.controlpanel_trackpad);
		assertEquals(1, ShadowJNILib.option(6));
		assertTrue(desk.findViewById(R.id.layoutLButton).isShown());
		assertEquals(R.drawable.controlpanel_trackpad, icon(desk.findViewById(R.id.controlpanel_trackpad)));
	}

	@Test
	public void trackballSendsMouseMovesAndClicks() throws Exception {
		open();
		for (int action : new int[] { ACTION_DOWN, ACTION_MOVE, ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0.1f, -0.2f, 0);
			e.setSource(InputDevice.SOURCE_TRACKBALL);
			desk.dispatchTrackballEvent(e);
		}
		// Trackball down and up send 5 and 6; the move scales 0.1,-0.2 by 50 to "mouse 138 5 -10".
		assertEquals(Arrays.asList("mouse 5 0 0 0", "mouse 138 5 -10 0", "mouse 6 0 0 0"), ShadowJNILib.sent("mouse"));
	}

	@Test
	public void gestureHintsShowAtStartFromThePanelAndAtFirstTrackpadUse() throws Exception {
		open();
		Dialog start = ShadowDialog.getLatestDialog();
		assertTrue(start instanceof GestureHintDialog && start.isShowing());
		assertNotNull(start.findViewById(R.id.hints_view));
		View keep = start.findViewById(R.id.hint_checkbox);
		assertTrue(keep.isShown());
		keep.performClick();
		// Clicking the keep checkbox stores HINTCHECK as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("HINTCHECK", true));
		start.findViewById(R.id.hint_button).performClick();
		assertFalse(start.isShowing());

		menu();
		click(R.id.controlpanel_hints);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != start && again.isShowing());
		assertNotNull(again.findViewById(R.id.hints_view));
		// Opened from the panel, the hints dialog hides the keep checkbox.
		assertFalse(again.findViewById(R.id.hint_checkbox).isShown());
		again.dismiss();

		fingers(2);
		Dialog trackpad = ShadowDialog.getLatestDialog();
		assertTrue(trackpad != again && trackpad.isShowing());
		// The first trackpad use shows another dialog, one without the hints view.
		assertNull(trackpad.findViewById(R.id.hints_view));
		assertFalse(trackpad.findViewById(R.id.hint_checkbox).isShown());
		trackpad.dismiss();
		fingers(2);
		// Two more two-finger taps switch away and back, ending in trackpad mode (option 6 is 1),
		// and neither shows a new dialog.
		fingers(2);
		assertEquals(1, ShadowJNILib.option(6));
		assertSame(trackpad, ShadowDialog.getLatestDialog());

		start();
		// A new DesktopActivity shows no start dialog now that HINTCHECK is false.
		assertSame(trackpad, ShadowDialog.getLatestDialog());
	}
}
