/*
 * Shows one set of similar kanji as a table, one row per kanji with its readings and meanings, and
 * lets the user step through all sets. The set to show sits in the static items array: onCreate
 * fills it from the intent extras unless it is already set, and init then rebuilds the table. Each
 * row's details are loaded by a background thread that posts the finished text to handler, which
 * writes it into the TextView registered under that row's id in kanjiInfos. The previous and next
 * buttons and the gestures share NaviOnClickListener, which moves through DataManager's default
 * set list, wraps at both ends and stores the position in the default shared preferences.
 */
package com.draritix.jpractice.confusingkanjis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draritix.dictionary.Definition;
import com.draritix.dictionary.Pronunciation;
import com.draritix.jlptpractice.DictionaryEntryActivity;
import com.draritix.jlptpractice.DictionaryUtils;
import com.draritix.jlptpractice.MainMenu;
import com.draritix.jlptpractice.R;
import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.kanjidict2.Kanji;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailedComparisonActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener {
	
	/** Menu item ID for MainMenu */
	private final static int MENU_JLPT_MAIN = 1;
	/** Menu item ID for Studyroom */
	private final static int MENU_JPRACTICE = 2;
	/** Menu item ID for Confusing Kanjis */
	private final static int MENU_KANJI_LIST = 3;
	
	/** Parameter for handler message: Kanji text, see definition of MSG_KANJI_TEXT, MSG_PRM_INFO_ID */
	private final static String MSG_PRM_TEXT = "msg.prm.text";
	/** Parameter for handler message: Kanji TextView ID, see definition of MSG_KANJI_TEXT, MSG_PRM_TEXT */
	private final static String MSG_PRM_INFO_ID = "msg.prm.infoid";
	/** Show list navigation: pass to activity via caller (boolean) */
	public final static String PARAM_SHOW_LIST_NAVI = "intent.param.show.list.navi";
	/** Message to update Kanji text */
	private final static int MSG_KANJI_TEXT = 1;

	/** Navigate to the next Kanji */
	private NaviOnClickListener naviNext;
	/** Navigate to the previous Kanji */
	private NaviOnClickListener naviPrevious;
	
	/** Gesture library */
	private GestureLibrary gLibrary;
	
	/** Current index in the list */
	private int currentPos;
	
	/** Active list - should be re-set after the main menu, default: {@value} */
	private static String[] items = null;
	
	/**
	 * Should be called before this activity is performed.
	 */
	public static void preOnCreate(){
		// Clearing items forces the next onCreate to read the kanji list and the index from the
		// intent extras.
		items = null;
	}
	
	/** List of kanjis - value is the view where the text is set. */
	private HashMap<Integer, TextView> kanjiInfos = new HashMap<Integer, TextView>();

	/** Handler to update Kanji info in the list. If current activity is in the foreground */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_KANJI_TEXT:
				String text = msg.getData().getString(MSG_PRM_TEXT);
				int infoId = msg.getData().getInt(MSG_PRM_INFO_ID);
				// A row of an earlier set is gone, so its late text is dropped.
				TextView info = kanjiInfos.get(infoId);
				if (info != null) info.setText(text);
			}
		}
	};
	

	/** To identify the yomi view in the list. */
	private int kanjiInfoId;
	
	/**
	 * This task loads the Kanji data asynchronously for the views.
	 * The hosting activity has to be in the foreground until this activity finishes.
	 */
	private class LoadKanjiDataThread extends Thread {
		
		private String kanji;
		private int infoId;
		
		private LoadKanjiDataThread(int infoId, String kanji){
			this.infoId = infoId;
			this.kanji = kanji;
		}
		
		@Override
		public void run(){
			Message msg = new Message();
			Bundle data = new Bundle();
			DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(DetailedComparisonActivity.this);
		    Kanji k = kd.getKanji(kanji, true);
		    if (k == null) {
		        msg.what = MSG_KANJI_TEXT;
		        data.putString(MSG_PRM_TEXT, getString(R.string.no_data));
		        data.putInt(MSG_PRM_INFO_ID, infoId);
		        msg.setData(data);
		        handler.sendMessage(msg);
		    }else{
		        String sepYomi = "、";  
		        String onYomis = "";
		        String kunYomis = "";
		        ArrayList<Pronunciation> prons = k.getPronunciations();
		        // type 4: on reading, type 3: kun reading
		        for (Pronunciation p : prons){
		            if (p.getType() == 4){
		                // Readings are joined with "、" and meanings with ", "; for example two on
		                // readings X and Y give "X、Y".
		                onYomis += (onYomis.length() != 0 ? sepYomi : "") + p.getValue();
		            }else if (p.getType()  == 3){
		                kunYomis += (kunYomis.length() > 0 ? sepYomi : "") + p.getValue(); 
		            }							
		        }
		        String sepGloss = ", ";
		        String glosses = "";
		        ArrayList<Definition> definitions = k.getDefinitions();
		        for (Definition d : definitions){
		            glosses += (glosses.length() > 0 ? sepGloss : "") + d.getValue();
		        }
		        String txt =
		            getString(R.string.dictionary_entry_kunreading) + ": "
		            + kunYomis + "\n"
		            + getString(R.string.dictionary_entry_onreading) + ": "
		            + onYomis + "\n"
		            + getString(R.string.dictionary_entry_meanings) + ": "
		            + glosses;
		        msg.what = MSG_KANJI_TEXT;
		        data.putString(MSG_PRM_TEXT, txt);
		        data.putInt(MSG_PRM_INFO_ID, infoId);
		        msg.setData(data);
		        handler.sendMessage(msg);			
		    }
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpractice_confusingkanjis_detail);

        this.naviNext = new NaviOnClickListener(true);
        this.naviPrevious = new NaviOnClickListener(false);
        	        
        Button buttonPrev = (Button) findViewById(R.id.studyroom_detail_navi_prev);
        buttonPrev.setOnClickListener(this.naviPrevious);
        Button buttonNext = (Button) findViewById(R.id.studyroom_detail_navi_next);
        buttonNext.setOnClickListener(this.naviNext);
        
        /////////////////////////////
        // Load gestures
        /////////////////////////////
        this.gLibrary = GestureLibraries.fromRawResource(this, R.raw.flashcard_gestures);
        // When the gesture library fails to load, gLibrary is set to null, which turns
        // onGesturePerformed into a no-op; the overlay listener is registered only on success.
        if (!this.gLibrary.load()) {
            this.gLibrary = null;
            Log.e("jpractice", "Gestures failed to load. Disabling...");
        }else{
            GestureOverlayView gestures = (GestureOverlayView)this.findViewById(R.id.jpractice_confusingkanjis_detail_gestures);
            gestures.addOnGesturePerformedListener(this);
            gestures.setGestureVisible(false);            
        }
        /////////////////////////////
        // End load gestures
        /////////////////////////////

        if (items == null){
	        Bundle extras = getIntent().getExtras();
	        this.currentPos = extras.getInt(DataManager.INTENT_PARAM_INDEX, 0);
	        String kanjiList = extras.getString(DataManager.INTENT_PARAM_LIST);
	        items = kanjiList.split(DataManager.SEP_KANJI_LIST);
        } else if (savedInstanceState != null) {
	        // Recreated with the set still shown: its place in the list of sets is kept.
	        this.currentPos = savedInstanceState.getInt(DataManager.INTENT_PARAM_INDEX, 0);
        }
        init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(DataManager.INTENT_PARAM_INDEX, currentPos);
	}
	
	/**
	 * Clears the table and the row map, then adds one row per entry in items. Each row gets a new
	 * id, a click listener that opens the dictionary entry for that kanji, and its own loader
	 * thread. It must run on the UI thread, and items must not be null.
	 */
	private void init(){
        
        TableLayout table = (TableLayout)this.findViewById(R.id.studyroom_detail_table);
        table.removeAllViews();
        this.kanjiInfos.clear();
        for (int i = 0; i < items.length; i++){
        	TableRow tr = (TableRow) this.getLayoutInflater().inflate(R.layout.jpractice_confusingkanjis_detail_tablerow, null);
        	TextView tvKanji = (TextView) tr.findViewWithTag("kanji");
        	tvKanji.setText(items[i]);
        	tvKanji.setOnClickListener(new KanjiOnClickListener(items[i]));        	
        	TextView tvInfo = (TextView) tr.findViewWithTag("info");
        	// The id is incremented before use, so ids start at 1 and match the key used in the
        	// handler message; they go on counting across sets, so no row takes an earlier
        	// set's id.
        	this.kanjiInfoId++;
        	this.kanjiInfos.put(this.kanjiInfoId, tvInfo);
        	Thread t = new LoadKanjiDataThread(this.kanjiInfoId, items[i]);
        	t.start();
        	table.addView(tr, new TableLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        }
	}
	
	private void initCompactVertical(){
        TableLayout table = (TableLayout)this.findViewById(R.id.studyroom_detail_table);		
		int cols = 2;		
		int rows = Math.round(items.length / 2f);
		for (int i = 0; i < rows; i++){
			TableRow tr = new TableRow(this);
			for (int j = 0; j < cols; j++){
				int pos = i * cols + j;
				if (pos >= items.length) {
					TextView tvInfo = new TextView(this);
					tvInfo.setText("");
					TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
					tr.addView(tvInfo, params);
					break;
				}
				Button btnKanji = new Button(this);
				btnKanji.setText(items[pos]);
				TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
				tr.addView(btnKanji, params);
			}
			table.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_JLPT_MAIN, Menu.NONE, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
        // The first item has order 0 and the other two have order 1, so the main menu item is
        // listed first.
        menu.add(Menu.NONE, MENU_JPRACTICE, 1, R.string.studyroom_title).setIcon(R.drawable.jpractice_menu_icon_gray);
        menu.add(Menu.NONE, MENU_KANJI_LIST, 1, R.string.kanjilist).setIcon(R.drawable.jpractice_menu_list_gray);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_JLPT_MAIN:
            {
                Intent i = new Intent(this, MainMenu.class);
                startActivity(i);
            }
            break;
        case MENU_JPRACTICE:
            {
                Intent i = new Intent(this, StudyRoomActivity.class);
                startActivity(i);
            }
            break;
        case MENU_KANJI_LIST:
            {
                // MainActivity is reached through the kanji list menu entry.
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
            }
            break;
        }
		return true;
	}

	@Override
	public void onGesturePerformed(GestureOverlayView view, Gesture gesture) {
        if (this.gLibrary == null) return;
        ArrayList<Prediction> predictions = this.gLibrary.recognize(gesture);
         // We want at least one prediction
         if (predictions.size() > 0) {
            // Only the top prediction is checked, and only when its score is above 1.0. Its name
            // must be exactly "next" or "previous".
            Prediction prediction = predictions.get(0);
            // We want at least some confidence in the result
            if (prediction.score > 1.0) {
                if (prediction.name.equals("next")) {
                    // Calls the button listener directly; the view argument is null because
                    // onClick doesn't use it.
                    this.naviNext.onClick(null);
                }else if (prediction.name.equals("previous")) {
                    this.naviPrevious.onClick(null);
                }
             }
          }				
	}
	
	/** Simpler handling of Kanji selection - start DictionaryEntryActivity */
	private class KanjiOnClickListener implements View.OnClickListener {
		
		private String kanji;
		
		private KanjiOnClickListener(String kanji){
			this.kanji = kanji;
		}
		
		@Override
		public void onClick(View v) {
        	Intent intent = new Intent(DetailedComparisonActivity.this, DictionaryEntryActivity.class);
        	intent.putExtra("literal", this.kanji);
        	DetailedComparisonActivity.this.startActivity(intent);
			
		}
	}
	

	
    /** Direct to next or previous kanji */
	private class NaviOnClickListener implements View.OnClickListener {

		/**
		 * Filled when the listener is created. It is the default set (null ending) from
		 * DataManager's cache, so currentPos is an index into that list.
		 */
		private ArrayList<String> data = DataManager.getData(DetailedComparisonActivity.this); 
		
	    /** Direct to next or previous Kanji. */
	    private boolean isNext = true;
	    
	    private NaviOnClickListener(boolean isNext){
	        this.isNext = isNext;
	    }
	    
	    /**
	     * Steps one place and wraps around: with 10 sets, next from 9 gives 0 and previous from 0
	     * gives 9. The new position is then saved with a blocking commit.
	     */
	    private void updatePosition(){
	        if (isNext)
	        	currentPos++;
	        else
	        	currentPos--;
	        // Assumes data holds at least one set: an empty list leaves currentPos at 0, and the
	        // get in onClick then fails.
	        if (currentPos < 0)
	        	currentPos = data.size() - 1;
	        else if (currentPos >= data.size())
	        	currentPos = 0;
	
	        // persist
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DetailedComparisonActivity.this);
	        SharedPreferences.Editor editor = sp.edit();
	        editor.putInt(MainActivity.STORE_POS, currentPos);
	        editor.commit();
	    }
	
	    @Override
	    public void onClick(View v) {
	        updatePosition();
	        String kanjiList = data.get(currentPos);
	        // Splits the chosen set line into single kanji and replaces the shared items before
	        // rebuilding the table.
	        items = DataManager.createKanjiListParam(kanjiList).split(DataManager.SEP_KANJI_LIST);
	        init();
	    }
	}

}
