/*
 * Application subclass that acts as a process-wide holder for two server beans and three flags
 * that other screens read and write. It is plain fields behind getters and setters, with no
 * synchronization. The values last only as long as the process, and the beans stay null until they
 * are set.
 */
package com.galsario.remote;

import android.app.Application;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerStatusBean;

public class RemoteApp extends Application {

	private ServerStatusBean statusBean;// statusbean for the wol
	private ServerBean      macBean;// macbean for the wol
	/**
	 * All three flags start false and change only through their setters.
	 */
	private boolean         bhasDvmtest = false;
	private boolean         nameIsOk = false;
	private boolean         ipIsOk = false;
	public ServerBean getMacBean() {
		return macBean;
	}

	public ServerStatusBean getStatusBean() {
		return statusBean;
	}

	public boolean hasDvmtest() {
		return bhasDvmtest;
	}
	
	public boolean isIpIsOk() {
		return ipIsOk;
	}

	public boolean isNameIsOk() {
		return nameIsOk;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void setDvmtest(boolean bhasDvmtest) {
		this.bhasDvmtest = bhasDvmtest;
	}

    public void setIpIsOk(boolean ipIsOk) {
		this.ipIsOk = ipIsOk;
	}
	
	public void setMacBean(ServerBean macBean) {
		this.macBean = macBean;
	}

	public void setNameIsOk(boolean nameIsOk) {
		this.nameIsOk = nameIsOk;
	}

	public void setStatusBean(ServerStatusBean statusBean) {
		this.statusBean = statusBean;
	}

}
