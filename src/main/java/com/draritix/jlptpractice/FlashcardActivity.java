/*
 * Runs a flashcard drill over kanji, vocabulary or favourites, with the setup driven by a chain of
 * dialogs: mode, back display, then a JLPT filter for kanji. createCard fills the shared words
 * list lazily, one card per call. It reads from a database cursor for a fresh set, or from ids
 * restored from preferences when a saved set is continued. showCard renders the word at
 * currentIndex with its back side hidden, and flipCard toggles which side is visible. Navigation
 * comes from buttons or recognized gestures, and options-menu items reset the session or toggle
 * the current card's favourite status.
 */
package com.draritix.jlptpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.draritix.dictionary.Definition;
import com.draritix.dictionary.Pronunciation;
import com.draritix.dictionary.Word;

import java.util.ArrayList;

/**
 * Implements the gesture listener itself so initUI can register the activity on the overlay view.
 */
public class FlashcardActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener{
	/**
	 * OnCreate Dialog menu options
	 */
	@SuppressWarnings("unused")
	private static final int
		DIALOG_CHOOSE_MODE=1,
		DIALOG_CHOOSE_FRONT=2,
		DIALOG_CHOOSE_BACK=3,
		DIALOG_NOMORE=4,
		DIALOG_CHOOSE_FILTER=5,
		DIALOG_CONTINUESET=6;
	
	/**
	 * Filter options
	 */
	@SuppressWarnings("unused")
	private static final int
		FILTER_NONE=0,
		FILTER_JLPT1=1,
		FILTER_JLPT2=2,
		FILTER_JLPT3=3,
		FILTER_JLPT4=4;
	
	/**
	 * Flashcard modes
	 */
	private static final int MODE_NONE=0,MODE_KANJI=1,MODE_VOCABULARY=2,MODE_FAVOURITES=3;
	
	/**
	 * Display options for each modes. Assigned to below variables when user selects them.
	 */
	private static final int MODE_DISPLAY_LITERAL=3,MODE_DISPLAY_READING=4,MODE_DISPLAY_MEANING=5,MODE_DISPLAY_NONE=6,MODE_DISPLAY_ALL=7;
	
	/**
	 * Stores the mode once user has selected it
	 */
	private int mode=MODE_NONE,
	/**
	 * Stores how to display the front of the flashcard once user has selected it
	 */
	modeFrontDisplay=MODE_DISPLAY_NONE,
	/**
	 * Stores how to display the back of the flashcard once user has selected it
	 */
	modeBackDisplay=MODE_DISPLAY_NONE,
	/**
	 * currently set filter.
	 */
	filter=FILTER_NONE;
	
	/**
	 * Source of fresh cards; each createCard call advances it one row, and it is closed and nulled
	 * when the session is reset.
	 */
	private Cursor c=null;
	/**
	 * Cards built so far, in display order; indices 0..size-1 are valid for currentIndex.
	 */
	private ArrayList<Word> words=null;
	/**
	 * Favourite item type per card, looked up with the same index as words so that favourites mode
	 * can tell kanji from dictionary entries.
	 */
	private ArrayList<Integer> favouriteTypes=null;
	/**
	 * Ids of a restored saved set; when non-null and c is null, createCard loads
	 * ids.get(words.size()) next.
	 */
	private ArrayList<Long> ids=null;
	/**
	 * True while the literal is showing; showCard resets it and flipCard toggles it.
	 */
	private boolean isFrontFacing;
	/**
	 * Index into words of the card on screen.
	 */
	private int currentIndex;
	/**
	 * Null when the raw gesture resource fails to load, which turns off gesture navigation.
	 */
	private GestureLibrary gLibrary;
	private DictionaryUtils.KanjiDict2 kanjidict;
	private DictionaryUtils.Dictionary dict;
	
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// A failed load leaves gLibrary null, and onGesturePerformed then ignores every gesture.
		gLibrary=GestureLibraries.fromRawResource(this, R.raw.flashcard_gestures);
		if(!gLibrary.load()){
			gLibrary=null;
			Log.e("JLPTPractice","Gestures failed to load. Disabling...");
		}
		// On a fresh instance mode still holds its field default, so the user either resumes the
		// saved set or chooses a mode; the layout is set only later, once a set has been built.
		if(mode==MODE_NONE){
			if(getPreferences(MODE_PRIVATE).contains("currentMode")){
				showDialog(DIALOG_CONTINUESET);
			}else{
				showDialog(DIALOG_CHOOSE_MODE);
			}
		}else{
			setContentView(R.layout.flashcard);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(true);
		// Starts the analytics session for this screen; onStop ends it, so the two calls stay
		// paired over the visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("flashcardactivity");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Renders the word at index with the front facing: the literal is visible and the scroll of
	 * readings and meanings is hidden until a flip. The back lists are cleared and refilled on
	 * every call. An index at or beyond words.size(), or a null words, returns after only
	 * resetting isFrontFacing, so the views keep the previous card.
	 */
	private void showCard(int index){
		isFrontFacing=true;
		if(words==null || words.size()<=index){
			return;
		}
		Word word=words.get(index);
		TextView literal=(TextView) findViewById(R.id.flashcard_literal);
		literal.setText(word.getValue());
		literal.setVisibility(View.VISIBLE);
		
		LayoutInflater li=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findViewById(R.id.flashcard_listscroll).setVisibility(View.INVISIBLE);
		LinearLayout layoutKunReading=(LinearLayout) findViewById(R.id.flashcard_list_kunreading);
		LinearLayout layoutOnReading=(LinearLayout) findViewById(R.id.flashcard_list_onreading);
		LinearLayout layoutMeaning=(LinearLayout) findViewById(R.id.flashcard_list_meaning);
		
		layoutKunReading.setVisibility(View.VISIBLE);
		layoutOnReading.setVisibility(View.VISIBLE);
		layoutMeaning.setVisibility(View.VISIBLE);
		findViewById(R.id.flashcard_list_kunreadingheader).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.flashcard_list_kunreadingheader)).setText(R.string.dictionary_entry_kunreading);
		findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.VISIBLE);
		findViewById(R.id.flashcard_list_meaningsheader).setVisibility(View.VISIBLE);
		
		layoutKunReading.removeAllViews();
		layoutOnReading.removeAllViews();
		layoutMeaning.removeAllViews();
		// In favourites mode each card may be kanji or vocabulary, so the per-card type picks the
		// layout; for example, a TYPE_KANJI entry is drawn as in kanji mode.
		int nowmode=mode;
		if(mode==MODE_FAVOURITES){
			nowmode=favouriteTypes.get(index)==DictionaryUtils.Favourites.TYPE_KANJI?MODE_KANJI:MODE_VOCABULARY;
		}
		// Reading-only back: the meaning section is hidden, and for kanji the readings are split
		// into kun and on lists.
		if(this.modeBackDisplay==MODE_DISPLAY_READING){
			layoutMeaning.setVisibility(View.GONE);
			findViewById(R.id.flashcard_list_meaningsheader).setVisibility(View.GONE);
			if(nowmode==MODE_KANJI){//Kun/On?
				TextView t;
				// Pronunciation type 3 goes to the kun list and type 4 to the on list; any other
				// type is dropped, so a list can end up empty and is then hidden with its header.
				for(Pronunciation r:word.getPronunciations()){
					t=(TextView) li.inflate(R.layout.flashcard_text, null);
					t.setText(r.getValue());
					if(r.getType()==3){
						layoutKunReading.addView(t);
					}else if(r.getType()==4){
						layoutOnReading.addView(t);
					}
				}
				if(layoutKunReading.getChildCount()==0){
					layoutKunReading.setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_kunreadingheader).setVisibility(View.GONE);
				}
				if(layoutOnReading.getChildCount()==0){
					layoutOnReading.setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.GONE);
				}
			}else if(nowmode==MODE_VOCABULARY){//Just reading
				// Vocabulary has one reading list, so the kun list is reused under a plain reading
				// header and the on section is hidden.
				layoutOnReading.setVisibility(View.GONE);
				findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.GONE);
				((TextView) findViewById(R.id.flashcard_list_kunreadingheader)).setText(R.string.flashcard_reading);
				TextView t;
				for(Pronunciation r:word.getPronunciations()){
					t=(TextView) li.inflate(R.layout.flashcard_text, null);
					t.setText(r.getValue());
					layoutKunReading.addView(t);
				}
			}
		}else if(this.modeBackDisplay==MODE_DISPLAY_MEANING){
			layoutKunReading.setVisibility(View.GONE);
			layoutOnReading.setVisibility(View.GONE);
			findViewById(R.id.flashcard_list_kunreadingheader).setVisibility(View.GONE);
			findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.GONE);
			TextView t;
			for(Definition g:word.getDefinitions()){
				t=(TextView) li.inflate(R.layout.flashcard_text, null);
				t.setText(g.getValue());
				layoutMeaning.addView(t);
			}
		}else if(this.modeBackDisplay==MODE_DISPLAY_ALL){
			if(nowmode==MODE_KANJI){
				TextView t;
				for(Pronunciation r:word.getPronunciations()){
					t=(TextView) li.inflate(R.layout.flashcard_text, null);
					t.setText(r.getValue());
					if(r.getType()==3){
						layoutKunReading.addView(t);
					}else if(r.getType()==4){
						layoutOnReading.addView(t);
					}
				}
				if(layoutKunReading.getChildCount()==0){
					layoutKunReading.setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_kunreadingheader).setVisibility(View.GONE);
				}
				if(layoutOnReading.getChildCount()==0){
					layoutOnReading.setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.GONE);
				}
				for(Definition g:word.getDefinitions()){
					t=(TextView) li.inflate(R.layout.flashcard_text, null);
					t.setText(g.getValue());
					layoutMeaning.addView(t);
				}
			}else if(nowmode==MODE_VOCABULARY){
				layoutOnReading.setVisibility(View.GONE);
				findViewById(R.id.flashcard_list_onreadingheader).setVisibility(View.GONE);
				((TextView) findViewById(R.id.flashcard_list_kunreadingheader)).setText(R.string.flashcard_reading);
				TextView t;
				for(Pronunciation r:word.getPronunciations()){
					t=(TextView) li.inflate(R.layout.flashcard_text, null);
					t.setText(r.getValue());
					layoutKunReading.addView(t);
				}
				if(layoutKunReading.getChildCount()==0){
					layoutKunReading.setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_kunreadingheader).setVisibility(View.GONE);
				}
				for(Definition g:word.getDefinitions()){
					t=(TextView) li.inflate(R.layout.flashcard_text, null);
					t.setText(g.getValue());
					layoutMeaning.addView(t);
				}
				if(layoutMeaning.getChildCount()==0){
					layoutMeaning.setVisibility(View.GONE);
					findViewById(R.id.flashcard_list_meaningsheader).setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Swaps visibility between the literal and the back scroll; the literal and back views are
	 * wired to call this too, so tapping the card flips it.
	 */
	private void flipCard(){
		if(isFrontFacing){
			((TextView) findViewById(R.id.flashcard_literal)).setVisibility(View.INVISIBLE);
			((ScrollView)findViewById(R.id.flashcard_listscroll)).setVisibility(View.VISIBLE);
		}else{
			((TextView) findViewById(R.id.flashcard_literal)).setVisibility(View.VISIBLE);
			((ScrollView)findViewById(R.id.flashcard_listscroll)).setVisibility(View.INVISIBLE);
		}
		isFrontFacing=!isFrontFacing;
	}
	/**
	 * Adds at most one word to words per call, and shows the no-more dialog when nothing is left
	 * to add. The first call also sets up the source: either a random cursor of up to ten rows, or
	 * dictionary helpers for a restored id list. Later calls just pull the next row or id.
	 */
	private void createCard(){//Creates words array
		// No source yet, so this is a fresh set. The cursor is built only when the front display
		// is the literal, which the mode dialog always sets.
		if(ids==null && c==null){
			currentIndex=0;
			switch(modeFrontDisplay){
			case MODE_DISPLAY_LITERAL:
				//Fresh creation. Need a cursor
				if(mode==MODE_KANJI){
					kanjidict=new DictionaryUtils.KanjiDict2(this);
					if(filter==FILTER_NONE){
						c=kanjidict.getAllKanji("RANDOM() LIMIT 10");
					}else{
						// The filter number is put straight into the jlpt condition; for example,
						// choosing the second filter item sets filter to 4 and selects rows with
						// jlpt = 4.
						c=kanjidict.getDatabase().rawQuery("SELECT _id, literal, grade, stroke_count, freq, jlpt FROM entries WHERE jlpt = "+filter+" ORDER BY RANDOM() LIMIT 10", new String[]{});
					}
					// The drawn ids are joined with commas, for example "12,7,40", and saved with
					// the mode and displays, so that the continue dialog can rebuild this exact
					// set later.
					if(c.moveToFirst()){
						StringBuilder sb=new StringBuilder();
						do{
							if(sb.length()>0)sb.append(",");
							sb.append(Long.toString(c.getLong(0)));
						}while(c.moveToNext());
						getPreferences(MODE_PRIVATE).edit()
							.putInt("currentMode", mode)
							.putInt("currentFrontDisplay", modeFrontDisplay)
							.putInt("currentBackDisplay", modeBackDisplay)
							.putString("currentSet",sb.toString())
							.commit();
						// Rewinds before the first row because the id scan left the cursor at the
						// end, and the moveToNext below must land on the first row.
						c.moveToPosition(-1);
					}
				}else if(mode==MODE_VOCABULARY){
					dict=new DictionaryUtils.Dictionary(this);
					c=dict.getAllWords("RANDOM() LIMIT 10");
					if(c.moveToFirst()){
						StringBuilder sb=new StringBuilder();
						do{
							if(sb.length()>0)sb.append(",");
							sb.append(Long.toString(c.getLong(0)));
						}while(c.moveToNext());
						getPreferences(MODE_PRIVATE).edit()
							.putInt("currentMode", mode)
							.putInt("currentFrontDisplay", modeFrontDisplay)
							.putInt("currentBackDisplay", modeBackDisplay)
							.putString("currentSet",sb.toString())
							.commit();
						c.moveToPosition(-1);
					}
				}else if(mode==MODE_FAVOURITES){
					// Favourites are drawn in random order with no limit and are not saved as a
					// set; both dictionaries are opened because rows may be of either type.
					c=DictionaryUtils.Favourites.getEntries(this, null, null, "RANDOM()");
					kanjidict=new DictionaryUtils.KanjiDict2(this);
					dict=new DictionaryUtils.Dictionary(this);
				}
			}
			// Ties the cursor to the activity lifecycle; the reset paths call stopManagingCursor
			// before dropping it.
			if(c!=null) startManagingCursor(c);
		}else if(ids!=null && kanjidict==null && dict==null){
			currentIndex=0;

			kanjidict=new DictionaryUtils.KanjiDict2(this);
			dict=new DictionaryUtils.Dictionary(this);
		}
		if(words==null){
			words=new ArrayList<Word>();
		}
		// Each call consumes one cursor row, so words grows in step with cursor position until
		// moveToNext returns false.
		if(c!=null && c.moveToNext()){
			if(mode==MODE_KANJI){
				Word entry=kanjidict.getKanji(c.getLong(0),true);
				words.add(entry);
			}else if(mode==MODE_VOCABULARY){
				// Vocabulary rows are looked up by words._id in column 0, the id the saved set
				// stores too.
				Word entry=dict.getWord(c.getLong(0),true);
				words.add(entry);
			}else if(mode==MODE_FAVOURITES){
				// Favourites rows carry the item id in column 1 and the item type in column 2; the
				// type chooses which dictionary resolves the id.
				if(favouriteTypes==null) favouriteTypes=new ArrayList<Integer>();
				int itemtype=c.getInt(2);
				Word entry=null;
				favouriteTypes.add(itemtype);
				switch(itemtype){
					case DictionaryUtils.Favourites.TYPE_KANJI:
						entry=kanjidict.getKanji(c.getLong(1),true);
						words.add(entry);
						break;
					case DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY:
						entry=dict.getWord(c.getLong(1),true);
						words.add(entry);
						break;
				}
			}
		}else if(c==null && ids!=null && ids.size()>words.size()){
			final long id=ids.get(words.size());
			Word w;
			if(mode==MODE_KANJI){
				w=kanjidict.getKanji(id, true);
				words.add(w);
			}else if(mode==MODE_VOCABULARY){
				w=dict.getWord(id, true);
				words.add(w);
			}
		}else{
			showDialog(FlashcardActivity.DIALOG_NOMORE);
		}
	}
	/**
	 * Must run after setContentView(R.layout.flashcard), since every view it wires comes from that
	 * layout.
	 */
	private void initUI(){
		adView=(AdView) findViewById(R.id.adView);
		AdRequest are=(new com.google.android.gms.ads.AdRequest.Builder()).build();
		adView.loadAd(are);
		// The ad view is shown only after an ad loads, and hidden again when it closes or fails.
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded(){
				adView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAdClosed(){
				adView.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAdFailedToLoad(int error){
				adView.setVisibility(View.INVISIBLE);
			}
		});
		
		findViewById(R.id.flashcard_previous).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stays on the first card rather than going below index 0.
				if(currentIndex!=0){
					showCard(--currentIndex);
				}
			}
		});
		findViewById(R.id.flashcard_flip).setOnClickListener(onFlipClickListener);
		findViewById(R.id.flashcard_next).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Builds a new card only when the user steps past the last built one; for example,
				// with currentIndex 2 and three cards, createCard adds a fourth before
				// showCard(3).
				if(currentIndex+1>=words.size()){
					createCard();
				}
				showCard(++currentIndex);
			}
		});
		findViewById(R.id.flashcard_literal).setOnClickListener(onFlipClickListener);
		findViewById(R.id.flashcard_back).setOnClickListener(onFlipClickListener);
		// Gestures are recognized but not drawn on screen.
		GestureOverlayView g=(GestureOverlayView) findViewById(R.id.gestures);
		g.addOnGesturePerformedListener(this);
		g.setGestureVisible(false);
	}
	/**
	 * Shared by the flip button, the literal view and the back view, so all three flip the card.
	 */
	private View.OnClickListener onFlipClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			flipCard();
		}
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id){
			case DIALOG_CONTINUESET:
				dialog=new AlertDialog.Builder(this).setTitle(R.string.flashcard_continueset)
					.setItems(R.array.flashcard_continuechoices, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								// Continue restores mode and displays from preferences, with NONE
								// defaults for missing keys, then turns the saved comma list back
								// into ids.
								case 0:
									//Continue
									int currentMode;
									int currentFrontDisplay;
									int currentBackDisplay;
									SharedPreferences p=getPreferences(MODE_PRIVATE);
									currentMode=p.getInt("currentMode", MODE_NONE);
									currentFrontDisplay=p.getInt("currentFrontDisplay",MODE_DISPLAY_NONE);
									currentBackDisplay=p.getInt("currentBackDisplay", MODE_DISPLAY_NONE);
									mode=currentMode;
									modeFrontDisplay=currentFrontDisplay;
									modeBackDisplay=currentBackDisplay;
									// Each comma-separated part must parse as a long; the saved
									// string is written by createCard only when it contains at
									// least one id.
									String[] set=p.getString("currentSet", "").split(",");
									ids=new ArrayList<Long>();
									for(String id:set){
										long id2=Long.parseLong(id);
										ids.add(id2);
									}
									dialog.dismiss();
									// With ids set and c null, createCard opens the dictionaries
									// and loads the first saved id before the layout is shown.
									createCard();
									setContentView(R.layout.flashcard);
									initUI();
									showCard(currentIndex);
									break;
								// Clears all four saved keys so that the next start will not offer
								// to continue this set.
								case 1:
									//Start new
									SharedPreferences p2=getPreferences(MODE_PRIVATE);
									p2.edit().remove("currentMode").remove("currentFrontDisplay").remove("currentBackDisplay").remove("currentSet").commit();
									
									dialog.dismiss();
									showDialog(DIALOG_CHOOSE_MODE);
									break;
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							finish();
						}
					}).create();
				
				break;
			// Picking a mode fixes the front to the literal and goes straight to choosing the
			// back; cancelling leaves the activity.
			case DIALOG_CHOOSE_MODE:
				dialog=new AlertDialog.Builder(this).setTitle(R.string.flashcard_choosemode)
					.setItems(R.array.flashcard_modes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case 0:
									mode=MODE_KANJI;
									break;
								case 1:
									mode=MODE_VOCABULARY;
									break;
								case 2:
									mode=MODE_FAVOURITES;
									break;
							}
							// Front display is always the literal here, which is the only case in
							// which createCard builds a cursor.
							modeFrontDisplay=MODE_DISPLAY_LITERAL;
							showDialog(DIALOG_CHOOSE_BACK);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
				break;
			case DIALOG_CHOOSE_FRONT:
				dialog=(new AlertDialog.Builder(this)).setTitle(R.string.flashcard_choosefront)
					.setItems(R.array.flashcard_displays, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case 0://Literal
									modeFrontDisplay=MODE_DISPLAY_LITERAL;
									break;
								case 1://Reading
									modeFrontDisplay=MODE_DISPLAY_READING;
									break;
								case 2://Meaning
									modeFrontDisplay=MODE_DISPLAY_MEANING;
									break;
							}
							showDialog(DIALOG_CHOOSE_BACK);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							showDialog(DIALOG_CHOOSE_MODE);
						}
					}).create();
				break;
			// List positions map to all, reading and meaning, in that order; kanji goes on to
			// choose a JLPT filter, and other modes start at once.
			case DIALOG_CHOOSE_BACK:
				dialog=(new AlertDialog.Builder(this)).setTitle(R.string.flashcard_chooseback)
				.setItems(R.array.flashcard_displays, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case 0://All
								modeBackDisplay=MODE_DISPLAY_ALL;
								break;
							case 1://Reading
								modeBackDisplay=MODE_DISPLAY_READING;
								break;
							case 2://Meaning
								modeBackDisplay=MODE_DISPLAY_MEANING;
								break;
						}
						if(mode==FlashcardActivity.MODE_KANJI){
							showDialog(DIALOG_CHOOSE_FILTER);
						}else{
							//Start
							createCard();
							setContentView(R.layout.flashcard);
							initUI();
							showCard(currentIndex);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						showDialog(DIALOG_CHOOSE_MODE);
					}
				}).create();
				break;
			// Not cancelable, so the user must pick restart, new set or leave.
			case DIALOG_NOMORE:
				dialog=(new AlertDialog.Builder(this)).setTitle(R.string.flashcard_ranout)
					.setItems(R.array.flashcard_nomore, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case 0://Restart
									// Restart clears the built cards and rewinds the cursor or the
									// id list, so createCard rebuilds the same set from the start.
									if(c!=null){
										currentIndex=0;
										words=new ArrayList<Word>();
										c.moveToPosition(-1);
									}else if(ids!=null){
										currentIndex=0;
										words=new ArrayList<Word>();
									}
									createCard();
									showCard(currentIndex);
									dialog.dismiss();
									break;
								// Full reset, matching the stop-options menu item: saved keys
								// removed, state nulled and the cursor closed before choosing a
								// mode again.
								case 1://New set
									SharedPreferences p2=getPreferences(MODE_PRIVATE);
									p2.edit().remove("currentMode").remove("currentFrontDisplay").remove("currentBackDisplay").remove("currentSet").commit();
									currentIndex=0;
									words=null;
									favouriteTypes=null;
									ids=null;
									if(c!=null){
										c.close();
										stopManagingCursor(c);
									}
									c=null;
									mode=MODE_NONE;
									
									dialog.dismiss();
									showDialog(DIALOG_CHOOSE_MODE);
									break;
								case 2://Cancel
									dialog.dismiss(); 
									finish();
									break;
							}
						}
					}).setCancelable(false).create();
				break;
			// List positions map in reverse to JLPT levels: position 1 gives level 4, and position
			// 4 gives level 1; position 0 means no filter.
			case DIALOG_CHOOSE_FILTER:
				dialog=(new AlertDialog.Builder(this)).setTitle(R.string.flashcard_choosefilter)
						.setItems(R.array.flashcard_filters, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
									case 0:
										filter=FILTER_NONE;
										break;
									case 1:
										filter=FILTER_JLPT4;
										break;
									case 2:
										filter=FILTER_JLPT3;
										break;
									case 3:
										filter=FILTER_JLPT2;
										break;
									case 4:
										filter=FILTER_JLPT1;
										break;
								}
								// Starts the kanji session with the chosen filter, using the same
								// sequence as the back dialog.
								createCard();
								setContentView(R.layout.flashcard);
								initUI();
								showCard(currentIndex);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								showDialog(DIALOG_CHOOSE_MODE);
							}
						}).create();
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,0,0,R.string.flashcard_showoptions);
		menu.add(0,1,0,R.string.flashcard_stop);
		menu.add(0,2,0,R.string.flashcard_addtofavourites);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on words holding a card at currentIndex.
		MenuItem favourites=menu.getItem(2);
		
		//Change text of favourites button if the item is already in the favourites.
		int currentMode=this.mode;
		// The favourite type depends on the current card in favourites mode, as in showCard.
		if(mode==MODE_FAVOURITES){
			currentMode=favouriteTypes.get(currentIndex)==DictionaryUtils.Favourites.TYPE_KANJI?FlashcardActivity.MODE_KANJI:FlashcardActivity.MODE_VOCABULARY;
		}
		// Vocabulary cards are stored as dictionary entries and everything else as kanji, so the
		// title reads as add or remove to match.
		boolean alreadyInFavourites=DictionaryUtils.Favourites.hasEntry(this, words.get(currentIndex).getId(), currentMode==MODE_VOCABULARY?DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY:DictionaryUtils.Favourites.TYPE_KANJI);
		if(alreadyInFavourites){
			favourites.setTitle(R.string.flashcard_removetofavourites);
		}else{
			favourites.setTitle(R.string.flashcard_addtofavourites);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case 0:
				currentIndex=0;
				words=null;
				favouriteTypes=null;
				ids=null;
				if(c!=null){
					c.close();
					stopManagingCursor(c);
				}
				c=null;
				mode=MODE_NONE;
				
				showDialog(DIALOG_CHOOSE_MODE);
				break;
			case 1:
				finish();
				break;
			case 2:
				int currentMode=this.mode;
				if(mode==MODE_FAVOURITES){
					currentMode=favouriteTypes.get(currentIndex)==DictionaryUtils.Favourites.TYPE_KANJI?FlashcardActivity.MODE_KANJI:FlashcardActivity.MODE_VOCABULARY;
				}
				boolean alreadyInFavourites=DictionaryUtils.Favourites.hasEntry(this, words.get(currentIndex).getId(), currentMode==MODE_VOCABULARY?DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY:DictionaryUtils.Favourites.TYPE_KANJI);
				// Toggle: adds with the card's literal as the stored value when absent, and
				// deletes by id and type when present.
				if(alreadyInFavourites==false){
					DictionaryUtils.Favourites.addEntry(this, this.words.get(currentIndex).getId(), currentMode==MODE_VOCABULARY?DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY:DictionaryUtils.Favourites.TYPE_KANJI, words.get(currentIndex).getValue());
				}else{
					DictionaryUtils.Favourites.deleteEntry(this, this.words.get(currentIndex).getId(), currentMode==MODE_VOCABULARY?DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY:DictionaryUtils.Favourites.TYPE_KANJI);
				}
				break;
		}
		return true;
	}

	@Override
	public void onGesturePerformed(GestureOverlayView view, Gesture gesture) {
		if(gLibrary!=null){
			ArrayList<Prediction> predictions=gLibrary.recognize(gesture);
			if(predictions.size()>0){
				Prediction p=predictions.get(0);
				if(p.score>1.0){
					if(p.name.equals("next")){
						if(currentIndex+1>=words.size()){
							createCard();
						}
						showCard(++currentIndex);
					}else if(p.name.equals("previous")){
						if(currentIndex!=0){
							showCard(--currentIndex);
						}
					}
				}
			}
		}
	}
}
