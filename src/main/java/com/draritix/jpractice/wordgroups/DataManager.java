/*
 * Loads word groups and their items from CSV raw resources shipped by installed packages that
 * declare this module's intent action, category and resource meta-data, and caches them in static
 * maps keyed per set name. getData loads a set on its first request or on reload. init clears that
 * set's lists, queries the providing packages, sorts them by package name and passes each matching
 * one to fillDataFromActivityInfo, which resolves the package's resources. fillDataViaCsv then
 * appends groups from header lines and items from data rows. update adds a single provider's data
 * to a set without clearing it first.
 */
package com.draritix.jpractice.wordgroups;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.draritix.jlptpractice.DictionaryUtils;
import com.draritix.jpractice.Tools;
import com.draritix.kanjidict2.Kanji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataManager implements com.draritix.jpractice.DataManager {

	public static final String DATA_TYPE = "com.draritix.jpractice.wordgroups.datatype";

	public static final boolean WITH_JLPT = true;
	public static final boolean WITH_GAKKEN = true;
	public static final String CSV_SEP = ",";
	public static final String CSV_SEP_INTERN = ",";
	public static final String CSV_GRP = "\"";
		
	/**
	 * Column positions within a tokenized data row; a row with fewer columns yields null for a
	 * missing column through retrieveElement.
	 */
	private static final int IDX_NO = 0;
	private static final int IDX_MEAN_GRP = 1;
	private static final int IDX_WORD = 2;
	private static final int IDX_HIRA = 3;
	private static final int IDX_ROMA = 4;
	private static final int IDX_SOUND = 5;
	private static final int IDX_GRM = 6;
	private static final int IDX_MEAN_EN = 7;
	private static final int IDX_MEAN_EN2 = 8;
	private static final int IDX_MEAN_TYPE = 9;
	private static final int IDX_USE_JP = 10;
	private static final int IDX_USE_EN = 11;
	private static final int IDX_SIMILAR = 12;
	private static final int IDX_LEVEL = 13;
	
	
	public static final String SEP_VIEW = "\u3000";
		
	public static final String RESOURCE_DATA = "com.draritix.jpractice.wordgroups.resdata";
	
	public static DataManager instance;
	
	private static final String NO_SET = "no_set";
	
	private static final String DATA_TYPE_CSV = "csv";
	
	public final static String INTENT_ACTION = "com.draritix.jpractice.intent.action.wordgroups";
	public final static String INTENT_CATEGORY = "com.draritix.jpractice.intent.category.wordgroups";	
	public final static String INTENT_PRM_POS = "wordgroup.position";
	public final static String INTENT_PRM_TYPE = "wordgroup.value";
	
	/**
	 * Matches a whole group header line such as "12.00:water:meaning": group 1 is the number
	 * ending in ".00", group 2 the word without colons, group 3 the type made of word characters.
	 */
	private final static Pattern PAT_GROUP = Pattern.compile("(\\d+\\.00)" + /* word no*/ ":([^:]+)" + /*word*/ ":(\\w+)" /*type*/);
	
	/**
	 * Both maps are keyed by getSetName, so a null and an empty set name share the "no_set" entry.
	 */
	private static HashMap<String,ArrayList<WordGroup>> wordGroupsMap = new HashMap<String,ArrayList<WordGroup>>();
	private static HashMap<String,ArrayList<WordGroupItem>> wordGroupItemsMap = new HashMap<String,ArrayList<WordGroupItem>>();
	/**
	 * Read only by getDataByGroup, and global rather than per set.
	 */
	private static boolean isLoaded = false;
	
	/**
	 * Per-set loaded flags used by getData; a missing key counts as not loaded.
	 */
	private static HashMap<String,Boolean> loadedMap = new HashMap<String,Boolean>();
	
	public static DataManager getInstance() {
		return instance;
	}
	
	@Override
	public List<String> getPackagesStartingWith(Context context, String prefix) {
		return Tools.getPackagesStartingWith(context, prefix, INTENT_ACTION, INTENT_CATEGORY, RESOURCE_DATA);
	}
	
	public static ArrayList<WordGroupItem> getDataByGroup(
			Context context, WordGroup group, String setName) {
		// Loading happens once, on the first call for any set; later calls for another set name
		// read whatever wordGroupItemsMap already holds for it.
		if (!isLoaded) {
			isLoaded = true;
			init(context,setName);
		}
		
		ArrayList<WordGroupItem> ls = new ArrayList<WordGroupItem>();
		
		boolean filled = false;
		// An item matches when its group has an equal value and the identical type, and the result
		// keeps the file order of items.
		for (WordGroupItem i : wordGroupItemsMap.get(getSetName(setName))) {
			if (group.value.equals(i.wordGroup.value) && group.type == i.wordGroup.type) {
				ls.add(i);
			} else if (filled) {
				break;
			}
		}

		return ls;
	}
	
	private static String getSetName(String name) {
		// Null and "" both become NO_SET, so they map to one cache key.
		if (name == null || "".equals(name)) {
			return NO_SET;
		} else {
			return name;
		}
	}
	
	private static boolean toBool(Boolean b) {
		return b!= null && b;
	}
	
	public static synchronized ArrayList<WordGroupItem> getData(Context context, boolean reload, String setName) {
		String compSetName = getSetName(setName);
		
		// With reload true the set is reloaded even if cached; without a context no packages can
		// be queried, so nothing loads and null is returned.
		if (reload || !toBool(loadedMap.get(compSetName))) {
			if (context == null) {
				return null;
			}
			
			loadedMap.put(compSetName, true);
			init(context,setName);
		}
		return wordGroupItemsMap.get(compSetName);			
	}

	public static ArrayList<WordGroupItem> getData(Context context, String setName) {
		return getData(context, false, setName);
	}
	
	public static ArrayList<WordGroup> getWordGroups(Context context, String setName) {
		getData(context, false, setName);
		return wordGroupsMap.get(getSetName(setName));
	}
	
	public static ArrayList<WordGroup> getWordGroups(Context context, boolean reload, String setName) {
		getData(context, reload, setName);
		return wordGroupsMap.get(getSetName(setName));
	}

	/**
	 * Splits one line into fields, turning empty fields into null rather than "" and keeping
	 * separators inside quotes. Example: a,"b,c",,d gives [a, b,c, null, d].
	 */
	private static class CsvLineTokenizer {
		private final String EMPTY = null;
		
		private String sep;
		private String grp;
		
		public CsvLineTokenizer(String sep, String group) {
			this.sep = sep;
			this.grp = group;
		}
		
		public ArrayList<String> process(String str) {
			ArrayList<String> list = new ArrayList<String>();
			int pos = 0;
			
			String fchar;
			int pos2;
			while (pos >= 0 && pos < str.length()) {
				fchar = str.substring(pos, pos+1);
		
				if (grp.equals(fchar)) {
					// The closing quote is searched from two characters past the opening one.
					// Anything between the closing quote and the next separator is skipped.
					pos2 = str.indexOf(grp, pos+2);
					list.add(str.substring(pos+1, pos2));
					pos = str.indexOf(sep, pos2);
					if (pos >= 0) {
						pos++;
					} else {
						break;
					}
				} else if (sep.equals(fchar)) {
					list.add(EMPTY);
					pos++;
					// A separator as the last character adds a second null, so "a,," gives [a,
					// null, null], while "a," gives only [a].
					if (pos == str.length()) {
						list.add(EMPTY);
						break;
					}
				} else {
					pos2 = str.indexOf(sep, pos+1);
					if (pos2 >= 0) {
						list.add(str.substring(pos,pos2));
						pos = pos2 + 1;
					} else {
						list.add(str.substring(pos));
						break;
					}
				}
			}
			return list;
		}
	}
	
	/**
	 * Returns null instead of throwing when the row has fewer columns than index.
	 */
	private static String retrieveElement(ArrayList<String> cols, int index) {
		String s = null;
		try {
			s = cols.get(index);
		} catch (Exception e) {
			// nothing
		}
		return s;
	}

	/**
	 * Parses one provider's CSV resource and appends to the set's existing lists, so several
	 * providers accumulate into the same set.
	 */
	private static void fillDataViaCsv(Context context, Resources res, int resId, String setName) {
		InputStream is = res.openRawResource(resId);
		InputStreamReader ir = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(ir);
		
		try {
			boolean isFirst = true;
			
			String line = null;
			int cntLine = 0;
			WordGroup wg = null;
			CsvLineTokenizer clt = new CsvLineTokenizer(CSV_SEP, CSV_GRP);
			String sLevel;
			
			// Each provider adds to the lists loaded so far for the set, which init clears first.
			String key = getSetName(setName);
			ArrayList<WordGroup> wordGroups = wordGroupsMap.containsKey(key) ? wordGroupsMap.get(key) : new ArrayList<WordGroup>();
			ArrayList<WordGroupItem> wordGroupItems = wordGroupItemsMap.containsKey(key) ? wordGroupItemsMap.get(key) : new ArrayList<WordGroupItem>();

			while ((line = br.readLine()) != null) {
				cntLine++;			
				
				// drop a leading non-digit character on the first line
				if (isFirst) {
					isFirst = false;
					String firstChar = line.substring(0,1);					
					try {
						Integer.parseInt(firstChar);						
					} catch (NumberFormatException ex) {
						line = line.substring(1);
					}
				}
				
				Matcher m = PAT_GROUP.matcher(line);			
				// Any line that is not a header is a data row belonging to the most recent header
				// group wg.
				if (m.matches()) {
					// group header line
					String word = m.group(2);
					String type = m.group(3);
					
					// Type text other than kanji or meaning leaves the group type null.
					WordGroup.Type wgType = null;
					if ("kanji".equalsIgnoreCase(type)) {
						wgType = WordGroup.Type.KANJI;
					} else if ("meaning".equalsIgnoreCase(type)) {
						wgType = WordGroup.Type.MEANING;
					}
					wg = new WordGroup(wgType, word, context);
				
					wordGroups.add(wg);

					// Copies JLPT level and frequency from the kanji dictionary entry for the
					// group's value; a value not found there leaves them unset.
					DictionaryUtils.KanjiDict2 kdict = new DictionaryUtils.KanjiDict2(context);
					Kanji kanji = kdict.getKanji(wg.value);
					if (kanji != null) {
						wg.jlpt = kanji.getJlpt();
						wg.freq = kanji.getFreqency();
					}
					
					
				} else {
					// data
					wordGroupsMap.put(key, wordGroups);
					
					ArrayList<String> cols = clt.process(line);
					sLevel = retrieveElement(cols,IDX_LEVEL); 
					Integer iLevel = null;
					if (sLevel != null) {
						try {
							iLevel = Integer.parseInt(sLevel);
							// Each row with a numeric level overwrites the group's level, so the
							// group ends with the level of its last such row; a non-numeric level
							// leaves the item's level null.
							wg.level = iLevel;
						} catch (Exception e) {
							iLevel = null;
						}
					}
					
					WordGroupItem item = new WordGroupItem(
							retrieveElement(cols,IDX_MEAN_GRP), 
							wg, 
							retrieveElement(cols,IDX_WORD), 
							retrieveElement(cols,IDX_HIRA), 
							retrieveElement(cols,IDX_ROMA), 
							retrieveElement(cols,IDX_SOUND), 
							retrieveElement(cols,IDX_GRM),
							iLevel);
					
					String sMeanEn = retrieveElement(cols,IDX_MEAN_EN);
					if (sMeanEn != null && sMeanEn.length() > 0) {
						item.meanings.put(WordGroupItem.Lang.EN, sMeanEn);
					}
					String sMeanEn2 = retrieveElement(cols,IDX_MEAN_EN2);
					if (sMeanEn2 != null) {
						item.meaningOther = parseAdditionalMeanings(sMeanEn2); 
					}
					String sUseJa = retrieveElement(cols,IDX_USE_JP);
					if (sUseJa != null && sUseJa.length() > 0) {				
						item.usages.put(WordGroupItem.Lang.JA, sUseJa);						
					}
					String sUseEn = retrieveElement(cols,IDX_USE_EN);
					if (sUseEn != null && sUseEn.length() > 0) {						
						item.usages.put(WordGroupItem.Lang.EN, sUseEn);
					}
					String sMeanType = retrieveElement(cols,IDX_MEAN_TYPE);
					if (sMeanType != null && sMeanType.length() > 0) {						
						// CSV_SEP_INTERN equals CSV_SEP, so a cell with several meaning types must
						// be quoted, or the tokenizer splits it into separate columns.
						item.addMeaningTypes(sMeanType.split(CSV_SEP_INTERN));
					}
					
					wordGroupItems.add(item);
				}
			}
			
			// The items list is stored only after the whole file has been read without an
			// IOException.
			wordGroupItemsMap.put(key, wordGroupItems);
			
		} catch (IOException e) {
			Log.e("jpractice", "com.draritix.jpractice.wordgroups.DataManager: Could not parse data.");
			Log.e("jpractice", e.getMessage());
		} finally {
			try { br.close(); } catch (IOException e) { }
		}								
	}
	
	/**
	 * Joins the "+"-separated parts with commas after trimming and dropping blanks, e.g. " a + b
	 * ++ c" becomes "a,b,c"; returns null when every part is blank.
	 */
	private static String parseAdditionalMeanings(String s) {
		String[] ss = s.split("\\+");
		
		String ret = null;
		for (String item : ss) {
			if (item != null) {
				item = item.trim();
				if (item.length() > 0) {
					if (ret == null) {
						ret = item;
					} else {
						ret = ret + "," + item;
					}
				}				
			}
		}
		return ret;
	}
	
	private static void fillDataFromActivityInfo(Context context, ActivityInfo info, String setName) {
		PackageManager pm = context.getPackageManager();
		
		// Bundle.getInt returns 0 for an absent key, so a provider without a resource id is
		// skipped.
		int resId = info.metaData.getInt(RESOURCE_DATA);
		if (resId == 0) {
			return;
		}

		String dataType = info.metaData.getString(DATA_TYPE);
		
		Resources resources = null;
		
		try {
			resources = pm.getResourcesForActivity(
					new ComponentName(info.packageName, info.name));
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		// Only a data type of "csv", in any letter case, is loaded; any other type is ignored.
		if (DATA_TYPE_CSV.equalsIgnoreCase(dataType)) {
			fillDataViaCsv(context, resources, resId, setName);
		}
	}	
	
	private static void init(Context context, String setName) {
		// Clearing first lets fillDataViaCsv start each set from empty lists instead of appending
		// to earlier data.
		wordGroupsMap.remove(getSetName(setName));
		wordGroupItemsMap.remove(getSetName(setName));
		
		List<ActivityInfo> infos = Tools.queryPackages(context.getPackageManager(), 
				INTENT_ACTION, INTENT_CATEGORY, RESOURCE_DATA);
		
		// Sorting by package name fixes the load order, so groups and items appear grouped by
		// provider in package order.
		Collections.sort(infos,new ActivityInfoComparator());
			
		for (ActivityInfo info : infos) {					
			// With a null set name every provider is loaded; otherwise the package name has to end
			// with the set name, with set00 also matching the com.draritix.jlptpractice package.
			if (setName == null) {
				fillDataFromActivityInfo(context, info, setName);
			} else if (info.packageName.endsWith(setName)
					   || "com.draritix.jlptpractice".equals(info.packageName) && "set00".equals(setName)) {
				// An empty set name also reaches here for every package, since endsWith("") is
				// true, and its data is stored under NO_SET.
				fillDataFromActivityInfo(context, info, setName);
			}			
		}											
		
	}
	
	/**
	 * Appends one provider's data, found by uid, to the set's current lists without clearing them,
	 * unlike init, and leaves loadedMap unchanged.
	 */
	public static void update(Context context, int uid, String setName) {
		PackageManager pm = context.getPackageManager();
		
		ActivityInfo info = Tools.getActivityInfo(pm, uid);
		
		fillDataFromActivityInfo(context, info, setName);
	}
	
	private static class ActivityInfoComparator implements Comparator<ActivityInfo> {

		@Override
		public int compare(ActivityInfo lhs, ActivityInfo rhs) {
			// A null argument on the left sorts after any non-null one, the same reference
			// compares equal, and otherwise package names decide.
			return
				(lhs == null) ? 1 : (
					(rhs == null) ? -1 :
						((lhs == rhs) ? 0 : 
							lhs.packageName.compareTo(rhs.packageName)
						)
				);
		}		
	}
	
	static {
		// Created once when the class initializes; getInstance returns this object.
		instance = new DataManager();		
	}
	
}
