/*
 * A three-tab dictionary screen with a filtered search tab, a search history list and a favourites
 * list. The tab-change handler is the hub. It attaches the listeners for the visible tab and
 * closes the cursor-backed adapters of hidden lists. It opens a fresh cursor only for a list that
 * has no adapter. onPause closes both lists and onResume replays the handler. Searches go through
 * launchSearch, which builds a SQL selection from the filters, picks the target activity from the
 * shape of the text, records non-blank text in history and starts the activity.
 */
package com.draritix.jlptpractice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class DictionaryActivity extends TabActivity {

    /**
     * Dialog id passed to showDialog in onCreate and matched in onCreateDialog.
     */
    private static final int FIRST_TIME = 1;
    /**
     * These ids serve both menus. In the context menu MENU_HISTORYDELETE removes one history row,
     * while in the options menu it clears all history; MENU_FAVOURITESDELETE works the same way
     * for favourites.
     */
    private static final int MENU_HISTORYDELETE = Menu.FIRST;
    private static final int MENU_FAVOURITESDELETE = Menu.FIRST+1;
    private static final int MENU_MAINMENU = Menu.FIRST+2;

    private AdView adView;

    /**
     * Reads the search field at tap time, so it follows the same path as pressing Enter in the
     * field.
     */
    private View.OnClickListener searchButtonOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            EditText et = (EditText)findViewById(R.id.dictionary_searchTerms);
            launchSearch(et.getText().toString());
        }
    };

    private OnKeyListener editTextOnKey = new OnKeyListener() {

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Only the ACTION_UP half of Enter counts, so one key press (down then up) launches
            // exactly one search. Returning true consumes it; every other key falls through to the
            // EditText.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                EditText et = (EditText)v;
                launchSearch(et.getText().toString());
                handled = true;
            }
            return handled;
        }
    };

    private OnItemClickListener onHistoryItemClick = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView tv = (TextView)view;
            // Copies the tapped history text into the search field before switching tabs.
            EditText et = (EditText)findViewById(R.id.dictionary_searchTerms);
            et.setText(tv.getText());
            // Switching to tab 0 runs tabChanged, which attaches editTextOnKey to the field. The
            // synthetic Enter below only reaches launchSearch because that listener is in place.
            getTabHost().setCurrentTab(0);
            et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_ENTER));
        }
    };

    private OnItemClickListener onFavouritesItemClick = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tag is the type column stored by FavouritesSimpleCursorAdapter.getView; the row
            // text is the value column.
            int type = ((Integer)view.getTag()).intValue();
            String value = ((TextView)view).getText().toString();

            // Looks the favourite up by type and value, with the value bound as an argument. Only
            // kanji-type favourites open an entry, passing the long in column 1 as "_id"; other
            // types do nothing. The cursor is closed whether or not a row matched.
            Cursor cursor = DictionaryUtils.Favourites.getEntries(getApplicationContext(),"type = " + type + " AND value = ?", new String[] {value},null);
            if(cursor.moveToFirst()) {
                if(type == DictionaryUtils.Favourites.TYPE_KANJI) {
                    Intent intent = new Intent(getApplicationContext(),DictionaryEntryActivity.class);
                    intent.putExtra("_id", cursor.getLong(1));
                    startActivity(intent);
                }
            }
            cursor.close();
        }
    };


    /**
     * Attached to the history list each time tab 1 is shown; the chosen item is handled in
     * onContextItemSelected.
     */
    private OnCreateContextMenuListener historyContextMenuListener = new OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(R.string.dictionary_history);
            menu.add(0, MENU_HISTORYDELETE, 0, R.string.delete);
        }
    };

    private OnCreateContextMenuListener favouritesContextMenuListener = new OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(R.string.dictionary_favourites);
            menu.add(0, MENU_FAVOURITESDELETE, 0, R.string.delete);
        }
    };


    /**
     * Keeps the filters consistent. "Any" is exclusive and stays checked when tapped again, while
     * each JLPT level toggles. After a toggle, "any" is checked exactly when no level is checked.
     * Example: only level 2 is checked and the user taps level 2, so no level is checked and "any"
     * turns back on.
     */
    private OnClickListener filterOnClick = new OnClickListener() {
        public void onClick(View view) {
            CheckedTextView ctv = (CheckedTextView)view;
            switch(ctv.getId()) {
            case R.id.dictionary_filter_any:
                ctv.setChecked(true);
                ((CheckedTextView)findViewById(R.id.dictionary_filter_jlpt1)).setChecked(false);
                ((CheckedTextView)findViewById(R.id.dictionary_filter_jlpt2)).setChecked(false);
                ((CheckedTextView)findViewById(R.id.dictionary_filter_jlpt3)).setChecked(false);
                ((CheckedTextView)findViewById(R.id.dictionary_filter_jlpt4)).setChecked(false);
                break;
            case R.id.dictionary_filter_jlpt1:
            case R.id.dictionary_filter_jlpt2:
            case R.id.dictionary_filter_jlpt3:
            case R.id.dictionary_filter_jlpt4:
            {
                // The checked state is flipped here by hand before the other levels are inspected.
                if(ctv.isChecked()) {
                    ctv.setChecked(false);
                } else {
                    ctv.setChecked(true);
                }

                boolean notchecked = true;
                int[] ids = { R.id.dictionary_filter_jlpt1, R.id.dictionary_filter_jlpt2, R.id.dictionary_filter_jlpt3, R.id.dictionary_filter_jlpt4 };
                for(int id : ids) {
                    CheckedTextView otherctv = (CheckedTextView)findViewById(id);
                    if(otherctv.isChecked())
                        notchecked = false;
                }

                (((CheckedTextView)findViewById(R.id.dictionary_filter_any))).setChecked(notchecked);

                break;
            }
            }
        }
    };

    /**
     * Called by TabHost on a switch and directly from onResume with null. tabId is ignored, and
     * the current index is read instead. Each branch closes the cursor of any hidden list and
     * nulls its adapter, so a later null check opens a new cursor. Tab 0 closes both lists, tab 1
     * closes favourites and tab 2 closes history.
     */
    private OnTabChangeListener tabChanged = new OnTabChangeListener() {
        public void onTabChanged(String tabId) {
            int currenttab = getTabHost().getCurrentTab();

            if(currenttab == 0) { // new search tab
                ListView lv = (ListView)findViewById(R.id.dictionary_favourites);
                if(lv.getAdapter() != null) {
                    ((SimpleCursorAdapter)lv.getAdapter()).getCursor().close();
                    lv.setAdapter(null);
                }
                lv = (ListView)findViewById(R.id.dictionary_history);
                if(lv.getAdapter() != null) {
                    ((SimpleCursorAdapter)lv.getAdapter()).getCursor().close();
                    lv.setAdapter(null);
                }

                EditText et = (EditText)findViewById(R.id.dictionary_searchTerms);
                // Reassigned on every visit to tab 0; it is the same listener object each time.
                et.setOnKeyListener(editTextOnKey);

                Button button = (Button)findViewById(R.id.dictionary_searchbutton);
                button.setOnClickListener(searchButtonOnClick);

                int[] ids = { R.id.dictionary_filter_any, R.id.dictionary_filter_jlpt1, R.id.dictionary_filter_jlpt2, R.id.dictionary_filter_jlpt3, R.id.dictionary_filter_jlpt4 };
                for(int id : ids) {
                    CheckedTextView ctv = (CheckedTextView)findViewById(id);
                    ctv.setOnClickListener(filterOnClick);
                }
            } else if(currenttab == 1) { // history tab
                ListView lv = (ListView)findViewById(R.id.dictionary_favourites);
                if(lv.getAdapter() != null) {
                    ((SimpleCursorAdapter)lv.getAdapter()).getCursor().close();
                    lv.setAdapter(null);
                }

                lv = (ListView)findViewById(R.id.dictionary_history);
                lv.setOnItemClickListener(onHistoryItemClick);
                lv.setOnCreateContextMenuListener(historyContextMenuListener);

                // A fresh history cursor is opened only if the previous one was closed and
                // dropped. Its "value" column fills the row text, and CursorAdapter needs an "_id"
                // column in the cursor.
                if(lv.getAdapter() == null) {
                    lv.setAdapter(new SimpleCursorAdapter(getApplicationContext(),
                            R.layout.textlist_item,
                            DictionaryUtils.SearchHistory.getEntries(getApplicationContext()),
                            new String[] { "value" },
                            new int[] { R.id.textlist_item_text } ));
                }
            } else if(currenttab == 2){ // favourites tab
                ListView lv = (ListView)findViewById(R.id.dictionary_history);
                if(lv.getAdapter() != null) {
                    ((SimpleCursorAdapter)lv.getAdapter()).getCursor().close();
                    lv.setAdapter(null);
                }

                lv = (ListView)findViewById(R.id.dictionary_favourites);
                lv.setOnItemClickListener(onFavouritesItemClick);
                lv.setOnCreateContextMenuListener(favouritesContextMenuListener);

                // Favourites use the subclass so each row also carries its type as a tag for
                // onFavouritesItemClick.
                if(lv.getAdapter() == null) {
                    lv.setAdapter(new FavouritesSimpleCursorAdapter(getApplicationContext(),
                            R.layout.textlist_item,
                            DictionaryUtils.Favourites.getEntries(getApplicationContext()),
                            new String[] { "value" },
                            new int[] { R.id.textlist_item_text } ));
                }
            }
        }
    };

    @Override
    protected void onStart() {
        // Starts an analytics session with location reporting and logs one event per start. onStop
        // ends the session.
        super.onStart();
        FlurryAgent.setReportLocation(true);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onEvent("dictionaryactivity");
    }
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        // Both cursors are closed and their adapters dropped before pausing, so no list cursor
        // stays open while the activity is in the background.
        ListView lv = (ListView)findViewById(R.id.dictionary_favourites);
        if(lv.getAdapter() != null) {
            ((SimpleCursorAdapter)lv.getAdapter()).getCursor().close();
            lv.setAdapter(null);
        }
        lv = (ListView)findViewById(R.id.dictionary_history);
        if(lv.getAdapter() != null) {
            ((SimpleCursorAdapter)lv.getAdapter()).getCursor().close();
            lv.setAdapter(null);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the current tab's list and listeners. Passing null is fine because the handler
        // reads getCurrentTab.
        tabChanged.onTabChanged(null);
    }

    /**
     * Routes on the shape of the text. A parseable long opens an entry by id; romaji or kana opens
     * the browser by readings; a single kanji opens an entry by literal. Blank text opens the
     * browser with only the filters applied. Anything else shows an error and stops. The filter
     * selection is attached whatever the target.
     */
    private void launchSearch(String text) {
        Intent intent = new Intent();

        String selection = null;
        CheckedTextView ctv = (CheckedTextView)findViewById(R.id.dictionary_filter_any);
        // Checked JLPT levels are OR-ed and wrapped in parentheses so later AND terms apply to
        // every level. Example: levels 1 and 3 plus stroke count 5 give "(entry.jlpt = 1 OR
        // entry.jlpt = 3) AND entry.stroke_count = 5".
        if(!ctv.isChecked()) {
            String s_jlpt = null;

            ctv = (CheckedTextView)findViewById(R.id.dictionary_filter_jlpt1);
            if(ctv.isChecked())
                s_jlpt = "entry.jlpt = 1";

            ctv = (CheckedTextView)findViewById(R.id.dictionary_filter_jlpt2);
            if(ctv.isChecked()) {
                if(s_jlpt != null)
                    s_jlpt += " OR entry.jlpt = 2";
                else
                    s_jlpt = "entry.jlpt = 2";
            }

            ctv = (CheckedTextView)findViewById(R.id.dictionary_filter_jlpt3);
            if(ctv.isChecked()) {
                if(s_jlpt != null)
                    s_jlpt += " OR entry.jlpt = 3";
                else
                    s_jlpt = "entry.jlpt = 3";
            }

            ctv = (CheckedTextView)findViewById(R.id.dictionary_filter_jlpt4);
            if(ctv.isChecked()) {
                if(s_jlpt != null)
                    s_jlpt += " OR entry.jlpt = 4";
                else
                    s_jlpt = "entry.jlpt = 4";
            }

            // If "any" is unchecked but no level is checked, no JLPT term is added.
            if(s_jlpt != null)
                selection = "(" + s_jlpt + ")";
        }

        EditText et = (EditText)findViewById(R.id.dictionary_filter_strokecount);
        // Each non-empty filter field adds one AND-ed term, and empty fields add nothing. The
        // field text is appended directly after the operator.
        if(et.length() > 0) {
            if(selection != null) {
                selection += " AND entry.stroke_count = " + et.getText();
            } else {
                selection = "entry.stroke_count = " + et.getText();
            }
        }

        et = (EditText)findViewById(R.id.dictionary_filter_radicalclassical);
        if(et.length() > 0) {
            if(selection != null) {
                selection += " AND radical.type = 'classical' AND radical.value = " + et.getText();
            } else {
                selection = "radical.type = 'classical' AND radical.value = " + et.getText();
            }
        }

        et = (EditText)findViewById(R.id.dictionary_filter_radicalnelsonc);
        if(et.length() > 0) {
            if(selection != null) {
                selection += " AND radical.type = 'nelson_c' AND radical.value = " + et.getText();
            } else {
                selection = "radical.type = 'nelson_c' AND radical.value = " + et.getText();
            }
        }

        // With no filter at all the extra is omitted rather than set to an empty string.
        if(selection != null) {
            intent.putExtra("selection", selection);
        }

        try {
            // Numeric text such as "42" is taken as an entry id. The text patterns are tried only
            // when parsing fails.
            long entryid = Long.parseLong(text);
            intent.putExtra("_id", entryid);
            intent.setClass(getApplicationContext(), DictionaryEntryActivity.class);
        } catch(NumberFormatException e) {
            if(JapaneseUtils.romajiPattern.matcher(text).matches()) {
                intent.setClass(getApplicationContext(), DictionaryEntryBrowserActivity.class);
                intent.putExtra("readings", text);
            } else if(JapaneseUtils.kanaPattern.matcher(text).matches()) {
                intent.setClass(getApplicationContext(), DictionaryEntryBrowserActivity.class);
                intent.putExtra("readings", text);
            } else if(JapaneseUtils.singleKanjiPattern.matcher(text).matches()) {
                intent.setClass(getApplicationContext(), DictionaryEntryActivity.class);
                intent.putExtra("literal", text);
            } else {
                // Whitespace-only input is not an error. It opens the browser with no readings
                // extra, so only the filter selection narrows the results.
                if(text.trim().length() != 0) {
                    // show error
                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.dictionary_invalidinput)
                    .setCancelable(false)
                    .setTitle(R.string.error)
                    .setNeutralButton(getResources().getText(R.string.goback), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alert_builder.create();
                    alert.show();
                    // Returning here skips both the history record and startActivity.
                    return;
                } else {
                    intent.setClass(getApplicationContext(), DictionaryEntryBrowserActivity.class);
                }
            }
        } 

        // Non-blank text is recorded before the target starts, including id lookups, so the
        // history tab lists it on return.
        if(text != null && text.trim().length() > 0) {
            DictionaryUtils.SearchHistory.addEntry(this, text);
        }

        startActivity(intent);
    }

    @Override 
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        switch(item.getItemId()) {
        case MENU_HISTORYDELETE:
        {
            // History rows are deleted by their displayed text.
            String value = ((TextView)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView).getText().toString();
            DictionaryUtils.SearchHistory.deleteEntry(this, value);
            SimpleCursorAdapter sca = (SimpleCursorAdapter)((ListView)findViewById(R.id.dictionary_history)).getAdapter();
            // Requery refreshes the adapter's open cursor. The adapter exists because the context
            // menu only comes from the list currently shown.
            sca.getCursor().requery();
            processed = true;
            break;
        }

        case MENU_FAVOURITESDELETE:
        {
            // Favourites are deleted by the adapter row id, the cursor's "_id" value for the
            // pressed row.
            long entryid = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
            DictionaryUtils.Favourites.deleteEntry(this, entryid);
            SimpleCursorAdapter sca = (SimpleCursorAdapter)((ListView)findViewById(R.id.dictionary_favourites)).getAdapter();
            sca.getCursor().requery();
            processed = true;
            break;
        }
        }
        return processed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add order fixes the indices onPrepareOptionsMenu uses: 0 is main menu, 1 is delete all
        // history and 2 is delete all favourites.
        menu.add(0, MENU_MAINMENU,  0, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(0, MENU_HISTORYDELETE, 1, R.string.deleteall).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MENU_FAVOURITESDELETE, 2, R.string.deleteall).setIcon(android.R.drawable.ic_menu_delete);

        return true;
    }

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows only the delete-all item for the list tab in view; the search tab shows the
        // main-menu item alone.
        int ct = getTabHost().getCurrentTab();
        if(ct == 1) {
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(false);
        } else if(ct == 2) {
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(true);
        } else {
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu); 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch(item.getItemId()) {
        case MENU_HISTORYDELETE:
        {
            // Visible only on tab 1, where tabChanged has attached a history adapter, so the
            // requery below has a cursor.
            DictionaryUtils.SearchHistory.deleteAllEntries(this);
            // Requery refreshes the open cursor in place, so the list shows the emptied table.
            ((SimpleCursorAdapter)((ListView)findViewById(R.id.dictionary_history)).getAdapter()).getCursor().requery();
            processed = true;
            break;
        }
        case MENU_FAVOURITESDELETE:
        {
            // Visible only on tab 2, so the favourites adapter is in place for the requery.
            DictionaryUtils.Favourites.deleteAllEntries(this);
            ((SimpleCursorAdapter)((ListView)findViewById(R.id.dictionary_favourites)).getAdapter()).getCursor().requery();
            processed = true;
            break;
        }
        case MENU_MAINMENU:
        {
            // Opens the main menu and finishes this activity, so Back does not return to the
            // dictionary.
            Intent intent = new Intent(this, MainMenu.class);
            startActivity(intent);
            finish();
            processed = true;
            break;
        }
        }
        return processed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case FIRST_TIME:
        {
            AlertDialog.Builder alert_builder = new AlertDialog.Builder(this)
            .setMessage(R.string.Dictionary_explain)
            .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
            .setCancelable(false);
            // show() both builds and displays the dialog, and that instance is returned to the
            // managed-dialog mechanism.
            dialog = alert_builder.show();
            return dialog;

        }
        default:
            // Unknown ids fall through to the default TabActivity behaviour.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dictionary);

        TabHost h = getTabHost();
        // Tab order fixes the indices used elsewhere: 0 search, 1 history, 2 favourites.
        h.addTab(h.newTabSpec("tab_newsearch").setIndicator(getText(R.string.dictionary_search),getResources().getDrawable(android.R.drawable.ic_menu_search)).setContent(R.id.dictionary_search));
        h.addTab(h.newTabSpec("tab_history").setIndicator(getText(R.string.dictionary_history),getResources().getDrawable(android.R.drawable.ic_menu_recent_history)).setContent(R.id.dictionary_history));
        h.addTab(h.newTabSpec("tab_favourites").setIndicator(getText(R.string.dictionary_favourites),getResources().getDrawable(R.drawable.ic_menu_star)).setContent(R.id.dictionary_favourites));
        // The listener is registered before selecting tab 0; onResume also runs the handler, so
        // tab 0's listeners are attached either way.
        h.setOnTabChangedListener(tabChanged);
        h.setCurrentTab(0);

        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad view is shown when an ad loads, hidden when loading fails and shown again when an
        // ad closes.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
            @Override
            public void onAdClosed() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Only the presence of "visited" is checked, not its value. It is committed before the
        // dialog appears, so the explanation shows once per install.
        if(!prefs.contains("visited")) {
            prefs.edit().putBoolean("visited", true).commit();
            showDialog(FIRST_TIME);
        }
    }

    /**
     * Tags each favourites row with its type so the click handler can tell kanji entries from
     * others.
     */
    private class FavouritesSimpleCursorAdapter extends SimpleCursorAdapter {
        public FavouritesSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // super.getView has already moved the cursor to this position, so column 2 is read
            // from the row being shown.
            int type = getCursor().getInt(2);
            v.setTag(Integer.valueOf(type));
            return v;
        }
    }
}
