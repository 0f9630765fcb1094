/*
 * Holds kanji data on top of Word: four integer attributes, each with a plain setter and getter,
 * and two lists created empty in the constructor. The list getters return the live lists, so
 * callers fill the nanori and radical lists by adding to what they get back.
 */
package com.draritix.kanjidict2;

import com.draritix.dictionary.Word;

import java.util.ArrayList;

public class Kanji extends Word {
	private int juuyou;
	private int strokeCount;
	private int freqency;
	private int jlpt;
	private ArrayList<String> nanori;
	private ArrayList<Radical> radicals;

	public Kanji() {
		super();
		nanori = new ArrayList<String>();
		radicals = new ArrayList<Radical>();
	}

	public void setJuuyou(int juuyou) {
		this.juuyou = juuyou;
	}

	public int getJuuyou() {
		return juuyou;
	}

	public void setStrokeCount(int strokeCount) {
		this.strokeCount = strokeCount;
	}

	public int getStrokeCount() {
		return strokeCount;
	}

	public void setFreqency(int freqency) {
		this.freqency = freqency;
	}

	public int getFreqency() {
		return freqency;
	}

	public void setJlpt(int jlpt) {
		this.jlpt = jlpt;
	}

	public int getJlpt() {
		return jlpt;
	}

	public ArrayList<String> getNanori() {
		return nanori;
	}

	public ArrayList<Radical> getRadicals() {
		return radicals;
	}
}
