/*
 * Drives FlashcardActivity under Robolectric through its chain of choice dialogs, card buttons,
 * swipe gestures, options menu and end-of-set dialog, checking the card front and the dialog
 * titles at each step. The static helpers answer and read whatever dialog ShadowDialog reports as
 * latest, so each step depends on the dialog the previous click opened. The main looper is idled
 * after clicks so the next dialog or card is in place before it is read. Favourites and saved sets
 * are read back through DictionaryUtils and the activity's preferences to show that menu actions
 * and leaving a set persist.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.GestureOverlayView;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiteFlashcardTest {

	/**
	 * The same application the activities run in, used for string resources and the favourites
	 * store.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Picks the items of the dialogs that are shown in turn. */
	static void pick(int... items) {
		for (int item : items) {
			// Each click is followed by an idle so the dialog it opens is the latest one before
			// the next item is picked; pick(0, 0, 4) answers the mode, back and filter dialogs in
			// that order.
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String dialogTitle() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	static String front(android.app.Activity cards) {
		return ((TextView) cards.findViewById(R.id.flashcard_literal)).getText().toString();
	}

	/** A horizontal swipe like the ones the gesture library was made from. */
	static Gesture swipe(float from, float to) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < 16; i++) {
			// Sixteen points with x moving linearly, since i / 15 runs from 0 to 1; swipe(300, 20)
			// gives x = 300, about 281.3, and so on down to 20, all at y 200 and 16 ms apart.
			points.add(new GesturePoint(from + (to - from) * i / 15, 200, i * 16));
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		return gesture;
	}

	private FlashcardActivity open() {
		return Robolectric.buildActivity(FlashcardActivity.class).setup().get();
	}

	/** Goes through a set to its end and returns the fronts it showed. */
	private List<String> goThrough(FlashcardActivity cards) {
		List<String> fronts = new ArrayList<String>();
		// Stops only once the latest dialog both has the ran-out title and is showing, so a
		// dismissed ran-out dialog from an earlier pass does not end the loop; one front is
		// recorded per card before Next is pressed.
		while (!dialogTitle().equals(context.getString(R.string.flashcard_ranout)) || !ShadowDialog.getLatestDialog().isShowing()) {
			fronts.add(front(cards));
			cards.findViewById(R.id.flashcard_next).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return fronts;
	}

	@Test
	public void chooseASetAndGoBackOrClose() {
		FlashcardActivity cards = open();
		assertEquals(context.getString(R.string.flashcard_choosemode), dialogTitle());
		// Mode 0 leads to the back dialog and then the filter dialog.
		pick(0, 0);
		assertEquals(context.getString(R.string.flashcard_choosefilter), dialogTitle());
		// Cancelling the filter dialog returns to the mode dialog, not to the back dialog before
		// it.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.flashcard_choosemode), dialogTitle());
		pick(0);
		assertEquals(context.getString(R.string.flashcard_chooseback), dialogTitle());
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.flashcard_choosemode), dialogTitle());
		pick(0, 0, 4);
		assertTrue(Arrays.asList("典", "辞", "漢").contains(front(cards)));

		FlashcardActivity closed = Robolectric.buildActivity(FlashcardActivity.class).setup().get();
		// Mode 1 opens one further dialog; one cancel returns to the mode dialog and a second
		// cancel closes the activity.
		pick(1);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(closed.isFinishing());
	}

	@Test
	public void studyTheCardsWithButtonsGesturesAndTheEndDialog() {
		FlashcardActivity cards = open();
		// Mode 0, back 1 and filter 3 give a set of two cards, as goThrough confirms below.
		pick(0, 1, 3);
		String first = front(cards);
		assertTrue(Arrays.asList("未", "末").contains(first));
		assertTrue(cards.findViewById(R.id.flashcard_literal).getHeight() > 0);
		cards.findViewById(R.id.flashcard_flip).performClick();
		assertEquals(View.VISIBLE, cards.findViewById(R.id.flashcard_listscroll).getVisibility());
		assertTrue(((LinearLayout) cards.findViewById(R.id.flashcard_list_kunreading)).getChildCount() > 0);
		assertEquals(View.GONE, cards.findViewById(R.id.flashcard_list_meaningsheader).getVisibility());
		cards.findViewById(R.id.flashcard_back).performClick();
		assertEquals(View.VISIBLE, cards.findViewById(R.id.flashcard_literal).getVisibility());
		// Tapping the literal hides it with INVISIBLE, so it keeps its place in the layout.
		cards.findViewById(R.id.flashcard_literal).performClick();
		assertEquals(View.INVISIBLE, cards.findViewById(R.id.flashcard_literal).getVisibility());

		GestureOverlayView overlay = (GestureOverlayView) cards.findViewById(R.id.gestures);
		// A right-to-left swipe moves forward and a left-to-right one moves back, matching Next
		// and Previous.
		cards.onGesturePerformed(overlay, swipe(300, 20));
		String second = front(cards);
		assertFalse(first.equals(second));
		cards.onGesturePerformed(overlay, swipe(20, 300));
		assertEquals(first, front(cards));
		cards.findViewById(R.id.flashcard_next).performClick();
		assertEquals(second, front(cards));
		cards.findViewById(R.id.flashcard_previous).performClick();
		assertEquals(first, front(cards));

		assertEquals(2, goThrough(cards).size());
		// On the ran-out dialog item 0 restarts the set at its first card, item 1 returns to the
		// mode dialog, and item 2 finishes the activity.
		pick(0);
		assertEquals(first, front(cards));
		goThrough(cards);
		pick(1);
		assertEquals(context.getString(R.string.flashcard_choosemode), dialogTitle());
		// Mode 2 with item 0 ends at once on the ran-out dialog in this state.
		pick(2, 0);
		assertEquals(context.getString(R.string.flashcard_ranout), dialogTitle());
		pick(2);
		assertTrue(cards.isFinishing());
	}

	@Test
	public void favouritesWithAReadingBackShowEachCardsReadingsUnderItsHeader() {
		// One kanji favourite stored with type 1 and one word favourite with type 2.
		DictionaryUtils.Favourites.addEntry(context, new DictionaryUtils.KanjiDict2(context).getKanji("日").getId(), 1, "日");
		DictionaryUtils.Favourites.addEntry(context, 1000011, 2, "日本");
		FlashcardActivity cards = open();
		// Mode 2 with item 1 studies the favourites with the reading back.
		pick(2, 1);
		// Next then Previous shows the kanji card after the word card in either order.
		for (int button : new int[] {0, R.id.flashcard_next, R.id.flashcard_previous}) {
			if (button != 0) {
				cards.findViewById(button).performClick();
			}
			// A kanji card heads its readings with the kun-reading label, a word card with the
			// reading label.
			int header = front(cards).equals("日") ? R.string.dictionary_entry_kunreading : R.string.flashcard_reading;
			assertEquals(context.getString(header), ((TextView) cards.findViewById(R.id.flashcard_list_kunreadingheader)).getText().toString());
			assertTrue(((LinearLayout) cards.findViewById(R.id.flashcard_list_kunreading)).getChildCount() > 0);
		}
	}

	@Test
	public void continueASavedVocabularySet() {
		FlashcardActivity cards = open();
		// Mode 1 with item 0 gives a vocabulary set of ten words.
		pick(1, 0);
		List<String> fresh = goThrough(cards);
		assertEquals(10, fresh.size());

		FlashcardActivity again = open();
		assertEquals(context.getString(R.string.flashcard_continueset), dialogTitle());
		// Continuing replays the saved set in the same order.
		pick(0);
		assertEquals(fresh, goThrough(again));

		FlashcardActivity anew = open();
		// Declining removes the saved set from the activity's preferences and goes to the mode
		// dialog.
		pick(1);
		assertEquals(context.getString(R.string.flashcard_choosemode), dialogTitle());
		assertFalse(anew.getPreferences(Context.MODE_PRIVATE).contains("currentSet"));
	}

	@Test
	public void optionsMenuTogglesFavouritesChangesOptionsAndStops() {
		FlashcardActivity cards = open();
		pick(1, 0);
		String word = front(cards);
		// Menu item 2 toggles the current card as a favourite; a word is stored with type 2 in
		// column 2 and its text in column 3.
		shadowOf(cards).clickMenuItem(2);
		Cursor favourites = DictionaryUtils.Favourites.getEntries(context);
		assertTrue(favourites.moveToFirst());
		assertEquals(word, favourites.getString(3));
		assertEquals(2, favourites.getInt(2));
		favourites.close();

		shadowOf(cards).clickMenuItem(0);
		assertEquals(context.getString(R.string.flashcard_choosemode), dialogTitle());
		// With only that word in favourites, mode 2 item 0 shows it, and toggling again leaves no
		// favourites.
		pick(2, 0);
		assertEquals(word, front(cards));
		shadowOf(cards).clickMenuItem(2);
		assertEquals(0, DictionaryUtils.Favourites.count(context));
		shadowOf(cards).clickMenuItem(1);
		assertTrue(cards.isFinishing());
	}
}
