/*
 * Settings screen whose entries come from the pref_main XML resource; the constant holds the key
 * for the kanji-of-the-day level setting.
 */
package com.draritix.jlptpractice;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MainPreferences extends PreferenceActivity {	
	
	//names of preferences
	
	public static final String STORE_KANJIOFTHEDAY_LEVEL = "preference.kanjioftheday.level"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_main);
	}
}
