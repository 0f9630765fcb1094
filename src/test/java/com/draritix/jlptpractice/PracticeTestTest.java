/*
 * Runs the bundled demo test through TestSelector and TestRendererActivity with native graphics:
 * listing, details and attempt history, taking and scoring it, dragging tiles into blanks, saving
 * and resuming attempts, and section navigation from a hand-written attempt file. Before each test
 * the demo test is registered and every attempt file under ATTEMPTS is deleted, so file counts
 * start at zero. press() opens the selector, clicks a button on the demo row and builds the
 * renderer from the intent that click started. The other helpers read titles, answer controls and
 * the latest dialog, and most steps idle the main looper so posted UI work is finished before
 * anything is asserted.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.draritix.utils.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Native graphics: the drag into blanks finds characters by their real positions on screen.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PracticeTestTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Saved attempts are files here, named from the test id, the attempt id and a suffix; a
	 * renderer given EXTRA_ID 7 loads the file named with _7_.
	 */
	private static final File ATTEMPTS = new File("/sdcard/.data/jlptpractice/testinstances");

	@Before
	public void demoTestInstalledAndNoAttempts() throws Exception {
		Ui.registerWithTypes(DemoTest1.class);
		// listFiles gives null while the directory does not exist, which the loop guard allows
		// for.
		File[] files = ATTEMPTS.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static void answerDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** Opens the selector as the main menu's Test button does and waits for the list. */
	private TestSelector openSelector() throws Exception {
		final TestSelector selector = Robolectric.buildActivity(TestSelector.class).setup().get();
		// Only a showing AlertDialog is answered: the one-time notice is closed with its positive
		// button, and any other dialog is taken to be a resume offer and declined.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			// The one-time notice closes with its only button; a resume offer is declined.
			boolean notice = dialogMessage().equals(context.getString(R.string.testselector_buymoread));
			answerDialog(notice ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		}
		final ListView list = (ListView) selector.findViewById(R.id.testselector_list);
		// The adapter is set once the list has loaded; populateItems then lays out the rows so
		// getChildAt(0) returns the demo row.
		Ui.until(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return selector;
	}

	private static View demoRow(TestSelector selector) {
		return ((ListView) selector.findViewById(R.id.testselector_list)).getChildAt(0);
	}

	/** Presses a button of the demo test's row and opens the screen it starts. */
	private ActivityController<TestRendererActivity> press(int button) throws Exception {
		TestSelector selector = openSelector();
		demoRow(selector).findViewById(button).performClick();
		ActivityController<TestRendererActivity> controller =
				Robolectric.buildActivity(TestRendererActivity.class, shadowOf(selector).getNextStartedActivity()).setup();
		final TestRendererActivity renderer = controller.get();
		// Taking the test shows a Continue button, while details show a tab host, so either one
		// means the screen is ready.
		Ui.until(() -> renderer.findViewById(R.id.testrenderer_continue) != null || renderer.findViewById(android.R.id.tabhost) != null);
		return controller;
	}

	private static String title(TestRendererActivity renderer) {
		View section = renderer.findViewById(R.id.test_section_title);
		// A section title is read when one is present, otherwise the renderer's own title.
		return ((TextView) (section != null ? section : renderer.findViewById(R.id.testrenderer_title))).getText().toString();
	}

	private static void tap(TestRendererActivity renderer, int id) {
		renderer.findViewById(id).performClick();
		idle();
	}

	/** Presses Continue the given number of times. */
	private static void next(TestRendererActivity renderer, int times) {
		for (int i = 0; i < times; i++) {
			tap(renderer, R.id.testrenderer_continue);
		}
	}

	/** The answer controls below the answer header: radio groups and check boxes. */
	private static List<View> controls(TestRendererActivity renderer) {
		// Only direct children of the answer header's parent are scanned, so choose(renderer, 1,
		// 0) means the second radio group or check box among them.
		LinearLayout part = (LinearLayout) renderer.findViewById(R.id.testrenderer_answerheader).getParent();
		List<View> found = new ArrayList<View>();
		for (int i = 0; i < part.getChildCount(); i++) {
			if (part.getChildAt(i) instanceof RadioGroup || part.getChildAt(i) instanceof CheckBox) {
				found.add(part.getChildAt(i));
			}
		}
		return found;
	}

	private static void choose(TestRendererActivity renderer, int group, int option) {
		((RadioButton) ((RadioGroup) controls(renderer).get(group)).getChildAt(option)).performClick();
	}

	/**
	 * Drags the tile with the given text into the first empty blank of a sentence and lets go
	 * there, or goes on back to the tile (away 1) or out of the window (away 2) and lets go there.
	 */
	private static void drag(TestRendererActivity renderer, String tileText, TextView sentence, int away) {
		LinearLayout part = (LinearLayout) renderer.findViewById(R.id.testrenderer_answerheader).getParent();
		TextView tile = null;
		for (int i = 0; i < part.getChildCount() && tile == null; i++) {
			if (part.getChildAt(i) instanceof LinearLayout) {
				TextView t = Ui.findText(part.getChildAt(i), tileText);
				// The tile must match the text exactly, not just be the view Ui.findText returned.
				if (t != null && t.getText().toString().equals(tileText)) {
					tile = t;
				}
			}
		}
		int[] at = new int[2];
		tile.getLocationOnScreen(at);
		float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
		Spanned text = (Spanned) sentence.getText();
		// The first DragSpannable is taken as the empty blank; the +2 places the offset inside it,
		// so a blank starting at 3 is aimed at offset 5.
		AndroidUtils.DragSpannable blank = text.getSpans(0, text.length(), AndroidUtils.DragSpannable.class)[0];
		int offset = text.getSpanStart(blank) + 2;
		Layout layout = sentence.getLayout();
		int line = layout.getLineForOffset(offset);
		sentence.getLocationOnScreen(at);
		// Screen x is the view's position plus its left padding plus the offset's horizontal
		// position in the layout; y is the middle of that line.
		float bx = at[0] + sentence.getPaddingLeft() + layout.getPrimaryHorizontal(offset);
		float by = at[1] + sentence.getPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long now = SystemClock.uptimeMillis();
		// Down at the tile's centre, then a 1-pixel move, then a move over the blank.
		tile.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		tile.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + 1, y, 0));
		tile.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, bx, by, 0));
		// The release point is the blank when away is 0, the tile's centre when it is 1, and (-50,
		// -50), outside the window, when it is 2.
		float rx = away == 0 ? bx : away == 1 ? x : -50, ry = away == 0 ? by : away == 1 ? y : -50;
		tile.onTouchEvent(MotionEvent.obtain(now, now + 25, MotionEvent.ACTION_MOVE, rx, ry, 0));
		tile.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, rx, ry, 0));
		idle();
	}

	@Test
	public void selectorListsTheDemoTestWithItsNoticeAndMenu() throws Exception {
		// Back on the one-time notice loads the list as its button does.
		TestSelector selector = Robolectric.buildActivity(TestSelector.class).setup().get();
		assertEquals(context.getString(R.string.testselector_buymoread), dialogMessage());
		ShadowDialog.getLatestDialog().onBackPressed();
		final ListView list = (ListView) selector.findViewById(R.id.testselector_list);
		Ui.until(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		View row = demoRow(selector);
		assertEquals("Demo test", ((TextView) row.findViewById(R.id.testselector_listitem_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.testselector_listitem_description)).getText().toString().startsWith("A short practice test"));
		ImageView icon = (ImageView) row.findViewById(R.id.testselector_listitem_icon);
		assertEquals(R.drawable.demotest1_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, row.findViewById(R.id.testselector_listitem_continue).getVisibility());
		// Opening the selector again shows no second notice, so the count over all shown dialogs
		// stays 1.
		openSelector();
		int notices = 0;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && context.getString(R.string.testselector_buymoread).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				notices++;
			}
		}
		assertEquals(1, notices);

		// Menu.FIRST + 1 starts a market search, Menu.FIRST + 3 the more-apps list, and Menu.FIRST
		// the main menu.
		shadowOf(selector).clickMenuItem(Menu.FIRST + 1);
		assertEquals("market://search?q=\"JLPT Practice Test\"", shadowOf(selector).getNextStartedActivity().getDataString());
		shadowOf(selector).clickMenuItem(Menu.FIRST + 3);
		assertEquals(MoreAppsActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
		shadowOf(selector).clickMenuItem(Menu.FIRST);
		assertEquals(MainMenu.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailsShowTheInfoAndHistoryOfAttempts() throws Exception {
		// Each pass saves an attempt whose first question is answered with a different option, 0
		// and then 1.
		for (int attempt = 0; attempt < 2; attempt++) {
			ActivityController<TestRendererActivity> controller = press(R.id.testselector_listitem_take);
			next(controller.get(), 3);
			choose(controller.get(), 0, attempt);
			controller.pause().stop();
			// Keeps the two saves more than a second apart.
			Thread.sleep(1100);
		}
		TestRendererActivity renderer = press(R.id.testselector_listitem_details).get();
		assertEquals("Demo test", renderer.getTitle().toString());
		assertEquals("11 questions", ((TextView) renderer.findViewById(R.id.testrenderer_numofquestions)).getText().toString());
		TabHost tabs = (TabHost) renderer.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		idle();
		// The tab host is looked up again after each tab switch rather than reused.
		tabs = (TabHost) renderer.findViewById(android.R.id.tabhost);
		ListView history = (ListView) renderer.findViewById(R.id.test_titlepage_history);
		assertEquals(2, history.getAdapter().getCount());
		tabs.setCurrentTab(0);
		idle();
		LinearLayout info = (LinearLayout) renderer.findViewById(R.id.testrenderer_otherinfo);
		// The info tab shows two lines, the first being the JLPT level.
		assertEquals(2, info.getChildCount());
		assertEquals("JLPT: N3", ((TextView) info.getChildAt(0)).getText().toString());

		tabs = (TabHost) renderer.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		idle();
		history = (ListView) renderer.findViewById(R.id.test_titlepage_history);
		shadowOf(history).populateItems();
		assertTrue(((TextView) history.getChildAt(0).findViewById(R.id.testinstance_status)).getText().toString().contains(context.getString(R.string.testrenderer_inprogress)));
		history.showContextMenuForChild(history.getChildAt(0));
		idle();
		// The first item of the history row's context menu deletes that attempt, leaving one.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		history = (ListView) renderer.findViewById(R.id.test_titlepage_history);
		assertEquals(1, history.getAdapter().getCount());
		// Menu item 5 clears the whole history, and the attempts directory ends up empty.
		shadowOf(renderer).clickMenuItem(5);
		history = (ListView) renderer.findViewById(R.id.test_titlepage_history);
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(0, ATTEMPTS.listFiles().length);
	}

	@Test
	public void takeFinishAndReviewTheTest() throws Exception {
		TestRendererActivity renderer = press(R.id.testselector_listitem_take).get();
		// Taking the test opens on the overview with an explanation dialog.
		assertEquals(context.getString(R.string.testrenderer_explain_overview), dialogMessage());
		assertEquals("1 / 9", ((TextView) renderer.findViewById(R.id.testrenderer_questionsanswered)).getText().toString());
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Vocabulary", title(renderer));
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Example", title(renderer));
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Question 1", title(renderer));
		choose(renderer, 0, 0);
		// Menu items 3 and 4 open dialogs with the current question's texts.
		shadowOf(renderer).clickMenuItem(3);
		assertTrue(dialogMessage().contains("Choose the best reading"));
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		shadowOf(renderer).clickMenuItem(4);
		assertEquals("Readings of the underlined words.", dialogMessage());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Question 2", title(renderer));
		tap(renderer, R.id.testrenderer_back);
		assertEquals("Question 1", title(renderer));
		// Going back shows the answer given before.
		assertTrue(((RadioButton) ((RadioGroup) controls(renderer).get(0)).getChildAt(0)).isChecked());
		tap(renderer, R.id.testrenderer_continue);
		choose(renderer, 0, 0);
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Question 3", title(renderer));
		((CheckBox) controls(renderer).get(0)).performClick();
		((CheckBox) controls(renderer).get(1)).performClick();
		// Up leaves the question for its section's page.
		tap(renderer, R.id.testrenderer_up);
		assertEquals("Vocabulary", title(renderer));
		// Menu item 1 shows the overview with its answered count, and menu item 2 returns to the
		// section.
		shadowOf(renderer).clickMenuItem(1);
		assertEquals("4 / 9", ((TextView) renderer.findViewById(R.id.testrenderer_questionsanswered)).getText().toString());
		shadowOf(renderer).clickMenuItem(2);
		assertEquals("Vocabulary", title(renderer));
		// From Vocabulary, Continue passes Example, Questions 1, 2 and 3, and then reaches Grammar
		// on the fifth press.
		next(renderer, 5);
		assertEquals("Grammar", title(renderer));
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Question 4", title(renderer));
		choose(renderer, 0, 0);
		choose(renderer, 1, 0);
		tap(renderer, R.id.testrenderer_continue);
		// Continue after the last question returns to the overview.
		assertEquals("5 / 9", ((TextView) renderer.findViewById(R.id.testrenderer_questionsanswered)).getText().toString());
		((View) Ui.findText(renderer.findViewById(R.id.testrenderer_results), "Reading").getParent()).performClick();
		idle();
		assertEquals("Reading", title(renderer));
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Text", title(renderer));
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Question 5", title(renderer));
		choose(renderer, 0, 0);
		tap(renderer, R.id.testrenderer_continue);
		assertEquals("Question 6", title(renderer));
		choose(renderer, 0, 1);
		tap(renderer, R.id.testrenderer_up);
		assertEquals("Text", title(renderer));
		tap(renderer, R.id.testrenderer_up);
		assertEquals("Reading", title(renderer));
		((View) Ui.findText(renderer.findViewById(R.id.testrenderer_questions), "Question 7").getParent()).performClick();
		idle();
		assertEquals("Question 7", title(renderer));
		// Opening this question also shows a dialog, which is closed here.
		answerDialog(AlertDialog.BUTTON_POSITIVE);

		LinearLayout part = (LinearLayout) renderer.findViewById(R.id.testrenderer_answerheader).getParent();
		TextView first = Ui.findText(part, "1: ");
		TextView second = Ui.findText(part, "2: ");
		// A tile taken back to the pool or out of the window is not dropped.
		drag(renderer, "を", first, 1);
		drag(renderer, "を", first, 2);
		assertFalse(Ui.findText(part, "1: ").getText().toString().contains("本を"));
		drag(renderer, "を", first, 0);
		drag(renderer, "で", second, 0);
		assertTrue(Ui.findText(part, "1: ").getText().toString().contains("本を読みます"));
		assertTrue(Ui.findText(part, "2: ").getText().toString().contains("下で水"));

		// Menu item 6 finishes the test once the dialog is confirmed.
		shadowOf(renderer).clickMenuItem(6);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		String total = ((TextView) renderer.findViewById(R.id.testrenderer_totalscore)).getText().toString();
		// Question 6 was answered with option 1, and the total shows 9 out of 11.
		assertTrue(total, total.startsWith("9 out of 11"));
		assertEquals(context.getString(R.string.testrenderer_pass), ((TextView) renderer.findViewById(R.id.testrenderer_overviewstatus)).getText().toString());
		assertEquals(View.GONE, renderer.findViewById(R.id.testrenderer_continue).getVisibility());

		View results = renderer.findViewById(R.id.testrenderer_results);
		View wrong = (View) Ui.findText(results, "Question 6").getParent();
		assertEquals(context.getString(R.string.testrenderer_incorrect), ((TextView) wrong.findViewById(R.id.leftright_right)).getText().toString());
		assertEquals(context.getString(R.string.testrenderer_correct), ((TextView) ((View) Ui.findText(results, "Question 1").getParent()).findViewById(R.id.leftright_right)).getText().toString());
		// In review the given answer stays checked but cannot be changed.
		wrong.performClick();
		idle();
		RadioButton picked = (RadioButton) ((RadioGroup) controls(renderer).get(0)).getChildAt(1);
		assertTrue(picked.isChecked());
		assertFalse(picked.isEnabled());
	}

	@Test
	public void leavingSavesTheAttemptForResumingAndQuitCanDiscardIt() throws Exception {
		ActivityController<TestRendererActivity> controller = press(R.id.testselector_listitem_take);
		next(controller.get(), 3);
		choose(controller.get(), 0, 0);
		controller.pause().stop();
		// Stopping the renderer mid-test saves the attempt as one file.
		assertEquals(1, ATTEMPTS.listFiles().length);

		// Back on the resume offer keeps the attempt and loads the list.
		TestSelector declined = Robolectric.buildActivity(TestSelector.class).setup().get();
		// Back on the resume offer leaves the file and loads the list.
		ShadowDialog.getLatestDialog().onBackPressed();
		final ListView list = (ListView) declined.findViewById(R.id.testselector_list);
		Ui.until(() -> list.getAdapter() != null);

		TestSelector selector = Robolectric.buildActivity(TestSelector.class).setup().get();
		assertEquals(context.getString(R.string.testrenderer_resumetestmessage), dialogMessage());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		Intent resume = shadowOf(selector).getNextStartedActivity();
		int attempt = resume.getIntExtra(TestInstance.EXTRA_ID, -1);
		// The resume intent's EXTRA_ID matches the id in the saved file's name.
		assertTrue(ATTEMPTS.listFiles()[0].getName().startsWith("DemoTest1_" + attempt + "_"));
		TestRendererActivity resumed = Robolectric.buildActivity(TestRendererActivity.class, resume).setup().get();
		assertEquals("2 / 9", ((TextView) resumed.findViewById(R.id.testrenderer_questionsanswered)).getText().toString());

		selector = openSelector();
		View cont = demoRow(selector).findViewById(R.id.testselector_listitem_continue);
		assertEquals(View.VISIBLE, cont.getVisibility());
		cont.performClick();
		assertEquals(attempt, shadowOf(selector).getNextStartedActivity().getIntExtra(TestInstance.EXTRA_ID, -1));

		TestRendererActivity fresh = press(R.id.testselector_listitem_take).get();
		next(fresh, 3);
		choose(fresh, 0, 1);
		// Menu item 0 asks whether to save the attempt in progress; the neutral button closes
		// without saving, so only the earlier file remains.
		shadowOf(fresh).clickMenuItem(0);
		assertEquals(context.getString(R.string.testrenderer_wouldyouliketosave_inprogress), dialogMessage());
		answerDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(fresh.isFinishing());
		assertEquals(1, ATTEMPTS.listFiles().length);
		assertNotNull(ATTEMPTS.listFiles()[0]);

		// Finished with most questions unanswered: leaving saves it, but offers no resume.
		ActivityController<TestRendererActivity> finished = press(R.id.testselector_listitem_take);
		next(finished.get(), 3);
		choose(finished.get(), 0, 0);
		// A finished attempt is still saved when left, making two files, but a new selector offers
		// no resume for it.
		shadowOf(finished.get()).clickMenuItem(6);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(finished.get().findViewById(R.id.testrenderer_totalscore));
		finished.pause().stop();
		assertEquals(2, ATTEMPTS.listFiles().length);
		Robolectric.buildActivity(TestSelector.class).setup();
		assertFalse(context.getString(R.string.testrenderer_resumetestmessage).equals(dialogMessage()));
	}

	@Test
	public void continueLeavesNestedSectionsForTheNextOneAndHeadersShowBlanks() throws Exception {
		ATTEMPTS.mkdirs();
		// The file's id, 7, is the one the intent below asks for.
		FileWriter out = new FileWriter(new File(ATTEMPTS, "Nested_7_20261218120000.xml"));
		// Section A holds A1 with the only question, B holds B1 and B2 with no questions, and C
		// has a header with blanks.
		out.write("<test id=\"Nested\" version=\"1\"><title>Nested</title><sections>"
				+ "<section id=\"a\"><title>A</title><sections><section id=\"a1\"><title>A1</title>"
				+ "<questions><question id=\"q1\"><title>Q1</title></question></questions></section></sections></section>"
				+ "<section id=\"b\"><title>B</title><sections><section id=\"b1\"><title>B1</title></section>"
				+ "<section id=\"b2\"><title>B2</title></section></sections></section>"
				+ "<section id=\"c\"><title>C</title><header><content><![CDATA[%()x%(yz)]]></content></header></section>"
				+ "</sections></test>");
		out.close();
		Intent intent = new Intent(context, TestRendererActivity.class).putExtra(TestInstance.EXTRA_ID, 7);
		final TestRendererActivity renderer = Robolectric.buildActivity(TestRendererActivity.class, intent).setup().get();
		Ui.until(() -> renderer.findViewById(R.id.testrenderer_continue) != null);
		List<String> titles = new ArrayList<String>();
		// Seven presses visit A, A1, Q1, B, B1, B2, C; the empty sections are stepped through, not
		// skipped.
		for (int i = 0; i < 7; i++) {
			tap(renderer, R.id.testrenderer_continue);
			titles.add(title(renderer));
		}
		// The last question of A's only part leads on to B, and B's empty last part to C.
		assertEquals("[A, A1, Q1, B, B1, B2, C]", titles.toString());
		Spanned header = (Spanned) ((TextView) renderer.findViewById(R.id.testrenderer_sectionheader)).getText();
		// The empty blank "%()" shows as eight non-breaking spaces followed by x, and "%(yz)"
		// shows its text yz.
		assertEquals("\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0xyz", header.toString());
		Object[] underlines = header.getSpans(0, header.length(), android.text.style.UnderlineSpan.class);
		// The first underline ends at 8, covering the eight spaces; the second starts at 9, after
		// x, covering yz.
		assertEquals(8, header.getSpanEnd(underlines[0]));
		assertEquals(9, header.getSpanStart(underlines[1]));
	}

	@Test
	public void testsWithoutDatesSortAsEqual() {
		com.draritix.test.Test.TestComparator byDate = new com.draritix.test.Test.TestComparator();
		com.draritix.test.Test undated = new com.draritix.test.Test("A", "A", "1"), alsoUndated = new com.draritix.test.Test("B", "B", "1");
		// Two tests built without a date compare equal, giving 0.
		assertEquals(0, byDate.compare(undated, alsoUndated));
	}
}
