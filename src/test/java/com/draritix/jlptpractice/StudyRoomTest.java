/*
 * Robolectric tests that drive the study-room hub, its shop, the flashcard preferences and the
 * confusing-kanji list and comparison screens, then check which screen or market link each tap
 * starts. Data and badge counts arrive from worker threads, so each test waits through Ui.until
 * before reading views. Shared state is the application's default SharedPreferences and the shadow
 * package manager: installFlashcardsPro changes what the hub does for flashcards. The helpers
 * started and answer take the next queued started intent and the latest dialog, so checks must
 * follow the actions in the order they happened.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.gesture.GestureOverlayView;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draritix.jpractice.JpracticePreferences;
import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.jpractice.StudyRoomShopActivity;
import com.draritix.jpractice.confusingkanjis.DetailedComparisonActivity;
import com.draritix.jpractice.confusingkanjis.MainActivity;
import com.draritix.jpractice.flashcards.DbTools;
import com.draritix.jpractice.flashcards.TypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudyRoomTest {

	/**
	 * All screens and the preference store read this one application context, so values written by
	 * one screen are seen by the next within a test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Registers the flashcards pro package with the shadow package manager, so any later check for
	 * that package finds it installed; only screens opened afterwards see it.
	 */
	static void installFlashcardsPro() {
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.draritix.jpractice.flashcards.pro";
		pro.applicationInfo = new ApplicationInfo();
		pro.applicationInfo.packageName = pro.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
	}

	/**
	 * Pops the next queued started intent: an explicit intent gives its class name, a market link
	 * gives its data string. Something must have been started since the last pop, or the intent is
	 * null and this throws.
	 */
	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	/**
	 * Clicks a button on the latest dialog, then idles the main looper so work the click posts has
	 * run before the test checks for a started screen.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private StudyRoomActivity openHub() throws Exception {
		final StudyRoomActivity hub = Robolectric.buildActivity(StudyRoomActivity.class).setup().get();
		// The hub fills its badges after loading, so opening waits until the word-group badge has
		// become visible.
		Ui.until(() -> hub.findViewById(R.id.jpractice_main_app_wg_notif).getVisibility() == View.VISIBLE);
		return hub;
	}

	@Test
	public void hubRowsBadgesDialogsAndMenu() throws Exception {
		StudyRoomActivity hub = openHub();
		assertEquals("2", ((TextView) hub.findViewById(R.id.jpractice_main_app_ck_notif)).getText().toString());
		assertEquals("3", ((TextView) hub.findViewById(R.id.jpractice_main_app_wg_notif)).getText().toString());
		// The kanji badge asks about new data, and its positive answer leads to the shop.
		hub.findViewById(R.id.jpractice_main_app_ck_notif).performClick();
		assertEquals(context.getString(R.string.jpractice_newdata), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(StudyRoomShopActivity.class.getName(), started(hub));

		hub.findViewById(R.id.jpractice_main_app_confusingkanjis).performClick();
		assertEquals(context.getString(R.string.studyroom_nodata), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Declining the no-data prompt still opens the kanji list.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), started(hub));
		hub.findViewById(R.id.img_wordgroups).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(StudyRoomShopActivity.class.getName(), started(hub));

		// Without the pro package, the flashcards row offers a market search for it instead of
		// opening flashcards.
		hub.findViewById(R.id.jpractice_main_app_flashcards).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.draritix.jpractice.flashcards.pro", started(hub));
		// Menu item 2 is left out while pro is missing; item 4 opens more apps, and item 1 goes to
		// the main menu and finishes the hub.
		assertNull(shadowOf(hub).getOptionsMenu().findItem(2));
		shadowOf(hub).clickMenuItem(4);
		assertEquals(MoreAppsActivity.class.getName(), started(hub));
		shadowOf(hub).clickMenuItem(1);
		assertEquals(MainMenu.class.getName(), started(hub));
		assertTrue(hub.isFinishing());

		// With pro installed, a fresh hub opens flashcards with no prompt and shows menu item 2,
		// which opens the preferences.
		installFlashcardsPro();
		hub = openHub();
		hub.findViewById(R.id.jpractice_main_app_flashcards).performClick();
		assertEquals(TypeActivity.class.getName(), started(hub));
		shadowOf(hub).clickMenuItem(2);
		assertEquals(JpracticePreferences.class.getName(), started(hub));
	}

	@Test
	public void shopListsInstalledAndDownloadableSets() throws Exception {
		final StudyRoomShopActivity shop = Robolectric.buildActivity(StudyRoomShopActivity.class).setup().get();
		final TableLayout list = (TableLayout) shop.findViewById(R.id.studyroom_shop_list);
		// The shop adds its rows as the set lists load; the test waits for eleven and then reads
		// row 1 as the installed demo set and row 2 as a set still to download.
		Ui.until(() -> list.getChildCount() == 11);
		TableRow demo = (TableRow) list.getChildAt(1);
		TableRow paid = (TableRow) list.getChildAt(2);
		assertEquals(context.getString(R.string.studyroom_confusingkanjis_00_title), ((TextView) demo.findViewWithTag("dataset")).getText().toString());
		// The status icon is identified by the drawable resource it was created from.
		assertEquals(R.drawable.jpractice_shop_installed, shadowOf(demo.findViewWithTag("status").getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.jpractice_shop_download, shadowOf(paid.findViewWithTag("status").getBackground()).getCreatedFromResId());
		// Tapping a set's name shows its description below the list; tapping the status of a set
		// not yet installed opens its market page.
		paid.findViewWithTag("dataset").performClick();
		assertEquals(context.getString(R.string.studyroom_confusingkanjis_01_desc), ((TextView) shop.findViewById(R.id.studyroom_shop_explanation)).getText().toString());
		paid.findViewWithTag("status").performClick();
		assertEquals("market://details?id=com.draritix.jpractice.confusingkanjis.set01", started(shop));
		// The status of an installed set starts nothing.
		demo.findViewWithTag("status").performClick();
		assertNull(shadowOf(shop).getNextStartedActivity());
	}

	@Test
	public void preferencesKeepIntsInRangeAndClearData() {
		JpracticePreferences preferences = Robolectric.buildActivity(JpracticePreferences.class).setup().get();
		SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);
		EditTextPreference deck = (EditTextPreference) preferences.findPreference("preference_jpractice_flashcards_decksize");
		// The deck size is an edit-text preference stored as an int: 700 is held to 500 at the
		// top, 2 is raised to 5 at the bottom, and the flip limit of 0 becomes 1.
		assertEquals("50", deck.getText());
		deck.setText("700");
		assertEquals(500, store.getInt("preference_jpractice_flashcards_decksize", 0));
		// Opening the preference shows the stored int in its field; an empty entry leaves 500
		// unchanged.
		shadowOf(preferences.getListView()).performItemClick(1);
		assertEquals("500", deck.getEditText().getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		deck.setText("");
		shadowOf(preferences.getListView()).performItemClick(1);
		assertEquals("500", deck.getEditText().getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		deck.setText("2");
		assertEquals(5, store.getInt("preference_jpractice_flashcards_decksize", 0));
		EditTextPreference flips = (EditTextPreference) preferences.findPreference("preference_jpractice_flashcards_fliplimit");
		flips.setText("0");
		assertEquals(1, store.getInt("preference_jpractice_flashcards_fliplimit", 0));

		// Flashcard state and a card are seeded so the clear action has something to remove: it
		// drops the store keys, empties the card table and confirms with a toast.
		store.edit().putInt("store.type", 1).putInt("store.staple_size", 6).commit();
		DbTools.FlashCards.addEntry(context, 3, 1, "本", 0);
		Preference clear = preferences.findPreference("preference_jpractice_flashcards_cleardata");
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		assertFalse(store.contains("store.type"));
		assertFalse(store.contains("store.staple_size"));
		assertEquals(0, DbTools.FlashCards.count(context));
		assertEquals(context.getString(R.string.jpractice_flashcards_pref_clear_confirm), ShadowToast.getTextOfLatestToast());
	}

	/** Each comparison row lays out its three lines, meanings last, within its own bounds. */
	private static void assertMeaningsShow(final TableLayout table) throws Exception {
		// Each row's lookup runs on its own thread; the rows are checked once all have arrived.
		Ui.until(() -> {
			for (int i = 0; i < table.getChildCount(); i++) {
				if (((TextView) table.getChildAt(i).findViewWithTag("info")).getText().length() == 0) return false;
			}
			return true;
		});
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			TextView info = (TextView) row.findViewWithTag("info");
			// Each row shows Kun, On and Meanings, one per line.
			assertEquals(3, info.getLineCount());
			// The text must lie inside its row, so no line is cut off.
			assertTrue(info.getTop() >= 0 && info.getBottom() <= row.getHeight());
		}
	}

	@Test
	public void confusingKanjiListAndComparison() throws Exception {
		final MainActivity kanjiList = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = kanjiList.getListView();
		// The list fills asynchronously with four sets, each shown as its kanji joined by an
		// ideographic space.
		Ui.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals("人\u3000入\u3000八", list.getAdapter().getItem(0));
		assertEquals("未\u3000末", list.getAdapter().getItem(3));
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(kanjiList).getNextStartedActivity();
		// The comparison screen gets the chosen set's kanji joined by colons, plus its list
		// position.
		assertEquals("土:士", open.getStringExtra("kanji.list"));
		assertEquals(1, open.getIntExtra("list.index", -1));
		// After a set is opened, the list's navigation button starts that same set again.
		kanjiList.findViewById(R.id.studyroom_confusingkanjis_list_navi_next).performClick();
		assertEquals("土:士", shadowOf(kanjiList).getNextStartedActivity().getStringExtra("kanji.list"));

		// The comparison screen is built from the intent the list sent, so it opens on set 1.
		ActivityController<DetailedComparisonActivity> comparison = Robolectric.buildActivity(DetailedComparisonActivity.class, open).setup();
		final DetailedComparisonActivity compare = comparison.get();
		final TableLayout table = (TableLayout) compare.findViewById(R.id.studyroom_detail_table);
		Ui.until(() -> ((TextView) table.getChildAt(1).findViewWithTag("info")).getText().length() > 0);
		assertEquals("士", ((TextView) table.getChildAt(1).findViewWithTag("kanji")).getText().toString());
		assertEquals("Kun: さむらい\nOn: シ\nMeanings: gentleman, scholar, samurai", ((TextView) table.getChildAt(1).findViewWithTag("info")).getText().toString());
		// Tapping a kanji starts a lookup with that kanji as the literal extra.
		table.getChildAt(0).findViewWithTag("kanji").performClick();
		assertEquals("土", shadowOf(compare).getNextStartedActivity().getStringExtra("literal"));

		assertMeaningsShow(table);
		// Next moves from set 1 to set 2; the swipe gesture also steps forward, from set 3
		// wrapping round to set 0, which has three rows.
		compare.findViewById(R.id.studyroom_detail_navi_next).performClick();
		assertEquals("木", ((TextView) table.getChildAt(0).findViewWithTag("kanji")).getText().toString());
		GestureOverlayView overlay = (GestureOverlayView) compare.findViewById(R.id.jpractice_confusingkanjis_detail_gestures);
		compare.onGesturePerformed(overlay, LiteFlashcardTest.swipe(300, 20));
		assertEquals("未", ((TextView) table.getChildAt(0).findViewWithTag("kanji")).getText().toString());
		compare.onGesturePerformed(overlay, LiteFlashcardTest.swipe(300, 20));
		assertEquals("人", ((TextView) table.getChildAt(0).findViewWithTag("kanji")).getText().toString());
		assertEquals(3, table.getChildCount());
		assertMeaningsShow(table);
		compare.findViewById(R.id.studyroom_detail_navi_prev).performClick();
		assertEquals("未", ((TextView) table.getChildAt(0).findViewWithTag("kanji")).getText().toString());
		// Stepping on and back before a set's lookups arrive leaves each row its own kanji's text.
		compare.findViewById(R.id.studyroom_detail_navi_next).performClick();
		compare.findViewById(R.id.studyroom_detail_navi_prev).performClick();
		assertMeaningsShow(table);
		// Row 1 of the last set, 末, must show its own meanings, which include "end".
		assertTrue(((TextView) table.getChildAt(1).findViewWithTag("info")).getText().toString().contains("end"));
		// The last set shown is saved as position 3.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(context).getInt("confusingkanjis.view.pos", -1));

		// Menu items 3, 2 and 1 lead to the kanji list, the hub and the main menu.
		shadowOf(compare).clickMenuItem(3);
		assertEquals(MainActivity.class.getName(), started(compare));
		shadowOf(compare).clickMenuItem(2);
		assertEquals(StudyRoomActivity.class.getName(), started(compare));
		shadowOf(compare).clickMenuItem(1);
		assertEquals(MainMenu.class.getName(), started(compare));

		// Recreated, the screen keeps its place among the sets: next after the last wraps round.
		DetailedComparisonActivity again = comparison.recreate().get();
		// From the saved position 3, next wraps to set 0, whose first kanji is 人.
		again.findViewById(R.id.studyroom_detail_navi_next).performClick();
		assertEquals("人", ((TextView) ((TableLayout) again.findViewById(R.id.studyroom_detail_table)).getChildAt(0).findViewWithTag("kanji")).getText().toString());
	}
}
