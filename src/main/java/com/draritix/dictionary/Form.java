/*
 * Holds one form of a Word: an id, the Word that owns it, an int type code and a string value.
 * setFormType stores any int without checking it against the TYPE_ constants.
 */
package com.draritix.dictionary;

public class Form {
	
	/**
	 * Codes run from 1 to 38 in this order. The fields are static but not final, so they are not
	 * compile-time constants and cannot be used as switch case labels.
	 */
	public static int TYPE_ABBR = 1;
	public static int TYPE_ADJ = 2;
	public static int TYPE_ADJI = 3;
	public static int TYPE_ADJNA = 4;
	public static int TYPE_ADJNO = 5;
	public static int TYPE_ADJPN = 6;
	public static int TYPE_ADJT = 7;
	public static int TYPE_ADJF = 8;
	public static int TYPE_ADV = 9;
	public static int TYPE_ADVTO = 10;
	public static int TYPE_AUX = 11;
	public static int TYPE_AUXV = 12;
	public static int TYPE_AUXADJ = 13;
	public static int TYPE_COL = 14;
	public static int TYPE_CONJ = 15;
	public static int TYPE_CTR = 16;
	public static int TYPE_FEM = 17;
	public static int TYPE_FEMSL = 18;
	public static int TYPE_HON = 19;
	public static int TYPE_HUM = 20;
	public static int TYPE_INT = 21;
	public static int TYPE_IO = 22;
	public static int TYPE_MALE = 23;
	public static int TYPE_MALESL = 24;
	public static int TYPE_N = 25;
	public static int TYPE_NADV = 26;
	public static int TYPE_NSUF = 27;
	public static int TYPE_NPREF = 28;
	public static int TYPE_NT = 29;
	public static int TYPE_NUM = 30;
	public static int TYPE_POL = 31;
	public static int TYPE_PREF = 32;
	public static int TYPE_PRT = 33;
	public static int TYPE_SL = 34;
	public static int TYPE_SUF = 35;
	public static int TYPE_V = 36;
	public static int TYPE_VI = 37;
	public static int TYPE_VT = 38;
	
	private long id;
	private Word word;
	private int formType;
	private String value;
	
	public void setId(long id) {this.id = id;}
	public long getId() {return id;}
	public void setWord(Word word) {this.word = word;}
	public Word getWord() {return word;}	
	
	/**
	 * Shows the id, not the value.
	 */
	public String toString() {
		return Long.toString(id);
	}

	public void setFormType(int t) {formType = t;}
	public int getFormType() {return formType;}
	
	public void setValue(String value) {this.value = value;}
	public String getValue() {return value;}
}
