package com.draritix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.draritix.jlptpractice.MoreAppsActivity;

public class MarketUtils
{
    
    // --------------------------------------------------------------------------------------------------------------
    // Static Properties
    //

    public final static String MARKET_TESTS                 = "market://search?q=\"JLPT Practice Test\"";
    /**
     * These market URIs need an installed app that handles the market scheme; without one,
     * startActivity throws ActivityNotFoundException.
     */
    public final static String MARKET_JAP_CONV_LITE         = "market://details?id=com.draritix.tapconversation.lite";
    public final static String MARKET_DRARITIX_APPS            = "market://search?q=pub:Draritix Inc.";

    
    // --------------------------------------------------------------------------------------------------------------
    // Static methods
    //
    
    /**
     * Shows the more apps page
     * @param context Activity that will display new page
     */
    public static void showMoreDraritixApps(Context context) {
        // Explicit intent for an activity inside this app, so no market app is needed.
        Intent i = new Intent(context, MoreAppsActivity.class);
        context.startActivity(i);
    }
    
    /**
     * Shows tests market page
     * @param context Activity that will display new page
     */
    public static void showMoreTests(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(MARKET_TESTS));
        context.startActivity(i);
    }
    
    /**
     * Goes to market to purchase or download Tap Conversation Lite
     * @param context Activity that will display new page
     */
    public static void gotoMarketJapConvLite(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_JAP_CONV_LITE));
        context.startActivity(i);
    }

}
