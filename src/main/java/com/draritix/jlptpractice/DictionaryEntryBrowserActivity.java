/*
 * Lists kanji entries matching a search passed in the launching intent, and lets the user open,
 * favourite or unfavourite them. onCreate keeps the "selection" extra, a SQL condition fragment.
 * While no cursor or adapter exists, onResume shows a cancellable progress dialog and runs the
 * query on a worker thread. The worker then messages the handler so the list is wired up on the
 * main thread. Each row shows its literal from the cursor at once and fetches readings and
 * meanings on its own thread, and scrolling pops a toast with the stroke count of the top visible
 * row.
 */
package com.draritix.jlptpractice;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draritix.utils.CollectionUtils;

import java.util.ArrayList;

public class DictionaryEntryBrowserActivity extends ListActivity {
	/**
	 * Item id of the only options-menu entry, matched again in onOptionsItemSelected.
	 */
	private static final int MENU_MAINMENU = Menu.FIRST;
	
	private SimpleCursorAdapter cursorAdapter = null;
	private String selection;
	private Context context;
	private Intent intent;
	/**
	 * Result cursor of the search; null until the worker finishes, and reset to null if the screen
	 * paused first, which makes the next onResume search again.
	 */
	private Cursor c = null;
	/**
	 * Written on the main thread by onPause and onResume, and read by the search worker to decide
	 * whether to keep its cursor.
	 */
	private boolean isPaused;
	
	/**
	 * Toast texts for a stroke count, loaded once in onCreate; the S variant is used only when the
	 * count is 1, and in both the token %(c)s is replaced by the number.
	 */
	private String strokeCountString;
	private String strokeCountStringS;
	
	private AdapterView.OnItemClickListener onEntryClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			// The id is the row id the adapter takes from the cursor's _id column, passed on as a
			// long extra under "_id".
			Intent intent = new Intent(getApplicationContext(), DictionaryEntryActivity.class);
			intent.putExtra("_id", id);
			startActivity(intent);
		}
	};
	
	private DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {			
			// Backing out of the searching dialog leaves the screen rather than showing an
			// unfinished list.
			finish();
		}		
	};
	
	private ProgressDialog pd;
	/**
	 * Kept across scroll events so each new stroke count replaces the text of one toast instead of
	 * creating another.
	 */
	private Toast toast = null;
	
	private AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView lv, int scrollState) { }
	
		@Override
		public void onScroll(AbsListView lv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The adapter hands back its cursor moved to that position, so the bounds check keeps
			// the column read off an empty or exhausted cursor.
			Cursor lvc = (Cursor) lv.getItemAtPosition(firstVisibleItem);
			if (lvc != null && !lvc.isBeforeFirst() && !lvc.isAfterLast()) {
				int i = lvc.getInt(lvc.getColumnIndex("stroke_count"));
				
				if (toast == null) {
					// Example: a top row with 5 strokes gives the plural text with %(c)s turned
					// into 5, while a 1-stroke row uses the singular text.
					toast = Toast.makeText(
						getApplicationContext(), 
						(i == 1 ? strokeCountStringS : strokeCountString).replace("%(c)s", Integer.toString(i)),
						Toast.LENGTH_SHORT
					);
					toast.setGravity(
						Gravity.BOTTOM | Gravity.RIGHT, 
						0, 
						0
					);
					toast.show();
				} else {					
					toast.setText(
						(i == 1 ? strokeCountStringS : strokeCountString).replace("%(c)s", Integer.toString(i))
					);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};
	
	/**
	 * Created on the main thread, so messages from the search worker are handled there, where
	 * views may be touched. The adapter and listeners are installed only the first time; every
	 * message closes the progress dialog.
	 */
	private Handler handle = new Handler() {
		public void handleMessage(Message m) {
			if (cursorAdapter == null) {
				ListView lv = getListView();
				lv.setFastScrollEnabled(true);				
				lv.setOnScrollListener(onScroll);
				// context is the activity itself, set in onCreate, because this here would be the
				// handler.
				cursorAdapter = new EntryListItemAdapter(context, c);
				
				setListAdapter(cursorAdapter);
				lv.setOnItemClickListener(onEntryClick);
			}
			
			pd.dismiss();
		}
	};
	
	/**
	 * Given empty from and to arrays, SimpleCursorAdapter binds no columns itself; getView fills
	 * each row.
	 */
	private class EntryListItemAdapter extends SimpleCursorAdapter {
		final LayoutInflater li = getLayoutInflater();		
		
		public EntryListItemAdapter(Context context, Cursor c) {
			super(
				context,
				R.layout.dictionary_entries_item,
				c,
				new String[0],
				new int[0]
			);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A recycled row still shows its previous entry's meanings and readings, so they are
			// blanked until the new lookup lands.
			if (convertView != null) {
				v = convertView;
				
				TextView tv = (TextView) v.findViewById(R.id.dictionary_entries_item_meanings);
				tv.setText("");
				tv = (TextView) v.findViewById(R.id.dictionary_entries_item_readings);
				tv.setText("");
			} else {
				v = li.inflate(R.layout.dictionary_entries_item, null);
			}

			
			Cursor c = getCursor();
			// Columns follow the search's SELECT order: 0 is _id, 1 is stroke_count and 2 is
			// literal.
			c.moveToPosition(position);
			
			TextView tv = (TextView) v.findViewById(R.id.dictionary_entries_item_literal);
			tv.setText(c.getString(2));
			
			final long id = c.getLong(0);
			final View view = v;
			// The row remembers the entry it shows, so a lookup that ends after the row was
			// recycled for another entry leaves it alone.
			view.setTag(id);
			
			// Each getView call starts its own lookup thread with its own dictionary object, and
			// calls cleanup once both queries are read.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					DictionaryUtils.KanjiDict2 dic = new DictionaryUtils.KanjiDict2(getApplicationContext());
					SQLiteDatabase db = dic.getDatabase(true);
					Cursor c;
					
					final ArrayList<String> kun = new ArrayList<String>();
					final ArrayList<String> on = new ArrayList<String>();
					// Only rows of type ja_kun and ja_on are kept; any other type is skipped.
					c = db.rawQuery("SELECT type, value from readings WHERE entry_id = " + id, new String[0]);
					while (c.moveToNext()) {
						if (c.getString(0).equals("ja_kun")) {
							kun.add(c.getString(1));
						} else if (c.getString(0).equals("ja_on")) {
							on.add(c.getString(1));
						}
					}
					c.close();
					
					final ArrayList<String> meanings = new ArrayList<String>();
					c = db.rawQuery("SELECT value from meanings WHERE entry_id = " + id, new String[0]);
					while (c.moveToNext()) {
						meanings.add(c.getString(0));
					}
					c.close();
					
					dic.cleanup();
					
					// Views may only be changed on the main thread, so the results are posted
					// there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!Long.valueOf(id).equals(view.getTag())) return;
							TextView tv = (TextView) view.findViewById(R.id.dictionary_entries_item_meanings);
							tv.setText(CollectionUtils.join(meanings, ", "));
							
							tv = (TextView) view.findViewById(R.id.dictionary_entries_item_readings);
							// Kun readings come first, then on readings, and the joining comma is
							// added only when kun is non-empty: kun [a, b] with on [c] gives "a,
							// b, c", and no kun with on [c] gives "c".
							tv.setText(
								CollectionUtils.join(kun, ", ") 
									+ (kun.size() > 0 ? ", " : "") 
									+ CollectionUtils.join(on, ", ")
							);
						}
					});
				}
			});
			t.start();
			
			return v;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
	}

	private View.OnCreateContextMenuListener entryContextMenuListener = new View.OnCreateContextMenuListener() {		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The info's id is the long-pressed row's id, the entry's _id from the cursor.
			AdapterView.AdapterContextMenuInfo ci = (AdapterView.AdapterContextMenuInfo) menuInfo;
			long entryId = ci.id;
			
			// Offers one item: id 1 adds the entry and id 2 removes it, depending on whether it is
			// already a kanji favourite.
			if (!DictionaryUtils.Favourites.hasEntry(getApplicationContext(), entryId, DictionaryUtils.Favourites.TYPE_KANJI)) {
				menu.add(Menu.NONE, 1, 0, R.string.addtofavourites);
			} else {
				menu.add(Menu.NONE, 2, 0, R.string.removefromfavourites);
			}
		}
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;		
		
		switch (item.getItemId()) {
			case 1:
				long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
				// The favourite is stored with the literal text read from the long-pressed row's
				// view.
				DictionaryUtils.Favourites.addEntry(getApplicationContext(), id, DictionaryUtils.Favourites.TYPE_KANJI, ((TextView) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.findViewById(R.id.dictionary_entries_item_literal)).getText().toString());
				result = true;
				break;
			case 2:
				long entryId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
				DictionaryUtils.Favourites.deleteEntry(this, entryId, DictionaryUtils.Favourites.TYPE_KANJI);
				result = true;
				break;
			default:
				// Returning false for other ids lets normal menu processing go on.
				result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		// Loaded once here so the scroll listener does not look up resources on every scroll
		// event.
		this.strokeCountString = getResources().getText(R.string.dictionary_entrybrowser_strokecountfilter).toString();
		this.strokeCountStringS = getResources().getText(R.string.dictionary_entrybrowser_strokecountfilter_s).toString();
				
		intent = getIntent();
		context = this;
		// Cleared so onResume starts a fresh search for this instance.
		cursorAdapter = null;
		c = null;
		
		selection = getIntent().getStringExtra("selection");
		
		setContentView(R.layout.dictionary_entries);
		
		ListView lv = getListView();
		lv.setOnCreateContextMenuListener(entryContextMenuListener);
		// The empty view is shown in place of the list while the adapter has no rows.
		lv.setEmptyView(findViewById(R.id.empty));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
			
		isPaused = true;
	}
	
	@Override
	protected void onResume() {		
		isPaused = false;
	
		super.onResume();
		
		// A search runs only while a result is missing; once both exist, resuming just lets the
		// handler dismiss a dialog that is still showing.
		if (c == null || cursorAdapter == null) {
			pd = ProgressDialog.show(
				this, 
				null, 
				getResources().getText(R.string.searching), 
				true, 
				true, 
				onCancel
			);
			
			Thread t = new Thread(
				new Runnable() {
					@Override
					public void run() {
						String reading = intent.getStringExtra("readings");
						DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(getApplicationContext());
						
						// A missing selection becomes empty, so appending it below adds nothing to
						// the query.
						if (selection == null) {
							selection = "";
						}
										
						// The left joins give one row per reading, meaning and radical combination
						// of an entry; DISTINCT over the three selected columns folds these back
						// to one row per entry.
						StringBuilder query = new StringBuilder(
							"SELECT DISTINCT " + 
							"entry._id as _id, " + 
							"entry.stroke_count as stroke_count, " + 
							"entry.literal as literal " + 
							"FROM entries entry " + 
							"LEFT JOIN readings reading ON reading.entry_id = entry._id " + 
							"LEFT JOIN meanings meaning ON meaning.entry_id = entry._id " +
							"LEFT JOIN radicals radical ON radical.entry_id = entry._id"
						);
						
						// WHERE is added when either part is non-blank. Selection
						// "entry.stroke_count = 4" plus a reading gives WHERE, the selection, AND
						// and the reading condition; a reading alone gives WHERE and the reading
						// condition with no AND.
						if ((selection != null && selection.trim().length() > 0) || (reading != null && reading.trim().length() > 0)) {
							query.append(" WHERE ");
						}
						
						query.append(selection);						
						
						if (reading != null && reading.trim().length() > 0) {
							query.append(
								(selection != null && selection.trim().length() > 0 ? " AND " : "") + 
								DictionaryUtils.KanjiDict2.getFullQuery(reading)
							);
						}						
						
						query.append(" ORDER BY ");
						// With a reading, shorter reading values sort first and stroke count
						// breaks ties; otherwise the order is by stroke count alone.
						if (reading != null && reading.trim().length() > 0) {
							query.append(
								"length(reading.value) ASC, " + 
								"entry.stroke_count" 
							);
						} else {
							query.append("entry.stroke_count");
						}
										
						c = kd.getDatabase().rawQuery(
							query.toString(), null
						);
						
						// If the screen paused during the query, the cursor is closed and c reset
						// to null so the next onResume searches again.
						if (isPaused) {
							c.close();
							c = null;
							pd.dismiss();
						} else {
							startManagingCursor(c);
							
							// Forces the query to run on this thread
							c.getCount();
							
							// Checked again because counting can take a while and the screen may
							// pause in the meantime.
							if (!isPaused) {
								handle.sendEmptyMessage(0);
							}
						}
					}
				}
			);
			t.start();
		} else if (pd != null && pd.isShowing()) {
			handle.sendEmptyMessage(0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_MAINMENU, 0, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
		return true;
	}
	
	// Handles item selections
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for any item, but only the main-menu item acts: it opens MainMenu and
        // finishes this screen, taking it off the back stack.
        switch (item.getItemId()) {
        case MENU_MAINMENU:
    		Intent intent = new Intent(this, MainMenu.class);
    		startActivity(intent);
    		finish();
    		break;
        }
        return true;
    }
}
