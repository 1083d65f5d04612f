package com.galsario.remote.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galsario.remote.R;

/**
 * Experimental features screen, offered by the settings for test servers ("dvmtest").
 */
public class ExperimentalFeatures extends PreferenceActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.experimental_features);
		setTitle(R.string.settings_experimental_features);
		addPreferencesFromResource(R.xml.experimental_features);
	}
}
