/*
 * Keeps one shared login session for the native jingle client and reports its state as app
 * broadcasts. Account details come from the default SharedPreferences, and the stored password is
 * decrypted before use. Login and logout requests are posted to a handler thread, which calls
 * JNILib. A listener thread started by startSTListener polls native status beans and feeds them
 * through statusUpdate, saveStatus and setStatus. Because the session observes itself, each
 * notified state change reaches update(), which sends a "BC_XF_ST_UPDATE" broadcast. All state
 * lives in static fields touched by the caller's thread, the handler thread, the listener thread
 * and the retry Timer.
 */
package com.galsario.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galsario.remote.bean.XFStatusBean;
import com.galsario.remote.security.Coder;
import com.galsario.remote.security.CryptoObfuscator;
import com.galsario.remote.utils.NetworkHelper;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class XFSession extends Observable implements Observer {
	private static final boolean DEBUG = false;
	private static final String TAG = "XF";

	/**
	 * Runs on the looper of the thread made in the constructor, so native login (what 0) and
	 * logout (what 1) run off the caller's thread; any other code does nothing.
	 */
	class XFHandler extends Handler {
		public XFHandler() {
			super();
		}
		public XFHandler(Looper looper) {
			super(looper);
		}
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 0:
	            nativeLogin();
	        	break;
	        case 1:
	            nativeLogout();
	        	break;
	        default:
	        	break;
	        }
	        super.handleMessage(msg);
	    }
	}
	
	private static XFSession mInstance = null;
	private static STListener	mStListener = null;
	private static XFHandler	mHandler;

	private static Context mContext;
	private static String mEmail;
	private static String mPasswd;
	/**
	 * Set by XFLogout and cleared by XFLogin; while set, LoginServer and its pending timer retries
	 * return at once.
	 */
	private static boolean mUILogout;
	/**
	 * True from a requested logout until the native quit status arrives; stHandleError uses it to
	 * repeat the logout instead of handling the error.
	 */
	private static boolean mPerformLogout;
	/**
	 * While true, setStatus stores states without notifying; it is cleared by native status 1 or
	 * by XFLogout.
	 */
	private static boolean mSkipNotify = false;
	private static int mLoginSt;
	private static int mLoginErr;

	
	private XFSession(Context context) {
		mContext = context;
        mEmail = null;
        mPasswd = null;
        mUILogout = false;
		mPerformLogout = false;
		mSkipNotify = false;
		// Starts in state 2 (LOGIN_ST_LOGOUT), the only state from which a real login is posted.
		mLoginSt = 2;
		mLoginErr = 0;

		HandlerThread handlerThread = new HandlerThread("XFHandlerThread");
		handlerThread.start();
		mHandler = new XFHandler(handlerThread.getLooper());
		
		// Move password to enhanced data.
		AESCryptoUpdate();
	}

	/**
	 * Lazily creates the instance under the class lock, so the context only counts on the first
	 * call (setContext replaces it later). It also registers the instance as its own observer, so
	 * setStatus notifications reach update().
	 */
	public static synchronized XFSession getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new XFSession(context);
			mInstance.addObserver(mInstance);
		}
		return mInstance;
	}
	
	/**
	 * Turns native status reporting on and then loops on nativeGetJingleStatus. isHalt is read
	 * only between polls, so close() waits in join until the current native call returns.
	 */
	private class STListener extends Thread {
		private volatile boolean isHalt = false;
		public void close() {
			this.isHalt = true;
			XFSession.this.enableSTListener(false);
			try {
				this.join();
			} catch (InterruptedException e) {
				Log.e(TAG,"Join failed:"+e.toString());
			}
		}

		@Override
		public void run() {
			XFSession.this.enableSTListener(true);
			while (!this.isHalt) {
				XFStatusBean bean = JNILib.nativeGetJingleStatus();
				XFSession.this.statusUpdate(bean);
			}
		}
	}
	
	/**
	 * Shared by every delayed login retry; each retry runs LoginServer again after 1000 ms.
	 */
	private final Timer timer = new Timer();
	
    private void nativeLogin() {
    	JNILib.nativeJingleLogin(mEmail, mPasswd);
    }
    
    private void nativeLogout() {
    	JNILib.nativeJingleLogout();
    }
	
	/**
	 * Guard order matters: a UI logout or a missing account stops everything, state 4 means
	 * already logged in, and any state other than 2 retries in 1 s. For example, state 6 keeps
	 * rescheduling until native quit status 7 maps the state to 2, and only then are state 7 and
	 * message 0 sent.
	 */
	private void LoginServer() {
		if ((true == mUILogout) || (false == this.getAccount())) {
			return;
		}
		if (4 == mLoginSt) {
			return;
		}
		if (2 != mLoginSt) {
			timer.schedule(new TimerTask() {
				public void run() {
					LoginServer();
				}
			}, 1000);
			return;
		}
		setStatus(7);
		mHandler.sendMessage(mHandler.obtainMessage(0));
	}
    
	/**
	 * Does nothing in state 2. Otherwise it marks the logout as requested and moves to state 6
	 * before posting message 1.
	 */
	private void LogoutServer() {
		if (2 == mLoginSt) {
			return;
		}
		mPerformLogout = true;
		setStatus(6);
		mHandler.sendMessage(mHandler.obtainMessage(1));
	}

	private void enableSTListener(boolean en) {
		if (en) {			
			JNILib.nativeSetOption(7, 1);
		} else {
			JNILib.nativeSetOption(7, 0);
		}
	}
	
	/**
	 * Returns false on an empty email, an empty stored password or a failed decryption (the
	 * exception is logged and pwd stays null). On success it caches the credentials that
	 * nativeLogin sends.
	 */
	private boolean getAccount() {
		boolean rc = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		String email = settings.getString("SP_KEY_XF_EMAIL", "");
		String atrpPwd = settings.getString("SP_KEY_XF_PWD_ENHANCED", "");
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(atrpPwd)) {
			String pwd = null;
			try {
				pwd = CryptoObfuscator.getInstance(mContext).decrypt(atrpPwd);
			} catch (Exception e) {
				Log.e(TAG, "decrypt:" + e.toString());
			}
			if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd)) {
				setAccountInfo(email, pwd);
				rc = true;
			}
		}
		return rc;
	}
	
	/**
	 * Blocks until the listener thread ends, then clears the reference so startSTListener can
	 * create a fresh one.
	 */
	public void closeSTListener() {
		if (null != mStListener) {
			mStListener.close();
		}
		mStListener = null;
	}

	/**
	 * Codes outside 0–8 give the same name as 0.
	 */
	public static String getSTName(int status) {
		String rc = "";
		switch (status) {
		case 0:
			rc = "LOGIN_ST_NONE";
			break;
		case 3:
			rc = "LOGIN_ST_LOGGING";
			break;
		case 7:
			rc = "LOGIN_ST_LOGGING_FIXME";
			break;
		case 4:
			rc = "LOGIN_ST_LOGINED";
			break;
		case 5:
			rc = "LOGIN_ST_LOGERR";
			break;
		case 2:
			rc = "LOGIN_ST_LOGOUT";
			break;
		case 6:
			rc = "LOGIN_ST_LOGOUTING";
			break;
		case 1:
			rc = "LOGIN_ST_CANCEL";
			break;
		case 8:
			rc = "LOGIN_ST_START";
			break;
		default:
			rc = "LOGIN_ST_NONE";
			break;
		}
		return rc;
	}
	
	public int getStatus() {
		return mLoginSt;
	}

	// Maps a native jingle status to a login state (see getSTName).
	private void saveStatus(int status) {
		// Unmapped native statuses keep the current state, but setStatus still runs, so observers
		// are told the same state again.
		int stNew = mLoginSt;
		switch (status) {
		case 1:
			stNew = 8;
			break;
		case 2:
			stNew = 3;
			break;
		case 3:
			stNew = 4;
			break;
		case 4:
			stNew = 5;
			break;
		case 7:
			stNew = 2;
			break;
		default:
			break;
		}
		setStatus(stNew);
	}

	public void setContext(Context context) {
		mContext = context;
	}
	
	private void setAccountInfo(String email, String pass) {
		mEmail = email;
		mPasswd = pass;
	}
	
	/**
	 * Native status 1 maps to state 8 and also clears mSkipNotify, which lets notifications
	 * resume. Unlisted statuses change nothing.
	 */
	private void statusUpdate(XFStatusBean bean) {
		switch (bean.getStatus()) {
		case 1:
			mSkipNotify = false;
			saveStatus(bean.getStatus());
			break;

		case 3:
			stHandleLogged(bean);
			break;
			
		case 4:
			stHandleError(bean);
			break;

		case 7:
			stHandleQuit(bean);
			break;

		case 2:
			saveStatus(bean.getStatus());
			break;

		default:
			break;
		}
	}

	/**
	 * Timing matters: a skip flag from the default case is set before saveStatus, but for the
	 * listed codes it is set after. Error 200 with a network connection stores 200, broadcasts
	 * state 5 with ErrorCode 200, then moves silently to 6 with no relogin. An unlisted code
	 * silences state 5, logs out and retries login every second until the state reaches 2. With no
	 * network, the flow only logs out and records the code.
	 */
	private void stHandleError(XFStatusBean bean) {
		int errorCode = bean.getErrorCode();
		if (0 == errorCode) {
			return;
		}

		if (mPerformLogout) {
			LogoutServer();
			return;
		}

		int flLogout = 0; // 1:logout
		int flLogin = 0; // 1:login again
		int flSkipNotify = 0; // 1:skip, 0:notify
		switch(errorCode) {
		case 0:
			break;

		case 4:
		case 200:
		case 202:
		case 204:
			flLogout = 1;
			mLoginErr = errorCode;
			flSkipNotify = 1;
			break;
			
		default:
			flLogout = 1;
			flLogin = 1;
			mSkipNotify = true;
			break;
		}

		saveStatus(bean.getStatus());
		
		if (!NetworkHelper.isNetworkAvailable(mContext)) {
			flLogout = 1;
			flLogin = 0;
			mLoginErr = errorCode;
			flSkipNotify = 1;
		}
		
		if (1 == flSkipNotify) {
			mSkipNotify = true;
		}
		if (1 == flLogout) {
			LogoutServer();
		}
		if (1 == flLogin) {
			LoginServer();
		}
	}

	private void stHandleLogged(XFStatusBean bean) {
		saveStatus(bean.getStatus());
	}

	/**
	 * Native status 7 ends a requested logout and maps to state 2, which releases any pending
	 * LoginServer retries.
	 */
	private void stHandleQuit(XFStatusBean bean) {
		if (mPerformLogout) {
			mPerformLogout = false;
		}
		saveStatus(bean.getStatus());
	}
	
	/**
	 * Always stores the state, even when notification is skipped, so getStatus stays current
	 * during silent transitions.
	 */
	public void setStatus(int status) {
		mLoginSt = status;
		if (false == mSkipNotify) {
			this.setChanged();
			this.notifyObservers(mLoginSt);
		}
	}

	/**
	 * Starts at most one listener; calls made while one exists are ignored.
	 */
	public void startSTListener() {
		if (null == mStListener) {
			mStListener = new STListener();
			mStListener.start();
		}
	}

	private static final String XF_ENCRYPT_KEY="XF_AES_KEY_PLACEHOLDER";
	/**
	 * Migrates a legacy password on every construction. If SP_KEY_XF_PWD is set, the value is
	 * decrypted with the fixed key, re-encrypted and saved under SP_KEY_XF_PWD_ENHANCED. The
	 * legacy entry is then blanked even if decryption failed, and in that case nothing is saved.
	 * Later runs find it empty and skip all of this.
	 */
	private void AESCryptoUpdate() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		String atrpPwd = settings.getString("SP_KEY_XF_PWD", "");
		if (!TextUtils.isEmpty(atrpPwd)) {
			String pwd = null;
			try {
				pwd = Coder.AESEncryptor.decrypt(XF_ENCRYPT_KEY, atrpPwd);
			} catch (Exception e) {
			}
			if (!TextUtils.isEmpty(pwd)) {
				String atrpPwdNew = CryptoObfuscator.getInstance(mContext).encrypt(pwd);
				settings.edit().putString("SP_KEY_XF_PWD_ENHANCED", atrpPwdNew).commit();
			}
			// Remove old password
			settings.edit().putString("SP_KEY_XF_PWD", "").commit();
		}
	}
	
	/**
	 * Clears mUILogout so login can proceed. In state 4 it re-sends state 4 so receivers learn the
	 * current state.
	 */
	public void XFLogin() {
		if (false == this.getAccount()) {
			return;
		}
		mUILogout = false;
		if (4 == mLoginSt) {
			setStatus(4);
		} else if (2 != mLoginSt) {
			// Not logged out yet. Retry shortly.
			timer.schedule(new TimerTask() {
				public void run() {
					LoginServer();
				}
			}, 1000);
		} else {
			// In logout state. Do real login now.
			setStatus(7);
			mHandler.sendMessage(mHandler.obtainMessage(0));
		}
	}

	/**
	 * Clears mSkipNotify so every logout state is broadcast. In state 2 it re-sends state 2.
	 */
	public void XFLogout() {
		mUILogout = true;
		mSkipNotify = false;
		if (2 == mLoginSt) {
			setStatus(2);
		} else {
			mPerformLogout = true;
			setStatus(6);
			mHandler.sendMessage(mHandler.obtainMessage(1));
		}
	}

	/**
	 * Ignores its arguments and reads mLoginSt when called. ErrorCode is attached only for state 5
	 * (LOGIN_ST_LOGERR).
	 */
	@Override
	public void update(Observable observable, Object data) {
		Intent intent = new Intent("BC_XF_ST_UPDATE");
		Bundle bundle = new Bundle();
		bundle.putInt("Status", mLoginSt);
		if (5 == mLoginSt) {
			bundle.putInt("ErrorCode", mLoginErr);
		}
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
	}
}
