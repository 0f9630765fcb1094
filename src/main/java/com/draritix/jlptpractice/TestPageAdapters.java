/*
 * Adapters that turn tests, sections, questions, answers and saved test attempts into list rows.
 * TestAdapter fills one row per test with an icon, a title, a description and four buttons; each
 * button's tag holds either the test id or the id of an unfinished attempt, and the click
 * listeners handed in by the caller read that tag back. The section, question and answer adapters
 * build a fresh view on every call and tag it with a kind string. TestInstanceAdapter shows each
 * saved attempt's title, date and status, and reports the attempt id as the item id.
 */
package com.draritix.jlptpractice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draritix.test.Test;
import com.draritix.test.TestAnswer;
import com.draritix.test.TestAnswerOption;
import com.draritix.test.TestAnswerOptionGroup;
import com.draritix.test.TestQuestion;
import com.draritix.test.TestSection;

import java.util.ArrayList;

public class TestPageAdapters {
	public static class TestAdapter extends ArrayAdapter<Test> {
	        /**
	         * This is the same list object that is passed to the superclass; getView reads rows
	         * from this field rather than through getItem.
	         */
	        private ArrayList<Test> tests;
	        private OnClickListener continueOnClick;
	        private OnClickListener detailsOnClick;
	        private OnClickListener historyOnClick;
	        private OnClickListener takeOnClick;

	        public TestAdapter(Context context, int textViewResourceId, ArrayList<Test> tests, OnClickListener continueOnClick,
					OnClickListener detailsOnClick, OnClickListener historyOnClick, OnClickListener takeOnClick) {
	                super(context, textViewResourceId, tests);
	                this.tests = tests;
	                this.continueOnClick = continueOnClick;
	                this.detailsOnClick = detailsOnClick;
	                this.historyOnClick = historyOnClick;
	                this.takeOnClick = takeOnClick;
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                // A recycled convertView still shows the previous test, so every field and
	                // visibility below is set on each call, not only when the row is first
	                // inflated.
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.testselector_listitem, null);
	                }
	                Test test = tests.get(position);
	                if (test != null) {
	            		// The id "DemoTest1" uses an icon bundled with this app. Any other test
	            		// shows the launcher icon of the package named by its first
	            		// "com.draritix.test.packagename" metadata value.
	            		if (test.id.equals("DemoTest1")) {
	            			((ImageView)v.findViewById(R.id.testselector_listitem_icon)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.demotest1_icon));
	            		} else {
		            		// The NameNotFoundException is caught, so a missing package leaves the
		            		// icon as it was and the rest of the row is still filled.
		            		try {
		            			((ImageView)v.findViewById(R.id.testselector_listitem_icon)).setImageDrawable(getContext().getPackageManager().getPackageInfo(test.getMetadata(Test.EXTRA_PACKAGENAME)[0], 0).applicationInfo.loadIcon(getContext().getPackageManager()));
		            		} catch (PackageManager.NameNotFoundException e) {
	            				//TODO: Test package is not installed error
		    				}
	            		}
	            		((TextView)v.findViewById(R.id.testselector_listitem_title)).setText(test.title);
	                    // An empty metadata array gives an empty description instead of indexing
	                    // past the end.
	                    String[] description = test.getMetadata("description");
	                    ((TextView)v.findViewById(R.id.testselector_listitem_description)).setText(description.length > 0 ? description[0] : "");
	            		View vf = v.findViewById(R.id.testselector_listitem_continue);
	            		// The continue button is wired to the first attempt whose test is not
	            		// finished, and its tag is that attempt's Integer id, which
	            		// continueOnClick casts back. If every attempt is finished, or there are
	            		// none, the button is hidden.
	            		TestInstance instances[] = TestInstance.getInstances(test.id, true, false);
	            		boolean gotit = false;
	            		for (int i=0;i<instances.length;i++) {
		            		if (!instances[i].getTest().isFinished) {
		            			//Continue button
		                        vf.setOnClickListener(continueOnClick);
		                        vf.setTag(instances[i].getId());
		                        gotit = true;
		                        break;
		            		}
	            		}
	            		// Visibility is set in both branches because a recycled row may have been
	            		// hidden or shown for another test.
	            		if (!gotit) vf.setVisibility(View.GONE);
	            		else vf.setVisibility(View.VISIBLE);
	                    //Details button
	                    vf = v.findViewById(R.id.testselector_listitem_details);
	                    vf.setOnClickListener(detailsOnClick);
	                    // The details, history and take buttons carry the String test id, which
	                    // their listeners cast from the tag.
	                    vf.setTag(test.id);
	                    //History button
	                    vf = v.findViewById(R.id.testselector_listitem_history);
	                    vf.setOnClickListener(historyOnClick);
	                    vf.setTag(test.id);
	                    //Take test button
	                    vf = v.findViewById(R.id.testselector_listitem_take);
	                    vf.setOnClickListener(takeOnClick);
	                    vf.setTag(test.id);
	            		// The whole row is tagged and clicked like the details button, so a tap
	            		// anywhere outside the buttons opens the details.
	            		v.setTag(test.id);
	                    v.setOnClickListener(detailsOnClick);
						v.setBackgroundResource(android.R.drawable.list_selector_background);
	                }
	                return v;
	        }
	}

	/**
	 * A new testselector_listitem view is inflated on every call and convertView is ignored. Only
	 * the title is set, and the row is tagged "section"; a null entry gives an untitled row with
	 * no tag.
	 */
	public static class TestSectionAdapter extends ArrayAdapter<TestSection> {
	        private ArrayList<TestSection> sections;

	        public TestSectionAdapter(Context context, int textViewResourceId, ArrayList<TestSection> sections) {
	                super(context, textViewResourceId, sections);
	                this.sections = sections;
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = vi.inflate(R.layout.testselector_listitem, null);
	                TestSection section = sections.get(position);
	                if (section != null) {
	                	TextView tv = (TextView)v.findViewById(R.id.testselector_listitem_title);
	                	tv.setText(section.title);
	                	v.setTag("section");
	                }
	                return v;
	        }
    }

	/**
	 * This mirrors TestSectionAdapter: a new view on each call, only the question title is set,
	 * and the row is tagged "question" when the entry is not null.
	 */
	public static class TestQuestionAdapter extends ArrayAdapter<TestQuestion> {
	        private ArrayList<TestQuestion> questions;

	        public TestQuestionAdapter(Context context, int textViewResourceId, ArrayList<TestQuestion> questions) {
	                super(context, textViewResourceId, questions);
	                this.questions = questions;
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = vi.inflate(R.layout.testselector_listitem, null);
	                TestQuestion question = questions.get(position);
	                if (question != null) {
	                	TextView tv = (TextView)v.findViewById(R.id.testselector_listitem_title);
	                	tv.setText(question.title);
	                	v.setTag("question");
	                }
	                return v;
	        }
    }

	/**
	 * The view is built in code: one vertical LinearLayout holding one RadioGroup per option
	 * group, with one RadioButton per option. A null answer makes getView return null.
	 */
	public static class TestAnswerAdapter extends ArrayAdapter<TestAnswer> {
		private ArrayList<TestAnswer> answers;
		
		public TestAnswerAdapter(Context context, int textViewResourceId, ArrayList<TestAnswer> answers) {
		        super(context, textViewResourceId, answers);
		        this.answers = answers;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		        TestAnswer answer = answers.get(position);
		        if (answer != null) {
		        	LinearLayout layout = new LinearLayout(this.getContext());
		        	layout.setOrientation(LinearLayout.VERTICAL);
		        	for (TestAnswerOptionGroup og : answer.optionGroups) {
		        		RadioGroup rg = new RadioGroup(this.getContext());
		        		for (TestAnswerOption o : og.options) {
		        			RadioButton rb = new RadioButton(this.getContext());
		        			// The button id is the option id parsed as an int, plus 7777777. For
		        			// example, an option id "3" gives 7777780. A non-numeric option id
		        			// makes Integer.parseInt throw NumberFormatException.
		        			rb.setId(7777777 + Integer.parseInt(o.id));
		        			rb.setText(o.content.getXml());
		        			// Options already marked chosen start checked, so a saved answer shows
		        			// again when the view is rebuilt.
		        			if (o.isChosen) rb.setChecked(true); 
		        			rg.addView(rb);
		        		}
		        		layout.addView(rg);
		        	}
		        	layout.setTag("answer");
		            return layout;
		        }
		        return null;
		}
	}

	/**
	 * The attempts array is kept only by the superclass, so rows are read through getItem.
	 */
	public static class TestInstanceAdapter extends ArrayAdapter<TestInstance> {

        public TestInstanceAdapter(Context context, int textViewResourceId, TestInstance[] instances) {
                super(context, textViewResourceId, instances);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.testinstance_item, null);
                }
                TestInstance instance = getItem(position);
                if (instance != null) {
					TextView tv = (TextView) v.findViewById(R.id.testinstance_title);
					// An attempt with no test only sets the title to the "no details" text. The
					// date, status and tag are left as they were.
					if (instance.getTest() != null) {
						tv.setText(instance.getTest().title);
			        	tv = (TextView) v.findViewById(R.id.testinstance_date);
			        	tv.setText(instance.getDate().toLocaleString());
		                tv = (TextView)v.findViewById(R.id.testinstance_status);
		                String[] scores = instance.getTest().getMetadata("score");
		                String[] worths = instance.getTest().getMetadata("finalWorth");
		                // A finished test shows the "complete" text. When both score and
		                // finalWorth metadata exist, it adds " ( … )" with "%(s)s" in the score
		                // template replaced by the first score and "%(w)s" by the first worth. For
		                // example, score "8" and worth "10" put 8 and 10 into the template. An
		                // unfinished test shows the "in progress" text.
		                tv.setText((instance.getTest().isFinished ? 
		                				getContext().getResources().getText(R.string.testrenderer_complete) + 
		                					(scores.length > 0 && worths.length > 0 ? " ( " + getContext().getResources().getText(R.string.testrenderer_scoreoutof).toString().replace("%(s)s", scores[0]).replace("%(w)s", worths[0]) + " )" : "") : 
			                			getContext().getResources().getText(R.string.testrenderer_inprogress)));
		                // The status colour follows the same finished flag: finished tests use the
		                // answered colour and others use the unanswered colour.
		                tv.setTextColor(getContext().getResources().getColor(instance.getTest().isFinished ? R.color.test_answered : R.color.test_unanswered));
	                	v.setTag("instance");
					} else {
						tv.setText(R.string.testrenderer_notestdetails);
					}
                }
                return v;
        }
        
        /**
         * The item id is the attempt id, so a list item-click callback receives the attempt id
         * directly as its id argument.
         */
        @Override
        public long getItemId(int position) {
                return this.getItem(position).getId();
        }
    }
}
