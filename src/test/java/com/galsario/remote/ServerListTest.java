/*
 * Drives the main screen's computer list through the MainScreenCase helpers. Judging by their use
 * here, store saves a computer, streamer makes one answer at an address, addAccount with signIn
 * adds an account's computers, and launchMain shows the list. Each test waits with settle until
 * the list reaches a state, then checks row order, online flags and each row's status text.
 * Refresh, connectivity broadcasts and logging out change the list while it is showing.
 */
package com.galsario.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

public class ServerListTest extends MainScreenCase {
	@Test
	public void storedComputersShowOnlineOrNotBesideLanAndWanRows() throws Exception {
		store("Office", "127.0.1.5", 0, null);
		store("Den", "127.0.1.9", 0, null);
		// Office's stored address answers and Den's does not; Studio is on the device's 127.0.0.x
		// range, and Cabin comes only through the account.
		streamer("127.0.1.5", "U1", "OFFICE-PC", null);
		streamer("127.0.0.6", "U2", "Studio", null);
		ShadowJNILib.addAccount("me@example.com", "secret", streamer("203.0.113.7", "U3", "Cabin", "cabin@xf"));
		signIn("me@example.com", "secret");
		launchMain();
		// Waiting on the row count alone is not enough: Office's online flag can arrive after its
		// row appears.
		settle(() -> names().size() == 4 && row("Office").getMacOnline());
		// The stored rows come first, then the LAN find, then the account's computer.
		assertEquals(Arrays.asList("Den", "Office", "Studio", "Cabin"), names());
		assertEquals("", rowText("Office"));
		assertFalse(row("Den").getMacOnline());
		assertEquals(main.getString(R.string.could_not_reach), rowText("Den"));
		assertEquals(main.getString(R.string.discover), rowText("Studio"));
		assertEquals(main.getString(R.string.discover_jingle), rowText("Cabin"));
	}

	@Test
	public void refreshAndNetworkChangeFindComputers() throws Exception {
		store("Office", "127.0.1.5", 0, null);
		launchMain();
		assertEquals(Arrays.asList("Office"), names());
		View refresh = main.findViewById(R.id.b_refresh), scan = main.findViewById(R.id.title_scan);
		streamer("127.0.0.6", "U2", "Studio", null);
		refresh.performClick();
		// While a scan runs the refresh button is hidden and the scan indicator shown; the settle
		// below waits for both to flip back.
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.VISIBLE, scan.getVisibility());
		settle(() -> names().contains("Studio") && refresh.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, scan.getVisibility());
		streamer("127.0.0.7", "U4", "Attic", null);
		streamer("127.0.1.5", "U1", "OFFICE-PC", null);
		// A connectivity broadcast starts a new search, which adds Attic and brings the stored
		// Office online.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle(() -> names().contains("Attic") && row("Office").getMacOnline());
		assertEquals(Arrays.asList("Office", "Studio", "Attic"), names());
		// With no active network, the next broadcast leaves only the stored row and marks it
		// offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(Arrays.asList("Office"), names());
		assertFalse(row("Office").getMacOnline());
	}

	@Test
	public void lanWanAndStoredRowsMerge() throws Exception {
		// Each stored row is given a uid (U2, U3) that a found computer also has; the test expects
		// them as one row each, four rows in all.
		store("Studio", "127.0.0.6", 1, "U2");
		store("Cabin", "0.0.0.0", 2, "U3");
		streamer("127.0.0.6", "U2", "STUDIO", null);
		ShadowJNILib.addAccount("me@example.com", "secret", streamer("203.0.113.7", "U3", "CABIN", "cabin@xf"),
				streamer("127.0.0.8", "U4", "Laptop", "laptop@xf"), streamer("203.0.113.9", "U5", "Barn", "barn@xf"));
		signIn("me@example.com", "secret");
		launchMain();
		settle(() -> names().size() == 4 && row("Cabin").getMacOnline() && row("Studio").getMacOnline()
				&& row("Laptop").getMacWorkType() == 1);
		assertEquals(Arrays.asList("Cabin", "Studio", "Laptop", "Barn"), names());
		assertEquals(2, row("Cabin").getMacWorkType());
		assertEquals("cabin@xf", row("Cabin").getMacJid());
		// Barn was never stored, and its row is expected to have id -2.
		assertEquals(-2, row("Barn").getId());
		// Logging out removes the account-only row (Barn); the stored Cabin stays but is no longer
		// online.
		XFSession.getInstance(app).XFLogout();
		settle(() -> names().size() == 3);
		assertEquals(Arrays.asList("Cabin", "Studio", "Laptop"), names());
		assertFalse(row("Cabin").getMacOnline());
	}
}
