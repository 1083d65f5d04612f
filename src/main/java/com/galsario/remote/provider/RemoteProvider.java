/*
 * Serves a SQLite table of servers through a content provider. The static block builds the CREATE
 * TABLE statement from Remote.Servers.COLUMNS, registers a directory pattern and a single-row
 * pattern under Remote.getAuthority(), and builds the projection map used by query. onCreate only
 * makes the helper, so the database file is opened or upgraded on the first query, insert, update
 * or delete. Each write calls notifyChange, and query registers its cursor on the requested URI,
 * so open cursors hear about later changes.
 */
package com.galsario.remote.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RemoteProvider extends ContentProvider {
	private static final String TAG = "IRISMain"; 

	private static final String DATABASE_NAME = "remote.db";
	private static final int DATABASE_VERSION = 4;
	private static final String TABLE_NAME = "remote";
	private static final boolean DEBUG = false;

	/**
	 * Filled by the static block below before any provider instance exists, so
	 * DatabaseHelper.onCreate reads the finished statement.
	 */
	private static StringBuilder TABLE_CREATE = new StringBuilder();
	/**
	 * Maps each schema column to itself, so queries are limited to the table's own column names.
	 */
	private static HashMap<String, String> sServersProjectionMap;

	private DatabaseHelper mOpenHelper;
	private static final int SERVERS = 1;
	private static final int SERVER_ID = 2;
	
	private static final UriMatcher sUriMatcher;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version
			// is lower than DATABASE_VERSION.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from 3 to 4 keeps data: the ten older columns are read, the table is
			// rebuilt with the full current schema, and the rows are inserted again. Any other
			// version pair drops the table and every row in it.
			if (oldVersion == 3 && newVersion == 4) {
				Cursor c = db.query(TABLE_NAME, new String[] {Remote.Servers.KEY_NAME,
						Remote.Servers.KEY_ADDR, Remote.Servers.KEY_PWD, Remote.Servers.KEY_PORT,
						Remote.Servers.KEY_RESOLUTION, Remote.Servers.KEY_SAVE_TYPE, Remote.Servers.KEY_WORK_TYPE,
						Remote.Servers.KEY_UID, Remote.Servers.KEY_JID, Remote.Servers.KEY_ON_LINE}, null, null, null, null, null);
				
				ArrayList<ContentValues> contents = new ArrayList<ContentValues>();
				if (c.moveToFirst()) {
					do {
						ContentValues a = new ContentValues();
						a.put(Remote.Servers.KEY_NAME, c.getString(0));
						a.put(Remote.Servers.KEY_ADDR, c.getString(1));
						a.put(Remote.Servers.KEY_PWD, c.getString(2));
						a.put(Remote.Servers.KEY_PORT, c.getInt(3));
						a.put(Remote.Servers.KEY_RESOLUTION, c.getString(4));
						a.put(Remote.Servers.KEY_SAVE_TYPE, c.getString(5));
						a.put(Remote.Servers.KEY_WORK_TYPE, c.getString(6));
						a.put(Remote.Servers.KEY_UID, c.getString(7));
						a.put(Remote.Servers.KEY_JID, c.getString(8));
						a.put(Remote.Servers.KEY_ON_LINE, c.getString(9));
						
						// Rows carried over from version 3 get an empty hardware address and a
						// netdevtype of "9999" in the two columns that version 4 adds.
						a.put(Remote.Servers.KEY_HWADDR, "");
						a.put(Remote.Servers.KEY_NETDEVTYPE, "9999");
						
						contents.add(a);
						
					} while (c.moveToNext());
				}
				
				// The cursor is closed before the table it reads is dropped.
				c.close();

				db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME);
				onCreate(db);
				
				final int max = contents.size();
				ContentValues a;
				for (int i =0; i < max; i++) {
					a = contents.get(i);
					db.insert(TABLE_NAME, Remote.Servers.KEY_NAME, a);
				}
				
			} else {
				db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME);
				onCreate(db);
			}
		}
	}

	/**
	 * Initializes the CONTENT_URI matcher
	 */
	static {
		// With the current COLUMNS this yields "CREATE TABLE remote (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT, name TEXT NOT NULL, ..., netdevtype INTEGER);", with no comma after the
		// last column.
		final int column = Remote.Servers.COLUMNS.length; 
		
		TABLE_CREATE.append("CREATE TABLE " + TABLE_NAME + " (");
		for (int i = 0; i < column; i++) {
			TABLE_CREATE.append(Remote.Servers.COLUMNS[i][0])
			.append(" ")
			.append(Remote.Servers.COLUMNS[i][1]);
			
			if (i != column - 1) {
				TABLE_CREATE.append(", ");
			}
		}
		TABLE_CREATE.append(");");
		
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(Remote.getAuthority(), "servers", SERVERS); 
		// The "*" accepts any single path segment, so the id is not checked to be numeric; delete,
		// query and update quote it as an SQL string instead.
		sUriMatcher.addURI(Remote.getAuthority(), "servers/*", SERVER_ID);

		sServersProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < Remote.Servers.COLUMNS.length; i++ ) {
			String key = Remote.Servers.COLUMNS[i][0];
			sServersProjectionMap.put(key, key);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int effectedRow;

		switch(sUriMatcher.match(uri)) {
		case SERVERS:
			effectedRow = db.delete(TABLE_NAME, selection, selectionArgs);
			break;

		case SERVER_ID:
			// Segment 0 is "servers" and segment 1 the id; an id of 5 gives "_id='5'", and a
			// caller selection is ANDed on in parentheses.
			String id = uri.getPathSegments().get(1);
			effectedRow = db.delete(TABLE_NAME, BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(id)
					+ (!TextUtils.isEmpty(selection) ? " AND (" +
							selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the given URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return effectedRow;
	}

	@Override
	public String getType(Uri uri) {
		switch(sUriMatcher.match(uri)) {
		case SERVERS:
			return Remote.Servers.CONTENT_TYPE;

		case SERVER_ID:
			return Remote.Servers.CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Inserts are accepted only on the directory URI; the row id comes from the database.
		if (sUriMatcher.match(uri) != SERVERS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Works on a copy so filling in defaults leaves the caller's values unchanged.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Starts at 1 to skip _id so AUTOINCREMENT assigns it; any column left out gets "" or, for
		// BLOB, six zero bytes, which also satisfies the NOT NULL columns.
		for (int i = 1; i < Remote.Servers.COLUMNS.length; i++){
			String key = Remote.Servers.COLUMNS[i][0];
			String type = Remote.Servers.COLUMNS[i][1];
			if (values.containsKey(key) == false) {
				if (type.equals("BLOB")) {
					values.put(key, new byte[6]);
				} else {
					values.put(key, "");
				}
			}
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_NAME, Remote.Servers.KEY_NAME, values);
		// On success the returned URI is CONTENT_URI plus the new id, for example
		// ".../servers/12"; otherwise an SQLException is thrown.
		if (rowId > 0) {
			Uri serverUri = ContentUris.withAppendedId(Remote.Servers.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(serverUri, null);
			return serverUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		
		switch(sUriMatcher.match(uri)) {
			case SERVERS:
				qb.setProjectionMap(sServersProjectionMap);
				break;
			case SERVER_ID:
				qb.setProjectionMap(sServersProjectionMap);
				// Restricts the query to the row named in the URI; the builder ANDs this with any
				// caller selection.
				qb.appendWhere(BaseColumns._ID + "=");
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// A null or empty sortOrder falls back to ordering by addr descending.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = Remote.Servers.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Ties the cursor to this URI so notifyChange from later writes reaches it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int effectedRow;

		switch(sUriMatcher.match(uri)) {
		case SERVERS:
			effectedRow = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;
		case SERVER_ID:
			String id = uri.getPathSegments().get(1);
			// Builds the row filter the same way delete does: quoted id, then any caller selection
			// in parentheses.
			effectedRow = db.update(TABLE_NAME, values, BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(id) + 
					(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies on the request URI whatever the count of updated rows.
		getContext().getContentResolver().notifyChange(uri, null);
		return effectedRow;
	}
}
