/*
 * Checks the data layer under Robolectric with the application context. It covers JapaneseUtils
 * conversions, patterns and the Kanji of the Day, kanji and word lookups in the bundled KanjiDict2
 * and Dictionary databases, and the Favourites and SearchHistory stores. Many assertions name
 * specific kanji, ids and readings, so they hold only for the bundled data.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.draritix.dictionary.Entry;
import com.draritix.dictionary.Pronunciation;
import com.draritix.dictionary.Word;
import com.draritix.kanjidict2.Kanji;
import com.draritix.kanjidict2.Radical;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void romajiAndKanaConversions() {
		// Trace: "hon" has no three-letter entry, so "ho" matches at length 2 and gives ほ; the
		// final n has no following vowel or y and becomes ん.
		assertEquals("ほん", JapaneseUtils.romajiToHiragana("hon"));
		// Input is lowered with Locale.ENGLISH first; the doubled t writes っ and advances one
		// letter, so the second t still starts "te".
		assertEquals("きって", JapaneseUtils.romajiToHiragana("KITTE"));
		// At the first n the next letter is n but the one after is the vowel i, so only one letter
		// is consumed and the second n starts に; "wa" maps to わ, not は.
		assertEquals("こんにちわ", JapaneseUtils.romajiToHiragana("konnichiwa"));
		assertEquals("しんぶん", JapaneseUtils.romajiToHiragana("shinbun"));
		// An n followed by an apostrophe writes ん and skips both characters, so the i stays い
		// instead of joining into に.
		assertEquals("かんい", JapaneseUtils.romajiToHiragana("kan'i"));
		assertEquals("ほんや", JapaneseUtils.romajiToHiragana("hon'ya"));
		// A t before c counts as a doubled consonant and gives っ; then "cha" matches at length 3.
		assertEquals("まっちゃ", JapaneseUtils.romajiToHiragana("matcha"));
		assertEquals("じしょ", JapaneseUtils.romajiToHiragana("zisyo"));
		assertEquals("らーめん", JapaneseUtils.romajiToHiragana("ra-men"));
		// No table lookup matches kana, so each character is copied from the input unchanged; the
		// trailing k of "hok" is copied through the same way.
		assertEquals("ほん", JapaneseUtils.romajiToHiragana("ほん"));
		assertEquals("ほk", JapaneseUtils.romajiToHiragana("hok"));
		assertEquals("ほん", JapaneseUtils.katakanaToHiragana("ホン"));
		// The shift covers only U+3041 to U+3096, so the long vowel mark ー stays as it is.
		assertEquals("ホンー", JapaneseUtils.hiraganaToKatakana("ほんー"));
	}

	@Test
	public void patternsTellTheKindsOfInputApart() {
		assertTrue(JapaneseUtils.kanjiPattern.matcher("水").matches());
		// The repeat mark 々 and the ideographic space U+3000 lie outside the three ideograph
		// ranges.
		for (String s : new String[] {"み", "ミ", "a", ":", "、", "\u3000", "々"}) {
			assertFalse(s, JapaneseUtils.kanjiPattern.matcher(s).matches());
		}
		assertTrue(JapaneseUtils.singleKanjiPattern.matcher("水").matches());
		assertFalse(JapaneseUtils.singleKanjiPattern.matcher("日本").matches());
		assertTrue(JapaneseUtils.kanaPattern.matcher("みずラーメン").matches());
		assertFalse(JapaneseUtils.kanaPattern.matcher("mizu").matches());
		assertTrue(JapaneseUtils.romajiPattern.matcher("mizu").matches());
		assertTrue(JapaneseUtils.romajiPattern.matcher("civil engineering").matches());
		// The empty text fails because at least one letter is required; digits, kanji and kana are
		// not in the class.
		for (String s : new String[] {"", "12", "水", "みず"}) {
			assertFalse(s, JapaneseUtils.romajiPattern.matcher(s).matches());
		}
	}

	@Test
	public void kanjiOfTheDayIsStableAndKeepsToTheLevel() {
		DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(context);
		// Each level's pick must carry that JLPT level, because the cursor is filtered by level
		// before the day picks a row.
		for (int level = 1; level <= 4; level++) {
			long id = JapaneseUtils.getKanjiOfTheDayId(kd, level);
			assertEquals(id, JapaneseUtils.getKanjiOfTheDayId(kd, level));
			assertEquals(level, kd.getKanji(id).getJlpt());
		}
		// The no-database form picks from ids 1 to 15, so every one of those ids must exist in the
		// bundled data.
		assertTrue(kd.getKanji(JapaneseUtils.getKanjiOfTheDayId()) != null);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(MainMenu.PREF_KANJIOFTHEDAY_LEVEL, "3").commit();
		assertEquals(JapaneseUtils.getKanjiOfTheDayId(kd, 3), JapaneseUtils.getKanjiOfTheDayId(context, kd));
		// "x" fails Integer.parseInt, so the preference form returns -1.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(MainMenu.PREF_KANJIOFTHEDAY_LEVEL, "x").commit();
		assertTrue(JapaneseUtils.getKanjiOfTheDayId(context, kd) < 0);
	}

	@Test
	public void kanjiByIdAndByLiteral() {
		DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(context);
		Kanji byLiteral = kd.getKanji("日", true);
		Kanji kanji = kd.getKanji(byLiteral.getId(), true);
		assertEquals("日", kanji.getValue());
		assertEquals(4, kanji.getJlpt());
		List<String> kun = new ArrayList<String>(), on = new ArrayList<String>();
		for (Pronunciation p : kanji.getPronunciations()) {
			(p.getType() == 3 ? kun : on).add(p.getValue());
		}
		assertTrue(kun.contains("ひ"));
		assertTrue(on.contains("ニチ"));
		assertTrue(kanji.getDefinitions().toString().contains("sun"));
		assertTrue(kanji.getNanori().contains("あき"));
		int types = 0;
		// Types are ORed together: 1 for classical and 2 for Nelson give 3, so both sources must
		// be present, each with the value 72.
		for (Radical r : kanji.getRadicals()) {
			types |= r.getType();
			assertEquals("72", r.getValue());
		}
		assertEquals(3, types);
	}

	private List<String> search(String text) {
		DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(context);
		// LEFT JOINs keep kanji that have no readings or meanings; DISTINCT collapses the
		// reading-by-meaning row product to one literal each.
		Cursor c = kd.getDatabase().rawQuery("SELECT DISTINCT entry.literal FROM entries entry"
				+ " LEFT JOIN readings reading ON reading.entry_id = entry._id"
				+ " LEFT JOIN meanings meaning ON meaning.entry_id = entry._id WHERE "
				+ DictionaryUtils.KanjiDict2.getFullQuery(text), null);
		List<String> found = new ArrayList<String>();
		while (c.moveToNext()) {
			found.add(c.getString(0));
		}
		c.close();
		kd.cleanup();
		return found;
	}

	@Test
	public void readingSearchFromRomajiKanaAndEnglish() {
		assertTrue(search("mizu").contains("水"));
		assertTrue(search("みず").contains("水"));
		assertTrue(search("water").contains("水"));
		assertTrue(search("sui").contains("水"));
		assertFalse(search("mizu").contains("日"));
	}

	@Test
	public void wordsThatContainAKanji() {
		DictionaryUtils.Dictionary dic = new DictionaryUtils.Dictionary(context);
		Cursor c = dic.getEntriesFromWordCharacter("本");
		List<String> words = new ArrayList<String>();
		while (c.moveToNext()) {
			// Column 1 of the cursor is read as the entry id; the assertions below expect the
			// loaded first word to carry both readings and definitions.
			Entry entry = dic.getEntry(c.getLong(1), true);
			Word word = entry.getWords().get(0);
			assertFalse(word.getPronunciations().isEmpty());
			assertFalse(word.getDefinitions().isEmpty());
			words.add(word.getValue());
		}
		c.close();
		assertTrue(words.contains("日本"));
		assertTrue(words.contains("本末"));
		// A sequence without words gives no word.
		assertNull(dic.getWordByEntryId(1, false));
		assertFalse(words.contains("水"));
	}

	@Test
	public void favouritesAddFindAndDelete() {
		DictionaryUtils.Favourites.addEntry(context, 5, DictionaryUtils.Favourites.TYPE_KANJI, "八");
		DictionaryUtils.Favourites.addEntry(context, 1000011, DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY, "日本");
		assertTrue(DictionaryUtils.Favourites.hasEntry(context, 5, 1));
		assertEquals(1000011, DictionaryUtils.Favourites.getEntryWordId(context, "日本", 2));
		// A count of 2 after two adds assumes that the store starts empty for this test.
		assertEquals(2, DictionaryUtils.Favourites.count(context));
		DictionaryUtils.Favourites.deleteEntry(context, 5, 1);
		assertFalse(DictionaryUtils.Favourites.hasEntry(context, 5, 1));
		assertEquals(-1, DictionaryUtils.Favourites.getEntryWordId(context, "八", 1));
	}

	@Test
	public void searchHistoryListsEachTextOnceNewestFirst() throws Exception {
		DictionaryUtils.SearchHistory.addEntry(context, "mizu");
		// The pauses give each add a distinct time; re-adding "mizu" must move it to the front
		// instead of listing it twice.
		Thread.sleep(5);
		DictionaryUtils.SearchHistory.addEntry(context, "hon");
		Thread.sleep(5);
		DictionaryUtils.SearchHistory.addEntry(context, "mizu");
		Cursor c = DictionaryUtils.SearchHistory.getEntries(context);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(1));
		}
		c.close();
		assertEquals(java.util.Arrays.asList("mizu", "hon"), values);
	}
}
