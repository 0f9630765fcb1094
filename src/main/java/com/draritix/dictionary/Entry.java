/*
 * Holds one dictionary entry: an id, a sequence number, its Word list, and lists of synonym and
 * antonym entries. The getters return the live lists, so callers add to them directly.
 */
package com.draritix.dictionary;

import java.util.ArrayList;

public class Entry {
	private long id;
	private ArrayList<Word> words;
	private ArrayList<Entry> synonyms, antonyms;
	private long sequence;

	public Entry() {
		words = new ArrayList<Word>();
		synonyms = new ArrayList<Entry>(0);
		antonyms = new ArrayList<Entry>(0);
	}
	
	public void setSequence(long s) {sequence = s;}
	public long getSequence() {return sequence;}
	
	public ArrayList<Word> getWords() {return words;}
	
	public void setId(long id) {this.id = id;}
	public long getId() {return id;}
	
	/**
	 * Shows the sequence, not the id.
	 */
	public String toString() {
		return Long.toString(sequence);
	}
	
	public ArrayList<Entry> getSynonyms() {return synonyms;}
	public ArrayList<Entry> getAntonyms() {return antonyms;}
}
