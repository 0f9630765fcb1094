package com.draritix.kanjidict2;

/**
 * A radical number of a kanji. Types: 1 classical, 2 Nelson; any other source leaves 0.
 */
public class Radical {
	private long id;
	private Kanji kanji;
	private int type;
	private String value;

	public void setId(long id) {this.id = id;}

	public void setKanji(Kanji kanji) {this.kanji = kanji;}

	public void setType(int type) {this.type = type;}
	public int getType() {return type;}

	public void setValue(String value) {this.value = value;}
	public String getValue() {return value;}
}
