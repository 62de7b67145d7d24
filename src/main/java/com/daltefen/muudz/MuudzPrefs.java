package com.daltefen.muudz;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over xml/preferences. MuudzHost and MuudzService pick up each change through
 * their OnSharedPreferenceChangeListener.
 */
public class MuudzPrefs extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
