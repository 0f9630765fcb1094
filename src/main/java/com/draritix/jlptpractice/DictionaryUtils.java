/*
 * Provides SQLite access for a dictionary app over four stores: two read-only databases unpacked
 * from gzip assets (a word dictionary and a kanji dictionary), and two small writable ones
 * (favourites and search history) that SQLiteOpenHelper creates on demand. The two read-only
 * wrappers share one lifetime scheme. getDatabase(true) raises a usage counter and blocks closing,
 * cleanup() lowers it, and the cursor factory counts open cursors, so the database closes only
 * once the counter and the cursor count have both dropped to zero. Single-object lookups pair
 * getDatabase with cleanup around a chain of parameterized queries, building model objects with
 * the static convertCursorTo methods. List methods call getDatabase(false) and return the open
 * cursor, whose close() may then close the database. Favourites and SearchHistory expose only
 * static methods, and each call builds a fresh helper.
 */
package com.draritix.jlptpractice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import com.draritix.dictionary.Definition;
import com.draritix.dictionary.Entry;
import com.draritix.dictionary.Pronunciation;
import com.draritix.dictionary.Word;
import com.draritix.kanjidict2.Kanji;
import com.draritix.kanjidict2.Radical;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

public class DictionaryUtils {

  /**
   * Cursor that reports its own closing back to the factory that created it, so the shared
   * database can be closed when the last outstanding cursor goes away.
   */
  public static class SQLiteCursorExt extends SQLiteCursor {
    /**
     * Every cursor opened on the same database holds the same factory, so they all update one
     * shared reference count.
     */
    public SQLiteCursorFactoryExt factory;

    public SQLiteCursorExt(SQLiteDatabase db, SQLiteCursorDriver driver,
        String editTable, SQLiteQuery query, SQLiteCursorFactoryExt factory) {
      super(db, driver, editTable, query);
      this.factory = factory;
    }

    @Override
    public void close() {
      // The cursor is released first, then the count is decremented and checked while holding the
      // factory's lock, so the decrement and the close decision happen together.
      super.close();
      synchronized(factory) {
        --factory.references;
        // The database is closed here only when no cursors remain and the owner has allowed it.
        // canClose is true either because cleanup() set it or because the database was opened with
        // getDatabase(false). Example: getAllEntries() with no outstanding acquire leaves canClose
        // true, and closing its cursor drops references from 1 to 0, which closes the database.
        if(factory.references <= 0 && factory.canClose) {
          SQLiteDatabase db = getDatabase();
          // The database may already have been closed by cleanup(), so it is only closed if still
          // open.
          if(db != null && db.isOpen()) {
            db.close();
          }
        }
      }
    }

    /**
     * Releases the cursor and its count without taking the lock and without ever closing the
     * database, even when the count reaches zero.
     */
    public void closeForReuse() {
      super.close();
      --factory.references;
    }
  }

  /**
   * Counts the cursors it has created that are not yet closed. canClose decides whether the cursor
   * that brings the count to zero may also close the database.
   */
  public static class SQLiteCursorFactoryExt implements SQLiteDatabase.CursorFactory {
    public int references = 0;
    public boolean canClose = true;

    @Override
    public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
      // Each cursor created adds one here, and its close() or closeForReuse() takes that one back.
      ++references;
      return new SQLiteCursorExt(database, driver, editTable, query, this);
    }
  }

  /**
   * Read-only access to the word dictionary: entries keyed by sequence, with words, readings and
   * senses linked by entry_id and glosses linked by sense_id.
   */
  public static class Dictionary {
    /**
     * copyDatabase writes the unpacked file to this path, and getDatabase opens it from here.
     */
    public final static String dbPath = "/data/data/com.draritix.jlptpractice/databases/dictionary";
    private SQLiteDatabase db;
    /**
     * Counts getDatabase(true) calls not yet matched by cleanup(). cleanup() closes or releases
     * the database only when this falls to zero or below.
     */
    private int dbCounter;
    /**
     * Replaced by a new factory each time the database is reopened, so reference counts never
     * carry over from a closed database to the new one.
     */
    private SQLiteCursorFactoryExt factory;
    private Context context;
    /**
     * Static, so the asset is copied at most once per process across all Dictionary instances. It
     * is set only after a copy finishes without an exception.
     */
    private static boolean fileChecked;

    public Dictionary(Context context) {
      this.context = context;
      this.db = null;
      this.dbCounter = 0;
    }

    /**
     *  Copy the compressed database from the assets to the data directory,
     *  once per process. Returns true if the database is in place (copied now
     *  or earlier), false if it could not be copied.
     */
    public synchronized static boolean copyDatabase(Context context) {
      boolean ok = false;
      if(fileChecked) {
        return true;
      }
      try {
        File f = new File("/data/data/com.draritix.jlptpractice/databases");
        // The directory is created if it is missing. If it neither exists nor can be made, the
        // method logs and returns false.
        if(f.isDirectory() || f.mkdirs()) {
          InputStream is = context.getAssets().open("dictionary");
          // The asset is gzip-compressed, so GZIPInputStream unpacks it while reading and the file
          // written out is the plain database.
          GZIPInputStream gis = new GZIPInputStream(is);
          // FileOutputStream replaces any existing file at dbPath, so every successful copy
          // rewrites the whole database.
          OutputStream os = new FileOutputStream(dbPath);

          byte[] buffer = new byte[1024];
          int length;
          // The buffer is filled 1024 bytes at a time. read returns -1 at end of stream, and the
          // loop stops on any value that is not above zero.
          while((length = gis.read(buffer)) > 0) {
            os.write(buffer, 0, length);
          }

          os.flush();
          os.close();
          gis.close();

          // Both flags are set only after every stream has closed. Any exception jumps to the
          // catch block, leaves them false, and the method returns false.
          ok = true;
          fileChecked = true;
        } else {
          Log.e("DictionaryUtils.Dictionary", "Failed to make directory for database.");
        }
      } catch(Exception e) {
        Log.e("DictionaryUtils.Dictionary", e.getMessage());
      }
      return ok;
    }

    /**
     * Reads the single aggregate row counting the entries table. It uses this.db directly and
     * never calls getDatabase, so the database must already be open. It returns 0 if no row comes
     * back.
     */
    public long count() {
      long n = 0;
      Cursor c = this.db.query("entries", new String[] {"COUNT('')"}, null, null, null, null, null);
      if(c.moveToFirst()) {
        n = c.getLong(0);
        c.close();
      }
      return n;
    }

    /**
     * Acquiring form of getDatabase. Each call must be matched by exactly one cleanup() so the
     * counter can return to zero.
     */
    public SQLiteDatabase getDatabase() {
      return getDatabase(true);
    }

    /**
     * With aquire true, the counter goes up and closing is blocked on the current factory. If the
     * database is missing or closed, the asset is copied and the database is reopened read-only
     * with a new factory. With aquire false, that new factory keeps canClose true, so whoever
     * closes the last cursor also closes the database.
     */
    public SQLiteDatabase getDatabase(boolean aquire) {
      if(aquire) {
        ++this.dbCounter;
        if(this.factory != null) {
          // Stops an already outstanding cursor from closing the database when it closes while
          // this caller still uses it.
          this.factory.canClose = false;
        }
      }

      if(this.db == null || !this.db.isOpen()) {
        // The copy's result is not checked, so opening goes ahead whether or not the copy
        // succeeded.
        copyDatabase(this.context);
        this.factory = new SQLiteCursorFactoryExt();
        if(aquire) {
          this.factory.canClose = false;
        }
        // Opening with this factory makes every cursor from this database a SQLiteCursorExt
        // counted by it.
        this.db = SQLiteDatabase.openDatabase(dbPath, this.factory, SQLiteDatabase.OPEN_READONLY);
      }

      return this.db;
    }

    /**
     * Releases one acquire. When the counter reaches zero, the database is closed at once if no
     * cursors are open; otherwise closing is handed to the last cursor by setting canClose.
     * Example: an acquire brings the counter to 1 while a caller holds one list cursor (references
     * 1). cleanup brings the counter to 0 and sets canClose, and that cursor's close brings
     * references to 0 and closes the database.
     */
    public void cleanup() {
      --this.dbCounter;
      // The test is at or below zero, so an extra cleanup() still takes the closing path.
      if(this.dbCounter <= 0 && this.db != null && this.db.isOpen()) {
        if(this.factory.references <= 0) {
          this.db.close();
        } else {
          this.factory.canClose = true;
        }
      }
    }

  //------------------------------------------------------------------------------------------------
  // Convert database cursor to objects
  //

    public static Word convertCursorToWord(Cursor c) {

      // Expects the columns _id, entry_id, value and "primary" in that order. The Entry is a stub
      // holding only the entry_id. primary is true only when the column equals 1, and the language
      // is always set to ja.
      Word m = new Word();
      m.setId(c.getLong(0));

      Entry e = new Entry();
      e.setId(c.getLong(1));

      m.setEntry(e);
      m.setValue(c.getString(2));
      m.setPrimary((c.getInt(3) == 1));
      m.setLanguage("ja");

      return m;
    }

    public static Pronunciation convertCursorToReading(Cursor c) {

      // Expects the columns _id, entry_id and value. The placeholder Word receives the entry_id as
      // its id, so callers swap it for the real word with setWord. The type is always 4.
      Pronunciation m = new Pronunciation();
      m.setId(c.getLong(0));

      Word w = new Word();
      w.setId(c.getLong(1));

      m.setWord(w);
      m.setType(4);
      m.setValue(c.getString(2));

      return m;
    }

    public static Entry convertCursorToEntry(Cursor c) {

      // Expects the columns _id and sequence in that order.
      Entry e = new Entry();
      e.setId(c.getLong(0));
      e.setSequence(c.getLong(1));

      return e;
    }

    public static Definition convertCursorToGloss(Cursor c) {

      // Expects the columns _id, sense_id, value and language. The placeholder Word receives the
      // sense_id as its id and also carries the gloss language, which is set on the word rather
      // than on the Definition.
      Definition g = new Definition();
      g.setId(c.getLong(0));

      Word w = new Word();
      w.setId(c.getLong(1));

      g.setWord(w);
      g.setValue(c.getString(2));
      w.setLanguage(c.getString(3));

      return g;
    }

    /**
     * The id is matched against entries.sequence, not _id, and the same string is used as entry_id
     * for the child tables. With deep set, words, readings, senses and glosses are loaded in that
     * order, and each query's cursor is closed before the next query runs.
     */
    public Entry getEntry(long id, boolean deep) {
      getDatabase();
      String sid = Long.toString(id);
      Cursor c = db.rawQuery("SELECT _id, sequence FROM entries WHERE sequence = ?", new String[] {sid});
      Entry e = null;
      if(c.moveToFirst()) {
        e = convertCursorToEntry(c);
      }
      c.close();
      if(e != null && deep) {
        Word w;
        Pronunciation r;
        Definition g3;
        // Sense ids are collected first so the senses cursor is closed before one gloss query per
        // sense runs.
        ArrayList<Long> senseIds = new ArrayList<Long>();
        c = db.rawQuery("SELECT _id, entry_id, value, \"primary\" FROM words WHERE entry_id = ?",
          new String[] {sid});
        while(c.moveToNext()) {
          w = convertCursorToWord(c);
          w.setEntry(e);
          e.getWords().add(w);
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id, value FROM readings WHERE entry_id = ?",
          new String[] {sid});
        while(c.moveToNext()) {
          // Every reading row is copied onto every word. Example: 2 words and 3 reading rows give
          // each word 3 Pronunciation objects, 6 in all. An entry with no words gets no readings.
          for(Word w2 : e.getWords()) {
            r = convertCursorToReading(c);
            r.setWord(w2);
            w2.getPronunciations().add(r);
          }
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id FROM senses WHERE entry_id = ?",
          new String[] {sid});
        while(c.moveToNext()) {
          senseIds.add(new Long(c.getLong(0)));
        }
        c.close();
        for(Long senseId2 : senseIds) {
          c = db.rawQuery("SELECT _id, sense_id, value, language FROM glosses WHERE sense_id = ?",
            new String[] {Long.toString(senseId2.longValue())});
          // Each word gets a Definition of its own for the gloss, as with the readings.
          while(c.moveToNext()) {
            for(Word w2 : e.getWords()) {
              g3 = convertCursorToGloss(c);
              g3.setWord(w2);
              w2.getDefinitions().add(g3);
            }
          }
          c.close();
        }
      }
      // Balances the getDatabase() call at the start, on the path with no entry as well as the
      // found path.
      cleanup();
      return e;
    }

    /**
     * Finds the entry through a word whose value equals the argument. Because the WHERE clause
     * tests words.value, the LEFT JOIN behaves like an inner join. When several entries share the
     * word, the first row returned is used. The deep load then uses the entry's sequence as its
     * key, just as getEntry(long, true) does.
     */
    public Entry getEntry(String word, boolean deep) {
      getDatabase();
      Entry e = null;
      Cursor c = db.rawQuery("SELECT entries._id, entries.sequence FROM entries LEFT JOIN words ON entries.sequence = words.entry_id WHERE words.value = ?", new String[] {word});
      // On a fresh cursor, moveToNext lands on the first row, just as moveToFirst would.
      if(c.moveToNext()) {
        e = convertCursorToEntry(c);
      }
      c.close();

      if(e != null && deep) {
        String sid = Long.toString(e.getSequence());
        Word w;
        Pronunciation r;
        Definition g3;
        ArrayList<Long> senseIds = new ArrayList<Long>();
        c = db.rawQuery("SELECT _id, entry_id, value, \"primary\" FROM words WHERE entry_id = ?",
          new String[] {sid});
        while(c.moveToNext()) {
          w = convertCursorToWord(c);
          w.setEntry(e);
          e.getWords().add(w);
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id, value FROM readings WHERE entry_id = ?",
          new String[] {sid});
        while(c.moveToNext()) {
          for(Word w2 : e.getWords()) {
            r = convertCursorToReading(c);
            r.setWord(w2);
            w2.getPronunciations().add(r);
          }
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id FROM senses WHERE entry_id = ?",
          new String[] {sid});
        while(c.moveToNext()) {
          senseIds.add(new Long(c.getLong(0)));
        }
        c.close();
        for(Long senseId2 : senseIds) {
          c = db.rawQuery("SELECT _id, sense_id, value, language FROM glosses WHERE sense_id = ?",
            new String[] {Long.toString(senseId2.longValue())});
          // Each word gets a Definition of its own for the gloss, as with the readings.
          while(c.moveToNext()) {
            for(Word w2 : e.getWords()) {
              g3 = convertCursorToGloss(c);
              g3.setWord(w2);
              w2.getDefinitions().add(g3);
            }
          }
          c.close();
        }
      }
      cleanup();
      return e;
    }

    /**
     * Shallow form: only the entry's _id and sequence are filled in.
     */
    public Entry getEntry(String word) {
      return getEntry(word, false);
    }

    public Entry getEntry(long id) {
      return getEntry(id, false);
    }

    /**
     * Opens the database without acquiring, so the caller owns the cursor, and its close() closes
     * the database when nothing else holds it. orderby is appended as raw SQL.
     */
    public Cursor getAllEntries(String orderby) {
      getDatabase(false);
      return this.db.rawQuery("SELECT _id, sequence FROM entries"+(orderby != null ? " ORDER BY "+orderby : ""), null);
    }

    public Cursor getAllEntries() {
      return getAllEntries(null);
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles any inner quote, and the
     * substring strips the outer pair so the text can sit inside LIKE '%...%'. Example: it's
     * becomes 'it''s' and then it''s. Percent and underscore in the input still work as LIKE
     * wildcards. An entry appears once for each of its words that matches.
     */
    public Cursor getEntriesFromWordCharacter(String character) {
      getDatabase(false);
      String s = DatabaseUtils.sqlEscapeString(character);
      s = s.substring(1, s.length()-1);
      return this.db.rawQuery("SELECT entries._id, entries.sequence FROM entries LEFT JOIN words ON entries.sequence = words.entry_id WHERE words.value LIKE '%" + s + "%'", null);
    }

    /**
     * Returns one row per entry with its words, glosses and readings each flattened into one
     * comma-separated string. The innermost query groups the words per sequence. The middle query
     * joins glosses through senses and concatenates them with the ':::' separator. The outer query
     * joins the readings and turns each separator into ", ". selection is raw SQL placed in the
     * WHERE clause, and selectionArgs are bound into it. The sort order defaults to reading.value.
     */
    public Cursor getCompactEntries(String selection, String[] selectionArgs, String sortOrder) {
      getDatabase(false);
      // Glosses are joined with this text separator inside the subquery and only replaced by ", "
      // in the outermost select.
      String _glossSeparator = ":::";
      if(sortOrder == null) {
        sortOrder = "reading.value";
      }
      // Words and readings use a one-byte X'01' separator in group_concat that the replace calls
      // then swap for ", ".
      return this.db.rawQuery("SELECT DISTINCT"+
                              " entry._id as _id,"+
                              " entry.sequence as sequence,"+
                              " entry.words as words,"+
                              " replace(entry.glosses, '" + _glossSeparator + "', ', ') as glosses,"+
                              " replace(group_concat(reading.value, X'01'), X'01', ', ') as readings"+
                              " FROM (SELECT DISTINCT"+
                                " e._id as _id,"+
                                " e.sequence as sequence,"+
                                " group_concat(g.value, '"+_glossSeparator+"') as glosses,"+
                                " replace(e.words, X'01', ', ') as words"+
                                " FROM (SELECT DISTINCT"+
                                  " te._id as _id,"+
                                  " te.sequence as sequence,"+
                                  " group_concat(w.value, X'01') as words"+
                                  " FROM entries te"+
                                  " LEFT JOIN words w ON te.sequence = w.entry_id"+
                                  " GROUP BY te.sequence"+
                                  ") e"+
                                " LEFT JOIN (SELECT DISTINCT senses.entry_id as entry_id, glosses.value as value FROM senses LEFT JOIN glosses ON glosses.sense_id = senses._id) as g ON e.sequence = g.entry_id"+
                                " GROUP BY e.sequence"+
                                ") entry"+
                              " LEFT JOIN readings reading ON sequence = reading.entry_id "+
                              (selection != null && selection.trim().length() > 0 ? "WHERE "+selection+" " : "")+
                              "GROUP BY sequence "+
                              "ORDER BY "+sortOrder, selectionArgs);
    }

    /**
     * A null or empty orderBy falls back to sorting by value. The cursor belongs to the caller, as
     * with getAllEntries.
     */
    public Cursor getAllWords(String orderBy) {
      getDatabase(false);
      if(orderBy == null || orderBy.length() == 0) {
        orderBy = "value";
      }
      return this.db.rawQuery("SELECT _id, entry_id, value, \"primary\" FROM words ORDER BY "+orderBy, new String[] {});
    }

    /**
     * Loads the first word of the given entry sequence; a sequence with no words gives null.
     */
    public Word getWordByEntryId(long id, boolean deep) {
      // The first word row for this entry_id is loaded. Readings and senses are then looked up by
      // w.getEntry().getId(), which convertCursorToWord set to that row's entry_id, the same id
      // that was passed in.
      getDatabase();
      Word w = null;
      Cursor c = db.rawQuery("SELECT _id, entry_id, value, \"primary\" FROM words WHERE entry_id = ?", new String[] {Long.toString(id)});
      if(c.moveToFirst()) {
        w = convertCursorToWord(c);
      }
      c.close();
      if(w == null) {
        // The early return still calls cleanup() so the acquire made above is balanced.
        cleanup();
        return null;
      }

      Pronunciation r;
      Definition g2;

      String sid = Long.toString(w.getEntry().getId());

      // Unlike getEntry, the readings and glosses are attached to this one word only, so each row
      // yields exactly one object.
      if(deep) {
        c = db.rawQuery("SELECT _id, entry_id, value FROM readings WHERE entry_id = ?",
          new String[] {sid});
        while(c.moveToNext()) {
          r = convertCursorToReading(c);
          r.setWord(w);
          w.getPronunciations().add(r);
        }
        c.close();
        ArrayList<Long> senseIds = new ArrayList<Long>();
        c = db.rawQuery("SELECT _id, entry_id FROM senses WHERE entry_id = ?",
          new String[] {sid});
        while(c.moveToNext()) {
          senseIds.add(new Long(c.getLong(0)));
        }
        c.close();
        for(Long senseId2 : senseIds) {
          c = db.rawQuery("SELECT _id, sense_id, value, language FROM glosses WHERE sense_id = ?",
            new String[] {Long.toString(senseId2.longValue())});
          while(c.moveToNext()) {
            g2 = convertCursorToGloss(c);
            g2.setWord(w);
            w.getDefinitions().add(g2);
          }
          c.close();
        }
      }
      cleanup();
      return w;
    }

    /**
     * Looks the word up by its own _id, then loads readings and senses through the entry_id held
     * in the stub Entry that convertCursorToWord created.
     */
    public Word getWord(long id, boolean deep) {
      getDatabase();
      Word m = null;
      Cursor c = db.rawQuery("SELECT _id, entry_id, value, \"primary\" FROM words WHERE _id = ?", new String[] {Long.toString(id)});
      if(c.moveToFirst()) {
        m = convertCursorToWord(c);
      }
      c.close();

      Pronunciation r;
      Definition g;

      ArrayList<Long> senseIds = new ArrayList<Long>();

      String sid = Long.toString(m.getEntry().getId());

      if(deep) {
        c = db.rawQuery("SELECT _id, entry_id, value FROM readings WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          r = convertCursorToReading(c);
          r.setWord(m);
          m.getPronunciations().add(r);
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id FROM senses WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          // The long is autoboxed into the Long list.
          senseIds.add(c.getLong(0));
        }
        c.close();
        for(Long senseId2 : senseIds) {
          c = db.rawQuery("SELECT _id, sense_id, value, language FROM glosses WHERE sense_id = ?", 
            new String[] {Long.toString(senseId2.longValue())});
          while(c.moveToNext()) {
            g = convertCursorToGloss(c);
            g.setWord(m);
            m.getDefinitions().add(g);
          }
          c.close();
        }
      }
      cleanup();
      return m;
    }

  }

  /**
   * Read-only access to the kanji database, with the same copy, acquire and cleanup scheme as
   * Dictionary. Entries are keyed by _id, and meanings, readings, radicals and nanori are linked
   * by entry_id.
   */
  public static class KanjiDict2 {

    public final static String dbPath = "/data/data/com.draritix.jlptpractice/databases/kanjidict2";
    private SQLiteDatabase db;
    private int dbCounter;
    private SQLiteCursorFactoryExt factory;
    private Context context;
    /**
     * Kept separate from Dictionary's flag, so each asset is copied independently, once per
     * process.
     */
    private static boolean fileChecked = false;

    public KanjiDict2(Context context) {
      this.context = context;
      this.db = null;
      this.dbCounter = 0;
    }

    /**
     *  Copy the compressed database from the assets to the data directory,
     *  once per process. Returns true if the database is in place (copied now
     *  or earlier), false if it could not be copied.
     */
    public synchronized static boolean copyDatabase(Context context) {
      boolean ok = false;
      if(fileChecked) {
        return true;
      }
      try {
        File f = new File("/data/data/com.draritix.jlptpractice/databases");
        if(f.isDirectory() || f.mkdirs()) {
          InputStream is = context.getAssets().open("kanjidict2");
          GZIPInputStream gis = new GZIPInputStream(is);
          OutputStream os = new FileOutputStream(dbPath);

          byte[] buffer = new byte[1024];
          int length;
          while((length = gis.read(buffer)) > 0) {
            os.write(buffer, 0, length);
          }

          os.flush();
          os.close();
          gis.close();

          ok = true;
          fileChecked = true;
        } else {
          Log.e("DictionaryUtils.KanjiDict2", "Failed to make directory for database.");
        }
      } catch(Exception e) {
        Log.e("DictionaryUtils.KanjiDict2", e.getMessage());
      }
      return ok;
    }

    /**
     * Like Dictionary.count, it needs the database already opened by an earlier getDatabase call.
     */
    public long count() {
      long n = 0;
      Cursor c = this.db.query("entries", new String[] {"COUNT('')"}, null, null, null, null, null);
      if(c.moveToFirst()) {
        n = c.getLong(0);
        c.close();
      }
      return n;
    }

    public SQLiteDatabase getDatabase() {
      return getDatabase(true);
    }

    /**
     * Works the same way as Dictionary.getDatabase(boolean), but on the kanji database file.
     */
    public SQLiteDatabase getDatabase(boolean aquire) {
      if(aquire) {
        ++this.dbCounter;
        if(this.factory != null) {
          this.factory.canClose = false;
        }
      }

      if(this.db == null || !this.db.isOpen()) {
        copyDatabase(this.context);
        this.factory = new SQLiteCursorFactoryExt();
        if(aquire) {
          this.factory.canClose = false;
        }
        this.db = SQLiteDatabase.openDatabase(dbPath, this.factory, SQLiteDatabase.OPEN_READONLY);
      }

      return this.db;
    }

    /**
     * Works the same way as Dictionary.cleanup.
     */
    public void cleanup() {
      --this.dbCounter;
      if(this.dbCounter <= 0 && this.db != null && this.db.isOpen()) {
        if(this.factory.references <= 0) {
          this.db.close();
        } else {
          this.factory.canClose = true;
        }
      }
    }

    /**
     * Builds a parenthesized WHERE fragment that tests reading.value and, only when q matches
     * romajiPattern, meaning.value. The query is converted from romaji to hiragana, escaped and
     * stripped of its quotes, then tried as a prefix in three forms: as converted, with katakana
     * changed to hiragana, and with hiragana changed to katakana. Romaji input also adds prefix
     * and substring matches on meaning. The result ends with a space so a clause can follow.
     */
    public static String getFullQuery(String q) {
      String meaning = q;
      // Input that is not pure romaji per the pattern gives only the three reading tests.
      if(!JapaneseUtils.romajiPattern.matcher(meaning).matches()) {
        meaning = null;
      }
      String s = DatabaseUtils.sqlEscapeString(JapaneseUtils.romajiToHiragana(q));
      // The quotes added by sqlEscapeString are removed, leaving any doubled inner quotes in
      // place.
      s = s.substring(1, s.length()-1);
      if(meaning != null) {
        meaning = DatabaseUtils.sqlEscapeString(meaning);
        meaning = meaning.substring(1, meaning.length()-1);
      }
      // The kana conversions are applied to the already escaped text.
      String query =
        "reading.value LIKE '" + s + "%' OR "+
        "reading.value LIKE '" + JapaneseUtils.katakanaToHiragana(s) + "%' OR "+
        "reading.value LIKE '" + JapaneseUtils.hiraganaToKatakana(s) + "%'";

      String r = "(" + query +
        (meaning != null ? " OR meaning.value LIKE '" + meaning + "%' OR meaning.value LIKE '%" + meaning + "%') " : ") ");
      return r;
    }

  //------------------------------------------------------------------------------------------------
  // Convert database cursor to objects
  //

    public static Kanji convertCursorToKanji(Cursor c) {
      // Expects the columns _id, literal, grade, stroke_count, freq and jlpt in that order, the
      // same select list used by every kanji query here.
      Kanji k = new Kanji();
      k.setId(c.getLong(0));
      k.setValue(c.getString(1));
      k.setJuuyou(c.getInt(2));
      k.setStrokeCount(c.getInt(3));
      // A missing frequency is stored as -1 so it stays distinct from any stored value.
      if(c.isNull(4)) {
        k.setFreqency(-1);
      } else {
        k.setFreqency(c.getInt(4));
      }
      k.setJlpt(c.getInt(5));

      return k;
    }

    /**
     * Expects the columns _id, entry_id, language and value. The placeholder Kanji receives the
     * entry_id as its id and carries the meaning's language.
     */
    public static Definition convertCursorToMeaning(Cursor c) {

      Definition m = new Definition();
      m.setId(c.getLong(0));

      Kanji k = new Kanji();
      k.setId(c.getLong(1));

      m.setWord(k);
      k.setLanguage(c.getString(2));
      m.setValue(c.getString(3));

      return m;
    }

    public static Pronunciation convertCursorToReading(Cursor c) {

      Pronunciation m = new Pronunciation();
      m.setId(c.getLong(0));

      Kanji k = new Kanji();
      k.setId(c.getLong(1));

      m.setWord(k);
      String oldType = c.getString(2);
      // The reading type text is mapped to a number: ja_kun becomes 3, ja_on becomes 4, and any
      // other text becomes 1.
      if(oldType.equals("ja_kun")) {
        m.setType(3);
      } else if(oldType.equals("ja_on")) {
        m.setType(4);
      } else {
        m.setType(1);
      }
      m.setValue(c.getString(3));

      return m;
    }

    public static Radical convertCursorToRadical(Cursor c) {

      Radical m = new Radical();
      m.setId(c.getLong(0));

      Kanji k = new Kanji();
      k.setId(c.getLong(1));

      m.setKanji(k);
      String oldType = c.getString(2);
      // classical becomes type 1 and nelson_c becomes type 2. Any other text leaves the type
      // unset.
      if(oldType.equals("classical")) {
        m.setType(1);
      } else if(oldType.equals("nelson_c")) {
        m.setType(2);
      }
      m.setValue(c.getString(3));

      return m;
    }

    /**
     * Returns only the third column, the value in the nanori query's select list.
     */
    public static String convertCursorToNanori(Cursor c) {

      return c.getString(2);
    }

    /**
     * Looks up by _id. With deep set, meanings, readings, radicals and nanori are loaded by
     * entry_id, each cursor closed before the next query. The child objects keep the placeholder
     * Kanji from the converters instead of being linked to k.
     */
    public Kanji getKanji(long id, boolean deep) {
      getDatabase();
      String sid = Long.toString(id);
      Cursor c = db.rawQuery("SELECT _id, literal, grade, stroke_count, freq, jlpt FROM entries WHERE _id = ?", new String[] {sid});
      Kanji k = null;
      if(c.moveToFirst()) {
        k = convertCursorToKanji(c);
      }
      c.close();
      if(k != null && deep) {
        c = db.rawQuery("SELECT _id, entry_id, language, value FROM meanings WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          k.getDefinitions().add(convertCursorToMeaning(c));
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id, type, value FROM readings WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          k.getPronunciations().add(convertCursorToReading(c));
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id, type, value FROM radicals WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          k.getRadicals().add(convertCursorToRadical(c));
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id, value FROM nanori WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          k.getNanori().add(convertCursorToNanori(c));
        }
        c.close();
      }
      cleanup();
      return k;
    }

    public Kanji getKanji(long id) {
      return getKanji(id, false);
    }

    /**
     * Looks up by literal, then loads the child tables by the _id of the kanji it found.
     */
    public Kanji getKanji(String literal, boolean deep) {
      getDatabase();
      Kanji k = null;
      Cursor c = db.rawQuery("SELECT _id, literal, grade, stroke_count, freq, jlpt FROM entries WHERE literal = ?", new String[] {literal});
      if(c.moveToFirst()) {
        k = convertCursorToKanji(c);
      }
      c.close();
      if(k != null && deep) {
        String sid = Long.toString(k.getId());
        c = db.rawQuery("SELECT _id, entry_id, language, value FROM meanings WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          k.getDefinitions().add(convertCursorToMeaning(c));
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id, type, value FROM readings WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          k.getPronunciations().add(convertCursorToReading(c));
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id, type, value FROM radicals WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          k.getRadicals().add(convertCursorToRadical(c));
        }
        c.close();
        c = db.rawQuery("SELECT _id, entry_id, value FROM nanori WHERE entry_id = ?", 
          new String[] {sid});
        while(c.moveToNext()) {
          k.getNanori().add(convertCursorToNanori(c));
        }
        c.close();
      }
      cleanup();
      return k;
    }

    public Kanji getKanji(String literal) {
      return getKanji(literal, false);
    }

    /**
     * Selects the kanji of one JLPT level, requiring freq > 0 when isFrequent is set and freq = 0
     * otherwise, with no grade or stroke filter and no ordering, then takes the row at zero-based
     * position nth. Example: (2, true, 0) runs WHERE 1 = 1 AND jlpt = 2 AND freq > 0 and converts
     * the first row. An out-of-range nth gives null.
     */
    public Kanji getKanji(int jlpt, boolean isFrequent, int nth) {
      Kanji k = null;
      Cursor c = getKanjis(jlpt, 0, isFrequent ? 1 : 0, -1, 0, 0, null);
      if(c.moveToPosition(nth)) {
        k = convertCursorToKanji(c);
      }
      c.close();
      cleanup();
      return k;
    }

    /**
     * freq -1 turns off the frequency filter, so every kanji of the level counts toward nth.
     */
    public Kanji getKanji(int jlpt, int nth) {
      Kanji k = null;
      Cursor c = getKanjis(jlpt, -1, 0, -1, 0, 0, null);
      if(c.moveToPosition(nth)) {
        k = convertCursorToKanji(c);
      }
      c.close();
      cleanup();
      return k;
    }

    /**
     * WHERE 1 = 1 lets every optional filter begin with AND. jlpt filters only for values 1 to 4.
     * freq and grade filter when they are above -1: a comparison above zero means greater than,
     * below zero means less than, and zero means equal. strokeCount filters when it is positive.
     * The numbers are concatenated directly, and orderby is raw SQL. Example: (3, 500, -1, -1, 0,
     * 10, "freq") gives AND jlpt = 3 AND freq < 500 AND stroke_count = 10 ORDER BY freq.
     */
    public Cursor getKanjis(int jlpt, int freq, int freqComparison, int grade, int gradeComparison, int strokeCount, String orderby) {
      getDatabase(false);
      return this.db.rawQuery("SELECT _id, literal, grade, stroke_count, freq, jlpt FROM entries WHERE 1 = 1"+
        (jlpt > 0 && jlpt < 5 ? "  AND jlpt = "+jlpt : "")+
        (freq > -1 ? (freqComparison > 0 ? " AND freq > "+freq : (freqComparison < 0 ? " AND freq < "+freq : " AND freq = "+freq)) : "")+
        (grade > -1 ? (gradeComparison > 0 ? " AND grade > "+grade : (gradeComparison < 0 ? " AND grade < "+grade : " AND grade = "+grade)) : "")+
        (strokeCount > 0 ? " AND stroke_count = "+strokeCount : "")+
        (orderby != null ? " ORDER BY "+orderby : ""), null);
    }

    /**
     * Every kanji row, with the cursor owned by the caller, as with Dictionary.getAllEntries.
     */
    public Cursor getAllKanji(String orderby) {
      getDatabase(false);
      return this.db.rawQuery("SELECT _id, literal, grade, stroke_count, freq, jlpt FROM entries"+(orderby != null ? " ORDER BY "+orderby : ""), null);
    }

    public Cursor getAllKanji() {
      return getAllKanji(null);
    }

    /**
     * Returns one row per kanji with its meanings and readings flattened into comma-separated
     * strings. The inner query groups the meanings per kanji and exposes jlpt, grade, freq and
     * stroke_count so the raw selection can filter on them. The outer query joins the readings and
     * groups by entry._id. The sort order defaults to stroke count.
     */
    public Cursor getCompactedKanji(String selection, String[] selectionArgs, String sortOrder) {
      getDatabase(false);
      if(sortOrder == null) {
        sortOrder = "entry.stroke_count";
      }
      // The tab inside the inner select list is just whitespace to SQLite.
      return this.db.rawQuery("SELECT DISTINCT"+
                              " entry._id as _id,"+
                              " entry.literal as literal,"+
                              " replace(entry.meaning, X'01', ', ') as meanings,"+
                              " replace(group_concat(reading.value, X'01'), X'01', ', ') as readings,"+
                              " entry.stroke_count as stroke_count"+
                              " FROM (SELECT DISTINCT"+
                                " \te._id as _id,"+
                                " e.literal as literal,"+
                                " group_concat(m.value, X'01') as meaning,"+
                                " e.stroke_count as stroke_count,"+
                                " e.jlpt as jlpt,"+
                                " e.grade as grade,"+
                                " e.freq as freq"+
                                " FROM entries e"+
                                " LEFT JOIN meanings m ON e._id = m.entry_id"+
                                " GROUP BY e._id) entry"+
                              " LEFT JOIN readings reading ON reading.entry_id = entry._id "+
                              (selection != null && selection.trim().length() > 0 ? "WHERE "+selection+" " : "")+
                              "GROUP BY entry._id "+
                              "ORDER BY "+sortOrder, selectionArgs);
    }

  }

  /**
   * Favourites are stored one row per rel_id, with a type, a display value and a time in
   * milliseconds. Every method opens its own helper and database.
   */
  public static class Favourites {
    private static final String TABLE = "entries";
    public static final String _ID = "_id";
    public static final String RELATED_ID = "rel_id";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String DATE = "date";

    /**
     * Values callers put in the type column. The code here only stores and filters by them.
     */
    public static final int TYPE_KANJI = 1;
    public static final int TYPE_DICTIONARY_ENTRY = 2;

    /**
     * Schema version 1 with an empty onUpgrade. The factory has canClose true, so closing the last
     * cursor on a database opened through this helper also closes that database.
     */
    private static class DBHelper extends SQLiteOpenHelper {

      /**
       * The unique constraint on rel_id is what lets addEntry fall back to an update when the id
       * is already stored.
       */
      private final static String CREATE = "create table "+TABLE+" "+
          "("+_ID+" integer primary key,"+
          RELATED_ID+" integer unique,"+
          TYPE+" integer,"+
          VALUE+" text,"+
          DATE+" integer)";
      private final static String DBNAME = "DictionaryFavourites";

      public DBHelper(Context context) {
        super(context, DBNAME, new SQLiteCursorFactoryExt(), 1);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
      }
    }

    /**
     * A new helper on each call. The caller owns the returned database and must close it.
     */
    public static SQLiteDatabase getDatabase(Context context, boolean readonly) {
      DBHelper dbh = new DBHelper(context);
      return readonly ? dbh.getReadableDatabase() : dbh.getWritableDatabase();
    }

    /**
     * Closing the returned cursor closes the database through the cursor factory when no other
     * cursor is open on it.
     */
    public static Cursor rawQuery(Context context, String sql, String[] selectionArgs) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getReadableDatabase();
      return db.rawQuery(sql, selectionArgs);
    }

    /**
     * The database is closed only on the branch where a row comes back.
     */
    public static long count(Context context) {
      long n = 0;
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getReadableDatabase();
      Cursor c = db.query(TABLE, new String[] {"COUNT('')"}, null, null, null, null, null);
      if(c.moveToFirst()) {
        n = c.getLong(0);
        c.close();
        db.close();
      }
      return n;
    }

    /**
     * Tries an insert first. When rel_id already exists, insertOrThrow raises
     * SQLiteConstraintException and the row is updated instead, refreshing type, value and date,
     * which moves it to the top of the newest-first listings. Any other error is logged.
     */
    public static void addEntry(Context context, long id, int type, String value) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getWritableDatabase();
      ContentValues v = new ContentValues();
      v.put(RELATED_ID, id);
      v.put(TYPE, type);
      v.put(VALUE, value);
      v.put(DATE, Calendar.getInstance().getTimeInMillis());
      try {
        db.insertOrThrow(TABLE, null, v);
      } catch(SQLiteConstraintException e) {
        db.update(TABLE, v, RELATED_ID+" = ?", new String[] {Long.toString(id)});
      } catch(Exception e) {
        Log.e("DictionaryUtils.Favourites", "error while running sql in addEntry.", e);
      }
      dbh.close();
    }

    /**
     * Returns the rel_id of the first row with this value and type, or -1 when there is none. type
     * is concatenated into the SQL and value is bound. String.valueOf turns a null value into the
     * text null.
     */
    public static long getEntryWordId(Context context, String value, int type) {
      long o = -1;
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getReadableDatabase();
      Cursor c = db.query(TABLE, new String[] {RELATED_ID}, VALUE+" = ? AND "+TYPE+" = "+type, new String[] {String.valueOf(value)}, null, null, null);
      if(c.moveToFirst()) {
        o = c.getLong(0);
        c.close();
        // Both branches release the database, through db.close on a hit and through the helper on
        // a miss.
        db.close();
      } else {
        c.close();
        dbh.close();
      }
      return o;
    }

    /**
     * Every favourite, newest first. The caller closes the cursor.
     */
    public static Cursor getEntries(Context context) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getReadableDatabase();
      return db.query(TABLE, new String[] {_ID, RELATED_ID, TYPE, VALUE, DATE}, null, null, null, null, DATE+" DESC");
    }

    /**
     * selection is raw SQL with bound selectionArgs. A null orderBy falls back to newest first.
     */
    public static Cursor getEntries(Context context, String selection, String[] selectionArgs, String orderBy) {
      if(orderBy == null) {
        orderBy = DATE+" DESC";
      }
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getReadableDatabase();
      return db.query(TABLE, new String[] {_ID, RELATED_ID, TYPE, VALUE, DATE}, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Matches the favourite row's own _id, not rel_id.
     */
    public static boolean hasEntry(Context context, long id) {
      boolean o = false;
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getReadableDatabase();
      Cursor c = db.query(TABLE, new String[] {_ID}, _ID+" = " + id, null, null, null, null);
      if(c.moveToFirst()) {
        o = true;
        c.close();
        db.close();
      } else {
        c.close();
        dbh.close();
      }
      return o;
    }

    /**
     * Matches rel_id together with type, the pair that addEntry stores.
     */
    public static boolean hasEntry(Context context, long id, int type) {
      boolean o = false;
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getReadableDatabase();
      Cursor c = db.query(TABLE, new String[] {RELATED_ID}, RELATED_ID+" = " + id + " AND " + TYPE + " = " +type, null, null, null, null);
      if(c.moveToFirst()) {
        o = true;
        c.close();
        db.close();
      } else {
        c.close();
        dbh.close();
      }
      return o;
    }

    /**
     * Removes every row with this value and type, with both bound as arguments.
     */
    public static void deleteEntry(Context context, int type, String value) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getWritableDatabase();
      db.delete(TABLE, VALUE + " = ? AND " + TYPE + " = ?", new String[] {value, Integer.toString(type)});
      dbh.close();
    }

    /**
     * Removes by the row's own _id.
     */
    public static void deleteEntry(Context context, long id) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getWritableDatabase();
      db.delete(TABLE, _ID + " = " + id, null);
      dbh.close();
    }

    /**
     * Removes by rel_id and type, built into the SQL as numbers.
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

  }

  /**
   * Search history with one row per distinct search text and the time it was last searched.
   */
  public static class SearchHistory {
    private static final String TABLE = "entries";
    public static final String _ID = "_id";
    public static final String VALUE = "value";
    public static final String DATE = "date";

    private static class DBHelper extends SQLiteOpenHelper {

      /**
       * The unique constraint on value keeps one row per search text, and addEntry relies on it to
       * update instead of inserting a duplicate.
       */
      private final static String CREATE = "create table "+TABLE+" "+
          "("+_ID+" integer primary key autoincrement,"+
          VALUE+" text unique,"+
          DATE+" integer)";
      private final static String DBNAME = "DictionarySearchHistory";

      public DBHelper(Context context) {
        super(context, DBNAME, new SQLiteCursorFactoryExt(), 1);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
      }
    }

    /**
     * Inserts the text with the current time, or refreshes the date when the text is already
     * stored. Example: searching the same text twice leaves one row with the later time, first in
     * getEntries.
     */
    public static void addEntry(Context context, String value) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getWritableDatabase();
      ContentValues v = new ContentValues();
      v.put(VALUE, value);
      v.put(DATE, Calendar.getInstance().getTimeInMillis());
      try {
        db.insertOrThrow(TABLE, null, v);
      } catch(SQLiteConstraintException e) {
        db.update(TABLE, v, VALUE+" = ?", new String[] {value});
      } catch(Exception e) {
        Log.e("DictionaryUtils.SearchHistory", "error while running sql in addEntry.", e);
      }
      dbh.close();
    }

    /**
     * Newest first. The caller closes the cursor.
     */
    public static Cursor getEntries(Context context) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getReadableDatabase();
      return db.query(TABLE, new String[] {_ID, VALUE, DATE}, null, null, null, null, DATE+" DESC");
    }

    /**
     * Removes the row whose value equals the text, bound as an argument.
     */
    public static void deleteEntry(Context context, String value) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getWritableDatabase();
      db.delete(TABLE, VALUE + " = ?", new String[] {value});
      db.close();
    }

    public static void deleteAllEntries(Context context) {
      DBHelper dbh = new DBHelper(context);
      SQLiteDatabase db = dbh.getWritableDatabase();
      db.delete(TABLE, null, null);
      dbh.close();
    }

  }

}
