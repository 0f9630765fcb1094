/*
 * Loads kanji comparison sets from the CSV resources of installed plugin packages, caches them per
 * set name and hands out the cached lists. getData turns the package-name ending into a cache key
 * and calls init only on the first request for that key or when a reload is asked for. init picks
 * the first matching plugin in package-name order, parses its CSV with fillDataViaCsv and sorts
 * the lines with KanjiFreqComparator. All state is static, so every caller in the process shares
 * the same cache.
 */
package com.draritix.jpractice.confusingkanjis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class DataManager implements com.draritix.jpractice.DataManager {
	
	/** Key string for the intent filter */  
	public static final String INTENT_ACTION = "com.draritix.jpractice.intent.action.confusingkanjis";
	/** Key string for the intent filter */ 
	public static final String INTENT_CATEGORY = "com.draritix.jpractice.intent.category.confusingkanjis";
	/** Key string for the intent filter meta data to indicate the config resource */
	public static final String CONFIG_RESOURCE = "com.draritix.jpractice.category.confusingkanjis.configresource";
	
	/** CSV separator string */	
	public static final String SEP_CSV = ",";
	
	/** Another separator string */
	public static final String SEP_VIEW = "　";
	
	/** Yet another separator string */
	public static final String SEP_KANJI_LIST = ":";
	
	/** Key string for the intent filter parameter containing the list of kanjis */
	public static final String INTENT_PARAM_LIST = "kanji.list";
	
	/** Key string for the intent filter parameter containing the index in the kanji list */
	public static final String INTENT_PARAM_INDEX = "list.index";
	
	/** Empty string representation in the file */
	public static final String CSV_EMPTY = "_null_";
	
	/**
	 * Stands in for a frequency of zero so that kanji without a frequency rank sort after every
	 * kanji that has one.
	 */
	private final static int FREQ_INVALID = Integer.MAX_VALUE;
	
    public static final IntentFilter PKG_ADD_INTENT_FILTER = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
    public static final IntentFilter PKG_CHG_INTENT_FILTER = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
    public static final IntentFilter PKG_RPL_INTENT_FILTER = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);    	
	
	/**
	 * Used only as a shared static; the parser and init each work on their own local list of the
	 * same name.
	 */
	private static ArrayList<String> data = new ArrayList<String>();
	/**
	 * Parsed and sorted lines per set key; a key is missing until init finds a matching plugin for
	 * it.
	 */
	private static HashMap<String, ArrayList<String>> allData = new HashMap<String, ArrayList<String>>();
	private static DataManager instance = null;
	/**
	 * Records which set keys have already been requested, so getData knows when it may skip init.
	 */
	private static HashMap<String, Boolean> loadedMap = new HashMap<String, Boolean>();
	private static boolean isLoaded = false;
	
	private static final String NO_SET = "no_set";
	
	/**
	 * Lazily creates the single instance; plain check-then-create with no locking, so it expects
	 * calls from one thread.
	 */
	public static DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}
	
	static String createKanjiListParam(String kanjiList){
		return kanjiList.replaceAll(SEP_VIEW, SEP_KANJI_LIST);
	}

	/**
	 * Maps null and "" to the same key, so the default set and an empty ending share one cache
	 * slot.
	 */
	private static String getSetName(final String setName){
		if (setName == null || "".equals(setName)){
			return NO_SET;
		}else {
			return setName;
		}
	}
	
	private static ArrayList<String> fillDataViaCsv(Resources res, int id, String appName){
		InputStream inputStream = res.openRawResource(id);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader reader = new BufferedReader(inputreader);
		String line;
		try {
			ArrayList<String> data = new ArrayList<String>();
			boolean isFirst = true;
			while (( line = reader.readLine()) != null) {		
				line = line.replace(SEP_CSV + CSV_EMPTY, "");
				line = line.replaceAll(SEP_CSV, SEP_VIEW);
				if (isFirst) {
					isFirst = false;
					// Applies only to the first line: when its length is even, its first character
					// is dropped.
					if (line.length() % 2 == 0) {
						line = line.substring(1);
					}
				}
				// Skips repeated lines, so the result never holds duplicates.
				if (!data.contains(line)){
					data.add(line);
				}
			}
			return data;
		} catch (IOException e) {
			Log.e("jpractice", "com.draritix.jpractice.confusingkanjis.DataManager: Could not parse data.");
			Log.e("jpractice", e.getMessage());
		} finally {
			try { reader.close(); } catch (IOException e) { }
		}
		return null;
	}
	
	/**
	 * Treats a missing map entry the same as false.
	 */
	private static boolean toBool(Boolean b){
		if (b == null || !b) return false;
		else return true;
	}
	
	/**
	 * Loads and returns all datasets (cached if loaded before).
	 * @param ctx Context is only necessary for initialisation
	 * @param reload Tells whether to invalidate previously loaded items or not.
	 * @return List of all the items matching the application characteristics determined by a CSV file in resources.
	 */
	public static ArrayList<String> getData(Context ctx, boolean reload, String packageNameEnding) {
		String setName = getSetName(packageNameEnding);
		// The key is marked as loaded before init runs, so a later call without reload returns
		// whatever init stored, which is null when no plugin matched.
		if (reload || !toBool(loadedMap.get(setName))) {
			// With no context nothing can be loaded, so null is returned and the key stays
			// unmarked.
			if (ctx == null) return null;
			loadedMap.put(setName, true);
			init(ctx, packageNameEnding);
		}
		return allData.get(setName);
	}

	/**
	 * Alias of {@link DataManager#getData(Context, boolean, String)} with <code>null</code> as package name ending.
	 * @param ctx Context is only necessary for initialisation
	 * @param reload Tells whether to invalidate previously loaded items or not.
	 * @return List of all the items matching the application characteristics determined by a CSV file in resources.
	 */
	public static ArrayList<String> getData(Context ctx, boolean reload) {
		return getData(ctx, reload, null);
	}
	
	/**
	 * Auto-initialisation without invalidation (reload)
	 * @param ctx Context is only necessary for initialisation
	 * @return List of all the items matching the application characteristics determined by a CSV file in resources.
	 */
	public static ArrayList<String> getData(Context ctx) {
		return getData(ctx, false);
	}

	@Override
	public List<String> getPackagesStartingWith(Context ctx, String prefix){
		List<ActivityInfo> provPlgs = Tools.queryPackages(
				ctx.getPackageManager(), 
				INTENT_ACTION, 
				INTENT_CATEGORY, 
				DataManager.CONFIG_RESOURCE);
		ArrayList<String> setsForXml = new ArrayList<String>();
		for (ActivityInfo ai : provPlgs){
			String current = ai.packageName;
			if (current.startsWith(prefix)) {
				setsForXml.add(current.substring(prefix.length()));
			}
		}
		return setsForXml;
	}
	
	/**
	 * Loads and returns all datasets (cached if loaded before).
	 * @param ctx Context is only necessary for initialisation
	 * @return List of all the items matching the application characteristics determined by a CSV file in resources.
	 */
	public static ArrayList<String> getData(Context ctx, String packageNameEnding) {
		return getData(ctx, false, packageNameEnding);
	}
	
	/**
	 * Drops any cached list for the key first, so if no plugin matches, the key ends up with no
	 * list at all.
	 */
	private static void init(Context ctx, String packageNameEnding){
		ArrayList<String> data = null;
		allData.remove(getSetName(packageNameEnding));
		PackageManager pkgMgr = ctx.getPackageManager();
		List<ActivityInfo> provPlgs = Tools.queryPackages(
				pkgMgr, 
				INTENT_ACTION, 
				INTENT_CATEGORY, 
				DataManager.CONFIG_RESOURCE);
		// Sorting by package name makes the choice repeatable: the alphabetically first matching
		// package wins.
		Collections.sort(provPlgs, new ActivityInfoComparator());
		for (ActivityInfo ai : provPlgs){
			// A null ending matches every plugin. The one fixed package name is also accepted when
			// the ending is "set00".
			if (packageNameEnding == null || ai.packageName.endsWith(packageNameEnding) 
					|| ("com.draritix.jlptpractice".equals(ai.packageName) && "set00".equals(packageNameEnding))) {
				int id = ai.metaData.getInt(DataManager.CONFIG_RESOURCE);
					// A value of 0 means the plugin gives no config resource id under
					// CONFIG_RESOURCE, so it is skipped.
					if (id == 0) continue;
					Resources resSet = null;
					try {
						resSet = pkgMgr.getResourcesForActivity(new ComponentName(ai.packageName, ai.name));
					} catch (PackageManager.NameNotFoundException e) {
						// A package that can't be resolved is skipped and the next match is tried.
						continue;
					}
					data = fillDataViaCsv(resSet, id, ai.packageName);
					Collections.sort(data, new KanjiFreqComparator(ctx));
					allData.put(getSetName(packageNameEnding), data);
					// Only the first plugin that loads is used; any later matches are ignored.
					break;
				}

		}
	}


	/**
	 * Orders plugins by package name only, for the choice made in init.
	 */
	private static class ActivityInfoComparator implements Comparator<ActivityInfo> {

		@Override
		public int compare(ActivityInfo object1, ActivityInfo object2) {
			return object1.packageName.compareTo(object2.packageName);
		}
		
	}
	
	/**
	 * Sorts CSV lines by their first character only: kanji found in the dictionary come first,
	 * ordered by JLPT level from highest to lowest, then by rising frequency rank, then by the
	 * whole line as text.
	 */
	private static class KanjiFreqComparator implements Comparator<String> {
		
		private DictionaryUtils.KanjiDict2 kd;
		/**
		 * Static, so dictionary lookups are shared by all comparator instances. A miss is stored
		 * as null and looked up again the next time.
		 */
		private static HashMap<String, Kanji> cache = new HashMap<String, Kanji>();
		
		private KanjiFreqComparator(Context ctx){
			this.kd = new DictionaryUtils.KanjiDict2(ctx);
		}
		
		private Kanji getKanji(String k){
			Kanji result = cache.get(k);
			if (result == null){
				result = kd.getKanji(k, false);
				cache.put(k, result);
			}
			return result;
		}

		@Override
		public int compare(String s1, String s2) {
			int result = -1;
			String sk1 = s1.substring(0, 1);
			String sk2 = s2.substring(0, 1);
			
			Kanji k1 = getKanji(sk1);
			Kanji k2 = getKanji(sk2);					
			// Lines whose first kanji is unknown sort after all known ones and count as equal to
			// each other.
			if (k1 == null && k2 == null){
				result = 0;
			} else if (k1 == null && k2 !=null){
				result = 1;
			} else if (k2 == null) {
				result = -1;
			} else if (k1.getJlpt() > k2.getJlpt()) {
				result = -1;
			} else if (k1.getJlpt() < k2.getJlpt()) {
				result = 1;
			} else {
				int f1 = k1.getFreqency();
				int f2 = k2.getFreqency();
				// Example: frequencies 5 and 0 become 5 and FREQ_INVALID, so the kanji with 5
				// comes first; two zeros then fall through to comparing the whole lines.
				if (f1 == 0) f1 = FREQ_INVALID;
				if (f2 == 0) f2 = FREQ_INVALID;
				result = f1 < f2 ? -1 : f1 > f2 ? 1 : s1.compareTo(s2);
			}
			return result;
		}
		
	}


}
