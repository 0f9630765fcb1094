/*
 * Robolectric tests for the word-groups list and the single-group screen: the list's rows and
 * search, a group's words with their expandable details, context menus, similar-kanji links, the
 * help text and menu navigation. Lists and groups load on worker threads, so openList and
 * openGroup wait through Ui.until before the views are read. Each test opens the list first, then
 * the group screens it leads to. A last test checks WordGroup equality in a hash set, the size of
 * the set DataManager loads for a null argument, and the order AppStructComparator gives.
 */
package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.draritix.jpractice.AppStruct;
import com.draritix.jpractice.AppStructComparator;
import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.jpractice.confusingkanjis.DetailedComparisonActivity;
import com.draritix.jpractice.wordgroups.DataManager;
import com.draritix.jpractice.wordgroups.GroupActivity;
import com.draritix.jpractice.wordgroups.MainActivity;
import com.draritix.jpractice.wordgroups.WordGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WordGroupsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Waits for the adapter, then populates the list's rows; without that step, getChildAt would
	 * find no row views to read.
	 */
	private MainActivity openList() throws Exception {
		final MainActivity groups = Robolectric.buildActivity(MainActivity.class).setup().get();
		Ui.until(() -> groups.getListView().getAdapter() != null);
		shadowOf(groups.getListView()).populateItems();
		return groups;
	}

	/**
	 * A group is ready once its words have been added and its wait indicator is gone.
	 */
	private GroupActivity openGroup(Intent intent) throws Exception {
		final GroupActivity group = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
		Ui.until(() -> ((LinearLayout) group.findViewById(R.id.jpractice_wordgroups_agroup_linear)).getChildCount() > 0
				&& group.findViewById(R.id.jpractice_wordgroups_agroup_wait).getVisibility() == View.GONE);
		return group;
	}

	private static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void groupListOpensGroupsAndTheLastOne() throws Exception {
		MainActivity groups = openList();
		ListView list = groups.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Each row shows the group's value, a count and a usage level, in the list's order.
		String[][] rows = {{"本", "4", "low"}, {"末", "2", "medium"}, {"nature", "0", "high"}};
		for (int i = 0; i < rows.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(rows[i][0], text(row, R.id.jpractice_wordgroups_grouptype_groups_item_group));
			assertEquals(rows[i][1], text(row, R.id.jpractice_wordgroups_grouptype_groups_item_info));
			assertEquals(rows[i][2], text(row, R.id.jpractice_wordgroups_grouptype_groups_item_usage));
		}
		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(groups).getNextStartedActivity();
		assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("wordgroup.position", -1));
		// The button for the last group opened starts the group just chosen, position 1.
		groups.findViewById(R.id.jpractice_wordgroups_navi_agroup).performClick();
		assertEquals(1, shadowOf(groups).getNextStartedActivity().getIntExtra("wordgroup.position", -1));
	}

	@Test
	public void searchOpensTheMatchingGroupOrMarksTheField() throws Exception {
		MainActivity groups = openList();
		EditText field = (EditText) groups.findViewById(R.id.jpractice_wordgroups_groups_search_text);
		View search = groups.findViewById(R.id.jpractice_wordgroups_groups_search_action);
		// No group matches, so pressing Enter starts nothing and marks the field invalid.
		field.setText("水");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertNull(shadowOf(groups).getNextStartedActivity());
		assertEquals(R.drawable.textfield_invalid, shadowOf(field.getBackground()).getCreatedFromResId());
		// Any key press after that removes the invalid mark.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertTrue(shadowOf(field.getBackground()).getCreatedFromResId() != R.drawable.textfield_invalid);
		// An empty search is marked invalid too, while "natu" matches the group at position 2.
		field.setText("");
		search.performClick();
		assertEquals(R.drawable.textfield_invalid, shadowOf(field.getBackground()).getCreatedFromResId());
		field.setText("natu");
		search.performClick();
		assertEquals(2, shadowOf(groups).getNextStartedActivity().getIntExtra("wordgroup.position", -1));
	}

	@Test
	public void aGroupShowsItsWordsDetailsSimilarKanjiAndMenus() throws Exception {
		openList();
		// Opens the first group, of kanji type, with value 本.
		GroupActivity group = openGroup(new Intent().putExtra("wordgroup.position", 0).putExtra("wordgroup.value", "KANJI"));
		assertEquals(context.getString(R.string.jpractice_wordgroups_type_kanji), text(group, R.id.jpractice_wordgroups_grouptype));
		assertEquals("本", text(group, R.id.jpractice_wordgroups_grouptype_value));
		LinearLayout words = (LinearLayout) group.findViewById(R.id.jpractice_wordgroups_agroup_linear);
		// Child 0 is a meaning heading; the words follow from child 1 on.
		assertEquals("Meaning 1  book", ((TextView) words.getChildAt(0).findViewWithTag("item_group")).getText().toString());
		View word = words.getChildAt(1);
		assertEquals("本 (n)", ((TextView) word.findViewWithTag("word")).getText().toString());
		assertEquals("ほん", ((TextView) word.findViewWithTag("hira")).getText().toString());

		// Goes up two levels from the matched text to the whole word row, which expands when
		// tapped.
		final View japanese = (View) Ui.findText(words, "日本人 (n)").getParent().getParent();
		japanese.performClick();
		// The details fill in asynchronously, so the test waits until the table has more than five
		// rows.
		Ui.until(() -> ((TableLayout) japanese.findViewById(R.id.studyroom_detail_table)).getChildCount() > 5);
		TableLayout detail = (TableLayout) japanese.findViewById(R.id.studyroom_detail_table);
		assertNotNull(Ui.findText(detail, "nihonjin"));
		assertNotNull(Ui.findText(detail, "He is Japanese."));
		// Similar kanji are listed after the kanji and a colon, separated by spaces; the button
		// opens a comparison of the same kanji joined by colons.
		TextView similar = Ui.findText(detail, "人: ");
		assertEquals("人: 入 八 ", similar.getText().toString());
		((View) similar.getParent()).findViewWithTag("button").performClick();
		assertEquals("人:入:八", shadowOf(group).getNextStartedActivity().getStringExtra("kanji.list"));

		// Tapping the title shows the group's similar kanji and a button that opens their
		// comparison.
		group.findViewById(R.id.jpractice_wordgroups_agroup_title).performClick();
		assertEquals(View.VISIBLE, group.findViewById(R.id.jpractice_wordgroups_grouptype_simkanjis_info).getVisibility());
		assertEquals("木", text(group, R.id.jpractice_wordgroups_grouptype_simkanjis_value));
		group.findViewById(R.id.jpractice_wordgroups_agroup_compare_simkanjis).performClick();
		assertEquals(DetailedComparisonActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());

		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Context items with no row picked act on the group's value: copy puts it on the
		// clipboard, lookup starts it as the literal.
		group.onContextItemSelected(new RoboMenuItem(R.id.menu_context_wordgroup_agroup_copy));
		assertEquals("本", clipboard.getText().toString());
		group.onContextItemSelected(new RoboMenuItem(R.id.menu_context_wordgroup_agroup_lookup));
		assertEquals("本", shadowOf(group).getNextStartedActivity().getStringExtra("literal"));
		// Showing the menu on the word row picks that row, so copying the reading gives that
		// word's hiragana.
		group.registerForContextMenu(japanese);
		assertTrue(japanese.showContextMenu());
		group.onContextItemSelected(new RoboMenuItem(R.id.menu_context_wordgroup_agroup_hira));
		assertEquals("にほんじん", clipboard.getText().toString());
		japanese.showContextMenu();
		// The go-to-kanji item has id 0 and is told apart by its title, so the kanji to open is
		// taken from the end of that title.
		RoboMenuItem goTo = new RoboMenuItem(0);
		goTo.setTitle(context.getString(R.string.jpractice_wordgroups_goto_kanji) + " 人");
		group.onContextItemSelected(goTo);
		assertEquals("人", shadowOf(group).getNextStartedActivity().getStringExtra("literal"));

		// Previous from position 0 wraps to the last group, "nature" of meaning type, and next
		// comes back to 本; both reuse the same screen.
		group.findViewById(R.id.studyroom_detail_navi_prev).performClick();
		group = openGroupAfterNavigation(group);
		assertEquals("nature", text(group, R.id.jpractice_wordgroups_grouptype_value));
		assertEquals(context.getString(R.string.jpractice_wordgroups_type_mean), text(group, R.id.jpractice_wordgroups_grouptype));
		group.findViewById(R.id.studyroom_detail_navi_next).performClick();
		group = openGroupAfterNavigation(group);
		assertEquals("本", text(group, R.id.jpractice_wordgroups_grouptype_value));
	}

	/**
	 * Navigation reloads inside the same screen, so only the wait indicator shows when the group
	 * is ready.
	 */
	private GroupActivity openGroupAfterNavigation(final GroupActivity group) throws Exception {
		Ui.until(() -> group.findViewById(R.id.jpractice_wordgroups_agroup_wait).getVisibility() == View.GONE);
		return group;
	}

	@Test
	public void helpAndNavigation() throws Exception {
		MainActivity groups = openList();
		// On the list, menu item 3 shows help, item 2 opens the hub and item 1 the main menu.
		shadowOf(groups).clickMenuItem(3);
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Word groups"));
		shadowOf(groups).clickMenuItem(2);
		assertEquals(StudyRoomActivity.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
		shadowOf(groups).clickMenuItem(1);
		assertEquals(MainMenu.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());

		GroupActivity group = openGroup(new Intent().putExtra("wordgroup.position", 2).putExtra("wordgroup.value", "MEANING"));
		// On a group, item 3 returns to the list while items 2 and 1 match the list's menu.
		shadowOf(group).clickMenuItem(3);
		assertEquals(MainActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
		shadowOf(group).clickMenuItem(2);
		assertEquals(StudyRoomActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
		shadowOf(group).clickMenuItem(1);
		assertEquals(MainMenu.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void groupsAreEqualByTypeAndValueAndAnUnnamedSetLoads() {
		java.util.Set<WordGroup> groups = new java.util.HashSet<WordGroup>();
		// Two kanji groups with the same third argument, 本, differ only in their second argument,
		// yet count as one entry in the set.
		groups.add(new WordGroup(WordGroup.Type.KANJI, "本", "本"));
		groups.add(new WordGroup(WordGroup.Type.KANJI, "kanji", "本"));
		assertEquals(1, groups.size());
		// A null argument still loads the data, nine groups in all.
		assertEquals(9, DataManager.getData(context, null).size());

		// Apps sort by package, an empty slot last.
		java.util.List<AppStruct> apps = new java.util.ArrayList<AppStruct>(java.util.Arrays.asList(
				null, new AppStruct("b", "B", "", null, null), new AppStruct("a", "A", "", null, null)));
		// Sorting puts package "a" first, and the null entry moves to the end.
		java.util.Collections.sort(apps, new AppStructComparator());
		assertEquals("a", apps.get(0).pkg);
		assertNull(apps.get(2));
	}
}
