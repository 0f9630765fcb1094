/*
 * The main menu screen of a kanji study app. On creation it checks whether the terms of use were
 * accepted for the current version code. If not, it shows a terms dialog whose accept button
 * stores that acceptance and then calls init(). init() wires the menu buttons and ads, then starts
 * run() on a worker thread. run() picks the Kanji of the Day and posts its words to handler;
 * handler fills the views on the main thread and starts getSimilarKanjis, which posts back once
 * more. The kanji field, the words list and clickIndex are shared by these paths and by the
 * context menu.
 */
package com.draritix.jlptpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.draritix.dictionary.Definition;
import com.draritix.dictionary.Entry;
import com.draritix.dictionary.Pronunciation;
import com.draritix.dictionary.Word;
import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.jpractice.Tools;
import com.draritix.jpractice.confusingkanjis.DataManager;
import com.draritix.jpractice.confusingkanjis.DetailedComparisonActivity;
import com.draritix.jpractice.flashcards.Constants;
import com.draritix.jpractice.flashcards.TypeActivity;
import com.draritix.kanjidict2.Kanji;
import com.draritix.kanjidict2.Radical;
import com.draritix.utils.AndroidUtils;
import com.draritix.utils.CollectionUtils;
import com.draritix.utils.MarketUtils;
import com.draritix.widget.DraritixTextView;

import java.util.ArrayList;

/**
 * Implements Runnable so that run() can do the Kanji of the Day database work on a worker thread
 * started by reinitKanjiOfTheDay. That work reaches the views only through messages to handler.
 */
public class MainMenu extends Activity implements Runnable{
	/**
	 * Flag read by warnAndroid3Plus; the default of true means the first-time dialog shows until
	 * the flag is stored as false.
	 */
	private final String PREF_1ST_TIME = "preference.first.time";
	private final boolean PREF_1ST_TIME_DEFAULT = true;
	/**
	 * Stored launch counter; countUsage compares the value read against USG_CNT_SHOW_JC_DLG.
	 */
	private final String PREF_USAGE_COUNT = "preference.usage.count";
	private final int USG_CNT_SHOW_JC_DLG = 3;
	/**
	 * Created and loaded in init, and shown from its own listener as soon as loading finishes.
	 */
	private InterstitialAd interstitial;
    private AdView adView;
    /**
     * Compared against Build.VERSION.SDK_INT in warnAndroid3Plus.
     */
    private final int API_LEVEL_HONEYCOMB = 11;

    /** start of Kanji Of the Day features */
	private static final int MSG_INIT_KOTD = 1;
	/**
	 * Message codes dispatched by handler.handleMessage; run() and getSimilarKanjis are the only
	 * senders shown.
	 */
	private static final int MSG_LOAD_KOTD_WORDS = 2;
	private static final int MSG_REMOVE_KOTD_WORDS = 3;
	private static final int MSG_HIDE_KOTD_WORDS = 4;
	private static final int MSG_LOAD_SIMILAR_FINISH = 7;
	/**
	 * Bundle keys for the similar-kanji string and its index in the DataManager list, carried by
	 * MSG_LOAD_SIMILAR_FINISH.
	 */
	private static final String MSG_DATA_SIMILAR_KANJIS = "similar.kanjis";
	private static final String MSG_DATA_SIMILAR_KANJIS_POS = "similar.kanjis.pos";
	
	/**
	 * The level is stored as a string and parsed with Integer.parseInt in updateKotdLevel; the
	 * default is written back on the first read.
	 */
	static final String PREF_KANJIOFTHEDAY_LEVEL = "preference.kanjioftheday.level";
	static final String PREF_KANJIOFTHEDAY_LEVEL_DEFAULT = "-1";
	
	/**
	 * Ensures the literal view is registered for a context menu only once, however many times
	 * MSG_INIT_KOTD arrives.
	 */
	private boolean isKanjiSet = false;
	/**
	 * One comma-joined word string per word row shown. A row's WORD_INDEX parameter is its
	 * position here, which lets the context menu find the row's text.
	 */
	private ArrayList<String> words = new ArrayList<String>();
	/**
	 * Parameter key under which each DraritixTextView word row keeps its index into words.
	 */
	private static final String WORD_INDEX = "word.index";
	/**
	 * Index of the word row last long-pressed, set just before its context menu opens; -1 means no
	 * row.
	 */
	private int clickIndex = -1;
	private void unclick(){
		clickIndex = -1;
	}
	/**
	 * Level used for the last load. It starts at -1 so updateKotdLevel can tell whether the stored
	 * preference differs.
	 */
	private int iKotdLevel = -1;
	
	/**
	 * Shorthand for getString, used when building label text in the handler.
	 */
	private String s(int id){return getString(id);}
	/** end of Kanji of the Day features */

	/** start of Mainmenu buttons */
	private View.OnClickListener dictionaryButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), DictionaryActivity.class);
			startActivity(intent);
		}
	};
	/**
	 * If the flashcards pro package is installed, writes came.from.activity = 1 into the
	 * "jpractice.flashcards" preferences and launches TypeActivity; otherwise it launches
	 * FlashcardActivity. The value is committed before startActivity, so it is already stored when
	 * the other activity starts.
	 */
	private View.OnClickListener flashcardButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Class<? extends Activity> clsActivity;
			if(Tools.isPackageInstalled("com.draritix.jpractice.flashcards.pro", getApplicationContext())){
				//Pro is installed
				SharedPreferences sp = MainMenu.this.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
				sp.edit().putInt(Constants.PRM_FROM_ACTIVITY, Constants.VAL_FROM_ACTIVITY_MAIN).commit();
				clsActivity = TypeActivity.class;
			} else {
				//lite is installed
				clsActivity = FlashcardActivity.class;
			}
			Intent intent = new Intent(getApplicationContext(), clsActivity);
			startActivity(intent);
		}
	};
	private View.OnClickListener studyRoomButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), StudyRoomActivity.class);
			startActivity(intent);
		}
	};
	private View.OnClickListener takeTestButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), TestSelector.class);
			startActivity(intent);
		}
	};
	/** end of Mainmenu button click handlers */

	/** start of Life cycle implementation */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acceptance counts only when the stored flag is true and the stored version equals the
        // installed versionCode. Example: accepted at version code 20, then updated to 21, gives a
        // mismatch, so DIALOG_TOS shows again; init then runs only from its accept button.
        SharedPreferences p = getSharedPreferences("settings", Context.MODE_PRIVATE);
        try{
	        if(p.getBoolean("tos.accepted", false) && p.getInt("tos.version", -1) == getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionCode)
	        {
	    		//Tos accepted with this version of JLPTPractice
	        	init();
	        }
	        else
	        	showDialog(DIALOG_TOS);
        }catch(PackageManager.NameNotFoundException e){
        	//This should never happen
        	Log.e("JLPTPractice", "Couldn't find myself... odd...", e);
        	// Getting our own package info is not expected to fail; if it does, the screen closes
        	// without initialising.
        	finish();
        }
    }
    
    /**
     * Returns true only when the stored level differs from the one last used, and records the new
     * one. Example: on the first call the default "-1" equals the initial iKotdLevel of -1, so the
     * result is false; loadKotd forces the first load.
     */
    private boolean updateKotdLevel(){
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    String levelKanjiOfTheDay = sp.getString(PREF_KANJIOFTHEDAY_LEVEL, null);
        if(levelKanjiOfTheDay == null)
        {
        	sp.edit().putString(PREF_KANJIOFTHEDAY_LEVEL, PREF_KANJIOFTHEDAY_LEVEL_DEFAULT).commit();        	
        	levelKanjiOfTheDay = PREF_KANJIOFTHEDAY_LEVEL_DEFAULT;
        }
        // A stored value that is not an integer makes parseInt throw NumberFormatException here.
        int newKotdLevel = Integer.parseInt(levelKanjiOfTheDay);
        boolean result = false;
        if(iKotdLevel != newKotdLevel)
        {
        	iKotdLevel = newKotdLevel;
        	result = true;
        }
        return result;
    }    
    
    /**
     * Forces the first reinitKanjiOfTheDay call to load even when the level is unchanged; it is
     * cleared before the worker thread starts.
     */
    private boolean loadKotd = true;
    /**
     * Starts run() on a new thread, then calls onUpdate(null, null, null) on every registered
     * provider of the three widget classes. The widgets are refreshed without waiting for the
     * thread.
     */
    private void reinitKanjiOfTheDay(){
        if(updateKotdLevel() || loadKotd)
        {
        	loadKotd = false;
        	new Thread(this).start();
        	for(AppWidgetProvider provider : KanjiOfTheDayWidget11.providers)
				try{
					// Each provider call has its own try block, so an exception from one provider
					// is swallowed and the rest still update.
					provider.onUpdate(null, null, null);
				} catch (Exception ex){
				}
        	for(AppWidgetProvider provider : KanjiOfTheDayWidget22.providers)
				try{
					provider.onUpdate(null, null, null);
				} catch (Exception ex){
				}
        	for(AppWidgetProvider provider : KanjiOfTheDayWidget.providers)
				try{
					provider.onUpdate(null, null, null);
				} catch (Exception ex){
				}
        }
        
    }
    
    /**
     * Stays false while the terms dialog is waiting, so onStart cannot start a load before init
     * has set the content view.
     */
    private boolean isInitialized = false;
    private void init(){
        // Must come first: every findViewById below and in the handler depends on this layout.
        setContentView(R.layout.mainmenu);
        //start: initialize Kanji of the Day
    	kanji = null;
        //end: initialize Kanji of the Day
        Button dictionaryButton = (Button)this.findViewById(R.id.mainmenu_dictionary);
        dictionaryButton.setOnClickListener(dictionaryButtonOnClick);

        Button flashcardButton = (Button)this.findViewById(R.id.mainmenu_flashcard);
        flashcardButton.setOnClickListener(flashcardButtonOnClick);

        Button studyRoomButton = (Button)this.findViewById(R.id.mainmenu_studyroom);
        studyRoomButton.setOnClickListener(studyRoomButtonOnClick);
        
        Button takeTestButton = (Button)this.findViewById(R.id.mainmenu_test);
        takeTestButton.setOnClickListener(takeTestButtonOnClick);
        
      	// Create the interstitial.
      	interstitial = new InterstitialAd(this);
      	interstitial.setAdUnitId(getString(R.string.intersititle_id));
      	// Create ad request.
      	AdRequest interstitialRequest = new AdRequest.Builder().build();
      	// Begin loading the interstitial; it is shown as soon as it is loaded.
      	interstitial.loadAd(interstitialRequest);
      	// The listener shows the interstitial as soon as it finishes loading.
      	interstitial.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            interstitial.show();
          }
      	});
        
        // The banner is shown when an ad loads and hidden again when it closes or fails to load.
        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener(){

        	@Override
        	public void onAdLoaded() {
        		adView.setVisibility(android.view.View.VISIBLE);
        			
        	}

        	@Override
        	public void onAdClosed() {

        		adView.setVisibility(android.view.View.GONE);
                
        	}

        	@Override
        	public void onAdFailedToLoad(int errorCode) {
        		adView.setVisibility(android.view.View.GONE);
        	}});
        // Loads the Kanji of the Day, counts this launch, then marks initialisation done so later
        // onStart calls can reload.
        reinitKanjiOfTheDay();
        countUsage();
        warnAndroid3Plus();
        isInitialized = true;
    }
    /**
     * On API 11 or higher, shows the first-time dialog while the PREF_1ST_TIME flag read with its
     * default is still true.
     */
    private void warnAndroid3Plus(){
        if (Build.VERSION.SDK_INT >= API_LEVEL_HONEYCOMB)
        {
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	        if(sp.getBoolean(PREF_1ST_TIME, PREF_1ST_TIME_DEFAULT))
	        	showDialog(DIALOG_1ST_TIME);
        }        
    }
    /**
     * Reads the count with a default of 1 and stores one more. Example: the first init reads 1 and
     * stores 2, the second reads 2 and stores 3, the third reads 3 and shows DIALOG_JAP_CONV.
     * Because the count only grows, the dialog is shown once.
     */
    private void countUsage(){
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int usageCount = sp.getInt(PREF_USAGE_COUNT, 1);
	    sp.edit().putInt(PREF_USAGE_COUNT, usageCount + 1).commit();
        if(usageCount == USG_CNT_SHOW_JC_DLG)
        	showDialog(DIALOG_JAP_CONV);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Reloads on each return to the screen, for example after the preferences screen changed
    	// the level. updateKotdLevel makes this a no-op when nothing changed.
    	if(isInitialized)
    		reinitKanjiOfTheDay();
    }

	/** end of Life cycle implementation */

	/** start of Context menu implementation */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The literal view is registered in MSG_INIT_KOTD and word rows in MSG_LOAD_KOTD_WORDS, so
		// these are the two ids that can reach here.
		if(v.getId() == R.id.dictionary_entry_literal)
			getMenuInflater().inflate(R.xml.menu_context_kanji, menu);
		else if(v.getId() == R.id.dictionary_entries_item_literal)
		{
			getMenuInflater().inflate(R.xml.menu_context_kanji_word, menu);
			if(v instanceof TextView)
			{
				TextView tv = (TextView)v;
				String value = tv.getText().toString();
				// Looks up the row text under favourite kind 2. A non-negative id means it is
				// already a favourite, so the menu item is relabelled as removal.
				long rid = DictionaryUtils.Favourites.getEntryWordId(this, value, DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY);
				MenuItem item = menu.findItem(R.id.menu_context_kanji_word_favourite);
				if(rid >=0){
					item.setTitle(getResources().getString(R.string.removefromfavourites));
				}
			}
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.menu_context_kanji_copy:
				// Copies the Kanji of the Day literal currently shown.
				TextView v = (TextView)findViewById(R.id.dictionary_entry_literal); 
				AndroidUtils.copyToClipboard(this, v.getText().toString());
				return true;
			case R.id.menu_context_kanji_word_copy:
				// clickIndex was set by the row's pre-long-click hook. It is reset after copying,
				// so a later menu opened from elsewhere cannot reuse a stale row.
				if(clickIndex >= 0)
				{
					String txt = words.get(clickIndex);
					AndroidUtils.copyToClipboard(this, txt);
					unclick();
					return true;
				}
				else 
					return false;
			// Toggles the favourite state of the long-pressed row. It reads words at clickIndex,
			// which the pre-long-click hook set before this menu opened.
			case R.id.menu_context_kanji_word_favourite:{
				String txt = words.get(clickIndex);
				long rid = DictionaryUtils.Favourites.getEntryWordId(this, txt, DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY);
				boolean addToFav = false;
				// A negative id means the word is not a favourite yet, so it is added; otherwise
				// the existing row id is deleted.
				if(rid < 0)
					addToFav = true;
				if(addToFav){
					DictionaryUtils.Dictionary dic = new DictionaryUtils.Dictionary(getApplicationContext());
					Entry e = dic.getEntry(txt);
					// The favourite is stored by the id and value of the word found through the
					// entry's sequence, not by the row text.
					Word word = dic.getWordByEntryId(e.getSequence(), false);
					DictionaryUtils.Favourites.addEntry(this, word.getId(), DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY, word.getValue());
				} else {
					DictionaryUtils.Favourites.deleteEntry(this, rid, DictionaryUtils.Favourites.TYPE_DICTIONARY_ENTRY);
				}
				break;
			}
		}
		// Every case except the two copy cases ends up here, including the favourite toggle after
		// its break.
		return super.onContextItemSelected(item);
	}
	/** end of Context menu implementation */

	/** start of Kanji of the Day implementation */
	private Handler handler =
        	new Handler(){
			 @Override
			 public void handleMessage(Message msg) {
	        	  switch(msg.what)
	              {
	              	// Fills the kanji card from the kanji field set by run(). A zero JLPT, stroke
	              	// count, frequency or juuyou value hides that row.
	              	case MSG_INIT_KOTD:
	              		((TextView)MainMenu.this.findViewById(R.id.dictionary_entry_literal)).setText(kanji.getValue());

	                  	if(!isKanjiSet)
	                  	{
	                  		isKanjiSet = true;
	                  		registerForContextMenu(findViewById(R.id.dictionary_entry_literal));
	                  	}
	              		
	              		if(kanji.getJlpt() != 0){
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_jlpt_value);
	              			t.setText(s(R.string.dictionary_entry_jlpt) + " " + Integer.toString(kanji.getJlpt()));
	              			t.setVisibility(View.VISIBLE);
	              		} else
		              		findViewById(R.id.dictionary_entry_jlpt_value).setVisibility(View.GONE);
	              		if(kanji.getStrokeCount() != 0){
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_strokecount_value);
	              			t.setText(s(R.string.dictionary_entry_strokecount) + " " + Integer.toString(kanji.getStrokeCount()));
	              			t.setVisibility(View.VISIBLE);
	              		} else
		              		findViewById(R.id.dictionary_entry_strokecount_value).setVisibility(View.GONE);
	              		if(kanji.getFreqency() != 0){
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_freq_value);
	              			t.setText(s(R.string.dictionary_entry_frequency) + " " + Integer.toString(kanji.getFreqency()));
	              			t.setVisibility(View.VISIBLE);
	              		} else
		              		findViewById(R.id.dictionary_entry_freq_value).setVisibility(View.GONE);
	              		if(kanji.getJuuyou() != 0){
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_juuyou);
	              			t.setText(s(R.string.dictionary_entry_juuyou) + " " + Integer.toString(kanji.getJuuyou()));
	              			t.setVisibility(View.VISIBLE);
	              		} else
		              		findViewById(R.id.dictionary_entry_juuyou).setVisibility(View.GONE);
	              		
	              		// Kun and on readings are gathered into separate comma-separated strings,
	              		// and each section is hidden when its string is empty.
	              		StringBuilder sbK = new StringBuilder();
	              		StringBuilder sbO = new StringBuilder();
	              		for(Pronunciation reading : kanji.getPronunciations()){
	              			// 3: kun reading, 4: on reading
	              			if(reading.getType() == 3)
	              			{
	              				if(sbK.length() > 0)
	              					sbK.append(", ");
	              				sbK.append(reading.getValue());
	              			}
	              			else if(reading.getType() == 4)
	              			{
	              				if(sbO.length() > 0)
	              					sbO.append(", ");
	              				sbO.append(reading.getValue());
	              			}
	              		}
	              		if(sbK.length() > 0)
	              		{
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_kunreading);
	              			t.setText(sbK.toString().trim());
	              			t.setVisibility(View.VISIBLE);
	              			setViewVisible(R.id.dictionary_entry_kunreadingheader, true);
	              		} else {
		              		findViewById(R.id.dictionary_entry_kunreading).setVisibility(View.GONE);
		              		findViewById(R.id.dictionary_entry_kunreadingheader).setVisibility(View.GONE);
	              		}
	              		if(sbO.length() > 0)
	              		{
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_onreading);
	              			t.setText(sbO.toString().trim());
	              			t.setVisibility(View.VISIBLE);
	              			setViewVisible(R.id.dictionary_entry_onreadingheader, true);
	              		} else {
		              		findViewById(R.id.dictionary_entry_onreading).setVisibility(View.GONE);
		              		findViewById(R.id.dictionary_entry_onreadingheader).setVisibility(View.GONE);
	              		}
	              		
	              		if(kanji.getDefinitions().size() > 0){
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_meanings_value);
	              			t.setText(CollectionUtils.join(kanji.getDefinitions(), ", "));
	              			t.setVisibility(View.VISIBLE);
	              			setViewVisible(R.id.dictionary_entry_meaningsheader, true);
	              		} else {
		              		findViewById(R.id.dictionary_entry_meanings_value).setVisibility(View.GONE);
		              		findViewById(R.id.dictionary_entry_meaningsheader).setVisibility(View.GONE);
	              		}
	              		
	              		if(kanji.getNanori().size() > 0){
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_nanori);
	              			t.setText(s(R.string.dictionary_entry_nanori) + " " + CollectionUtils.join(kanji.getNanori(), ", "));
	              			t.setVisibility(View.VISIBLE);
	              		} else
		              		findViewById(R.id.dictionary_entry_nanori).setVisibility(View.GONE);
	              		
	              		// Only radicals of type 1 or 2 are labelled and shown; others are skipped
	              		// by continue.
	              		if(kanji.getRadicals().size() > 0){
	              			StringBuilder sbR = new StringBuilder();
	              			for(Radical r: kanji.getRadicals()){
	              				if(sbR.length() > 0)
	              					sbR.append(", ");
	              				String type;
	              				switch(r.getType())
	              				{
	              				case 1: // classical radical
	              					type = getResources().getText(R.string.dictionary_entry_radical_classical).toString();
	              					break;
	              				case 2: // Nelson radical
	              					type = getResources().getText(R.string.dictionary_entry_radical_nelsonc).toString();
	              					break;
	              				default:
	              					continue;
	              				}
	              				sbR.append(type).append(": ").append(r.getValue());              					
	              			}
	              			TextView t = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_radicals);
	              			t.setText(s(R.string.dictionary_entry_radical) + " " + sbR.toString());
	              			t.setVisibility(View.VISIBLE);
	              		} else
		              		findViewById(R.id.dictionary_entry_radicals).setVisibility(View.GONE);
	              		
	              		// The box is checked from the stored favourite (kind 1) before the
	              		// listener is set. The listener adds or deletes this kanji as the box is
	              		// toggled.
	              		CheckBox ckb = (CheckBox)findViewById(R.id.dictionary_entry_favourite);
	              		if(DictionaryUtils.Favourites.hasEntry(getApplicationContext(), kanji.getId(), DictionaryUtils.Favourites.TYPE_KANJI)){
	              			ckb.setChecked(true);
	              		}else{
	              			ckb.setChecked(false);
	              		}
	              		ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
								@Override
								public void onCheckedChanged(CompoundButton btn,
										boolean isChecked) {
									if(isChecked){
										DictionaryUtils.Favourites.addEntry(getApplicationContext(), kanji.getId(), DictionaryUtils.Favourites.TYPE_KANJI, kanji.getValue());
									}else{
										DictionaryUtils.Favourites.deleteEntry(getApplicationContext(), kanji.getId(), DictionaryUtils.Favourites.TYPE_KANJI);
									}
								}});
              			//Delay getting similar kanjis until this one is loaded 
	              		setViewVisible(R.id.dictionary_entry_similarkanjis_layout, false);
	              		setViewVisible(R.id.dictionary_entry_similar_kanjis_header, false);
	              		new Thread(getSimilarKanjis).start();
	              		break;
	              	// Adds one word row. Every kanji character in the words, except the Kanji of
	              	// the Day itself, becomes a link to its dictionary entry.
	              	case MSG_LOAD_KOTD_WORDS:
	              		View v = getLayoutInflater().inflate(R.layout.dictionary_entries_item_large, null);
	              		Bundle b = msg.getData();
	              		String words = b.getString("words");
	              		SpannableStringBuilder sb = new SpannableStringBuilder(words);
	            		for(int i = 0; i < words.length(); i++){
	            			String str = words.substring(i, i + 1);
	            			if(!str.equals(kanji.getValue()) && JapaneseUtils.kanjiPattern.matcher(str).matches()){
		            			sb.setSpan(new KanjiClickableSpan(str), i, i + 1, 0);
	            			}
	            		}
	              		TextView tv = (TextView)v.findViewById(R.id.dictionary_entries_item_literal);
	              		tv.setMovementMethod(new LinkMovementMethod());
	              		tv.setText(sb);
	              		((TextView)v.findViewById(R.id.dictionary_entries_item_meanings)).setText(b.getString("glosses"));
	              		((TextView)v.findViewById(R.id.dictionary_entries_item_readings)).setText("(" + b.getString("readings") + ")");
	            		((LinearLayout)MainMenu.this.findViewById(R.id.dictionary_entry_words_layout)).addView(v);
	            		if(tv instanceof DraritixTextView){
	            			registerForContextMenu(tv);
	            			DraritixTextView stv = (DraritixTextView)tv;
	            			// The index is the size of words before the add at the end of this
	            			// case. Example: with two rows already stored, the third row gets
	            			// index 2 and words then grows to 3.
	            			stv.addParameter(WORD_INDEX, new Integer(MainMenu.this.words.size()));
	            			stv.addPreLongClicker(new DraritixTextView.PrePerformer(){

								@Override
								public void perform(DraritixTextView tview) {
										// Runs before the long click opens the context menu, so
										// onContextItemSelected sees the index of this row, or -1
										// if the parameter is missing.
										clickIndex = (Integer)tview.getParameter(WORD_INDEX, new Integer(-1));
								}});
            			}

	            		MainMenu.this.words.add(words);
	            		setViewVisible(R.id.dictionary_entry_words_layout, true);
	            		setViewVisible(R.id.dictionary_entry_wordsheader, true);
	            		break;
	              	// run() sends this once, just before the first word row, so rows from an
	              	// earlier load are cleared before new ones arrive.
	              	case MSG_REMOVE_KOTD_WORDS:
	              		LinearLayout layout = (LinearLayout)MainMenu.this.findViewById(R.id.dictionary_entry_words_layout);
	              		layout.removeAllViews();
	              		break;
	              	// Sent by run() when no dictionary entry contains the kanji.
	              	case MSG_HIDE_KOTD_WORDS:
	              		findViewById(R.id.dictionary_entry_words_layout).setVisibility(View.GONE);
	              		findViewById(R.id.dictionary_entry_wordsheader).setVisibility(View.GONE);
	              		break;
	              	case MSG_LOAD_SIMILAR_FINISH:
	              		Bundle bsk = msg.getData();
	              		final String similarKanjis = bsk.getString(MSG_DATA_SIMILAR_KANJIS);
	              		String skWithoutThis = similarKanjis.replace(kanji.getValue(), "");
	              		skWithoutThis = skWithoutThis.replace("\u3000\u3000", "\u3000"); //Removes empty kanji
	              		if(skWithoutThis.endsWith("\u3000"))
	              			skWithoutThis = skWithoutThis.substring(0, skWithoutThis.length() - 1);
	              		else if(skWithoutThis.startsWith("\u3000"))
	              			skWithoutThis = skWithoutThis.substring(1);
	              		TextView skTitle = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_similar_kanjis_header);
	              		skTitle.setText(getString(R.string.dictionary_entry_similar_kanjis));
	              		TextView skContent = (TextView)MainMenu.this.findViewById(R.id.dictionary_entry_similar_kanjis_content);
	              		sb = new SpannableStringBuilder(skWithoutThis);
	            		for(int i = 0; i < skWithoutThis.length(); i++){
	            			String str = skWithoutThis.substring(i, i + 1);
	            			if(!str.equals(kanji.getValue()) && JapaneseUtils.kanjiPattern.matcher(str).matches()){
		            			sb.setSpan(new KanjiClickableSpan(str), i, i + 1, 0);
	            			}
	            		}
	              		final int posSimilarKanjis = bsk.getInt(MSG_DATA_SIMILAR_KANJIS_POS);
	              		Button btnLink = (Button)MainMenu.this.findViewById(R.id.dictionary_entry_similar_kanjis_link);
	              		// The comparison screen gets the full list, including today's kanji, with
	              		// separators changed to ':', plus the list's index in DataManager's data.
	              		final String similarKanjis2 = similarKanjis.replaceAll("\u3000", ":");
	              		btnLink.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(MainMenu.this, DetailedComparisonActivity.class);
								intent.putExtra(DataManager.INTENT_PARAM_LIST, similarKanjis2);
								intent.putExtra(DataManager.INTENT_PARAM_INDEX, posSimilarKanjis);
								DetailedComparisonActivity.preOnCreate();
			              		startActivity(intent);								
							}
	              			});
		              	skContent.setMovementMethod(new LinkMovementMethod());
	              		skContent.setText(sb);
	              		LinearLayout skLayout = (LinearLayout)MainMenu.this.findViewById(R.id.dictionary_entry_similarkanjis_layout);
	              		skLayout.setVisibility(View.VISIBLE);
	              		skTitle.setVisibility(View.VISIBLE);
	            default:
			 }
			 }	  
	      };
	/**
	 * Written by run() on the worker thread and read by handler and getSimilarKanjis. Its contents
	 * are used only after MSG_INIT_KOTD has been posted.
	 */
	private Kanji kanji;
	/**
	 * Shows the view when visible is true; otherwise sets it to GONE, not INVISIBLE, so it takes
	 * no space.
	 */
	private void setViewVisible(int id, boolean visible){
		int i = visible ? View.VISIBLE : View.GONE;
		findViewById(id).setVisibility(i);
	}
	/**
	 * A link span for one kanji character that opens DictionaryEntryActivity with the character as
	 * the "literal" extra; updateDrawState turns off the underline.
	 */
	private class KanjiClickableSpan extends ClickableSpan{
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
		
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}		
	}
	
	/**
	 * Finds the first string in DataManager's data that contains today's kanji and posts it with
	 * its index. Nothing is posted when the data is null or no string matches, so the
	 * similar-kanji views stay hidden as MSG_INIT_KOTD left them.
	 */
	private Runnable getSimilarKanjis = new Runnable(){
		@Override
		public void run() {
            ArrayList<String> data = DataManager.getData(MainMenu.this);
            int pos = 0;
            if(data!=null){
            	for(String s: data){
                	if(s.contains(kanji.getValue())){
                		//kanji is in the list of problematic kanjis, update UI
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
		}};
	/** end of Kanji of the Day implementation */

	/** start of Options menu implementation */
	private static final int MENU_HELP = Menu.FIRST;
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int MENU_PREF = Menu.FIRST + 2;
	private static final int MENU_MORE = Menu.FIRST + 3;
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MENU_ABOUT, MENU_HELP, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, MENU_PREF, MENU_ABOUT, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_MORE, MENU_ABOUT, R.string.more_apps).setIcon(android.R.drawable.ic_menu_add);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Each item opens its screen or dialog; the result is always whatever the superclass returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()){
		case MENU_HELP:
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		case MENU_ABOUT:
			showDialog(DIALOG_ABOUT);
			break;
		case MENU_PREF:
			intent = new Intent(this, MainPreferences.class);
			startActivity(intent);
			break;
		case MENU_MORE:
			MarketUtils.showMoreDraritixApps(this);
			break;
		}			
		return super.onOptionsItemSelected(item);
	}
	/** end of Options menu implementation */
	
	/** start of Dialog implementations */
	private static final int DIALOG_TOS = 1;
	private static final int DIALOG_ABOUT = 2;
	private static final int DIALOG_1ST_TIME = 3;
	private static final int DIALOG_JAP_CONV = 4;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch(id){
		// A non-cancelable notice; its OK button dismisses it and stores PREF_1ST_TIME as false.
		case DIALOG_1ST_TIME:
			result = new AlertDialog.Builder(this)
	        .setTitle(R.string.MainMenu_api_level_title)
	        .setMessage(R.string.MainMenu_api_level_msg)
	        .setCancelable(false)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
	        		    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainMenu.this);
	        		    sp.edit().putBoolean(PREF_1ST_TIME, false).commit();
					}         
	        }).create();
		break;
		case DIALOG_JAP_CONV:
			result = new AlertDialog.Builder(this)
	        .setTitle(R.string.MainMenu_dlg_newapp_jc_title)
	        .setMessage(R.string.MainMenu_dlg_newapp_jc_desc)
	        .setCancelable(false)
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Yes opens the store listing through MarketUtils; No only dismisses.
						MarketUtils.gotoMarketJapConvLite(MainMenu.this);
					}         
	        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}         
	        }).create();
		break;
		// Cannot be cancelled, so the user must either accept or reject.
		case DIALOG_TOS:
			result = new AlertDialog.Builder(this)
	        .setTitle(R.string.termsofuseheader)
	        .setMessage(R.string.termsofuse)
	        .setCancelable(false)
	        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SharedPreferences p = MainMenu.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
						try {
							// Stores acceptance together with the current versionCode, which
							// onCreate compares on the next launch.
							p.edit().putBoolean("tos.accepted", true).putInt("tos.version", getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionCode).commit();
							//update the widget
							AppWidgetManager awm = AppWidgetManager.getInstance(getApplicationContext());
							// The three widget classes are updated in turn. For each, the ids of
							// placed widgets are looked up and ACTION_APPWIDGET_UPDATE is
							// broadcast with them, so widgets refresh once the terms are accepted.
							int[] kids = awm.getAppWidgetIds(ComponentName.unflattenFromString("com.draritix.jlptpractice/.KanjiOfTheDayWidget"));
	

							Intent widgetIntent = new Intent(getApplicationContext(), KanjiOfTheDayWidget.class);
							widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
							widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, kids);
							sendBroadcast(widgetIntent);
							
							kids = awm.getAppWidgetIds(ComponentName.unflattenFromString("com.draritix.jlptpractice/.KanjiOfTheDayWidget22"));
	
							widgetIntent = new Intent(getApplicationContext(), KanjiOfTheDayWidget22.class);
							widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
							widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, kids);
							sendBroadcast(widgetIntent);
							
							kids = awm.getAppWidgetIds(ComponentName.unflattenFromString("com.draritix.jlptpractice/.KanjiOfTheDayWidget11"));
	
							widgetIntent = new Intent(getApplicationContext(), KanjiOfTheDayWidget11.class);
							widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
							widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, kids);
							sendBroadcast(widgetIntent);
							
							// Builds the screen now that acceptance is stored, just as onCreate
							// does on later launches.
							init();
						} catch (PackageManager.NameNotFoundException e) {
						}
					}         
	        })
	        .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SharedPreferences p = MainMenu.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
						// Both keys are removed so the next launch asks again, and then the screen
						// closes.
						p.edit().remove("tos.accepted").remove("tos.version").commit();
						finish();
					}         
	        })
	        .create();
		break;
		case DIALOG_ABOUT:
			TextView aboutView = new TextView(this);
			// The about text is HTML; LinkMovementMethod makes its links clickable.
			aboutView.setMovementMethod(LinkMovementMethod.getInstance());
			aboutView.setPadding(10, 10, 10, 10);
			aboutView.setTextColor(Color.WHITE);
			aboutView.setText(Html.fromHtml(getResources().getString(R.string.aboutcontent)));
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.about)
			.setView(aboutView)
			.setCancelable(true)
			.create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	/** end of Dialog implementations */

	/** start of Runnable implementation */
	@Override
	public void run() {
		DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(this);
		// Chooses the day's kanji id for the level set by updateKotdLevel before this thread was
		// started.
		long rid = JapaneseUtils.getKanjiOfTheDayId(kd, iKotdLevel);
		// If no kanji is found, nothing is posted and the previous card stays on screen.
		Kanji found = kd.getKanji(rid, true);
		if(found != null){
			kanji = found;
			handler.sendEmptyMessage(MSG_INIT_KOTD);
			DictionaryUtils.Dictionary dic = new DictionaryUtils.Dictionary(this);
			// Each cursor row gives, in column 1, the sequence of a dictionary entry whose word
			// contains the kanji.
			Cursor cur = dic.getEntriesFromWordCharacter(kanji.getValue());
			// Cleared here before any new row message is sent, because the handler appends one
			// string per row and uses list positions as row indexes.
			words.clear();
			boolean first = true;
			while(cur.moveToNext()){
            	// Loaded with its words so that words, glosses and readings can be joined into the
            	// message bundle.
            	Entry entry = dic.getEntry(cur.getLong(1), true); //get words as well
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("words", CollectionUtils.join(entry.getWords(), ", "));
				ArrayList<String> glosses = new ArrayList<String>();
				ArrayList<String> readings = new ArrayList<String>();
				for(Word w: entry.getWords()){
					for(Definition definition : w.getDefinitions()){
						glosses.add(definition.getValue());
					}
					for(Pronunciation p : w.getPronunciations()){
						readings.add(p.getValue());
					}
				}
				b.putString("glosses", CollectionUtils.join(glosses, ", "));
				b.putString("readings", CollectionUtils.join(readings, ", "));				
				msg.what = MSG_LOAD_KOTD_WORDS;
				msg.setData(b);
				// The first entry triggers the removal of old rows ahead of its own row message.
				if(first)
				{
					handler.sendEmptyMessage(MSG_REMOVE_KOTD_WORDS);
					first  = false;
				}
				handler.sendMessage(msg);
			}
			// Closed after the loop.
			cur.close();
			// first is still true only when the cursor had no rows.
			if(first) //no word found
				handler.sendEmptyMessage(MSG_HIDE_KOTD_WORDS);
			
		}
		
	}
	/** end of Runnable implementation */

}
