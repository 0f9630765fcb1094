/*
 * Stand-in for the analytics library (not served by any reachable registry). There is no analytics
 * server here: sessions and events are only written to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end");
	}

	public static void onEvent(String event) {
		Log.d(TAG, event);
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		Log.d(TAG, event + " " + parameters);
	}
}
