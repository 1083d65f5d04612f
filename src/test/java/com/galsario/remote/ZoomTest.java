/*
 * ZoomState is driven directly with sizes, offsets and padding; ZoomControl wraps it and adds zoom
 * about a point and panning, which are checked through the state it returns. Each expected number
 * follows by hand from the sizes given.
 */
package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The session view's arithmetic: fit and fill scales, offset bounds, zoom about a point, panning. */
public class ZoomTest {
	private static void assertView(ZoomState s, float zoom, int left, int top) {
		assertEquals(zoom, s.getZoom(), 0);
		assertEquals(left, s.getOffsetLeft());
		assertEquals(top, s.getOffsetTop());
	}

	@Test
	public void theViewFillsTheSurfaceAndStaysWithinItsBounds() {
		ZoomState s = new ZoomState();
		AtomicInteger told = new AtomicInteger();
		s.addObserver((o, arg) -> told.incrementAndGet());
		s.setVideoSize(500, 500);
		s.setSurfaceSize(1000, 500);
		// A 500x500 video in a 1000x500 surface needs scale 2 to fill the width, so the video
		// becomes 1000x1000 and the vertical offset may range from -500 to 0; it starts at -500.
		assertView(s, 2, 0, -500);
		assertEquals(2, told.get());

		s.setOffset(100, 100);
		assertView(s, 2, 0, 0);
		s.setOffset(0, 0);
		assertEquals(3, told.get());
		assertTrue(s.checkOffsetY(-1));
		assertFalse(s.checkOffsetY(1));
		assertTrue(s.checkOffsetX(1));

		// Padding of 10 and 20 widens that vertical range to -520..10, as the next two clamps
		// show.
		s.setPadding(10, 0, 20, 0);
		s.setOffset(0, 50);
		assertView(s, 2, 0, 10);
		s.setOffset(0, -600);
		assertView(s, 2, 0, -520);
		// At offset (0, -520) and zoom 2: x = 300 / 2 = 150 and y = (80 + 520) / 2 = 300; the
		// local conversion reverses it.
		PointF remote = s.getRemoteCoordinate(300, 80);
		assertEquals(150, remote.x, 0);
		assertEquals(300, remote.y, 0);
		PointF local = s.getLocalCoordinate(150, 300);
		assertEquals(300, local.x, 0);
		assertEquals(80, local.y, 0);

		// Zoom requests are clamped to the range 1..10.
		assertEquals(1, s.setZoom(0.5f), 0);
		assertEquals(10, s.setZoom(20), 0);

		ZoomState fixed = new ZoomState();
		fixed.setZoomEnable(false);
		fixed.setVideoSize(400, 300);
		fixed.setSurfaceSize(1000, 500);
		// With zoom off, 400x300 stays at scale 1 and is centred: (1000 - 400) / 2 = 300 and (500
		// - 300) / 2 = 100.
		assertView(fixed, 1, 300, 100);
	}

	@Test
	public void zoomKeepsThePointUnderTheFingersAndPanMovesTheViewAgainstTheFinger() {
		ZoomControl c = new ZoomControl();
		ZoomState s = c.getZoomState();
		AtomicInteger told = new AtomicInteger();
		c.setObserver((o, arg) -> told.incrementAndGet());
		c.setVideoSize(1000, 500);
		c.setSurfaceSize(1000, 500);
		assertView(s, 1, 0, 0);
		// centred on the offset, the zoom pans by nothing but is still told
		c.zoom(1.5f, 0, 0);
		assertView(s, 1.5f, 0, 0);
		assertEquals(3, told.get());
		c.zoom(1, 0, 0);
		c.zoom(2, 300, 100);
		// The remote point (300, 100) under the fingers stays put: 300 * 2 + offset = 300 gives
		// -300, and 100 * 2 + offset = 100 gives -100.
		assertView(s, 2, -300, -100);
		assertEquals(300, s.getRemoteCoordinate(300, 100).x, 0);
		c.pan(30.7f, -0.9f);
		// Panning subtracts the movement with fractions dropped: -300 - 30 = -330, and -0.9 moves
		// nothing.
		assertView(s, 2, -330, -100);
		c.pan(-1000, 0);
		// -330 + 1000 is clamped to 0.
		assertView(s, 2, 0, -100);
		c.zoom(50, 0, 0);
		// The zoom is clamped to 10; remote y 50 at local 0 stays there, and 50 * 10 + offset = 0
		// gives -500.
		assertView(s, 10, 0, -500);

		c.setPadding(0, 0, 40, 0, true);
		// With true, the offset follows the new 40 of padding; removing the padding with false
		// leaves the offset at -540.
		assertView(s, 10, 0, -540);
		c.setPadding(0, 0, 0, 0, false);
		assertView(s, 10, 0, -540);

		c.setZoomEnable(false);
		c.zoom(3, 500, 250);
		// With zoom off, the call changes nothing.
		assertView(s, 10, 0, -540);
	}
}
