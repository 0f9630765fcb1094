/*
 * Exercises MainMenu once the terms are accepted: its buttons and menu items start their screens,
 * the kanji-of-the-day card fills from the dictionary for the level kept in default preferences,
 * and its words, links, copy and favourite actions work. Expected values come from the same
 * DictionaryUtils and JapaneseUtils lookups, so the tests follow the data rather than fixed
 * characters, except where a level's set is small enough to name. Home-screen widgets are placed
 * through the shadow AppWidgetManager and checked against the card. Started screens are read from
 * the shadow's queue of started intents, one per call.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.jpractice.confusingkanjis.DetailedComparisonActivity;
import com.draritix.jpractice.flashcards.TypeActivity;
import com.draritix.kanjidict2.Kanji;
import com.draritix.widget.DraritixTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private void setLevel(String level) {
		// commit() writes at once, so the level is stored before the activity is built or resumed.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(MainMenu.PREF_KANJIOFTHEDAY_LEVEL, level).commit();
	}

	private Kanji kanjiOfTheDay(int level) {
		DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(context);
		// Computes the expected kanji by the same id lookup for the level, so the test tracks
		// whichever kanji the day picks.
		return kd.getKanji(JapaneseUtils.getKanjiOfTheDayId(kd, level), true);
	}

	private static String text(MainMenu menu, int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	private static void waitForWords(final MainMenu menu) throws Exception {
		Ui.until(() -> ((LinearLayout) menu.findViewById(R.id.dictionary_entry_words_layout)).getChildCount() > 0);
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		MainMenu menu = StartTest.acceptAndStart();
		int[] buttons = {R.id.mainmenu_dictionary, R.id.mainmenu_test, R.id.mainmenu_studyroom, R.id.mainmenu_flashcard};
		Class<?>[] screens = {DictionaryActivity.class, TestSelector.class, StudyRoomActivity.class, FlashcardActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			// Each call takes one intent off the queue, so the clicks and the expected screens
			// pair up in order.
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.draritix.jpractice.flashcards.pro";
		pro.applicationInfo = new ApplicationInfo();
		pro.applicationInfo.packageName = pro.packageName;
		// With a package of that name installed, the flashcard button starts TypeActivity instead
		// of FlashcardActivity.
		shadowOf(context.getPackageManager()).installPackage(pro);
		menu.findViewById(R.id.mainmenu_flashcard).performClick();
		assertEquals(TypeActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void kanjiOfTheDayCardWithWordsLinksCopyAndFavourites() throws Exception {
		setLevel("1");
		Kanji kanji = kanjiOfTheDay(1);
		MainMenu menu = StartTest.acceptAndStart();
		waitForWords(menu);
		assertEquals(kanji.getValue(), text(menu, R.id.dictionary_entry_literal));
		// Each value row ends in a space and the number after its label.
		assertTrue(text(menu, R.id.dictionary_entry_jlpt_value).endsWith(" 1"));
		assertTrue(text(menu, R.id.dictionary_entry_strokecount_value).endsWith(" " + kanji.getStrokeCount()));
		assertTrue(text(menu, R.id.dictionary_entry_freq_value).endsWith(" " + kanji.getFreqency()));
		assertTrue(text(menu, R.id.dictionary_entry_juuyou).endsWith(" " + kanji.getJuuyou()));
		// The nanori row is visible only when the day's kanji is the one named here.
		assertEquals(kanji.getValue().equals("典") ? View.VISIBLE : View.GONE, menu.findViewById(R.id.dictionary_entry_nanori).getVisibility());
		assertTrue(text(menu, R.id.dictionary_entry_radicals).contains("Classical: "));
		assertFalse(text(menu, R.id.dictionary_entry_kunreading).isEmpty());
		assertFalse(text(menu, R.id.dictionary_entry_onreading).isEmpty());

		CheckBox favourite = (CheckBox) menu.findViewById(R.id.dictionary_entry_favourite);
		// The checkbox toggles the kanji's type-1 favourite on and then off.
		favourite.performClick();
		assertTrue(DictionaryUtils.Favourites.hasEntry(context, kanji.getId(), 1));
		favourite.performClick();
		assertFalse(DictionaryUtils.Favourites.hasEntry(context, kanji.getId(), 1));

		// The kanji copy item puts the literal on the clipboard.
		menu.onContextItemSelected(new RoboMenuItem(R.id.menu_context_kanji_copy));
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(kanji.getValue(), clipboard.getText().toString());

		// Every level-1 kanji has a compound word with another kanji in it, which is a link.
		LinearLayout words = (LinearLayout) menu.findViewById(R.id.dictionary_entry_words_layout);
		// Takes the first word row; its text carries a ClickableSpan over another kanji in the
		// word.
		DraritixTextView row = (DraritixTextView) words.getChildAt(0).findViewById(R.id.dictionary_entries_item_literal);
		String word = row.getText().toString();
		Spanned spanned = (Spanned) row.getText();
		ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
		assertTrue(links.length > 0);
		links[0].onClick(row);
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(DictionaryEntryActivity.class.getName(), page.getComponent().getClassName());
		// The started entry page receives exactly the text the span covers.
		assertEquals(word.substring(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])), page.getStringExtra("literal"));

		// The long click makes this row the target of the context items selected next.
		row.performLongClick();
		menu.onContextItemSelected(new RoboMenuItem(R.id.menu_context_kanji_word_copy));
		assertEquals(word, clipboard.getText().toString());
		row.performLongClick();
		// The word favourite item toggles: first it stores the word as type 2, then it removes it
		// and the lookup gives -1.
		menu.onContextItemSelected(new RoboMenuItem(R.id.menu_context_kanji_word_favourite));
		long wordId = DictionaryUtils.Favourites.getEntryWordId(context, word, 2);
		assertEquals(new DictionaryUtils.Dictionary(context).getWord(wordId, false).getValue(), word);
		row.performLongClick();
		menu.onContextItemSelected(new RoboMenuItem(R.id.menu_context_kanji_word_favourite));
		assertEquals(-1, DictionaryUtils.Favourites.getEntryWordId(context, word, 2));
	}

	@Test
	public void similarKanjiSectionOpensTheComparison() throws Exception {
		setLevel("2");
		final MainMenu menu = StartTest.acceptAndStart();
		Ui.until(() -> menu.findViewById(R.id.dictionary_entry_similarkanjis_layout).getVisibility() == View.VISIBLE);
		// At level 2 the day's kanji is one of a pair, and the section shows the other one.
		String other = kanjiOfTheDay(2).getValue().equals("未") ? "末" : "未";
		assertEquals(other, text(menu, R.id.dictionary_entry_similar_kanjis_content));
		menu.findViewById(R.id.dictionary_entry_similar_kanjis_link).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(DetailedComparisonActivity.class.getName(), intent.getComponent().getClassName());
		// The link passes both kanji joined by a colon in the same order, whichever of the two is
		// the day's.
		assertEquals("未:末", intent.getStringExtra("kanji.list"));
	}

	@Test
	public void theLevelPreferenceChangesTheCardOnReturn() throws Exception {
		// A single controller is kept so that stop, restart and resume refresh the same activity
		// with each new level.
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		final MainMenu menu = controller.get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The third item from Menu.FIRST opens the preferences screen.
		shadowOf(menu).clickMenuItem(android.view.Menu.FIRST + 2);
		assertEquals(MainPreferences.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// Each JLPT 2 kanji has a similar set and no JLPT 1 kanji has one.
		final View similar = menu.findViewById(R.id.dictionary_entry_similarkanjis_layout);
		for (String level : new String[] {"4", "2", "1", "-1"}) {
			setLevel(level);
			// The resume after the level change makes the card reload; "-1" is parsed and looked
			// up like the other levels.
			controller.pause().stop().restart().start().resume();
			final String expected = kanjiOfTheDay(Integer.parseInt(level)).getValue();
			Ui.until(() -> expected.equals(text(menu, R.id.dictionary_entry_literal)));
			if (level.equals("2")) {
				Ui.until(() -> similar.getVisibility() == View.VISIBLE);
			} else if (level.equals("1")) {
				// At level 1 the section is already hidden once the literal matches, so no wait is
				// needed.
				assertEquals(View.GONE, similar.getVisibility());
				assertEquals(View.GONE, menu.findViewById(R.id.dictionary_entry_similar_kanjis_header).getVisibility());
			}
		}
	}

	/**
	 * Places a widget as the home screen does and sends it the system's update broadcast, which
	 * also names a removed widget, 0, that has no info.
	 */
	private int addWidget(AppWidgetManager manager, int id, Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
		android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
		info.provider = new android.content.ComponentName(context, provider);
		info.initialLayout = layout;
		// Registering the info lets the shadow manager inflate the widget for getViewFor.
		shadowOf(manager).putWidgetInfo(id, info);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {0, id}));
		// The broadcast is delivered on the main looper, so idling lets the provider update the
		// widget.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	@Test
	public void widgetsShowTheKanjiOfTheDayOnceTheTermsAreAccepted() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int plain = addWidget(manager, 1, KanjiOfTheDayWidget.class, R.layout.kanjioftheday_widget);
		int small = addWidget(manager, 2, KanjiOfTheDayWidget11.class, R.layout.kanjioftheday_widget11);
		int large = addWidget(manager, 3, KanjiOfTheDayWidget22.class, R.layout.kanjioftheday_widget);
		View view = shadowOf(manager).getViewFor(plain);
		// Before the terms are accepted the widget asks for them and a tap opens MainMenu.
		assertEquals(context.getString(R.string.pleaseaccepttos), ((TextView) view.findViewById(R.id.kanjioftheday_meanings)).getText().toString());
		view.findViewById(R.id.kanjioftheday_layout).performClick();
		assertEquals(MainMenu.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		MainMenu menu = StartTest.acceptAndStart();
		String literal = text(menu, R.id.dictionary_entry_literal);
		for (int id : new int[] {plain, small, large}) {
			View widget = shadowOf(manager).getViewFor(id);
			assertEquals(literal, ((TextView) widget.findViewById(R.id.kanjioftheday_literal)).getText().toString());
			// The small widget has no meanings text, and its tap target is the literal rather than
			// the layout.
			if (id != small) {
				assertEquals(text(menu, R.id.dictionary_entry_meanings_value), ((TextView) widget.findViewById(R.id.kanjioftheday_meanings)).getText().toString());
			}
			widget.findViewById(id == small ? R.id.kanjioftheday_literal : R.id.kanjioftheday_layout).performClick();
			Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(DictionaryEntryActivity.class.getName(), page.getComponent().getClassName());
			// The entry page receives the kanji's id as the long extra "_id".
			assertEquals(new DictionaryUtils.KanjiDict2(context).getKanji(literal).getId(), page.getLongExtra("_id", -1));
		}
	}

	@Test
	public void aboutShowsItsLinkAndMoreAppsOpensItsList() throws Exception {
		MainMenu menu = StartTest.acceptAndStart();
		// Menu.FIRST + 1 opens the about dialog; its text carries a URLSpan, and
		// LinkMovementMethod makes it tappable.
		shadowOf(menu).clickMenuItem(android.view.Menu.FIRST + 1);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView aboutText = Ui.findText(about.getWindow().getDecorView(), "JLPT Practice");
		Spanned spanned = (Spanned) aboutText.getText();
		URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
		assertEquals("http://www.draritix.example/", links[0].getURL());
		assertTrue(aboutText.getMovementMethod() instanceof android.text.method.LinkMovementMethod);
		// Menu.FIRST + 3 opens the more-apps list.
		shadowOf(menu).clickMenuItem(android.view.Menu.FIRST + 3);
		assertEquals(MoreAppsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstTimeNoticeOnceAndPromotionOnTheThirdStart() throws Exception {
		StartTest.acceptAndStart();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.MainMenu_api_level_msg), shadowOf(notice).getMessage().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The number of dialogs shown so far is recorded so the second start can be shown to add
		// none.
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(MainMenu.class).setup();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// The third start shows the promotion, whose positive button starts an intent carrying an
		// app-store data URI.
		MainMenu third = Robolectric.buildActivity(MainMenu.class).setup().get();
		AlertDialog promotion = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.MainMenu_dlg_newapp_jc_desc), shadowOf(promotion).getMessage().toString());
		promotion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.draritix.tapconversation.lite", shadowOf(third).getNextStartedActivity().getDataString());
	}
}
