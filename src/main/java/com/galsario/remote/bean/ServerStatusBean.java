/*
 * Serializable record of five independent flags with getters and setters; the class itself reads
 * none of them.
 */
package com.galsario.remote.bean;

import java.io.Serializable;

public class ServerStatusBean implements Serializable {

	static final long		serialVersionUID = 1L;

	/**
	 * Defaults: not saved into the DB, already saved, no delay, no reconnect, and a version check
	 * needed.
	 */
	private boolean bSaveIntoDB = false;
	private boolean bAlreadySaved = true;
	private boolean bNeedDelay = false;
	private boolean bNeedReconnect = false;
	private boolean bNeedChkVersion = true;	
	
	public boolean isAlreadySaved() {
		return bAlreadySaved;
	}
	public boolean isNeedChkVersion() {
		return bNeedChkVersion;
	}
	public boolean isNeedDelay() {
		return bNeedDelay;
	}
	public boolean isNeedReconnect() {
		return bNeedReconnect;
	}
	public boolean isSaveIntoDB() {
		return bSaveIntoDB;
	}
	public void setAlreadySaved(boolean bAlreadySaved) {
		this.bAlreadySaved = bAlreadySaved;
	}
	public void setNeedChkVersion(boolean bNeedChkVersion) {
		this.bNeedChkVersion = bNeedChkVersion;
	}
	public void setNeedDelay(boolean bNeedDelay) {
		this.bNeedDelay = bNeedDelay;
	}
	public void setNeedReconnect(boolean bNeedReconnect) {
		this.bNeedReconnect = bNeedReconnect;
	}
	public void setSaveIntoDB(boolean bSaveIntoDB) {
		this.bSaveIntoDB = bSaveIntoDB;
	}
}
