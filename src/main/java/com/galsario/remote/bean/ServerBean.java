/*
 * Holds one computer's connection settings and maps them to and from a row of the Remote.Servers
 * table: the Cursor constructor reads a row and getCV writes every column back, so a new column
 * has to go into both. Fields outside the table (IP, UPnP address and ports, width, height) are
 * filled at run time: updateMacIP resolves the typed address and calculateWidthAndHeight turns the
 * resolution key into pixel sizes before a connect. The bean is Serializable and Cloneable so it
 * can travel in a Bundle and be copied without sharing its hardware-address array.
 */
package com.galsario.remote.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;

import com.galsario.remote.provider.Remote;
import com.galsario.remote.utils.Common;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A computer in the list. Save type: -1 not saved, 0 manual, 1 LAN, 2 WAN. Work type: 0 direct,
 * 1 LAN discovery, 2 WAN (jingle). Id is -1 when not stored (-2 for a WAN item). Width and height
 * are filled by calculateWidthAndHeight for the connect.
 */
public class ServerBean implements Serializable, Cloneable {

	/**
	 * Fixed so that a bean serialized into a Bundle, as the password prompt reads it back under
	 * "macbean", deserializes with the same class version.
	 */
	static final long		serialVersionUID = 1L;

	/**
	 * Stays -1 until the bean is read from the table, where the Cursor constructor sets the row's
	 * _id.
	 */
	private long id = -1L;
	private String macName = "";
	private String macAddr = "";
	/**
	 * Null until updateMacIP runs; never stored in the table.
	 */
	private String macIP = null;
	private String macPwd = "";
	/**
	 * The same port that setMacPortString falls back to.
	 */
	private int macPort = 6783;
	/**
	 * calculateWidthAndHeight turns this default key into 1024 x 768.
	 */
	private String macResolution = "1024_768";
	private int macSaveType = -1;
	private int macWorkType = 0;
	private boolean macOnline = false;
	private String macUid = null;
	private String macJid = null;
	/**
	 * Six zero bytes by default; a row can replace it with a blob of another length or with null,
	 * and getMacHWAddrString handles both.
	 */
	private byte[] macHWAddr = new byte[6];
	private int macNetDevType = 9999;
	private String macUpnpIp = null;
	private int macUpnpAuthPort = 0;
	private int macUpnpVideoPort = 0;
	private int macUpnpAudioPort = 0;
	/**
	 * Not stored; width and height stay 0 until calculateWidthAndHeight runs.
	 */
	private int width = 0;
	private int height = 0;

	public ServerBean() {
	}

	/**
	 * Reads the row the cursor is on, so the caller positions it first, e.g. with moveToFirst; IP,
	 * UPnP fields, width and height keep their defaults.
	 */
	public ServerBean(Cursor c) {
		id = c.getLong(c.getColumnIndex(BaseColumns._ID));
		macName = c.getString(c.getColumnIndex(Remote.Servers.KEY_NAME));
		macAddr = c.getString(c.getColumnIndex(Remote.Servers.KEY_ADDR));
		macPwd = c.getString(c.getColumnIndex(Remote.Servers.KEY_PWD));
		macPort = c.getInt(c.getColumnIndex(Remote.Servers.KEY_PORT));
		macResolution = c.getString(c.getColumnIndex(Remote.Servers.KEY_RESOLUTION));
		macSaveType = c.getInt(c.getColumnIndex(Remote.Servers.KEY_SAVE_TYPE));
		macWorkType = c.getInt(c.getColumnIndex(Remote.Servers.KEY_WORK_TYPE));
		macUid = c.getString(c.getColumnIndex(Remote.Servers.KEY_UID));
		macJid = c.getString(c.getColumnIndex(Remote.Servers.KEY_JID));
		// Any nonzero value reads as online, and getCV writes back 1 or 0.
		macOnline = c.getInt(c.getColumnIndex(Remote.Servers.KEY_ON_LINE)) != 0;
		macHWAddr = c.getBlob(c.getColumnIndex(Remote.Servers.KEY_HWADDR));
		macNetDevType = c.getInt(c.getColumnIndex(Remote.Servers.KEY_NETDEVTYPE));
	}

	/**
	 * Every column but _id, for insert and update.
	 */
	public ContentValues getCV() {
		ContentValues cv = new ContentValues();
		cv.put(Remote.Servers.KEY_NAME, macName);
		cv.put(Remote.Servers.KEY_ADDR, macAddr);
		cv.put(Remote.Servers.KEY_PWD, macPwd);
		cv.put(Remote.Servers.KEY_PORT, macPort);
		cv.put(Remote.Servers.KEY_RESOLUTION, macResolution);
		cv.put(Remote.Servers.KEY_SAVE_TYPE, macSaveType);
		cv.put(Remote.Servers.KEY_WORK_TYPE, macWorkType);
		cv.put(Remote.Servers.KEY_UID, macUid);
		cv.put(Remote.Servers.KEY_JID, macJid);
		cv.put(Remote.Servers.KEY_ON_LINE, macOnline ? 1 : 0);
		cv.put(Remote.Servers.KEY_HWADDR, macHWAddr);
		cv.put(Remote.Servers.KEY_NETDEVTYPE, macNetDevType);
		return cv;
	}

	/**
	 * Resolves the address as typed into the IP; "0.0.0.0" when it can't be resolved.
	 */
	public void updateMacIP() {
		try {
			// A blank address skips the lookup, and spaces around a typed address are dropped.
			if (macAddr == null || macAddr.trim().length() == 0) {
				macIP = "0.0.0.0";
			} else {
				macIP = InetAddress.getByName(macAddr.trim()).getHostAddress();
			}
		} catch (Exception e) {
			macIP = "0.0.0.0";
		}
	}

	/**
	 * "W_H" gives W x H, "client_native" the display metrics Common keeps; "server_native" (and
	 * anything else) 0 x 0, so the server keeps its own size.
	 */
	public void calculateWidthAndHeight() {
		// Reset first so that an earlier result never survives a key that does not parse.
		width = 0;
		height = 0;
		if ("client_native".equals(macResolution)) {
			DisplayMetrics dm = Common.getDisplayMetrics();
			if (dm != null) {
				width = dm.widthPixels;
				height = dm.heightPixels;
			}
		} else if (macResolution != null) {
			// pos > 0 demands digits before the underscore: "1280_800" gives 1280 x 800, while
			// "_800" or a key without '_' leaves 0 x 0.
			int pos = macResolution.indexOf('_');
			if (pos > 0) {
				try {
					width = Integer.parseInt(macResolution.substring(0, pos));
					height = Integer.parseInt(macResolution.substring(pos + 1));
				} catch (NumberFormatException e) {
					width = 0;
					height = 0;
				}
			}
		}
	}

	@Override
	public Object clone() {
		try {
			// The shallow copy shares the strings, which cannot change, but it would also share
			// the byte array, so the array is copied.
			ServerBean bean = (ServerBean) super.clone();
			if (macHWAddr != null)
				bean.macHWAddr = macHWAddr.clone();
			return bean;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getMacName() {
		return macName;
	}
	public void setMacName(String macName) {
		this.macName = macName;
	}
	public String getMacAddr() {
		return macAddr;
	}
	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}
	public String getMacIP() {
		return macIP;
	}
	public void setMacIP(String macIP) {
		this.macIP = macIP;
	}
	public String getMacPwd() {
		return macPwd;
	}
	public void setMacPwd(String macPwd) {
		this.macPwd = macPwd;
	}
	public int getMacPort() {
		return macPort;
	}
	public void setMacPort(int macPort) {
		this.macPort = macPort;
	}
	public String getMacPortString() {
		return String.valueOf(macPort);
	}
	/**
	 * A field that is not a number sets the default port 6783.
	 */
	public void setMacPortString(String port) {
		try {
			// Spaces are trimmed, so " 5900 " gives 5900; a null string throws and also falls
			// back.
			macPort = Integer.parseInt(port.trim());
		} catch (Exception e) {
			macPort = 6783;
		}
	}
	public String getMacResolution() {
		return macResolution;
	}
	public void setMacResolution(String macResolution) {
		this.macResolution = macResolution;
	}
	public int getMacSaveType() {
		return macSaveType;
	}
	public void setMacSaveType(int macSaveType) {
		this.macSaveType = macSaveType;
	}
	public int getMacWorkType() {
		return macWorkType;
	}
	public void setMacWorkType(int macWorkType) {
		this.macWorkType = macWorkType;
	}
	public boolean getMacOnline() {
		return macOnline;
	}
	public void setMacOnline(boolean macOnline) {
		this.macOnline = macOnline;
	}
	public String getMacUid() {
		return macUid;
	}
	public void setMacUid(String macUid) {
		this.macUid = macUid;
	}
	public String getMacJid() {
		return macJid;
	}
	public void setMacJid(String macJid) {
		this.macJid = macJid;
	}
	public byte[] getMacHWAddr() {
		return macHWAddr;
	}
	public void setMacHWAddr(byte[] macHWAddr) {
		this.macHWAddr = macHWAddr;
	}
	/**
	 * e.g. "00:1A:2B:3C:4D:5E"; "" without an address.
	 */
	public String getMacHWAddrString() {
		StringBuilder sb = new StringBuilder();
		if (macHWAddr != null) {
			for (int i = 0; i < macHWAddr.length; i++) {
				if (i > 0)
					sb.append(':');
				// Masking with 0xff keeps a negative byte to two digits: -1 gives "FF" rather than
				// "FFFFFFFF".
				sb.append(String.format("%02X", macHWAddr[i] & 0xff));
			}
		}
		return sb.toString();
	}
	public int getMacNetDevType() {
		return macNetDevType;
	}
	public void setMacNetDevType(int macNetDevType) {
		this.macNetDevType = macNetDevType;
	}
	public String getMacUpnpIp() {
		return macUpnpIp;
	}
	public void setMacUpnpIp(String macUpnpIp) {
		this.macUpnpIp = macUpnpIp;
	}
	public int getMacUpnpAuthPort() {
		return macUpnpAuthPort;
	}
	public void setMacUpnpAuthPort(int macUpnpAuthPort) {
		this.macUpnpAuthPort = macUpnpAuthPort;
	}
	public int getMacUpnpVideoPort() {
		return macUpnpVideoPort;
	}
	public void setMacUpnpVideoPort(int macUpnpVideoPort) {
		this.macUpnpVideoPort = macUpnpVideoPort;
	}
	public int getMacUpnpAudioPort() {
		return macUpnpAudioPort;
	}
	public void setMacUpnpAudioPort(int macUpnpAudioPort) {
		this.macUpnpAudioPort = macUpnpAudioPort;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
}
