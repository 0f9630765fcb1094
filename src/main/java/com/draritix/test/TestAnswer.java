/*
 * Holds the answer part of a question: option groups whose options carry correctness and worth,
 * plus metadata, content and back-links to the question and test. The isAnswered flag is set by
 * TestQuestion.calculateScore and cleared by Test.reset.
 */
package com.draritix.test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestAnswer implements Serializable {
	private static final long serialVersionUID = -8090934527742945308L;

	public String id;
	public String title;
	public String style;
	public boolean isAnswered;
	public boolean isNegativeWorthAllowed;
	public Map<String, List<String>> metadata;
	public TestContent content;
	public TestQuestion question;
	public List<TestAnswerOptionGroup> optionGroups;
	public Test test;

	public TestAnswer(Test test, String id) {
		this.id = id;
		this.title = "";
		this.metadata = new HashMap<String, List<String>>();
		this.optionGroups = new ArrayList<TestAnswerOptionGroup>();
		this.content = null;
		this.question = null;
		this.style = "";
		this.isAnswered = false;
		this.isNegativeWorthAllowed = false;
		this.test = test;
	}

	public void addMetadata(String name, String value) {
		if (!metadata.containsKey(name)) {
			metadata.put(name, new ArrayList<String>());
		}
		metadata.get(name).add(value);
	}

	public String[] getMetadata(String name) {
		String[] result;
		if (!metadata.containsKey(name)) {
			result = new String[0];
		} else {
			List<String> values = metadata.get(name);
			result = values.toArray(new String[values.size()]);
		}
		return result;
	}
	
	/**
	 * Sets the group's back-link before storing it; Test.reset uses that link to reach this answer
	 * from each option.
	 */
	public void addOptionGroup(TestAnswerOptionGroup optionGroup){ 
		optionGroup.answer = this;
		this.optionGroups.add(optionGroup);
	}
}
