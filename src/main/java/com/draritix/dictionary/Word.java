package com.draritix.dictionary;

import java.util.ArrayList;

/**
 * One spelling of a dictionary entry (or a kanji, see Kanji). Both lists are created once in the
 * constructor and handed out directly, so callers fill them in place.
 */
public class Word {
	private long id;
	private Entry entry;
	private String value;
	private boolean primary;
	private String language;
	private ArrayList<Pronunciation> pronunciations;
	private ArrayList<Definition> definitions;

	public Word() {
		pronunciations = new ArrayList<Pronunciation>();
		definitions = new ArrayList<Definition>();
	}

	public void setId(long id) {this.id = id;}
	public long getId() {return id;}

	public void setEntry(Entry entry) {this.entry = entry;}
	public Entry getEntry() {return entry;}

	public void setValue(String value) {this.value = value;}
	public String getValue() {return value;}

	public void setPrimary(boolean primary) {this.primary = primary;}

	public void setLanguage(String language) {this.language = language;}

	public ArrayList<Pronunciation> getPronunciations() {return pronunciations;}
	public ArrayList<Definition> getDefinitions() {return definitions;}

	/**
	 * The spelling alone, so joined word lists can be used to look the words up again.
	 */
	public String toString() {
		return value;
	}
}
