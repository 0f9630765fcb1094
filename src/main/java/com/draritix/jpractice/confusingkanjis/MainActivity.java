/*
 * Lists the entries of one confusing-kanji data set and lets the user switch sets, open an entry,
 * or jump back to the last opened one. onCreate collects the installed set packages plus the
 * built-in "set00" and builds either a spinner or a row of tabs for them. Every selection writes
 * the static displayedDataset and calls init. init loads on a worker thread and posts
 * MSG_LOAD_START and MSG_LOAD_FINISH to handler, which swaps a loading view for the filled list
 * and restores the scroll position. A row tap or the next button starts DetailedComparisonActivity
 * with the entry text and its index.
 */
package com.draritix.jpractice.confusingkanjis;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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

/**
 * The Confusing Kanjis main activity showing the list of all lexicons with confused kanjis.
 */
public class MainActivity extends ListActivity {
    
    /**
     * Options menu ids; onCreateOptionsMenu and onOptionsItemSelected must use the same values.
     */
    private static final int MENU_JPRACTICE = Menu.FIRST + 1;
    private static final int MENU_JLPT_MAIN = Menu.FIRST + 0;
    
    /**
     * Codes the loader thread posts to handler, so all view changes happen on the handler's
     * thread.
     */
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    
    /**
     * Preference key for the comma-joined package names seen at the last load; init compares it
     * with the installed packages to decide whether to reload.
     */
    private static final String STORE_SETS = "confusingkanjis.available.sets";
    
    private static final String STORE_SEP = ",";

    /**
     * Static so the scroll position outlives the activity instance; written by updateLastIndex and
     * read by handler, which only restores when lastIndex > 0.
     */
    private static int lastIndex = 0;
    private static int lastTop = 0;
    /**
     * More sets than this switch the selector to a spinner: with the spinner enabled, 6 sets give
     * a spinner, 2 to 5 give tabs.
     */
    private static int MAX_TABS = 5;
    private static boolean ENABLE_SPINNER = true;

    /**
     * Recreated in every onCreate and cleared at the start of every init; handler appends the
     * loaded rows to it.
     */
    private static ArrayAdapter<String> listData = null;
    /**
     * Static, so the chosen set carries over to a new instance; onCreate only sets the default
     * when it is still null.
     */
    private static String displayedDataset = null;

    /**
     * Sorted set names; spinner positions index straight into this list.
     */
    private List<String> datasets;
    /**
     * Written by the loader thread and read by handler and the next button; null until a load
     * completes.
     */
    private List<String> data = null;
    /**
     * Only setTabSelected writes this, and only when selecting, so it stays null in spinner mode.
     */
    private View selectedDataset = null;
    private Spinner spinner = null;
    /**
     * Maps each tab view to the set name that TabOnClickListener loads when it is clicked.
     */
    private HashMap<Object, String> setSelectionMap;
    
    static final String STORE_POS = "confusingkanjis.view.pos";
   
    /**
     * Deselecting does not clear selectedDataset, so callers must pass selected=true for exactly
     * one tab to keep it correct.
     */
    private void setTabSelected(TextView tv, boolean selected) {
        if (selected) {
            selectedDataset = tv;
            tv.setBackgroundResource(R.drawable.jpractice_data_set_tab_selected);
            tv.setTextColor(getResources().getColor(R.color.jpractice_darkgray));
        }
        else {
            tv.setBackgroundResource(R.drawable.jpractice_data_set_tab_unselected);
            tv.setTextColor(getResources().getColor(R.color.jpractice_gray));
        }
    }
    
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_START:
                    // show the loading indicator while the data is fetched
                    final LinearLayout ll = (LinearLayout)findViewById(R.id.studyroom_confusingkanjis_list_wait);
                    // Each load start adds another loading view; MSG_LOAD_FINISH removes all
                    // children, so loading views from repeated loads do not pile up.
                    ll.addView(getLayoutInflater().inflate(R.layout.loading, null));

                    final TextView v = (TextView) ll.findViewWithTag("loading_text");
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.jpractice_main_item_text) );
                    // Detaching the adapter hides the stale rows while the new set loads.
                    setListAdapter(null);
                    break;
                case MSG_LOAD_FINISH:
                    ((LinearLayout)findViewById(R.id.studyroom_confusingkanjis_list_wait)).removeAllViews();
                    // set new text in list, in place of what an overlapping load put there
                    listData.clear();
                    if (data != null && data.size() > 0) {
                        for (String s : data) {
                            listData.add(s);
                        }
                    }
                    setListAdapter(listData);
                    final Button navi = (Button) findViewById(R.id.studyroom_confusingkanjis_list_navi_next);
                    // onCreate disables the button, so it only becomes usable once data has been
                    // loaded.
                    navi.setEnabled(true);
                    if (lastIndex > 0) {
                        final ListView lv = getListView();
                        lv.setSelectionFromTop(lastIndex, lastTop);
                    }
                    break;
            }
        }
    };
    
    /**
     * Each tab gets its own listener, but all of them share one tabs list that onCreate keeps
     * filling, so by click time every listener sees every tab.
     */
    private class TabOnClickListener implements View.OnClickListener {
        private List<TextView> tabs;
        
        private TabOnClickListener(List<TextView> tabs) {
            this.tabs = tabs;
        }
        
        public void onClick(View v) {
            // Clicking the tab that is already selected does nothing, which avoids a needless
            // reload.
            if (selectedDataset != null && selectedDataset == v) {
                return;
            }
            for (TextView tv : tabs) {
                setTabSelected(tv, tv == v);
            }
            displayedDataset = setSelectionMap.get(v);
            init(false);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jpractice_confusingkanjis_list);
        
        setSelectionMap = new HashMap<Object, String>();
        if (displayedDataset == null) {
            // can't be null on first start
            displayedDataset = "set00";
        }
        // The names returned for this package's prefix must come in a mutable list, because the
        // built-in set is appended to it; sorting fixes both the tab order and the spinner
        // positions.
        datasets = DataManager.getInstance().getPackagesStartingWith(this, MainActivity.class.getPackage().getName() + ".");
        datasets.add("set00");
        Collections.sort(datasets);
        
        // switch between view types if set count is higher than the maximum tabs allowed
        if (datasets.size() > MAX_TABS && ENABLE_SPINNER) {
            findViewById(R.id.studyroom_confusingkanjis_settabs).setVisibility(View.GONE);
            spinner = (Spinner) findViewById(R.id.studyroom_confusingkanjis_list_setselect);
            List<String> spinTexts = new ArrayList<String>();
            String sLabel;
            for (int i = 0; i < datasets.size(); i++) {
                // Position 0 gets the demo label, which relies on the sort putting the built-in
                // set first.
                if (i == 0) {
                    sLabel = getString(R.string.jpractice_set_name_demo);
                }
                else {
                    sLabel = getString(R.string.jpractice_set) + " " + Tools.getSetName(this, datasets.get(i));
                }
                spinTexts.add(sLabel);
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinTexts);
            spinner.setAdapter(adapter);
            spinner.setSelection(datasets.indexOf(displayedDataset));
            spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
            spinner.setVisibility(View.VISIBLE);
        }
        else if (datasets.size() > 1) {
            findViewById(R.id.studyroom_confusingkanjis_list_setselect).setVisibility(View.GONE);
            final LinearLayout vTabs = (LinearLayout)findViewById(R.id.studyroom_confusingkanjis_settabs);
            final ArrayList<TextView> tabs = new ArrayList<TextView>();
            vTabs.setVisibility(View.VISIBLE);
            for (String s : datasets) {
                final String setName = Tools.getSetName(this, s);
                final TextView tvTab = (TextView)getLayoutInflater().inflate(R.layout.jpractice_set_tab_button, null);
                // The tab matching displayedDataset is selected, which also records it in
                // selectedDataset.
                setTabSelected(tvTab, s.equals(displayedDataset));
                tvTab.setText(setName);
                // A width of 0 with weight 1.0 splits the row evenly between the tabs.
                vTabs.addView(tvTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                tabs.add(tvTab);
                setSelectionMap.put(tvTab, s);
                tvTab.setOnClickListener(new TabOnClickListener(tabs));
            }
        }
        
        final Button navi = (Button) findViewById(R.id.studyroom_confusingkanjis_list_navi_next);
        navi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // -1 means no position was stored yet and becomes 0; a stored index past the end
                // of the current set (12 with 10 entries) also wraps to 0.
                int pos = sp.getInt(MainActivity.STORE_POS, -1);
                if (pos < 0) {
                    pos = 0;
                }
                if (data == null) {
                    Log.e("jpractice", "Confusing Kanjis: Could not load data.");
                    return;
                }
                else if (pos >= data.size()) {
                    pos = 0;
                }
                
                String s = data.get(pos);
                final Intent intent = new Intent(MainActivity.this, DetailedComparisonActivity.class);
                // Both launch paths convert the row text with createKanjiListParam before passing
                // it as "kanji.list".
                s = DataManager.createKanjiListParam(s);
                intent.putExtra(DataManager.INTENT_PARAM_LIST, s);
                
                intent.putExtra(DataManager.INTENT_PARAM_INDEX, pos);
                // Both launch paths call preOnCreate just before startActivity.
                DetailedComparisonActivity.preOnCreate();
                startActivity(intent);
            }
        });
        navi.setEnabled(false);
        listData = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    }
    
    /**
     * Saves the first visible row and the pixel offset of its top so setSelectionFromTop can
     * restore the exact scroll; an empty list gives an offset of 0.
     */
    private void updateLastIndex() {
        final ListView lv = getListView();
        lastIndex = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        lastTop = (v == null) ? 0 : v.getTop();
    }

    @Override
    protected void onDestroy() {
        // -1 fails the lastIndex > 0 check in handler, so the next instance starts at the top of
        // the list.
        lastTop = -1;
        lastIndex = -1;
        super.onDestroy();
    }

    @Override
    /** resumes the main activity */
    protected void onResume() {
        super.onResume();
        // Every resume reloads the displayed set, and the stored package list decides whether
        // DataManager must reload.
        init(false);
    }
    
    @Override
    /** gets called when a list item is pressed - starts detailed activity */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows use simple_list_item_1, whose views are TextViews holding the entry text.
        if (v instanceof TextView) {
            final TextView tv = (TextView) v;
            String s = tv.getText().toString();
            final Intent intent = new Intent(this, DetailedComparisonActivity.class);
            s = DataManager.createKanjiListParam(s);
            intent.putExtra(DataManager.INTENT_PARAM_LIST, s);
            intent.putExtra(DataManager.INTENT_PARAM_INDEX, position);
            // The scroll is captured before leaving, and the tapped index goes to STORE_POS so the
            // next button can reopen it.
            updateLastIndex();
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = sp.edit();
            editor.putInt(STORE_POS, position);
            editor.commit();
            DetailedComparisonActivity.preOnCreate();
            startActivity(intent);
        }
    }

    private void init(final boolean reload) {
        // Cleared on the calling thread before the worker starts, so rows from the previous set
        // are gone before any new ones arrive.
        listData.clear();
        final Thread t = new Thread() {
            public void run() {
                handler.sendEmptyMessage(MSG_LOAD_START);
                boolean doReload = reload;
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // Installed set packages, compared against the list stored at the last load.
                final List<String> pkgs = DataManager.getInstance().getPackagesStartingWith(MainActivity.this, "com.draritix.jpractice.confusingkanjis.");
                if (!doReload) {
                    final String sets = sp.getString(MainActivity.STORE_SETS, null);
                    if (sets == null) {
                        doReload = true;
                    }
                    else {
                        final List<String> lsSets = Arrays.asList(sets.split(STORE_SEP));
                        // Order-insensitive comparison: stored "a,b" with installed [b,a] keeps
                        // the cache, while installed [a,b,c] forces a reload.
                        if (!(lsSets.containsAll(pkgs) && pkgs.containsAll(lsSets))) {
                            doReload = true;
                        }
                    }
                }
                if (doReload) {
                    // Storing the new list means the next init skips the reload unless the
                    // packages change again.
                    final String sets = CollectionUtils.join(pkgs, STORE_SEP);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putString(MainActivity.STORE_SETS, sets);
                    editor.commit();
                }
                // data is assigned on the worker thread; handler reads it only after
                // MSG_LOAD_FINISH.
                data = DataManager.getData(MainActivity.this, doReload, displayedDataset);
                handler.sendEmptyMessage(MSG_LOAD_FINISH);
            }
        };
        t.start();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_JLPT_MAIN, Menu.NONE, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(Menu.NONE, MENU_JPRACTICE, 1, R.string.studyroom_title).setIcon(R.drawable.jpractice_menu_icon_gray);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_JLPT_MAIN:
                final Intent intent = new Intent(this, MainMenu.class);
                startActivity(intent);
                break;
            case MENU_JPRACTICE:
                final Intent intent2 = new Intent(this, StudyRoomActivity.class);
                startActivity(intent2);
                break;
        }
        return true;
    }
    
    /**
     * Reloads when a spinner item is picked; since tabs are never built in spinner mode,
     * selectedDataset stays null and every selection loads.
     */
    class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View v, 
        	    int pos, long id) {
        	if (selectedDataset == null || selectedDataset != v) {
            	// pos indexes datasets directly because the spinner labels were built in the same
            	// order.
            	displayedDataset = datasets.get(pos);
            	init(false);
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
          // With nothing selected, the first set in sort order is loaded.
          displayedDataset = datasets.get(0);
          init(false);
        }
    }
}
