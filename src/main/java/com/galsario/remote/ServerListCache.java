/*
 * Lazily created singleton holding a shared map of WAN servers keyed by string. Callers get the
 * live map itself, and the constructor reassigns the static map, so each new instance starts it
 * empty.
 */
package com.galsario.remote;

import com.galsario.remote.bean.ServerBean;

import java.util.Hashtable;

final class ServerListCache {
	private static Hashtable<String, ServerBean> wanServerMap;
	private static ServerListCache mInstance = null;

	public ServerListCache() {
		wanServerMap = new Hashtable<String, ServerBean>();
	}

	public static synchronized ServerListCache getInstance() {
		if (mInstance == null) {
			mInstance = new ServerListCache();
		}
		return mInstance;
	}

	public void clear() {
		wanServerMap.clear();
	}

	public Hashtable<String, ServerBean> getWANListCache() {
		return wanServerMap;
	}
}
