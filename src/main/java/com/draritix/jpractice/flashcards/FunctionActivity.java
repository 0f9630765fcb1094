/*
 * Lets the user pick how a flashcard session starts and writes each choice as an integer
 * preference before FlashcardActivity is opened. "Start new" stores the normal function, then goes
 * through the order dialog and, for kanji, the JLPT filter dialog, ending in startFlashcards,
 * which wipes saved cards and the set size. The favourites and flipped entries are only enabled
 * when they have items; they force random order and sequential method and open FlashcardActivity
 * directly. The options menu navigates elsewhere, shows help, or opens preferences.
 */
package com.draritix.jpractice.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draritix.jlptpractice.DictionaryUtils;
import com.draritix.jlptpractice.MainMenu;
import com.draritix.jlptpractice.R;
import com.draritix.jpractice.JpracticePreferences;
import com.draritix.jpractice.StudyRoomActivity;
import com.draritix.jpractice.Tools;

public class FunctionActivity extends Activity {
    
    private static final int MENU_JLPT_MAIN = Menu.FIRST + 0;
    private static final int MENU_JPRACTICE = Menu.FIRST + 1;
    private static final int MENU_HELP = Menu.FIRST + 2;
    private static final int MENU_PREF = Menu.FIRST + 3;
    
    private static final int DLG_ERASE_DATA = 1;
    private static final int DLG_HELP = 2;
    private static final int DLG_ORDER = 3;
    private static final int DLG_JLPT_FILTER = 4;
    
    /**
     * Card type read from preferences in onCreate; the order dialog uses it to decide whether the
     * JLPT filter dialog follows.
     */
    private int type;
    /**
     * Kept so the click listeners can build intents, where this would refer to the listener.
     */
    private Context context;
    
    /**
     * Each call commits on its own, so every choice is written before the next dialog or activity
     * opens.
     */
    private static void store(final SharedPreferences sp, final String prm, final int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(prm, value);
        editor.commit();
    }
    
    private void storeFunction(final SharedPreferences sp, final int value) {
        store(sp, Constants.STORE_FUNC_PRM, value);
    }

    private void storeOrder(final SharedPreferences sp, final int value) {
        store(sp, Constants.STORE_ORD_PRM, value);
    }

    private void storeMethod(final SharedPreferences sp, final int value) {
        store(sp, Constants.STORE_METH_PRM, value);
    }
    
    private void storeFilter(final int value) {
        store(Constants.getPreferences(this), Constants.STORE_JLPT_FILTER_PRM, value);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jpractice_fc_selection_function);
        context = this;
        
        // This one preferences object is captured by all the click listeners below.
        final SharedPreferences sp = Constants.getPreferences(this);
        
        type = sp.getInt(Constants.STORE_TYPE_PRM, Constants.STORE_TYPE_VAL_KANJI);
        
        final TextView tv = (TextView) findViewById(R.id.func_start_new);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                storeFunction(sp, Constants.STORE_FUNC_VAL_NORM);

                showDialog(DLG_ORDER);
            }
        });
        
        final TextView tvFavourites = (TextView) findViewById(R.id.func_favourites);
        // With no favourites the entry is disabled and gets no listener.
        final long count = DictionaryUtils.Favourites.count(this);
        if (count > 0) {
            tvFavourites.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    storeFunction(sp, Constants.STORE_FUNC_VAL_FAV);
                    onFuncIsFavOrFlp(sp);
                    final Intent intent = new Intent(context, FlashcardActivity.class);
                    startActivity(intent);
                }
            });
        }
        else {
            tvFavourites.setEnabled(false);
        }
        
        final TextView tvFlipped = (TextView) findViewById(R.id.func_flipped);
        // Percent to fraction: the default 20 gives 0.2, which is passed with the type to count
        // the flipped cards.
        final float limit = sp.getInt(Constants.PREF_PRM_FLIPLIMIT, Constants.PREF_VAL_FLIPLIMIT_DEFAULT) / 100f;
        if (DbTools.FlippedCards.count(this, limit, type) > 0) {
            tvFlipped.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    storeFunction(sp, Constants.STORE_FUNC_VAL_FLP);
                    onFuncIsFavOrFlp(sp);
                    final Intent intent = new Intent(context, FlashcardActivity.class);
                    startActivity(intent);
                }
            });
        }
        else {
            tvFlipped.setEnabled(false);
        }
        type = sp.getInt(Constants.STORE_TYPE_PRM, Constants.STORE_TYPE_VAL_KANJI);
    }
    /**
     * Favourites and flipped sessions always use random order and sequential method, overwriting
     * any earlier choice.
     */
    private void onFuncIsFavOrFlp(final SharedPreferences sp) {
        storeOrder(sp, Constants.STORE_ORD_VAL_RAND);
        storeMethod(sp, Constants.STORE_METH_VAL_SEQ);
    }
    
    /**
     * Deletes every stored card entry and removes the saved set size, so no earlier size carries
     * over into the new session.
     */
    private void startFlashcards() {
        DbTools.FlashCards.deleteAllEntries(this);
        
        // clear current set size
        SharedPreferences sp = Constants.getPreferences(this);
        sp.edit().remove(Constants.STORE_SET_SIZE_PRM).commit();
        
        Intent intent = new Intent(context, FlashcardActivity.class);
        startActivity(intent);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case DLG_ERASE_DATA:
                dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.jpractice_flashcards_caution_clear_old)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
                // Must be requested before the dialog is shown.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                break;
            case DLG_HELP:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.jpractice_fc_help);
                dialog.setTitle(R.string.jpractice_flashcards_help_title);
                dialog.setCancelable(true);
                final Button btn = (Button) dialog.findViewById(R.id.btn_ok);
                // A final copy of the dialog is needed so the anonymous listener can dismiss it.
                final Dialog helpDialog = dialog;
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        helpDialog.dismiss();
                    }
                });
                
                final TextView txt = (TextView) dialog.findViewById(R.id.help_text);
                txt.setText(R.string.jpractice_flashcards_help_func_text);
                break;
            case DLG_ORDER:
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.jpractice_flashcards_study_method)
                .setItems(R.array.flashcard_impr_order, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index other than 0 or 1 leaves order at 0, which matches none of the
                        // STORE_ORD codes.
                        int order = 0;
                        
                        switch (which) {
                            case 0:
                                order = Constants.STORE_ORD_VAL_RAND;
                                break;
                            case 1:
                                order = Constants.STORE_ORD_VAL_LEVEL;
                                break;
                        }
                        
                        SharedPreferences sp = Constants.getPreferences(FunctionActivity.this);

                        storeOrder(sp, order);
                        dialog.dismiss();
                        // Word decks skip the filter and start immediately.
                        if (type == Constants.STORE_TYPE_VAL_KANJI) {
                            showDialog(DLG_JLPT_FILTER);
                        }
                        else {
                            startFlashcards();
                        }
                     }
                })
                .create();
                break;
                
            case DLG_JLPT_FILTER:
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.flashcard_choosefilter)
                .setItems(R.array.flashcard_filters, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list runs in reverse level order: position 0 means all, 1 means
                        // level 4, and so on down to 4 meaning level 1; any other index stores
                        // nothing and keeps the previous filter.
                        switch (which) { 
                            case 0:
                                storeFilter(Constants.STORE_JLPT_FILTER_VAL_ALL);
                                break;
                            case 1:
                                storeFilter(Constants.STORE_JLPT_FILTER_VAL_4);
                                break;
                            case 2:
                                storeFilter(Constants.STORE_JLPT_FILTER_VAL_3);
                                break;
                            case 3:
                                storeFilter(Constants.STORE_JLPT_FILTER_VAL_2);
                                break;
                            case 4:
                                storeFilter(Constants.STORE_JLPT_FILTER_VAL_1);
                                break;
                        }
                        dialog.dismiss();
                        
                        // Both the word path and the kanji path end here, after every preference
                        // has been committed.
                        startFlashcards();
                     }
                })
                .create();
                break;
                
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_JLPT_MAIN, Menu.NONE, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(Menu.NONE, MENU_JPRACTICE, 1, R.string.studyroom_title).setIcon(R.drawable.jpractice_menu_icon_gray);
        menu.add(Menu.NONE, MENU_HELP, 1, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
        // The preferences entry is added only when the named package is installed on the device.
        if (Tools.isPackageInstalled("com.draritix.jpractice.flashcards.pro", getApplicationContext())) {
            menu.add(Menu.NONE, MENU_PREF, 1, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);
        }
        return true;
    }
    

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_JLPT_MAIN:
                final Intent intent = new Intent(this, MainMenu.class);
                startActivity(intent);
                // Finishing keeps this screen off the back stack after navigating away.
                finish();
                break;
            case MENU_JPRACTICE:
                final Intent intent2 = new Intent(this, StudyRoomActivity.class);
                startActivity(intent2);
                finish();
                break;
            case MENU_HELP:
                showDialog(DLG_HELP);
                break;
            case MENU_PREF:
                // Preferences open on top of this screen without finishing it, so the user comes
                // back here.
                final Intent intent3 = new Intent(this, JpracticePreferences.class);
                startActivity(intent3);
                break;

        }
        return true;
    }
}
