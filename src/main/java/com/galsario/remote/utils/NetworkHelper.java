package com.galsario.remote.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkHelper {
	private NetworkHelper()
	{}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The Wi-Fi address as WifiInfo gives it (first octet in the low byte).
	 */
	public static int getLocalIpAddressFromWifi(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getIpAddress();
	}

	/**
	 * The dotted address as a number, first octet highest, e.g. "192.168.1.2" gives 3232235778;
	 * 0 when it is not a number.
	 */
	public static long ipToInt(String ip) {
		long result = 0;
		try {
			for (String part : ip.trim().split("\\."))
				result = (result << 8) | Integer.parseInt(part);
		} catch (Exception e) {
			return 0;
		}
		return result;
	}
}
