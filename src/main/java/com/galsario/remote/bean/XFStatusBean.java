/*
 * Mutable pair of a native status and an error code, read by the session's status listener; the
 * no-argument constructor sets both to 0.
 */
package com.galsario.remote.bean;

public class XFStatusBean {
	private int	mError;
	private int	mStatus;

	public XFStatusBean() {
		super();
		mError = mStatus = 0;
	}

	/**
	 * Argument order is status first, then error code.
	 */
	public XFStatusBean(int status, int value) {
		super();
		mError = value;
		mStatus = status;
	}

	public int getErrorCode() {
		return mError;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setErrorCode(int value) {
		mError = value;
	}

	public void setStatus(int value) {
		mStatus = value;
	}
}
