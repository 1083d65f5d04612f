/*
 * Runs a sign-in screen for an XFSession account: an email field with a dropdown of the device's
 * Google account names, a password field, and one button whose role is sign in, sign out or
 * cancel, depending on the session status. onCreate wires the views and restores saved
 * credentials. onStart registers for BC_XF_ST_UPDATE broadcasts and redraws from the session's
 * current status; onStop unregisters. Broadcasts and text edits both feed viewUpdate, which sets
 * the UI and bt_status, and onClick reads bt_status to log in, log out and clear the account, or
 * log out and keep it. Credentials live in default shared preferences, with the password stored
 * encrypted.
 */
package com.galsario.remote.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsario.remote.R;
import com.galsario.remote.XFSession;
import com.galsario.remote.security.CryptoObfuscator;

public class InternetDiscovery  extends Activity 
implements View.OnClickListener, View.OnFocusChangeListener  {
	private static final String TAG = "IRISView";
	private static final boolean DEBUG = false;
	private SharedPreferences  settings;
	/**
	 * Button roles held in bt_status (1, 2 and 3); onClick compares against them and treats any
	 * value other than BT_LOGOUT or BT_CANCEL as a login.
	 */
	private static final int	BT_LOGIN = 1;
	private static final int	BT_LOGOUT = BT_LOGIN + 1;
	private static final int	BT_CANCEL = BT_LOGOUT + 1;

	
	/**
	 * Error code from the last status-5 broadcast; only the status-5 branch of viewUpdate reads
	 * it, and it keeps its value until the next status-5 broadcast.
	 */
	private int mErrorCode;
	/**
	 * Set by every listed branch of viewUpdate; it starts as BT_LOGIN, so a click before any
	 * update attempts a login.
	 */
	private int bt_status = BT_LOGIN;
	/**
	 * Emptiness flags for the password and the trimmed email; viewUpdate and CheckAccountValidity
	 * recompute them from the fields on every call.
	 */
	private boolean bMailPwdIsOk = false;
	private boolean bMailNameIsOk = false;
	private TextView  mSignStText ;
	private ProgressBar mProBar;
	private AutoCompleteTextView mEmailEdit;
	private EditText mPwdEdit;
	private ImageButton mEmailBtn;
	private Button mSigninBtn;
	/**
	 * The title's original color, captured in initView so that non-error states can restore it
	 * after the error branch turns the title red.
	 */
	private int mTextColor;

	private XFSession mXFAccess;
	
	 /**
	  * Turns session status broadcasts into view updates; a broadcast with no Status extra is
	  * treated as status 2. It only receives between onStart and onStop.
	  */
	 protected BroadcastReceiver mReceiver =
	    new BroadcastReceiver() {
	        public void onReceive(Context context,Intent intent) {
	            String action = intent.getAction();
				if (action.equals("BC_XF_ST_UPDATE")) {
					int status = intent.getIntExtra("Status", 2);
					// 5 is the error status
					if(5 == status) {
						// A missing ErrorCode extra is stored as 0.
						mErrorCode = intent.getIntExtra("ErrorCode", 0);
					}
					viewUpdate(status);
				}
			}
	 };

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.internet_discovery);

		setTitle(R.string.internet_discovery);
		findView();
		initView();
		// Fetched after initView: the field texts are set there before the text watchers are
		// attached, so no watcher calls mXFAccess.getStatus() while the session is still null.
		mXFAccess = XFSession.getInstance(getApplicationContext());
	}

	
	
	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		super.onChildTitleChanged(childActivity, title);
	}

	public void onStart() {

		final IntentFilter statusIntentFilter = new IntentFilter();

		statusIntentFilter.addAction("BC_XF_ST_UPDATE");
		// The receiver is unregistered while the activity is stopped, so broadcasts sent in that
		// time are lost; the status is therefore read directly to bring the view up to date.
		registerReceiver(mReceiver,statusIntentFilter);
		

		viewUpdate(mXFAccess.getStatus());
		super.onStart();
	}

	public void onStop() {
		unregisterReceiver(mReceiver);
		super.onStop();
	}

	private void findView() {
		mSignStText = (TextView) findViewById(R.id.signin_title);
		mProBar = (ProgressBar) findViewById(R.id.signin_progress);
		mEmailEdit = (AutoCompleteTextView) findViewById(R.id.email_spinner);
		mPwdEdit = (EditText) findViewById(R.id.password_edittext);
		mEmailBtn = (ImageButton) findViewById(R.id.btn_email);
		mSigninBtn = (Button) findViewById(R.id.sign_in_btn);
	}

	private void initView() {
		// Only the names of com.google accounts go into the dropdown; with no such accounts the
		// array and the dropdown are empty.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		String[] emails = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			emails[i] = accounts[i].name;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, emails);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEmailEdit.setAdapter(adapter);

		mTextColor = mSignStText.getCurrentTextColor();
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Both keys default to an empty string, and an empty stored password is not decrypted, so
		// pwd stays null and the password field shows nothing.
		String email = settings.getString("SP_KEY_XF_EMAIL", "");
		String pwd = null;
		String encrypted_pwd = settings.getString("SP_KEY_XF_PWD_ENHANCED", "");

		if(!TextUtils.isEmpty(encrypted_pwd)) {
			try {
				pwd = CryptoObfuscator.getInstance(getApplicationContext()).decrypt(encrypted_pwd);
			} catch (Exception e) {
				// A decryption failure is only logged; pwd stays null and the user must retype the
				// password.
				Log.e(TAG, e.toString());
			}
		}

		// A device account is offered only when no email was saved, and then the saved password is
		// not restored. Example: no saved email and one Google account fills that account name and
		// an empty password.
		if (emails.length > 0 && TextUtils.isEmpty(email)) {
			mEmailEdit.setText(emails[0]);
			mPwdEdit.setText("");
		} else {
			mEmailEdit.setText(email);
			mPwdEdit.setText(pwd);
		}

		// A threshold of 100 characters keeps suggestions from showing for the prefilled text; the
		// first edit lowers it to 1 so typing filters the list at once.
		mEmailEdit.setThreshold(100);

		mEmailBtn.setOnClickListener(this);
		mSigninBtn.setOnClickListener(this);
		mEmailEdit.setOnFocusChangeListener(this);
		mEmailEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Re-checks the button's enabled state against the current session status after
				// each edit.
				viewUpdate(mXFAccess.getStatus());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mEmailEdit.setThreshold(1);
			}
		});

		// Consumes only the Enter key-up and moves focus to the password field; other keys pass
		// through.
		mEmailEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// If the event is a key-up event on the "enter" button
				if (
					keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					mPwdEdit.requestFocus();
					return true;
				} else
					return false;
			}
		});

		mPwdEdit.setOnFocusChangeListener(this);
		mPwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				bMailPwdIsOk = s.length() > 0;
				viewUpdate(mXFAccess.getStatus());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		mPwdEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// If the event is a key-up event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// Enter in the password field acts as a button tap, so it follows whatever
					// role bt_status holds at that moment.
					mSigninBtn.performClick();
					return true;
				} else
					return false;
			}
		});
	}
	
	private boolean CheckAccountValidity() {
		boolean ret = true;
		String name = mEmailEdit.getText().toString().trim();
		String pwd = mPwdEdit.getText().toString();

		mEmailEdit.setText(name);
		
		bMailNameIsOk = name.length() > 0;
		bMailPwdIsOk = pwd.length() > 0;

		//Auto attach xxx@gmail.com
		if(bMailNameIsOk && (name.indexOf("@") == -1)) {
			mEmailEdit.setText(name + "@gmail.com");
		}

		if (!bMailNameIsOk || !bMailPwdIsOk) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Blanks both stored keys, so the next initView finds no email and falls back to the first
	 * device account.
	 */
	private void DiscardAccountInfo() {
		settings.edit().putString("SP_KEY_XF_EMAIL", "").commit();
		settings.edit().putString("SP_KEY_XF_PWD_ENHANCED", "").commit();
	}

	/**
	 * Stores the email as it stands after CheckAccountValidity; if encryption throws,
	 * encrypted_pwd stays null and that is what is written under the password key.
	 */
	private void SaveAccountInfo() {

		String email = mEmailEdit.getText().toString();
		String encrypted_pwd = null;

		try {
			encrypted_pwd = CryptoObfuscator.getInstance(getApplicationContext()).encrypt(mPwdEdit.getText().toString());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		settings.edit().putString("SP_KEY_XF_EMAIL", email).commit();
		settings.edit().putString("SP_KEY_XF_PWD_ENHANCED", encrypted_pwd).commit();
	}
	
	/**
	 * Keeps both fields' focusable flags in step; viewUpdate passes false in every branch that
	 * disables the fields.
	 */
	private void setFocus(boolean focus) {
		if (focus == false) {
			mEmailEdit.setFocusableInTouchMode(false);
			mPwdEdit.setFocusableInTouchMode(false);
			mEmailEdit.setFocusable(false);
			mPwdEdit.setFocusable(false);
		} else {
			mEmailEdit.setFocusableInTouchMode(true);
			mPwdEdit.setFocusableInTouchMode(true);
			mEmailEdit.setFocusable(true);
			mPwdEdit.setFocusable(true);
		}
	}
	
	/**
	 * Maps a session status to the whole form; each listed branch sets the button, progress bar,
	 * title and field enablement, so nothing carries over from the previous status. Statuses 0, 2
	 * and 5 allow sign-in only when both fields are filled; 3 and 8 show progress with an active
	 * cancel button; 7 shows progress with a disabled cancel button; 4 offers sign-out; 1 and 6
	 * lock the idle form. Any other status leaves the views as they are.
	 */
	private void viewUpdate(int status) {
		String name = mEmailEdit.getText().toString();
		String pwd = mPwdEdit.getText().toString();

		// The email is trimmed before the test, so whitespace alone keeps sign-in disabled; the
		// password is not trimmed.
		bMailNameIsOk = name.trim().length() > 0;
		bMailPwdIsOk = pwd.length() > 0;

		switch (status) {
		case 0:
		case 2:
			if (bMailPwdIsOk && bMailNameIsOk) {
				mSigninBtn.setEnabled(true);
				mSigninBtn.setClickable(true);
			} else {
				mSigninBtn.setEnabled(false);
				mSigninBtn.setClickable(false);
			}
			mSigninBtn.setText(R.string.internet_discovery_sign_in);
			bt_status = BT_LOGIN;
			mProBar.setVisibility(View.GONE);
			mSignStText.setText(R.string.internet_discovery_sign_in_to_google_account);
			mSignStText.setTextColor(mTextColor);
			mEmailBtn.setEnabled(true);
			mEmailBtn.setClickable(true);
			mEmailEdit.setEnabled(true);
			mPwdEdit.setEnabled(true);

			setFocus(true);

			break;

		case 1:
		case 6:
			mSigninBtn.setEnabled(false);
			mSigninBtn.setClickable(false);
			mSigninBtn.setText(R.string.internet_discovery_sign_in);
			bt_status = BT_LOGIN;
			mProBar.setVisibility(View.GONE);
			mSignStText.setText(R.string.internet_discovery_sign_in_to_google_account);
			mSignStText.setTextColor(mTextColor);
			mEmailBtn.setEnabled(false);
			mEmailBtn.setClickable(false);
			mEmailEdit.setEnabled(false);
			mPwdEdit.setEnabled(false);

			setFocus(false);

			break;

		case 3:
		case 8:
			forceHideSoftKdb();
			mSigninBtn.setEnabled(true);
			mSigninBtn.setClickable(true);
			mSigninBtn.setText(R.string.cancel_button);
			// With BT_CANCEL, the next click logs out but keeps the saved account.
			bt_status = BT_CANCEL;
			mProBar.setVisibility(View.VISIBLE);
			mSignStText.setText(R.string.internet_discovery_sign_verify);
			mSignStText.setTextColor(mTextColor);
			mEmailBtn.setEnabled(false);
			mEmailBtn.setClickable(false);
			mEmailEdit.setEnabled(false);
			mPwdEdit.setEnabled(false);

			setFocus(false);

			break;

		case 5:

			if (bMailPwdIsOk && bMailNameIsOk) {
				mSigninBtn.setEnabled(true);
				mSigninBtn.setClickable(true);
			} else {
				mSigninBtn.setEnabled(false);
				mSigninBtn.setClickable(false);
			}
			mSigninBtn.setText(R.string.internet_discovery_sign_in);
			bt_status = BT_LOGIN;
			mProBar.setVisibility(View.GONE);
			if (4 == mErrorCode)
				mSignStText.setText(R.string.internet_discovery_sign_failed);
			else
				mSignStText.setText(R.string.internet_discovery_sign_failed);

			// Red marks the failure; the next status-0, 2, 3 or 4 update restores mTextColor.
			mSignStText.setTextColor(Color.RED);
			mEmailBtn.setEnabled(true);
			mEmailBtn.setClickable(true);
			mEmailEdit.setEnabled(true);
			mPwdEdit.setEnabled(true);

			setFocus(true);

			break;

		case 4:
			forceHideSoftKdb();
			mSigninBtn.setEnabled(true);
			mSigninBtn.setClickable(true);
			mSigninBtn.setText(R.string.internet_discovery_sign_out);
			// With BT_LOGOUT, the next click logs out and also discards the stored and displayed
			// credentials.
			bt_status = BT_LOGOUT;
			mProBar.setVisibility(View.GONE);
			mSignStText.setText(R.string.internet_discovery_signed_in);
			mSignStText.setTextColor(mTextColor);
			mEmailBtn.setEnabled(false);
			mEmailBtn.setClickable(false);
			mEmailEdit.setEnabled(false);
			mPwdEdit.setEnabled(false);

			setFocus(false);

			break;

		case 7:
			forceHideSoftKdb();
			mSigninBtn.setEnabled(false);
			mSigninBtn.setClickable(false);
			mSigninBtn.setText(R.string.cancel_button);
			bt_status = BT_CANCEL;
			mProBar.setVisibility(View.VISIBLE);
			mSignStText.setText(R.string.internet_discovery_sign_verify);
			mSignStText.setTextColor(mTextColor);
			mEmailBtn.setEnabled(false);
			mEmailBtn.setClickable(false);
			mEmailEdit.setEnabled(false);
			mPwdEdit.setEnabled(false);

			setFocus(false);

			break;

		default: {
		}
			;
		}
	}

	/**
	 * Hides the keyboard for both fields' windows, since either field may hold it when a status
	 * change disables them.
	 */
	private void forceHideSoftKdb() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEmailEdit.getWindowToken(), 0);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPwdEdit.getWindowToken(), 0);
	}

	/**
	 * Proceeds only when both fields are filled; credentials are saved before XFLogin, so a later
	 * initView restores them even if login fails.
	 */
	private void LoginServer() {
		if (CheckAccountValidity()) {
			SaveAccountInfo();
			if (null != mXFAccess) {
				mXFAccess.XFLogin();
			}
		}
	}

	/**
	 * bClear true (sign-out) wipes the stored and displayed credentials, while false (cancel)
	 * keeps them; the session receives the same XFLogout either way.
	 */
	private void LogoutServer(boolean bClear) {
		if(bClear) {
			DiscardAccountInfo();
			mEmailEdit.setText("");
			mPwdEdit.setText("");
		}
		
		if(null != mXFAccess) {
			mXFAccess.XFLogout();
		}
	}

	
	/**
	 * The email button opens the account dropdown. The sign-in button hides the keyboard, closes
	 * the dropdown and dispatches on bt_status.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_email:
			mEmailEdit.showDropDown();
			break;

		case R.id.sign_in_btn:
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);

			mEmailEdit.dismissDropDown();

			switch (bt_status) {
			case BT_LOGOUT:
				LogoutServer(true);
				break;

			case BT_CANCEL:
				LogoutServer(false);
				break;

			default:
				LoginServer();
				break;
			}
			break;
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.email_spinner:
			// Losing focus applies the same "@gmail.com" completion as CheckAccountValidity, so
			// the user sees the completed address before signing in.
			if(hasFocus == false) {
				AutoCompleteTextView temp = (AutoCompleteTextView)v;
				String name = temp.getText().toString().trim();
				//Auto attach xxx@gmail.com
				if((name.length() > 0) && (name.indexOf("@") == -1)) {
					temp.setText(name + "@gmail.com");
				}
			}
			break;

		case R.id.password_edittext:
			// Gaining focus empties the password field; its watcher then sees length 0, and in
			// statuses 0, 2 and 5 viewUpdate disables sign-in until the password is retyped.
			if(hasFocus) {
				EditText temp = (EditText)v;
				temp.setText("");
			}
			break;

		default:
			break;
		}
		
	}
}
