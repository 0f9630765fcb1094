/*
 * Preference keys for the flashcard screens, the default values and integer codes stored under
 * them, and a helper that returns the preferences they live in.
 */
package com.draritix.jpractice.flashcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Constants {
    
    public static final String PREFERENCES = "jpractice.flashcards";
    
    public static final String PARAM_HISTORY_LIMIT = "param.history.set.size";
    
    /**
     * Flip limit is kept as a whole percentage; FunctionActivity divides by 100, so the default 20
     * becomes 0.2.
     */
    public static final String PREF_PRM_FLIPLIMIT = "preference_jpractice_flashcards_fliplimit";
    public static final String PREF_PRM_DECKSIZE = "preference_jpractice_flashcards_decksize";
    public static final int PREF_VAL_DECKSIZE_DEFAULT = 50;
    public static final int PREF_VAL_FLIPLIMIT_DEFAULT = 20;
    
    /**
     * Function codes; FunctionActivity writes NORM for a new session, FAV for favourites and FLP
     * for flipped cards.
     */
    public static final String STORE_FUNC_PRM = "store.function";
    public static final int STORE_FUNC_VAL_NORM = 1;
    public static final int STORE_FUNC_VAL_FAV = 2;
    public static final int STORE_FUNC_VAL_FLP = 3;
    public static final int STORE_FUNC_VAL_STA = 4;
    
    /**
     * FunctionActivity reads the type under this key, falling back to KANJI, and shows the JLPT
     * filter only for that type.
     */
    public static final String STORE_TYPE_PRM = "store.type";
    public static final int STORE_TYPE_VAL_KANJI = 1;
    public static final int STORE_TYPE_VAL_WORD = 2;

    public static final String STORE_ORD_PRM = "store.order";
    public static final int STORE_ORD_VAL_RAND = 1;
    public static final int STORE_ORD_VAL_LEVEL = 2;

    public static final String STORE_IS_CONTINUING = "store.continuing";

    public static final String STORE_METH_PRM = "store.method";
    public static final int STORE_METH_VAL_SEQ = 1;
    public static final int STORE_METH_VAL_INC = 2;

    public static final String STORE_INFO_PRM = "store.info";
    public static final int STORE_INFO_VAL_READ = 1;
    public static final int STORE_INFO_VAL_MEAN = 2;
    public static final int STORE_INFO_VAL_ALL = 3;

    public static final String STORE_SET_SIZE_PRM = "store.set_size";

    public static final String STORE_STAPLE_SIZE_PRM = "store.staple_size";
    public static final int STORE_STAPLE_SIZE_DEFAULT = 6;
    
    public static final String STORE_JLPT_FILTER_PRM = "store.jlpt_filter";
    /**
     * ALL is 10, outside the level range 1 to 4, so it cannot collide with a level code.
     */
    public static final int STORE_JLPT_FILTER_VAL_ALL = 10;
    public static final int STORE_JLPT_FILTER_VAL_1 = 1;
    public static final int STORE_JLPT_FILTER_VAL_2 = 2;
    public static final int STORE_JLPT_FILTER_VAL_3 = 3;
    public static final int STORE_JLPT_FILTER_VAL_4 = 4;

    public static final String PRM_FROM_ACTIVITY = "came.from.activity";
    public static final int VAL_FROM_ACTIVITY_MAIN = 1;
    public static final int VAL_FROM_ACTIVITY_STUDYROOM = 2;
    
    /**
     * Package-private mutable flag.
     */
    static boolean DIALOG_ADDITIONAL_REVIEW_ITEMS_SHOWN = false;
    
    /**
     * Returns the default shared preferences, so the PREFERENCES name above is not what selects
     * the store here.
     */
    public static SharedPreferences getPreferences(final Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
}
