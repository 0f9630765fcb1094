/*
 * Stores and queries flash-card state in two app-private SQLite databases and picks new card
 * candidates from the dictionaries. FlashCards keeps one row per (rel_id, type) card with its
 * staple number and date. FlippedCards keeps per-card view and flip counts and the time of the
 * last flip. The query methods pick up to stapleSize candidates from the kanji or word dictionary,
 * the favourites or the flipped table. Most of them leave out cards already in FlashCards, either
 * through a NOT IN list built from getEntries or by attaching the FlashCards file and using NOT
 * EXISTS. convertFlashCards turns a cursor whose first two columns are rel_id and type into Word
 * objects; returned cursors are closed by the caller, and DbResult lets a caller close a cursor
 * and its helper together.
 */
package com.draritix.jpractice.flashcards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draritix.dictionary.Word;
import com.draritix.jlptpractice.DictionaryUtils;
import com.draritix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class DbTools {

	/**
	 * Type codes stored in the type column of both card tables; convertFlashCards uses the kanji
	 * dictionary for 1 and the word dictionary for any other value.
	 */
	public final static int TYPE_KANJI = 1;
	public final static int TYPE_WORD = 2;

	/**
	 * Builds an SQL condition that the flip ratio count_flipped/count_views is above limit. The *
	 * 1.0 forces real division, since integer division would give 0 for 2 flips out of 5 views.
	 * With alias "e" and limit 0.3 the result is (e.count_flipped * 1.0 / e.count_views) > 0.3,
	 * while a null or empty alias leaves the column names bare.
	 */
	private static String flpLimit(float limit, String alias) {
		String add = "";
		if (alias != null && alias.length() != 0)
			add = alias + ".";
		return "("+add+"count_flipped * 1.0 / "+add+"count_views) > " + limit;
	}

	/**
	 * Defaults to no column prefix and an AND joiner, for appending after an existing WHERE
	 * condition.
	 */
	private static String createNotInStatement(Context context) {
		return createNotInStatement(context, "");
	}
	private static String createNotInStatement(Context context, String idPrefix) {
		return createNotInStatement(context, idPrefix, "AND");
	}
	/**
	 * Reads every FlashCards row, of any type, and collects its rel_id (column 1 of getEntries)
	 * into a NOT IN clause. For ids 4 and 9, prefix "w." and preSql "AND" it yields "AND NOT w._id
	 * IN (4,9) ". With no cards it returns an empty string, so callers can append it without a
	 * check. The trailing space keeps the following ORDER BY separated.
	 */
	private static String createNotInStatement(Context context, String idPrefix, String preSql) {
		ArrayList<Long> items = new ArrayList<Long>();

		Cursor cfc = FlashCards.getEntries(context);
		while (cfc != null && cfc.moveToNext()) {
			items.add(cfc.getLong(1));
		}
		cfc.close();
		return items.size() == 0 ? "" : preSql+" NOT " + idPrefix + "_id IN (" + CollectionUtils.join(items, ",") + ") ";
	}
	
	/**
	 * Counts FlashCards rows of one type; a negative staple counts across all staples, otherwise
	 * only that staple number is matched. Returns -1 when the query gives no row. The ORDER BY
	 * RANDOM() does not change a single COUNT row.
	 */
	public static int getHistoryCount(Context context, int type, int staple) {
		DbResult dbr = FlashCards.rawQuery2(context,
				"SELECT COUNT('') FROM cards WHERE type = ? "+(staple < 0 ? "" : "AND staple = "+staple+" ")+"ORDER BY RANDOM() ",
				new String[] {type + ""});

		int ret = -1;
		if(dbr.cursor != null && dbr.cursor.moveToFirst()) {
			ret = dbr.cursor.getInt(0);
			// Closing the DbResult releases both the cursor and the FlashCards helper once the
			// count is read.
			dbr.close();
		}
		return ret;
	}

	/**
	 * Returns FlashCards rows of one type in random order, with rel_id first and type second, the
	 * layout convertFlashCards reads. Zero cards gives null without querying. A negative
	 * numOfCards drops the LIMIT and returns every row of that type.
	 */
	public static Cursor queryHistoryRandom(Context context, int type, int numOfCards) {
		if(numOfCards == 0)
			return null;
		return FlashCards.rawQuery(context,
				"SELECT rel_id, type, value, staple, date FROM cards WHERE type = ? ORDER BY RANDOM() "+(numOfCards < 0 ? "" : "LIMIT "+numOfCards),
				new String[] {type + ""});
	}
	
	/**
	 * Walks the cursor from its current position, so it must be before the first row for every row
	 * to be read. It takes rel_id from column 0 and type from column 1, and looks each card up in
	 * the kanji dictionary for TYPE_KANJI and in the word dictionary otherwise. Each dictionary is
	 * opened lazily on first need, so a cursor of only kanji never opens the word dictionary. A
	 * null cursor gives null and an empty one an empty list. The cursor is left open.
	 */
	public static ArrayList<Word> convertFlashCards(Context context, Cursor c) {
		if(c == null)
			return null;
		ArrayList<Word> words = new ArrayList<Word>();

		DictionaryUtils.KanjiDict2 kdic = null;
		DictionaryUtils.Dictionary dic = null;
		while(c.moveToNext()) {
			long relId = c.getLong(0);
			Word w;
			if(c.getInt(1) == TYPE_KANJI) {
				if(kdic == null)
					kdic = new DictionaryUtils.KanjiDict2(context);
				w = kdic.getKanji(relId, true);
			} else {
				if(dic == null)
					dic = new DictionaryUtils.Dictionary(context);
				w = dic.getWord(relId, true);
			}
			// Whatever the lookup returns is added, so the list keeps one entry per cursor row, in
			// cursor order.
			words.add(w);
		}

		return words;
	}
	

	/**
	 * Chains queryHistoryRandom and convertFlashCards and closes the cursor afterwards. numOfCards
	 * 0 gives null, and a negative value gives every card of the type.
	 */
	public static ArrayList<Word> getHistoryWords(Context context, int type, int numOfCards) {
		Cursor c = queryHistoryRandom(context, type, numOfCards);
		if(c == null)
			return null;
		
		ArrayList<Word> words = convertFlashCards(context, c);

		c.close();

		return words;
	}
	
	/**
	 * Returns the words of one staple in random order across both types. A negative staple number,
	 * or a staple with no cards, gives null. The DbResult is closed after conversion, so the
	 * FlashCards helper does not stay open.
	 */
	public static ArrayList<Word> getStaple(Context context, int staple) {
		if(staple < 0)
			return null;
		
		DbResult dbr = FlashCards.rawQuery2(context,
				"SELECT rel_id, type, value, staple, date FROM cards WHERE staple = ? ORDER BY RANDOM() ",
				new String[] {staple+""});

		ArrayList<Word> words = null;
		if(dbr.cursor != null) {
			words = convertFlashCards(context, dbr.cursor);
			if(words.size() == 0)
				words = null;
			dbr.close();
		}
		return words;
	}

	/*
	 * ==========================================================
	 * 
	 * Normal queries
	 * 
	 * ==========================================================
	 */

	public static Cursor queryKanjiNoFilterOrderedFromNorm(Context context, DictionaryUtils.KanjiDict2 kdic, int stapleSize) {
		// Picks the next stapleSize kanji whose dictionary _id is above the highest kanji rel_id
		// already stored as a card, so repeated calls move forward through the dictionary. Results
		// are ordered by highest jlpt value first, then by ascending freq.
		SQLiteDatabase db = kdic.getDatabase();

		// The cutoff comes from the FlashCards database while the query runs on the kanji
		// dictionary, so it is inlined as a literal instead of being joined.
		long maxId = FlashCards.getMaxWordId(context, TYPE_KANJI);

		Cursor c = db.rawQuery(
				"SELECT _id, literal, grade, stroke_count, freq, jlpt "+
						"FROM entries "+
						"WHERE _id > "+ maxId +" " +
						"ORDER BY (jlpt-1) DESC, freq "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/**
	 * Picks up to stapleSize kanji of one jlpt level in ascending freq order, leaving out any _id
	 * found in the NOT IN list.
	 */
	public static Cursor queryKanjiWithFilterOrderedFromNorm(Context context, DictionaryUtils.KanjiDict2 kdic, int filter, int stapleSize) {
		SQLiteDatabase db = kdic.getDatabase();

		// The list is built from cards of every type, not only kanji cards.
		String inStmt = createNotInStatement(context);

		Cursor c = db.rawQuery(
				"SELECT _id, literal, grade, stroke_count, freq, jlpt "+
						"FROM entries "+
						"WHERE jlpt = "+ filter +" "+inStmt+
						"ORDER BY jlpt DESC, freq "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/**
	 * Picks random kanji that have no kanji card yet, checked inside one statement through the
	 * attached FlashCards database.
	 */
	public static Cursor queryKanjiNoFilterRandomFromNorm(Context context, DictionaryUtils.KanjiDict2 kdic, int stapleSize) {
		SQLiteDatabase db = kdic.getDatabase();

		// The flash-card database is attached under the name FlashCards so the NOT EXISTS subquery
		// can read its cards table in the same statement. It stays attached to this connection, so
		// it is attached only once.
		boolean attached = false;
		for (android.util.Pair<String, String> p : db.getAttachedDbs()) attached |= p.first.equals("FlashCards");
		if (!attached) db.execSQL("attach database ? as FlashCards", new String[]{ context.getDatabasePath("FlashCards").getPath() });
		// Unlike the NOT IN variants, the subquery also matches on type, so only kanji cards
		// exclude a kanji.
		Cursor c = db.rawQuery(
				"SELECT e._id, e.literal, e.grade, e.stroke_count, e.freq, e.jlpt " +
				"FROM entries as e " +
				"WHERE NOT EXISTS (" +
				"  SELECT '' " +
				"  FROM FlashCards.cards as c " +
				"  WHERE e._id = c.rel_id AND c.type = "+TYPE_KANJI+" " +
				") " +
				"ORDER BY RANDOM() "+
				"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/**
	 * Random counterpart of the ordered filtered query, with the same jlpt match and the same NOT
	 * IN exclusion.
	 */
	public static Cursor queryKanjiWithFilterRandomFromNorm(Context context, DictionaryUtils.KanjiDict2 kdic, int filter, int stapleSize) {
		SQLiteDatabase db = kdic.getDatabase();

		String inStmt = createNotInStatement(context);
		Cursor c = db.rawQuery(
				"SELECT _id, literal, grade, stroke_count, freq, jlpt "+
						"FROM entries "+
						"WHERE jlpt = "+ filter +" "+inStmt+
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/*
	 * ==========================================================
	 * 
	 * Favourite queries
	 * 
	 * ==========================================================
	 */

	public static Cursor queryKanjiWithFilterRandomFromFav(Context context, int filter, int stapleSize) {
		// Picks random favourite kanji of one jlpt level that are not yet kanji cards. It joins
		// three databases in one statement: favourites as the main schema, FlashCards for the
		// exclusion and KanjiDict for the level.
		SQLiteDatabase db = DictionaryUtils.Favourites.getDatabase(context, true);

		// Attached without first checking the attached list, so the name FlashCards must not
		// already be attached on this connection, or SQLite rejects the ATTACH.
		db.execSQL("attach database ? as FlashCards", new String[]{ context.getDatabasePath("FlashCards").getPath() });
		// The level is the kanji's jlpt in the kanji dictionary.
		db.execSQL("attach database ? as KanjiDict", new String[]{ DictionaryUtils.KanjiDict2.dbPath });
		// Rows start with the favourite's own _id, with rel_id in column 1, so this layout differs
		// from the one convertFlashCards reads.
		Cursor c = db.rawQuery(
				"SELECT e._id, e.rel_id, e.type, e.value, e.date " +
				"FROM entries as e " +
				"WHERE e.type = "+TYPE_KANJI+" AND EXISTS (SELECT '' FROM KanjiDict.entries AS k WHERE k._id = e.rel_id AND k.jlpt = "+ filter +") " +
				"AND NOT EXISTS ( " +
				"  SELECT '' " +
				"  FROM FlashCards.cards as c " +
				"  WHERE e.rel_id = c.rel_id AND c.type = "+TYPE_KANJI+" " +
				") " +
				"ORDER BY RANDOM() "+
				"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryKanjiNoFilterRandomFromFav(Context context, int stapleSize) {
		// Same as the filtered favourite query, without the KanjiDict level check, so only
		// FlashCards is attached.
		SQLiteDatabase db = DictionaryUtils.Favourites.getDatabase(context, true);
		db.execSQL("attach database ? as FlashCards", new String[]{ context.getDatabasePath("FlashCards").getPath() });
		Cursor c = db.rawQuery(
				"SELECT e._id, e.rel_id, e.type, e.value, e.date "+
						"FROM entries as e "+
						"WHERE e.type = "+TYPE_KANJI+" AND NOT EXISTS ( " +
						"  SELECT '' " +
						"  FROM FlashCards.cards as c " +
						"  WHERE e.rel_id = c.rel_id AND c.type = "+TYPE_KANJI+" " +
						") " +
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryKanjiNoFilterRandomFromFavNoHistory(Context context, int stapleSize) {
		// Reads favourites directly without consulting FlashCards, so kanji that already have a
		// card can be returned. rel_id comes first and type second.
		Cursor c = DictionaryUtils.Favourites.rawQuery(context,
				"SELECT rel_id, type, value, date "+
						"FROM entries "+
						"WHERE type = "+TYPE_KANJI+" " +
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/*
	 * ==========================================================
	 * 
	 * Flipped card queries
	 * 
	 * ==========================================================
	 */

	public static Cursor queryKanjiWithFilterRandomFromFlp(Context context, int filter, int stapleSize) {
		// Picks random kanji from the flipped-stats table that have the given jlpt level and no
		// kanji card. FlashCards and KanjiDict are attached to the Flipped connection for the two
		// subqueries.
		SQLiteDatabase db = FlippedCards.getDatabase(context, true);

		db.execSQL("attach database ? as FlashCards", new String[]{ context.getDatabasePath("FlashCards").getPath() });
		// The level is the kanji's jlpt in the kanji dictionary.
		db.execSQL("attach database ? as KanjiDict", new String[]{ DictionaryUtils.KanjiDict2.dbPath });
		Cursor c = db.rawQuery(
				"SELECT e.rel_id, e.type, e.last_flipped, e.count_views, e.count_flipped " +
						"FROM cards as e " +
						"WHERE e.type = "+TYPE_KANJI+" AND EXISTS (SELECT '' FROM KanjiDict.entries AS k WHERE k._id = e.rel_id AND k.jlpt = "+ filter +") " +
						"AND NOT EXISTS ( " +
						"  SELECT '' " +
						"  FROM FlashCards.cards as c " +
						"  WHERE e.rel_id = c.rel_id AND c.type = "+TYPE_KANJI+" " +
						") " +
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryKanjiNoFilterRandomFromFlp(Context context, int stapleSize, float limit) {
		// Picks random flipped kanji whose flip ratio is above limit and that have no kanji card.
		// With limit 0.5, a card flipped 3 times in 4 views (0.75) qualifies, while 2 in 4
		// (exactly 0.5) does not, because the comparison is strict. A row with count_views 0
		// yields NULL in SQLite division and is never selected.
		SQLiteDatabase db = FlippedCards.getDatabase(context, true);

		db.execSQL("attach database ? as FlashCards", new String[]{ context.getDatabasePath("FlashCards").getPath() });
		Cursor c = db.rawQuery(
				"SELECT e.rel_id, e.type, e.last_flipped, e.count_views, e.count_flipped " +
						"FROM cards as e " +
						"WHERE type = "+TYPE_KANJI+" AND " + flpLimit(limit, "e") + " " +
						"AND NOT EXISTS ( " +
						"  SELECT '' " +
						"  FROM FlashCards.cards as c " +
						"  WHERE e.rel_id = c.rel_id AND c.type = "+TYPE_KANJI+" " +
						") " +
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryKanjiNoFilterRandomFromFlpNoHistory(Context context, int stapleSize, float limit) {
		// Same ratio filter straight on the Flipped database, without the FlashCards exclusion.
		Cursor c = FlippedCards.rawQuery(context,
				"SELECT rel_id, type, last_flipped, count_views, count_flipped "+
						"FROM cards "+
						"WHERE type = "+TYPE_KANJI+" AND "+ flpLimit(limit, null) +" " +
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/*
	 * ==========================================================
	 * 
	 * Vocab Normal queries
	 * 
	 * ==========================================================
	 */

	public static Cursor queryVocabNoFilterOrderedFromNorm(Context context, DictionaryUtils.Dictionary dic, int stapleSize) {
		// Joins each word to its entry through entry_id = sequence and takes words whose entry_id
		// is above the highest word rel_id stored as a card. Results are ordered by highest level
		// first. The brackets quote the column name primary, which is an SQL keyword.
		SQLiteDatabase db = dic.getDatabase();

		long maxId = FlashCards.getMaxWordId(context, TYPE_WORD);

		Cursor c = db.rawQuery(
				"SELECT w._id, w.entry_id, w.value, w.[primary], e.level "+
						"FROM words AS w, entries AS e "+
						"WHERE w.entry_id = e.sequence AND w.entry_id > "+ maxId +" "+
						"ORDER BY (e.level-1) DESC "+
				"LIMIT "+ stapleSize
				,new String[]{});

		return c;
	}

	public static Cursor queryVocabWithFilterOrderedFromNorm(Context context, DictionaryUtils.Dictionary dic, int filter, int stapleSize) {
		// Adds an exact level match to the cutoff query, so only one level's words past the cutoff
		// are returned.
		SQLiteDatabase db = dic.getDatabase();

		long maxId = FlashCards.getMaxWordId(context, TYPE_WORD);
		Cursor c = db.rawQuery(
				"SELECT w._id, w.entry_id, w.value, w.[primary], e.level "+
						"FROM words AS w, entries AS e "+
						"WHERE w.entry_id = e.sequence AND "+
						" e.level = "+ filter +" AND "+
						" w.entry_id > "+ maxId +" "+
				"ORDER BY (e.level-1) DESC " +
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryVocabNoFilterRandomFromNorm(Context context, DictionaryUtils.Dictionary dic, int stapleSize) {
		SQLiteDatabase db = dic.getDatabase();

		// An empty preSql makes the NOT IN clause usable as the whole WHERE condition. For card
		// ids 4 and 9 the query reads "FROM words AS w WHERE NOT w._id IN (4,9) ORDER BY RANDOM()
		// ...". With no cards the WHERE is left out entirely. Unlike the other word queries, this
		// one returns four columns, with no level.
		String inStmt = createNotInStatement(context, "w.", "");
		Cursor c = db.rawQuery(
				"SELECT w._id, w.entry_id, w.value, w.[primary] "+
						"FROM words AS w "+
						(inStmt==null||inStmt.length()==0 ? "" : "WHERE "+inStmt)+
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryVocabWithFilterRandomFromNorm(Context context, DictionaryUtils.Dictionary dic, int filter, int stapleSize) {
		// The w. prefix is needed because both words and entries have an _id column, and the AND
		// joiner follows the level condition.
		String inStmt = createNotInStatement(context, "w.");
		SQLiteDatabase db = dic.getDatabase();
		Cursor c = db.rawQuery(
				"SELECT w._id, w.entry_id, w.value, w.[primary], e.level "+
						"FROM words AS w, entries AS e "+
						"WHERE w.entry_id = e.sequence AND "+
						" e.level = "+ filter +" "+inStmt+
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/*
	 * ==========================================================
	 * 
	 * Vocab Favourite queries
	 * 
	 * ==========================================================
	 */

	public static Cursor queryVocabWithFilterRandomFromFav(Context context, int filter, int stapleSize) {
		// Picks random favourite words of one level that are not yet word cards, with favourites
		// as the main schema and FlashCards and the dictionary attached.
		SQLiteDatabase db = DictionaryUtils.Favourites.getDatabase(context, true);

		db.execSQL("attach database ? as FlashCards", new String[]{ context.getDatabasePath("FlashCards").getPath() });
		// The level is that of the word's entry in the dictionary.
		db.execSQL("attach database ? as Dict", new String[]{ DictionaryUtils.Dictionary.dbPath });
		// A favourite qualifies when its rel_id equals a word _id whose entry has the requested
		// level, and when no word card shares that rel_id.
		Cursor c = db.rawQuery(
				"SELECT e._id, e.rel_id, e.type, e.value, e.date " +
				"FROM entries as e " +
				"WHERE e.type = "+TYPE_WORD+" AND EXISTS (SELECT '' FROM Dict.words AS w, Dict.entries AS d WHERE w._id = e.rel_id AND w.entry_id = d.sequence AND d.level = "+ filter +") " +
				"AND NOT EXISTS ( " +
				"  SELECT '' " +
				"  FROM FlashCards.cards as c " +
				"  WHERE e.rel_id = c.rel_id AND c.type = "+TYPE_WORD+" " +
				") " +
				"ORDER BY RANDOM() "+
				"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryVocabNoFilterRandomFromFav(Context context, int stapleSize) {
		// Same as the filtered query without the level check, so only FlashCards is attached.
		SQLiteDatabase db = DictionaryUtils.Favourites.getDatabase(context, true);
		db.execSQL("attach database ? as FlashCards", new String[]{ context.getDatabasePath("FlashCards").getPath() });
		Cursor c = db.rawQuery(
				"SELECT e._id, e.rel_id, e.type, e.value, e.date "+
						"FROM entries as e "+
						"WHERE e.type = "+TYPE_WORD+" AND NOT EXISTS ( " +
						"  SELECT '' " +
						"  FROM FlashCards.cards as c " +
						"  WHERE e.rel_id = c.rel_id AND c.type = "+TYPE_WORD+" " +
						") " +
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryVocabNoFilterRandomFromFavNoHistory(Context context, int stapleSize) {
		// Reads favourites directly without consulting FlashCards, so words that already have a
		// card can be returned. The favourite's own _id comes first.
		Cursor c = DictionaryUtils.Favourites.rawQuery(context,
				"SELECT _id, rel_id, type, value, date "+
						"FROM entries "+
						"WHERE type = "+TYPE_WORD+" " +
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/*
	 * ==========================================================
	 * 
	 * Vocab flipped card queries
	 * 
	 * ==========================================================
	 */

	public static Cursor queryVocabWithFilterRandomFromFlp(Context context, int filter, int stapleSize) {
		// Appends the NOT IN list of FlashCards rel_ids to the type condition; the unprefixed _id
		// refers to the flipped table's own column.
		String inStmt = createNotInStatement(context);
		Cursor c = FlippedCards.rawQuery(context,
				"SELECT _id, rel_id, type, last_flipped "+
						"FROM cards "+
						"WHERE type = "+TYPE_WORD+" "+inStmt+
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryVocabNoFilterRandomFromFlp(Context context, int stapleSize) {
		// Same query as the filtered variant above, with the same NOT IN list and type condition.
		String inStmt = createNotInStatement(context);
		Cursor c = FlippedCards.rawQuery(context,
				"SELECT _id, rel_id, type, last_flipped "+
						"FROM cards "+ 
						"WHERE type = "+TYPE_WORD+" "+inStmt+
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryVocabNoFilterRandomFromFlp(Context context, int stapleSize, float limit) {
		// Picks random flipped words whose flip ratio is above limit and that have no word card,
		// with FlashCards attached to the Flipped connection.
		SQLiteDatabase db = FlippedCards.getDatabase(context, true);

		db.execSQL("attach database ? as FlashCards", new String[]{ context.getDatabasePath("FlashCards").getPath() });
		Cursor c = db.rawQuery(
				"SELECT f._id, f.rel_id, f.type, f.last_flipped, f.count_views, f.count_flipped " +
							"FROM cards as f " +
							"WHERE type = "+TYPE_WORD+" AND " + flpLimit(limit, "f") + " " +
							"AND NOT EXISTS ( " +
							"  SELECT '' " +
							"  FROM FlashCards.cards as c " +
							"  WHERE f.rel_id = c.rel_id AND c.type = "+TYPE_WORD+" " +
							") " +
							"ORDER BY RANDOM() "+
							"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	public static Cursor queryVocabNoFilterRandomFromFlpNoHistory(Context context, int stapleSize, float limit) {
		// Same ratio filter straight on the Flipped database, without the FlashCards exclusion.
		Cursor c = FlippedCards.rawQuery(context,
				"SELECT _id, rel_id, type, last_flipped, count_views, count_flipped "+
						"FROM cards "+
						"WHERE type = "+TYPE_WORD+" AND "+ flpLimit(limit, null) +" " +
						"ORDER BY RANDOM() "+
						"LIMIT "+ stapleSize
				,new String[]{});
		return c;
	}

	/*
	 * ================================================================
	 * 
	 * Queries Done
	 * 
	 * ================================================================
	 */

	public static class DbResult {
		/**
		 * The helper whose database produced cursor; closing it after the cursor releases the
		 * connection.
		 */
		public SQLiteOpenHelper openHelper;
		public Cursor cursor;

		public DbResult(SQLiteOpenHelper openHelper, Cursor cursor) {
			this.openHelper = openHelper;
			this.cursor = cursor;
		}

		/**
		 * Closes the cursor first and then the helper, and nulls each, so a second call does
		 * nothing. Either part may already be null.
		 */
		public void close() {
			if(this.cursor != null && !this.cursor.isClosed()) {
				this.cursor.close();
				this.cursor = null;
			}

			if(this.openHelper != null) {
				this.openHelper.close();
				this.openHelper = null;
			}
		}
	}

	public static class FlashCards {

		/**
		 * Table of card rows; the same file is attached as FlashCards by the query methods above,
		 * which read its cards table.
		 */
		private static final String TABLE = "cards";
		public static final String _ID = "_id";
		public static final String RELATED_ID = "rel_id";
		public static final String TYPE = "type";
		public static final String VALUE = "value";
		public static final String DATE = "date";
		public static final String STAPLE = "staple";

		private static class DBHelper extends SQLiteOpenHelper {
			private final static String DBNAME = "FlashCards";
			/**
			 * The unique (rel_id, type) pair makes a second insert of the same card fail with a
			 * constraint error, which addEntry and addEntries turn into an update. Each item
			 * therefore has at most one card per type.
			 */
			private static final String CREATE = 
					"create table "+TABLE+" ("+
							_ID+" integer primary key autoincrement,"+
							RELATED_ID+" integer,"+
							TYPE+" integer,"+
							VALUE+" text,"+
							STAPLE+" integer,"+
							DATE+" integer,"+
							"unique ("+RELATED_ID+","+TYPE+")"+
							")";
			public DBHelper(Context context) {
				// Version 1 with an empty onUpgrade, so changing CREATE has no effect on an
				// existing database file.
				super(context, DBNAME, new DictionaryUtils.SQLiteCursorFactoryExt(), 1);			
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {}

		}

		/**
		 * Inserts a card, or overwrites value, staple and date of the existing card with the same
		 * rel_id and type, by catching the constraint error from insertOrThrow. Other errors are
		 * logged and dropped. The date is the current time in epoch milliseconds.
		 */
		public static void addEntry(Context context, long id, int type, String value, int staple) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();

			ContentValues v = new ContentValues();
			v.put(RELATED_ID, id);
			v.put(TYPE, type);	
			v.put(VALUE, value);
			v.put(DATE, Calendar.getInstance().getTimeInMillis());
			v.put(STAPLE, staple);

			try {
				db.insertOrThrow(TABLE, null, v);
			} catch (SQLiteConstraintException e) {
				db.update(TABLE, v, "rel_id = ? AND type = ?", new String[] {Long.toString(id), Integer.toString(type)});
			} catch (Exception e) {
				Log.e("DictionaryUtils.FlashCards", "error while running sql in addEntry.", e);
			}

			dbh.close();
		}

		/**
		 * Applies the same upsert to each word on one connection. Each word gets its own
		 * timestamp, and since there is no surrounding transaction, each insert commits on its
		 * own.
		 */
		public static void addEntries(Context context, int type, int staple, ArrayList<Word> words) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();

			for(Word w : words) {
				ContentValues v = new ContentValues();
				v.put(RELATED_ID, w.getId());
				v.put(TYPE, type);	
				v.put(VALUE, w.getValue());
				v.put(DATE, Calendar.getInstance().getTimeInMillis());
				v.put(STAPLE, staple);

				try {
					db.insertOrThrow(TABLE, null, v);
				} catch (SQLiteConstraintException e) {
					db.update(TABLE, v, "rel_id = ? AND type = ?", new String[] {Long.toString(w.getId()), Integer.toString(type)});
				} catch (Exception e) {
					Log.e("DictionaryUtils.FlashCards", "error while running sql in addEntry.", e);
				}
			}

			dbh.close();
		}

		/* Get */

		public static Cursor getEntries(Context context) {
			// Returns every card, ordered by staple ascending and newest first within a staple.
			// Column 1 is rel_id and column 4 is staple, which createNotInStatement and
			// getStapleNumber rely on. The helper is not closed, so the cursor stays usable.
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			return db.query(TABLE,new String[] { _ID, RELATED_ID, TYPE, VALUE, STAPLE, DATE }, null, null, null, null, STAPLE+","+DATE+" DESC");
		}

		/* Get entries by type */

		public static Cursor getEntriesByType(Context context, int type) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			// Same columns and order as getEntries, limited to one type bound as a string
			// argument.
			return db.query(TABLE,new String[] { _ID, RELATED_ID, TYPE, VALUE, STAPLE, DATE }, TYPE+" = ?", new String[] {type+""}, null, null, STAPLE+","+DATE+" DESC");
		}

		/* Get entries */

		public static Cursor getEntries(Context context, String selection, String[] selectionArgs, String orderBy) {
			// A null orderBy falls back to the default order of staple, then newest date.
			orderBy = orderBy == null ? STAPLE+","+DATE+" DESC" : orderBy;
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			return db.query(TABLE,new String[] { _ID, RELATED_ID, TYPE, VALUE, STAPLE, DATE }, selection, selectionArgs, null, null, orderBy);
		}

		/* Count */

		public static long count(Context context) {
			// -1 is the marker for no type filter in the overload below.
			return count(context, -1);
		}

		public static long count(Context context, int type) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			// A negative type drops the WHERE clause. The empty argument array matches the absence
			// of placeholders.
			String where = type<0?null:(TYPE + " = " + type);
			Cursor c = db.query(TABLE, new String[] { "COUNT('')" }, where, new String[] {}, null, null, null);

			long l = 0;
			if (c.moveToFirst()) {
				l = c.getLong(0);
				c.close();
				db.close();
			}

			return l;
		}

		/* Exists */

		public static boolean hasEntry(Context context, long id) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { _ID }, _ID + " = "
					+ id, null, null, null, null);
			if (c.moveToFirst()) {
				c.close();
				db.close();
				return true;
			}
			c.close();
			dbh.close();
			return false;
		}

		/**
		 * Matches on rel_id and type, the pair that the unique constraint keys on.
		 */
		public static boolean hasEntry(Context context, long id, int type) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { RELATED_ID }, RELATED_ID
					+ " = " + id + " AND " + TYPE + " = "+type, null, null, null, null);
			if (c.moveToFirst()) {
				c.close();
				db.close();
				return true;
			}
			c.close();
			dbh.close();
			return false;
		}
		
		/* Delete */

		public static void deleteEntry(Context context, int type, String value) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();
			db.delete(TABLE, VALUE+" = ? AND " + TYPE+" = ?", 
					new String[] {value, Integer.toString(type)});
			dbh.close();
		}

		/**
		 * Deletes one card by its own _id.
		 */
		public static void deleteEntry(Context context, long id) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();
			db.delete(TABLE, _ID + " = " + id, null);
			dbh.close();
		}

		/**
		 * Deletes the card for one item and type, the same key addEntry upserts on.
		 */
		public static void deleteEntry(Context context, long id, int type) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();
			db.delete(TABLE, RELATED_ID + " = " + id + " AND " + TYPE + " = " + type, null);
			dbh.close();
		}

		public static void deleteAllEntries(Context context) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();
			db.delete(TABLE, null, null);		
			dbh.close();
		}

		/* MISC */

		public static int getStapleNumber(Context context, long id, int type) {
			Cursor c = getEntries(context);
			int sno = -1;
			while(c.moveToNext()) {
				long cid = c.getLong(1);
				int ctype = c.getInt(2);
				if( cid == id && ctype == type ) {
					sno = c.getInt(4);
					break;
				}
			}
			c.close();
			return sno;
		}

		/**
		 * Returns the highest staple number stored for the type, read from the single row of the
		 * MAX query.
		 */
		public static int getMaxStapleNumber(Context context, int type) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { "MAX("+STAPLE+")" }, TYPE + " = " + type, null, null, null, null);
			int max = -1;
			if (c.moveToFirst()) {
				max = c.getInt(0);
			}
			c.close();
			dbh.close();
			return max;
		}

		/**
		 * Gives the cutoff used by the ordered queries: the highest rel_id among cards of the
		 * type.
		 */
		public static long getMaxWordId(Context context, int type) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { "MAX("+RELATED_ID+")" }, TYPE + " = " + type, null, null, null, null);
			int max = -1;
			if (c.moveToFirst()) {
				max = c.getInt(0);
			}
			c.close();
			dbh.close();
			return max;
		}

		// DANGER!
		public static Cursor rawQuery(Context context, String sql, String[] selectionArgs) {
			// Runs caller SQL on the FlashCards database and returns the cursor without closing
			// its helper. rawQuery2 instead returns the helper along with the cursor, so
			// DbResult.close can release both.
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			return db.rawQuery(sql, selectionArgs);
		}

		public static DbResult rawQuery2(Context context, String sql, String[] selectionArgs) {
			// Used by getHistoryCount and getStaple, which close the returned DbResult after
			// reading.
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.rawQuery(sql, selectionArgs);
			return new DbResult(dbh, c);
		}
	}

	public static class FlippedCards {

		/**
		 * Table of viewing statistics in the separate Flipped database, keyed by the unique
		 * (rel_id, type) pair.
		 */
		private static final String TABLE = "cards";
		public static final String _ID = "_id";
		public static final String RELATED_ID = "rel_id";
		public static final String TYPE = "type";
		/**
		 * DATE names the last_flipped column; cardViewed refreshes it only when the card was
		 * flipped.
		 */
		public static final String DATE = "last_flipped";
		public static final String COUNT_VIEWS = "count_views";
		public static final String COUNT_FLIPPED = "count_flipped";

		private static class DBHelper extends SQLiteOpenHelper {
			private final static String DBNAME = "Flipped";
			private static final String CREATE = 
					"create table "+TABLE+" ("+
							_ID+" integer primary key autoincrement,"+
							RELATED_ID+" integer,"+
							TYPE+" integer,"+
							DATE+" integer,"+
							COUNT_VIEWS+" integer,"+
							COUNT_FLIPPED+" integer,"+
							"unique ("+RELATED_ID+","+TYPE+")"+
							")";
			public DBHelper(Context context) {
				super(context,
						DBNAME,
						new DictionaryUtils.SQLiteCursorFactoryExt(),
						1);			
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {}

		}

		// DANGER!
		public static SQLiteDatabase getDatabase(Context context, boolean readonly) {
			// Returns the Flipped database from a fresh helper that is not kept. The query methods
			// above attach other databases to this connection.
			DBHelper dbh = new DBHelper(context);
			return readonly ? dbh.getReadableDatabase() : dbh.getWritableDatabase();
		}
		public static Cursor rawQuery(Context context, String sql, String[] selectionArgs) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			return db.rawQuery(sql, selectionArgs);
		}

		/**
		 * Creates stats for a card seen for the first time, starting at one view and one flip or
		 * none. An existing row for the same rel_id and type is left unchanged, because hasEntry
		 * is checked first; later views go through cardViewed.
		 */
		public static void addEntry(Context context, long id, int type, boolean flipped) {
			if(!hasEntry(context, id, type)) {

				DBHelper dbh = new DBHelper(context);
				SQLiteDatabase db = dbh.getWritableDatabase();

				ContentValues v = new ContentValues();
				v.put(RELATED_ID, id);
				v.put(TYPE, type);	
				v.put(DATE, Calendar.getInstance().getTimeInMillis());
				v.put(COUNT_VIEWS, 1);
				v.put(COUNT_FLIPPED, flipped ? 1 : 0);

				try {
					db.insertOrThrow(TABLE, null, v);
				} catch (SQLiteConstraintException e) {
					db.update(TABLE, v, RELATED_ID + " = ?", new String[] {Long.toString(id)});
				} catch (Exception e) {
					Log.e("DictionaryUtils.FlashCards",
							"error while running sql in addEntry.", e);
				}

				dbh.close();
			}
		}

		/* Get */

		public static Cursor getEntries(Context context) {
			// Ordered by most recent flip first; columns 4 and 5 are count_views and
			// count_flipped.
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			return db.query(TABLE, new String[] { _ID, RELATED_ID, TYPE, DATE, COUNT_VIEWS, COUNT_FLIPPED }, 
					null, null, null, null, DATE+" DESC");
		}

		/**
		 * Logs type, rel_id and both counters of every row at debug level; the type argument plays
		 * no part in the query.
		 */
		public static void printEntries(Context context, int type) {
			Cursor c = getEntries(context);
			if(c != null) {
				while(c.moveToNext()) {
					Log.d("test", "t("+c.getInt(2)+")::rel_id:"+c.getLong(1)+", cntView:"+c.getInt(4)+", cntFlp:"+c.getInt(5));
				}
				c.close();
			}
		}

		/* Get entries */

		public static Cursor getEntries(Context context, String selection, String[] selectionArgs, String orderBy) {
			// A null orderBy falls back to most recent flip first.
			orderBy = orderBy == null ? DATE+" DESC" : orderBy;
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			return db.query(TABLE, new String[] { _ID, RELATED_ID, TYPE, DATE, COUNT_VIEWS, COUNT_FLIPPED }, selection, selectionArgs, null, null, orderBy);
		}

		/* Exists */

		public static boolean hasEntry(Context context, long id, int type) {
			// Matches on rel_id and type, the same pair the unique constraint covers.
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { RELATED_ID }, RELATED_ID
					+ " = " + id + " AND " + TYPE + " = "+type, null, null, null, null);
			if (c.moveToFirst()) {
				c.close();
				db.close();
				return true;
			}
			c.close();
			dbh.close();
			return false;
		}
		
		/* Delete */

		public static void deleteEntry(Context context, long id, int type) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();
			db.delete(TABLE, RELATED_ID + " = " + id + " AND " + TYPE + " = " + type, null);
			dbh.close();
		}

		public static void deleteAllEntries(Context context) {
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getWritableDatabase();
			db.delete(TABLE, null, null);
			dbh.close();
		}

		/* Count entries */

		public static long count(Context context) {
			// Counts every row in the Flipped table, of all types.
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { "COUNT('')" }, null, null, null, null, null);

			long l = 0;
			if (c.moveToFirst()) {
				l = c.getLong(0);
				c.close();
				dbh.close();
			}

			return l;
		}
		public static long count(Context context, float limit, int type) {
			// Counts rows of one type from the COUNT query's single row.
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { "COUNT('')" }, TYPE + " = " + type, new String[] {}, null, null, null);

			long l = 0;
			if (c.moveToFirst()) {
				l = c.getLong(0);
				c.close();
				dbh.close();
			}

			return l;
		}

		/* Get one */

		public static Cursor getEntry(Context context, long id, int type) {
			// Returns the stats row for one card, or an empty cursor; the caller closes it.
			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { _ID, RELATED_ID, TYPE, DATE, COUNT_VIEWS, COUNT_FLIPPED }, RELATED_ID
					+ " = " + id + " AND " + TYPE + " = "+type, null, null, null, null);
			return c;
		}

		/**
		 * Returns count_views of the matching row, or 0 when the card has no row. The cursor is
		 * closed on both paths.
		 */
		public static long getViewCount(Context context, long id, int type) {
			Cursor c = getEntry(context, id, type);
			if(c != null) {
				if(c.moveToNext()) {
					long l = c.getLong(4);
					c.close();
					return l;
				}
				c.close();
			}
			return 0;
		}
		/**
		 * Same as getViewCount for count_flipped, column 5.
		 */
		public static long getFlippedCount(Context context, long id, int type) {
			Cursor c = getEntry(context, id, type);
			if(c != null) {
				if(c.moveToNext()) {
					long l = c.getLong(5);
					c.close();
					return l;
				}
				c.close();
			}
			return 0;
		}

		/**
		 * Adds one view, and when flipped also one flip and a fresh last_flipped time, by reading
		 * the current counts and writing them back plus one. For example, a card at 3 views and 1
		 * flip, viewed with flipped true, becomes 4 views and 2 flips. When no row exists, both
		 * reads give 0 and the update matches nothing, so no row is created; addEntry handles a
		 * first view.
		 */
		public static void cardViewed(Context context, long id, int type, boolean flipped) {
			long cntViews = getViewCount(context, id, type);
			long cntFlipped = getFlippedCount(context, id, type);

			DBHelper dbh = new DBHelper(context);
			SQLiteDatabase db = dbh.getReadableDatabase();

			ContentValues v = new ContentValues();
			v.put(COUNT_VIEWS, 1+cntViews);
			if(flipped) {
				v.put(COUNT_FLIPPED, 1+cntFlipped);
				v.put(DATE, Calendar.getInstance().getTimeInMillis());
			}

			db.update(TABLE, v, RELATED_ID + " = ? AND ? = " + TYPE, new String[] {""+id, ""+type});
			dbh.close();
		}

	}

}
