package com.android.vending.licensing;

/**
 * Stand-in for the licence library's checker (the licence server). There is no licence server
 * here, so every check is refused.
 */
public class LicenseChecker {
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}
}
