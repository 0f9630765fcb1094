/*
 * Models one section of a test as a tree node holding nested sections, questions, instructions,
 * header and footer content, and a metadata multimap. addSection and addQuestion reject an ID
 * already used by a direct child, set the child's parent link and register it in the owning Test's
 * index. Sibling navigation searches the parent section's, parent question's or test's list by
 * identity. The counting, completeness, worth and score methods recurse through child sections and
 * questions, skipping sample and demo items unless asked to count them.
 */
package com.draritix.test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestSection implements Serializable {

	private static final long serialVersionUID = -7851301601270652458L;

	public static final String EXTRA_ITEM = "com.draritix.test.TestSection";
	
	public static final String EXTRA_LIST = "com.draritix.test.TestSectionList";
	
	public static final String EXTRA_ID = "com.draritix.test.TestSection.id";
	
	public String id;
	public List<TestSection> sections;
	public List<TestQuestion> questions;
	public List<TestInstruction> instructions;
	public TestContent header;
	public TestContent footer;
	public Map<String, List<String>> metadata;
	public String title;
	public String style;
	public boolean isSample;
	public boolean isDemo;
	public int time;
	/**
	 * With both parent links null, navigation treats the section as top-level in test.sections.
	 */
	public TestSection parentSection;
	public TestQuestion parentQuestion;
	public Test test;
	
	public TestSection(Test test, String id) {
		this.id = id;
		sections = new ArrayList<TestSection>();
		questions = new ArrayList<TestQuestion>();
		instructions = new ArrayList<TestInstruction>();
		header = null;
		footer = null;
		metadata = new HashMap<String, List<String>>();
		title = "";
		style = "";
		isSample = false;
		isDemo = false;
		time = 0;
		parentSection = null;
		parentQuestion = null;
		this.test = test;
	}
	
	/**
	 * Returns the sibling just before this one, matched by identity; null when this section is
	 * first or absent from the list.
	 */
	public TestSection getPreviousSection() {
		TestSection prev = null;
		if (parentSection != null) {
			for (TestSection s : parentSection.sections) {
				if (s == this) return prev;
				prev = s;
			}
		}
		else if (parentQuestion != null) {
			for (TestSection s : parentQuestion.sections) {
				if (s == this) return prev;
				prev = s;
			}
		}
		else {
			for (TestSection s : test.sections) {
				if (s == this) return prev;
				prev = s;
			}
		}
		return null;
	}
	
	/**
	 * Returns the sibling after this one; null when it is last or not found. Example: in [A, B,
	 * C], B yields C and C yields null.
	 */
	public TestSection getNextSection() {
		boolean foundMe = false;
		
		if (parentSection != null) {
			for (TestSection s : parentSection.sections) {
				if (s == this) {
					foundMe = true;
					continue;
				}
				else if (foundMe) return s;
			}
		}
		else if (parentQuestion != null) {
			for (TestSection s : parentQuestion.sections) {
				if (s == this) {
					foundMe = true;
					continue;
				}
				else if (foundMe) return s;
			}
		}
		else {
			for (TestSection s : test.sections) {
				if (s == this) {
					foundMe = true;
					continue;
				}
				else if (foundMe) return s;
			}
		}
		
		return null;
	}
	
	/**
	 * Keeps every value given for a key in arrival order, so a repeated key adds a value instead
	 * of replacing one.
	 */
	public void addMetadata(String key, String value) {
		if (!metadata.containsKey(key))
			metadata.put(key, new ArrayList<String>());
		metadata.get(key).add(value);
	}
	
	/**
	 * Returns a fresh array; an unknown key gives an empty array, never null.
	 */
	public String[] getMetadata(String key) {
		String[] values;
		if (!metadata.containsKey(key))
			values = new String[0];
		else {
			List<String> list = metadata.get(key);
			values = list.toArray(new String[list.size()]);
		}
		return values;
	}
	
	/**
	 * Duplicate checks cover only direct children, so the same ID can repeat at different depths;
	 * a false return leaves everything unchanged.
	 */
	public boolean addSection(TestSection section) {
		if (hasSection(section.id))
			return false;
		section.parentSection = this;
		sections.add(section);
		test.getSectionsIndex().add(section);
		return true;
	}
	
	private boolean hasSection(String id) {
		for (TestSection item : sections) {
			// Null IDs match each other.
			if (id == null ? item.id == null : id.equals(item.id)) return true;
		}
		return false;
	}
	
	public boolean addQuestion(TestQuestion question) {
		if (hasQuestion(question.id))
			return false;
		question.parentSection = this;
		questions.add(question);
		test.getQuestionsIndex().add(question);
		return true;
	}
	
	private boolean hasQuestion(String id) {
		for (TestQuestion item : questions) {
			if (id == null ? item.id == null : id.equals(item.id)) return true;
		}
		return false;
	}
	
	public int getAnsweredCount() {
		int count = 0;
		for (TestSection s : sections)
			count += s.getAnsweredCount();
		for (TestQuestion q : questions)
			count += q.getAnsweredCount();
		return count;
	}
	
	public int getAnswerCount() {
		int count = 0;
		for (TestSection s : sections)
			count += s.getAnswerCount();
		for (TestQuestion q : questions)
			count += q.getAnswerCount();
		return count;
	}
	
	/**
	 * A section with no children counts as complete.
	 */
	public boolean isComplete() {
		for (TestSection s : sections) {
			if (!s.isComplete()) return false;
		}
		for (TestQuestion q : questions) {
			if (!q.isComplete()) return false;
		}
		return true; // no incomplete sections, and no incomplete questions
	}
	
	/**
	 * A child is counted unless it is sample or demo with no matching flag set, and one marked
	 * both is counted if either flag allows. Example: isSample true, isDemo false and countSample
	 * false adds nothing from that child.
	 */
	public double calculateWorth(boolean countSample, boolean countDemo) {
		double worth = 0.0;
		for (TestSection section : sections) {
			if ((!section.isSample && !section.isDemo) || (section.isSample && countSample) || (section.isDemo && countDemo))
				worth += section.calculateWorth(countSample, countDemo);
		}
		for (TestQuestion question : questions) {
			if ((!question.isSample && !question.isDemo) || (question.isSample && countSample) || (question.isDemo && countDemo))
				worth += question.calculateWorth(true, countSample, countDemo);
		}
		return worth;
	}
	
	/**
	 * The default leaves out sample and demo items.
	 */
	public double calculateWorth() {
		return calculateWorth(false, false);
	}
	
	/**
	 * Uses the same filtering as calculateWorth, so score and worth cover the same items.
	 */
	public double calculateScore(boolean countSample, boolean countDemo) {
		double score = 0.0;
		for (TestSection section : sections) {
			if ((!section.isSample && !section.isDemo) || (section.isSample && countSample) || (section.isDemo && countDemo))
				score += section.calculateScore(countSample, countDemo);
		}
		for (TestQuestion question : questions) {
			if ((!question.isSample && !question.isDemo) || (question.isSample && countSample) || (question.isDemo && countDemo))
				score += question.calculateScore(true, countSample, countDemo);
		}
		return score;
	}
	
	public double calculateScore() {
		return calculateScore(false, false);
	}
	
}
