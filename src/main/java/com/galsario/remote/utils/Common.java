package com.galsario.remote.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.galsario.remote.BuildConfig;

/**
 * Edition flags and shared helpers. This build is the free edition, release key code 99.
 */
public class Common {
	private Common()
	{}

	private static final int RELEASE_KEY_CODE = 99;

	/**
	 * Product EAN for the NOOK shop; only release key code 9 opens the shop, and this build has none.
	 */
	public static final String NOOK_EAN_KEY = "";

	/**
	 * Salt of CryptoObfuscator's key. Changing it makes every stored password unreadable.
	 */
	public static final byte[] CRYPTO_STORAGE_SALT = { 23, -61, 88, 4, -109, 41, 70, -12, 101, 9,
			-77, 52, 16, -98, 63, 120, -5, 37, 84, -40 };

	private static DisplayMetrics sDisplayMetrics = null;

	public static int getReleaseKeyCode() {
		return RELEASE_KEY_CODE;
	}

	/**
	 * Free editions (codes 8 and 99) end each session after five minutes.
	 */
	public static boolean isFreeMode() {
		return RELEASE_KEY_CODE == 8 || RELEASE_KEY_CODE == 99;
	}

	public static boolean isNOOK() {
		return RELEASE_KEY_CODE == 3 || RELEASE_KEY_CODE == 9;
	}

	public static boolean isEnableInternetDiscovery() {
		return true;
	}

	public static boolean isEnableUpdateCursor() {
		return true;
	}

	public static boolean isEnableOTP() {
		return true;
	}

	public static boolean isReleaseMode() {
		return !BuildConfig.DEBUG;
	}

	/**
	 * True when the device renders with OpenGL ES 2.0 (render type 1); this build renders bitmaps.
	 */
	public static boolean getRenderInfo() {
		return false;
	}

	/**
	 * The render type's name for the benchmark line: 0 bitmap, 1 OpenGL, 2 native surface.
	 */
	public static String getRenderType(int type) {
		switch (type) {
		case 0:
			return "/Bitmap";
		case 1:
			return "/GL";
		case 2:
			return "/Native";
		default:
			return "/" + type;
		}
	}

	public static int getProcessorNum() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static void setDisplayMetrics(DisplayMetrics dm) {
		sDisplayMetrics = dm;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return sDisplayMetrics;
	}

	/**
	 * The store page of this package, for sharing.
	 */
	public static String getShareThisPrefixLink(Context context) {
		return "http://market.android.com/details?id=" + context.getPackageName();
	}
}
