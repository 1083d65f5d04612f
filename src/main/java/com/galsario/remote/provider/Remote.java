package com.galsario.remote.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.galsario.remote.utils.Common;

public class Remote {
	private Remote()
	{}
	
	/**
	 * Schema for the servers table.
	 */
	public static final class Servers implements BaseColumns {
		private Servers()
		{};

		/**
		 * The content:// style URL for this table. 
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + Remote.getAuthority() + "/servers");
		
		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of servers.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galsario.servers";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single server.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galsario.servers";

		/**
		 * The key column name for servers table
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_NAME = "name"; 

		/**
		 * The content column name for servers table
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_ADDR = "addr";
		
		/**
		 * The content column name for servers table, password
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_PWD = "pwd";
		
		/**
		 * The content column name for servers table, port
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_PORT = "port";
		
		/**
		 * The content column name for servers table, resolution
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_RESOLUTION = "resolution";
		
		/**
		 * The content column name for servers table, save type
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_SAVE_TYPE = "savetype";
		
		/**
		 * The content column name for servers table, work type
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_WORK_TYPE = "worktype";
		
		/**
		 * The content column name for servers table, uid
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_UID = "uid";
		
		/**
		 * The content column name for servers table, jid
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_JID = "jid";
		
		/**
		 * The content column name for servers table, JID online status
		 * <P>Type: INT</P> 
		 */
		public static final String KEY_ON_LINE = "online";
		
		/**
		 * The content column name for servers table, netdevtype
		 * <P>Type: INT</P> 
		 */
		public static final String KEY_NETDEVTYPE = "netdevtype";
		
		/**
		 * The content column name for servers table, Hardware address
		 * <P>Type: BLOB</P> 
		 */
		public static final String KEY_HWADDR = "hwaddr";
		
		
		
		/**
		 * Row order matters. It sets the column order of PROJECTION and of the CREATE TABLE
		 * statement. RemoteProvider.insert() skips index 0, so _ID must stay first. A type string
		 * must be exactly "BLOB" for insert() to default it to bytes.
		 */
		public static final String[][] COLUMNS = new String[][] {
			{BaseColumns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
			{KEY_NAME, "TEXT NOT NULL"},
			{KEY_ADDR, "TEXT NOT NULL"},
			{KEY_PWD, "TEXT"},
			{KEY_PORT, "INTEGER"},
			{KEY_RESOLUTION, "TEXT NOT NULL"},
			{KEY_SAVE_TYPE, "INTEGER"},
			{KEY_WORK_TYPE, "INTEGER"},
			{KEY_UID, "TEXT"},
			{KEY_JID, "TEXT"},
			{KEY_ON_LINE, "INTEGER"},
			{KEY_HWADDR, "BLOB"},
			{KEY_NETDEVTYPE, "INTEGER"},
		};
		
		/**
		 * Filled from COLUMNS in the same order, e.g. PROJECTION[0] is _ID and PROJECTION[12] is
		 * netdevtype.
		 */
		public static String[] PROJECTION = null;
		static {
			PROJECTION = new String[COLUMNS.length];
			final int max = PROJECTION.length;
			for (int i = 0; i < max; i++) {
				PROJECTION[i] = COLUMNS[i][0]; 
			}
			
		}
		
		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = KEY_ADDR + " DESC";   
	}
	
	/**
	 * Adds a suffix to the base authority chosen by release key code. Any code not listed gets the
	 * bare base string. Android refuses to install two providers with the same authority, so each
	 * suffix gives a separate, coexisting authority.
	 */
	public static final String getAuthority() {
		String result = "com.galsario.remote.provider.Remote.Handset";
		
		switch (Common.getReleaseKeyCode()) {
		// Codes 3 and 9 share one suffix.
		case 3:
		case 9:
			result += ".Nook";
			break;
			
		case 1:
			result += ".TOSHIBA00";
			break;
			
		case 7:
			result += ".AVANQUEST01";
			break;
			
		case 8:
			result += ".Free1";
			break;
			
		case 6:
			result += ".Vodafone";
			break;
		case 99:
			result += ".Free";
			break;
		}
		
		return result;
	}
}
