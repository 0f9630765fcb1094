/*
 * Exposes a kanji dictionary SQLite database as a read-only content provider, with the database
 * copied into app storage and opened when the provider is created. A static UriMatcher turns URI
 * paths into integer codes; getType sorts those codes into directory and single-item MIME types,
 * and query dispatches on the same codes. The two search codes build raw SQL that joins entries
 * with their aggregated meanings and readings and return that cursor directly. The other codes
 * configure an SQLiteQueryBuilder with a table and a WHERE fragment taken from path segments, then
 * share one final query that registers the URI for change notifications. Insert, update and delete
 * change nothing.
 */
package com.draritix.jlptpractice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class Dictionary extends ContentProvider {

    /**
     * Entries path under the authority in PROVIDER_NAME; the matcher rules below are all relative
     * to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.draritix.provider.Dictionary/entries");
    public static final String PROVIDER_NAME = "com.draritix.provider.Dictionary";
    public static final String ID = "_id";
    public static final String LITERAL = "literal";
    public static final String JLPT = "jlpt";
    public static final String GRADE = "grade";
    public static final String FREQ = "freq";
    public static final String STROKE_COUNT = "stroke_count";
    public static final String MEANINGS = "meanings";
    public static final String READINGS = "readings";
    /**
     * onCreate opens DBPATH + DATABASE_NAME read-only, and only after copyDatabase reports
     * success.
     */
    private static final String DBPATH = "/data/data/com.draritix.jlptpractice/databases/";
    private static final String DATABASE_NAME = "kanjidict2";
    private static final String DATABASE_TABLE_ENTRIES = "entries";
    private static final String DATABASE_TABLE_MEANINGS = "meanings";
    private static final String DATABASE_TABLE_READINGS = "readings";
    private static final String DATABASE_TABLE_NANORI = "nanori";
    private static final String DATABASE_TABLE_RADICALS = "radicals";
    /**
     * Match codes returned by uriMatcher; they only need to be distinct, since nothing depends on
     * their numeric order.
     */
    private static final int ENTRIES = 0;
    private static final int ENTRY_ID = 1;
    private static final int ENTRY_LITERAL = 2;
    private static final int ENTRY_MEANINGS = 3;
    private static final int ENTRY_MEANINGS_LANGUAGE = 7;
    private static final int ENTRY_READINGS = 4;
    private static final int ENTRY_NANORI = 5;
    private static final int ENTRY_RADICALS = 6;
    private static final int ENTRY_READINGS_TYPE = 8;
    private static final int ENTRY_RADICALS_TYPE = 9;
    private static final int ENTRY_QUERY = 10;
    private static final int READINGS_ID = 11;
    private static final int READINGS_TYPE = 12;
    private static final int MEANINGS_ID = 13;
    private static final int MEANINGS_LANGUAGE = 14;
    private static final int ENTRY_QUERY_ALL = 15;
    private static final UriMatcher uriMatcher;

    static {
        // Paths not registered below yield NO_MATCH; query routes that to the default entries
        // listing, while getType throws for it.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "entries", ENTRIES);
        uriMatcher.addURI(PROVIDER_NAME, "entries/#", ENTRY_ID);
        uriMatcher.addURI(PROVIDER_NAME, "entries/query", ENTRY_QUERY_ALL);
        uriMatcher.addURI(PROVIDER_NAME, "entries/query/*", ENTRY_QUERY);
        uriMatcher.addURI(PROVIDER_NAME, "entries/meanings", MEANINGS_ID);
        uriMatcher.addURI(PROVIDER_NAME, "entries/meanings/*", MEANINGS_LANGUAGE);
        uriMatcher.addURI(PROVIDER_NAME, "entries/#/meanings", ENTRY_MEANINGS);
        uriMatcher.addURI(PROVIDER_NAME, "entries/#/meanings/*", ENTRY_MEANINGS_LANGUAGE);
        uriMatcher.addURI(PROVIDER_NAME, "entries/readings", READINGS_ID);
        uriMatcher.addURI(PROVIDER_NAME, "entries/readings/*", READINGS_TYPE);
        uriMatcher.addURI(PROVIDER_NAME, "entries/#/readings", ENTRY_READINGS);
        uriMatcher.addURI(PROVIDER_NAME, "entries/#/readings/*", ENTRY_READINGS_TYPE);
        uriMatcher.addURI(PROVIDER_NAME, "entries/#/nanori", ENTRY_NANORI);
        uriMatcher.addURI(PROVIDER_NAME, "entries/#/radicals", ENTRY_RADICALS);
        uriMatcher.addURI(PROVIDER_NAME, "entries/#/radicals/*", ENTRY_RADICALS_TYPE);
        // Registered last so that, at the segment after "entries", the literal words and the
        // numeric pattern above are tried first: "entries/query" maps to ENTRY_QUERY_ALL and
        // "entries/42" to ENTRY_ID, while any other single segment, such as a kanji, lands here.
        uriMatcher.addURI(PROVIDER_NAME, "entries/*", ENTRY_LITERAL);
    }

    /**
     * Codes whose URIs can return many rows; getType reports them with the dir MIME type.
     */
    private static final int[] dirs = {ENTRIES, ENTRY_QUERY, ENTRY_QUERY_ALL, MEANINGS_ID, MEANINGS_LANGUAGE, ENTRY_MEANINGS,
            ENTRY_MEANINGS_LANGUAGE, READINGS_ID, READINGS_TYPE, ENTRY_READINGS, ENTRY_READINGS_TYPE,
            ENTRY_NANORI, ENTRY_RADICALS, ENTRY_RADICALS_TYPE};
    /**
     * Codes that address a single entry, by numeric ID or by literal.
     */
    private static final int[] items = {ENTRY_ID, ENTRY_LITERAL};
    /**
     * Null until onCreate opens it; query uses it without a check, so it relies on onCreate having
     * succeeded.
     */
    private SQLiteDatabase dictionary = null;

    /**
     * The two arrays are disjoint and together cover all sixteen codes, so the scan order does not
     * matter; only NO_MATCH reaches the exception.
     */
    @Override
    public String getType(Uri uri) {
        int matchType = uriMatcher.match(uri);

        for (int i = 0; i < dirs.length; i++) {
            if (matchType == dirs[i])
                return "vnd.android.cursor.dir/vnd.draritix.dictionary.entries";
        }

        for (int i = 0; i < items.length; i++) {
            if (matchType == items[i])
                return "vnd.android.cursor.item/vnd.draritix.dictionary.entries";
        }

        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public boolean onCreate() {
        // The database is opened only after a successful copy; a false copy result or any
        // exception leaves dictionary null, and onCreate then returns false.
        try {
            if (DictionaryUtils.KanjiDict2.copyDatabase(getContext()))
                this.dictionary = SQLiteDatabase.openDatabase(DBPATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);

            return this.dictionary == null ? false : true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The provider never writes: insert returns no URI, and update and delete report zero rows, in
     * line with the read-only database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Both search codes return their own rawQuery cursor from inside the switch, skipping the
     * shared builder query and the notification URI; every other code breaks out of the switch to
     * reach them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String sortByColumn;

        switch (uriMatcher.match(uri)) {
            case ENTRY_QUERY:
                // By default, rows with the shortest reading come first, with ties broken by fewer
                // strokes.
                if (sortOrder == null)
                    sortOrder = "length(reading.value) ASC, entry.stroke_count";

                // For "entries/query/<text>" the segments are entries, query and the text, so
                // index 2 is the search string.
                String queryString = uri.getPathSegments().get(2);
                String queryStringRomaji = null;
                // a romaji query is also matched against the meanings
                if (JapaneseUtils.romajiPattern.matcher(queryString).matches())
                    queryStringRomaji = queryString;

                // Unless a noconvert parameter is present (any value, even empty), the text is
                // converted from romaji to hiragana for reading matches, while the romaji copy is
                // kept for meaning matches.
                if (uri.getQueryParameter("noconvert") == null)
                    queryString = JapaneseUtils
                            .romajiToHiragana(queryString);

                // sqlEscapeString wraps the value in quotes and doubles inner ones; stripping the
                // outer pair lets it sit inside the LIKE literals built below, e.g. O'Neil becomes
                // 'O''Neil' and then O''Neil.
                queryString = DatabaseUtils.sqlEscapeString(queryString);
                queryString = queryString.substring(1, queryString.length() - 1);
                if (queryStringRomaji != null) {
                    queryStringRomaji = DatabaseUtils.sqlEscapeString(queryStringRomaji);
                    queryStringRomaji = queryStringRomaji.substring(1,
                            queryStringRomaji.length() - 1);
                }

                String readingQuery = null;
                // Unless noallkana is present, readings may start with the text as given, in
                // hiragana or in katakana, so a hiragana search also finds katakana readings.
                if (uri.getQueryParameter("noallkana") == null) {
                    String queryHiragana = JapaneseUtils.katakanaToHiragana(queryString);
                    String queryKatakana = JapaneseUtils.hiraganaToKatakana(queryString);

                    readingQuery = "reading.value LIKE '" + queryString + "%' OR reading.value LIKE '"
                            + queryHiragana + "%' OR reading.value LIKE '" + queryKatakana + "%'";
                } else
                    readingQuery = "reading.value LIKE '" + queryString + "%'";

                StringBuilder queryBuilderSelectString = new StringBuilder();

                // The inner subquery folds each entry's meanings into one string separated by byte
                // 0x01; the outer query joins readings, groups again, and swaps each 0x01 for ", "
                // for display.
                queryBuilderSelectString.append("SELECT DISTINCT entry._id as _id, ");
                queryBuilderSelectString.append("entry.literal as literal, ");
                queryBuilderSelectString.append(
                        "replace(entry.meaning, X'01', ', ') as meanings, ");
                queryBuilderSelectString.append(
                        "replace(group_concat(reading.value, X'01'), X'01', ', ') as readings ");
                queryBuilderSelectString.append("FROM (");
                queryBuilderSelectString.append(
                        "SELECT DISTINCT \te._id as _id, e.literal as literal, group_concat(m.value, X'01') as meaning, ");
                queryBuilderSelectString.append("e.stroke_count as stroke_count, ");
                queryBuilderSelectString.append("e.jlpt as jlpt, e.grade as grade, e.freq as freq ");
                queryBuilderSelectString.append("FROM entries e LEFT JOIN meanings m ");
                queryBuilderSelectString.append("ON e._id = m.entry_id ");
                queryBuilderSelectString.append("GROUP BY e._id) entry ");
                queryBuilderSelectString.append("LEFT JOIN readings reading ");
                queryBuilderSelectString.append("ON reading.entry_id = entry._id ");
                queryBuilderSelectString.append("WHERE (");

                queryBuilderSelectString.append(readingQuery);

                // Matches a meaning prefix either at the start of the folded string or just after
                // any 0x01, i.e. at the start of any meaning: for "water" 0x01 "river", the text
                // "riv" hits the second pattern. Both branches close the parenthesis opened after
                // WHERE.
                if (queryStringRomaji != null) {
                    queryBuilderSelectString.append(" OR entry.meaning LIKE '");
                    queryBuilderSelectString.append(queryStringRomaji);
                    queryBuilderSelectString.append("%' OR entry.meaning LIKE ('%' || X'01' || '");
                    queryBuilderSelectString.append(queryStringRomaji);
                    queryBuilderSelectString.append("%')) ");
                } else
                    queryBuilderSelectString.append(") ");

                // The caller's selection is ANDed with the search, and rawQuery binds
                // selectionArgs to its placeholders.
                if (selection != null && selection.trim().length() > 0)
                    queryBuilderSelectString.append("AND (" + selection + ") ");

                // Filtering comes before grouping, so an entry found only by reading lists just
                // its matching readings, while one found by meaning keeps all of them.
                queryBuilderSelectString.append("GROUP BY entry._id ");
                queryBuilderSelectString.append("ORDER BY " + sortOrder);

                // noinspection UnnecessaryLocalVariable
                Cursor c = dictionary.rawQuery(queryBuilderSelectString.toString(), selectionArgs);
                return c;
            // Uses the same shape without the search filter, so a caller's selection becomes the
            // whole WHERE clause; default order is by stroke count.
            case ENTRY_QUERY_ALL:
                if (sortOrder == null)
                    sortOrder = "entry.stroke_count";

                StringBuilder queryAllBuilderSelectString = new StringBuilder();

                queryAllBuilderSelectString.append("SELECT DISTINCT entry._id as _id, ");
                queryAllBuilderSelectString.append("entry.literal as literal, ");
                queryAllBuilderSelectString.append(
                        "replace(entry.meaning, X'01', ', ') as meanings, ");
                queryAllBuilderSelectString.append(
                        "replace(group_concat(reading.value, X'01'), X'01', ', ') as readings ");
                queryAllBuilderSelectString.append("FROM (");
                queryAllBuilderSelectString.append(
                        "SELECT DISTINCT e._id as _id, e.literal as literal, group_concat(m.value, X'01') as meaning, ");
                queryAllBuilderSelectString.append("e.stroke_count as stroke_count, ");
                queryAllBuilderSelectString.append("e.jlpt as jlpt, e.grade as grade, e.freq as freq ");
                queryAllBuilderSelectString.append("FROM entries e LEFT JOIN meanings m ");
                queryAllBuilderSelectString.append("ON e._id = m.entry_id ");
                queryAllBuilderSelectString.append("GROUP BY e._id) entry ");
                queryAllBuilderSelectString.append("LEFT JOIN readings reading ");
                queryAllBuilderSelectString.append("ON reading.entry_id = entry._id ");

                if (selection != null && selection.trim().length() > 0)
                    queryAllBuilderSelectString.append("WHERE " + selection + " ");

                queryAllBuilderSelectString.append("GROUP BY entry._id ");
                queryAllBuilderSelectString.append("ORDER BY " + sortOrder);

                // noinspection UnnecessaryLocalVariable
                Cursor c1 = dictionary.rawQuery(queryAllBuilderSelectString.toString(), selectionArgs);
                return c1;
            // Segment 1 holds the literal itself; appendWhereEscapeString quotes it.
            case ENTRY_LITERAL:
                queryBuilder.setTables(DATABASE_TABLE_ENTRIES);
                queryBuilder.appendWhere(LITERAL + " = ");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
                // With no order given, each builder case sorts by a column of its own table:
                // literal for single entries, value for the meanings, readings, nanori and
                // radicals tables, and stroke_count for the full entries listing.
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "literal";
                else
                    sortByColumn = sortOrder;
                break;
            case ENTRY_ID:
                queryBuilder.setTables(DATABASE_TABLE_ENTRIES);
                // The "#" rule guarantees that segment 1 is digits, so it is appended without
                // quotes.
                queryBuilder.appendWhere(ID + " = " + uri.getPathSegments().get(1));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "literal";
                else
                    sortByColumn = sortOrder;
                break;
            case ENTRY_MEANINGS:
                queryBuilder.setTables(DATABASE_TABLE_MEANINGS);
                queryBuilder.appendWhere("entry_id = " + uri.getPathSegments().get(1));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            // Segment 3 is the language after "meanings"; both fragments join the same WHERE, so
            // the conditions combine with AND.
            case ENTRY_MEANINGS_LANGUAGE:
                queryBuilder.setTables(DATABASE_TABLE_MEANINGS);
                queryBuilder.appendWhere("entry_id = " + uri.getPathSegments().get(1));
                queryBuilder.appendWhere(" AND language = ");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(3));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            case MEANINGS_ID:
                queryBuilder.setTables(DATABASE_TABLE_MEANINGS);
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            // Here the language is segment 2, since no entry ID precedes "meanings".
            case MEANINGS_LANGUAGE:
                queryBuilder.setTables(DATABASE_TABLE_MEANINGS);
                queryBuilder.appendWhere("language = ");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(2));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            case ENTRY_READINGS:
                queryBuilder.setTables(DATABASE_TABLE_READINGS);
                queryBuilder.appendWhere("entry_id = " + uri.getPathSegments().get(1));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            case ENTRY_READINGS_TYPE:
                queryBuilder.setTables(DATABASE_TABLE_READINGS);
                queryBuilder.appendWhere("entry_id = " + uri.getPathSegments().get(1));
                queryBuilder.appendWhere(" AND type = ");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(3));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            case READINGS_ID:
                queryBuilder.setTables(DATABASE_TABLE_READINGS);
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            case READINGS_TYPE:
                queryBuilder.setTables(DATABASE_TABLE_READINGS);
                queryBuilder.appendWhere("type = ");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(2));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            case ENTRY_NANORI:
                queryBuilder.setTables(DATABASE_TABLE_NANORI);
                queryBuilder.appendWhere("entry_id = " + uri.getPathSegments().get(1));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            case ENTRY_RADICALS:
                queryBuilder.setTables(DATABASE_TABLE_RADICALS);
                queryBuilder.appendWhere("entry_id = " + uri.getPathSegments().get(1));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            case ENTRY_RADICALS_TYPE:
                queryBuilder.setTables(DATABASE_TABLE_RADICALS);
                queryBuilder.appendWhere("entry_id = " + uri.getPathSegments().get(1));
                queryBuilder.appendWhere(" AND type = ");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(3));
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "value";
                else
                    sortByColumn = sortOrder;
                break;
            // Also catches NO_MATCH, so an unrecognised URI lists the whole entries table rather
            // than failing.
            case ENTRIES:
            default:
                queryBuilder.setTables(DATABASE_TABLE_ENTRIES);
                if (sortOrder == null || sortOrder == "")
                    sortByColumn = "stroke_count";
                else
                    sortByColumn = sortOrder;
                break;
        }

        // SQLiteQueryBuilder ANDs the appendWhere fragment with the caller's selection; there is
        // no grouping or having, and sortByColumn becomes the ORDER BY.
        Cursor c = queryBuilder.query(dictionary, projection, selection, selectionArgs,
                null, null, sortByColumn);

        // Watches the URI so that the cursor is notified of changes to it; only the builder cases
        // reach this line.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

}
