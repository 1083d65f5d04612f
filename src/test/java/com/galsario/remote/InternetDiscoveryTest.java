/*
 * Checks signing in to the internet account that puts a remote computer on the main screen.
 * setUpAccount adds one streamer reached through an account and records every status broadcast in
 * order, plus the last error code. The tests then wait on that status sequence and on the list
 * showing the account's computer as its only row. One case signs in through settings with a wrong
 * and then the right password, then signs out. The other starts from a password kept in the old
 * format and checks that it moves to the new key and is used when the network changes.
 */
package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.preference.InternetDiscovery;
import com.galsario.remote.preference.RemoteSettings;
import com.galsario.remote.security.Coder;
import com.galsario.remote.security.CryptoObfuscator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class InternetDiscoveryTest extends RemoteTestCase {
	/**
	 * Every Status extra in the order the broadcasts arrive, with -1 for a broadcast that carries
	 * none.
	 */
	private final List<Integer> states = new ArrayList<>();
	private int errorCode;
	private SharedPreferences sp;
	private MainActivity main;
	private ListView list;

	@Before
	public void setUpAccount() {
		ShadowJNILib.Streamer home = ShadowJNILib.addStreamer("203.0.113.7", 6783, "W1", "Home PC", "pw", 2, 800, 480, 50000000, null, "home@jid");
		ShadowJNILib.addAccount("me@gmail.com", "secret", home);
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra("Status", -1));
				// Passing the current value as the default keeps the last error code when a
				// broadcast carries none.
				errorCode = intent.getIntExtra("ErrorCode", errorCode);
			}
		}, new IntentFilter("BC_XF_ST_UPDATE"));
	}

	private void startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		list = main.findViewById(R.id.list_view);
	}

	/** The list's single row when it is the account's computer, as a WAN row. */
	private boolean wanRowShown() {
		ListAdapter a = list.getAdapter();
		if (a.getCount() != 1)
			return false;
		ServerBean row = (ServerBean) a.getItem(0);
		// Work type 2, the account's jid and online status together mark the row as the account's
		// computer, shown as a WAN row.
		return "Home PC".equals(row.getMacName()) && row.getMacWorkType() == 2 && "home@jid".equals(row.getMacJid()) && row.getMacOnline();
	}

	private int last() {
		return states.isEmpty() ? -1 : states.get(states.size() - 1);
	}

	@Test
	public void signInWrongPasswordAndSignOut() throws Exception {
		startMain();
		RemoteSettings settings = SettingsTest.settingsOf(main);
		SettingsTest.click(settings, "internet_discovery");
		InternetDiscovery xd = Robolectric.buildActivity(InternetDiscovery.class, nextStarted(settings)).setup().get();
		EditText email = xd.findViewById(R.id.email_spinner);
		EditText pwd = xd.findViewById(R.id.password_edittext);
		Button button = xd.findViewById(R.id.sign_in_btn);
		TextView title = xd.findViewById(R.id.signin_title);
		// Sign-in stays disabled while both fields are empty.
		assertFalse(button.isEnabled());

		email.setText("me");
		pwd.setText("wrong");
		button.performClick();
		// A failed attempt ends on status 5 with error code 4, and the session's own status
		// settles at 2. Waiting on both avoids checking partway through.
		settle(() -> last() == 5 && XFSession.getInstance(app).getStatus() == 2);
		assertEquals(Arrays.asList(7, 8, 3, 5), states);
		assertEquals(4, errorCode);
		// The short name that was typed is completed to the full account address.
		assertEquals("me@gmail.com", email.getText().toString());
		assertEquals(app.getString(R.string.internet_discovery_sign_failed), title.getText().toString());
		assertEquals(Color.RED, title.getCurrentTextColor());
		assertNull(ShadowJNILib.signedIn());

		pwd.setText("secret");
		button.performClick();
		settle(() -> last() == 4 && wanRowShown());
		// The retry adds 8, 3 and then 4 on success, without repeating the 7 that opened the first
		// attempt.
		assertEquals(Arrays.asList(7, 8, 3, 5, 8, 3, 4), states);
		assertEquals("me@gmail.com", ShadowJNILib.signedIn());
		assertEquals(app.getString(R.string.internet_discovery_signed_in), title.getText().toString());
		assertEquals(app.getString(R.string.internet_discovery_sign_out), button.getText().toString());
		assertFalse(email.isEnabled());
		String stored = sp.getString("SP_KEY_XF_PWD_ENHANCED", "");
		assertNotEquals("secret", stored);
		assertEquals("secret", CryptoObfuscator.getInstance(app).decrypt(stored));

		button.performClick();
		settle(() -> last() == 2 && list.getAdapter().getCount() == 0);
		// Sign-out appends 6 then 2 after the seven earlier statuses, clears the stored email to
		// an empty string and returns the button to a disabled sign-in.
		assertEquals(Arrays.asList(6, 2), states.subList(7, states.size()));
		assertNull(ShadowJNILib.signedIn());
		assertEquals("", sp.getString("SP_KEY_XF_EMAIL", null));
		assertEquals("", email.getText().toString());
		assertEquals(app.getString(R.string.internet_discovery_sign_in), button.getText().toString());
		assertFalse(button.isEnabled());
	}

	/** The password as the old store kept it: AES of SHA-1(key)'s first 16 bytes, Base64 (Coder.AESEncryptor). */
	private static String oldStore(String pwd) throws Exception {
		// SHA-1 yields 20 bytes, and copyOf keeps the first 16 as an AES-128 key.
		byte[] key = Arrays.copyOf(Coder.encryptSHA("XF_AES_KEY_PLACEHOLDER".getBytes("UTF-8")), 16);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Base64.DEFAULT adds line breaks and a trailing newline to the encoded text.
		return Base64.encodeToString(c.doFinal(pwd.getBytes("UTF-8")), Base64.DEFAULT);
	}

	@Test
	public void oldStoredPasswordMovesAndSignsInOnNetworkChange() throws Exception {
		sp.edit().putString("SP_KEY_XF_EMAIL", "me@gmail.com").putString("SP_KEY_XF_PWD", "not a cipher text").commit();
		// Getting the session instance moves the old value. A value that does not decrypt is
		// dropped, leaving both keys empty.
		XFSession.getInstance(app);
		assertEquals("", sp.getString("SP_KEY_XF_PWD", null));
		assertEquals("", sp.getString("SP_KEY_XF_PWD_ENHANCED", ""));
		// Clearing the singleton makes the next getInstance build a new session, so the move runs
		// again for the second value.
		ReflectionHelpers.setStaticField(XFSession.class, "mInstance", null);

		sp.edit().putString("SP_KEY_XF_PWD", oldStore("secret")).commit();
		startMain();
		assertEquals("", sp.getString("SP_KEY_XF_PWD", null));
		assertEquals("secret", CryptoObfuscator.getInstance(app).decrypt(sp.getString("SP_KEY_XF_PWD_ENHANCED", "")));
		// The connectivity broadcast sent by startMain leads to a sign-in with the moved password.
		settle(() -> last() == 4 && wanRowShown());
		assertEquals("me@gmail.com", ShadowJNILib.signedIn());
	}
}
