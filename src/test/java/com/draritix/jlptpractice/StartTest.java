/*
 * Robolectric tests of MainMenu's first start, where acceptance of the terms is kept in the
 * "settings" preferences. Without a stored acceptance, or with a stored version other than 1, a
 * terms dialog shows and the menu layout is not set. Rejecting finishes the activity and stores
 * neither key, while accepting stores tos.accepted and tos.version 1 and shows the menu with the
 * kanji of the day.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private SharedPreferences settings() {
		// Private preferences file holding the tos.accepted and tos.version keys.
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private AlertDialog termsDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Presses the terms dialog's positive button, idles, then waits until the kanji literal has
	 * text, since it is filled after the click returns.
	 */
	static MainMenu acceptAndStart() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final TextView literal = (TextView) menu.findViewById(R.id.dictionary_entry_literal);
		Ui.until(() -> literal.getText().length() > 0);
		return menu;
	}

	@Test
	public void rejectClosesAndStoresNothing() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		AlertDialog dialog = termsDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
		// Nothing is written on rejection, so the next start asks again.
		assertFalse(settings().contains("tos.accepted"));
		assertFalse(settings().contains("tos.version"));
	}

	@Test
	public void acceptShowsTheMenuWithTheKanjiOfTheDay() throws Exception {
		MainMenu menu = acceptAndStart();
		assertTrue(settings().getBoolean("tos.accepted", false));
		assertEquals(1, settings().getInt("tos.version", -1));
		for (int id : new int[] {R.id.mainmenu_dictionary, R.id.mainmenu_flashcard, R.id.mainmenu_studyroom, R.id.mainmenu_test}) {
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		}
		String literal = ((TextView) menu.findViewById(R.id.dictionary_entry_literal)).getText().toString();
		DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(menu);
		// The shown literal must match the kanji whose id JapaneseUtils.getKanjiOfTheDayId returns
		// for -1.
		assertEquals(kd.getKanji(JapaneseUtils.getKanjiOfTheDayId(kd, -1)).getValue(), literal);
		String meanings = ((TextView) menu.findViewById(R.id.dictionary_entry_meanings_value)).getText().toString();
		assertFalse(meanings.isEmpty());
	}

	@Test
	public void theNextStartGoesStraightToTheMenu() {
		// Version 1 accepted and preference.first.time false give a start with no dialog at all.
		settings().edit().putBoolean("tos.accepted", true).putInt("tos.version", 1).commit();
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("preference.first.time", false).commit();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertNotNull(menu.findViewById(R.id.mainmenu_dictionary));
	}

	@Test
	public void aChangedVersionAsksAgain() {
		// A stored version of 0 differs from 1, so the dialog returns and the menu's views are not
		// yet in the layout.
		settings().edit().putBoolean("tos.accepted", true).putInt("tos.version", 0).commit();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertTrue(termsDialog().isShowing());
		assertNull(menu.findViewById(R.id.mainmenu_dictionary));
	}
}
