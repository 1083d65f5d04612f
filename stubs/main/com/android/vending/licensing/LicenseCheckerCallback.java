package com.android.vending.licensing;

/**
 * Stand-in for the licence library's callback, with only what MainActivity implements.
 */
public interface LicenseCheckerCallback {
	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	public enum ApplicationErrorCode {
	}
}
