/*
 * Shows one kanji's dictionary details, loading data on worker threads and rendering it through
 * numbered messages handled on the UI thread. onCreate starts getKanjiRunnable, which looks the
 * kanji up by the "_id" extra or, when that is absent, by the "literal" extra. On success it posts
 * message 1 to fill the header and starts getWordsRunnable, which sends one message 2 per word
 * entry containing the kanji, preceded by 3, or sends 4 when there are none. Message 1 also starts
 * getSimilarKanjis, whose result arrives as MSG_LOAD_SIMILAR_FINISH, and a failed lookup sends 5
 * to show the not-found dialog. Kanji inside words and similar-kanji lists become spans that
 * reopen this activity for that character.
 */
package com.draritix.jlptpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritix.dictionary.Definition;
import com.draritix.dictionary.Entry;
import com.draritix.dictionary.Pronunciation;
import com.draritix.dictionary.Word;
import com.draritix.jpractice.confusingkanjis.DataManager;
import com.draritix.jpractice.confusingkanjis.DetailedComparisonActivity;
import com.draritix.kanjidict2.Kanji;
import com.draritix.kanjidict2.Radical;
import com.draritix.utils.AndroidUtils;
import com.draritix.utils.CollectionUtils;
import com.draritix.widget.DraritixTextView;

import java.util.ArrayList;

public class DictionaryEntryActivity extends Activity {
	/**
	 * Id passed to showDialog by message 5 and built in onCreateDialog.
	 */
	private static final int DIALOG_NORESULT = 1;
	private static final int MENU_MAINMENU = Menu.FIRST;
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	
	/**
	 * Kept apart from the literal codes 1 to 5 used by the handler so the what values never
	 * collide.
	 */
	private static final int MSG_LOAD_SIMILAR_FINISH = 7;
	private static final String MSG_DATA_SIMILAR_KANJIS = "similar.kanjis";
	private static final String MSG_DATA_SIMILAR_KANJIS_POS = "similar.kanjis.pos";
	
	/**
	 * Key under which each word row's text view stores its position in words, read back on long
	 * click to set clickIndex.
	 */
	private static final String WORD_INDEX = "word.index";
	
	/**
	 * Read from the "_id" extra; -1 means the kanji is looked up by the "literal" extra instead,
	 * both in the loader and in the not-found dialog text.
	 */
	private long id;
	private Intent intent;
	private Kanji kanji;
	/**
	 * Word strings in the order their rows were added, so a row's stored index selects its text
	 * for context-menu actions.
	 */
	private ArrayList<String> words = new ArrayList<String>();
	/**
	 * Index into words of the row whose context menu was opened, or -1; set by the pre-long-click
	 * hook and reset by unclick.
	 */
	private int clickIndex = -1;
	
	/**
	 * Built on the thread that creates the activity, so messages sent from the loader threads run
	 * where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent only after the loader has stored a non-null kanji, so every access below can
			// rely on it.
			case 1: {
				((TextView) findViewById(R.id.dictionary_entry_literal)).setText(kanji.getValue());
				// Each numeric field appends its value to the view's existing text, e.g. text plus
				// " 2" for a level of 2; a zero value hides the view instead.
				if (kanji.getJlpt() != 0) {
					TextView t = (TextView) findViewById(R.id.dictionary_entry_jlpt_value);
					t.setText(t.getText() + " " + Integer.toString(kanji.getJlpt()));
				} else {
					findViewById(R.id.dictionary_entry_jlpt_value).setVisibility(View.GONE);
				}
				if (kanji.getStrokeCount() != 0) {
					TextView t = (TextView) findViewById(R.id.dictionary_entry_strokecount_value);
					t.setText(t.getText() + " " + Integer.toString(kanji.getStrokeCount()));
				} else {
					findViewById(R.id.dictionary_entry_strokecount_value).setVisibility(View.GONE);
				}
				if (kanji.getFreqency() != 0) {
					TextView t = (TextView) findViewById(R.id.dictionary_entry_freq_value);
					t.setText(t.getText() + " " + Integer.toString(kanji.getFreqency()));
				} else {
					findViewById(R.id.dictionary_entry_freq_value).setVisibility(View.GONE);
				}
				if (kanji.getJuuyou() != 0) {
					TextView t = (TextView) findViewById(R.id.dictionary_entry_juuyou);
					t.setText(t.getText() + " " + Integer.toString(kanji.getJuuyou()));
				} else {
					findViewById(R.id.dictionary_entry_juuyou).setVisibility(View.GONE);
				}
						

				StringBuilder sbK = new StringBuilder(); // kun readings
				StringBuilder sbO = new StringBuilder(); // on readings
				// Pronunciations of any type other than 3 or 4 are skipped; each list is
				// comma-joined, so readings a and b give "a, b".
				for (Pronunciation reading : kanji.getPronunciations()) {
					if (reading.getType() == 3) {
						if (sbK.length() > 0) {
							sbK.append(", ");
						}
						sbK.append(reading.getValue());
					} else if (reading.getType() == 4) {
						if (sbO.length() > 0) {
							sbO.append(", ");
						}
						sbO.append(reading.getValue());
					} 
				}
				if (sbK.length() > 0) {
					((TextView) findViewById(R.id.dictionary_entry_kunreading)).setText(sbK.toString().trim());
				} else {
					findViewById(R.id.dictionary_entry_kunreading).setVisibility(View.GONE);
					findViewById(R.id.dictionary_entry_kunreadingheader).setVisibility(View.GONE);
				}
				if (sbO.length() > 0) {
					((TextView) findViewById(R.id.dictionary_entry_onreading)).setText(sbO.toString().trim());
				} else {
					findViewById(R.id.dictionary_entry_onreading).setVisibility(View.GONE);
					findViewById(R.id.dictionary_entry_onreadingheader).setVisibility(View.GONE);
				}
				// Hiding the header together with the value keeps an empty section from showing a
				// bare title.
				if (kanji.getDefinitions().size() > 0) {
					((TextView) findViewById(R.id.dictionary_entry_meanings_value)).setText(CollectionUtils.join(kanji.getDefinitions(), ", "));
				} else {
					findViewById(R.id.dictionary_entry_meanings_value).setVisibility(View.GONE);
					findViewById(R.id.dictionary_entry_meaningsheader).setVisibility(View.GONE);
				}
				if (kanji.getNanori().size() > 0) {
					TextView t = (TextView) findViewById(R.id.dictionary_entry_nanori);
					t.setText(t.getText() + " " + CollectionUtils.join(kanji.getNanori(), ", "));
				} else {
					findViewById(R.id.dictionary_entry_nanori).setVisibility(View.GONE);
				}
				
				if (kanji.getRadicals().size() > 0) {
					// build the string
					StringBuilder sbR = new StringBuilder();
					for (Radical r: kanji.getRadicals()) {
						if (sbR.length() > 0) {
							sbR.append(", ");
						}
						String type;
						// Only types 1 and 2 get a label and value appended; any other type
						// reaches continue and adds nothing for that radical.
						switch (r.getType()) {
						case 1:
							type = getResources().getText(R.string.dictionary_entry_radical_classical).toString();
							break;
							
						case 2:
							type = getResources().getText(R.string.dictionary_entry_radical_nelsonc).toString();
							break;
							
						default:
							// The separator added for this radical is taken back.
							if (sbR.length() > 0) sbR.setLength(sbR.length() - 2);
							continue;
						
						}
						sbR.append(type).append(": ").append(r.getValue());
					}
					TextView t = (TextView) findViewById(R.id.dictionary_entry_radicals);
					t.setText(t.getText() + " " + sbR.toString());
				} else {
					findViewById(R.id.dictionary_entry_radicals).setVisibility(View.GONE);
				}
						
				// favourites checkboxes etc.
				CheckBox ckb = (CheckBox) findViewById(R.id.dictionary_entry_favourite);
				// The checkbox state is set before the listener is attached, so setting it up
				// never adds or deletes a favourite.
				if (DictionaryUtils.Favourites.hasEntry(getApplicationContext(), kanji.getId(), DictionaryUtils.Favourites.TYPE_KANJI)) {
					ckb.setChecked(true);
				} else {
					ckb.setChecked(false);
				}
				ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
						if (isChecked) {
		                    DictionaryUtils.Favourites.addEntry(getApplicationContext(), kanji.getId(), DictionaryUtils.Favourites.TYPE_KANJI, kanji.getValue());
						} else {
		                    DictionaryUtils.Favourites.deleteEntry(getApplicationContext(), kanji.getId(), DictionaryUtils.Favourites.TYPE_KANJI);
						}
					}
				});
				
				// The wait dialog from onCreate closes once the header is filled; words and
				// similar kanji keep loading in the background.
				AndroidUtils.dismissPleaseWaitDialog();
				
				// load similar kanjis
				new Thread(getSimilarKanjis).start();
				break;
			}
			case 2: {
				View v = getLayoutInflater().inflate(R.layout.dictionary_entries_item_large, null);
				Bundle b = msg.getData();
				// This local string shadows the words field, which is reached below through the
				// outer-class prefix.
				String words = b.getString("words");

                SpannableStringBuilder sb = new SpannableStringBuilder(words);
                // Each character matching JapaneseUtils.kanjiPattern and differing from the shown
                // kanji gets a one-character clickable span; for kanji 間 and word 時間, only 時
                // becomes a link.
                for (int i = 0; i < words.length(); i++) {
                    String str = words.substring(i, i + 1);
                    if (!str.equals(kanji.getValue()) && JapaneseUtils.kanjiPattern.matcher(str).matches()) {
                        sb.setSpan(new KanjiClickableSpan(str), i, i + 1, 0);
                    }
                }
                
                TextView tv = (TextView) v.findViewById(R.id.dictionary_entries_item_literal);
				// Without a LinkMovementMethod, taps on the ClickableSpans would not be delivered.
				tv.setMovementMethod(new LinkMovementMethod());
				tv.setText(sb);
				((TextView) v.findViewById(R.id.dictionary_entries_item_meanings)).setText(b.getString("glosses"));
				((TextView) v.findViewById(R.id.dictionary_entries_item_readings)).setText("(" + b.getString("readings") + ")");
				((LinearLayout) findViewById(R.id.dictionary_entry_words_layout)).addView(v);

				if (tv instanceof DraritixTextView) {
					registerForContextMenu(tv);
					DraritixTextView stv = (DraritixTextView) tv;
					// The index stored is words.size() before the add below, which is the position
					// this row's string is about to take.
					stv.addParameter(WORD_INDEX, new Integer(DictionaryEntryActivity.this.words.size()));
					stv.addPreLongClicker(new DraritixTextView.PrePerformer() {
						@Override
						public void perform(DraritixTextView tview) {
							clickIndex = (Integer) tview.getParameter(WORD_INDEX, new Integer(-1));
						}
					});
				}
				DictionaryEntryActivity.this.words.add(words);
				break;
			}
			// Sent by getWordsRunnable just before the first message 2.
			case 3: {
				// remove all views (the loading indicator) before the first word is added
				((LinearLayout) findViewById(R.id.dictionary_entry_words_layout)).removeAllViews();
				break;
			}
			// Sent by getWordsRunnable when the cursor returned no rows.
			case 4: {
				// no results found
				findViewById(R.id.dictionary_entry_words_layout).setVisibility(View.GONE);
				findViewById(R.id.dictionary_entry_wordsheader).setVisibility(View.GONE);

				break;
			}
			
			case 5: {
				// this is the case when the entry was not found
				AndroidUtils.dismissPleaseWaitDialog();
				showDialog(DIALOG_NORESULT);
				break;
			}
			
			case MSG_LOAD_SIMILAR_FINISH: {
				Bundle bsk = msg.getData();
				String similarKanjis = bsk.getString(MSG_DATA_SIMILAR_KANJIS);
				
				// it could be, that the similarKanjis text contains the kanji itself, e.g. 間
				// but for convenience we remove this
				// also, we remove a whitespace at the end if present.
				// break down the space between multiple similar kanji groups
				String skWithoutThis = similarKanjis.replace(kanji.getValue(), "");
				skWithoutThis = skWithoutThis.replace("　　", "　");
				
				if (skWithoutThis.endsWith("　")) {
					skWithoutThis = skWithoutThis.substring(0, skWithoutThis.length() - 1);
				} else if (skWithoutThis.startsWith("　")) {
					skWithoutThis = skWithoutThis.substring(1);
				}
				
				TextView skTitle = (TextView) findViewById(R.id.dictionary_entry_similar_kanjis_header);
				skTitle.setText(getString(R.string.dictionary_entry_similar_kanjis));
				
				TextView skContent = (TextView) findViewById(R.id.dictionary_entry_similar_kanjis_content);
				
				SpannableStringBuilder sb = new SpannableStringBuilder(skWithoutThis);
                for (int i = 0; i < skWithoutThis.length(); i++) {
                    String str = skWithoutThis.substring(i, i + 1);
                    if (!str.equals(kanji.getValue()) && JapaneseUtils.kanjiPattern.matcher(str).matches()) {
                        sb.setSpan(new KanjiClickableSpan(str), i, i + 1, 0);
                    }
                }
				
                // Zero-based position of this group in DataManager's list, passed on as
                // "list.index".
                final int posSimilarKanjis = bsk.getInt(MSG_DATA_SIMILAR_KANJIS_POS);
                
                Button btnLink = (Button) findViewById(R.id.dictionary_entry_similar_kanjis_link);
                final String similarKanjis2 = similarKanjis.replaceAll("　", ":");
                btnLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(DictionaryEntryActivity.this, DetailedComparisonActivity.class);
						i.putExtra(DataManager.INTENT_PARAM_LIST, similarKanjis2);
						i.putExtra(DataManager.INTENT_PARAM_INDEX, posSimilarKanjis);
						i.putExtra(DetailedComparisonActivity.PARAM_SHOW_LIST_NAVI, true);
						
						DetailedComparisonActivity.preOnCreate();
						startActivity(i);
					}
				});
				
				skContent.setMovementMethod(new LinkMovementMethod());
				skContent.setText(sb);
				// The section is only made visible here, so a kanji in no group never shows it.
				LinearLayout skLayout = (LinearLayout) findViewById(R.id.dictionary_entry_similarkanjis_layout);
				skLayout.setVisibility(View.VISIBLE);
				skTitle.setVisibility(View.VISIBLE);
				
				break;
			}
			}
		}
	};

	/**
	 * Scans DataManager's groups in order and reports only the first one containing the kanji,
	 * with its index; null data or no match sends nothing.
	 */
	private Runnable getSimilarKanjis = new Runnable() {
		public void run() {
			ArrayList<String> data = DataManager.getData(DictionaryEntryActivity.this);
			if (data != null) {
				int pos = 0;
				for (String s : data) {
					if (s.contains(kanji.getValue())) {
						Message msg = new Message();
						msg.what = MSG_LOAD_SIMILAR_FINISH;
						Bundle b = new Bundle();
						b.putString(MSG_DATA_SIMILAR_KANJIS, s);
						b.putInt(MSG_DATA_SIMILAR_KANJIS_POS, pos);
						msg.setData(b);
						handler.sendMessage(msg);
						return;
					}
					pos++;
				}
			}
		}
	};
	
	private Runnable getKanjiRunnable = new Runnable() {

		@Override
		public void run() {
			// -1 is what onCreate stores when the intent carries no "_id" extra.
			if (id == -1) {
				// load by literal
				kanji = (new DictionaryUtils.KanjiDict2(getApplicationContext())).getKanji(intent.getStringExtra("literal"), true);
			} else {
				kanji = (new DictionaryUtils.KanjiDict2(getApplicationContext())).getKanji(id, true);
			}
			// kanji is assigned before either message is sent, so the handler never sees it unset
			// for case 1.
			if (kanji != null) {
				handler.sendEmptyMessage(1);
				new Thread(getWordsRunnable).start();
			} else {
				handler.sendEmptyMessage(5);
			}
		}
		
	};
	
	/**
	 * Runs on its own thread, started only after message 1 was posted, so kanji is loaded.
	 */
	private Runnable getWordsRunnable = new Runnable() {
		public void run() {
			words.clear(); // reset
			DictionaryUtils.Dictionary dic = new DictionaryUtils.Dictionary(getApplicationContext());
			Cursor wordCursor = dic.getEntriesFromWordCharacter(kanji.getValue());
			boolean first = true;
			// The sequence in column 1 of each row is passed to getEntry to load the full entry.
			while (wordCursor.moveToNext()) {
				Entry entry = dic.getEntry(wordCursor.getLong(1), true);
					
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("words", CollectionUtils.join(entry.getWords(), ", "));
				
				ArrayList<String> glosses = new ArrayList<String>();
				ArrayList<String> readings = new ArrayList<String>();
				// Glosses and readings from all of the entry's words are merged into one list
				// each, so an entry with two words shows both words' definitions together.
				for (Word w: entry.getWords()) {
					for (Definition g: w.getDefinitions()) {
						glosses.add(g.getValue());
					}
					for (Pronunciation p: w.getPronunciations()) {
						readings.add(p.getValue());
					}
				}
				
				b.putString("glosses", CollectionUtils.join(glosses, ", "));
				b.putString("readings", CollectionUtils.join(readings, ", "));
				
				msg.what = 2;
				msg.setData(b);
				
				// first makes message 3 go out once, right before the first row, clearing the
				// loading view only when real rows arrive.
				if (first) {
					handler.sendEmptyMessage(3);
					first = false;
				}
				handler.sendMessage(msg);
			}
			wordCursor.close();
			// Still true here means the cursor was empty, so message 4 hides the words section.
			if (first) {
				handler.sendEmptyMessage(4);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary_entry);
		
		intent = getIntent();
		// Defaults to -1 when the extra is absent, selecting lookup by literal.
		id = intent.getLongExtra("_id", -1);
		
		kanji = null; // reset
		
		registerForContextMenu(findViewById(R.id.dictionary_entry_literal));
		
		AndroidUtils.showPleaseWaitDialog(this);
		
        ((LinearLayout) findViewById(R.id.dictionary_entry_words_layout))
		.addView(getLayoutInflater().inflate(R.layout.loading, null));
        
		new Thread(getKanjiRunnable).start();
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.dictionary_entry_literal) {
			getMenuInflater().inflate(R.xml.menu_context_kanji, menu);
		} else if (v.getId() == R.id.dictionary_entries_item_literal) {
			getMenuInflater().inflate(R.xml.menu_context_kanji_word, menu);
			
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				String value = tv.getText().toString();
				// A negative id means the word text is not a favourite; otherwise the item is
				// retitled to offer removal.
				long rid = DictionaryUtils.Favourites.getEntryWordId(this, value, DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY);
				MenuItem item = menu.findItem(R.id.menu_context_kanji_word_favourite);
				if (rid >= 0) {
					item.setTitle(getResources().getString(R.string.removefromfavourites));
				}
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Clears the row selection after an action so a later action cannot reuse a stale index.
	 */
	private void unclick() {
		clickIndex = -1;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Returns at once without calling super.
		case R.id.menu_context_kanji_copy: {
			TextView v = (TextView) findViewById(R.id.dictionary_entry_literal);
			AndroidUtils.copyToClipboard(this, v.getText().toString());
			unclick();
			return handled;
		}
			
		case R.id.menu_context_kanji_word_copy:{
			// Uses the index captured by the pre-long-click hook; without one the item is reported
			// unhandled.
			if (clickIndex >= 0) {
				String txt = words.get(clickIndex);
				AndroidUtils.copyToClipboard(this, txt);
				unclick();
				return handled;
			}
			return false;
		}
		
		// A negative favourite id means add: the entry is found by its text, its word by the
		// entry's sequence, and that word id is stored with type 2; otherwise the existing id is
		// deleted.
		case R.id.menu_context_kanji_word_favourite: {
			String txt = words.get(clickIndex);
			long rid = DictionaryUtils.Favourites.getEntryWordId(this, txt, DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY);
			boolean addToFav = rid < 0;
			if (addToFav) {
				DictionaryUtils.Dictionary dic = new DictionaryUtils.Dictionary(getApplicationContext());
				Entry e = dic.getEntry(txt);
				Word word = dic.getWordByEntryId(e.getSequence(), false);
				DictionaryUtils.Favourites.addEntry(this, word.getId(), DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY, word.getValue());
			} else {
				DictionaryUtils.Favourites.deleteEntry(this, rid, DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY);
			}
			break;
		}
		
		default:
			break;
		}
		// Reached by the favourite case and unknown items; the result comes from super.
		handled = super.onContextItemSelected(item);
		return handled;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MAINMENU, 0, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
		// Main menu finishes this activity after starting, while search leaves it on the back
		// stack.
		menu.add(0, MENU_SEARCH, 1, R.string.search).setIcon(android.R.drawable.ic_menu_search);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MAINMENU:
			Intent intent = new Intent(this, MainMenu.class);
			startActivity(intent);
			finish();
			break;
			
		case MENU_SEARCH:
			intent = new Intent(this, DictionaryActivity.class);
			startActivity(intent);
			break;
			
		}
		return true;
	}
	
	 @Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case DIALOG_NORESULT:
			String entry;
			if (this.id == -1) {
				entry = intent.getStringExtra("literal");
			} else {
				entry = Long.toString(this.id);
			}
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(getResources().getText(R.string.dictionary_entry_notfound).toString().replace("%(e)s", entry))
			.setCancelable(false)
			.setPositiveButton(R.string.goback, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.create();
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	 /**
	  * Opens a new instance of this activity with only a "literal" extra, so the new instance
	  * looks the kanji up by character.
	  */
	 class KanjiClickableSpan extends ClickableSpan {
		private String literal;
		public KanjiClickableSpan(String literal) {
			this.literal = literal;
		}
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getApplicationContext(), DictionaryEntryActivity.class);
			intent.putExtra("literal", literal);
			startActivity(intent);
		}
		
		/**
		 * Not calling super leaves the link text's colour as it is; only the underline is turned
		 * off.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}
	}
}
