/*
 * Drives the dictionary screens under Robolectric. DictionaryActivity routes searches,
 * DictionaryEntryBrowserActivity lists matches, DictionaryEntryActivity shows one kanji, and the
 * content provider serves the same kanji data to other apps. The screens are not chained: each
 * test reads the Intent that a click starts and, when it needs the next screen, builds that
 * activity from the Intent itself. History and favourites rows are written first and then checked
 * on screen, where they are listed newest first, so the tests pause between writes.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.draritix.jpractice.confusingkanjis.DetailedComparisonActivity;
import com.draritix.widget.DraritixTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private DictionaryActivity openDictionary() {
		return Robolectric.buildActivity(DictionaryActivity.class).setup().get();
	}

	/**
	 * getNextStartedActivity removes and returns the oldest started Intent, or null when the click
	 * started nothing; a null result is how a rejected search is detected.
	 */
	private Intent search(DictionaryActivity dictionary, String text) {
		((EditText) dictionary.findViewById(R.id.dictionary_searchTerms)).setText(text);
		dictionary.findViewById(R.id.dictionary_searchbutton).performClick();
		return shadowOf(dictionary).getNextStartedActivity();
	}

	/**
	 * Uses a fresh KanjiDict2 on each call; the literal must exist, because the result is
	 * dereferenced directly.
	 */
	private static long kanjiId(String literal) {
		return new DictionaryUtils.KanjiDict2(RuntimeEnvironment.getApplication()).getKanji(literal).getId();
	}

	/** The kanji the result list shows, in order. */
	private DictionaryEntryBrowserActivity results(Intent intent, List<String> literals) throws Exception {
		final DictionaryEntryBrowserActivity browser = Robolectric.buildActivity(DictionaryEntryBrowserActivity.class, intent).setup().get();
		final ListView list = browser.getListView();
		Ui.until(() -> list.getAdapter() != null);
		// populateItems lays out the rows so that getChildAt returns views; without it the list
		// has no children to read.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			literals.add(((TextView) list.getChildAt(i).findViewById(R.id.dictionary_entries_item_literal)).getText().toString());
		}
		return browser;
	}

	@Test
	public void searchRoutesEachKindOfInputAndKeepsHistory() throws Exception {
		DictionaryActivity dictionary = openDictionary();
		// Opening the dictionary shows the explanation dialog first.
		assertEquals(context.getString(R.string.Dictionary_explain), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		for (String text : new String[] {"mizu", "みず", "water"}) {
			Intent intent = search(dictionary, text);
			assertEquals(DictionaryEntryBrowserActivity.class.getName(), intent.getComponent().getClassName());
			List<String> found = new ArrayList<String>();
			results(intent, found);
			// Romaji, kana and English all reach the browser, which must list 水 first.
			assertEquals(text, "水", found.get(0));
		}
		Intent byLiteral = search(dictionary, "水");
		// A single kanji skips the list and opens the entry page with the literal extra.
		assertEquals(DictionaryEntryActivity.class.getName(), byLiteral.getComponent().getClassName());
		assertEquals("水", byLiteral.getStringExtra("literal"));
		// Plain digits are taken as a kanji id and passed as _id.
		assertEquals(5, search(dictionary, "5").getLongExtra("_id", -1));
		int shown = ShadowDialog.getShownDialogs().size();
		// Mixed romaji and digits start nothing and show one more dialog instead.
		assertNull(search(dictionary, "mizu5"));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

		Cursor history = DictionaryUtils.SearchHistory.getEntries(context);
		// Six texts were searched and five rows are expected, so one of them is not kept in the
		// history.
		assertEquals(5, history.getCount());
		history.close();
		Robolectric.buildActivity(DictionaryActivity.class).setup();
		// A second opening adds no dialog, so the explanation is shown only once.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void filtersListTheKanjiThatPassThem() throws Exception {
		DictionaryActivity dictionary = openDictionary();
		CheckedTextView any = (CheckedTextView) dictionary.findViewById(R.id.dictionary_filter_any);
		CheckedTextView jlpt2 = (CheckedTextView) dictionary.findViewById(R.id.dictionary_filter_jlpt2);
		// Checking a JLPT filter unchecks Any, and unchecking it checks Any again; the third click
		// leaves JLPT 2 on.
		jlpt2.performClick();
		assertFalse(any.isChecked());
		jlpt2.performClick();
		assertTrue(any.isChecked());
		jlpt2.performClick();
		((EditText) dictionary.findViewById(R.id.dictionary_filter_strokecount)).setText("5");
		((EditText) dictionary.findViewById(R.id.dictionary_filter_radicalclassical)).setText("75");
		List<String> found = new ArrayList<String>();
		// A blank text with stroke count 5 and classical radical 75 must list exactly 未 and 末, and
		// a filter search like this adds nothing to the history.
		results(search(dictionary, " "), found);
		assertEquals(2, found.size());
		assertTrue(found.contains("未") && found.contains("末"));
		Cursor history = DictionaryUtils.SearchHistory.getEntries(context);
		assertEquals(0, history.getCount());
		history.close();
	}

	@Test
	public void resultListTapsLongPressesScrollsAndShowsNoMatch() throws Exception {
		List<String> found = new ArrayList<String>();
		// The browser is built directly from a readings extra, as a search would pass it.
		DictionaryEntryBrowserActivity browser = results(new Intent().putExtra("readings", "hi"), found);
		assertEquals("日", found.get(0));
		ListView list = browser.getListView();
		final View row = list.getChildAt(0);
		Ui.until(() -> ((TextView) row.findViewById(R.id.dictionary_entries_item_readings)).getText().length() > 0);
		assertTrue(((TextView) row.findViewById(R.id.dictionary_entries_item_meanings)).getText().toString().contains("sun"));
		assertTrue(((TextView) row.findViewById(R.id.dictionary_entries_item_readings)).getText().toString().contains("ニチ"));
		// The latest toast is expected to give the stroke count of 日.
		assertEquals("4 strokes", ShadowToast.getTextOfLatestToast());
		long id = list.getAdapter().getItemId(0);
		// Context item 1 adds the row's kanji as a type 1 favourite, and item 2 removes it.
		browser.onContextItemSelected(Ui.contextItem(1, row, 0, id));
		assertTrue(DictionaryUtils.Favourites.hasEntry(context, id, 1));
		browser.onContextItemSelected(Ui.contextItem(2, row, 0, id));
		assertFalse(DictionaryUtils.Favourites.hasEntry(context, id, 1));
		shadowOf(list).performItemClick(0);
		// Tapping a row opens the entry page by _id, not by literal.
		assertEquals(kanjiId("日"), shadowOf(browser).getNextStartedActivity().getLongExtra("_id", -1));

		found.clear();
		browser = results(new Intent().putExtra("readings", "zzz"), found);
		assertTrue(found.isEmpty());
		// A query with no match leaves the list empty and shows the empty view.
		assertEquals(View.VISIBLE, browser.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void historyTabRerunsDeletesAndDeletesAll() throws Exception {
		DictionaryActivity dictionary = openDictionary();
		search(dictionary, "mizu");
		Thread.sleep(5);
		search(dictionary, "hon");
		TabHost tabs = dictionary.getTabHost();
		// Tab 1 is the history; it lists newest first, so "hon" heads it.
		tabs.setCurrentTab(1);
		ListView list = (ListView) dictionary.findViewById(R.id.dictionary_history);
		shadowOf(list).populateItems();
		assertEquals("hon", ((TextView) list.getChildAt(0)).getText().toString());
		shadowOf(list).performItemClick(0);
		// Tapping a history row reruns that text as a readings search.
		assertEquals("hon", shadowOf(dictionary).getNextStartedActivity().getStringExtra("readings"));
		tabs.setCurrentTab(1);
		list = (ListView) dictionary.findViewById(R.id.dictionary_history);
		shadowOf(list).populateItems();
		// Context item Menu.FIRST on row 1 deletes "mizu" and leaves one row.
		dictionary.onContextItemSelected(Ui.contextItem(Menu.FIRST, list.getChildAt(1), 1, 0));
		assertEquals(1, list.getAdapter().getCount());
		tabs.setCurrentTab(0);
		search(dictionary, "sui");
		tabs.setCurrentTab(1);
		list = (ListView) dictionary.findViewById(R.id.dictionary_history);
		// The "sui" search adds a second row.
		assertEquals(2, list.getAdapter().getCount());
		// Options item Menu.FIRST clears the whole history and empties the same adapter.
		shadowOf(dictionary).clickMenuItem(Menu.FIRST);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void favouritesTabOpensDeletesAndDeletesAll() throws Exception {
		// The pauses separate insertion times, so tab 2 lists the newest, 本, first and 日本 second.
		DictionaryUtils.Favourites.addEntry(context, kanjiId("水"), 1, "水");
		Thread.sleep(5);
		DictionaryUtils.Favourites.addEntry(context, 1000011, 2, "日本");
		Thread.sleep(5);
		DictionaryUtils.Favourites.addEntry(context, kanjiId("本"), 1, "本");
		DictionaryActivity dictionary = openDictionary();
		dictionary.getTabHost().setCurrentTab(2);
		ListView list = (ListView) dictionary.findViewById(R.id.dictionary_favourites);
		shadowOf(list).populateItems();
		assertEquals("本", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("日本", ((TextView) list.getChildAt(1)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals(kanjiId("本"), shadowOf(dictionary).getNextStartedActivity().getLongExtra("_id", -1));
		// On this tab both the context delete and the options delete-all use Menu.FIRST + 1,
		// unlike the history tab's Menu.FIRST.
		dictionary.onContextItemSelected(Ui.contextItem(Menu.FIRST + 1, list.getChildAt(0), 0, list.getAdapter().getItemId(0)));
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(dictionary).clickMenuItem(Menu.FIRST + 1);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void kanjiPageShowsDetailsWordsAndSimilarKanji() throws Exception {
		final DictionaryEntryActivity page = Robolectric.buildActivity(DictionaryEntryActivity.class,
				new Intent().putExtra("_id", kanjiId("本"))).setup().get();
		final LinearLayout words = (LinearLayout) page.findViewById(R.id.dictionary_entry_words_layout);
		Ui.until(() -> words.getChildCount() == 4 && page.findViewById(R.id.dictionary_entry_similarkanjis_layout).getVisibility() == View.VISIBLE);
		assertEquals("本", ((TextView) page.findViewById(R.id.dictionary_entry_literal)).getText().toString());
		assertEquals("JLPT: 4", ((TextView) page.findViewById(R.id.dictionary_entry_jlpt_value)).getText().toString());
		// Classical radical 75 and Nelson radical 2 are expected on a single line.
		assertEquals("Radicals: Classical: 75, Nelson: 2", ((TextView) page.findViewById(R.id.dictionary_entry_radicals)).getText().toString());
		assertEquals("Nanori: まと", ((TextView) page.findViewById(R.id.dictionary_entry_nanori)).getText().toString());
		CheckBox favourite = (CheckBox) page.findViewById(R.id.dictionary_entry_favourite);
		// Ticking the favourite box stores the kanji as type 1.
		favourite.performClick();
		assertTrue(DictionaryUtils.Favourites.hasEntry(context, kanjiId("本"), 1));

		// The kanji copy item puts the literal on the clipboard.
		page.onContextItemSelected(new RoboMenuItem(R.id.menu_context_kanji_copy));
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("本", clipboard.getText().toString());
		for (int i = 0; i < words.getChildCount(); i++) {
			DraritixTextView row = (DraritixTextView) words.getChildAt(i).findViewById(R.id.dictionary_entries_item_literal);
			// Only the 日本 row is checked; the other rows are skipped.
			if (!row.getText().toString().equals("日本")) {
				continue;
			}
			Spanned text = (Spanned) row.getText();
			ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
			assertEquals(1, links.length);
			// Its single link opens the entry page for 日 by literal.
			links[0].onClick(row);
			assertEquals("日", shadowOf(page).getNextStartedActivity().getStringExtra("literal"));
			// Each word context item follows a long click on the row; the word favourite is stored
			// as type 2 under entry id 1000011.
			row.performLongClick();
			page.onContextItemSelected(new RoboMenuItem(R.id.menu_context_kanji_word_copy));
			assertEquals("日本", clipboard.getText().toString());
			row.performLongClick();
			page.onContextItemSelected(new RoboMenuItem(R.id.menu_context_kanji_word_favourite));
			assertEquals(1000011, DictionaryUtils.Favourites.getEntryWordId(context, "日本", 2));
		}

		assertEquals("木", ((TextView) page.findViewById(R.id.dictionary_entry_similar_kanjis_content)).getText().toString());
		page.findViewById(R.id.dictionary_entry_similar_kanjis_link).performClick();
		Intent compare = shadowOf(page).getNextStartedActivity();
		assertEquals(DetailedComparisonActivity.class.getName(), compare.getComponent().getClassName());
		// The comparison receives the similar kanji and this kanji, joined with a colon.
		assertEquals("木:本", compare.getStringExtra("kanji.list"));

		// Options Menu.FIRST + 1 opens the dictionary search; Menu.FIRST opens the main menu and
		// finishes the page.
		shadowOf(page).clickMenuItem(Menu.FIRST + 1);
		assertEquals(DictionaryActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		shadowOf(page).clickMenuItem(Menu.FIRST);
		assertEquals(MainMenu.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void unknownKanjiShowsNotFound() throws Exception {
		DictionaryEntryActivity page = Robolectric.buildActivity(DictionaryEntryActivity.class,
				new Intent().putExtra("literal", "猫")).setup().get();
		Ui.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// An unknown literal shows a not-found dialog that names it.
		assertEquals("The kanji 猫 was not found.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the pending main-thread tasks, so the effect of the button
		// click completes before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void contentProviderServesTheKanjiDatabase() {
		Uri base = Uri.parse("content://com.draritix.provider.Dictionary/entries");
		long id = kanjiId("水");
		// Other apps are its callers: it is exported, and every URI it serves has a type.
		assertTrue(context.getPackageManager().resolveContentProvider("com.draritix.provider.Dictionary", 0).exported);
		assertEquals("vnd.android.cursor.dir/vnd.draritix.dictionary.entries", context.getContentResolver().getType(Uri.withAppendedPath(base, "query")));
		Cursor all = context.getContentResolver().query(base, null, null, null, null);
		// The bare base URI returns every row: 15, which matches KANJI_COUNT in JapaneseUtils.
		assertEquals(15, all.getCount());
		all.close();
		// One kanji is served both by its numeric id and by its literal.
		for (Uri uri : new Uri[] {Uri.withAppendedPath(base, Long.toString(id)), Uri.withAppendedPath(base, "水")}) {
			Cursor one = context.getContentResolver().query(uri, null, null, null, null);
			assertTrue(one.moveToFirst());
			assertEquals("水", one.getString(one.getColumnIndex("literal")));
			one.close();
		}
		for (String text : new String[] {"mizu", "みず", "water"}) {
			// query/<text> accepts romaji, kana and English, like the dictionary screen.
			Cursor found = context.getContentResolver().query(Uri.withAppendedPath(base, "query/" + text), null, null, null, null);
			assertTrue(text, found.moveToFirst());
			assertEquals("水", found.getString(found.getColumnIndex("literal")));
			found.close();
		}
		String[][] parts = {{"meanings", "water"}, {"readings", "みず"}, {"radicals", "85"}};
		for (String[] part : parts) {
			// The <id>/meanings, /readings and /radicals paths return rows with a value column;
			// for 水 they must include water, みず and 85.
			Cursor c = context.getContentResolver().query(Uri.withAppendedPath(base, id + "/" + part[0]), null, null, null, null);
			List<String> values = new ArrayList<String>();
			while (c.moveToNext()) {
				values.add(c.getString(c.getColumnIndex("value")));
			}
			c.close();
			assertTrue(part[0] + values, values.contains(part[1]));
		}
		Cursor nanori = context.getContentResolver().query(Uri.withAppendedPath(base, id + "/nanori"), null, null, null, null);
		assertTrue(nanori.moveToFirst());
		// Nanori come from <id>/nanori; the first row for 水 is みな.
		assertEquals("みな", nanori.getString(nanori.getColumnIndex("value")));
		nanori.close();
	}
}
