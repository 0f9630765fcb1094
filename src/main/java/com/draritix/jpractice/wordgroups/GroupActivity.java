/*
 * Shows the entries of one word group and lets the user step through all groups. onCreate takes a
 * group index from the saved state or the launching intent, and init shows the group header. init
 * then starts dataCollector on a worker thread, which filters the dataset's items for that group
 * and finds the confusing-kanji entry that contains the group value. Results reach the UI only
 * through handler messages, which rebuild the row list and the title's similar-kanji panel.
 * Tapping a row opens a single detail table, tracked by openedDetail and openedItem, and starts a
 * SimilarKanjisCollector. The handler appends that collector's lines only if the same item is
 * still open. The prev/next buttons wrap around the group list and persist the position, and
 * context menus copy text or open dictionary entries for single kanji.
 */
package com.draritix.jpractice.wordgroups;

import static com.draritix.jlptpractice.JapaneseUtils.kanjiPattern;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.draritix.jlptpractice.DictionaryEntryActivity;
import com.draritix.jlptpractice.MainMenu;
import com.draritix.jlptpractice.R;
import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.jpractice.confusingkanjis.DetailedComparisonActivity;
import com.draritix.utils.AndroidUtils;

import java.util.ArrayList;

/**
 * Activity displaying items from a single word group
 * 
 */
public class GroupActivity extends Activity
{
	/**
	 * Handler message codes. START shows the wait view and clears the rows, FINISH builds the rows
	 * from items, and SIM_KANJIS appends similar-kanji lines to the open detail table.
	 */
	private final static int MSG_LOAD_START = 1;
	private final static int MSG_LOAD_FINISH = 2;
	private final static int MSG_LOAD_SIM_KANJIS = 3;
	
	
	/**
	 * keys for the handleMessage Bundle
	 */
	private final static String MSG_ARG_SIM_KANJI = "msg.arg.similar.kanji";
	/**
	 * These keys carry the group's similar-kanji string, which is null when no entry matched, and
	 * that entry's list index from dataCollector to the FINISH case.
	 */
	private final static String MSG_ARG_SIM_POS = "msg.arg.similar.position";
	
	
	/**
	 * keys used in persisting data across lifecycle changes (eg. screen rotation)
	 */
	private final static String SAVE_PRM_POS = "save.current.pos";

	
	/**
	 * Bundle keys for MSG_LOAD_SIM_KANJIS. The POS, STR and ORIG arrays are parallel and indexed
	 * by each kanji's position in the clicked word.
	 */
	private final static String HDL_PRM_SIM_KANJIS_POS = "similar.kanjis.pos";
	private final static String HDL_PRM_SIM_KANJIS_TAG = "similar.kanjis.tag";
	private final static String HDL_PRM_SIM_KANJIS_STR = "similar.kanjis.strings";
	private final static String HDL_PRM_SIM_KANJIS_ORIG = "similar.kanjis.orig";
	
	
	/**
	 * The suffix is the item's index in items, which onCreateContextMenu parses back:
	 * "item.index:3" becomes items.get(3).
	 */
	private final static String TAG_ITEM = "item.index:";
	/**
	 * Tag prefix for the blank TextViews appended after the last row.
	 */
	private final static String TAG_SIM_KANJI = "similar.kanjis:";

	/**
	 * Maximum length of the kanji be in one line without splitting the text (one word may take up more than one line)
	 */
	private final static int MAX_WORD_LENGTH = 4;
	
	
	/**
	 * Maximum length of the hiragana that can fit into one line without splitting the text
	 */
	private final static int MAX_HIRA_LENGTH = 10; 
	
	
	/**
	 * Number of blank TextViews added below the last row.
	 */
	private final static int EMPTY_ROWS = 3;
	
	
	/**
	 * Options menu ids, matched in onOptionsItemSelected.
	 */
	private final static int MENU_JLPT_MAIN=1;
	private final static int MENU_JPRACTICE=2;
	private final static int MENU_WORD_GROUPS=3;
	
	
	
	/**
	 * Order matters: OnRowClickListener passes the n-th label's position to getDetailValue, so
	 * romaji=0, meaning=1, Japanese usage=2 and English usage=3. The fifth label has no case
	 * there, so its value is null and its row is hidden.
	 */
	private static final ArrayList<Integer> detailLines = new ArrayList<Integer>();
	static {
		detailLines.add(R.string.jpractice_wordgroups_romaji);
		detailLines.add(R.string.jpractice_wordgroups_meaning);
		detailLines.add(R.string.jpractice_wordgroups_usage_ja);
		detailLines.add(R.string.jpractice_wordgroups_usage_en);
		detailLines.add(R.string.jpractice_wordgroups_related);
	}
	
	/**
	 * Row layout that currently holds the detail table, or null when none is open. Only one detail
	 * is open at a time.
	 */
	private ViewGroup openedDetail = null;
	/**
	 * Item whose detail is open. Background collectors and the handler compare against it to drop
	 * results that belong to a row that has since been closed or switched.
	 */
	private WordGroupItem openedItem = null;
	
	/**
	 * Static, so the last shown group index outlives this activity instance and stays readable
	 * through getLastPosition.
	 */
	private static int lastPosition = -1;
	private WordGroup wordGroup;
	private ArrayList<WordGroupItem> items;
	private NaviOnClickListener naviNext, naviPrevious;
	/**
	 * Index into DataManager.getWordGroups for the current dataset. It is saved across recreation
	 * and moved by the navigation listeners.
	 */
	private int currentPos;
	
	
	/**
	 * Makes sure the title layout is registered for the context menu only once, however often the
	 * title is re-initialised.
	 */
	private boolean isTitleInitialized = false;
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saving the index lets a recreated activity show the group the user navigated to, not the
		// one in the original intent.
		outState.putInt(SAVE_PRM_POS, currentPos);
		super.onSaveInstanceState(outState);
	}

	
	public static void setLastPosition(int pos)
	{
		lastPosition = pos;
	}
	
	
	public static int getLastPosition()
	{
		return lastPosition;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpractice_wordgroups_agroup);
		
		naviNext = new NaviOnClickListener(true);
		naviPrevious = new NaviOnClickListener(false);

		Button prevButton = (Button) findViewById(R.id.studyroom_detail_navi_prev);
		prevButton.setOnClickListener(naviPrevious);
		Button nextButton = (Button) findViewById(R.id.studyroom_detail_navi_next);
		nextButton.setOnClickListener(naviNext);
		
		if (savedInstanceState != null) {
			// recreating activity after orientation change
			int pos = savedInstanceState.getInt(SAVE_PRM_POS);
			
			// A negative saved value is ignored, and currentPos keeps its default of 0.
			if (pos >= 0) {
				currentPos = pos;
			}
		} else {
			// The first launch reads "wordgroups.position", defaulting to 0. The intent must carry
			// extras, or getExtras() yields null.
			currentPos = getIntent().getExtras().getInt("wordgroup.position", 0);
		}
		
		ArrayList<WordGroup> grps = DataManager.getWordGroups(this, MainActivity.displayedDataset);
		// grps.get throws if currentPos is outside the group list.
		init(grps.get(currentPos));
		
		setLastPosition(currentPos);
	}
	
	
	/**
	 * Called from onCreate and on every navigation. It clears the open-detail state because the
	 * previous group's rows are about to be removed, then sets the header and starts loading.
	 */
	private void init(WordGroup wg)
	{
		openedItem = null;
		openedDetail = null;
		wordGroup = wg;
		
		TextView typeView = (TextView) findViewById(R.id.jpractice_wordgroups_grouptype);
		typeView.setText(wg.label);
		
		TextView valueView = (TextView) findViewById(R.id.jpractice_wordgroups_grouptype_value);
		valueView.setText(wg.value);
		
		// Loading runs off the UI thread. All view changes that follow happen in handler.
		new Thread(dataCollector).start();
	}
	
	
	/**
	 * Initialize the similar kanjis row of the title (showing or hiding similar kanjis if present)
	 * from an already looked up similar kanjis string and its position
	 */
	private void initGroupSimilarKanjisUi(String similar, int posSimilar)
	{
		final LinearLayout llOuter = (LinearLayout) findViewById(R.id.jpractice_wordgroups_agroup_title);
		// Listeners are cleared and the panel is hidden first, so a group without similar kanjis
		// does not keep the previous group's click handlers.
		llOuter.setOnClickListener(null);
		
		if (!isTitleInitialized) {
			registerForContextMenu(llOuter);
			isTitleInitialized = true;
		}
		
		final LinearLayout llInner = (LinearLayout) findViewById(R.id.jpractice_wordgroups_grouptype_simkanjis_info);
		llInner.setVisibility(View.GONE);
		
		Button btn = (Button) llInner.findViewById(R.id.jpractice_wordgroups_agroup_compare_simkanjis);
		btn.setOnClickListener(null);
		
		// similar is null when no confusing-kanji entry contains the group value. The title then
		// stays without a click listener.
		if (similar != null) {
			String others = "";
			
			// Collects the other kanji, space separated. For an entry holding A, B and C with
			// group value B, the result is "A C"; non-kanji characters such as separators are
			// dropped.
			for (char ch : similar.toCharArray()) {
				String sch = ""+ch;
				if (kanjiPattern.matcher(sch).matches() && !sch.equals(wordGroup.value)) {
					others += " "+ch;
				}
			}
			others = others.trim();
			
			
			SpannableStringBuilder sb = new SpannableStringBuilder(others);
			
			// Each kanji character gets its own clickable span. The spaces fail the pattern check
			// and stay plain.
			for (int i=0; i<others.length(); i++) {
				String str = others.substring(i, i+1);

				if (kanjiPattern.matcher(str).matches()) {
					sb.setSpan(
						new KanjiClickableSpan(str),
						i,		// Start
						i+1,	// End
						0);
				}
			}
			
			TextView tv = (TextView) findViewById(R.id.jpractice_wordgroups_grouptype_simkanjis_value);
			// LinkMovementMethod is what routes taps on the text to the ClickableSpans.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText(sb);
			
			
			// Tapping the title toggles the panel between GONE and VISIBLE.
			llOuter.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					boolean isVisible = llInner.getVisibility()!=View.GONE;
					
					llInner.setVisibility((isVisible)?View.GONE:View.VISIBLE);
				}
			});
			
			
			final int fPosSimilar = posSimilar;
			
			// Ideographic spaces (U+3000) become colons before the list is handed over as
			// "kanji.list", together with the entry's list index.
			final String fsimilar = similar.replaceAll("\u3000", ":");
			
			btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(GroupActivity.this, DetailedComparisonActivity.class);
					intent.putExtra("kanji.list", fsimilar);
					intent.putExtra("list.index", fPosSimilar);
					// preOnCreate is called before every launch of DetailedComparisonActivity in
					// this class.
					DetailedComparisonActivity.preOnCreate();
					startActivity(intent);
				}
			});
		}
	}
	
	
	/**
	 * Looks up the similar kanjis of the group value and initializes the title row
	 * (showing or hiding similar kanjis if present)
	 */
	private void initGroupSimilarKanjis()
	{
		// Same steps as initGroupSimilarKanjisUi, except that the lookup below runs on the calling
		// thread.
		final LinearLayout llOuter = (LinearLayout) findViewById(R.id.jpractice_wordgroups_agroup_title);
		llOuter.setOnClickListener(null);
		
		if (!isTitleInitialized) {
			registerForContextMenu(llOuter);
			isTitleInitialized = true;
		}
		
		final LinearLayout llInner = (LinearLayout) findViewById(R.id.jpractice_wordgroups_grouptype_simkanjis_info);
		llInner.setVisibility(View.GONE);
		
		Button btn = (Button) llInner.findViewById(R.id.jpractice_wordgroups_agroup_compare_simkanjis);
		btn.setOnClickListener(null);
		
		// Linear search for the first entry containing the group value. When nothing matches,
		// posSimilar ends equal to the list size and similar stays null.
		ArrayList<String> lsKanjis = com.draritix.jpractice.confusingkanjis.DataManager.getData(this);
		String similar = null;
		int posSimilar = 0;
		for (String s : lsKanjis) {
			if (s.contains(wordGroup.value)) {
				similar = s;
				break;
			}
			posSimilar++;
		}
		
		if (similar != null) {
			String others = "";
			
			for (char ch : similar.toCharArray()) {
				String sch = ""+ch;
				if (kanjiPattern.matcher(sch).matches() && !sch.equals(wordGroup.value)) {
					others += " "+ch;
				}
			}
			others = others.trim();
			
			
			SpannableStringBuilder sb = new SpannableStringBuilder(others);
			
			for (int i=0; i<others.length(); i++) {
				String str = others.substring(i, i+1);

				if (kanjiPattern.matcher(str).matches()) {
					sb.setSpan(
						new KanjiClickableSpan(str),
						i,		// Start
						i+1,	// End
						0);
				}
			}
			
			TextView tv = (TextView) findViewById(R.id.jpractice_wordgroups_grouptype_simkanjis_value);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText(sb);
			
			
			llOuter.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					boolean isVisible = llInner.getVisibility()!=View.GONE;
					
					llInner.setVisibility((isVisible)?View.GONE:View.VISIBLE);
				}
			});
			
			
			final int fPosSimilar = posSimilar;
			
			final String fsimilar = similar.replaceAll("\u3000", ":");
			
			btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(GroupActivity.this, DetailedComparisonActivity.class);
					intent.putExtra("kanji.list", fsimilar);
					intent.putExtra("list.index", fPosSimilar);
					DetailedComparisonActivity.preOnCreate();
					startActivity(intent);
				}
			});
		}
	}
	
	
	/**
	 * Only applies in portrait. Text longer than the limit is halved, or cut to a third once it is
	 * at least twice the limit. A 6-kanji word (limit 4) gives 6/4=1 and is halved, an 8-kanji
	 * word gives 2 and is cut to a third, and 25 hiragana (limit 10) give 2 and are cut to a
	 * third.
	 */
	private void handleLongTexts(int strLen, TextView tv, boolean isLeft)
	{
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int maxWordLength = (isLeft)?MAX_WORD_LENGTH:MAX_HIRA_LENGTH;
			
			if (strLen > maxWordLength) {
				float tsize = tv.getTextSize();
				
				if ((strLen/maxWordLength)>=2) {
					tv.setTextSize((float)(tsize/3.0));
				} else {
					tv.setTextSize((float)(tsize/2.0));
				}
			}
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The third add argument is the display order, 0 to 2.
		menu.add(0, MENU_JLPT_MAIN, 0, R.string.mainmenu)
			.setIcon(android.R.drawable.ic_menu_myplaces);
		
		menu.add(0, MENU_JPRACTICE, 1, R.string.studyroom_title)
			.setIcon(R.drawable.jpractice_menu_icon_gray);
		
		menu.add(0, MENU_WORD_GROUPS, 2, R.string.studyroom_appname_wordgroups)
			.setIcon(R.drawable.jpractice_menu_list_gray);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		
		// Each choice starts a new activity without finishing this one. True is returned even for
		// unknown ids.
		switch (item.getItemId()) {
			case MENU_JLPT_MAIN:
				intent = new Intent(this, MainMenu.class);
				startActivity(intent);
				break;
			case MENU_JPRACTICE:
				intent = new Intent(this, StudyRoomActivity.class);
				startActivity(intent);
				break;
			case MENU_WORD_GROUPS:
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				break;
		}
		return true;
	}
	
	
	/**
	 * Tag of the row whose context menu is open, so onContextItemSelected can find that row's
	 * views. It is null for the title menu.
	 */
	private String contextTag = null;
	
	
	private void resetContextTag()
	{
		contextTag = null;
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		// The title case has no break, so it continues into default and clears contextTag after
		// inflating its menu.
		switch (v.getId()) {
			case R.id.jpractice_wordgroups_agroup_title:
				getMenuInflater().inflate(R.xml.menu_context_wordgroups_agroup_title, menu);
			default:
				resetContextTag();
				break;
				
			case R.id.jpractice_wordgroups_detail_agroup_item_outer:
				contextTag = v.getTag().toString();
				
				// Strips the "item.index:" prefix to get the item's index in items, for example
				// "item.index:2" gives 2.
				int index = Integer.parseInt(contextTag.substring(TAG_ITEM.length()));
				WordGroupItem item = items.get(index);
				
				getMenuInflater().inflate(R.xml.menu_context_wordgroups_agroup, menu);
				
				String menuText = getResources().getString(R.string.jpractice_wordgroups_goto_kanji);
				
				String word = item.word;
				// Adds one untitled-id item per kanji in the word, titled "<go to kanji label>
				// <kanji>". These items land in the default case of onContextItemSelected.
				for (int i=0; i<word.length(); i++) {
					String s = word.substring(i, i+1);
					
					if (kanjiPattern.matcher(s).matches()) {
						menu.add(menuText+" "+s);
					}
				}
				break;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		LinearLayout outerLayout = (LinearLayout) findViewById(R.id.jpractice_wordgroups_agroup_linear);
		// The word and hira cases look up views in the row found by contextTag, so they rely on
		// the row menu having set it.
		LinearLayout innerLayout = (LinearLayout) outerLayout.findViewWithTag(contextTag);
		
		switch (item.getItemId()) {
			case R.id.menu_context_wordgroup_agroup_word:
				{
					TextView tv = (TextView) innerLayout.findViewWithTag("word");
					AndroidUtils.copyToClipboard(this, tv.getText().toString());
					resetContextTag();
					return handled;
				}
			case R.id.menu_context_wordgroup_agroup_hira:
				{
					TextView tv = (TextView) innerLayout.findViewWithTag("hira");
					AndroidUtils.copyToClipboard(this, tv.getText().toString());
					resetContextTag();
					return handled;
				}
			case R.id.menu_context_wordgroup_agroup_copy:
				// Copies the group value, for the title menu.
				AndroidUtils.copyToClipboard(this, wordGroup.value);
				break;
			case R.id.menu_context_wordgroup_agroup_lookup:
				{
					Intent intent = new Intent(getApplicationContext(), DictionaryEntryActivity.class);
					intent.putExtra("literal", wordGroup.value);
					startActivity(intent);
				}
				break;
			default:
				{
					// the "go to kanji" items end with the kanji literal
					String title = item.getTitle().toString();
					// A "go to kanji" title always ends with its single kanji, so the last
					// character is the literal to look up.
					String kanji = title.substring(title.length()-1, title.length());
					resetContextTag();
					
					Intent intent = new Intent(getApplicationContext(), DictionaryEntryActivity.class);
					intent.putExtra("literal", kanji);
					startActivity(intent);
					return handled;
				}
		}

		// Copy and lookup fall through to here, clear the tag and let the superclass report the
		// result.
		resetContextTag();
		
		handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
	
	/**
	 * Opens or closes the detail table of a single row of the word list
	 */
	private class OnRowClickListener implements OnClickListener
	{
		/**
		 * item is shown in the detail; parent is the row layout that receives the detail table.
		 */
		private WordGroupItem item;
		private ViewGroup parent;
		
		
		private OnRowClickListener(WordGroupItem item, ViewGroup parent)
		{
			this.item = item;
			this.parent = parent;
		}
		
		
		/**
		 * Maps a detail line index to the item's value: 0 romaji, 1 English meaning, 2 Japanese
		 * usage, 3 English usage. Any other index gives null.
		 */
		private String getDetailValue(int index)
		{
			String s = null;
			
			switch (index) {
				case 0:
					s = item.romaji;
					break;
				case 1:
					s = item.meanings.get(WordGroupItem.Lang.EN);
					break;
				case 2:
					s = item.usages.get(WordGroupItem.Lang.JA);
					break;
				case 3:
					s = item.usages.get(WordGroupItem.Lang.EN);
					break;
			}
			return s;
		}
		
		
		@Override
		public void onClick(View v)
		{
			// Any open table is removed first. Clicking the row that is already open only closes
			// it and clears the open state.
			if (openedDetail != null) {
				boolean sameParent = (openedDetail == parent);
				
				View child = openedDetail.findViewById(R.id.studyroom_detail_table);
				openedDetail.removeView(child);
				
				if (sameParent) {
					openedItem = null;
					openedDetail = null;
					
					return;
				}
			}
			
			// The table is tagged with its item so the handler can check it still belongs to
			// openedItem.
			TableLayout tbl = (TableLayout) getLayoutInflater().inflate(R.layout.jpractice_wordgroups_detail, null);
			
			tbl.setTag(item);
			
			int line = 0;
			for (int i : detailLines) {
				// The similar label is not in detailLines, so every label gets a row and line
				// stays aligned with getDetailValue.
				if (i != R.string.jpractice_wordgroups_similar) {
					String val = getDetailValue(line++);
					// Null or empty values hide their row instead of skipping it.
					int visibility = ((val==null || val.length()==0))?View.GONE:View.VISIBLE;
					
					TableRow tr = (TableRow) getLayoutInflater().inflate(R.layout.jpractice_wordgroups_detail_trow, null);
					
					TextView tvName = (TextView) tr.findViewWithTag("name");
					tvName.setText(i);
					
					TextView tvValue = (TextView) tr.findViewWithTag("value");
					tvValue.setText(val);
					
					tr.setVisibility(visibility);
					
					tbl.addView(tr);
				}
			}
			
			// The table is inserted just before the row's bottom separator.
			View vSep = parent.findViewWithTag("separator_bottom");
			int idxSep = parent.indexOfChild(vSep);
			
			parent.addView(tbl, idxSep);
			
			openedDetail = parent;
			openedItem = item;
			
			// Kanji of the word in order, with duplicates kept. This array is what the collector
			// searches for.
			ArrayList<String> kanjiList = new ArrayList<String>();
			for (char ch : item.word.toCharArray()) {
				if (kanjiPattern.matcher(""+ch).matches()) {
					kanjiList.add(""+ch);
				}
			}
			String[] kanjis = new String[kanjiList.size()];
			for (int i=0; i<kanjiList.size(); i++) {
				kanjis[i] = kanjiList.get(i);
			}
			
			// The row tag ("item.index:N") travels with the result so the handler can find the row
			// again.
			SimilarKanjisCollector collector = new SimilarKanjisCollector(parent.getTag().toString(), kanjis, item);
			new Thread(collector).start();
		}
	}
	
	private class SimilarKanjisCollector implements Runnable
	{
		private String[] kanjis;
		private WordGroupItem mItem;
		private String parentTag;
		
		
		private SimilarKanjisCollector(String parentTag, String[] kanjis, WordGroupItem item)
		{
			this.kanjis = kanjis;
			this.mItem = item;
			this.parentTag = parentTag;
		}
		
		
		/**
		 * Substring test over the non-null elements. The run method uses it to skip a kanji that
		 * already appears in an earlier linked line, whether as that line's head or as one of its
		 * similar kanji.
		 */
		private boolean arrayContainsStr(String[] arr, String s)
		{
			boolean found = false;
			
			for (String el : arr) {
				if (el != null && el.contains(s)) {
					found = true;
					break;
				}
			}
			
			return found;
		}
		
		
		@Override
		public void run()
		{
			// The list loads on this worker thread. By the time it returns the user may have
			// closed or switched rows, so the check below abandons stale work.
			ArrayList<String> simKanjis = com.draritix.jpractice.confusingkanjis.DataManager.getData(GroupActivity.this);
			
			if (openedItem == null || openedItem != mItem) {
				return;
			}
			
			// positions[k] holds the index of the entry containing kanji k in simKanjis, or -1
			// when there is none.
			int[] positions = new int[kanjis.length];
			for (int i=0; i<positions.length; i++) { positions[i] = -1; }
			boolean hasSimKanji = false;
			
			FIND_KANJIS_LOOP:
			for (int kanjiIndex=0; kanjiIndex<kanjis.length; kanjiIndex++) {
				// The group's own kanji is skipped because the title panel already covers it.
				if (wordGroup.value.equals(kanjis[kanjiIndex])) {
					continue;
				}
				
				for (int i=0; i<simKanjis.size(); i++) {
					String simKanji = simKanjis.get(i);
					
					// Scanning continues after a match, so for every kanji except the last, a
					// later matching entry overwrites an earlier one. Only the last kanji stops
					// the whole search at its first match.
					if (simKanji.contains(kanjis[kanjiIndex])) {
						positions[kanjiIndex] = i;
						hasSimKanji = true;
						
						if (kanjiIndex == (kanjis.length-1)) { // last element
							break FIND_KANJIS_LOOP;
						}
					}
					
					// Checked on every entry so a collector whose row was closed stops early.
					if (openedItem == null || openedItem != mItem) {
						return;
					}
				}
			}
			
			// Nothing is posted when no kanji has an entry.
			if (hasSimKanji) {
				String[] origs = new String[positions.length];
				for (int i=0; i<positions.length; i++) {
					if (positions[i] >= 0) {
						origs[i] = simKanjis.get(positions[i]);
					}
				}
				
				// Builds lines of the form "K: A B", for kanji K whose entry also holds A and B.
				// Positions with no match, or already covered, stay null.
				String[] aLinked = new String[positions.length];
				for (int i=0; i<positions.length; i++) {
					if (positions[i] >= 0 && !arrayContainsStr(aLinked, kanjis[i])) {
						String str = kanjis[i] + ":";
						for (char ch : simKanjis.get(positions[i]).toCharArray()) {
							String sch = ""+ch;
							if (kanjiPattern.matcher(sch).matches() && !sch.equals(kanjis[i])) {
								str += " "+ch;
							}
						}
						
						aLinked[i] = str;
					}
				}

				// Rechecked right before posting, since the row may have closed during the loops.
				if (openedItem != null && openedItem == mItem) {
					Message msg = new Message();
					msg.what = MSG_LOAD_SIM_KANJIS;
					
					Bundle bundle = new Bundle();
					bundle.putStringArray(HDL_PRM_SIM_KANJIS_ORIG, origs);
					bundle.putIntArray(HDL_PRM_SIM_KANJIS_POS, positions);
					bundle.putString(HDL_PRM_SIM_KANJIS_TAG, parentTag);
					bundle.putStringArray(HDL_PRM_SIM_KANJIS_STR, aLinked);
					
					msg.setData(bundle);
					
					handler.sendMessage(msg);
				}
			}
		}
	}

	
	private Runnable dataCollector = new Runnable()
	{
		@Override
		public void run()
		{
			// START goes out first so the UI clears the old rows before the new items are built.
			handler.sendEmptyMessage(MSG_LOAD_START);
			// The worker fills a list of its own, which the handler takes over from FINISH.
			ArrayList<WordGroupItem> items = new ArrayList<WordGroupItem>();
			
			ArrayList<WordGroupItem> allItems = DataManager.getData(GroupActivity.this, MainActivity.displayedDataset);
			
			// A group's items are assumed contiguous, so the scan stops at the first non-matching
			// item after a match.
			for (WordGroupItem item : allItems) {
				if (wordGroup.equals(item.wordGroup)) {
					items.add(item);
				} else if (items.size() > 0) {
					break;
				}
			}
			
			ArrayList<String> lsKanjis = com.draritix.jpractice.confusingkanjis.DataManager.getData(GroupActivity.this);
			String similar = null;
			int posSimilar = 0;
			// Same lookup as initGroupSimilarKanjis. When nothing matches, similar is null and
			// posSimilar equals the list size.
			for (String s : lsKanjis) {
				if (s.contains(wordGroup.value)) {
					similar = s;
					break;
				}
				posSimilar++;
			}
			
			Message msg = new Message();
			msg.what = MSG_LOAD_FINISH;
			msg.obj = items;
			Bundle data = msg.getData();
			data.putString(MSG_ARG_SIM_KANJI, similar);
			data.putInt(MSG_ARG_SIM_POS, posSimilar);
			handler.sendMessage(msg);
		}
	};
	
	
	/**
	 * The handler is created during construction on the main thread, so handleMessage runs on the
	 * UI thread.
	 */
	private Handler handler = new Handler()
	{
		@SuppressWarnings({"synthetic-access", "unchecked"})
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case MSG_LOAD_START:
				{
					((LinearLayout)findViewById(R.id.jpractice_wordgroups_agroup_wait)).setVisibility(View.VISIBLE);
					
					final LinearLayout vItems = (LinearLayout) findViewById(R.id.jpractice_wordgroups_agroup_linear);
					vItems.setVisibility(View.GONE);
					
					// Clears the previous group's rows, including any open detail.
					vItems.removeAllViews();
					break;
				}
				case MSG_LOAD_FINISH:
					items = (ArrayList<WordGroupItem>) msg.obj;
					Bundle bdata = msg.getData();
					
					if (bdata != null) {
						String similar = bdata.getString(MSG_ARG_SIM_KANJI);
						int pos = bdata.getInt(MSG_ARG_SIM_POS);
						
						initGroupSimilarKanjisUi(similar, pos);
						
						LinearLayout vItems = (LinearLayout) findViewById(R.id.jpractice_wordgroups_agroup_linear);
						
						int rowIndex = 0;
						int cntMeaningGroups = 0;
						for (WordGroupItem data : items) {
							// A non-empty meaningGroup adds a numbered header (1, 2, …) before the
							// item's row.
							if (data.meaningGroup != null && data.meaningGroup.length() > 0) {
								LinearLayout itemGroup = (LinearLayout) getLayoutInflater().inflate(R.layout.jpractice_wordgroups_agroup_itemgroup, null);
								
								TextView tv = (TextView) itemGroup.findViewWithTag("item_group");
								
								String meanGrp = getResources().getString(R.string.jpractice_wordgroups_meaning_group, new Integer(++cntMeaningGroups));
								tv.setText(meanGrp + "  " + data.meaningGroup);
								vItems.addView(itemGroup);
							}
							
							// Items without a word get no row and do not advance rowIndex.
							if (data.word != null) {
								LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.jpractice_wordgroups_agroup_item, null);
								
								int itemIndex = items.indexOf(data);
								String tag = TAG_ITEM+itemIndex;
								row.setTag(tag);
								
								TextView tv = (TextView) row.findViewWithTag("word");
								tv.setText(data.word + " (" + data.grammar + ")");
								handleLongTexts(data.word.length(), tv, true);
								
								TextView hiraView = (TextView) row.findViewWithTag("hira");
								hiraView.setText(data.hiragana);
								
								handleLongTexts(data.hiragana.length(), hiraView, false);
								
								// The bottom separator is hidden after the last item, or when the
								// item after it in items opens a meaning group or has no word.
								if (data == items.get(items.size()-1) || items.get(itemIndex+1).meaningGroup != null || items.get(itemIndex+1).word == null) {
									View vSep = row.findViewWithTag("separator_bottom");
									vSep.setVisibility(View.GONE);
								}
								
								vItems.addView(row);
								rowIndex++;
								
								// Each row gets the copy and go-to-kanji context menu, and a click
								// listener that opens its detail.
								registerForContextMenu(row);
								
								row.setOnClickListener(new OnRowClickListener(data, row));
							}
						}
						
						for (int i=0; i<EMPTY_ROWS; i++) {
							TextView tv = new TextView(GroupActivity.this);
							// The tag is built by string concatenation, so rowIndex 5 gives
							// "similar.kanjis:51", the same for all three views.
							tv.setTag(TAG_SIM_KANJI+rowIndex+1);
							
							vItems.addView(tv);
						}
						
						((LinearLayout)findViewById(R.id.jpractice_wordgroups_agroup_wait)).setVisibility(View.GONE);
						
						vItems.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(GroupActivity.this, R.string.jpractice_wordgroups_loaderr, 2000);
						finish();
					}
					break;
					
				case MSG_LOAD_SIM_KANJIS:
					// Only the open detail has this id. Comparing its tag with openedItem drops
					// results for a row that has been closed or replaced, and when none is open
					// openedItem is null, so tbl is not touched.
					final TableLayout tbl = (TableLayout) findViewById(R.id.studyroom_detail_table);
					if (openedItem != null && openedItem == tbl.getTag()) {
						int[] positions = msg.getData().getIntArray(HDL_PRM_SIM_KANJIS_POS);
						String tag = msg.getData().getString(HDL_PRM_SIM_KANJIS_TAG);
						
						String[] linkStrings = msg.getData().getStringArray(HDL_PRM_SIM_KANJIS_STR);
						String[] origs = msg.getData().getStringArray(HDL_PRM_SIM_KANJIS_ORIG);
						
						LinearLayout itemsLayout = (LinearLayout) findViewById(R.id.jpractice_wordgroups_agroup_linear);
						
						// Makes sure the row still exists in the current list before adding lines.
						LinearLayout foundView = (LinearLayout) itemsLayout.findViewWithTag(tag);
						
						if (foundView != null) {
							final TableRow rowTitle = (TableRow) getLayoutInflater().inflate(R.layout.jpractice_wordgroups_detail_simkanjis_title, null);
							tbl.addView(rowTitle);
							
							// Null entries, for kanji with no match or already listed, produce no
							// line.
							for (int line=0; line<linkStrings.length; line++) {
								final TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.jpractice_wordgroups_detail_simkanjis_line, null);
								
								String sLinked = linkStrings[line];
								
								if (sLinked != null) {
									// The span indexes refer to sLinked's characters. The colon
									// and spaces fail the pattern check and stay plain text.
									SpannableStringBuilder sb = new SpannableStringBuilder(sLinked + " ");
									
									for (int i=0; i<sLinked.length(); i++) {
										final String str = sLinked.substring(i, i+1);
										if (kanjiPattern.matcher(str).matches()) {
											sb.setSpan(
												new KanjiClickableSpan(str),
												i,		// Start
												i+1,	// End
												0);
										}
									}
									
									final TextView tvValue = (TextView) row.findViewWithTag("value");
									
									tvValue.setMovementMethod(LinkMovementMethod.getInstance());
									
									tvValue.setText(sb);
									
									Button btn = (Button) row.findViewWithTag("button");
									
									// origs[line] is non-null whenever linkStrings[line] is,
									// because both come from the same position.
									final String similarKanjis = origs[line].replaceAll("\u3000", ":");
									final int posSimilarKanjis = positions[line];
									
									btn.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View arg0)
										{
											Intent intent = new Intent(GroupActivity.this, DetailedComparisonActivity.class);
											intent.putExtra("kanji.list", similarKanjis);
											intent.putExtra("list.index", posSimilarKanjis);
											DetailedComparisonActivity.preOnCreate();
											startActivity(intent);
										}
									});
									
									// Adds 10 px of bottom padding only when the last array entry
									// has a line; if that entry is null, no line is padded.
									if (line == (linkStrings.length-1)) {
										int magicNumber = 10;
										int pbottom = row.getPaddingBottom() + magicNumber;
										int ptop = row.getPaddingTop();
										int pleft = row.getPaddingLeft();
										int pright = row.getPaddingRight();
										row.setPadding(pleft, ptop, pright, pbottom);
									}
									
									tbl.addView(row);
								}
							}
						}
					}
					break;
			}
		}
	};
	
	
	private class NaviOnClickListener implements OnClickListener
	{
		private boolean isNext;
		/**
		 * Loaded once, when the listener is constructed in onCreate.
		 */
		private ArrayList<WordGroup> groups;
		
		private NaviOnClickListener(boolean isNext)
		{
			this.isNext = isNext;
			groups = DataManager.getWordGroups(GroupActivity.this, MainActivity.displayedDataset);
		}
		
		
		/**
		 * Wraps around: previous from 0 goes to size-1, and next from the last index goes to 0.
		 * The result is stored statically and in the default SharedPreferences under
		 * "wordgroups.view.pos" through a synchronous commit.
		 */
		private void updatePosition()
		{
			if (isNext) {
				currentPos++;
			} else {
				currentPos--;
			}
			
			if (currentPos < 0) {
				currentPos = groups.size()-1;
			} else if (currentPos >= groups.size()) {
				currentPos = 0;
			}
			
			setLastPosition(currentPos);
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GroupActivity.this);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(MainActivity.STORE_POS, currentPos);
			editor.commit();
		}
		
		
		@Override
		public void onClick(View v)
		{
			updatePosition();
			
			WordGroup wg = groups.get(currentPos);
			// init reloads on a worker thread; the old rows are removed when START arrives.
			init(wg);
		}
	}
	
	
	/**
	 * A clickable kanji that opens its dictionary entry. updateDrawState is overridden without
	 * calling super, so the text keeps its normal colour and is not underlined.
	 */
	private class KanjiClickableSpan extends ClickableSpan
	{
		private String literal;
		
		
		public KanjiClickableSpan(String literal)
		{
			this.literal = literal;
		}
		
		
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent(getApplicationContext(), DictionaryEntryActivity.class);
			intent.putExtra("literal", literal);
			startActivity(intent);
		}
		
		
		@Override
		public void updateDrawState(TextPaint ds)
		{
			ds.setUnderlineText(false);
		}
	}
}
