package com.draritix.jlptpractice;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Character classes, romaji and kana conversions, and the choice of the Kanji of the Day.
 */
public class JapaneseUtils {

	private static final String KANJI = "[\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uF900-\\uFAFF]";

	/** One CJK ideograph; kana, ASCII, punctuation, U+3000 and the repeat mark do not match. */
	public static final Pattern kanjiPattern = Pattern.compile(KANJI);
	/** The whole text is exactly one kanji. */
	public static final Pattern singleKanjiPattern = Pattern.compile("\\s*" + KANJI + "\\s*");
	/** The whole text is hiragana or katakana, the long vowel mark included. */
	public static final Pattern kanaPattern = Pattern.compile("[\\u3041-\\u3096\\u30A1-\\u30FA\\u30FC]+");
	/** Romaji or a plain English word: letters with spaces, apostrophes and hyphens. */
	public static final Pattern romajiPattern = Pattern.compile("[A-Za-z' \\-]*[A-Za-z][A-Za-z' \\-]*");

	/**
	 * The number of kanji in the bundled kanjidict2, whose entries have the ids 1 to this number.
	 */
	private static final int KANJI_COUNT = 15;

	private static final HashMap<String, String> romaji = new HashMap<String, String>();
	static {
		String[] table = {
			"a", "あ", "i", "い", "u", "う", "e", "え", "o", "お",
			"ka", "か", "ki", "き", "ku", "く", "ke", "け", "ko", "こ",
			"kya", "きゃ", "kyu", "きゅ", "kyo", "きょ",
			"ga", "が", "gi", "ぎ", "gu", "ぐ", "ge", "げ", "go", "ご",
			"gya", "ぎゃ", "gyu", "ぎゅ", "gyo", "ぎょ",
			"sa", "さ", "shi", "し", "si", "し", "su", "す", "se", "せ", "so", "そ",
			"sha", "しゃ", "shu", "しゅ", "sho", "しょ", "sya", "しゃ", "syu", "しゅ", "syo", "しょ",
			"za", "ざ", "ji", "じ", "zi", "じ", "zu", "ず", "ze", "ぜ", "zo", "ぞ",
			"ja", "じゃ", "ju", "じゅ", "jo", "じょ", "jya", "じゃ", "jyu", "じゅ", "jyo", "じょ",
			"zya", "じゃ", "zyu", "じゅ", "zyo", "じょ",
			"ta", "た", "chi", "ち", "ti", "ち", "tsu", "つ", "tu", "つ", "te", "て", "to", "と",
			"cha", "ちゃ", "chu", "ちゅ", "cho", "ちょ", "tya", "ちゃ", "tyu", "ちゅ", "tyo", "ちょ",
			"cya", "ちゃ", "cyu", "ちゅ", "cyo", "ちょ",
			"da", "だ", "di", "ぢ", "du", "づ", "de", "で", "do", "ど",
			"dya", "ぢゃ", "dyu", "ぢゅ", "dyo", "ぢょ",
			"na", "な", "ni", "に", "nu", "ぬ", "ne", "ね", "no", "の",
			"nya", "にゃ", "nyu", "にゅ", "nyo", "にょ",
			"ha", "は", "hi", "ひ", "fu", "ふ", "hu", "ふ", "he", "へ", "ho", "ほ",
			"hya", "ひゃ", "hyu", "ひゅ", "hyo", "ひょ",
			"fa", "ふぁ", "fi", "ふぃ", "fe", "ふぇ", "fo", "ふぉ",
			"ba", "ば", "bi", "び", "bu", "ぶ", "be", "べ", "bo", "ぼ",
			"bya", "びゃ", "byu", "びゅ", "byo", "びょ",
			"pa", "ぱ", "pi", "ぴ", "pu", "ぷ", "pe", "ぺ", "po", "ぽ",
			"pya", "ぴゃ", "pyu", "ぴゅ", "pyo", "ぴょ",
			"ma", "ま", "mi", "み", "mu", "む", "me", "め", "mo", "も",
			"mya", "みゃ", "myu", "みゅ", "myo", "みょ",
			"ya", "や", "yu", "ゆ", "yo", "よ",
			"ra", "ら", "ri", "り", "ru", "る", "re", "れ", "ro", "ろ",
			"rya", "りゃ", "ryu", "りゅ", "ryo", "りょ",
			"wa", "わ", "wo", "を", "vu", "ゔ",
		};
		for (int i = 0; i < table.length; i += 2) {
			romaji.put(table[i], table[i + 1]);
		}
	}

	private static boolean isVowel(char c) {
		return "aiueo".indexOf(c) >= 0;
	}

	/**
	 * Converts Hepburn romaji (and the common kunrei and wapuro spellings) to hiragana, ignoring
	 * case. Anything that is not romaji, kana included, is passed through unchanged.
	 */
	public static String romajiToHiragana(String text) {
		String s = text.toLowerCase(Locale.ENGLISH);
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
			if (c == '-') {
				sb.append('ー');
				i++;
				continue;
			}
			if (c == 'n' && !isVowel(next) && next != 'y') {
				// n before a consonant or at the end; nn and n' are written out as one ん, unless
				// the second n starts a syllable of its own.
				sb.append('ん');
				char after = i + 2 < s.length() ? s.charAt(i + 2) : 0;
				i += (next == '\'' || (next == 'n' && !isVowel(after) && after != 'y')) ? 2 : 1;
				continue;
			}
			if (c >= 'a' && c <= 'z' && !isVowel(c) && (next == c || (c == 't' && next == 'c'))) {
				sb.append('っ');
				i++;
				continue;
			}
			String kana = null;
			int len = 3;
			while (len > 0 && (i + len > s.length() || (kana = romaji.get(s.substring(i, i + len))) == null)) {
				len--;
			}
			if (kana != null) {
				sb.append(kana);
				i += len;
			} else {
				sb.append(text.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}

	private static String shift(String text, char from, char to, int offset) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			sb.append(c >= from && c <= to ? (char) (c + offset) : c);
		}
		return sb.toString();
	}

	public static String katakanaToHiragana(String text) {
		return shift(text, '\u30A1', '\u30F6', -0x60);
	}

	public static String hiraganaToKatakana(String text) {
		return shift(text, '\u3041', '\u3096', 0x60);
	}

	/**
	 * Days since the epoch by the local calendar, so the day changes at local midnight.
	 */
	private static long today() {
		Calendar cal = Calendar.getInstance();
		long local = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		return local / (24L * 60 * 60 * 1000);
	}

	/**
	 * The entries._id of today's kanji among the kanji of the JLPT level (1 to 4; any other level
	 * means all kanji): the same all day, the next one the day after. Negative when the level has
	 * no kanji.
	 */
	public static long getKanjiOfTheDayId(DictionaryUtils.KanjiDict2 kd, int level) {
		long id = -1;
		Cursor c = kd.getKanjis(level, -1, 0, -1, 0, 0, "_id");
		int count = c.getCount();
		if (count > 0 && c.moveToPosition((int) (today() % count))) {
			id = c.getLong(0);
		}
		c.close();
		return id;
	}

	/**
	 * As above, for the level chosen in the preferences, so the widgets show the main menu's kanji.
	 * Negative when there is none or the stored level is not a number.
	 */
	public static long getKanjiOfTheDayId(Context context, DictionaryUtils.KanjiDict2 kd) {
		String level = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(MainMenu.PREF_KANJIOFTHEDAY_LEVEL, MainMenu.PREF_KANJIOFTHEDAY_LEVEL_DEFAULT);
		try {
			return getKanjiOfTheDayId(kd, Integer.parseInt(level));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Today's kanji among all kanji, without opening the database.
	 */
	public static long getKanjiOfTheDayId() {
		return 1 + today() % KANJI_COUNT;
	}
}
