/*
 * Preference screen for the study room: it loads pref_jpractice, wires the clear-data entry to
 * wipe the flashcard tables and saved 'store.*' settings, and listens on the default shared
 * preferences to keep deck size and flip limit in range.
 */
package com.draritix.jpractice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.draritix.jlptpractice.R;
import com.draritix.jpractice.flashcards.Constants;
import com.draritix.jpractice.flashcards.DbTools;

public class JpracticePreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int MIN_DECKSIZE = 5;
	private static final int MAX_DECKSIZE = 500;
	private static final int MIN_FLIP_LIMIT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_jpractice);
		
		// Clearing removes the database rows through DbTools and the stored keys from the
		// flashcards Constants preferences, then confirms with a toast; returning true marks the
		// click as handled.
		Preference p = this.findPreference("preference_jpractice_flashcards_cleardata");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				//delete all data
				DbTools.FlashCards.deleteAllEntries(JpracticePreferences.this);
				DbTools.FlippedCards.deleteAllEntries(JpracticePreferences.this);
				
				//delete all stored preferences
				Constants.getPreferences(JpracticePreferences.this)
				.edit()
				.remove(Constants.STORE_FUNC_PRM)
				.remove(Constants.STORE_INFO_PRM)
				.remove(Constants.STORE_JLPT_FILTER_PRM)
				.remove(Constants.STORE_METH_PRM)
				.remove(Constants.STORE_ORD_PRM)
				.remove(Constants.STORE_SET_SIZE_PRM)
				.remove(Constants.STORE_STAPLE_SIZE_PRM)
				.remove(Constants.STORE_TYPE_PRM)
				.commit();
				
				//show feedback to the user
				Toast.makeText(
						JpracticePreferences.this,
						R.string.jpractice_flashcards_pref_clear_confirm,
						Toast.LENGTH_SHORT).show();
				return true;
			}
			
		});
		
		//make sure to capture decksize and fliplimit changes
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);		
		// Registration is needed for onSharedPreferenceChanged to see edits made on this screen.
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sp,
			String key) {
		
		//make sure max decksize doesnt exceed limit
		//make sure min decksize is available
		if (key.equals(Constants.PREF_PRM_DECKSIZE)) {

			// Clamps to 5..500 and defaults to 50 when unset; writing the clamped value fires this
			// callback again, so 700 becomes 500, and the second call sees 500 and writes nothing.
			int i = sp.getInt(key, Constants.PREF_VAL_DECKSIZE_DEFAULT);
			
			if (i < MIN_DECKSIZE) {
				sp.edit().putInt(key, MIN_DECKSIZE).commit();
			}
			else if (i > MAX_DECKSIZE) {
				sp.edit().putInt(key, MAX_DECKSIZE).commit();
			}
		}
		else if (key.equals(Constants.PREF_PRM_FLIPLIMIT)) {

			// Only a lower bound applies here: a value of 0 becomes 1, and any larger limit is
			// kept.
			int i = sp.getInt(key, Constants.PREF_VAL_FLIPLIMIT_DEFAULT);
			
			if (i < MIN_FLIP_LIMIT) {
				sp.edit().putInt(key, MIN_FLIP_LIMIT).commit();
			}
		}
	}
}
