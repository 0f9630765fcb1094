package com.draritix.dictionary;

/**
 * A reading of a word or kanji. Types: 3 kun, 4 on (and every dictionary reading), 1 any other.
 */
public class Pronunciation {
	private long id;
	private Word word;
	private int type;
	private String value;

	public void setId(long id) {this.id = id;}

	public void setWord(Word word) {this.word = word;}

	public void setType(int type) {this.type = type;}
	public int getType() {return type;}

	public void setValue(String value) {this.value = value;}
	public String getValue() {return value;}

	public String toString() {
		return value;
	}
}
