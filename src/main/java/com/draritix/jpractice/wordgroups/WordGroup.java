/*
 * Describes one word group: its kind (kanji or meaning), value, label, and level, JLPT and
 * frequency numbers parsed from text. Static helpers map type strings and resource labels, and
 * they turn a level into a localized HIGH, MEDIUM or LOW word. initLocales must run before
 * categorizeLevel or toString is used, because both read those static strings. Two groups are
 * equal when their type and value are equal.
 */
package com.draritix.jpractice.wordgroups;

import android.content.Context;

import com.draritix.jlptpractice.R;

import java.util.HashMap;

public class WordGroup {
	public enum Type {
		KANJI,
		MEANING;
	}

	public static String USAGE = null;
	public static String HIGH = null;
	public static String MEDIUM = null;
	public static String LOW = null;
	private static int LENGTH_FREQ = 18;

	private static HashMap<Type, Integer> labels = new HashMap<Type, Integer>();

	static {
		labels.put(Type.KANJI, R.string.jpractice_wordgroups_type_kanji);
		labels.put(Type.MEANING, R.string.jpractice_wordgroups_type_mean);
	}
	/**
	 * To initialize localized strings.
	 */
	public static void initLocales(Context context) {
		// Loads the strings only once, guarded by HIGH being null. A locale change later in the
		// process therefore keeps the first strings.
		if(WordGroup.HIGH == null){
			USAGE = context.getResources().getString(R.string.jpractice_wordgroups_usage);
			HIGH = context.getResources().getString(R.string.high);
			MEDIUM = context.getResources().getString(R.string.medium);
			LOW = context.getResources().getString(R.string.low);			
		}
	}
	/**
	 * Returns the label name of a group
	 * @param type use kanji or meaning
	 * @param context the app context
	 * @return the label text for the given type or null if type or label was not found
	 */
	public static String getLabel(Type type, Context context){
		Integer sid = labels.get(type);
		if(sid == null)
			return null;
		return context.getResources().getString(sid);
	}
	/**
	 * Returns the type of a group
	 * @param type use kanji or meaning (case insensitive)
	 * @return the type for the given string or null if no type could be assigned
	 */
	public static Type getType(String type){
		// Matches case-insensitively, so "KANJI" and "Kanji" both give KANJI. Any other text, or
		// null, gives null.
		if("kanji".equalsIgnoreCase(type))
			return Type.KANJI;
		if("meaning".equalsIgnoreCase(type))
			return Type.MEANING;
		return null;
	}
	
	public Type type;
	public String label;
	public String value;
	public int level = 0;
	public int jlpt = 0;
	public int freq = 0;

	public WordGroup(Type type, String value, Context context) {
		this.type = type;
		this.value = value;
		this.label = getLabel(type, context);
	}

	public WordGroup(Type type, String label, String value) {
		this.type = type;
		this.label = label;
		this.value = value;
	}

	/**
	 * Text that is not a number, including null, gives 0 instead of an exception.
	 */
	private static int toInt(String text){
		int number = 0;
		try{
			number = Integer.parseInt(text);
		}catch(NumberFormatException ex){			
		}
		return number;
	}
	
	public void setLevel(String text){
		level = toInt(text);
	}
	public void setJlpt(String text){
		jlpt = toInt(text);
	}
	public void setFreq(String text){
		freq = toInt(text);
	}
	
	private String toStr(String base, int len, String pre){
		// With an empty base and len 18, limit is 18 and the even length adds one prefix, so 19
		// spaces are returned. A base of odd length gets only limit prefixes.
		int limit = len - base.length();
		if((base.length() % 2) == 0)
			base = pre + base;
		for(int i=0; i<limit; i++)
			base = pre + base;
		return base;
	}
	@Override
	public String toString() {
		String result = value;
		int space = LENGTH_FREQ;
		// The padding is 18 in portrait and 49 in landscape. It grows by one, with two extra
		// spaces before the level, when HIGH is a single character.
		if(!MainActivity.isPortrait)
			space = (LENGTH_FREQ * 2) + 13;
		if(HIGH.length() == 1)
			space++;
		result += toStr("", space, " ");
		result += "   " + jlpt;
		String slevel = categorizeLevel(level);
		if(HIGH.length() == 1)
			result += "  ";
		result += "   " + slevel;
		return result;
	}
	
	public static String categorizeLevel(int level){
		// Examples: 314 gives HIGH, 315 through 699 give MEDIUM, and 700 or more gives LOW.
		if (level < 315)
			return HIGH;
		if (level < 700)
			return MEDIUM;
		return LOW;
	}
	@Override
	public boolean equals(Object o){
		if(o instanceof WordGroup){
			WordGroup wg = (WordGroup) o;
			// Compares type by identity and value by text, and ignores level, JLPT and frequency.
			return type == wg.type && value.equals(wg.value);
		}
		return false;
	}

	/** Built from type and value, as equals compares them. */
	@Override
	public int hashCode(){
		return 31 * (type == null ? 0 : type.hashCode()) + value.hashCode();
	}
	
}
