/*
 * Robolectric tests that drive the flashcard setup, choice and study screens by clicks, then check
 * the fronts shown, the dialogs, a toast and the rows stored in the databases. Each test reaches a
 * study screen by the same path: setUp fills in TypeActivity and follows its started intent to
 * FunctionActivity, a button there starts a study, and study follows that screen's next started
 * intent to FlashcardActivity and waits for its filler thread. goThrough then presses Next until a
 * new dialog appears, which marks the staple's end. study has to be called after the click that
 * starts the study screen, because it reads that screen's next started activity.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritix.jpractice.flashcards.DbTools;
import com.draritix.jpractice.flashcards.FlashcardActivity;
import com.draritix.jpractice.flashcards.FunctionActivity;
import com.draritix.jpractice.flashcards.TypeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProFlashcardTest {

	/**
	 * Application context used to read strings and preferences and to open the dictionaries and
	 * tables the tests check.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void proInstalled() {
		// Runs before every test, so each test starts from the state
		// StudyRoomTest.installFlashcardsPro sets up.
		StudyRoomTest.installFlashcardsPro();
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, so UI work that a click or a thread queued is
		// done before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses on the setup screen, presses OK and returns the screen it opens. */
	private FunctionActivity setUp(int type, int staplePosition, int display) {
		TypeActivity setup = Robolectric.buildActivity(TypeActivity.class).setup().get();
		// A dialog that TypeActivity shows on opening would stand over the screen, so a showing
		// one is dismissed before the radio buttons are clicked.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		View ok = setup.findViewById(R.id.type_ok);
		// OK is checked disabled at the start and again after type and size are chosen, and
		// enabled only once a display is chosen too.
		assertFalse(ok.isEnabled());
		((RadioButton) setup.findViewById(type)).performClick();
		((Spinner) setup.findViewById(R.id.staple_size_value)).setSelection(staplePosition);
		// Lets the spinner's selection reach the activity before OK is checked again.
		idle();
		assertFalse(ok.isEnabled());
		((RadioButton) setup.findViewById(display)).performClick();
		assertTrue(ok.isEnabled());
		ok.performClick();
		// Robolectric's getNextStartedActivity takes the intent off the queue, so each started
		// screen can be read only once.
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(FunctionActivity.class.getName(), next.getComponent().getClassName());
		// Built from the captured intent, so FunctionActivity receives the extras that
		// TypeActivity put into it.
		return Robolectric.buildActivity(FunctionActivity.class, next).setup().get();
	}

	/** Opens the study screen from the screen that started it and waits for its first card. */
	private static FlashcardActivity study(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(FlashcardActivity.class.getName(), intent.getComponent().getClassName());
		final FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
		// setup returns before the filler thread has finished, so without this wait the front
		// could still be empty.
		waitForStaple();
		return cards;
	}

	/** Waits until the study screen's filler thread has put its staple on the screen. */
	private static void waitForStaple() throws Exception {
		// The test holds no reference to the filler thread, so it finds it among all live threads
		// by a class name ending in "$StapleFiller". The condition is true once no such thread is
		// alive.
		Ui.until(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().endsWith("$StapleFiller") && thread.isAlive()) {
					return false;
				}
			}
			return true;
		});
		// Runs the UI updates that the filler posted before it ended.
		idle();
	}

	/**
	 * Package-private so other tests can read the card's front text too.
	 */
	static String front(Activity cards) {
		return ((TextView) cards.findViewById(R.id.flashcard_literal)).getText().toString();
	}

	/** Goes through the staple; returns its fronts once the end dialog shows. */
	private static List<String> goThrough(FlashcardActivity cards) {
		List<String> fronts = new ArrayList<String>();
		// Counts the dialogs shown so far. The loop stops as soon as any new dialog shows, and
		// each front is recorded before its Next, so a staple of 6 cards gives a list of 6.
		int shown = ShadowDialog.getShownDialogs().size();
		while (ShadowDialog.getShownDialogs().size() == shown) {
			fronts.add(front(cards));
			cards.findViewById(R.id.flashcard_next).performClick();
			idle();
		}
		return fronts;
	}

	/** Back on an end dialog leaves it showing, so no button can step past the staple's end. */
	private static void backKeepsTheEndDialog() {
		// Takes the latest dialog to be the end dialog that goThrough stopped at.
		android.app.Dialog end = ShadowDialog.getLatestDialog();
		end.onBackPressed();
		idle();
		assertTrue(end.isShowing());
	}

	@Test
	public void setUpStartNewAndStudyStaples() throws Exception {
		// Kanji, spinner position 0, every side shown.
		FunctionActivity function = setUp(R.id.rdoTypeKanji, 0, R.id.rdoDisplayAll);
		// No favourites or flipped cards are stored yet, so both buttons start disabled.
		assertFalse(function.findViewById(R.id.func_favourites).isEnabled());
		assertFalse(function.findViewById(R.id.func_flipped).isEnabled());
		function.findViewById(R.id.func_start_new).performClick();
		LiteFlashcardTest.pick(0, 0);
		FlashcardActivity cards = study(function);
		// A height above zero shows the front was laid out, not only given text.
		assertTrue(cards.findViewById(R.id.flashcard_literal).getHeight() > 0);
		cards.findViewById(R.id.flashcard_flip).performClick();
		assertEquals(View.VISIBLE, cards.findViewById(R.id.flashcard_listscroll).getVisibility());
		assertEquals(View.VISIBLE, cards.findViewById(R.id.flashcard_list_meaningsheader).getVisibility());
		List<String> first = goThrough(cards);
		// The staple at spinner position 0 holds 6 cards and ends in the ran-out dialog.
		assertEquals(6, first.size());
		assertEquals(context.getString(R.string.flashcard_ranout), LiteFlashcardTest.dialogTitle());

		// A new staple is filled again on the same connection to the kanji database; Next waits
		// for it. The item is tapped without idling, so the filler's card is shown only in
		// waitForStaple and the Next tap always lands while the staple fills.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		cards.findViewById(R.id.flashcard_next).performClick();
		waitForStaple();
		List<String> second = goThrough(cards);
		assertEquals(6, second.size());
		// No kanji of the second staple appeared in the first.
		for (String kanji : second) {
			assertFalse(kanji, first.contains(kanji));
		}
		// Choice 2 on the end dialog fills a staple of 9 cards, which the filler must finish
		// before it is walked.
		LiteFlashcardTest.pick(2);
		waitForStaple();
		assertEquals(9, goThrough(cards).size());
	}

	@Test
	public void theDeckSizeEndsTheStudy() throws Exception {
		// Stored before the screens open so they read a deck size of 8. The last staple then has 8
		// cards, the toast is formatted with 2, and the end dialog is the finish dialog rather
		// than the ran-out one.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("preference_jpractice_flashcards_decksize", 8).commit();
		FunctionActivity function = setUp(R.id.rdoTypeKanji, 0, R.id.rdoDisplayMeanings);
		function.findViewById(R.id.func_start_new).performClick();
		LiteFlashcardTest.pick(1, 0);
		final FlashcardActivity cards = study(function);
		goThrough(cards);
		LiteFlashcardTest.pick(4);
		waitForStaple();
		assertEquals(String.format(context.getString(R.string.jpractice_flashcards_last_increase), 2), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(8, goThrough(cards).size());
		assertEquals(context.getString(R.string.jpractice_flashcards_finish_title), LiteFlashcardTest.dialogTitle());
		backKeepsTheEndDialog();
	}

	@Test
	public void continueAWordStapleAndToggleFavouritesAndStop() throws Exception {
		// Word type with readings shown, and a single choice after Start new, unlike the kanji
		// flows.
		FunctionActivity function = setUp(R.id.rdoTypeWord, 0, R.id.rdoDisplayReadings);
		function.findViewById(R.id.func_start_new).performClick();
		LiteFlashcardTest.pick(0);
		FlashcardActivity cards = study(function);
		List<String> staple = goThrough(cards);
		LiteFlashcardTest.pick(5);
		// Choice 5 on the end dialog closes the study screen and leaves the staple stored for the
		// continue offer below.
		assertTrue(cards.isFinishing());

		// A fresh setup screen now opens with the continue dialog instead of the plain setup.
		TypeActivity setup = Robolectric.buildActivity(TypeActivity.class).setup().get();
		assertEquals(context.getString(R.string.jpractice_flashcards_continue_text), LiteFlashcardTest.dialogTitle());
		LiteFlashcardTest.pick(0);
		FlashcardActivity again = study(setup);
		List<String> continued = goThrough(again);
		// Compared as sets, so only which words come back is checked, not their order.
		assertEquals(new java.util.HashSet<String>(staple), new java.util.HashSet<String>(continued));
		LiteFlashcardTest.pick(0);

		// Menu item 2 adds the current word as a favourite of type 2, and a second click removes
		// it, so its id lookup gives -1. Menu item 1 starts MainMenu and finishes the study
		// screen.
		String word = front(again);
		shadowOf(again).clickMenuItem(2);
		assertEquals(word, new DictionaryUtils.Dictionary(context).getWord(DictionaryUtils.Favourites.getEntryWordId(context, word, 2), false).getValue());
		shadowOf(again).clickMenuItem(2);
		assertEquals(-1, DictionaryUtils.Favourites.getEntryWordId(context, word, 2));
		shadowOf(again).clickMenuItem(1);
		assertEquals(MainMenu.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/** Opens the setup screen, which offers to continue, and picks a choice. */
	private FlashcardActivity continueWith(int... choices) throws Exception {
		TypeActivity setup = Robolectric.buildActivity(TypeActivity.class).setup().get();
		assertEquals(context.getString(R.string.jpractice_flashcards_continue_text), LiteFlashcardTest.dialogTitle());
		LiteFlashcardTest.pick(choices);
		return study(setup);
	}

	/** Starts a new kanji staple of the first size with every side shown. */
	private FlashcardActivity startNewKanjiStaple() throws Exception {
		FunctionActivity function = setUp(R.id.rdoTypeKanji, 0, R.id.rdoDisplayAll);
		function.findViewById(R.id.func_start_new).performClick();
		LiteFlashcardTest.pick(0, 0);
		return study(function);
	}

	@Test
	public void continueChoicesShowTheStoredCards() throws Exception {
		FlashcardActivity cards = startNewKanjiStaple();
		List<String> stored = new ArrayList<String>();
		// The same loop as goThrough, but each card is flipped before Next, so every stored card
		// counts as flipped.
		int shown = ShadowDialog.getShownDialogs().size();
		while (ShadowDialog.getShownDialogs().size() == shown) {
			stored.add(front(cards));
			cards.findViewById(R.id.flashcard_flip).performClick();
			cards.findViewById(R.id.flashcard_next).performClick();
			idle();
		}
		LiteFlashcardTest.pick(5);

		// Choices 1 then 0 give back the stored cards, choice 2 only cards from the stored set,
		// and choice 3 only cards outside it.
		assertEquals(stored.size(), goThrough(continueWith(1, 0)).size());
		assertTrue(stored.containsAll(goThrough(continueWith(1, 0))));
		List<String> flipped = goThrough(continueWith(2));
		assertFalse(flipped.isEmpty());
		assertTrue(stored.containsAll(flipped));
		for (String kanji : goThrough(continueWith(3))) {
			assertFalse(kanji, stored.contains(kanji));
		}

		// Favourite 水 is added directly. FunctionActivity, built without an intent, then enables
		// Flipped because cards were flipped above, and a Favourites study holds only 水.
		DictionaryUtils.Favourites.addEntry(context, new DictionaryUtils.KanjiDict2(context).getKanji("水").getId(), 1, "水");
		FunctionActivity function = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		assertTrue(function.findViewById(R.id.func_flipped).isEnabled());
		function.findViewById(R.id.func_favourites).performClick();
		assertEquals(java.util.Arrays.asList("水"), goThrough(study(function)));
		backKeepsTheEndDialog();
	}

	@Test
	public void repeatStoresOnlyTheFlipsMadeAfterIt() throws Exception {
		FlashcardActivity cards = startNewKanjiStaple();
		// The first card's id, taken before its flip, which is the only flip made during the two
		// passes.
		long flippedId = new DictionaryUtils.KanjiDict2(context).getKanji(front(cards)).getId();
		cards.findViewById(R.id.flashcard_flip).performClick();
		goThrough(cards);
		LiteFlashcardTest.pick(0);
		goThrough(cards);
		LiteFlashcardTest.pick(0);
		// After two passes over the same six cards, every row has 2 in column 4, and only the
		// flipped card has 1 in column 5.
		android.database.Cursor views = DbTools.FlippedCards.getEntries(context);
		assertEquals(6, views.getCount());
		while (views.moveToNext()) {
			assertEquals(2, views.getInt(4));
			assertEquals(views.getLong(1) == flippedId ? 1 : 0, views.getInt(5));
		}
		views.close();
	}

	@Test
	public void endlessModeShowsOneWordAtATime() throws Exception {
		// Word type at spinner position 2, where Next and Previous each load one word without an
		// end dialog.
		FunctionActivity function = setUp(R.id.rdoTypeWord, 2, R.id.rdoDisplayAll);
		function.findViewById(R.id.func_start_new).performClick();
		LiteFlashcardTest.pick(0);
		final FlashcardActivity cards = study(function);
		final String first = front(cards);
		cards.findViewById(R.id.flashcard_next).performClick();
		// Next loads the word after the click returns, so the test waits until the front is
		// non-empty and differs from the first.
		Ui.until(() -> front(cards).length() > 0 && !front(cards).equals(first));
		final String second = front(cards);
		cards.findViewById(R.id.flashcard_previous).performClick();
		Ui.until(() -> front(cards).equals(first));
		// Both readings and meanings lists are filled for the word shown again after Previous.
		assertTrue(((android.widget.LinearLayout) cards.findViewById(R.id.flashcard_list_kunreading)).getChildCount() > 0);
		assertTrue(((android.widget.LinearLayout) cards.findViewById(R.id.flashcard_list_meaning)).getChildCount() > 0);
		cards.findViewById(R.id.flashcard_next).performClick();
		Ui.until(() -> front(cards).equals(second));
		assertNotNull(second);
	}

	/** The rows' values in one column of a cursor, which is closed. */
	private static List<Long> column(android.database.Cursor c, int column) {
		List<Long> values = new ArrayList<Long>();
		while (c.moveToNext()) {
			values.add(c.getLong(column));
		}
		c.close();
		return values;
	}

	@Test
	public void levelQueriesReadTheDictionariesAndKeepToTheirType() {
		DictionaryUtils.Dictionary dict = new DictionaryUtils.Dictionary(context);
		// Opens the kanji database before the queries; the returned value is not used.
		new DictionaryUtils.KanjiDict2(context).getDatabase();
		// The ordered level-3 query returns four rows, each with 3 in column 4, and the random
		// query returns four rows as well.
		assertEquals("[3, 3, 3, 3]", column(DbTools.queryVocabWithFilterOrderedFromNorm(context, dict, 3, 10), 4).toString());
		assertEquals(4, column(DbTools.queryVocabWithFilterRandomFromNorm(context, dict, 3, 10), 4).size());

		// Word 土 is of level 3 and 日本 of level 4; kanji 士 is of level 3 and 日 of level 4.
		DictionaryUtils.Favourites.addEntry(context, 1000101, DbTools.TYPE_WORD, "土");
		DictionaryUtils.Favourites.addEntry(context, 1000011, DbTools.TYPE_WORD, "日本");
		DictionaryUtils.Favourites.addEntry(context, 10, DbTools.TYPE_KANJI, "士");
		DictionaryUtils.Favourites.addEntry(context, 1, DbTools.TYPE_KANJI, "日");
		// The level-3 filters keep only 土 and 士. The unfiltered kanji query returns both kanji
		// favourites, each with 1 in column 2.
		assertEquals("[1000101]", column(DbTools.queryVocabWithFilterRandomFromFav(context, 3, 10), 1).toString());
		assertEquals("[10]", column(DbTools.queryKanjiWithFilterRandomFromFav(context, 3, 10), 1).toString());
		assertEquals("[1, 1]", column(DbTools.queryKanjiNoFilterRandomFromFav(context, 10), 2).toString());

		DbTools.FlippedCards.addEntry(context, 10, DbTools.TYPE_KANJI, true);
		DbTools.FlippedCards.addEntry(context, 1, DbTools.TYPE_KANJI, true);
		DbTools.FlippedCards.addEntry(context, 1000101, DbTools.TYPE_WORD, true);
		// Each flipped query keeps only the entries of its own type, and the level-3 filters leave
		// out kanji 日, which is of level 4.
		assertEquals("[10]", column(DbTools.queryKanjiWithFilterRandomFromFlp(context, 3, 10), 0).toString());
		assertEquals("[1000101]", column(DbTools.queryVocabNoFilterRandomFromFlp(context, 10), 1).toString());
		assertEquals("[1000101]", column(DbTools.queryVocabWithFilterRandomFromFlp(context, 3, 10), 1).toString());
	}
}
