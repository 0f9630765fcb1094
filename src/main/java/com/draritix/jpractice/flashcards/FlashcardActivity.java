/*
 * Runs a flashcard session over kanji or vocabulary words, with the literal on the front of each
 * card and readings and meanings on the back. onCreate reads settings from shared preferences and
 * may load a stored or history staple. StapleFiller then fills currentStaple on a background
 * thread through DbTools queries chosen by type, func, ordering and filter, and posts
 * MSG_SHOW_CARD so the handler calls showCard. Buttons and recognized gestures move currentIndex.
 * Moving past the last card opens a dialog whose choices call storeState to save the staple and
 * which cards were flipped, then replay, refill, grow the deck or quit. In endless mode the staple
 * holds one word, and next/previous walk stored staple numbers instead of indexes.
 */
package com.draritix.jpractice.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draritix.dictionary.Definition;
import com.draritix.dictionary.Pronunciation;
import com.draritix.dictionary.Word;
import com.draritix.jlptpractice.DictionaryUtils;
import com.draritix.jlptpractice.MainMenu;
import com.draritix.jlptpractice.R;
import com.draritix.kanjidict2.Kanji;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlashcardActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener {
	/**
	 * Intent extra keys read by StapleFiller: a saved array of word ids to rebuild the staple
	 * from, and the index to resume at.
	 */
	private static final String PARAM_STAPLE = "bundle.staple";
	private static final String PARAM_CURR_IDX = "bundle.curr_index";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; the listener for NOMORE
	 * and NOMORE_NOTNORM compares the captured id to decide what each list item does.
	 */
	private static final int DLG_NOMORE = 4;
	private static final int DLG_FINISH = 5;
	private static final int DLG_NOMORE_NOTNORM = 6;
	private static final int DLG_NOMORE_FLP = 7;
	
	/**
	 * Upper bound on cards in a normal-list session; showCard and updateStapleFilling compare
	 * stored card counts and the index against it.
	 */
	private int deckSize;
	/**
	 * Stored as a percentage and divided by 100 before it reaches the flipped-card queries, so 20
	 * becomes 0.2f.
	 */
	private int flipLimit;
	/**
	 * True while the literal is shown; showCard resets it for every card and flipCard toggles it.
	 */
	private boolean isFrontFacing;
	private boolean isEndless;
	/**
	 * Left null when loading fails, which makes onGesturePerformed ignore every gesture.
	 */
	private GestureLibrary gLibrary;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        //Enable the gestures.
        gLibrary = GestureLibraries.fromRawResource(this, R.raw.flashcard_gestures);
        if (!gLibrary.load()) {
        	gLibrary = null;
        	Log.e("JLPTPractice", "Gestures failed to load. Gestures disabled.");
        }
		
		kanjidict = new DictionaryUtils.KanjiDict2(this);
		dict = new DictionaryUtils.Dictionary(this);
		
        // Each getInt default applies only when the key is absent; setSize falls back to the
        // staple size just read.
        SharedPreferences sp = Constants.getPreferences(this);
		type = sp.getInt(Constants.STORE_TYPE_PRM, Constants.STORE_TYPE_VAL_KANJI);
		info = sp.getInt(Constants.STORE_INFO_PRM, Constants.STORE_INFO_VAL_ALL);
		stapleSize = sp.getInt(Constants.STORE_STAPLE_SIZE_PRM, Constants.STORE_STAPLE_SIZE_DEFAULT); 
		func = sp.getInt(Constants.STORE_FUNC_PRM, Constants.STORE_FUNC_VAL_NORM);
		ordering = sp.getInt(Constants.STORE_ORD_PRM, Constants.STORE_ORD_VAL_LEVEL);
		filter = sp.getInt(Constants.STORE_JLPT_FILTER_PRM, Constants.STORE_JLPT_FILTER_VAL_ALL);
		deckSize = sp.getInt(Constants.PREF_PRM_DECKSIZE, Constants.PREF_VAL_DECKSIZE_DEFAULT);
		flipLimit = sp.getInt(Constants.PREF_PRM_FLIPLIMIT, Constants.PREF_VAL_FLIPLIMIT_DEFAULT);
		setSize = sp.getInt(Constants.STORE_SET_SIZE_PRM, stapleSize);
		
		// A negative staple size selects endless mode; stapleSize is then forced to 1 so each fill
		// fetches a single word.
		isEndless = (stapleSize < 0);
		if (isEndless) stapleSize = 1;
		
        // initUI looks views up by id, so it must run after the layout is set.
        setContentView(R.layout.flashcard);
        initUI();
        
        // On the normal list the caller may name a stored staple number to replay; otherwise
        // history words of the current type are loaded, limited by the history set size extra,
        // which is -1 when absent.
        if (func == Constants.STORE_FUNC_VAL_NORM) {
            final Bundle extras = getIntent().getExtras();
        	int historyLimit = -1;
        	int stapleNo = -1;
        	if (extras != null) {
        		historyLimit = extras.getInt(Constants.PARAM_HISTORY_LIMIT, -1);
        		stapleNo = extras.getInt("param.staple.number", -1);
        	}
        	
        	if (stapleNo >= 0) {
        		currentStaple = DbTools.getStaple(this, stapleNo);
        	} else {
        		currentStaple = DbTools.getHistoryWords(this, type, historyLimit);
        	}
        }

        // The filler thread queries new words only when nothing came back from the database;
        // otherwise it keeps the loaded staple and only arranges the index.
        boolean refill = (currentStaple == null || currentStaple.size() < 1);
        new StapleFiller(refill).start();
	}
	
	@Override
	protected void onStart() {
		super.onStart(); 
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Writes one int and commits before returning.
	 */
	private static void store(SharedPreferences sp, String prm, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(prm, value);
        editor.commit();
	}
	
	private void updateSetSize(int value) {
		SharedPreferences sp = Constants.getPreferences(this);
		store(sp, Constants.STORE_SET_SIZE_PRM, value);
		setSize = value;
	}
	
	/**
	 * Builds a list parallel to currentStaple with one null per card: null means not yet left,
	 * false left without flipping, true flipped. flipCard and storeState index it by position, so
	 * it must be rebuilt whenever the staple changes.
	 */
	private void initFlippedCards() {
		flipped = new ArrayList<Boolean>();
		for (int i = 0; i<currentStaple.size(); i++) flipped.add(null);		
	}
	
	/**
	 * Adds review cards only when method is 2: up to half the staple size of history words, with
	 * integer division, so a staple size of 7 adds up to 3.
	 */
	private void fillStapleReviewCards() {
		if (method == Constants.STORE_METH_VAL_INC) {
			ArrayList<Word> l = DbTools.getHistoryWords(this, type, stapleSize/2);
			if (l != null) currentStaple.addAll(l);
		}
	}
	
	/**
	 * Appends to the existing staple, reading ids from column 0 for kanji and column 1 otherwise.
	 * A null cursor adds nothing. Vocabulary ids on the normal list are raised by one before
	 * lookup, the inverse of getEntryId.
	 */
	private void fillStaple(final Cursor c) {
		int index;
		if (type == Constants.STORE_TYPE_VAL_KANJI) index = 0; else index = 1;
		while (c != null && c.moveToNext()) {
			long col = c.getLong(index);
			if (type == Constants.STORE_TYPE_VAL_WORD && func == Constants.STORE_FUNC_VAL_NORM) col += 1;
			Word word = (type == Constants.STORE_TYPE_VAL_KANJI) ? kanjidict.getKanji(col, true) : 
				dict.getWord(col, true)
			;
			currentStaple.add(word);
		}
	}
	
	private void fillStaple(long[] ids) {
		ArrayList<Long> longs = new ArrayList<Long>();
		for (long id : ids) longs.add(id);
		fillStaple(longs);
	}
	
	/**
	 * Replaces the staple instead of appending; a null or empty id list leaves it empty and adds
	 * no review cards.
	 */
	private void fillStaple(List<Long> ids) {
		currentStaple = new ArrayList<Word>();
		if (ids == null || ids.size() < 1) {
			return;
		}
		
		if (type == Constants.STORE_TYPE_VAL_KANJI) {
			for (Long id : ids)	{
				Kanji k = kanjidict.getKanji(id, true);
				currentStaple.add(k);
			}
		} else {
			for (Long id : ids) {
				Word k = dict.getWord(id, true);
				currentStaple.add(k);
			}
		}
		
		fillStapleReviewCards();
	}
	
	private void fillStaple() {
		fillStaple(Integer.valueOf(stapleSize));
	}
	
	/**
	 * Chooses the query: type 1 uses the kanji queries and any other type the vocabulary ones.
	 * Within those, func 1 queries the normal list (ordering 2 ordered, else random; for kanji,
	 * filter 10 means no filter, and any other value is passed on), func 2 calls the Fav query and
	 * func 3 the Flp query. Any other func leaves c null, so nothing is added.
	 */
	private void fillStaple(Integer addSize) {
		// Keeps an existing staple and appends to it; this is how updateStapleFilling grows the
		// deck.
		if (currentStaple == null) currentStaple = new ArrayList<Word>();
		if (addSize == null) addSize = stapleSize;
		
		if (type == Constants.STORE_TYPE_VAL_KANJI) {
			if (func == Constants.STORE_FUNC_VAL_NORM) {
				if (ordering == Constants.STORE_ORD_VAL_LEVEL) {
					if (filter == Constants.STORE_JLPT_FILTER_VAL_ALL) {
						c = DbTools.queryKanjiNoFilterOrderedFromNorm(this, kanjidict, addSize);
					} else {
						c = DbTools.queryKanjiWithFilterOrderedFromNorm(this, kanjidict, filter, addSize);
					}
				} else {
					if (filter == Constants.STORE_JLPT_FILTER_VAL_ALL) {
						c = DbTools.queryKanjiNoFilterRandomFromNorm(this, kanjidict, addSize);
					} else {
						c = DbTools.queryKanjiWithFilterRandomFromNorm(this, kanjidict, filter, addSize);
					}
				}
			} else if (func == Constants.STORE_FUNC_VAL_FAV) {
				c = DbTools.queryKanjiNoFilterRandomFromFavNoHistory(this, addSize);
			} else if (func == Constants.STORE_FUNC_VAL_FLP) {
				// The flip limit is passed as a fraction, e.g. 20 becomes 0.2f.
				c = DbTools.queryKanjiNoFilterRandomFromFlpNoHistory(this, addSize, flipLimit/100f);
			}
		} else {
			if (func == Constants.STORE_FUNC_VAL_NORM) {
				if (ordering == Constants.STORE_ORD_VAL_LEVEL) {
					c = DbTools.queryVocabNoFilterOrderedFromNorm(this, dict, addSize);
				} else {
					c = DbTools.queryVocabNoFilterRandomFromNorm(this, dict, addSize);
				}
			} else if (func == Constants.STORE_FUNC_VAL_FAV) {
				c = DbTools.queryVocabNoFilterRandomFromFavNoHistory(this, addSize);
			} else if (func == Constants.STORE_FUNC_VAL_FLP) {
				c = DbTools.queryVocabNoFilterRandomFromFlpNoHistory(this, addSize, flipLimit/100f);
			}
		}
		fillStaple(c);
		endCursor();
	}
	
	/**
	 * Always resets the card to its front. In non-endless mode, an index at or past the staple end
	 * opens a dialog instead of a card.
	 */
	private void showCard(final int index) {
		isFrontFacing = true;
		if (currentStaple != null) {
			if (!isEndless && index >= currentStaple.size()) {
            	int dlg = DLG_NOMORE;
            	// Lists other than the normal one get the NOTNORM dialog; on func 3 it becomes the
            	// quit-only FLP dialog when no flipped cards fall under the limit.
            	if (func != Constants.STORE_FUNC_VAL_NORM) {
            		dlg = DLG_NOMORE_NOTNORM;
            		if (func == Constants.STORE_FUNC_VAL_FLP) {
            			int size = (int)DbTools.FlippedCards.count(this, flipLimit/100f, type);
            			if (size == 0) dlg = DLG_NOMORE_FLP;
            		}
            		showDialog(dlg);
            	} else {
                	// The normal list finishes once the index reaches deckSize, or when the staple
                	// is smaller than the stored card count and count plus index reaches it.
                	// Example: deckSize 50, staple of 6, 45 stored, index 6 gives 6<45 and 51>=50,
                	// so FINISH.
                	if (index >= deckSize) {
                		dlg = DLG_FINISH;
                	} else if (func == Constants.STORE_FUNC_VAL_NORM) {
                		int cnt = (int)DbTools.FlashCards.count(this, type);
                		if (currentStaple.size() < cnt && cnt+index >= deckSize) {
                			dlg = DLG_FINISH;
                		}
                	}
                	showDialog(dlg);
            	}
			} else {
				// The front shows only the literal; the back scroll stays hidden until a flip.
				Word word = currentStaple.get(index);
				TextView literalTextView = (TextView)findViewById(R.id.flashcard_literal);
				literalTextView.setText(word.getValue());
				literalTextView.setVisibility(View.VISIBLE);
				
				LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				findViewById(R.id.flashcard_listscroll).setVisibility(View.INVISIBLE);
				LinearLayout layoutKunReading = (LinearLayout)findViewById(R.id.flashcard_list_kunreading);
				LinearLayout layoutOnReading = (LinearLayout)findViewById(R.id.flashcard_list_onreading);
				LinearLayout layoutMeaning = (LinearLayout)findViewById(R.id.flashcard_list_meaning);
				
				// Views are reused between cards, so every section is made visible again and its
				// previous rows removed before the current word's data is added.
				layoutKunReading.setVisibility(View.VISIBLE);
				layoutOnReading.setVisibility(View.VISIBLE);
				layoutMeaning.setVisibility(View.VISIBLE);
				findViewById(R.id.flashcard_list_kunreadingheader).setVisibility(View.VISIBLE);
				findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.VISIBLE);
				findViewById(R.id.flashcard_list_meaningsheader).setVisibility(View.VISIBLE);
				
				layoutKunReading.removeAllViews();
				layoutOnReading.removeAllViews();
				layoutMeaning.removeAllViews();
				
				// info is a bit mask: bit 1 adds readings, bit 2 meanings, and the default 3 adds
				// both.
				if ((info & 1) > 0) {
					if (type == Constants.STORE_TYPE_VAL_KANJI) {
						// For kanji, pronunciations of type 3 go under the kun header and type 4
						// under the on header; other types are dropped, and an empty section is
						// hidden with its header.
						for (Pronunciation r : word.getPronunciations()) {
							TextView t = (TextView)li.inflate(R.layout.flashcard_text, null);
							t.setText(r.getValue());
							if (r.getType() == 3) {
								layoutKunReading.addView(t);
							} else if (r.getType() == 4) {
								layoutOnReading.addView(t);
							}
						}
						
						if (layoutKunReading.getChildCount() == 0) {
							layoutKunReading.setVisibility(View.GONE);
							findViewById(R.id.flashcard_list_kunreadingheader).setVisibility(View.GONE);
						}
						if (layoutOnReading.getChildCount() == 0) {
							layoutOnReading.setVisibility(View.GONE);
							findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.GONE);
						}
					} else {
						// Vocabulary has one reading list: the on section is hidden, the kun
						// header is relabelled, and every pronunciation is listed there.
						layoutOnReading.setVisibility(View.GONE);
						findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.GONE);
						((TextView)findViewById(R.id.flashcard_list_kunreadingheader)).setText(R.string.flashcard_reading);
						for (Pronunciation r : word.getPronunciations()) {
							TextView t = (TextView)li.inflate(R.layout.flashcard_text, null);
							t.setText(r.getValue());
							layoutKunReading.addView(t);
						}
					}
				}
				if ((info & 2) > 0) {
					for (Definition g : word.getDefinitions()) {
						TextView t = (TextView)li.inflate(R.layout.flashcard_text, null);
						t.setText(g.getValue());
						layoutMeaning.addView(t);
					}
				}
				
				//Hide the irrelevant info rows
				if (Constants.STORE_INFO_VAL_READ == info) {
					layoutMeaning.setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_meaningsheader).setVisibility(View.GONE);
				} else if (Constants.STORE_INFO_VAL_MEAN == info) {
					layoutKunReading.setVisibility(View.GONE);
					layoutOnReading.setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_kunreadingheader).setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.GONE);
				}
			}
		} 
	}
	
	/**
	 * Shared by the flip button, the literal and the back view, so tapping either face turns the
	 * card.
	 */
	private View.OnClickListener onFlipClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			flipCard();
		}
	};
	
	/**
	 * Flipping to the back marks the card true, and flipping back never clears the mark, so
	 * storeState records any card shown at least once from behind. It relies on flipped having
	 * been built for the current staple.
	 */
	private void flipCard() {
		if (filling) return;
		if (isFrontFacing) {
			flipped.set(currentIndex, true);			
			((TextView)findViewById(R.id.flashcard_literal)).setVisibility(View.INVISIBLE);
			((ScrollView)findViewById(R.id.flashcard_listscroll)).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.flashcard_literal)).setVisibility(View.VISIBLE);
			((ScrollView)findViewById(R.id.flashcard_listscroll)).setVisibility(View.INVISIBLE);
		}
		isFrontFacing=!isFrontFacing;
	}
	
	private void initUI() {
		findViewById(R.id.flashcard_previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In endless mode previous/next step through stored staples; otherwise previous
				// stops at index 0. Nothing moves while a filler is filling.
				if (filling) return;
				if (isEndless) refillStapleOnEndless(false);
				else if (currentIndex>0) showCard(--currentIndex);
			}
		});
		findViewById(R.id.flashcard_flip).setOnClickListener(onFlipClickListener);
		findViewById(R.id.flashcard_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (filling) return;
				if (isEndless) refillStapleOnEndless(true);
				else {
					// A card left without flipping is recorded as false, and next may step to
					// index == size, which showCard turns into the end dialog.
					if (flipped.get(currentIndex) == null) flipped.set(currentIndex, false);
					showCard(++currentIndex);
				}
			}
		});
		findViewById(R.id.flashcard_literal).setOnClickListener(onFlipClickListener);
		findViewById(R.id.flashcard_back).setOnClickListener(onFlipClickListener);
		
		final GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(this);
		// The stroke is not drawn; recognition happens in onGesturePerformed.
		gestures.setGestureVisible(false);
	}
	
	/**
	 * On the normal list, each call saves the whole staple under a new staple number, one above
	 * the highest stored for the type. Every card covered by flipped then gets its flip result
	 * updated, or added if absent, with null counting as not flipped.
	 */
	private void storeState() {
		if (func == Constants.STORE_FUNC_VAL_NORM) {
			int maxStaple = DbTools.FlashCards.getMaxStapleNumber(this, type);
			int nextStaple = maxStaple+1;
			DbTools.FlashCards.addEntries(this, type, nextStaple, currentStaple);
		}
		for (int i = 0; i<flipped.size(); i++) {
			Word w = currentStaple.get(i);
			Boolean isFlipped = flipped.get(i);
			boolean bFlipped = isFlipped != null && isFlipped;
			if (DbTools.FlippedCards.hasEntry(this, w.getId(), type)) {
				DbTools.FlippedCards.cardViewed(this, w.getId(), type, bFlipped);
			} else {
				DbTools.FlippedCards.addEntry(this, w.getId(), type, bFlipped);
			}
		}
	}
	
	/**
	 * Closes and unmanages the fill cursor if present; c is always null afterwards, which
	 * fillStaple relies on for funcs with no query.
	 */
	private void endCursor() {
		if (c != null) {
			c.close();
			stopManagingCursor(c);
		}
		c = null;
	}
	
	/**
	 * Caps the increase so stored cards plus new ones do not pass deckSize, e.g. deckSize 50, 47
	 * stored, 6 requested gives 3 and a toast. Then the set size is raised and a filler thread
	 * appends that many words.
	 */
	private void updateStapleFilling(Integer addSize) {
		final int cnt = (int)DbTools.FlashCards.count(this, type);
		
		if (addSize+cnt > deckSize) {
			addSize = deckSize-cnt;
			String s = getResources().getString(R.string.jpractice_flashcards_last_increase, addSize);
    		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
		
		updateSetSize(setSize + addSize);
		new StapleFiller(addSize).start();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
	        case DLG_NOMORE:
	        case DLG_NOMORE_NOTNORM:
	        	dialog = new AlertDialog.Builder(this)
	        		.setTitle(R.string.flashcard_ranout)
	        		.setItems(
	        			(id == DLG_NOMORE) ? R.array.flashcard_impr_nomore2 : R.array.flashcard_impr_nomore
	        			,
	        			new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                    switch (item) {
				                    // Replays the same words: saves state, reshuffles and restarts
				                    // at the first card.
				                    case 0:
				                    	storeState();
				                    	currentIndex = 0;
				                    	Collections.shuffle(currentStaple);
				                    	initFlippedCards();
				                    	showCard(currentIndex);
			                    		dialog.dismiss();
			                    		break;
				                    // Saves state and drops the staple so the filler queries a
				                    // fresh one; the normal list also resets the stored set size
				                    // to stapleSize.
				                    case 1:
				                    	dialog.dismiss();
				                    	storeState();
				                    	currentIndex = -1;
				                    	currentStaple = null;
				                    	if (id == DLG_NOMORE) {
				                    		updateSetSize(stapleSize);
				                    		new StapleFiller(true).start();
				                    	} else {
				                    		new StapleFiller(true).start();
				                    	}
				                    	break;
				                    case 2:
				                    	//On the Normal list, this option is for setting the 'add more' by an additional 3
				                    	//On the other lists, this option is for quitting
				                    	dialog.dismiss();
				                    	storeState();
				                    	if (id == DLG_NOMORE) {
				                    		currentIndex = 0;
				                    		// updateStapleFilling may lower this amount to stay
				                    		// within deckSize.
				                    		updateStapleFilling(3);
				                    	} else {
				                    		Intent intent = new Intent(FlashcardActivity.this, MainMenu.class);
				                			startActivity(intent);
				                			finish();
				                    	}
				                    	break;
				                    case 3:
				                    	//On the Normal list, this option is for setting the 'add more' by an additional 6		
				                    	if (id == DLG_NOMORE) {
				                    		dialog.dismiss();
				                    		storeState();
				                    		currentIndex = 0;
				                    		updateStapleFilling(6);
				                    	}
				                    	break;
				                    case 4:
				                    	//On the Normal list, this option is for setting the 'add more' by an additional 10		
				                    	if (id == DLG_NOMORE) {
				                    		dialog.dismiss();
				                    		storeState();
				                    		currentIndex = 0;
				                    		updateStapleFilling(10);
				                    	}
				                    	break;
				                    case 5:
				                    	//On the Normal list, this option is for quitting		
				                    	if (id == DLG_NOMORE) {
				                    		dialog.dismiss();
				                    		storeState();
				                    		Intent intent = new Intent(FlashcardActivity.this, MainMenu.class);
				            				startActivity(intent);
				            				finish();
				                    	}
				                		break;
			                    }
			                }
			            
			            }
	        		).setCancelable(false).create();
	        	break;
	        case DLG_FINISH:
	        	// Shown when the deck size is reached: item 0 replays the shuffled staple and item
	        	// 1 saves and quits.
	        	dialog = new AlertDialog.Builder(this)
        		.setTitle(R.string.jpractice_flashcards_finish_title)
        		.setItems(R.array.flashcard_impr_end,
        			new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int item) {
		                    switch (item) {
			                    case 0:
			                    	storeState();
			                    	currentIndex = 0;
			                    	Collections.shuffle(currentStaple);
			                    	initFlippedCards();
			                    	showCard(currentIndex);
		                    		dialog.dismiss();
		                    		break;
			                    case 1:	
			                    	dialog.dismiss();
			                    	storeState();
			                    	Intent intent = new Intent(FlashcardActivity.this, MainMenu.class);
			            			startActivity(intent);
			            			finish();
			                		break;
		                    }
		                }
		            
		            }
        		).setCancelable(false).create();	
	        	break;
	        case DLG_NOMORE_FLP:
	        	// Only offers quitting, since func 3 has no flipped cards left under the limit.
	        	dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.jpractice_flashcards_finish_title)
    			.setMessage(R.string.jpractice_flashcards_finish_text)
    			.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			                dialog.dismiss();
    		                	Intent intent = new Intent(FlashcardActivity.this, MainMenu.class);
    		        			startActivity(intent);
    		        			finish();
    			           }
    			 }).setCancelable(false).create();
	        	break;
	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
	
	//Menu items
	private static final int MENU_MAIN = 1;
	private static final int MENU_FAV = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,MENU_MAIN,0,R.string.flashcard_stop);
		// The favourites item is added only off the favourites list; onPrepareOptionsMenu uses the
		// same test before reading getItem(1).
		if (func != Constants.STORE_FUNC_VAL_FAV) {
			menu.add(0,MENU_FAV,0,R.string.flashcard_addtofavourites);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (filling) return false;
		if (func != Constants.STORE_FUNC_VAL_FAV) {
			MenuItem item = menu.getItem(1);
			// The title reflects whether the current card is already a favourite.
			if (DictionaryUtils.Favourites.hasEntry(this, currentStaple.get(currentIndex).getId(), type)) {
				item.setTitle(R.string.flashcard_removetofavourites);
			} else {
				item.setTitle(R.string.flashcard_addtofavourites);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MAIN:
			endCursor();
			final Intent intent = new Intent(this, MainMenu.class);
			startActivity(intent);
			finish();
			break;
		case MENU_FAV:
			if (func != Constants.STORE_FUNC_VAL_FAV) {
	    		// Toggles the current card's favourite state; adding also stores its literal.
	    		final boolean has = DictionaryUtils.Favourites.hasEntry(this, currentStaple.get(currentIndex).getId(), type); 
	    		if (has) {
	    			DictionaryUtils.Favourites.deleteEntry(this, currentStaple.get(currentIndex).getId(), type);
	    		} else {
	    			DictionaryUtils.Favourites.addEntry(
	    				this, currentStaple.get(currentIndex).getId(), type, currentStaple.get(currentIndex).getValue()
	    			);
	    		}
	    	}
			break;
		}
		return true;
	}
	
	/**
	 * Kanji are looked up by _id in entries and vocabulary by _id in words, the rel_id stored for
	 * both; null is returned when no row matches.
	 */
	private Word getWordFromDb(long wid) {
		Word word = null;
		Cursor c;
		if (type == Constants.STORE_TYPE_VAL_KANJI) {
			c = kanjidict.getDatabase().rawQuery(
				"SELECT _id, literal, grade, stroke_count, freq, jlpt FROM entries WHERE _id = ?", 
				new String[]{""+wid}
			);
			if (c.moveToNext()) word = kanjidict.getKanji(c.getLong(0), true);
		} else {
			c = dict.getDatabase().rawQuery(
				"SELECT _id, entry_id, value, \"primary\" FROM words WHERE _id = ?", 
				new String[]{""+wid}
			);
			if (c.moveToNext()) word = dict.getWord(c.getLong(0), true);
		}
		c.close();
		return word;
	}
	
	/**
	 * The id a card is stored under: the kanji _id or the words._id.
	 */
	private long getEntryId(final Word w) {
		return w.getId();
	}
	
	/**
	 * Endless mode keeps one word in the staple. Next finds its stored staple number and loads the
	 * word stored under the following number. A word that was never stored is saved first and a
	 * new word is fetched, and a missing following staple also triggers a fresh fetch.
	 */
	private void refillStapleOnEndless(final boolean next) {
		if (next) {
			final Word w = currentStaple.get(0);
			
			if (!DbTools.FlashCards.hasEntry(this, w.getId(), type)) {
				storeState();
				currentIndex = -1;
				currentStaple = null;
				endCursor();
				new StapleFiller(true).start();
			} else {
				final int csn = DbTools.FlashCards.getStapleNumber(this, w.getId(), type);
				if (csn >= 0) {
					final int nsn = csn+1;
					// Column 1 of the entry row is read as the word id for getWordFromDb.
					Cursor c = DbTools.FlashCards.getEntries(this, "type = "+type+" AND staple = "+nsn, new String[0], null);
					if (!c.moveToNext()) {
						currentIndex = -1;
						currentStaple = null;
						endCursor();
						new StapleFiller(true).start();
					} else {
						final long rid = c.getLong(1);
						final Word wNext = getWordFromDb(rid);
						currentStaple.clear();
						currentStaple.add(wNext);
						currentIndex = 0;
						endCursor();
						initFlippedCards();
						handler.sendEmptyMessage(MSG_SHOW_CARD);
					}
				}
			}
		} else {
			// Going back looks the card up by getEntryId, storing it first if it has no entry;
			// only staple numbers above 0 have a predecessor, otherwise the card stays.
			final Word w = currentStaple.get(0);
			final long refId = getEntryId(w);
			if (!DbTools.FlashCards.hasEntry(this, refId, type)) {
				storeState();
			}
			
			final int csn = DbTools.FlashCards.getStapleNumber(this, refId, type);
			if (csn > 0) {
				Cursor c = DbTools.FlashCards.getEntries(this, "type = "+type, new String[0], null);
				final int nsn = csn-1;
				c = DbTools.FlashCards.getEntries(this, "type = "+type+" AND staple = "+nsn, new String[0], null);
				if (c.moveToNext()) {
					final Word wPrev = getWordFromDb(c.getLong(1));
					currentStaple.clear();
					currentStaple.add(wPrev);
					currentIndex = 0;
					endCursor();
					initFlippedCards();
					handler.sendEmptyMessage(MSG_SHOW_CARD);
				}
			}
		}
	}

	@Override
	public void onGesturePerformed(GestureOverlayView view, Gesture gesture) {
		if (gLibrary != null && !filling) {
	        final ArrayList<Prediction> predictions = gLibrary.recognize(gesture);
	        if (predictions.size() > 0) {
	            final Prediction prediction = predictions.get(0);
	            if (prediction.score > 1.0) {
	            	if (prediction.name.equals("next")) {
	            		if (isEndless) refillStapleOnEndless(true);
	        			else {
	        				if (flipped.get(currentIndex) == null) flipped.set(currentIndex, false);
	            			showCard(++currentIndex);
	            		}
	            	} else if (prediction.name.equals("previous")) {
	            		if (isEndless) refillStapleOnEndless(false);
	            		else if (currentIndex>0) showCard(--currentIndex);
	            	}
	            }
	        }
		}
	}
	
	/**
	 * Runs the fill off the UI thread, then posts MSG_SHOW_CARD so the card is drawn by the
	 * handler. The boolean constructor decides whether to query; the Integer constructor keeps
	 * refill true and adds that many words.
	 */
	private class StapleFiller extends Thread {
		private boolean refill = true;
		private Integer addSize = null;
		private StapleFiller(boolean refill) {
			this.refill = refill;
			filling = true;
		}
		private StapleFiller(Integer i) {
			addSize = i;
			filling = true;
		}
		

		/**
		 * A null addSize falls back to stapleSize.
		 */
		private void fillStapleWrapper() {
			if (addSize == null) {
				fillStaple();
			} else {
				fillStaple(addSize);
			}
		}
		
		@Override
		public void run() {
            final Bundle bundle = getIntent().getExtras();
            
            final long[] longIds;
            if (bundle == null) {
            	longIds = null;
            } else {
            	longIds = bundle.getLongArray(PARAM_STAPLE);
            }
            
            // Without extras the index is -1, meaning start fresh: fill if asked, shuffle and
            // begin at 0. Bundle.getInt returns 0 for a missing key, so extras without a saved
            // index resume at 0 unshuffled.
            currentIndex = (bundle == null) ? -1 : bundle.getInt(PARAM_CURR_IDX);
            // A saved staple is taken once; later refills and additions query new words.
            getIntent().removeExtra(PARAM_STAPLE);
            getIntent().removeExtra(PARAM_CURR_IDX);
            if (currentIndex < 0) {
            	if (refill) fillStapleWrapper();
            	Collections.shuffle(currentStaple);
            	currentIndex = 0;
            } else if (refill) {
            	// When resuming, a saved id array replaces the staple; otherwise the normal query
            	// fills it.
            	if (longIds != null && longIds.length > 0) fillStaple(longIds);
            	else fillStapleWrapper();
            }
            // flipped is rebuilt only after the staple is final, so both lists have the same size.
            initFlippedCards();
		   	handler.sendEmptyMessage(MSG_SHOW_CARD);
		}
	}

	/**
	 * Parallel to currentStaple; see initFlippedCards for what each value means.
	 */
	private ArrayList<Boolean> flipped = null;
	private ArrayList<Word> currentStaple= null;
	/**
	 * Position in currentStaple; after next it may equal the size, which showCard turns into the
	 * end dialog.
	 */
	private int currentIndex;
	/**
	 * True from a StapleFiller's creation until its card is shown; cards, buttons and the menu
	 * ignore input meanwhile, as the filler is changing the staple.
	 */
	private volatile boolean filling = false;
	/**
	 * 1 selects kanji and anything else vocabulary; the value is also passed to DbTools and
	 * Favourites as the type key.
	 */
	private int type;
	private int info;
	private int stapleSize;
	private int setSize;
	private int ordering;
	private int filter;
	private int func;
	/**
	 * Cursor of the latest fillStaple query, only ever set there and released by endCursor.
	 */
	private Cursor c = null;
	private DictionaryUtils.KanjiDict2 kanjidict;
	private DictionaryUtils.Dictionary dict;
	/**
	 * fillStapleReviewCards adds review cards only when this is 2.
	 */
	private int method = -1;
	
	/**
	 * Created when the activity is constructed, so showCard runs on that thread's looper even when
	 * StapleFiller posts from a background thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SHOW_CARD:
				filling = false;
				showCard(currentIndex);
				break;
			}
		}
	};
	private static final int MSG_SHOW_CARD = 1;
}
