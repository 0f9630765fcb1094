/*
 * Represents one question node in a test tree: it may hold its own answer plus nested sections,
 * questions and instructions, and it links to its parent section or question and to the owning
 * Test. Adding a child sets the child's parent link and also appends it to the Test's flat index,
 * so the Test can find it by id. Navigation, completion counts, worth and score walk these child
 * lists recursively, with sample and demo children filtered by the caller's flags.
 */
package com.draritix.test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestQuestion implements Serializable {
	private static final long serialVersionUID = -6647374778218170406L;
	
	public static final String EXTRA_LIST = "com.draritix.test.TestQuestionList";
	public static final String EXTRA_ITEM = "com.draritix.test.TestQuestion";
	public static final String EXTRA_ID = EXTRA_ITEM + ".id";
	
	public String id;
	public String title;
	public String style;
	public int time;
	public Map<String, List<String>> metadata;
	public boolean isSample;
	public boolean isDemo;
	public boolean isNegativeWorthAllowed;
	public List<TestSection> sections;
	public List<TestQuestion> questions;
	public List<TestInstruction> instructions;
	public TestContent content;
	public TestAnswer answer;
	public TestSection parentSection;
	public TestQuestion parentQuestion;
	public Test test;
	
	public TestQuestion (Test test, String id) {
		this.id = id;
		this.answer = null;
		this.sections = new ArrayList<TestSection>();
		this.questions = new ArrayList<TestQuestion>();
		this.instructions = new ArrayList<TestInstruction>();
		this.content = null;
		this.metadata = new HashMap<String, List<String>>();
		this.title = "";
		this.style = "";
		this.isSample = false;
		this.isDemo = false;
		this.isNegativeWorthAllowed = false;
		this.time = 0;
		this.parentSection = null;
		this.parentQuestion = null;
		this.test = test;
	}
	
	/**
	 * Picks the list holding this question (parent section first, then parent question, then the
	 * test's top level) and returns the item just before it by identity; null when it is first or
	 * not found.
	 */
	public TestQuestion getPreviousQuestion(){
		TestQuestion previousQuestion = null;
		if(parentSection != null){
			for(TestQuestion q : parentSection.questions){
				if(q == this){
					return previousQuestion;
				}
				previousQuestion = q;
			}
		} else if (parentQuestion != null){
			for(TestQuestion q : parentQuestion.questions){
				if(q == this){
					return previousQuestion;
				}
				previousQuestion = q;
			}
		} else {
			for(TestQuestion q : test.questions){
				if(q == this){
					return previousQuestion;
				}
				previousQuestion = q;
			}
		}
		return null;
	}
	
	/**
	 * Returns the item right after this one, by identity, in the same list getPreviousQuestion
	 * picks; null when this is last or absent.
	 */
	public TestQuestion getNextQuestion(){
		boolean foundThis = false;
		if(parentSection != null){
			for(TestQuestion q : parentSection.questions){
				if(q == this){
					foundThis = true;
				} else {
					if(foundThis){
						return q;
					}
				}
			}
		} else if (parentQuestion != null){
			for(TestQuestion q : parentQuestion.questions){
				if(q == this){
					foundThis = true;
				} else {
					if(foundThis){
						return q;
					}
				}
			}
		} else {
			for(TestQuestion q : test.questions){
				if(q == this){
					foundThis = true;
				} else {
					if(foundThis){
						return q;
					}
				}
			}
		}
		return null;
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
	 * Duplicate ids are checked null-safely among this question's own sections only; on success
	 * the section gets this as parent and also enters the test's section index.
	 */
	public boolean addSection(TestSection section) {
		if(hasSection(section.id)){
			return false;
		} else {
			section.parentQuestion = this;
			sections.add(section);
			test.getSectionsIndex().add(section);
			return true;
		}
	}

	private boolean hasSection(String id) {
		for (TestSection s : sections) {
			if (s.id == null ? id == null : s.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works like addSection: the child gets this as parent and enters the test's question index.
	 */
	public boolean addQuestion(TestQuestion question) {
		if(hasQuestion(question.id)){
			return false;
		} else {
			question.parentQuestion = this;
			questions.add(question);
			test.getQuestionsIndex().add(question);
			return true;
		}
	}

	private boolean hasQuestion(String id) {
		for (TestQuestion q : questions) {
			if (q.id == null ? id == null : q.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums answered answers in this subtree, this question's own included; with no answer, only
	 * children count.
	 */
	public int getAnsweredCount() {
		int answeredCount = 0;
		for (TestSection s : sections) {
			answeredCount += s.getAnsweredCount();
		}
		for (TestQuestion q : questions) {
			answeredCount += q.getAnsweredCount();
		}
		if (answer != null && answer.isAnswered) {
			answeredCount += 1;
		}
		return answeredCount;
	}

	public int getAnswerCount() {
		int answerCount = 0;
		for (TestSection s : sections) {
			answerCount += s.getAnswerCount();
		}
		for (TestQuestion q : questions) {
			answerCount += q.getAnswerCount();
		}
		if (answer != null) {
			answerCount += 1;
		}
		return answerCount;
	}

	/**
	 * A question without an answer is complete when all its children are.
	 */
	public boolean isComplete() {
		if (answer != null && !answer.isAnswered) {
			return false;
		}
	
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
	 * Adds the worth of each correct option; a correct option flagged as total replaces everything
	 * summed so far, earlier groups included, and ends only its own group. For example, correct
	 * options worth 1 and 2 give 3, and a correct total option worth 5 after them gives 5.
	 * Children are added only when isRecursive is set.
	 */
	public double calculateWorth(boolean isRecursive, boolean countSample, boolean countDemo){
		double worth = 0;
		if(answer != null){
			for (TestAnswerOptionGroup g : answer.optionGroups){
				for (TestAnswerOption o : g.options){
					if (o.isCorrect){
						if(o.isWorthTotal){
							worth = o.worth;
							break;
						} else {
							worth += o.worth;
						}
					}
				}
			}
		}
	
		if(isRecursive){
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
		}
		return worth;
	}
	
	public double calculateWorth(boolean isRecursive){
		return calculateWorth(isRecursive, false, false);
	}
	
	public double calculateWorth(){
		return calculateWorth(false, false, false);
	}

	/**
	 * Chosen correct options add their worth, and chosen incorrect ones subtract it, or reset the
	 * score to 0 when flagged as total. A chosen correct total option sets the score to its worth
	 * unless an incorrect choice came earlier in any group. Example without negative worth, with
	 * options A correct chosen, B correct unchosen and C incorrect chosen, each worth 1: A gives
	 * 1, C gives 0, then B gives -1, which is clamped to 0.
	 */
	public double calculateScore(boolean isRecursive, boolean countSample, boolean countDemo){
		double score = 0;
		boolean hasIncorrectAnswer = false;
		if(answer != null){
			for (TestAnswerOptionGroup g : answer.optionGroups){
				for (TestAnswerOption o : g.options){
					if(o.isChosen){
						if (o.isCorrect){
							if(o.isWorthTotal){
								score = (!hasIncorrectAnswer) ? o.worth : score;
							} else {
								score += o.worth;
							}
						} else {
							hasIncorrectAnswer = true;
							if(o.isWorthTotal){
								score = 0;
							} else {
								score -= o.worth;
								if (!isNegativeWorthAllowed && score < 0) {
									score = 0;
								}
							}
						}
						// Scoring has a side effect: any chosen option marks the answer answered,
						// which isComplete and getAnsweredCount read.
						answer.isAnswered = true;
					}
				}
				// Each correct option left unchosen costs its worth; without negative worth the
				// running score then drops straight to 0, whatever its value.
				for (TestAnswerOption o : g.options){
					if(!o.isChosen && o.isCorrect){
						score -= o.worth;
						if (!isNegativeWorthAllowed) {
							score = 0;
						}
					}
				}
			}
		}
		
		if(isRecursive){
			for (TestSection s : sections) {
				if ((!s.isSample && !s.isDemo)
						|| (s.isSample && countSample)
						|| (s.isDemo && countDemo)) {
					score += s.calculateScore(countSample, countDemo);
					// Without negative worth, the total is clamped at 0 after each child.
					if (!isNegativeWorthAllowed && score < 0) {
						score = 0;
					}
				}
			}
			for (TestQuestion q : questions) {
				if ((!q.isSample && !q.isDemo)
						|| (q.isSample && countSample)
						|| (q.isDemo && countDemo)) {
					score += q.calculateScore(true, countSample, countDemo);
					if (!isNegativeWorthAllowed && score < 0) {
						score = 0;
					}
				}
			}
		}
		return score;
	}
	
	public double calculateScore(boolean isRecursive){
		return calculateScore(isRecursive, false, false);
	}
	
	public double calculateScore(){
		return calculateScore(false, false, false);
	}

	/**
	 * Compares the non-recursive score with the non-recursive worth; for example, a score of 1
	 * against a worth of 2 gives 0.5, so true. With worth 0 and a score of 0 or more, the division
	 * gives NaN or infinity and the result is false.
	 */
	public boolean hasIncorrectAnswers(){
		return (calculateScore()/calculateWorth() < 1);
	}
}
