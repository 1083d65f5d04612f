/*
 * Builds the settings screen from one of two preference XML resources, chosen by Common.isNOOK(),
 * then removes entries that should not show. The experimental features entry stays only when the
 * launching intent's bHasDvmtest extra is true, and the internet discovery entry only when
 * Common.isEnableInternetDiscovery() returns true. Tapping either entry opens its own activity.
 */
package com.galsario.remote.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.galsario.remote.R;
import com.galsario.remote.utils.Common;

public class RemoteSettings  extends PreferenceActivity {

	private static final boolean DEBUG = false;
	private static final String TAG = "IRISView";

	public boolean bHasDvmtest = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Common.isNOOK())
			addPreferencesFromResource(R.xml.settings_nook);
		else
			addPreferencesFromResource(R.xml.settings); 

		// The launching intent must carry an extras bundle; a bundle without this key yields
		// false, which hides the experimental entry.
		bHasDvmtest = this.getIntent().getExtras().getBoolean("bHasDvmtest");

		PreferenceScreen prefScreen = getPreferenceScreen();

		// Hide Experimental Features if bHasDvmtest = false
		if(!bHasDvmtest) {
			Preference exp_pref = findPreference("settings_experimental_features");
			// The null checks allow either XML variant to leave the entry out.
			if (exp_pref != null && prefScreen != null) {
				prefScreen.removePreference(exp_pref);
			}
		}

		// Hide Internet Discovery if Common.isEnableInternetDiscovery() = false
		if(!Common.isEnableInternetDiscovery()) {
			Preference exp_pref = findPreference("internet_discovery");
			if(exp_pref != null && prefScreen != null) {
				prefScreen.removePreference(exp_pref);
			}
		}
	}

	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {        
		if ("settings_experimental_features".equals(preference.getKey())) {
			startActivity(new Intent(this, ExperimentalFeatures.class));
		} else if ("internet_discovery".equals(preference.getKey())) {
			startActivity(new Intent(this, InternetDiscovery.class));
		} else if ("USRTRACK".equals(preference.getKey())) {
		}

		// The superclass call runs after any activity is started, so default preference handling
		// still applies.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
}
