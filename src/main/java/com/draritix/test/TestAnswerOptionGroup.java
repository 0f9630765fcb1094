/*
 * Groups options under one answer and records whether one or several may be chosen. Adding an
 * option registers it both in this group and in the test's flat option list.
 */
package com.draritix.test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestAnswerOptionGroup implements Serializable {
	private static final long serialVersionUID = 8253246406775501052L;
	public List<TestAnswerOption> options;
	public Map<String, List<String>> metadata;
	public Selection selection;
	public TestAnswer answer;
	public String title;
	public Test test;
	
	public TestAnswerOptionGroup (Test test) {
		this.options = new ArrayList<TestAnswerOption>();
		this.metadata = new HashMap<String, List<String>>();
		this.selection = Selection.Single;
		this.answer = null;
		this.title = "";
		this.test = test;
	}
	
	/**
	 * Rejects an id already used anywhere in the test; on success the option's group link is set
	 * and it enters both lists, so the two stay in step.
	 */
	public boolean addOption(TestAnswerOption option) {
		if(test.hasOption(option.id)){
			return false;
		} else {
			option.optionGroup = this;
			options.add(option);
			test.options.add(option);
			return true;
		}
	}
	
	/**
	 * Maps Single and Multiple to their names and None to an empty string.
	 */
	public String getSelectionName(){
		return (selection.equals(Selection.Single)) ? "single" : (selection.equals(Selection.Multiple)) ? "multiple" : "";
	}
	/**
	 * Inverse of getSelectionName for the two known names; any other string gives None.
	 */
	public static Selection getSelectionFromString(String selectionName){
		return (selectionName.equals("single")) ? Selection.Single : (selectionName.equals("multiple")) ? Selection.Multiple : Selection.None;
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
	
	public enum Selection{
		None,
		Single,
		Multiple
	}
}
