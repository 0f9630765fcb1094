/*
 * Models a test as a tree of top-level sections and questions. It also keeps flat indexes of every
 * section and question added at any depth, and a flat list of every answer option, which
 * TestAnswerOptionGroup.addOption fills. Nested TestQuestion objects append their children to the
 * indexes through getSectionsIndex and getQuestionsIndex, so lookups by id reach any depth while
 * the plain lists hold only the top level. Worth and score are summed recursively from the top
 * level, skipping sample and demo items unless asked. TestComparator orders tests by their first
 * date metadata value.
 */
package com.draritix.test;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Test implements Serializable {
	private static final long serialVersionUID = 4228853289761763476L;
	/**
	 * Action and extra names shared with TestProvider: ACTION_QUERY gathers ids under EXTRA_LIST,
	 * and ACTION_GETDATA reads EXTRA_ID and returns the serialized test under EXTRA_ITEM.
	 */
	public static final String ACTION_QUERY = "com.draritix.test.intent.action.QUERY";
	public static final String ACTION_GETDATA = "com.draritix.test.intent.action.GETDATA";
	public static final String EXTRA_LIST = "com.draritix.test.TestList";
	public static final String EXTRA_ITEM = "com.draritix.test.Test";
	public static final String EXTRA_PACKAGENAME = "com.draritix.test.packagename";
	public static final String EXTRA_ID = EXTRA_ITEM + ".id";
	public static final String EXTRA_TITLE = EXTRA_ITEM + ".title";
	public static final String EXTRA_DESCRIPTION = EXTRA_ITEM + ".description";
	public static final String EXTRA_VERSION = EXTRA_ITEM + ".version";
	public static final String EXTRA_ISFINISHED = EXTRA_ITEM + ".isFinished";
	public static final int FLAG_INCLUDE_STOPPED_PACKAGES = 0x00000020;

	public static final String MIME_TYPE = "vnd.draritix/vnd.draritix.test+xml";

	public String id;
	public String title;
	public String version;
	public int time;
	public Map<String, List<String>> metadata;
	public List<TestSection> sections;
	public List<TestQuestion> questions;
	public List<TestAnswerOption> options;
	public boolean isFinished;
	/**
	 * Flat indexes of every section and question, nested or not; TestQuestion.addSection and
	 * addQuestion append to them through the getters.
	 */
	private List<TestSection> sectionsIndex;
	private List<TestQuestion> questionsIndex;

	public List<TestSection> getSectionsIndex() {
		return sectionsIndex;
	}

	public List<TestQuestion> getQuestionsIndex() {
		return questionsIndex;
	}

	public Test(String id, String title, String version) {
		this.id = id;
		this.title = title;
		this.version = version;
		this.metadata = new HashMap<String, List<String>>();
		this.sections = new ArrayList<TestSection>();
		this.questions = new ArrayList<TestQuestion>();
		this.options = new ArrayList<TestAnswerOption>();
		this.sectionsIndex = new ArrayList<TestSection>();
		this.questionsIndex = new ArrayList<TestQuestion>();
		this.time = 0;
		this.isFinished = false;
	}

	/**
	 * Keeps every value under a name in insertion order; adding the same value twice stores it
	 * twice.
	 */
	public void addMetadata(String name, String value) {
		if (!metadata.containsKey(name)) {
			metadata.put(name, new ArrayList<String>());
		}
		metadata.get(name).add(value);
	}

	/**
	 * Returns a new array; an unknown name yields an empty array rather than null, which
	 * TestComparator relies on.
	 */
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
	
	public TestAnswerOption getOption(String id){
		for(TestAnswerOption o : options){
			if(o.id.equals(id)) return o;
		}
		return null;
	}

	/**
	 * Rejects an id already used by a top-level section; nested sections are not checked. An
	 * accepted section goes into both the top-level list and the index.
	 */
	public boolean addSection(TestSection section) {
		if (hasSection(section.id)) {
			return false;
		} else {
			sections.add(section);
			sectionsIndex.add(section);
			return true;
		}
	}

	private boolean hasSection(String id) {
		for (TestSection s : sections) {
			if (s.id.equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Searches the index, so nested sections are found too; returns null when none matches.
	 */
	public TestSection getSection(String id) {
		for (TestSection s : sectionsIndex) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Duplicate ids are checked only among top-level questions, although the index also holds
	 * nested ones.
	 */
	public boolean addQuestion(TestQuestion question) {
		if (hasQuestion(question.id)) {
			return false;
		} else {
			questions.add(question);
			questionsIndex.add(question);
			return true;
		}
	}
	
	public boolean hasQuestion(String id) {
		for (TestQuestion s : questions) {
			if (s.id.equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	public TestQuestion getQuestion(String id) {
		for (TestQuestion s : questionsIndex) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Compares ids null-safely across every option registered anywhere in the test, which keeps
	 * option ids unique test-wide.
	 */
	public boolean hasOption(String id) {
		for (TestAnswerOption o : options) {
			if (o.id == null ? id == null : o.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	public boolean isComplete() {
		for (TestSection s : sections) {
			if (!s.isComplete()) {
				return false;
			}
		}

		for (TestQuestion q : questions) {
			if (!q.isComplete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts across the index, so nested questions count too; a question with no answer counts in
	 * neither this nor getAnswerCount.
	 */
	public int getAnsweredCount() {
		int answeredCount = 0;
		for (TestQuestion q : questionsIndex) {
			if (q.answer != null && q.answer.isAnswered) {
				answeredCount++;
			}
		}
		return answeredCount;
	}

	public int getAnswerCount() {
		int answerCount = 0;
		for (TestQuestion q : questionsIndex) {
			if (q.answer != null) {
				answerCount++;
			}
		}
		return answerCount;
	}
	
	/**
	 * Clears every option's choice and the answered flag of the answer it belongs to; each option
	 * needs a group, and that group an answer, or the loop throws NullPointerException.
	 */
	public void reset(){
		isFinished = false;
		for(TestAnswerOption o : options){
			o.isChosen = false;
			o.optionGroup.answer.isAnswered = false;
		}
	}

	/**
	 * Sums only top-level items and lets each recurse; a sample or demo item counts only when its
	 * flag is passed, so an item that is both counts if either flag is set.
	 */
	public double calculateWorth(boolean countSample, boolean countDemo) {
		double worth = 0;
		for (TestSection s : sections) {
			if ((!s.isSample && !s.isDemo)
					|| (s.isSample && countSample)
					|| (s.isDemo && countDemo)) {
				worth += s.calculateWorth(countSample, countDemo);
			}
		}

		for (TestQuestion q : questions) {
			if ((!q.isSample && !q.isDemo)
					|| (q.isSample && countSample)
					|| (q.isDemo && countDemo)) {
				worth += q.calculateWorth(true, countSample, countDemo);
			}
		}
		return worth;
	}
	
	public double calculateWorth(){
		return calculateWorth(false, false);
	}

	/**
	 * Uses the same filter as calculateWorth; each question's calculateScore also marks its answer
	 * answered when an option is chosen.
	 */
	public double calculateScore(boolean countSample, boolean countDemo) {
		double score = 0;
		for (TestSection s : sections) {
			if ((!s.isSample && !s.isDemo)
					|| (s.isSample && countSample)
					|| (s.isDemo && countDemo)) {
				score += s.calculateScore(countSample, countDemo);
			}
		}
		
		for (TestQuestion q : questions) {
			if ((!q.isSample && !q.isDemo)
					|| (q.isSample && countSample)
					|| (q.isDemo && countDemo)) {
				score += q.calculateScore(true, countSample, countDemo);
			}
		}
		return score;
	}
	public double calculateScore(){
		return calculateScore(false, false);
	}
	
	/**
	 * Orders tests by the first date metadata value, parsed with the pattern yyyy/MM/dd.
	 */
	public static class TestComparator implements Comparator<Test>{
		@Override
		public int compare(Test lhs, Test rhs) {
			String[] lhsDates = lhs.getMetadata("date");
			String lhsDate = (lhsDates.length > 0) ? lhsDates[0] : null;
			String[] rhsDates = rhs.getMetadata("date");
			String rhsDate = (rhsDates.length > 0) ? rhsDates[0] : null;
			// A missing date sorts first; two missing dates are equal.
			if(lhsDate == null){
				return (rhsDate == null) ? 0 : -1;
			}
			if(rhsDate == null){
				return 1;
			}
			// An unparsable left date sorts first, an unparsable right date sorts last; two
			// unparsable dates are equal
			Date lhsParsed;
			try{
				lhsParsed = new SimpleDateFormat("yyyy/MM/dd").parse(lhsDate);
			} catch (ParseException e){
				try{
					new SimpleDateFormat("yyyy/MM/dd").parse(rhsDate);
				} catch (ParseException e2){
					return 0;
				}
				return -1;
			}
			try{
				return lhsParsed.compareTo(new SimpleDateFormat("yyyy/MM/dd").parse(rhsDate));
			} catch (ParseException e){
				return 1;
			}
		}
	}
}
