/*
 * Exercises the servers content provider through the app's ContentResolver: URI matching and MIME
 * types, inserts with defaults, single-row queries, updates and deletes, and the migration from a
 * version-3 database. add inserts a name and address into the directory URI and returns the new
 * row's URI. names joins column 1 of each cursor row with spaces, so whole orderings compare as
 * one string such as "C B A". assertRefused passes only when the call throws
 * IllegalArgumentException.
 */
package com.galsario.remote;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.provider.Remote;

import java.util.Arrays;

import org.junit.Test;

public class ProviderTest extends RemoteTestCase {
	private static final Uri DIR = Remote.Servers.CONTENT_URI;

	private Uri add(String name, String addr) {
		ContentValues v = new ContentValues();
		v.put(Remote.Servers.KEY_NAME, name);
		v.put(Remote.Servers.KEY_ADDR, addr);
		return app.getContentResolver().insert(DIR, v);
	}

	private String names(Uri uri, String sort) {
		StringBuilder sb = new StringBuilder();
		// The name is read by position, so this relies on PROJECTION putting the name at index 1.
		try (Cursor c = app.getContentResolver().query(uri, Remote.Servers.PROJECTION, null, null, sort)) {
			while (c.moveToNext())
				sb.append(c.getString(1)).append(' ');
		}
		return sb.toString().trim();
	}

	private static void assertRefused(Runnable r) {
		try {
			r.run();
			// fail throws an AssertionError, which the catch below does not take, so an accepted
			// call fails the test.
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void urisTypesAndUnknownUris() {
		ContentResolver cr = app.getContentResolver();
		assertEquals("content://com.galsario.remote.provider.Remote.Handset.Free/servers", DIR.toString());
		assertNotNull(app.getPackageManager().resolveContentProvider(Remote.getAuthority(), 0));
		assertEquals(Remote.Servers.CONTENT_TYPE, cr.getType(DIR));
		assertEquals(Remote.Servers.CONTENT_ITEM_TYPE, cr.getType(ContentUris.withAppendedId(DIR, 7)));
		Uri other = Uri.parse("content://" + Remote.getAuthority() + "/computers");
		assertRefused(() -> cr.getType(other));
		assertRefused(() -> cr.query(other, null, null, null, null));
		// Inserting on an item URI is refused too, not only paths the provider does not know.
		assertRefused(() -> cr.insert(ContentUris.withAppendedId(DIR, 7), new ContentValues()));
		assertRefused(() -> cr.delete(other, null, null));
	}

	@Test
	public void insertFillsDefaultsAndItemUrisTouchOneRow() {
		ContentResolver cr = app.getContentResolver();
		// No values at all: the row must still be created with defaults, checked below as an empty
		// name and resolution and a six-byte all-zero hardware address.
		Uri blank = cr.insert(DIR, null);
		assertEquals(Arrays.asList("servers", String.valueOf(ContentUris.parseId(blank))), blank.getPathSegments());
		try (Cursor c = cr.query(blank, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("", c.getString(c.getColumnIndex(Remote.Servers.KEY_NAME)));
			assertEquals("", c.getString(c.getColumnIndex(Remote.Servers.KEY_RESOLUTION)));
			assertArrayEquals(new byte[6], c.getBlob(c.getColumnIndex(Remote.Servers.KEY_HWADDR)));
		}
		Uri b = add("B", "10.0.0.2"), a = add("A", "10.0.0.1");
		add("C", "10.0.0.3");
		// Rows were inserted B, A, C; with no sort order they come back C B A, and with "addr ASC"
		// as A B C.
		assertEquals("C B A", names(DIR, null));
		assertEquals("A B C", names(DIR, "addr ASC"));
		assertEquals("B", names(b, null));
		ContentValues v = new ContentValues();
		v.put(Remote.Servers.KEY_NAME, "B2");
		assertEquals(1, cr.update(b, v, null, null));
		// An item URI still honours the selection: no row named "nope" means zero deletions, then
		// "A" matches and one row goes.
		assertEquals(0, cr.delete(a, "name=?", new String[] { "nope" }));
		assertEquals(1, cr.delete(a, "name=?", new String[] { "A" }));
		assertEquals(1, cr.delete(blank, null, null));
		assertEquals("C B2", names(DIR, null));
	}

	@Test
	public void upgradeFromVersion3KeepsComputers() {
		// Builds the old schema by hand, as a table named remote with its own column set, and
		// stamps version 3. The next open through the provider then starts from that version.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("remote.db"), null);
		old.execSQL("CREATE TABLE remote (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, addr TEXT NOT NULL,"
				+ " pwd TEXT, port INTEGER, resolution TEXT NOT NULL, savetype INTEGER, worktype INTEGER, uid TEXT, jid TEXT, online INTEGER)");
		old.execSQL("INSERT INTO remote VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 5, "Office", "10.0.0.5", "pw", 6783, "1280_800", 0, 0, "U1", null, 1 });
		old.setVersion(3);
		old.close();
		try (Cursor c = app.getContentResolver().query(DIR, Remote.Servers.PROJECTION, null, null, null)) {
			assertTrue(c.moveToFirst());
			ServerBean b = new ServerBean(c);
			assertEquals("Office", b.getMacName());
			assertEquals("1280_800", b.getMacResolution());
			assertEquals("U1", b.getMacUid());
			// The version-3 table has no column for this value; the assertion pins what the
			// upgrade fills in.
			assertEquals(9999, b.getMacNetDevType());
			// Exactly one row after the upgrade, so the old row is neither dropped nor duplicated.
			assertEquals(1, c.getCount());
		}
	}
}
