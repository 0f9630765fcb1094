package com.draritix.dictionary;

/**
 * A meaning or gloss of a word or kanji; its language is kept on the word.
 */
public class Definition {
	private long id;
	private Word word;
	private String value;

	public void setId(long id) {this.id = id;}

	public void setWord(Word word) {this.word = word;}

	public void setValue(String value) {this.value = value;}
	public String getValue() {return value;}

	public String toString() {
		return value;
	}
}
