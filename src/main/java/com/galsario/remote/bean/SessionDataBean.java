/*
 * Serializable carrier for one message: plugin id, message type, hotspot coordinates, declared
 * size and payload bytes. datasize is stored separately and is never checked against data.length.
 */
package com.galsario.remote.bean;

import android.util.Log;

import java.io.Serializable;

public class SessionDataBean implements Serializable {

	static final long	serialVersionUID = 1L;

	private int			pluginId;
	private int			msgType;
	/**
	 * There are getters but no setters for the hotspot fields, so they stay 0 unless
	 * deserialization fills them.
	 */
	private int			hotspotx;
	private int			hotspoty;
	private int			datasize;
	private byte[]		data;

	/**
	 * Logs every field at verbose level, with the payload as uppercase hex. For example, {0x1A,
	 * (byte) 0xFF} logs "0x1AFF", because a negative byte formats as its unsigned value. A null
	 * payload throws inside the loop and logs "0x00".
	 */
	public void dump() {
		StringBuffer sb = new StringBuffer();
		sb.append("0x");
		try {
			for (int i = 0; i < this.data.length; i++) {
				sb.append(String.format("%02X", this.data[i]));
			}
		} catch (Exception e) {
			sb.append("00");
		}
		Log.v("IRISView", "this:" + this);
		Log.v("IRISView", "pluginId:" + this.pluginId);
		Log.v("IRISView", "msgType:" + this.msgType);
		Log.v("IRISView", "hotspotx:" + this.hotspotx);
		Log.v("IRISView", "hotspoty:" + this.hotspoty);
		Log.v("IRISView", "datasize:" + this.datasize);
		Log.v("IRISView", "data:" + sb.toString());
	}

	public byte[] getData() {
		return data;
	}

	public int getDataSize() {
		return datasize;
	}

	public int getHotspotX() {
		return hotspotx;
	}

	public int getHotspotY() {
		return hotspoty;
	}

	public int getMsgType() {
		return msgType;
	}

	public int getPluginId() {
		return pluginId;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setDataSize(int datasize) {
		this.datasize = datasize;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setPluginId(int pluginId) {
		this.pluginId = pluginId;
	}
}
