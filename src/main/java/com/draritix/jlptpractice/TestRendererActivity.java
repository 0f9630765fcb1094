/*
 * Renders one practice test on Android, from a title page with info and history tabs through an
 * overview, section screens and question screens, where answers are picked with radio buttons,
 * checkboxes or by dragging options into blanks. The test arrives either by id, through an ordered
 * broadcast whose result carries XML for TestReader, or from a stored TestInstance; both loaders
 * run on worker threads and ask the UI thread to draw through handler messages. Location is kept
 * in shared fields (testSectionId, testQuestionId, currentView and the cached section or question
 * objects); every navigation listener rewrites those fields and then calls render(), which picks
 * the layout from them. Choosing an answer flips isChosen on the model's options and marks the
 * instance unpersisted, and onPause saves it and records its id in shared preferences so an
 * unfinished test can be resumed.
 */
package com.draritix.jlptpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.draritix.test.Test;
import com.draritix.test.TestAnswerOption;
import com.draritix.test.TestAnswerOptionGroup;
import com.draritix.test.TestInstruction;
import com.draritix.test.TestQuestion;
import com.draritix.test.TestReader;
import com.draritix.test.TestSection;
import com.draritix.utils.AndroidUtils;
import com.draritix.utils.AndroidUtils.DragMovementMethod;
import com.draritix.utils.AndroidUtils.DragSpannable;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields are written both by listeners on the UI thread and by the loader threads in loadTest and
 * loadTestInstance; drawing only happens from render(), which those threads reach through the
 * handler.
 */
public class TestRendererActivity extends Activity {

	/**
	 * Boolean extra; when true, a test loaded by id gets a fresh TestInstance at once and opens on
	 * the overview instead of the title page.
	 */
	public static final String EXTRA_TAKETEST = "TestRendererActivity.extra.taketest";
	/**
	 * Int extra naming the first screen, one of the EXTRA_VIEW_* values below; the same key stores
	 * currentView in the saved instance state.
	 */
	public static final String EXTRA_VIEW = "TestRendererActivity.extra.view";
	
	/**
	 * Values of currentView. TITLEPAGE and HISTORY are the two tabs of the title page (tab 0 and
	 * tab 1) and need no instance; OVERVIEW, SECTION and QUESTION are drawn only while a
	 * TestInstance is loaded.
	 */
	public static final int EXTRA_VIEW_TITLEPAGE = 1;
	public static final int EXTRA_VIEW_HISTORY = 2;
	public static final int EXTRA_VIEW_OVERVIEW = 3;
	public static final int EXTRA_VIEW_SECTION = 4;
	public static final int EXTRA_VIEW_QUESTION = 5;
	
	/**
	 * Item ids, added in this order with non-decreasing order values, so onPrepareOptionsMenu can
	 * reach each item by position with getItem(id).
	 */
	private static final int MENU_QUIT = 0;
	private static final int MENU_OVERVIEW = 1;
	private static final int MENU_CONTINUE = 2;
	private static final int MENU_INSTRUCTIONS = 3;
	private static final int MENU_PARENTOBJECT = 4;
	private static final int MENU_DELETE = 5;
	private static final int MENU_FINISH = 6;
	
	/**
	 * What-codes posted to handler by worker threads, so that dialogs and render() run on the UI
	 * thread.
	 */
	private static final int MESSAGE_LOADTESTINSTANCEERROR = 1;
	private static final int MESSAGE_RENDER = 2;
	private static final int MESSAGE_LOADTESTERROR = 3;
	private static final int MESSAGE_SAVETESTERROR = 4;
	
	/**
	 * Ids for showDialog; onCreateDialog builds each one. The instructions and parent-object
	 * dialogs are removed on close so they are rebuilt for the current location next time.
	 */
	private static final int DIALOG_LOADTESTINSTANCEERROR = 2;
	private static final int DIALOG_STARTEDINCORRECTLY = 3;
	private static final int DIALOG_LOADTESTERROR = 4;
	private static final int DIALOG_SAVETESTERROR = 6;
	private static final int DIALOG_SAVEANDMENU = 7;
	private static final int DIALOG_PARENTOBJECT = 8;
	private static final int DIALOG_FINISHTEST = 9;
	private static final int DIALOG_INSTRUCTIONS = 10;
	private static final int DIALOG_EXPLAIN_OVERVIEW = 11;
	private static final int DIALOG_EXPLAIN_TYPE_SPANNEDMULTIPLECHOICE = 12;
	
	/**
	 * Test to fetch through loadTest when no instance id was given.
	 */
	private String testId = null;
	/**
	 * Current section on the section screen; render() checks it before testQuestionId, so it must
	 * be null whenever a question is to be shown.
	 */
	private String testSectionId = null;
	/**
	 * Location saved by the "current status" menu item; continueOnClick and MENU_CONTINUE restore
	 * it while previousView is not -1.
	 */
	private String previousTestSectionId = null;
	private String testQuestionId = null;
	private String previousTestQuestionId = null;
	/**
	 * One of EXTRA_VIEW_*; render() only consults it when neither id above is set.
	 */
	private int currentView = 0;
	/**
	 * -1 means there is no saved location to go back to.
	 */
	private int previousView = -1;
	/**
	 * -1 means no stored instance; any other value makes onResume call loadTestInstance.
	 */
	private int testInstanceId = -1;
	
	/**
	 * Null means the title page is shown; once set, the overview, section and question screens
	 * apply.
	 */
	private TestInstance testInstance = null;
	private Test test = null;
	/**
	 * Objects for testSectionId and testQuestionId; render() reloads the matching one from its id,
	 * while the navigation code reads their parent and sibling links.
	 */
	private TestSection currentTestSection = null;
	private TestQuestion currentTestQuestion = null;
	
	/**
	 * Checked first by continueOnClick to jump to the overview; render() resets it to false each
	 * time.
	 */
	private boolean justFinished = false;
	/**
	 * Worker started by renderQuestion that collapses the question content after a delay; render()
	 * and onPause interrupt it so it cannot act on a screen that has been replaced.
	 */
	private Thread thread = null;
	
	/**
	 * Copied from EXTRA_TAKETEST and read when loadTest finishes.
	 */
	private boolean takeTest = false;
	/**
	 * Cleared only when the user declines saving in DIALOG_SAVEANDMENU, so onPause then skips
	 * saving the instance that was just deleted.
	 */
	private boolean shouldSave = true;
	
    /**
     * Resets all state and reads the launch extras; nothing is loaded or drawn here, onResume does
     * that.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*  Initialize Variables  */
		this.shouldSave = true;
		this.testInstance = null;
		this.test = null;
		this.currentTestSection = null;
		this.currentTestQuestion = null;
		
		/*  Get Intent Extras  */
		Intent intent = this.getIntent();
		// The extras use the model class names as keys; onSaveInstanceState and loadTest's
		// broadcast use the same keys.
		this.testId = intent.getStringExtra(Test.EXTRA_ID);
		this.testSectionId = intent.getStringExtra(TestSection.EXTRA_ID);
		this.previousTestSectionId = null;
		this.testQuestionId = intent.getStringExtra(TestQuestion.EXTRA_ID);
		this.previousTestQuestionId = null;
		// Without the extra the title page is shown.
		this.currentView = intent.getIntExtra(TestRendererActivity.EXTRA_VIEW, EXTRA_VIEW_TITLEPAGE);
		this.previousView = -1;
		// If this is not -1, onResume loads the stored instance and testId is not used to fetch
		// the test.
		this.testInstanceId = intent.getIntExtra(TestInstance.EXTRA_ID, -1);
		this.takeTest = intent.getBooleanExtra(TestRendererActivity.EXTRA_TAKETEST, false);
		
		// Set before the first setContentView, which only happens in render(), so every ScrollView
		// in the inflated layouts becomes a NoScrollOnDragScrollView. An inflater accepts a
		// factory only once.
		LayoutInflater.from(this).setFactory(lif);
		
		this.justFinished = false;
		this.thread = null;
	}

	/**
	 * The analytics session is opened here and closed in onStop, so each visible period counts as
	 * one session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(true);
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Only ids and the view are saved, not the TestInstance or the previous* location; after
	 * recreation onResume reloads the instance or the test from these ids.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(Test.EXTRA_ID, this.testId);
		outState.putString(TestSection.EXTRA_ID, this.testSectionId);
		outState.putString(TestQuestion.EXTRA_ID, this.testQuestionId);
		outState.putInt(EXTRA_VIEW, this.currentView);
		outState.putInt(TestInstance.EXTRA_ID, this.testInstanceId);
	}
	
	/**
	 * Runs after onStart and before onResume, so the restored ids are what onResume loads from.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.testId = savedInstanceState.getString(Test.EXTRA_ID);
		this.testSectionId = savedInstanceState.getString(TestSection.EXTRA_ID);
		this.testQuestionId = savedInstanceState.getString(TestQuestion.EXTRA_ID);
		this.currentView = savedInstanceState.getInt(EXTRA_VIEW, EXTRA_VIEW_TITLEPAGE);
		this.testInstanceId = savedInstanceState.getInt(TestInstance.EXTRA_ID, -1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Interrupts the pending collapse thread, then saves the instance and updates the
	 * "currentTestInstance" preference that lets an unfinished test be resumed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (this.thread != null) {
			this.thread.interrupt();
		}
		
		// Skipped when no instance is open, no test is attached, or the user chose not to save; in
		// each of those cases the preference is removed.
		if (this.shouldSave && this.testInstance != null && this.testInstance.getTest() != null) {
			try {
				// Saved only when a change has cleared the persisted flag, which every answer
				// listener does.
				if (!this.testInstance.isPersisted()) {
					this.testInstance.save();
				}
				// A finished test is not offered for resuming, so its id is removed from the
				// preferences; an unfinished one has its id stored.
				if (this.testInstance.getTest().isFinished) {
					this.unpersistTestInstance();
				} else {
					this.persistTestInstance();
				}
			} catch (FileNotFoundException e) {
				// On a failed save the id is removed so a later start does not try to resume an
				// instance that may not be on disk.
				Log.e("JLPTPractice", "testInstance could not be saved. " + e.getMessage());
				this.unpersistTestInstance();
			}
		} else {
			this.unpersistTestInstance();
		}
	}

	/**
	 * Records the open instance as the one to resume; history deletion, MENU_DELETE and finishTest
	 * remove the key again. commit() writes synchronously.
	 */
	private void persistTestInstance() {
		if (this.testInstance == null || this.testInstance.getTest() == null) return;
		SharedPreferences preferences = this.getSharedPreferences("TestPreferences", Context.MODE_PRIVATE);
		preferences.edit().putInt("currentTestInstance", this.testInstance.getId()).commit();
	}
	/**
	 * Removes the resume pointer; removing an absent key changes nothing.
	 */
	private void unpersistTestInstance() {
		SharedPreferences preferences = this.getSharedPreferences("TestPreferences", Context.MODE_PRIVATE);
		preferences.edit().remove("currentTestInstance").commit();
	}

	/**
	 * Handles the hardware back key. Returns false after calling finish() on the title page or
	 * history, or when no instance exists, so onKeyDown passes the key on; otherwise it steps back
	 * one place in the test tree, or opens the save dialog, and returns true.
	 */
	private boolean back() {
		// Without an instance only the title page can be showing, so back leaves the activity.
		if (this.testInstance == null || this.currentView == TestRendererActivity.EXTRA_VIEW_HISTORY || this.currentView == TestRendererActivity.EXTRA_VIEW_TITLEPAGE) {
			this.finish();
			return false;
		} else if (this.currentView == TestRendererActivity.EXTRA_VIEW_OVERVIEW && !this.testInstance.isPersisted()) {
			// Leaving the overview of an unsaved instance asks whether to save; a saved one falls
			// through to the final else and finishes.
			this.showDialog(DIALOG_SAVEANDMENU);
		} else if (this.currentView == TestRendererActivity.EXTRA_VIEW_SECTION) {
			// With a previous sibling section, back lands on the deepest last question inside it
			// rather than on that section.
			TestSection ps = this.currentTestSection.getPreviousSection();
			if (ps != null) {
				// Only the section's questions are checked; a previous section with no questions,
				// even one with subsections, is shown itself.
				int size = ps.questions.size();
				TestQuestion pq = null;
				if (size > 0) {
					pq = ps.questions.get(size - 1);
				}
				if (pq != null) {
					// Walks down the last-child chain until a question with no children. Example:
					// the previous section holds Q1 and Q2, and Q2 holds Q2a with no children, so
					// the user lands on Q2a.
					while (pq != null) {
						String[] types = pq.getMetadata("questionType"); 
						// A spannedMultipleChoice question shows its children inline as blanks, so
						// the walk stops on it instead of entering them.
						if (types.length > 0 && types[0].equals("spannedMultipleChoice")) {
							this.testQuestionId = pq.id;
							this.currentTestQuestion = pq;
							this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
							this.testSectionId = null;
							this.currentTestSection = null;
							pq = null;
							// pq is null now, so the loop ends.
							continue;
						}
						size = pq.questions.size();
						if (size > 0) {
							pq = pq.questions.get(size - 1);
						} else {
							this.testQuestionId = pq.id;
							this.currentTestQuestion = pq;
							this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
							this.testSectionId = null;
							this.currentTestSection = null;
							pq = null;
						}
					}
				} else {
					this.testSectionId = ps.id;
					this.currentTestSection = ps;
				}
			} else if (this.currentTestSection.parentSection != null) {
				// No previous sibling: go up to the parent section, else to the parent question,
				// else to the overview at the top level.
				this.testSectionId = this.currentTestSection.parentSection.id;
				this.currentTestSection = this.currentTestSection.parentSection;
			} else if (this.currentTestSection.parentQuestion != null) {
				TestQuestion parentQuestion = this.currentTestSection.parentQuestion;
				this.testSectionId = null;
				this.currentTestSection = null;
				
				this.testQuestionId = parentQuestion.id;
				this.currentTestQuestion = parentQuestion;
				this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
			} else {
				this.testSectionId = null;
				this.currentTestSection = null;
				this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
			}
			// render() rebuilds the screen from the ids set above and reloads the cached object
			// from them.
			this.render();
		} else if (this.currentView == TestRendererActivity.EXTRA_VIEW_QUESTION) {
			// Same walk for a question: the previous sibling's last-descendant question, stopping
			// at spannedMultipleChoice questions. currentView stays QUESTION throughout.
			TestQuestion ps = this.currentTestQuestion.getPreviousQuestion();
			if (ps != null) {
				while (ps != null) {
					String[] types = ps.getMetadata("questionType"); 
					if (types.length > 0 && types[0].equals("spannedMultipleChoice")) {
						this.testQuestionId = ps.id;
						this.currentTestQuestion = ps;
						ps = null;
						continue;
					}
					// Only child questions are followed; a question whose children are sections is
					// shown itself.
					int size = ps.questions.size();
					if (size > 0) {
						ps = ps.questions.get(size - 1);
					} else {
						this.testQuestionId = ps.id;
						this.currentTestQuestion = ps;
						ps = null;
					}
				}
			} else if (this.currentTestQuestion.parentSection != null) {
				// At the first question of a section, back shows that section.
				this.testSectionId = this.currentTestQuestion.parentSection.id;
				this.currentTestSection = this.currentTestQuestion.parentSection;
				
				this.testQuestionId = null;
				this.currentTestQuestion = null;
				this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
			} else if (this.currentTestQuestion.parentQuestion != null) {
				// Both id and object move to the parent question; currentView stays QUESTION.
				this.testQuestionId = this.currentTestQuestion.parentQuestion.id;
				this.currentTestQuestion = this.currentTestQuestion.parentQuestion;
			} else {
				this.testQuestionId = null;
				this.currentTestQuestion = null;
				this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
			}
			this.render();
		} else {
			// Reached on a saved overview or any other view, so back leaves the activity.
			this.finish();
		}
		// Tells onKeyDown the key was consumed.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When back() returns false it has already called finish(); the key then goes on to
			// the default handling.
			if (this.back()) return true;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on first start, after restoration and on every return from another screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// An instance survives a pause inside the same activity object, so only a redraw is
		// needed. On the title page testInstance is null, so each resume fetches the test again.
		if (this.testInstance != null) {
			this.render();
		} else if (this.testInstanceId != -1) {
			this.loadTestInstance(this.testInstanceId);
		} else if (this.testId != null && this.testId.trim().length() > 0) {
			// A blank or whitespace-only id counts as missing and leads to
			// DIALOG_STARTEDINCORRECTLY.
			this.loadTest(this.testId);
		} else {
			this.showDialog(DIALOG_STARTEDINCORRECTLY);
		}
	}

	/**
	 * Adds a status row for the section to the layout, then walks
	 * its subsections and questions.
	 */
	private void walkTestSection(TestSection section, LinearLayout layout, LayoutInflater li, OnClickListener onClick) {

		// Each row is a fresh inflate with no parent, added below; the left TextView carries the
		// section id in its tag for onCurrentStatusClick.
		LinearLayout ll = (LinearLayout)li.inflate(R.layout.testrenderer_status_section, null);
		TextView t = (TextView)ll.findViewById(R.id.leftright_left);
		t.setTag(section.id);
		t.setText(section.title);
		TextView t1 = (TextView)ll.findViewById(R.id.leftright_right);
		// After finishing, rows show score against worth; before that, only whether the section is
		// complete.
		if (this.test.isFinished) {
			// Prints at most one decimal: 3.0 gives "3", 2.5 gives "2.5", and 2.25 rounds
			// half-even to "2.2".
			DecimalFormat df = new DecimalFormat("0.#");
			double score = section.calculateScore();
			double worth = section.calculateWorth();
			// Only full marks (a ratio of at least 1) get the correct colour; with worth 0 and
			// score 0 the ratio is NaN, which falls to the unanswered colour.
			double percent = score / worth;
			// The resource string holds %(s)s and %(w)s placeholders; score 3 and worth 4 put "3"
			// and "4" in their places.
			t1.setText(this.getResources().getText(R.string.testrenderer_scoreoutof).toString().replace("%(s)s", df.format(score)).replace("%(w)s", df.format(worth)));
			t1.setTextColor((percent >= 1) ? this.getResources().getColor(R.color.test_correct) : this.getResources().getColor(R.color.test_unanswered));
		} else {
			t1.setText((section.isComplete())?R.string.testrenderer_complete:R.string.testrenderer_inprogress);
			t1.setTextColor((section.isComplete())?this.getResources().getColor(R.color.test_correct):this.getResources().getColor(R.color.test_unanswered));
		}
		// Tag 1 marks a section row; onCurrentStatusClick switches on this Integer tag.
		ll.setTag(1);
		ll.setFocusable(true);
		ll.setOnClickListener(onClick);
		layout.addView(ll);
		
		
		// Depth first with subsections before questions, so the overview lists the whole tree as
		// one flat column in that order.
		for (TestSection s : section.sections) {
			walkTestSection(s, layout, li, onClick);
		}
		for (TestQuestion q : section.questions) {
			walkTestQuestion(q, layout, li, onClick);
		}
		
	}
	
	/**
	 * Question-row counterpart of walkTestSection; its rows are tagged 2.
	 */
	private void walkTestQuestion(TestQuestion question, LinearLayout layout, LayoutInflater li, OnClickListener onClick) {
		
		// A question with an answer is answered directly; one without is a container of further
		// sections or questions.
		boolean isAnswer = (question.answer != null)?true:false;
		
		LinearLayout ll = (LinearLayout)li.inflate(isAnswer?R.layout.testrenderer_status_answer:R.layout.testrenderer_status_question, null);
		TextView t = (TextView)ll.findViewById(R.id.leftright_left);
		t.setTag(question.id);
		// Answer rows prefer the answer's own title when it is non-empty.
		t.setText(isAnswer?(question.answer.title.length()!=0?question.answer.title:question.title):question.title);
		TextView t1 = (TextView)ll.findViewById(R.id.leftright_right);
		if (this.test.isFinished) {
			DecimalFormat df = new DecimalFormat("0.#");
			double score = question.calculateScore(true);
			double worth = question.calculateWorth(true);
			double percent = score / worth;
			// Answered items show correct when they score at least 1, otherwise incorrect;
			// containers show "score out of worth" as sections do.
			t1.setText(isAnswer?(score>=1?this.getResources().getText(R.string.testrenderer_correct):this.getResources().getText(R.string.testrenderer_incorrect)):this.getResources().getText(R.string.testrenderer_scoreoutof).toString().replace("%(s)s", df.format(score)).replace("%(w)s", df.format(worth)));
			// Three colours: nothing scored, full marks, and partial credit. Example: score 1 of
			// worth 3 gives about 0.33 and the unanswered colour.
			if (percent <= 0) {
				t1.setTextColor(this.getResources().getColor(R.color.test_incorrect));
			} else if (percent >= 1) {
				t1.setTextColor(this.getResources().getColor(R.color.test_correct));
			} else {
				t1.setTextColor(this.getResources().getColor(R.color.test_unanswered));
			}
		} else {
			// Answers read answered or not answered; containers read complete or in progress.
			t1.setText((question.isComplete())?(question.answer!=null)?R.string.testrenderer_answered:R.string.testrenderer_complete:(question.answer!=null)?R.string.testrenderer_notanswered:R.string.testrenderer_inprogress);
			t1.setTextColor((question.isComplete())?this.getResources().getColor(R.color.test_correct):this.getResources().getColor(R.color.test_unanswered));
		}
		ll.setTag(2);
		ll.setFocusable(true);
		ll.setOnClickListener(onClick);
		layout.addView(ll);
		
		// Children of a spannedMultipleChoice question are its blanks and are not listed
		// separately.
		String[] questionTypes = question.getMetadata("questionType");
		if (questionTypes.length != 0 && questionTypes[0].equals("spannedMultipleChoice")) {
			return;
		}
		
		for (TestSection s : question.sections) {
			walkTestSection(s, layout, li, onClick);
		}
		for (TestQuestion q : question.questions) {
			walkTestQuestion(q, layout, li, onClick);
		}
		
	}

	/**
	 * Draws the screen chosen by the state fields. Every branch except a tab switch calls
	 * setContentView, so dynamic views from the previous screen are discarded.
	 */
	private void render() {
		
		// A pending auto-collapse from the previous question must not fire on the new screen.
		if (this.thread != null) {
			this.thread.interrupt();
		}
		
		this.justFinished = false;
		// If there isn't a testInstance, show tabs
		// Either the EXTRA_VIEW_TITLEPAGE or the EXTRA_VIEW_HISTORY
		TabHost tabHost = (TabHost)this.findViewById(android.R.id.tabhost);
		// The tab host is found only while the title page is the current content, so it is
		// inflated and its tabs added once, then reused.
		if (this.testInstance == null) {
			
			if (tabHost == null) {
				this.setContentView(R.layout.test_titlepage);
				this.renderTitlepage();
				tabHost = (TabHost)this.findViewById(android.R.id.tabhost);
			}
			// setCurrentTab fires tabChanged, which sets currentView and calls render() again;
			// that second pass finds the tab already selected and fills it. Example: HISTORY
			// requested while tab 0 shows calls setCurrentTab(1), and renderHistory runs on the
			// second pass.
			if (this.currentView == TestRendererActivity.EXTRA_VIEW_HISTORY) {
				if (tabHost.getCurrentTab() != 1) {
					tabHost.setCurrentTab(1);
				} else {
					this.renderHistory();
				}
			} else {
				if (tabHost.getCurrentTab() != 0) {
					tabHost.setCurrentTab(0);
				} else {
					this.renderInfo();
				}
			}
			
		} else {
			
			// The section id wins over the question id, so navigation code clears one whenever it
			// sets the other.
			if (this.testSectionId != null) {
				this.setContentView(R.layout.test_section);
				this.currentTestSection = this.test.getSection(this.testSectionId);
				this.currentTestQuestion = null;
				this.renderSection();				
			} else if (this.testQuestionId != null) {
				this.setContentView(R.layout.test_question);
				this.currentTestSection = null;
				this.currentTestQuestion = this.test.getQuestion(this.testQuestionId);
				this.renderQuestion();
			} else if (this.currentView == TestRendererActivity.EXTRA_VIEW_TITLEPAGE || this.currentView == TestRendererActivity.EXTRA_VIEW_HISTORY) {
				// The title page and history can also be reached while an instance exists; the
				// tabs then behave as in the branch above.
				if (tabHost == null) {
					this.setContentView(R.layout.test_titlepage);
					this.renderTitlepage();
					tabHost = (TabHost)this.findViewById(android.R.id.tabhost);
				}
				if (this.currentView == TestRendererActivity.EXTRA_VIEW_TITLEPAGE) {
					if (tabHost.getCurrentTab() != 0) {
						tabHost.setCurrentTab(0);
					} else {
						this.renderInfo();
					}
				} else {
					if (tabHost.getCurrentTab() != 1) {
						tabHost.setCurrentTab(1);
					} else {
						this.renderHistory();
					}
				}
			} else if (this.currentView == TestRendererActivity.EXTRA_VIEW_OVERVIEW) {
				// With both ids null and currentView SECTION or QUESTION no branch matches and the
				// screen is left as it is.
				this.setContentView(R.layout.test_overview);
				this.renderOverview();
			}
			
		}
		
	}

	/**
	 * Click handler for overview rows built by walkTestSection and walkTestQuestion: the row tag
	 * gives the kind, the left TextView's tag the id. Resetting previousView drops any location
	 * saved by the status menu item, so continue no longer returns there.
	 */
	private OnClickListener onCurrentStatusClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch((Integer)v.getTag()) {
			case 1:
				TestRendererActivity.this.testSectionId = (String)v.findViewById(R.id.leftright_left).getTag();
				TestRendererActivity.this.testQuestionId = null;
				TestRendererActivity.this.currentTestSection = TestRendererActivity.this.test.getSection(TestRendererActivity.this.testSectionId);
				TestRendererActivity.this.currentTestQuestion = null;
				TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
				TestRendererActivity.this.previousTestQuestionId = null;
				TestRendererActivity.this.previousTestSectionId = null;
				TestRendererActivity.this.previousView = -1;
				TestRendererActivity.this.render();
				break;
			case 2:
				TestRendererActivity.this.testSectionId = null;
				TestRendererActivity.this.testQuestionId = (String)v.findViewById(R.id.leftright_left).getTag();
				TestRendererActivity.this.currentTestSection = null;
				TestRendererActivity.this.currentTestQuestion = TestRendererActivity.this.test.getQuestion(TestRendererActivity.this.testQuestionId);
				TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
				TestRendererActivity.this.previousTestQuestionId = null;
				TestRendererActivity.this.previousTestSectionId = null;
				TestRendererActivity.this.previousView = -1;
				TestRendererActivity.this.render();
				break;
			}
		}
	};
	
	/**
	 * Maps the selected tab index to currentView and redraws; this is also how render() fills a
	 * tab it has just switched to.
	 */
	private OnTabChangeListener tabChanged = new OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			TabHost tabHost = (TabHost)TestRendererActivity.this.findViewById(android.R.id.tabhost);
			int id = tabHost.getCurrentTab();
			if (id == 0) {
				TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_TITLEPAGE;
			} else if (id == 1) {
				TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_HISTORY;
			}
			TestRendererActivity.this.render();
		}
	};
	
	/**
	 * Long-press menu on history rows with a single delete item; the adapter item id is taken as
	 * the TestInstance id.
	 */
	private View.OnCreateContextMenuListener historyContextListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			final int id = (int)info.id;
			MenuItem item = menu.add(0, 0, 0, R.string.delete);
			item.setIcon(android.R.drawable.ic_menu_delete);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					TestInstance.delete(id);
					SharedPreferences preferences = TestRendererActivity.this.getSharedPreferences("TestPreferences", Context.MODE_PRIVATE);
					// If the deleted instance is the one marked for resuming, the marker is
					// removed so it is not reopened.
					int pid = preferences.getInt("currentTestInstance", -1);
					if (pid == id) {
						preferences.edit().remove("currentTestInstance").commit();
					}
					// Rebuilds the list adapter from storage so the deleted row disappears.
					TestRendererActivity.this.renderHistory();
					return true;
				}
			});
		}
	};
	
	/**
	 * Rows from createSectionListItem carry the section id as the view's own tag.
	 */
	private OnClickListener sectionslistOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TestRendererActivity.this.testSectionId = (String)v.getTag();
			TestRendererActivity.this.testQuestionId = null;
			TestRendererActivity.this.currentTestSection = TestRendererActivity.this.test.getSection(TestRendererActivity.this.testSectionId);
			TestRendererActivity.this.currentTestQuestion = null;
			TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
			TestRendererActivity.this.previousView = -1;
			TestRendererActivity.this.previousTestSectionId = null;
			TestRendererActivity.this.previousTestQuestionId = null;
			TestRendererActivity.this.render();
		}
	};
	/**
	 * Rows from createQuestionListItem carry the question id the same way.
	 */
	private OnClickListener questionslistOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TestRendererActivity.this.testSectionId = null;
			TestRendererActivity.this.testQuestionId = (String)v.getTag();
			TestRendererActivity.this.currentTestSection = null;
			TestRendererActivity.this.currentTestQuestion = TestRendererActivity.this.test.getQuestion(TestRendererActivity.this.testQuestionId);
			TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
			TestRendererActivity.this.previousView = -1;
			TestRendererActivity.this.previousTestSectionId = null;
			TestRendererActivity.this.previousTestQuestionId = null;
			TestRendererActivity.this.render();
		}
	};
	
	/**
	 * Collapses or expands the question content with a 300 ms slide and a 180 degree turn of the
	 * toggle icon. The container's tag holds whether it is shown (renderQuestion sets true); the
	 * icon's tag keeps the height measured at collapse so expanding can restore it. The clicked
	 * view is not used, which lets the auto-collapse thread pass null.
	 */
	private OnClickListener toggleContentOnClick = new OnClickListener() {
		public void onClick(View v) {
			final ImageView ib = (ImageView)TestRendererActivity.this.findViewById(R.id.testrenderer_togglecontent);
			LinearLayout ll = null;
			((View)ib.getParent()).bringToFront();
			ll = (LinearLayout)TestRendererActivity.this.findViewById(R.id.testrenderer_animcontainer);
			// Read before any change; on collapse this is the full height the icon's tag will
			// keep.
			final int tvHeight = ll.getHeight();
			final LinearLayout ll2 = ll;
			Boolean isShown = (Boolean)ll.getTag();
			if(isShown) {
				// Pivot at the icon's centre; setFillAfter keeps the icon turned after the
				// animation ends.
				Animation rotation = new RotateAnimation(0, 180, ib.getWidth()/2, ib.getHeight()/2);
				rotation.setDuration(300);
				rotation.setFillAfter(true);
				ib.startAnimation(rotation);
				// Slides up by the full height. Example: a 240 px container moves from 0 to -240.
				Animation translation = new TranslateAnimation(0, 0, 0, -tvHeight);
				translation.setDuration(300);
				// The layout change waits for the slide to end: height 0 then moves the siblings
				// below up for good, and every child is re-laid out so nothing stays offset.
				translation.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						ib.setTag(tvHeight);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll2.getLayoutParams();
						lp.height = 0;
						ll2.setLayoutParams(lp);
						ll2.requestLayout();
						RelativeLayout rl = (RelativeLayout)ll2.getParent();
						rl.requestLayout();
						for (int i = 0; i < rl.getChildCount(); i++) {
							rl.getChildAt(i).requestLayout();
						}
					}
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
				});
				ll.startAnimation(translation);
				// Updated at once, so a second tap during the animation takes the expand path.
				ll.setTag(false);
				RelativeLayout rl = (RelativeLayout)ll.getParent();
				View v1 = null;
				boolean hasit = false;
				// Siblings after the container in child order, apart from the toggle's own parent,
				// get the same slide so they move up with it.
				for (int i = 0; i < rl.getChildCount(); i++) {
					v1 = rl.getChildAt(i);
					if (v1 == ll) {
						hasit = true;
						continue;
					}
					if (hasit && v1 != ib.getParent()) {
						v1.startAnimation(translation);
					}
				}
			} else {
				// Expanding reverses the order: the height comes back first, then the slide runs
				// from -height to 0. It relies on the icon tag set by an earlier collapse; since
				// renderQuestion starts each screen shown, the first tap always collapses.
				Animation rotation = new RotateAnimation(180, 0, ib.getWidth()/2, ib.getHeight()/2);
				rotation.setDuration(300);
				rotation.setFillAfter(true);
				ib.startAnimation(rotation);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll.getLayoutParams();
				lp.height = (Integer)ib.getTag();
				ll.setLayoutParams(lp);
				ll.requestLayout();
				RelativeLayout rl = (RelativeLayout)ll.getParent();
				rl.requestLayout();
				for (int i = 0; i < rl.getChildCount(); i++) {
					rl.getChildAt(i).requestLayout();
				}
				Animation translation = new TranslateAnimation(0, 0, -(Integer)ib.getTag(), 0);
				translation.setDuration(300);
				ll.startAnimation(translation);
				ll.setTag(true);
				View v1 = null;
				boolean hasit = false;
				for (int i = 0; i < rl.getChildCount(); i++) {
					v1 = rl.getChildAt(i);
					if (v1 == ll) {
						hasit = true;
						continue;
					}
					if (hasit && v1 != ib.getParent()) {
						v1.startAnimation(translation);
					}
				}
			}
		}
	};
	
	/**
	 * Finds <u>...</u> markup with the shortest match, the inner text in group 1.
	 */
	private Pattern underlinePattern = Pattern.compile("<u>(.*?)</u>");
	/**
	 * Finds a percent sign followed by text in parentheses, accepting ASCII or full-width forms of
	 * each sign; group 1 is the text inside.
	 */
	private Pattern percentUnderlinePattern = Pattern.compile("(?:%|％)(?:\\(|（)(.*?)(?:\\)|）)");
	/**
	 * Literal <blank> marker, replaced by the blank gap.
	 */
	private Pattern blankTagPattern = Pattern.compile("<blank>");
	
	/**
	 * Eight non-breaking spaces: the gap drawn for an empty blank and what a blank falls back to
	 * when its answer is dragged out. Being non-breaking, the gap is not split or collapsed by
	 * line wrapping.
	 */
	private static final String blank = "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
	
    /**
     * Replaces every ScrollView tag during inflation with NoScrollOnDragScrollView; returning null
     * for other tags makes the inflater create them as usual.
     */
    private LayoutInflater.Factory lif = new LayoutInflater.Factory() {
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if (name.equals("ScrollView")) {
					return new NoScrollOnDragScrollView(context, attrs);
				}
				return null;
			}
		};
    
    /**
     * ScrollView that ignores touch while a drag started by DragMovementMethod is running or about
     * to start, so the finger moves the dragged option instead of the page. onDrag scrolls it
     * explicitly near the screen edges.
     */
    private class NoScrollOnDragScrollView extends ScrollView {
		public NoScrollOnDragScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Returning false here and in onInterceptTouchEvent leaves the events to the child
			// TextView that owns the drag.
			if (DragMovementMethod.isDragging() || DragMovementMethod.isPreparingDrag()) {
				return false;
			} else {
				return super.onTouchEvent(ev);
			}
		}
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (DragMovementMethod.isDragging() || DragMovementMethod.isPreparingDrag()) {
				return false;
			} else {
				return super.onInterceptTouchEvent(ev);
			}
		}
    }
    
    /**
     * Floating copy of the dragged text in its own window: created in onDragStart, moved in
     * onDrag, removed and set to null in onDragEnd. The drop listeners check for null before
     * recolouring.
     */
    private TextView dragger;
    private WindowManager.LayoutParams draggerLayoutParams;
    /**
     * Rotating ring under the finger, in a second window with the same lifetime as dragger.
     */
    private FingerMarker fingerMarker;
    private WindowManager.LayoutParams fingerPointerLayoutParams;
    
    /**
     * Drag callbacks used both for option tiles and for filled blanks; a filled blank is told
     * apart by the underline spans in its text, which option tiles lack.
     */
    private AndroidUtils.OnDragListener spannedMultiOnDrag = new AndroidUtils.OnDragListener() {
		@Override
		public boolean onDrag(View view, Spannable text, DragSpannable span, MotionEvent me) {
			
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = TestRendererActivity.this.getWindowManager();
			Display d = wm.getDefaultDisplay();
			d.getMetrics(dm);
			// Converts the dp offsets below into pixels.
			float scale = dm.density;
			
			float x = me.getRawX();
			float y = me.getRawY();
			
			// Raw screen coordinates are used, and half the display width is subtracted from x.
			// Example: density 1.5, width 480, raw x 300 and raw y 400 give x = 300 - 240 + 108 =
			// 168 and y = 400 - 135 = 265.
			TestRendererActivity.this.draggerLayoutParams.x = (int)(x-(d.getWidth()/2.0F)+72*scale);
			TestRendererActivity.this.draggerLayoutParams.y = (int)(y-90*scale);
			wm.updateViewLayout(TestRendererActivity.this.dragger, TestRendererActivity.this.draggerLayoutParams);
			
			// The marker takes the same centred x; its vertical offset of 70 is in raw pixels.
			TestRendererActivity.this.fingerPointerLayoutParams.x = (int)(x-(d.getWidth()/2.0F));
			TestRendererActivity.this.fingerPointerLayoutParams.y = (int)(y-(70));
			wm.updateViewLayout(TestRendererActivity.this.fingerMarker, TestRendererActivity.this.fingerPointerLayoutParams);
			
			// Within 80 dp of the top or bottom edge the page scrolls by 20 px on every move event
			// and the overlays turn red; this is how long content is reached mid-drag while the
			// scroll view ignores touch.
			if (y < 80*scale) {
				int color = TestRendererActivity.this.getResources().getColor(R.color.test_incorrect);
				TestRendererActivity.this.dragger.setTextColor(color);
				TestRendererActivity.this.fingerMarker.setColor(color);
				TestRendererActivity.this.findViewById(R.id.testrenderer_scroller).scrollBy(0, -20);
			} else if (y > d.getHeight()-80*scale) {
				int color = TestRendererActivity.this.getResources().getColor(R.color.test_incorrect);
				TestRendererActivity.this.dragger.setTextColor(color);
				TestRendererActivity.this.fingerMarker.setColor(color);
				TestRendererActivity.this.findViewById(R.id.testrenderer_scroller).scrollBy(0, 20);
			}
			
			// Returning true keeps the drag going.
			return true;
		}

		// Called when the drag finishes, whether or not it landed on a blank.
		@Override
		public void onDragEnd(View view, Spannable text, DragSpannable span, MotionEvent me) {
			WindowManager wm = TestRendererActivity.this.getWindowManager();
			// Both overlays are removed so no window outlives the drag; FingerMarker stops its
			// timer when detached.
			wm.removeView(TestRendererActivity.this.dragger);
			wm.removeView(TestRendererActivity.this.fingerMarker);
			
			TestRendererActivity.this.dragger = null;
			TestRendererActivity.this.fingerMarker = null;
			
			// Dragging from a filled blank left it empty (see onDragStart), so its drag listener
			// is removed until onDrop fills it again.
			UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
			int spansLength = spans.length;
			if (spansLength > 0) {
				span.setOnDrag(null);
			}
		}

		// Builds both overlays at the touch point. For an option tile it stops there; for a filled
		// blank it also empties the blank and clears its choice, as the answer is moved out.
		@Override
		public boolean onDragStart(View view, Spannable text, DragSpannable span, MotionEvent me) {
			UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
			int spansLength = spans.length;
			
			WindowManager wm = TestRendererActivity.this.getWindowManager();
			
			// Application context, since these views live in WindowManager windows rather than in
			// the activity's layout.
			TestRendererActivity.this.dragger = new TextView(getApplicationContext());
			TestRendererActivity.this.dragger.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			TestRendererActivity.this.dragger.setBackgroundColor(TestRendererActivity.this.getResources().getColor(android.R.color.transparent));
			TestRendererActivity.this.dragger.setTextColor(TestRendererActivity.this.getResources().getColor(R.color.test_incorrect));
			
			String data = null;
			// From a filled blank the dragged text is what the blank now shows; from a tile it is
			// the String stored in the span.
			if (text.getSpans(0, text.length(), UnderlineSpan.class).length > 0) {
				data = ((TextView)view).getText().subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
			} else {
				data = (String)span.getData();
			}
			
			TestRendererActivity.this.dragger.setText(data);
			
			DisplayMetrics dm = new DisplayMetrics();
			Display d = wm.getDefaultDisplay();
			d.getMetrics(dm);
			float scale = dm.density;
			
			float x = me.getRawX();
			float y = me.getRawY();
			
			// Wraps its text; not touchable or focusable so touch keeps reaching the activity, and
			// laid out in screen coordinates so raw touch positions line up.
			TestRendererActivity.this.draggerLayoutParams = new WindowManager.LayoutParams();
			TestRendererActivity.this.draggerLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			TestRendererActivity.this.draggerLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			TestRendererActivity.this.draggerLayoutParams.x = (int)(x-(d.getWidth()/2.0F)+72*scale);
			TestRendererActivity.this.draggerLayoutParams.y = (int)(y-90*scale);
			TestRendererActivity.this.draggerLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			TestRendererActivity.this.draggerLayoutParams.format = PixelFormat.TRANSLUCENT;
			TestRendererActivity.this.draggerLayoutParams.windowAnimations = 0;
			TestRendererActivity.this.draggerLayoutParams.gravity = Gravity.TOP;
			
			wm.addView(TestRendererActivity.this.dragger, TestRendererActivity.this.draggerLayoutParams);
			
			// The ring window is 140 dp square; FLAG_LAYOUT_NO_LIMITS lets it extend past the
			// screen edges.
			TestRendererActivity.this.fingerMarker = new FingerMarker(getApplicationContext());
			TestRendererActivity.this.fingerMarker.setColor(TestRendererActivity.this.getResources().getColor(R.color.test_incorrect));
			
			TestRendererActivity.this.fingerPointerLayoutParams = new WindowManager.LayoutParams();
			TestRendererActivity.this.fingerPointerLayoutParams.x = (int)(x-(d.getWidth()/2.0F));
			TestRendererActivity.this.fingerPointerLayoutParams.y = (int)(y-(70));
			TestRendererActivity.this.fingerPointerLayoutParams.width = (int)(140 * scale); 
			TestRendererActivity.this.fingerPointerLayoutParams.height = (int)(140 * scale);
			TestRendererActivity.this.fingerPointerLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			TestRendererActivity.this.fingerPointerLayoutParams.format = PixelFormat.TRANSLUCENT;
			TestRendererActivity.this.fingerPointerLayoutParams.windowAnimations = 0;
			TestRendererActivity.this.fingerPointerLayoutParams.gravity = Gravity.TOP;
			wm.addView(TestRendererActivity.this.fingerMarker, TestRendererActivity.this.fingerPointerLayoutParams);
			
			// Picking up an option tile does not change any answer; only the drop does.
			if (spansLength == 0) {
				return true;
			}
			
			// The blank's current text becomes the payload for the coming drop.
			DragMovementMethod.setDragData(data);
			TextView tv = (TextView)view;
			SpannableString ss = (SpannableString)tv.getText();
			// A new builder is made from the plain string and the underline and drag spans are
			// copied over at the same offsets; other spans, such as colours, are not carried.
			SpannableStringBuilder sb = new SpannableStringBuilder(ss.toString());
			for (UnderlineSpan us : ss.getSpans(0, ss.length(), UnderlineSpan.class)) {
				sb.setSpan(us, ss.getSpanStart(us), ss.getSpanEnd(us), 0);
			}
			for (DragSpannable us : ss.getSpans(0, ss.length(), DragSpannable.class)) {
				sb.setSpan(us, ss.getSpanStart(us), ss.getSpanEnd(us), 0);
			}
			
			// The dragged answer's range is swapped for the eight-space gap.
			sb.replace(sb.getSpanStart(span), sb.getSpanEnd(span), TestRendererActivity.blank);
			tv.setText(sb);
			
			// A blank's span holds its sub-question's option list (set in renderQuestion); all are
			// unchosen and the answer is marked unanswered.
			List<TestAnswerOption> myOptions = (List<TestAnswerOption>)span.getData();
			for (TestAnswerOption o : myOptions) {
				o.isChosen = false;
				o.optionGroup.answer.isAnswered = false;
			}
			// Makes onPause or the quit menu save the change.
			TestRendererActivity.this.testInstance.setPersisted(false);
			
			return true;
		}
    };
    /**
     * Drop-target callbacks attached to every blank while the test is not finished.
     */
    private AndroidUtils.OnDropListener spannedMultiOnDrop = new AndroidUtils.OnDropListener() {
		@Override
		public void onDrop(Object data, View v, DragSpannable span, MotionEvent me) {
			String option = (String)data;
			// Drops without a payload are ignored.
			if (option == null) { return; }
			
			TextView tv = (TextView)v;
			SpannableString ss = (SpannableString)tv.getText();
			// Same rebuild as in onDragStart: plain text plus copied underline and drag spans, so
			// the replacement may change the text's length.
			SpannableStringBuilder sb = new SpannableStringBuilder(ss.toString());
			for (UnderlineSpan us : ss.getSpans(0, ss.length(), UnderlineSpan.class)) {
				sb.setSpan(us, ss.getSpanStart(us), ss.getSpanEnd(us), 0);
			}
			for (DragSpannable us : ss.getSpans(0, ss.length(), DragSpannable.class)) {
				sb.setSpan(us, ss.getSpanStart(us), ss.getSpanEnd(us), 0);
			}
			
			// Example: a blank showing the eight-space gap receives "B", and the text shrinks by
			// seven characters.
			sb.replace(sb.getSpanStart(span), sb.getSpanEnd(span), option);
			tv.setText(sb);

			// The filled blank becomes draggable again so the answer can be moved out.
			span.setOnDrag(TestRendererActivity.this.spannedMultiOnDrag);
			
			// Only the option whose content XML equals the dropped text is chosen and the rest of
			// this blank's options are cleared; other blanks are untouched. Example: options A, B,
			// C and "B" dropped leaves B chosen, A and C not.
			List<TestAnswerOption> myOptions = (List<TestAnswerOption>)span.getData();
			for (TestAnswerOption o : myOptions) {
				if (o.content.getXml().equals(option)) {
					o.isChosen = true;
					o.optionGroup.answer.isAnswered = true;
				} else {
					o.isChosen = false;
				}
			}
			TestRendererActivity.this.testInstance.setPersisted(false);
			return;
		}

		// The overlays turn green while over a blank and back to red on leaving it.
		@Override
		public boolean onDragEnter(Object data, View v, DragSpannable span, MotionEvent me) {
			if (TestRendererActivity.this.dragger != null) {
				int color = TestRendererActivity.this.getResources().getColor(R.color.test_correct);
				TestRendererActivity.this.dragger.setTextColor(color);
				TestRendererActivity.this.fingerMarker.setColor(color);
			}
			return true;
		}

		@Override
		public void onDragLeave(View v, MotionEvent me) {
			if (TestRendererActivity.this.dragger != null) {
				int color = TestRendererActivity.this.getResources().getColor(R.color.test_incorrect);
				TestRendererActivity.this.dragger.setTextColor(color);
				TestRendererActivity.this.fingerMarker.setColor(color);
			}
		}
    };
    
	/**
	 * Moves forward one step through the test in depth-first order. Checks in turn a just-finished
	 * test, a location saved by the status menu, the current section, the current question, and
	 * otherwise the start of the test; each branch ends with render().
	 */
	private OnClickListener continueOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (TestRendererActivity.this.justFinished) {				
				// If we've just finished, continue button goes to review page.
				TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
				TestRendererActivity.this.testSectionId = null;
				TestRendererActivity.this.testQuestionId = null;
				TestRendererActivity.this.currentTestSection = null;
				TestRendererActivity.this.currentTestQuestion = null;
				
				TestRendererActivity.this.render();
			} else if (TestRendererActivity.this.previousView != -1) {
				
				// If we've walked up the chain, continue button goes to the previous location
				TestRendererActivity.this.currentView = TestRendererActivity.this.previousView;
				// The saved location is used once.
				TestRendererActivity.this.previousView = -1;
				
				TestRendererActivity.this.testSectionId = TestRendererActivity.this.previousTestSectionId;
				// Cached objects are reloaded only for ids that are set; render() goes by the ids.
				if (TestRendererActivity.this.testSectionId != null) TestRendererActivity.this.currentTestSection = TestRendererActivity.this.test.getSection(TestRendererActivity.this.testSectionId);
				
				TestRendererActivity.this.testQuestionId = TestRendererActivity.this.previousTestQuestionId;
				if (TestRendererActivity.this.testQuestionId != null) TestRendererActivity.this.currentTestQuestion = TestRendererActivity.this.test.getQuestion(TestRendererActivity.this.testQuestionId);
				
				TestRendererActivity.this.render();
				
			} else if (TestRendererActivity.this.currentTestSection != null) {
				
				// If we're currently on a testsection
				
				if (TestRendererActivity.this.currentTestSection.questions.size() > 0) {
					
					// Move to the first testquestion in the section
					TestRendererActivity.this.currentTestQuestion = TestRendererActivity.this.currentTestSection.questions.get(0);
					// Questions are entered before subsections here, while the overview list shows
					// subsections first.
					TestRendererActivity.this.testQuestionId = TestRendererActivity.this.currentTestQuestion.id;
					
					TestRendererActivity.this.currentTestSection = null;
					TestRendererActivity.this.testSectionId = null;
					
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
					
				} else if (TestRendererActivity.this.currentTestSection.sections.size() > 0) {
					
					// Move to the first testsection of the testsection
					TestRendererActivity.this.currentTestSection = TestRendererActivity.this.currentTestSection.sections.get(0);
					// currentView stays SECTION; render() draws from the section id.
					TestRendererActivity.this.testSectionId = TestRendererActivity.this.currentTestSection.id;
					
				} else {
					TestSection ps = null;
					
					// This testsection has no children to walk into
					
					// Try to get the next section at the current level
					ps = TestRendererActivity.this.currentTestSection.getNextSection();
					// A sibling section at the same level comes next.
					if (ps != null) {
						TestRendererActivity.this.currentTestSection = ps;
						TestRendererActivity.this.testSectionId = ps.id;
					} else {
						// This is the end of this level. Need to move up the chain.
						if (TestRendererActivity.this.currentTestSection.parentQuestion != null) {
							// Move up to the parent question
							TestQuestion parentQuestion = TestRendererActivity.this.currentTestSection.parentQuestion;
							// After the last section under a question, that question is shown
							// again.
							TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
							TestRendererActivity.this.currentTestSection = null;
							TestRendererActivity.this.testSectionId = null;
							
							TestRendererActivity.this.currentTestQuestion = parentQuestion;
							TestRendererActivity.this.testQuestionId = parentQuestion.id;
							
						} else if (TestRendererActivity.this.currentTestSection.parentSection != null) {
							// Move on to the section after the nearest ancestor section that has one;
							// without one the overview follows.
							ps = TestRendererActivity.this.currentTestSection.parentSection;
							while (ps.getNextSection() == null && ps.parentSection != null) ps = ps.parentSection;
							ps = ps.getNextSection();
							if (ps == null) TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
							TestRendererActivity.this.currentTestSection = ps;
							TestRendererActivity.this.testSectionId = (ps != null) ? ps.id : null;
						} else {
							// No parent left, go back to the overview
							TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
							TestRendererActivity.this.currentTestSection = null;
							TestRendererActivity.this.testSectionId = null;
							
							TestRendererActivity.this.currentTestQuestion = null;
							TestRendererActivity.this.testQuestionId = null;
						}
					}
				}
				// One render covers every case above.
				TestRendererActivity.this.render();
				
			} else if (TestRendererActivity.this.currentTestQuestion != null) {
				
				// If we're currently on a testquestion
				String[] types = TestRendererActivity.this.currentTestQuestion.getMetadata("questionType"); 
				// A spannedMultipleChoice question's children are its blanks and are never
				// entered; a question with both kinds of child enters its questions first.
				if (TestRendererActivity.this.currentTestQuestion.questions.size() > 0 && (types.length == 0 || !types[0].equals("spannedMultipleChoice"))) {
					
					// Move into the first testquestion
					TestRendererActivity.this.currentTestQuestion = TestRendererActivity.this.currentTestQuestion.questions.get(0);
					TestRendererActivity.this.testQuestionId = TestRendererActivity.this.currentTestQuestion.id;
					
				} else if (TestRendererActivity.this.currentTestQuestion.sections.size() > 0 && (types.length == 0 || !types[0].equals("spannedMultipleChoice"))) {
					
					// Move into the first testsection
					TestSection firstSection = TestRendererActivity.this.currentTestQuestion.sections.get(0);
					// Both question id and object are cleared because render() must now take the
					// section path.
					TestRendererActivity.this.currentTestQuestion = null;
					TestRendererActivity.this.testQuestionId = null;
					
					TestRendererActivity.this.currentTestSection = firstSection;
					TestRendererActivity.this.testSectionId = TestRendererActivity.this.currentTestSection.id;
					
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
				} else {
					
					// The testquestion has no children to go into
					TestQuestion nq = TestRendererActivity.this.currentTestQuestion.getNextQuestion();
					
					// Without a next sibling, climb until an ancestor has one.
					if (nq == null) {
						
						TestQuestion tQuestion = TestRendererActivity.this.currentTestQuestion;
						TestSection tSection = null;
						// Each pass seeds arr with the section or question reached so far and
						// findParent moves one level up. Example: last question Q under question P
						// in section S, with section T after S: the first pass gives P, which has
						// no next sibling; the second gives S, whose next section T is shown.
						// After a section without a next sibling the climb goes on from it.
						while (true) {
							Object[] arr = new Object[2];
							arr[0] = tSection;
							arr[1] = tQuestion;
							TestRendererActivity.this.findParent(arr);
							tSection = (TestSection)arr[0];
							tQuestion = (TestQuestion)arr[1];
							// Top of the tree reached, so the overview follows.
							if (tSection == null && tQuestion == null) {
								TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
								TestRendererActivity.this.testSectionId = null;
								TestRendererActivity.this.testQuestionId = null;
								TestRendererActivity.this.currentTestSection = null;
								TestRendererActivity.this.currentTestQuestion = null;
								break;
							} else if (tSection != null) {
								// A section parent offers its next sibling section; without one
								// the loop goes on.
								TestSection ts = tSection.getNextSection();
								if (ts != null) {
									TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
									TestRendererActivity.this.testSectionId = ts.id;
									TestRendererActivity.this.currentTestSection = ts;
									TestRendererActivity.this.currentTestQuestion = null;
									TestRendererActivity.this.testQuestionId = null;
									break;
								}
							} else {
								// A question parent offers its next sibling question; currentView
								// is already QUESTION.
								TestQuestion tq = tQuestion.getNextQuestion();
								if (tq != null) {
									TestRendererActivity.this.currentTestQuestion = tq;
									TestRendererActivity.this.testQuestionId = tq.id;
									break;
								}
							}
						}
						
					} else {
						// We've found the next testquestion on this level
						TestRendererActivity.this.currentTestQuestion = nq;
						TestRendererActivity.this.testQuestionId = nq.id;
					}
				}
				TestRendererActivity.this.render();
			} else {
				
				// If we aren't on either a testsection or a testquestion, start on the first testquestion or testsection
				
				if (TestRendererActivity.this.test.questions.size() > 0) {
					
					// Move to the first testquestion
					TestRendererActivity.this.currentTestQuestion = TestRendererActivity.this.test.questions.get(0);
					// currentView is left as it was; render() shows the question because
					// testQuestionId is set.
					TestRendererActivity.this.testQuestionId = TestRendererActivity.this.currentTestQuestion.id;
					
				} else if (TestRendererActivity.this.test.sections.size() > 0) {
					
					// Move to the first testsection
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
					
					TestRendererActivity.this.testQuestionId = null;
					TestRendererActivity.this.currentTestQuestion = null;
					
					TestRendererActivity.this.currentTestSection = TestRendererActivity.this.test.sections.get(0);
					TestRendererActivity.this.testSectionId = TestRendererActivity.this.currentTestSection.id;
					
				}
				// With neither top-level questions nor sections the state is unchanged and
				// render() redraws the same screen.
				TestRendererActivity.this.render();
			}
		}
	};
	
	/**
	 * Goes to the parent section, else the parent question, else the overview. With no current
	 * section or question, as on the overview, it does nothing.
	 */
	private OnClickListener upOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (TestRendererActivity.this.currentTestSection != null) {
				
				// If currently on a testsection
				
				if (TestRendererActivity.this.currentTestSection.parentSection != null) {
					
					// Moving up to the parent testsection
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
					// The question fields are cleared so render() takes the section path.
					TestRendererActivity.this.currentTestSection = TestRendererActivity.this.currentTestSection.parentSection;
					TestRendererActivity.this.testSectionId = TestRendererActivity.this.currentTestSection.id;
					TestRendererActivity.this.currentTestQuestion = null;
					TestRendererActivity.this.testQuestionId = null;
					TestRendererActivity.this.render();
				} else if (TestRendererActivity.this.currentTestSection.parentQuestion != null) {
					
					// Moving up to the parent testquestion
					TestQuestion parentQuestion = TestRendererActivity.this.currentTestSection.parentQuestion;
					// Leaving a section nested in a question shows that question.
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
					TestRendererActivity.this.currentTestSection = null;
					TestRendererActivity.this.testSectionId = null;
					TestRendererActivity.this.currentTestQuestion = parentQuestion;
					TestRendererActivity.this.testQuestionId = TestRendererActivity.this.currentTestQuestion.id;
					TestRendererActivity.this.render();
				} else {
					
					// Moving out of the testsection toplevel
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
					TestRendererActivity.this.currentTestSection = null;
					TestRendererActivity.this.testSectionId = null;
					TestRendererActivity.this.currentTestQuestion = null;
					TestRendererActivity.this.testQuestionId = null;
					TestRendererActivity.this.render();
				}
			} else if (TestRendererActivity.this.currentTestQuestion != null) {
				
				// If currently on a testquestion
				
				if (TestRendererActivity.this.currentTestQuestion.parentSection != null) {
					
					// If we have a parent testsection, go there.
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
					TestRendererActivity.this.currentTestSection = TestRendererActivity.this.currentTestQuestion.parentSection;
					TestRendererActivity.this.testSectionId = TestRendererActivity.this.currentTestSection.id;
					TestRendererActivity.this.currentTestQuestion = null;
					TestRendererActivity.this.testQuestionId = null;
					TestRendererActivity.this.render();
				} else if (TestRendererActivity.this.currentTestQuestion.parentQuestion != null) {
					
					// If we have a parent testquestion, go there.
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
					TestRendererActivity.this.currentTestSection = null;
					TestRendererActivity.this.testSectionId = null;
					TestRendererActivity.this.currentTestQuestion = TestRendererActivity.this.currentTestQuestion.parentQuestion;
					TestRendererActivity.this.testQuestionId = TestRendererActivity.this.currentTestQuestion.id;
					TestRendererActivity.this.render();
				} else {
					
					// Go out of this and make null
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
					TestRendererActivity.this.currentTestSection = null;
					TestRendererActivity.this.testSectionId = null;
					TestRendererActivity.this.currentTestQuestion = null;
					TestRendererActivity.this.testQuestionId = null;
					TestRendererActivity.this.render();
				}
			}
		}
	};
	
	/**
	 * Moves to the previous sibling at the same level only, without descending into it as the back
	 * key does. With no previous sibling it does nothing; renderSection and renderQuestion hide
	 * the button in that case.
	 */
	private OnClickListener backOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
	
			
			if (TestRendererActivity.this.currentTestSection != null) {
				TestSection previousSection = TestRendererActivity.this.currentTestSection.getPreviousSection();
				if (previousSection != null) {
					// Move to the previous section at the same level
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_SECTION;
					TestRendererActivity.this.currentTestSection = previousSection;
					TestRendererActivity.this.testSectionId = TestRendererActivity.this.currentTestSection.id;
					TestRendererActivity.this.currentTestQuestion = null;
					TestRendererActivity.this.testQuestionId = null;
					TestRendererActivity.this.render();
				}
			} else if (TestRendererActivity.this.currentTestQuestion != null) {
				TestQuestion previousQuestion = TestRendererActivity.this.currentTestQuestion.getPreviousQuestion();
				if (previousQuestion != null) {
					// Move to the previous question at the same level
					TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_QUESTION;
					TestRendererActivity.this.currentTestQuestion = previousQuestion;
					TestRendererActivity.this.testQuestionId = TestRendererActivity.this.currentTestQuestion.id;
					TestRendererActivity.this.currentTestSection = null;
					TestRendererActivity.this.testSectionId = null;
					TestRendererActivity.this.render();
				}
			}
			
		}
	};
    
    /**
     * Keeps the model in step with a single-choice group; the group's tag is its
     * TestAnswerOptionGroup and each button's tag an option id.
     */
    private RadioGroup.OnCheckedChangeListener onAnswerRadioGroupCheckChange = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup rg, int id) {
			// -1 arrives when the group is cleared. This group's options are unchosen, and
			// hasAnswered records whether an option in another group of the same answer is still
			// chosen.
			if (id == -1) {
				TestRendererActivity.this.currentTestQuestion.answer.isAnswered = false;
				boolean hasAnswered = false;
				TestAnswerOptionGroup rgog = (TestAnswerOptionGroup)rg.getTag();
				for (TestAnswerOptionGroup og : TestRendererActivity.this.currentTestQuestion.answer.optionGroups) {
					for (TestAnswerOption o : og.options) {
						if (og == rgog) {
							o.isChosen = false;
						} else {
							if (o.isChosen) { hasAnswered = true; }
						}
					}
				}
				if (!hasAnswered) {
					TestRendererActivity.this.currentTestQuestion.answer.isAnswered = false;
				}
			} else {
				// RadioGroup gives each child button an id when it is added, so the checked id
				// finds the pressed button.
				RadioButton rb = (RadioButton)rg.findViewById(id);
				TestAnswerOption o = TestRendererActivity.this.test.getOption((String)rb.getTag());
				o.isChosen = true;
				TestRendererActivity.this.currentTestQuestion.answer.isAnswered = true;
				// Only one option per group stays chosen; the rest of its group is cleared.
				for (TestAnswerOption oo : o.optionGroup.options) {
					if (oo != o) {
						oo.isChosen = false;	
					}
				}
			}
			// Marks the instance as changed so it is saved on pause or offered for saving on quit.
			TestRendererActivity.this.testInstance.setPersisted(false);
		}
	};
    
    /**
     * Multiple choice: each checkbox mirrors its option's isChosen, and the answer counts as
     * answered after any toggle, including unchecking the last box.
     */
    private CompoundButton.OnCheckedChangeListener onAnswerCompoundCheckChange = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton cb, boolean status) {
			TestRendererActivity.this.currentTestQuestion.answer.isAnswered = true;
			TestAnswerOption o = TestRendererActivity.this.test.getOption((String)cb.getTag());
			o.isChosen = status;
			TestRendererActivity.this.testInstance.setPersisted(false);
		}
	};
    
	/**
	 * Rows tagged "instance" open that TestInstance, whose id is the adapter's item id; other rows
	 * do nothing.
	 */
	private AdapterView.OnItemClickListener historyOnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	String tag = (String)v.getTag();
        	if ( tag.equals("instance") ) {
        		TestRendererActivity.this.loadTestInstance((int)((Adapter)parent.getAdapter()).getItemId(position));
        	}
        }
	};
    /**
     * Starts a new attempt: a fresh TestInstance for the loaded test, shown from the overview,
     * stored on pause or through the save dialog.
     */
    private OnClickListener dothistestOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TestRendererActivity.this.testInstance = new TestInstance(TestRendererActivity.this.test);
			TestRendererActivity.this.testSectionId = null;
			TestRendererActivity.this.testQuestionId = null;
			TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
			TestRendererActivity.this.render();
			
			// The double-brace map is an anonymous HashMap subclass holding the test id for the
			// analytics event.
			FlurryAgent.onEvent("testrenderer.taketest", new HashMap<String, String>() {{put("testId", TestRendererActivity.this.test.id);}});
		}
	};

	/**
	 * Created while the activity object is built on the UI thread, so its messages are handled
	 * there; worker threads use it to show dialogs and redraw.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case MESSAGE_LOADTESTINSTANCEERROR:
				TestRendererActivity.this.showDialog(DIALOG_LOADTESTINSTANCEERROR);
				break;
			case MESSAGE_LOADTESTERROR:
				TestRendererActivity.this.showDialog(DIALOG_LOADTESTERROR);
				break;
			case MESSAGE_SAVETESTERROR:
				TestRendererActivity.this.showDialog(DIALOG_SAVETESTERROR);
				break;
			case MESSAGE_RENDER:
				TestRendererActivity.this.render();
				break;
			}
		}
	};
	
	/**
	 * Wires the two tabs of a freshly inflated title page; render() calls it only right after
	 * setContentView, so tabs are added once per inflation.
	 */
	private void renderTitlepage() {
		
		TabHost tabHost = (TabHost)this.findViewById(android.R.id.tabhost);
		// setup() is required before addTab when the TabHost comes from findViewById.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab_info").setIndicator(this.getText(R.string.test_titlepage_info), this.getResources().getDrawable(android.R.drawable.ic_menu_info_details)).setContent(R.id.test_titlepage_info));
		tabHost.addTab(tabHost.newTabSpec("tab_history").setIndicator(this.getText(R.string.test_titlepage_history), this.getResources().getDrawable(android.R.drawable.ic_menu_recent_history)).setContent(R.id.test_titlepage_history));
		tabHost.setCurrentTab(0);
		// The listener is attached after selecting tab 0, so that first selection does not call
		// render() again.
		tabHost.setOnTabChangedListener(this.tabChanged);
		
	}
	
	/**
	 * Fills the info tab from the test and its metadata.
	 */
	private void renderInfo() {
		
		this.setTitle(this.test.title.trim());

		// The number shown as the question count is the test's total worth, printed with at most
		// one decimal.
		DecimalFormat df = new DecimalFormat("0.#");
		((TextView)this.findViewById(R.id.testrenderer_numofquestions)).setText(this.getResources().getText(R.string.testrenderer_xquestions).toString().replace("%(n)s", df.format(this.test.calculateWorth())));

		// getMetadata returns an array, empty when the key is absent; only the first value is
		// used.
		String[] meta = this.test.getMetadata("description");
		if (meta.length > 0) {
			((TextView)this.findViewById(R.id.test_titlepage_description)).setText(meta[0]);
		} else {
			this.findViewById(R.id.test_titlepage_description_header).setVisibility(View.GONE);
			this.findViewById(R.id.test_titlepage_description).setVisibility(View.GONE);
		}
		
		((Button)this.findViewById(R.id.test_titlepage_takethistest)).setOnClickListener(this.dothistestOnClick);
		
		boolean hadOtherInfo = false;
		// Rows for JLPT level and time are added when present, replacing those of an earlier
		// render; the block and its header are hidden when neither exists.
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.testrenderer_otherinfo);
		ll.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 5;
		meta = this.test.getMetadata("JLPTLevel");
		if (meta.length > 0) {
			TextView tv = new TextView(this);
			tv.setText("JLPT: " + meta[0]);
			ll.addView(tv, lp);
			hadOtherInfo = true;
		}
		meta = this.test.getMetadata("time");
		if (meta.length > 0) {
			TextView tv = new TextView(this);
			tv.setText("Time: " + meta[0]);
			ll.addView(tv, lp);
			hadOtherInfo = true;
		}
		if (!hadOtherInfo) { 
			ll.setVisibility(View.GONE);
			this.findViewById(R.id.testrenderer_otherinfoheader).setVisibility(View.GONE);
		}
	}

	/**
	 * Lists stored attempts of this test, opening one on tap and deleting on long press; also
	 * called after deletions to refresh the list.
	 */
	private void renderHistory() {
		
		this.setTitle(this.test.title.trim());
		
		TestInstance[] instances = TestInstance.getInstances(this.test.id, true, false);
		
		ListView lv = (ListView)this.findViewById(R.id.test_titlepage_history);
		lv.setAdapter(new TestPageAdapters.TestInstanceAdapter(this, R.id.textlist_item_text, instances));
		lv.setOnItemClickListener(this.historyOnItemClick);
		lv.setOnCreateContextMenuListener(historyContextListener);
		
	}

	/**
	 * Summary screen: pass/fail or a grade band once finished, progress while the test is taken,
	 * then the flat status list of the whole tree.
	 */
	private void renderOverview() {
		
		this.setTitle(this.test.title.trim());
		
		double score;
		TextView tv = (TextView)this.findViewById(R.id.testrenderer_overviewstatus);
		// A finished test is judged against a pass mark when metadata gives one.
		if (this.test.isFinished) {
			double passingScore = -1;
			double worth = this.test.calculateWorth();
			String[] passingScoreS = this.test.getMetadata("passingScore");
			// passingScore is absolute; passingPercent is a fraction of worth. Example: worth 40
			// and passingPercent 0.6 give a pass mark of 24. -1 means no mark was given.
			if (passingScoreS.length > 0) {
				passingScore = Double.parseDouble(passingScoreS[0]);
			} else {
				passingScoreS = this.test.getMetadata("passingPercent");
				if (passingScoreS.length > 0) {
					passingScore = worth * Double.parseDouble(passingScoreS[0]);
				}
			}
			score = this.test.calculateScore();
			if (passingScore != -1) {
				tv.setText(score >= passingScore?R.string.testrenderer_pass:R.string.testrenderer_fail);
				tv.setTextColor(score >= passingScore?this.getResources().getColor(R.color.test_correct):this.getResources().getColor(R.color.test_incorrect));
			} else {
				// No pass mark: grade by fraction of worth, with bands set by the JLPT level.
				double percent = score/worth;
				String[] levels = this.test.getMetadata("JLPTLevel");
				int level = 2;
				if (levels.length > 0) {
					// Only digits are kept, so "N3" becomes 3; without the metadata level 2 is
					// assumed.
					level = Integer.parseInt(levels[0].replaceAll("[^\\d]", ""));
				}
				// Levels 2 and up use bands 0.6/0.7/0.8, lower levels 0.7/0.8/0.9. Example: 0.75
				// reads "not bad" at level 3 and "not there yet" at level 1; 1.0 reads "perfect"
				// at any level.
				double keepstudying = level>=2?.6:.7;
				double notthereyet = level>=2?.7:.8;
				double notbad = level>=2?.8:.9;
				if (percent < keepstudying) {
					tv.setText(R.string.testrenderer_keepstudying);
					tv.setTextColor(this.getResources().getColor(R.color.test_incorrect));
				} else if (percent >= keepstudying && percent < notthereyet) {
					tv.setText(R.string.testrenderer_notthereyet);
					tv.setTextColor(this.getResources().getColor(R.color.test_incorrect));
				} else if (percent >= notthereyet && percent < notbad) {
					tv.setText(R.string.testrenderer_notbad);
					tv.setTextColor(this.getResources().getColor(R.color.test_correct));
				} else if (percent >= notbad && percent < 1) {
					tv.setText(R.string.testrenderer_goodwork);
					tv.setTextColor(this.getResources().getColor(R.color.test_correct));
				} else if (percent >= 1) {
					tv.setText(R.string.testrenderer_perfect);
					tv.setTextColor(this.getResources().getColor(R.color.test_correct));
				}
	
				
			}
			
			// A finished test has nowhere to continue to.
			this.findViewById(R.id.testrenderer_continue).setVisibility(View.GONE);
			
			TextView tv1 = (TextView)this.findViewById(R.id.testrenderer_totalscore);
			// Example: score 30 of 40 gives "30", "40" and "75%".
			DecimalFormat dfp = new DecimalFormat("0%");
			DecimalFormat dfs = new DecimalFormat("0.#");
			tv1.setText(this.getResources().getText(R.string.testrenderer_scoreoutof).toString().replace("%(s)s", dfs.format(score)).replace("%(w)s", dfs.format(worth)) + " ( " + dfp.format(score/worth) + " )");
		} else {
			// A complete but unfinished test hides continue; it can be finished from the menu.
			if (this.test.isComplete()) {
				tv.setText(R.string.testrenderer_completepleasefinish);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				this.findViewById(R.id.testrenderer_continue).setVisibility(View.GONE);
			} else {
				tv.setText(R.string.testrenderer_inprogress);
			}
			tv.setTextColor(this.getResources().getColor(R.color.test_unanswered));
			
			// Disable totalscore stuff as we're still taking the test
			this.findViewById(R.id.testrenderer_totalscore).setVisibility(View.GONE);
			this.findViewById(R.id.testrenderer_totalscoreheader).setVisibility(View.GONE);
			
			this.findViewById(R.id.testrenderer_continue).setOnClickListener(this.continueOnClick);
		}
		
		tv = (TextView)this.findViewById(R.id.testrenderer_questionsanswered);
		// Answered items against all answerable items.
		tv.setText(this.test.getAnsweredCount() + " / " + this.test.getAnswerCount());

		LayoutInflater li = this.getLayoutInflater();
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.testrenderer_results);

		// Top-level sections are listed before top-level questions.
		for (TestSection s : this.test.sections) {
			walkTestSection(s, ll, li, onCurrentStatusClick);
		}
		for (TestQuestion q : this.test.questions) {
			walkTestQuestion(q, ll, li, onCurrentStatusClick);
		}
		
		// getPreferences is private to this activity; the explanation dialog appears only until
		// this flag is stored.
		SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
		if (!p.contains("explained.overview")) {
			this.showDialog(DIALOG_EXPLAIN_OVERVIEW);
			p.edit().putBoolean("explained.overview", true).commit();
		}
		
	}

	/**
	 * Section screen: title, progress, optional header and instructions, then lists of child
	 * sections and questions that open their item when tapped.
	 */
	private void renderSection() {
		
		this.setTitle(this.test.title.trim());
		
		((TextView)this.findViewById(R.id.test_section_title)).setText(this.currentTestSection.title);
		
		// Counts answerable items under the section, shown as the question count and used in the
		// progress text.
		int answerCount = this.currentTestSection.getAnswerCount();
		
		((TextView)this.findViewById(R.id.testrenderer_xquestions)).setText(this.getResources().getText(R.string.testrenderer_xquestions).toString().replace("%(n)s", Integer.toString(answerCount)));
		TextView mainStatus = (TextView)this.findViewById(R.id.testrenderer_status);
		// Example: 3 of 10 answered reads "in progress ( 3/10 )".
		mainStatus.setText(this.currentTestSection.isComplete()?
				this.getResources().getText(R.string.testrenderer_complete):
				this.getResources().getText(R.string.testrenderer_inprogress) + " ( " + this.currentTestSection.getAnsweredCount() + "/" + answerCount + " )");
		mainStatus.setTextColor(this.currentTestSection.isComplete()?this.getResources().getColor(R.color.test_correct):this.getResources().getColor(R.color.test_unanswered));
		
		
		TextView header = (TextView)this.findViewById(R.id.testrenderer_sectionheader);
		// Header and instructions go through stylizeTestContent, so their markup becomes
		// underlines and blanks.
		if (this.currentTestSection.header != null && this.currentTestSection.header.getXml().length() > 0) {
			header.setText(TestRendererActivity.this.stylizeTestContent(this.currentTestSection.header.getXml()));
		} else {
			header.setVisibility(View.GONE);
		}
		// Instructions are joined into one text: each optional title on its own line, then its
		// content, with a newline between instructions.
		if (this.currentTestSection.instructions.size() > 0) {
			TextView instructions = (TextView)this.findViewById(R.id.testrenderer_instructions);
			StringBuilder sb = new StringBuilder();
			for (TestInstruction i : this.currentTestSection.instructions) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				if (i.title != null && i.title.length() > 0) {
					sb.append(i.title).append("\n");
				}
				sb.append(i.content.getXml());
			}
			instructions.setText(TestRendererActivity.this.stylizeTestContent(sb.toString()));
		} else {
			this.findViewById(R.id.testrenderer_instructions).setVisibility(View.GONE);
		}
		
		this.findViewById(R.id.testrenderer_continue).setOnClickListener(this.continueOnClick);
		this.findViewById(R.id.testrenderer_up).setOnClickListener(this.upOnClick);
		// Back is offered only when a previous sibling exists, as backOnClick otherwise does
		// nothing.
		if (this.currentTestSection.getPreviousSection() != null) {
			this.findViewById(R.id.testrenderer_back).setOnClickListener(this.backOnClick);
		} else {
			this.findViewById(R.id.testrenderer_back).setVisibility(View.GONE);
		}
		
		LayoutInflater li = this.getLayoutInflater();
		if (this.currentTestSection.sections.size() > 0) {
			LinearLayout l = (LinearLayout)this.findViewById(R.id.testrenderer_sections);
			int counter = 0;
			for (TestSection section : this.currentTestSection.sections) {
				counter++;
				// A 1 px separator goes between items, none before the first.
				if (counter != 1) {
					View v = new View(this);
					LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
					v.setLayoutParams(lp);
					v.setBackgroundResource(R.drawable.item_separator);
					l.addView(v);
				}
				l.addView(TestRendererActivity.this.createSectionListItem(li, section));
			}
		} else {
			this.findViewById(R.id.testrenderer_sectionsheader).setVisibility(View.GONE);
			this.findViewById(R.id.testrenderer_sections).setVisibility(View.GONE);
		}
		
		if (this.currentTestSection.questions.size() > 0) {
			LinearLayout l = (LinearLayout)this.findViewById(R.id.testrenderer_questions);
			int counter = 0;
			for (TestQuestion question : this.currentTestSection.questions) {
				counter++;
				if (counter != 1) {
					View v = new View(this);
					LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
					v.setLayoutParams(lp);
					v.setBackgroundResource(R.drawable.item_separator);
					l.addView(v);
				}
				l.addView(TestRendererActivity.this.createQuestionListItem(li, question));
			}
		} else {
			this.findViewById(R.id.testrenderer_questionsheader).setVisibility(View.GONE);
			this.findViewById(R.id.testrenderer_questions).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Turns test markup into styled text: <blank> markers, <u>...</u> and %(...) become underlined
	 * ranges, and empty ones become the eight-space gap. Each pass finds matches in a snapshot
	 * string while editing the builder, so offset tracks how far earlier edits have shifted later
	 * positions.
	 */
	private SpannableStringBuilder stylizeTestContent(String content) {
		
		Matcher m;
		int offset;
		// All spaces become non-breaking; the second replacement turns a lone one between two
		// other characters back into an ordinary space, so runs of two or more keep their width
		// under wrapping.
		String s = content.replaceAll(" ", "\u00a0").replaceAll("([^\u00a0])\u00a0([^\u00a0])", "$1 $2");
		SpannableStringBuilder sb = new SpannableStringBuilder(s);
				
		offset = 0;
		m = this.blankTagPattern.matcher(s);
		while ( m.find() ) {
			// The 7-character tag becomes the 8-space gap, one longer, so offset grows by 1 per
			// match. Example: "A<blank>B" gives A, eight spaces, B, with the underline on
			// positions 1 to 9.
			sb.replace(m.start() + offset, m.end() + offset, TestRendererActivity.blank);
			sb.setSpan(new UnderlineSpan(), m.start() + offset, m.end() + 1 + offset, 0);
			offset += 1;         
		}
		
		// New snapshot so the next pattern sees the text after blank substitution.
		s = sb.toString();
		
		offset = 0;
		m = this.underlinePattern.matcher(s);
		while ( m.find() ) {
			// Removes "<u>" (3 chars); the closing "</u>" (4 chars) then sits 3 places earlier,
			// hence end - 7 to end - 3.
			sb.replace(m.start() + offset, m.start() + 3 + offset, "");
			sb.replace(m.end() - 7 + offset, m.end() - 3 + offset, "");
			// "<u>[]</u>" is an empty underlined blank: the two brackets become the 8-space gap, a
			// net change of -3 -4 -2 +8 = -1.
			if (m.group(1).equals("[]")) {
				sb.replace(m.start() + offset, m.start() + 2 + offset, TestRendererActivity.blank);
				sb.setSpan(new UnderlineSpan(), m.start() + offset, m.start() + 8 + offset, 0);
				offset -= 1;
			} else if (m.group(1).startsWith("[") && m.group(1).endsWith("]")) {
				// "<u>[text]</u>" drops its brackets and underlines only the text, a net change of
				// -9. Example: "<u>[ab]</u>" at 0 leaves "ab" underlined from 0 to 2.
				sb.replace(m.start() + offset, m.start() + 1 + offset, "");
				sb.replace(m.end() - 9 + offset, m.end() - 8 + offset, "");
				sb.setSpan(new UnderlineSpan(), m.start() + offset, m.end() - 9 + offset, 0);
				offset -= 9;
			} else {
				// Plain "<u>text</u>" keeps the text underlined and shrinks by the 7 tag
				// characters.
				sb.setSpan(new UnderlineSpan(), m.start() + offset, m.end() - 7 + offset, 0);
				offset -= 7;
			}
		}
		
		s = sb.toString();
		
		// Last pass, on the snapshot taken after <u> handling.
		m = this.percentUnderlinePattern.matcher(s);
		offset = 0;
		while ( m.find() ) {
			// Removes the two opening characters, percent and open parenthesis; the closing
			// parenthesis then sits 2 places earlier.
			sb.replace(m.start() + offset, m.start() + 2 + offset, "");
			sb.replace(m.end() - 3 + offset, m.end() - 2 + offset, "");
			// An empty pair becomes the gap, a net change of -3 +8 = +5.
			if (m.group(1).equals("")) {
				sb.replace(m.start() + offset, m.start() + offset, TestRendererActivity.blank);
				sb.setSpan(new UnderlineSpan(), m.start() + offset, m.end() + 5 + offset, 0);
				offset += 5;
			} else {
				// A non-empty pair keeps its text underlined. Example: "x%(ab)y" becomes "xaby"
				// with "ab" underlined.
				sb.setSpan(new UnderlineSpan(), m.start() + offset, m.end() - 3 + offset, 0);
				offset -= 3;
			}
		}
		
		// Underline spans in the result mark the blanks that renderQuestion turns into drop
		// targets.
		return sb;
	}
	
	/**
	 * Question screen. A question whose questionType metadata is spannedMultipleChoice is drawn as
	 * sentences with blanks plus a pool of draggable options; any other question shows radio
	 * buttons or checkboxes for its answer groups and lists its child sections and questions.
	 */
	private void renderQuestion() {
		
		this.setTitle(this.test.title.trim());
		
		// The content container starts shown; toggleContentOnClick reads this tag to choose
		// collapse or expand.
		findViewById(R.id.testrenderer_togglecontent).setOnClickListener(this.toggleContentOnClick);
		final LinearLayout animContainer = (LinearLayout)this.findViewById(R.id.testrenderer_animcontainer);
		animContainer.setTag(true);
		
		if (this.currentTestQuestion.instructions.size() > 0) {
			TextView instructions = (TextView)this.findViewById(R.id.testrenderer_instructions);
			StringBuilder sb = new StringBuilder();
			for (TestInstruction i : this.currentTestQuestion.instructions) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				if (i.title != null && i.title.length() > 0) {
					sb.append(i.title).append("\n");
				}
				sb.append(i.content.getXml());
			}
			instructions.setText(TestRendererActivity.this.stylizeTestContent(sb.toString()));
		} else {
			this.findViewById(R.id.testrenderer_instructions).setVisibility(View.GONE);
		}
		
		TextView tv = (TextView)this.findViewById(R.id.testrenderer_content);
		
		// Any questionType value takes this branch and hides the child lists; only
		// spannedMultipleChoice adds content in it.
		String[] questionTypes = this.currentTestQuestion.getMetadata("questionType");
		if (questionTypes.length > 0) {
			
			String questionType = questionTypes[0];
			if (questionType.equals("spannedMultipleChoice")) {

				((TextView)this.findViewById(R.id.testrenderer_title)).setText(this.currentTestQuestion.title);

				if (this.currentTestQuestion.content != null) {
					tv.setText(TestRendererActivity.this.stylizeTestContent(this.currentTestQuestion.content.getXml()));
				} else {
					tv.setVisibility(View.GONE);
				}
				
				// New views go right after the answer header in its parent layout, in order; index
				// ends one past the header.
				View ah = this.findViewById(R.id.testrenderer_answerheader);
				LinearLayout ll = (LinearLayout)ah.getParent();
				int cc = ll.getChildCount();
				int index = 0;
				View v = null;
				for (index = 0; index < cc; index++) {
					v = ll.getChildAt(index);
					if (v == ah) break;
				}
				index++;
				
				// Pool of distinct option texts gathered from every blank, shown as draggable
				// tiles below the sentences.
				List<String> options = new ArrayList<String>();
				int counter = 0;
				for (TestQuestion q : this.currentTestQuestion.questions) {
					counter++;
					// Each child question is one numbered sentence such as "1: ...", whose blanks
					// come from its markup.
					SpannableStringBuilder sb = TestRendererActivity.this.stylizeTestContent(counter + ": " + q.content.getXml());

					// The i-th underline span is paired with the i-th sub-question of q, whose
					// first option group supplies that blank's options, so q needs at least as
					// many sub-questions as blanks.
					UnderlineSpan[] us = sb.getSpans(0, sb.length(), UnderlineSpan.class);
					
					for (int i = 0; i < us.length; i++) {
						
						// Options are deduplicated by content XML, so equal texts appear as one
						// tile.
						for (TestAnswerOption o : q.questions.get(i).answer.optionGroups.get(0).options) {
							if (!options.contains(o.content.getXml())) {
								options.add(o.content.getXml());
							}
						}
						
						List<TestAnswerOption> optionList = q.questions.get(i).answer.optionGroups.get(0).options;
						
						if (!this.test.isFinished) {
							// While the test is taken each blank becomes a drop target carrying
							// its option list as data; it gets a drag listener only once filled.
							sb.setSpan(new DragSpannable(optionList, null, this.spannedMultiOnDrop), sb.getSpanStart(us[i]), sb.getSpanEnd(us[i]), 0);
						}
						
						// After finishing, each blank shows the correct option, green if it was
						// chosen and red otherwise.
						if (this.test.isFinished) {
							for (TestAnswerOption o : optionList) {
								if (o.isCorrect) {
									ForegroundColorSpan span = new ForegroundColorSpan(o.isChosen?this.getResources().getColor(R.color.test_correct):this.getResources().getColor(R.color.test_incorrect));
									sb.setSpan(span, sb.getSpanStart(us[i]), sb.getSpanEnd(us[i]), 0);
									sb.replace(sb.getSpanStart(us[i]), sb.getSpanEnd(us[i]), o.content.getXml());
								}
							}
							
						} else {
							
							// A previously chosen option is shown in its blank, and the blank
							// becomes draggable so the answer can be moved out again.
							for (TestAnswerOption o : optionList) {
								if (o.isChosen) {
									sb.replace(sb.getSpanStart(us[i]), sb.getSpanEnd(us[i]), o.content.getXml());
									for (DragSpannable ds : sb.getSpans(sb.getSpanStart(us[i]), sb.getSpanEnd(us[i]), DragSpannable.class)) {
										ds.setOnDrag(this.spannedMultiOnDrag);
									}								
								}
							}
							
						}
						
					}
					
					TextView tvv = new TextView(this);
					tvv.setTextSize(20);
					tvv.setText(sb);
					tvv.setMovementMethod(new DragMovementMethod());
					tvv.setPadding(0, 10, 0, 10);
					// Sentences are inserted one after another below the header, index advancing
					// with each.
					ll.addView(tvv, index++);

				}
				
				View sep = new View(this.getApplicationContext());
				sep.setBackgroundResource(R.drawable.item_separator);
				LinearLayout.LayoutParams seplp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
				seplp.topMargin = 10;
				seplp.bottomMargin = 10;
				// A 2 px separator with 10 px margins divides the sentences from the option pool.
				ll.addView(sep, index++, seplp);

				LinearLayout row = null;
				int column = 0;
				int optionCounter = 0;
				
				// Tiles are shuffled on every render, so their order changes each time the
				// question is shown.
				Collections.shuffle(options);
				for (String option : options) {

					optionCounter++;
					SpannableStringBuilder sb = TestRendererActivity.this.stylizeTestContent(option);
					
					if (!this.test.isFinished) { 
						sb.setSpan(new DragSpannable(option, this.spannedMultiOnDrag, null), 0, sb.length(), 0);
					}
					
					TextView tvv = new TextView(this);
					tvv.setTextSize(20);
					tvv.setText(sb);
					tvv.setMovementMethod(new DragMovementMethod());
					tvv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

					// Tiles go four to a row with equal weight. Example: 6 options give a row of 4
					// then a row of 2, the last row added once optionCounter reaches the pool
					// size.
					if (column == 0) {
						row = new LinearLayout(this.getApplicationContext());
						row.setOrientation(LinearLayout.HORIZONTAL);
						row.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					}
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.weight = 1;
					row.addView(tvv, lp);

					if (++column == 4 || optionCounter == options.size()) {
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						ll.addView(row, index++, lp);
						column = 0;
					}

				}
				
				// After 1.5 s the content collapses on its own if still shown; render() and
				// onPause interrupt the sleep, and the thread then ends without touching the
				// screen.
				this.thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try { 
							Thread.sleep(1500);
							if ((Boolean)animContainer.getTag()) {
								TestRendererActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										toggleContentOnClick.onClick(null);
									}
								});
							}
						} catch (InterruptedException e) { }
						// Clears the field when the thread ends, whether it collapsed the content
						// or was interrupted.
						TestRendererActivity.this.thread = null;
					}
				});
				this.thread.start();
				
				
				SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
				if (!p.contains("explained.type.spannedmultiplechoice")) {
					this.showDialog(DIALOG_EXPLAIN_TYPE_SPANNEDMULTIPLECHOICE);
					p.edit().putBoolean("explained.type.spannedmultiplechoice", true).commit();
				}
			}

			this.findViewById(R.id.testrenderer_sectionsheader).setVisibility(View.GONE);
			this.findViewById(R.id.testrenderer_sections).setVisibility(View.GONE);
			this.findViewById(R.id.testrenderer_questionsheader).setVisibility(View.GONE);
			this.findViewById(R.id.testrenderer_questions).setVisibility(View.GONE);
			
			
			
		} else {
		
			// See if we are in answer mode or question mode.
			boolean isAnswer = (this.currentTestQuestion.answer != null && (this.currentTestQuestion.answer.title.length() > 0)?true:false);
			
			((TextView)this.findViewById(R.id.testrenderer_title)).setText(isAnswer?this.currentTestQuestion.answer.title:this.currentTestQuestion.title);
			
			// Content falls back to the answer's content; with neither, the content view is
			// hidden.
			if (this.currentTestQuestion.content != null && this.currentTestQuestion.content.getXml().length() > 0) {
				tv.setText(TestRendererActivity.this.stylizeTestContent(this.currentTestQuestion.content.getXml()));
			} else {
				if (this.currentTestQuestion.answer != null && this.currentTestQuestion.answer.content != null && this.currentTestQuestion.answer.content.getXml().length() > 0) {
					tv.setText(TestRendererActivity.this.stylizeTestContent(this.currentTestQuestion.answer.content.getXml()));
				} else {
					this.findViewById(R.id.testrenderer_content).setVisibility(View.GONE);
				}
			}
			
			
			// Only questions whose answer has a non-empty title get answer controls.
			if (isAnswer) {
				View ah = this.findViewById(R.id.testrenderer_answerheader);
				LinearLayout ll = (LinearLayout)ah.getParent();
				int cc = ll.getChildCount();
				int i = 0;
				View v = null;
				for (i = 0; i < cc; i++) {
					v = ll.getChildAt(i);
					if (v == ah) break;
				}
				// Controls are inserted right after the answer header, in group and option order.
				i++;
				
				for (TestAnswerOptionGroup og : this.currentTestQuestion.answer.optionGroups) {
					// Each single-choice group becomes one RadioGroup; multiple-choice options
					// become separate checkboxes.
					if (og.selection == TestAnswerOptionGroup.Selection.Single) {
						RadioGroup rg = new RadioGroup(this);
						CompoundButton checkmeRb = null;
						// The group object is kept so the listener can tell which group was
						// cleared.
						rg.setTag(og);

						int acounter = 1;
						StringBuilder sb = null;
						for (TestAnswerOption o : og.options) {
							// A finished test disables the button and makes it draw the
							// correct-answer marks.
							TestAnswerRadioButtonView rb = new TestAnswerRadioButtonView(this, this.test.isFinished, o.isCorrect);
							rb.setTag(o.id);
							sb = new StringBuilder();
							// The label is "title - content" when the option has a title,
							// otherwise "n. content" counting from 1 within the group.
							if (o.title != null && o.title.trim().length() > 0) {
								sb.append(o.title).append(" - ");
							} else {
								sb.append(acounter).append(". ");
							}
							sb.append(TestRendererActivity.this.stylizeTestContent(o.content.getXml()));
							// toString keeps only the text, so underlines from stylizeTestContent
							// do not reach the button.
							rb.setText(sb.toString());
							if (o.isChosen) {
								checkmeRb = rb;
							}
							acounter += 1;
							rg.addView(rb);
						}
						// The saved choice is checked before the listener is attached, so
						// restoring it does not mark the instance unpersisted.
						if (checkmeRb != null) {
							checkmeRb.setChecked(true);
						}
						// Finished tests get no listener, so nothing can change the model.
						if (!this.test.isFinished) {
							rg.setOnCheckedChangeListener(onAnswerRadioGroupCheckChange); 
						}
						ll.addView(rg, i++);
					} else if (og.selection== TestAnswerOptionGroup.Selection.Multiple) {
						// Checkboxes are added straight into the layout without a group.
						int acounter = 1;
						
						StringBuilder sb = null;
						for (TestAnswerOption o : og.options) {
							TestAnswerCheckBoxView cb = new TestAnswerCheckBoxView(this, this.test.isFinished, o.isCorrect);
							cb.setTag(o.id);
							sb = new StringBuilder();
							if (o.title != null && o.title.trim().length() > 0) {
								sb.append(o.title).append(" - ");
							} else {
								sb.append(acounter).append(". ");
							}
							sb.append(TestRendererActivity.this.stylizeTestContent(o.content.getXml()));
							cb.setText(sb.toString());
							acounter += 1;
							// Same order as for radio buttons: restore the check, then attach the
							// listener.
							if (o.isChosen) {
								cb.setChecked(true);
							}
							if (!this.test.isFinished) {
								cb.setOnCheckedChangeListener(onAnswerCompoundCheckChange);
							}
							ll.addView(cb, i++);
						}
					}
				}
				
			} else {
				this.findViewById(R.id.testrenderer_answerheader).setVisibility(View.GONE);
			}
			
			LayoutInflater li = this.getLayoutInflater();
			// Child sections and questions are listed as on the section screen.
			if (this.currentTestQuestion.sections.size() > 0) {
				LinearLayout l = (LinearLayout)this.findViewById(R.id.testrenderer_sections);
				int counter = 0;
				for (TestSection section : this.currentTestQuestion.sections) {
					counter++;
					if (counter != 1) {
						View v = new View(this);
						LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
						v.setLayoutParams(lp);
						v.setBackgroundResource(R.drawable.item_separator);
						l.addView(v);
					}
					l.addView(TestRendererActivity.this.createSectionListItem(li, section));
				}
			} else {
				this.findViewById(R.id.testrenderer_sectionsheader).setVisibility(View.GONE);
				this.findViewById(R.id.testrenderer_sections).setVisibility(View.GONE);
			}
			
			if (this.currentTestQuestion.questions.size() > 0) {
				LinearLayout l = (LinearLayout)this.findViewById(R.id.testrenderer_questions);
				int counter = 0;
				for (TestQuestion question : this.currentTestQuestion.questions) {
					counter++;
					if (counter != 1) {
						View v = new View(this);
						LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
						v.setLayoutParams(lp);
						v.setBackgroundResource(R.drawable.item_separator);
						l.addView(v);
					}
					l.addView(TestRendererActivity.this.createQuestionListItem(li, question));
				}
			} else {
				this.findViewById(R.id.testrenderer_questionsheader).setVisibility(View.GONE);
				this.findViewById(R.id.testrenderer_questions).setVisibility(View.GONE);
			}
		}
		
		// Every question screen gets continue and up; back only when a previous sibling exists.
		this.findViewById(R.id.testrenderer_continue).setOnClickListener(this.continueOnClick);
		this.findViewById(R.id.testrenderer_up).setOnClickListener(this.upOnClick);
		if (this.currentTestQuestion.getPreviousQuestion() != null) {
			this.findViewById(R.id.testrenderer_back).setOnClickListener(this.backOnClick);
		} else {
			this.findViewById(R.id.testrenderer_back).setVisibility(View.GONE);			
		}
		
	}
	
	/**
	 * Moves one level up the tree in place: arr[0] holds a section and arr[1] a question, the
	 * section used when both are set. A section or question parent replaces the entry and clears
	 * the other; at the top, or with both null, both come back null.
	 */
	private void findParent(Object[] arr) {
		TestSection tSection = (TestSection)arr[0];
		TestQuestion tQuestion = (TestQuestion)arr[1];
		
		if (tSection != null) {
			if (tSection.parentSection != null) {
				tSection = tSection.parentSection;
			} else if (tSection.parentQuestion != null) {
				tQuestion = tSection.parentQuestion;
				tSection = null;
			} else {
				tSection = null;
				tQuestion = null;
			}
		} else if (tQuestion != null) {
			if (tQuestion.parentQuestion != null) {
				tQuestion = tQuestion.parentQuestion;
			} else if (tQuestion.parentSection != null) {
				tSection = tQuestion.parentSection;
				tQuestion = null;
			} else {
				tSection = null;
				tQuestion = null;
			}
		}
		// Results are written back into the caller's array, which is how continueOnClick reads
		// them.
		arr[0] = tSection;
		arr[1] = tQuestion;
	}
	
	/**
	 * List row for one child section on section and question screens; the section id in the view
	 * tag is read by sectionslistOnClick.
	 */
	private View createSectionListItem(LayoutInflater li, TestSection section) {
		
		View v = li.inflate(R.layout.testsections_list, null);
		
		((TextView)v.findViewById(R.id.testsections_list_title)).setText(section.title);
		
		TextView status = (TextView)v.findViewById(R.id.testsections_list_status);
		// Finished: score out of worth, correct colour only at full marks. Otherwise complete, or
		// in progress with answered/total counts.
		if (this.test.isFinished) {
			DecimalFormat df = new DecimalFormat("0.#");
			double score = section.calculateScore();
			double worth = section.calculateWorth();
			double percent = score / worth;
			status.setText(this.getResources().getText(R.string.testrenderer_scoreoutof).toString().replace("%(s)s", df.format(score)).replace("%(w)s", df.format(worth)));
			status.setTextColor((percent >= 1) ? this.getResources().getColor(R.color.test_correct) : this.getResources().getColor(R.color.test_unanswered));
		} else {
			status.setText(section.isComplete()?
					this.getResources().getText(R.string.testrenderer_complete):
					this.getResources().getText(R.string.testrenderer_inprogress) + " ( " + section.getAnsweredCount() + "/" + section.getAnswerCount() + " )");
			status.setTextColor(section.isComplete()?this.getResources().getColor(R.color.test_correct):this.getResources().getColor(R.color.test_unanswered));
		}
		
		((TextView)v.findViewById(R.id.testsections_list_numofquestions)).setText(this.getResources().getText(R.string.testrenderer_xquestions).toString().replace("%(n)s", Integer.toString(section.getAnswerCount())));
		v.setTag(section.id);
		v.setClickable(true);
		v.setFocusable(true);
		v.setOnClickListener(this.sectionslistOnClick);
		
		return v;
	}
	
	/**
	 * List row for one child question; its title falls back to the answer's title, then to an
	 * empty string.
	 */
	private View createQuestionListItem(LayoutInflater li, TestQuestion question) {
		
		View v = li.inflate(R.layout.testquestions_list, null);
		
		((TextView)v.findViewById(R.id.testquestions_list_title)).setText((question.title != null && question.title.length() > 0)?question.title:((question.answer != null)?question.answer.title:""));
		
		TextView status = (TextView)v.findViewById(R.id.testquestions_list_status);
		if (this.test.isFinished) {

			DecimalFormat df = new DecimalFormat("0.#");
			double score = question.calculateScore(true);
			double worth = question.calculateWorth(true);
			double percent = score / worth;
			// Answered items show correct at a score of at least 1; containers show score out of
			// worth.
			status.setText((question.answer != null)?((score>=1)?this.getResources().getText(R.string.testrenderer_correct):this.getResources().getText(R.string.testrenderer_incorrect)):this.getResources().getText(R.string.testrenderer_scoreoutof).toString().replace("%(s)s", df.format(score)).replace("%(w)s", df.format(worth)));
			if (percent <= 0) {
				status.setTextColor(this.getResources().getColor(R.color.test_incorrect));
			} else if (percent >= 1) {
				status.setTextColor(this.getResources().getColor(R.color.test_correct));
			} else {
				status.setTextColor(this.getResources().getColor(R.color.test_unanswered));
			}
			
		} else {
			// Answer items read answered or not answered; containers read complete, or in progress
			// with counts.
			status.setText(question.isComplete()?
				((question.answer != null)?this.getResources().getText(R.string.testrenderer_answered):this.getResources().getText(R.string.testrenderer_complete)):
				((question.answer != null)?this.getResources().getText(R.string.testrenderer_notanswered):this.getResources().getText(R.string.testrenderer_inprogress) + " ( " + question.getAnsweredCount() + "/" + question.getAnswerCount() + " )"));
			status.setTextColor(question.isComplete()?this.getResources().getColor(R.color.test_correct):this.getResources().getColor(R.color.test_unanswered));
		}
		
		
		v.setTag(question.id);
		v.setClickable(true);
		v.setFocusable(true);
		v.setOnClickListener(this.questionslistOnClick);
		
		return v;
	}
	
	/**
	 * Fetches the test XML through an ordered broadcast and parses it. The result receiver reads
	 * the final result extras after every receiver has run, then asks the handler to render on
	 * success or to show the load error.
	 */
	private void loadTest(final String id) {
		
		// Dismissed by the result receiver whether or not the test arrived.
		AndroidUtils.showPleaseWaitDialog(this);
		// The worker only sends the broadcast; parsing happens in the result receiver.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Intent testIntent = new Intent();
				testIntent.setAction(Test.ACTION_GETDATA);
				testIntent.setType(Test.MIME_TYPE);
				testIntent.putExtra(Test.EXTRA_ID, id);

				// Receivers matching the action and MIME type can put the XML into the result
				// extras; with no scheduler the result receiver runs on the main thread.
				TestRendererActivity.this.sendOrderedBroadcast(testIntent, null, new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						TestReader reader = new TestReader();
						// false means no empty bundle is created, so null shows that no receiver
						// supplied a result.
						Bundle bundle = getResultExtras(false);
						if (bundle != null && bundle.containsKey(Test.EXTRA_ITEM)) {
							reader.setXml(bundle.getString(Test.EXTRA_ITEM));
							TestRendererActivity.this.test = reader.parse();
						}
						AndroidUtils.dismissPleaseWaitDialog();
						if (TestRendererActivity.this.test == null) {
							TestRendererActivity.this.handler.sendEmptyMessage(TestRendererActivity.MESSAGE_LOADTESTERROR);
							return;
						}
						// With EXTRA_TAKETEST the title page is skipped and a new attempt starts
						// on the overview.
						if (TestRendererActivity.this.takeTest) {
							TestRendererActivity.this.testInstance = new TestInstance(TestRendererActivity.this.test);
							TestRendererActivity.this.testSectionId = null;
							TestRendererActivity.this.testQuestionId = null;
							TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
						}
						// Rendering is posted through the handler rather than called here.
						TestRendererActivity.this.handler.sendEmptyMessage(TestRendererActivity.MESSAGE_RENDER);
						
					}
				}, null, Activity.RESULT_OK, null, null);
			}
		});
		thread.start();
	}

	/**
	 * Loads a stored attempt and its test on a worker thread, then shows the overview through the
	 * handler. An instance whose test is missing is deleted and reported as a load error.
	 */
	private void loadTestInstance(final int id) {
		
		AndroidUtils.showPleaseWaitDialog(this);

		Thread thread = new Thread(new Runnable() {
			public void run() {
				
				// Fields are assigned on the worker thread; render() reads them only after the
				// handler message arrives.
				TestRendererActivity.this.testInstance = TestInstance.get(id);
				TestRendererActivity.this.test = TestRendererActivity.this.testInstance != null ? TestRendererActivity.this.testInstance.getTest() : null;
				
				AndroidUtils.dismissPleaseWaitDialog();
				
				if (TestRendererActivity.this.testInstance == null) {
					TestRendererActivity.this.handler.sendEmptyMessage(TestRendererActivity.MESSAGE_LOADTESTINSTANCEERROR);
					return;
				}
				// The instance exists but its test could not be read, so it is deleted and not
				// offered again.
				if (TestRendererActivity.this.test == null) {
					TestRendererActivity.this.testInstance.delete();
					TestRendererActivity.this.handler.sendEmptyMessage(TestRendererActivity.MESSAGE_LOADTESTINSTANCEERROR);
					return;
				}
				
				// A loaded attempt always opens on the overview.
				TestRendererActivity.this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
				TestRendererActivity.this.testSectionId = null;
				TestRendererActivity.this.testQuestionId = null;
				TestRendererActivity.this.handler.sendEmptyMessage(TestRendererActivity.MESSAGE_RENDER);
				
			}
		});
		thread.start();
	}

	/*
	 * Generate the menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order values 0, 1, 1, 2, 3, 4, 5 keep the items in id order, so position equals id in
		// onPrepareOptionsMenu.
		MenuItem item = menu.add(0, MENU_QUIT, 0, R.string.quit);
		item.setIcon(android.R.drawable.ic_menu_myplaces);
		item = menu.add(0, MENU_OVERVIEW, 1, R.string.testrenderer_currentstatus);
		item.setIcon(android.R.drawable.ic_menu_myplaces);
		item = menu.add(0, MENU_CONTINUE, 1, R.string.testrenderer_continue);
		item.setIcon(android.R.drawable.ic_menu_myplaces);
		item = menu.add(0, MENU_INSTRUCTIONS, 2, R.string.testrenderer_instructions);
		item.setIcon(android.R.drawable.ic_menu_help);
		item = menu.add(0, MENU_PARENTOBJECT, 3, R.string.testrenderer_parentobject);
		item.setIcon(android.R.drawable.ic_menu_myplaces);
		item = menu.add(0, MENU_DELETE, 4, R.string.deleteall);
		item.setIcon(android.R.drawable.ic_menu_delete);
		item = menu.add(0, MENU_FINISH, 5, R.string.testrenderer_finish);
		item.setIcon(android.R.drawable.ic_menu_myplaces);
		return true;
	}

	/*
	 * Shows only the menu items that apply to the current view.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// 0: Quit - Always available
		menu.getItem(0).setVisible(true);
		// 1: Current status overview
		menu.getItem(1).setVisible(false);
		// 2: Continue to the previously viewed location
		menu.getItem(2).setVisible(false);
		// 4: Show the parent section header or parent question content
		menu.getItem(4).setVisible(false);
		// 5: Delete all instances of this test - available on the history page of this test
		menu.getItem(5).setVisible(false);
		// 6: Finish this test  - available on the tests in progress
		menu.getItem(6).setVisible(false);

		// 3: Show instructions of the parent testsection or testquestion.
		menu.getItem(3).setVisible(false);

		// After hiding all but quit, items are shown by screen: delete-all on history; continue
		// and finish on the overview of an unfinished test; status, finish, parent object and
		// instructions on section and question screens, the last two only when the parent has a
		// header or content, or instructions.
		switch (this.currentView) {
		case EXTRA_VIEW_HISTORY:
			menu.getItem(5).setVisible(true);
			break;
		case EXTRA_VIEW_OVERVIEW:
			// Continue appears only when the status item saved a location.
			if (this.previousView != -1 && !this.test.isFinished) {
				menu.getItem(2).setVisible(true);
			}
			if (!this.test.isFinished) {
				menu.getItem(6).setVisible(true);
			}
			break;
		case EXTRA_VIEW_SECTION:
		case EXTRA_VIEW_QUESTION:
			menu.getItem(1).setVisible(true);
			if (!this.test.isFinished) {
				menu.getItem(6).setVisible(true);
			}
			if (this.currentTestSection != null) {
				if ((this.currentTestSection.parentSection != null && this.currentTestSection.parentSection.header != null && this.currentTestSection.parentSection.header.getXml().length() > 0) ||
					(this.currentTestSection.parentQuestion != null && this.currentTestSection.parentQuestion.content != null && this.currentTestSection.parentQuestion.content.getXml().length() > 0)) {
					menu.getItem(4).setVisible(true);
				}
				if ((this.currentTestSection.parentSection != null && this.currentTestSection.parentSection.instructions != null && this.currentTestSection.parentSection.instructions.size() > 0) || 
					(this.currentTestSection.parentQuestion != null && this.currentTestSection.parentQuestion.instructions != null && this.currentTestSection.parentQuestion.instructions.size() > 0)) {
					menu.getItem(3).setVisible(true);
				}
			} else if (this.currentTestQuestion != null) {
				if ((this.currentTestQuestion.parentSection != null && this.currentTestQuestion.parentSection.header != null && this.currentTestQuestion.parentSection.header.getXml().length() > 0) ||
					(this.currentTestQuestion.parentQuestion != null && this.currentTestQuestion.parentQuestion.content != null && this.currentTestQuestion.parentQuestion.content.getXml().length() > 0)) {
					menu.getItem(4).setVisible(true);
				}
				if ((this.currentTestQuestion.parentSection != null && this.currentTestQuestion.parentSection.instructions != null && this.currentTestQuestion.parentSection.instructions.size() > 0) || 
					(this.currentTestQuestion.parentQuestion != null && this.currentTestQuestion.parentQuestion.instructions != null && this.currentTestQuestion.parentQuestion.instructions.size() > 0)) {
					menu.getItem(3).setVisible(true);
				}
			}
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Menu item selection. Will route user based on selected menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Quit leaves the title page and saved attempts directly; an unsaved attempt asks first.
		switch (item.getItemId()) {
		case MENU_QUIT:
			if (this.currentView == TestRendererActivity.EXTRA_VIEW_HISTORY || this.currentView == TestRendererActivity.EXTRA_VIEW_TITLEPAGE) {
				this.finish();
			} else if (this.testInstance.isPersisted()) {
				this.finish();
			} else {
				this.showDialog(DIALOG_SAVEANDMENU);
			}
			break;
			// Remembers the current location so continue can return to it, then shows the
			// overview.
			case MENU_OVERVIEW:
				this.previousView = this.currentView;
				this.previousTestSectionId = this.testSectionId;
				this.testSectionId = null;
				this.currentTestSection = null;
				this.previousTestQuestionId = this.testQuestionId;
				this.testQuestionId = null;
				this.currentTestQuestion = null;
				this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
				
				this.render();
				break;
			// Same restore as in continueOnClick.
			case MENU_CONTINUE:
				if (this.previousView != -1) {
					
					// If we've walked up the chain, continue button goes to the previous location
					this.currentView = this.previousView;
					this.previousView = -1;
					
					this.testSectionId = this.previousTestSectionId;
					if (this.testSectionId != null) this.currentTestSection = this.test.getSection(this.testSectionId);
					
					this.testQuestionId = this.previousTestQuestionId;
					if (this.testQuestionId != null) this.currentTestQuestion = this.test.getQuestion(this.testQuestionId);
					this.render();
				}
				break;
			case MENU_INSTRUCTIONS:
				showDialog(DIALOG_INSTRUCTIONS);
				break;
			case MENU_PARENTOBJECT:
				showDialog(DIALOG_PARENTOBJECT);
				break;
			case MENU_DELETE:
				// If the resume marker points at any attempt of this test it is removed before
				// they are all deleted.
				SharedPreferences preferences = this.getSharedPreferences("TestPreferences", Context.MODE_PRIVATE);
				int pid = preferences.getInt("currentTestInstance", -1);
				if (pid != -1) {
					Integer ids[] = TestInstance.getInstanceIds(this.testId);
					for (int i = 0; i < ids.length; i++) {
						if (pid == ids[i]) {
							preferences.edit().remove("currentTestInstance").commit();
							break;
						}
					}
				}
				// Deletes every stored attempt of this test, then refreshes the history tab.
				TestInstance.delete(this.testId);
				this.renderHistory();
				break;
			case MENU_FINISH:
				this.showDialog(DIALOG_FINISHTEST);
				break;
		}
		// super runs for every item, after the handling above.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		MenuItem item = menu.add(0, 0, 0, R.string.delete);
		item.setIcon(android.R.drawable.ic_menu_delete);
	}
	
	/**
	 * Builds dialogs on their first showDialog; the activity keeps and reuses them. Those whose
	 * text depends on the current location call removeDialog when closed so the next showing is
	 * rebuilt.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		SpannableStringBuilder msg;
		switch(id) {
		case DIALOG_EXPLAIN_TYPE_SPANNEDMULTIPLECHOICE:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.information)
				.setMessage(R.string.testrenderer_explain_spannedmultiplechoice)
				.setCancelable(false)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			break;
		case DIALOG_EXPLAIN_OVERVIEW:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.information)
				.setMessage(R.string.testrenderer_explain_overview)
				.setCancelable(false)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			break;
		case DIALOG_INSTRUCTIONS:
			// Instructions of the parent section come first, else those of the parent question;
			// with neither the message is null and the dialog has no message.
			msg = null;
			if (this.currentTestSection != null) {
				if (this.currentTestSection.parentSection != null && this.currentTestSection.parentSection.instructions.size() > 0 ) {
					StringBuilder sb = new StringBuilder();
					for (TestInstruction instruction : this.currentTestSection.parentSection.instructions) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						if (instruction.title != null && instruction.title.length() > 0) {
							sb.append(instruction.title).append("\n");
						}
						sb.append(instruction.content.getXml());
					}
					msg = TestRendererActivity.this.stylizeTestContent(sb.toString());
				} else if (this.currentTestSection.parentQuestion != null && this.currentTestSection.parentQuestion.instructions.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (TestInstruction instruction : this.currentTestSection.parentQuestion.instructions) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						if (instruction.title != null && instruction.title.length() > 0) {
							sb.append(instruction.title).append("\n");
						}
						sb.append(instruction.content.getXml());
					}
					msg = TestRendererActivity.this.stylizeTestContent(sb.toString());
				}
			} else if (this.currentTestQuestion != null) {
				if (this.currentTestQuestion.parentSection != null && this.currentTestQuestion.parentSection.instructions.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (TestInstruction instruction : this.currentTestQuestion.parentSection.instructions) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						if (instruction.title != null && instruction.title.length() > 0) {
							sb.append(instruction.title).append("\n");
						}
						sb.append(instruction.content.getXml());
					}
					msg = TestRendererActivity.this.stylizeTestContent(sb.toString());
				} else if (this.currentTestQuestion.parentQuestion != null && this.currentTestQuestion.parentQuestion.instructions.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (TestInstruction instruction : this.currentTestQuestion.parentQuestion.instructions) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						if (instruction.title != null && instruction.title.length() > 0) {
							sb.append(instruction.title).append("\n");
						}
						sb.append(instruction.content.getXml());
					}
					msg = TestRendererActivity.this.stylizeTestContent(sb.toString());
				}
			}
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.testrenderer_instructions)
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// Removing drops the cached dialog so the next showing reflects the new
						// location.
						TestRendererActivity.this.removeDialog(DIALOG_INSTRUCTIONS);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						arg0.dismiss();
						TestRendererActivity.this.removeDialog(DIALOG_INSTRUCTIONS);
					}
				})
				.create();
			break;
		case DIALOG_FINISHTEST:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.testrenderer_finish)
				.setMessage(R.string.testrenderer_finishconfirm)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// Finishing runs after the dialog closes; declining leaves the test as it
						// was.
						TestRendererActivity.this.finishTest();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				})
				.create();
			break;
		case DIALOG_PARENTOBJECT:
			// Header of the parent section, else content of the parent question.
			msg = null;
			if (this.currentTestSection != null) {
				if (this.currentTestSection.parentSection != null && this.currentTestSection.parentSection.header != null) {
					msg = TestRendererActivity.this.stylizeTestContent(this.currentTestSection.parentSection.header.getXml());
				} else if (this.currentTestSection.parentQuestion != null && this.currentTestSection.parentQuestion.content != null) {
					msg = TestRendererActivity.this.stylizeTestContent(this.currentTestSection.parentQuestion.content.getXml());
				} else {
					msg = null;
				}
			} else if (this.currentTestQuestion != null) {
				if (this.currentTestQuestion.parentSection != null && this.currentTestQuestion.parentSection.header != null) {
					msg = TestRendererActivity.this.stylizeTestContent(this.currentTestQuestion.parentSection.header.getXml());
				} else if (this.currentTestQuestion.parentQuestion != null && this.currentTestQuestion.parentQuestion.content != null) {
					msg = TestRendererActivity.this.stylizeTestContent(this.currentTestQuestion.parentQuestion.content.getXml());
				} else {
					msg = null;
				}
			} else {
				msg = null;
			}
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.testrenderer_parentobject)
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						TestRendererActivity.this.removeDialog(DIALOG_PARENTOBJECT);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						arg0.dismiss();
						TestRendererActivity.this.removeDialog(DIALOG_PARENTOBJECT);
					}
				})
				.create();
			break;
		case DIALOG_SAVETESTERROR:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.testrenderer_savetesterror)
				.setCancelable(false)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				})
				.create();
			break;
		case DIALOG_SAVEANDMENU:
			// Yes saves and returns to the main menu, No discards the attempt, Cancel only closes.
			// The message depends on isFinished at the time the dialog is first built, as it is
			// kept for reuse.
			final Context activity = this;
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.alert)
				.setMessage(this.test.isFinished?R.string.testrenderer_wouldyouliketosave_finished:R.string.testrenderer_wouldyouliketosave_inprogress)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						AndroidUtils.showPleaseWaitDialog(activity);
						// Saving runs off the UI thread behind the wait dialog; a failed save
						// posts the error dialog through the handler.
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									TestRendererActivity.this.testInstance.save();
									// Unfinished attempts are also marked for resuming.
									if (!TestRendererActivity.this.testInstance.getTest().isFinished) {
										TestRendererActivity.this.persistTestInstance();
									}
									AndroidUtils.dismissPleaseWaitDialog();
									// Opens the main menu and closes this screen.
									TestRendererActivity.this.startActivity(new Intent(activity, MainMenu.class));
									TestRendererActivity.this.finish();
								} catch (FileNotFoundException e) {
									AndroidUtils.dismissPleaseWaitDialog();
									TestRendererActivity.this.handler.sendEmptyMessage(TestRendererActivity.MESSAGE_SAVETESTERROR);
								}
							}
						});
						t.start();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// shouldSave false makes onPause skip saving the deleted attempt.
						TestRendererActivity.this.shouldSave = false;
						TestRendererActivity.this.unpersistTestInstance();
						TestRendererActivity.this.testInstance.delete();
						TestRendererActivity.this.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				})
				.create();
			break;
		case DIALOG_LOADTESTERROR:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.testrenderer_loadtesterror)
				.setCancelable(false)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						TestRendererActivity.this.finish();
					}
				})
				.create();
			break;
		case DIALOG_LOADTESTINSTANCEERROR:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.testrenderer_loadtestinstanceerror)
				.setCancelable(false)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						TestRendererActivity.this.finish();
					}
				})
				.create();
			break;
		case DIALOG_STARTEDINCORRECTLY:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.testrenderer_startedincorrectly)
				.setCancelable(false)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						TestRendererActivity.this.finish();
					}
				})
				.create();
			break;
		default:
			// Unknown ids go to the platform default.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Ends the attempt: marks the test finished, records the result in the test's metadata and
	 * shows the graded overview.
	 */
	private void finishTest() {
		
		// Finished attempts are not resumed.
		this.unpersistTestInstance();
		
		this.test.isFinished = true;
		// Makes the result be saved on pause or offered for saving on quit.
		this.testInstance.setPersisted(false);
		this.currentView = TestRendererActivity.EXTRA_VIEW_OVERVIEW;
		this.currentTestSection = null;
		this.currentTestQuestion = null;
		this.testSectionId = null;
		this.testQuestionId = null;
		
		double score = this.test.calculateScore();
		double worth = this.test.calculateWorth();
		// Example: score 37.5 of worth 50 stores percent "75", score "37" (the cast truncates) and
		// finalWorth "50".
		long percent = Math.round((score / worth) * 100);

		this.test.addMetadata("percent", Long.toString(percent));
		this.test.addMetadata("score", Integer.toString((int)score));
		this.test.addMetadata("finalWorth", Integer.toString((int)worth));
		
		// With isFinished set, render() now shows scores, colours and the correct answers.
		this.render();
		
		FlurryAgent.onEvent("testrenderer.finishtest", new HashMap<String, String>() {{put("testId", TestRendererActivity.this.test.id);}});
	}

	/**
	 * Ring drawn in the finger overlay window: a circle with three spokes and short arcs, turning
	 * slowly once drawn.
	 */
	private class FingerMarker extends View {
		
		/**
		 * Created on the UI thread with the view, so timer ticks end in invalidate() there.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message message) {
				FingerMarker.this.invalidate();
			}
		};
		/**
		 * Runs on the Timer's thread every 33 ms adding 2 degrees: about 60 degrees a second, a
		 * full turn in roughly 6 s.
		 */
		private TimerTask animTimerTask = new TimerTask() {
			@Override
			public void run() {
				FingerMarker.this.animRotation += 2;
				if (FingerMarker.this.animRotation >= 360) {
					FingerMarker.this.animRotation -= 360;
				}
				FingerMarker.this.handler.sendEmptyMessage(0);
			}
		};
		private int color = 0;
		private int animRotation = 0;
		private final Timer animTimer = new Timer();
		private boolean animStarted = false;
		
		public FingerMarker(Context context) {
			super(context);
		}
		
		/**
		 * Called from the drag callbacks to turn the ring red or green.
		 */
		public synchronized void setColor(int color) {
			this.color = color;
			invalidate();
		}
		
		/**
		 * Stops the rotation when the window is removed in onDragEnd.
		 */
		@Override
		protected void onDetachedFromWindow() {
			this.animTimerTask.cancel();
			this.animTimer.purge();
			this.animTimer.cancel();
		}
		@Override
		public void draw(Canvas canvas) {
			Paint p = new Paint();
			p.setColor(this.color);
			p.setFlags(Paint.ANTI_ALIAS_FLAG);
			p.setStrokeWidth(5);
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.STROKE);

			int h = canvas.getHeight();
			int w = canvas.getWidth();
			float ch = h/2;
			float cw = w/2;
			// The circle is inset 7.5 px from the top and bottom edges so its stroke stays inside
			// the view.
			float radius = ch-7.5F;
			
			// Rotating the canvas first turns everything drawn after it about the centre.
			canvas.rotate(this.animRotation, cw, ch);
			canvas.drawCircle(cw, ch, radius, p);
			
			p.setStrokeWidth(7.5F);
			int counter = 0;
			// Three spokes at 120, 240 and 360 degrees, each ending on the circle with a 40 degree
			// arc centred on it. Example: the first spoke at 120 degrees gets an arc from 100 to
			// 140.
			while (++counter <= 3) {
				double radians = counter * (Math.PI * 2F / 3F);
				double degrees = radians * (180F / Math.PI);
				int circleX = (int)(cw + radius * Math.cos(radians));
				int circleY = (int)(ch + radius * Math.sin(radians));						
				canvas.drawLine(cw, ch, circleX, circleY, p);
				// The arc's box is inset by 3.75 px, half the 7.5 px stroke, so the thick arc is
				// not clipped.
				canvas.drawArc(new RectF(3.75F, 3.75F, w - 3.75F, h - 3.75F), (float)degrees-20, 40, false, p);
			}
			// The timer is scheduled once, on the first draw, when the view is already in its
			// window.
			if (!this.animStarted) {
				this.animStarted = true;
				this.animTimer.schedule(this.animTimerTask, 33, 33);
			}
		}
		
	}
	
	/**
	 * Checkbox that, once the answer is shown, is disabled and marks itself: a green ring on
	 * correct options, a red cross on checked wrong ones.
	 */
	private class TestAnswerCheckBoxView extends CheckBox {
		
		private boolean showAnswer;
		private boolean isCorrect;
		
		public TestAnswerCheckBoxView(Context context, boolean showAnswer, boolean isCorrect) {
			super(context);
			this.setAnswerShown(showAnswer);
			this.isCorrect = isCorrect;
		}
	
		/**
		 * Disabling here is what stops changes after the test is finished.
		 */
		public void setAnswerShown(boolean showAnswer) {
			this.showAnswer = showAnswer;
			this.setEnabled(!showAnswer);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (this.showAnswer) {
					
				Paint p = new Paint();
				DisplayMetrics dm = new DisplayMetrics();
				TestRendererActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale = dm.density;
				p.setStrokeWidth(5);
				p.setAntiAlias(true);
				// The mark is centred 19 dp from the left at half height, with a 19 dp radius.
				// Example: density 2 gives a centre at x 38 px and a radius of 38 px.
				float x1 = 19 * scale;
				float x2 = this.getHeight() / 2;
				float s = 19 * scale;
				if (this.isCorrect) {
					p.setColor(Color.GREEN);
					p.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(x1, x2, s, p);
				} else if (this.isChecked()) {
					p.setColor(Color.RED);
					canvas.drawLines(new float[] {
						x1-s, x2-s, x1+s, x2+s,
						x1-s, x2+s, x1+s, x2-s
					}, p);
				}
				// invalidate inside onDraw asks for another draw, so the view keeps redrawing
				// while the answer is shown.
				this.invalidate();
			}
		}
	}

	/**
	 * Radio button counterpart with the same answer marks.
	 */
	private class TestAnswerRadioButtonView extends RadioButton {
		
		private boolean showAnswer;
		private boolean isCorrect;
		
		public TestAnswerRadioButtonView(Context context, boolean showAnswer, boolean isCorrect) {
			super(context);
			this.setAnswerShown(showAnswer);
			this.isCorrect = isCorrect;
		}
	
		public void setAnswerShown(boolean showAnswer) {
			this.showAnswer = showAnswer;
			this.setEnabled(!showAnswer);
		}
		
		/**
		 * Same drawing as TestAnswerCheckBoxView.onDraw; the red cross appears only on the checked
		 * wrong option.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (this.showAnswer) {
					
				Paint p = new Paint();
				DisplayMetrics dm = new DisplayMetrics();
				TestRendererActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale = dm.density;
				p.setStrokeWidth(5);
				p.setAntiAlias(true);
				float x1 = 19 * scale;
				float x2 = this.getHeight() / 2;
				float s = 19 * scale;
				if (this.isCorrect) {
					p.setColor(Color.GREEN);
					p.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(x1, x2, s, p);
				} else if (this.isChecked()) {
					p.setColor(Color.RED);
					canvas.drawLines(new float[] {
						x1-s, x2-s, x1+s, x2+s,
						x1-s, x2+s, x1+s, x2-s
					}, p);
				}
				this.invalidate();
			}
		}
	}
	
}
