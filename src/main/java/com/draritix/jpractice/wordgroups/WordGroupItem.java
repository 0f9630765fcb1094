/*
 * Holds the data for one word inside a word group: its spelling, reading, romaji, grammar, level
 * and sound file, plus per-language meanings and usages. The two constructors differ only in how
 * many of these fields they set; the others stay null. The add methods append to the meaning-type
 * and similar-kanji lists and keep duplicates.
 */
package com.draritix.jpractice.wordgroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class WordGroupItem {
	public enum Lang {
		EN,
		JA;
	}

	/**
	 * Item and item-group separator texts, shared as public constants.
	 */
	public static final String SEP_ITEM = ",";
	public static final String SEP_ITEM_GROUP = ";";

	public WordGroup wordGroup = null;
	public String meaningGroup = null;
	public String word = null;
	public String hiragana = null;
	public String romaji = null;
	public String grammar = null;
	public Integer level = null;
	public String soundFile = null;
	public String meaningOther = null;
	/**
	 * Meaning and usage text keyed by language. A language with no entry has no value.
	 */
	public HashMap<Lang, String> meanings = new HashMap<Lang, String>();
	public HashMap<Lang, String> usages = new HashMap<Lang, String>();
	public ArrayList<String> meaningTypes = new ArrayList<String>();
	public ArrayList<String> similarKanjis = new ArrayList<String>();
	
	public WordGroupItem(String meaningGroup, WordGroup wordGroup, String word, String hiragana){
		super();
		this.wordGroup = wordGroup;
		this.word = word;
		this.hiragana = hiragana;
		this.meaningGroup = meaningGroup;
	}
	public WordGroupItem(String meaningGroup, WordGroup wordGroup, String word, String hiragana, String romaji, String soundFile, String grammar,
		Integer level) {
		super();
		this.wordGroup = wordGroup;
		this.word = word;
		this.hiragana = hiragana;
		this.romaji = romaji;
		this.soundFile = soundFile;
		this.grammar = grammar;
		this.level = level;
		this.meaningGroup = meaningGroup;
	}
	/**
	 * Appends every element of the given list to the end of meaningTypes, keeping their order.
	 */
	public void addMeaningTypes(ArrayList<String> list){
		meaningTypes.addAll(list);
	}
	public void addSimilarKanjis(ArrayList<String> list){
		similarKanjis.addAll(list);
	}
	/**
	 * Same as the list version, but takes an array.
	 */
	public void addMeaningTypes(String[] arr){
		meaningTypes.addAll(Arrays.asList(arr));
	}
	public void addSimilarKanjis(String[] arr){
		similarKanjis.addAll(Arrays.asList(arr));
	}

}
