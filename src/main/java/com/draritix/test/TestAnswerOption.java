/*
 * Describes one selectable option: whether it is correct, what it is worth, whether the user chose
 * it, and links to its group and test.
 */
package com.draritix.test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestAnswerOption implements Serializable {
	private static final long serialVersionUID = -5362274464877357601L;
	public String id;
	public String title;
	public Map<String, List<String>> metadata;
	public boolean isCorrect;
	/**
	 * Defaults to 1; when isWorthTotal is set, a correct option's worth replaces the running sum
	 * instead of adding to it.
	 */
	public double worth;
	public boolean isWorthTotal;
	public boolean isChosen;
	public TestContent content;
	public Test test;
	public TestAnswerOptionGroup optionGroup;
	
	public TestAnswerOption(Test test, String id){
		this.id = id;
		this.title = "";
		this.metadata = new HashMap<String, List<String>>();
		this.isCorrect = false;
		this.worth = 1;
		this.isWorthTotal = false;
		this.isChosen = false;
		this.content = null;
		// Stays null until TestAnswerOptionGroup.addOption accepts this option.
		this.optionGroup = null;
		this.test = test;
	}
	
	public void addMetadata(String name, String value){
		if(!metadata.containsKey(name)){
			metadata.put(name, new ArrayList<String>());
		}
		metadata.get(name).add(value);
	}
	
	public String[] getMetadata(String name){
		String[] result;
		if(!metadata.containsKey(name)){
			result = new String[0];
		} else {
			List<String> values = metadata.get(name);
			result = values.toArray(new String[values.size()]);
		}
		return result;
	}

}
