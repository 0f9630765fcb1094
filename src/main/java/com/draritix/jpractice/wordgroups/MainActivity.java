/*
 * Lists the word groups of one data set and opens a group's detail screen when the user picks a
 * row, uses the "next group" button or searches by text. onCreate picks the data sets and builds
 * either tabs or a spinner for them, and onStart calls init. init loads the groups on a background
 * thread, and the thread reports through the handler so that all view changes run on the UI
 * thread. The adapter with its rows, the scroll position and the displayed set are static, so they outlast a
 * recreated activity. Picking a tab or spinner entry changes displayedDataset and reloads.
 */
package com.draritix.jpractice.wordgroups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritix.jlptpractice.MainMenu;
import com.draritix.jlptpractice.R;
import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.jpractice.Tools;
import com.draritix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends ListActivity {
	/**
	 * Message codes the loader thread sends to the handler: one before loading starts, one after
	 * the adapter is built.
	 */
	private static final int MSG_LOAD_START = 1;
	private static final int MSG_LOAD_FINISH = 2;
	private static final String COL_GRP = "col.group";
	private static final String COL_INFO = "col.info";
	private static final String COL_USE = "col.usage";
	// order is important
	private static final int[] COL_IDS = new int[] { R.id.jpractice_wordgroups_grouptype_groups_item_group,
		R.id.jpractice_wordgroups_grouptype_groups_item_info, R.id.jpractice_wordgroups_grouptype_groups_item_usage };
	// order is important
	private static final String[] COL_KEYS = new String[] { COL_GRP, COL_INFO, COL_USE };
	private static final int MENU_JLPT_MAIN = 1;
	private static final int MENU_JPRACTICE = 2;
	private static final int MENU_HELP = 3;
	private static final int DLG_HELP = 1;

	/**
	 * Preference key for the last opened group position. The navigation button reads it to pick
	 * its target.
	 */
	static final String STORE_POS = "wordgroups.view.pos";
	/**
	 * Preference key for the comma-joined list of installed set packages from the last load.
	 */
	private static final String STORE_SETS = "wordgroups.available.sets";
	private static final String STORE_SEP = ",";

	private static SimpleAdapter adapter;
	/**
	 * First visible row and its pixel offset, saved before leaving the list and restored when a
	 * load finishes. onDestroy resets both to -1.
	 */
	private static int lastIndex;
	private static int lastTop;
	private static int MAX_TABS = 5;
	private static boolean ENABLE_SPINNER = true;
	/**
	 * Set in onStart and read by WordGroup.toString to choose its column width.
	 */
	public static boolean isPortrait = true;

	private static ArrayList<WordGroup> data = null;
	/**
	 * Static, so the chosen set survives recreation. onCreate uses "set00" only while it is still
	 * null.
	 */
	static String displayedDataset = null;

	private List<String> datasets;
	private HashMap<Object, String> setSelectionMap;
	private View selectedDataset = null;
	private Spinner spinner = null;

	/**
	 * Styles a data-set tab as selected or not. A selected tab is also remembered, so a second
	 * click on it does not reload.
	 */
	private void setTabSelected(TextView tv, boolean selected) {
		if (selected) {
			selectedDataset = tv;
			tv.setBackgroundResource(R.drawable.jpractice_data_set_tab_selected);
			tv.setTextColor(getResources().getColor(R.color.jpractice_darkgray));
		} else {
			tv.setBackgroundResource(R.drawable.jpractice_data_set_tab_unselected);
			tv.setTextColor(getResources().getColor(R.color.jpractice_gray));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpractice_wordgroups_groups);
		WordGroup.initLocales(this);
		getListView().setItemsCanFocus(true);
		setSelectionMap = new HashMap<Object, String>();
		if (displayedDataset == null)
			displayedDataset = "set00";
		// The set list is every installed package under this package's name plus the built-in
		// "set00", sorted. With more than MAX_TABS sets a spinner is shown, with two to MAX_TABS
		// sets a row of tabs is shown, and with one set neither is shown.
		datasets = DataManager.getInstance().getPackagesStartingWith(this, MainActivity.class.getPackage().getName() + ".");
		datasets.add("set00");
		Collections.sort(datasets);
		if (datasets.size() > MAX_TABS && ENABLE_SPINNER) {
			findViewById(R.id.jpractice_wg_settabs).setVisibility(View.GONE);
			spinner = (Spinner) findViewById(R.id.jpractice_wg_setselect);
			List<String> spinTexts = new ArrayList<String>();
			String sLabel;
			for (int i = 0; i < datasets.size(); i++) {
				// The first entry after sorting gets the demo label. All other entries get "set"
				// plus Tools.getSetName.
				if (i == 0)
					sLabel = getString(R.string.jpractice_set_name_demo);
				else
					sLabel = getString(R.string.jpractice_set) + " " + Tools.getSetName(this, datasets.get(i));
				spinTexts.add(sLabel);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinTexts);
			spinner.setAdapter(adapter);
			spinner.setSelection(datasets.indexOf(displayedDataset));
			spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
			spinner.setVisibility(View.VISIBLE);
		} else if (datasets.size() > 1) {
			findViewById(R.id.jpractice_wg_setselect).setVisibility(View.GONE);
			LinearLayout vTabs = (LinearLayout) findViewById(R.id.jpractice_wg_settabs);
			ArrayList<TextView> tabs = new ArrayList<TextView>();
			vTabs.setVisibility(View.VISIBLE);
			// All tab listeners share the same tabs list. Because it keeps growing through this
			// loop, every listener sees every tab by the time a click happens.
			for (String s : datasets) {
				String setName = Tools.getSetName(this, s);
				TextView tvTab = (TextView) getLayoutInflater().inflate(R.layout.jpractice_set_tab_button, null);
				setTabSelected(tvTab, s.equals(displayedDataset));
				tvTab.setText(setName);
				vTabs.addView(tvTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				tabs.add(tvTab);
				setSelectionMap.put(tvTab, s);
				tvTab.setOnClickListener(new TabOnClickListener(tabs));
			}
		}
		Button navi = (Button) findViewById(R.id.jpractice_wordgroups_navi_agroup);
		navi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the group at the stored position. A missing or negative value becomes 0,
				// and so does a value past the end. For example, a stored 12 with 10 groups opens
				// group 0.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				int pos = sp.getInt(STORE_POS, -1);
				if (pos < 0)
					pos = 0;
				if (data == null)
					Log.e("jpractice", "Word Groups: Could not load data.");
				else {
					if (pos >= data.size())
						pos = 0;
					WordGroup wg = data.get(pos);
					Intent intent = new Intent(MainActivity.this, GroupActivity.class);
					intent.putExtra("wordgroup.position", pos);
					intent.putExtra("wordgroup.value", wg.type.name());
					startActivity(intent);
				}
			}
		});
		// Stays disabled until MSG_LOAD_FINISH, so the button cannot read data before a load has
		// set it.
		navi.setEnabled(false);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Acts only on plain list rows. Before opening the group it saves the scroll state and
		// stores the position, so the navigation button later returns to this group.
		if (v instanceof LinearLayout) {
			WordGroup wg = data.get(position);

			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("wordgroup.value", wg.type.name());
			intent.putExtra("wordgroup.position", position);
			updateLastIndex();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(STORE_POS, position);
			editor.commit();

			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		// Set before init runs, so rows built by this load use the current orientation.
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		super.onStart();
		init(false);
	}

	private void updateLastIndex() {
		ListView lv = getListView();
		lastIndex = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		// lastTop is the pixel offset of the first visible child, which lets setSelectionFromTop
		// restore the exact scroll. An empty list gives 0.
		lastTop = (v == null) ? 0 : v.getTop();
	}

	@Override
	protected void onDestroy() {
		lastTop = -1;
		lastIndex = -1;
		super.onDestroy();
	}

	private void init(boolean reload) {
		// Each load builds its own rows, so an overlapping load never changes the rows of an
		// attached adapter.
		Thread t = new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_LOAD_START);
				boolean doReload = reload;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				// The stored package list is compared with the installed packages. If nothing is
				// stored, doReload is forced and the current list is saved back.
				String sets = sp.getString(STORE_SETS, null);
				List<String> pkgs = DataManager.getInstance().getPackagesStartingWith(MainActivity.this,
					"com.draritix.jpractice.wordgroups.");
				if (sets == null)
					doReload = true;
				else {
					List<String> lsSets = Arrays.asList(sets.split(STORE_SEP));
					if (!lsSets.containsAll(pkgs) || !pkgs.contains(lsSets))
						doReload = true;
				}
				if (doReload) {
					sets = CollectionUtils.join(pkgs, STORE_SEP);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(STORE_SETS, sets);
					editor.commit();
				}
				// Each group becomes one row map keyed by COL_KEYS. The usage column holds the
				// HIGH, MEDIUM or LOW text from categorizeLevel.
				data = DataManager.getWordGroups(MainActivity.this, doReload, displayedDataset);
				ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
				for (WordGroup group : data) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(COL_GRP, group.value);
					map.put(COL_INFO, "" + group.jlpt);
					map.put(COL_USE, WordGroup.categorizeLevel(group.level));
					listData.add(map);
				}
				adapter = new SimpleAdapter(MainActivity.this, listData, R.layout.jpractice_wordgroups_groups_listview_item,
					COL_KEYS, COL_IDS);
				// The adapter is only attached in the handler, on the UI thread, after this
				// message arrives.
				handler.sendEmptyMessage(MSG_LOAD_FINISH);
			}
		};

		t.start();
	}

	/**
	 * Returns the index of the first group whose value equals or contains the query, or -1 for a
	 * null or empty query or no match. Because the query is quoted, "a.b" matches only the literal
	 * text "a.b".
	 */
	private int searchGroup(String query) {
		if (query == null || query.length() == 0)
			return -1;
		for (int i = 0; i < data.size(); i++) {
			WordGroup wg = data.get(i);
			// the query is matched literally, not as a regular expression
			if (query.equals(wg.value) || wg.value.matches(".*" + Pattern.quote(query) + ".*"))
				return i;
		}
		return -1;
	}

	/**
	 * Created when the activity is constructed, so it is bound to the main thread's looper and
	 * runs the load messages there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LinearLayout ll;
			switch (msg.what) {
				case MSG_LOAD_START :
					// Shows a loading view, detaches the list adapter and makes the search field
					// unusable while data is being replaced.
					ll = (LinearLayout) findViewById(R.id.jpractice_wordgroups_groups_wait);
					ll.addView(getLayoutInflater().inflate(R.layout.loading, null));
					TextView v = (TextView) ll.findViewWithTag("loading_text");
					v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.jpractice_main_item_text));
					setListAdapter(null);
					EditText edit = (EditText) findViewById(R.id.jpractice_wordgroups_groups_search_text);
					edit.setFocusable(false);
					edit.setClickable(false);
					break;

				case MSG_LOAD_FINISH :
					ll = (LinearLayout) findViewById(R.id.jpractice_wordgroups_groups_wait);
					// Removes the loading view, shows the new adapter and enables the navigation
					// button and search controls. It then restores the saved scroll, but only when
					// lastIndex is above 0.
					ll.removeAllViews();
					setListAdapter(adapter);
					Button navi = (Button) findViewById(R.id.jpractice_wordgroups_navi_agroup);
					navi.setEnabled(true);
					edit = (EditText) findViewById(R.id.jpractice_wordgroups_groups_search_text);
					edit.setOnKeyListener(editTextOnKey);
					Button btn = (Button) findViewById(R.id.jpractice_wordgroups_groups_search_action);
					btn.setOnClickListener(searchButtonOnClick);
					btn.setEnabled(true);
					edit.setFocusable(true);
					edit.setClickable(true);
					edit.setFocusableInTouchMode(true);
					if (lastIndex > 0) {
						ListView lv = getListView();
						lv.setSelectionFromTop(lastIndex, lastTop);
					}
					break;
			}// switch
		}// handleMessage
	};

	private Drawable originalEditDrawable = null;
	private View.OnClickListener searchButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText edit = (EditText) findViewById(R.id.jpractice_wordgroups_groups_search_text);
			focusAndColorEdit(edit);
		}
	};
	/**
	 * Stores the field's first background so it can be put back later. Releasing Enter runs the
	 * search. Any other key restores the normal background and returns false, so the key still
	 * reaches the text field.
	 */
	private View.OnKeyListener editTextOnKey = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = true;
			EditText edit = (EditText) v;
			if (originalEditDrawable == null)
				originalEditDrawable = edit.getBackground();
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				focusAndColorEdit((EditText) v);
			} else {
				edit.setBackgroundDrawable(originalEditDrawable);
				handled = false;
			}
			return handled;
		}// onKey
	};
	private TextWatcher editWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			EditText edit = (EditText) findViewById(R.id.jpractice_wordgroups_groups_search_text);
			focusAndColorEdit(edit);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * On a match it restores the normal background, hides the keyboard, scrolls to the row, saves
	 * the scroll state and opens that group. With no match it marks the field with the invalid
	 * background and stays on the list.
	 */
	private void focusAndColorEdit(EditText edit) {
		int pos = searchGroup(edit.getText().toString());
		if (pos >= 0) {
			edit.setBackgroundDrawable(originalEditDrawable);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			edit.clearFocus();
			ListView lv = getListView();
			lv.setSelection(pos);
			updateLastIndex();
			WordGroup wg = data.get(pos);
			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("wordgroup.position", pos);
			intent.putExtra("wordgroup.value", wg.type.name());
			startActivity(intent);
		} else
			edit.setBackgroundResource(R.drawable.textfield_invalid);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_JLPT_MAIN, 0, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(0, MENU_JPRACTICE, 1, R.string.studyroom_title).setIcon(R.drawable.jpractice_menu_icon_gray);
		menu.add(0, MENU_HELP, 1, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_JLPT_MAIN :
				Intent intent = new Intent(this, MainMenu.class);
				startActivity(intent);
				break;
			case MENU_JPRACTICE :
				intent = new Intent(this, StudyRoomActivity.class);
				startActivity(intent);
				break;
			case MENU_HELP :
				showDialog(DLG_HELP);
				break;
		}// switch
		return true;
	}// onOptionsItemSelected

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DLG_HELP :
				String msg = getResources().getString(R.string.jpractice_wordgroups_help);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_help).setMessage(Html.fromHtml(msg)).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			default :
				dialog = super.onCreateDialog(id);
		}// switch
		return dialog;
	}// onCreateDialog

	class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			// Reloads only when the chosen view is not the remembered selected tab, then shows the
			// set at the chosen spinner index.
			if (selectedDataset == null || selectedDataset != v) {
				displayedDataset = datasets.get(pos);
				init(false);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// With no selection it falls back to the first sorted set.
			displayedDataset = datasets.get(0);
			init(false);
		}
	}

	private class TabOnClickListener implements View.OnClickListener {
		private List<TextView> tabs;
		private TabOnClickListener(List<TextView> tabs) {
			this.tabs = tabs;
		}
		@Override
		public void onClick(View v) {
			// A click on the tab that is already selected does nothing. Otherwise the tabs are
			// restyled, the set is looked up by view in setSelectionMap, and the list reloads.
			if (selectedDataset == null || selectedDataset != v) {
				for (TextView tv : tabs)
					setTabSelected(tv, tv == v);
				displayedDataset = setSelectionMap.get(v);
				init(false);
			}
		}
	}

}// MainActivity
