/*
 * Fills each kanji-of-the-day home-screen widget. onUpdate first checks the stored terms
 * acceptance against the installed version code. When they match, it loads the day's kanji and
 * shows its literal, meanings and readings, and a tap opens that entry; otherwise each widget
 * shows a prompt and opens the main menu. The last non-null arguments given to onUpdate are cached
 * on the instance, and every instance is kept in the static providers list until onDeleted removes
 * it.
 */
package com.draritix.jlptpractice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.RemoteViews;

import com.draritix.kanjidict2.Kanji;
import com.draritix.utils.CollectionUtils;

import java.util.ArrayList;

public class KanjiOfTheDayWidget extends AppWidgetProvider{
	/**
	 * The instance initializer adds every new instance, whichever constructor runs.
	 */
	public static ArrayList<AppWidgetProvider> providers = new ArrayList<AppWidgetProvider>();
	 {
		 providers.add(this);
	 }
	
	public KanjiOfTheDayWidget() {
		
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		KanjiOfTheDayWidget.providers.remove(this);
		
		super.onDeleted(context, appWidgetIds);
	}

	private Context context = null;
	private AppWidgetManager appWidgetManager = null;
	private int[] ids = null;
	
	/**
	 * Keeps each non-null argument and otherwise the earlier value, so a call with a null reuses
	 * the last known one; returns true only once all three are known.
	 */
	private boolean updateParamValid(Context context, AppWidgetManager appWidgetManager, int[] ids) {
		if (context != null) {
			this.context = context;
		}
		if (appWidgetManager != null) {
			this.appWidgetManager = appWidgetManager;
		}
		if (ids != null) {
			this.ids = ids;
		}
		
		return (this.context != null && this.appWidgetManager != null && this.ids != null);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (updateParamValid(context, appWidgetManager, appWidgetIds)) {
			context = this.context;
			appWidgetManager = this.appWidgetManager;
			appWidgetIds = this.ids;
			
			// Check tos.accepted and TOS version
			final SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			try {
				// Missing settings default to not accepted and version -1, so the prompt is shown.
				// A new version code also brings the prompt back until the terms are accepted
				// again.
				if (sp.getBoolean("tos.accepted", false) && sp.getInt("tos.version", -1) == context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode) {
					DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(context);
					long rid = JapaneseUtils.getKanjiOfTheDayId(context, kd);
					// A negative id means the context-based pick gave no result, so the
					// parameterless overload supplies one.
					if (rid < 0) {
						rid = JapaneseUtils.getKanjiOfTheDayId();
					}
					Kanji k = kd.getKanji(rid, true);
					// If no kanji loads, no widget is redrawn and each keeps its last content.
					if (k != null) {
						for (int appWidgetId : appWidgetIds) {				
							Intent intent = new Intent(context, DictionaryEntryActivity.class);
							intent.putExtra(
								BaseColumns._ID, 
								k.getId()
							);
							
							// Request code 0 with FLAG_UPDATE_CURRENT makes all widgets share one
							// PendingIntent whose extras come from the latest intent; each carries
							// the same kanji id, so every widget opens the same entry.
							PendingIntent pendingIntent = PendingIntent.getActivity(
								context, 
								0, 
								intent,     
								PendingIntent.FLAG_UPDATE_CURRENT
							);
							
							int layout;
							// A widget id with no info left makes this throw, and that widget is
							// skipped.
							try {
								layout = appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout;
							} catch (Exception e) { continue; }
							
							RemoteViews views = new RemoteViews(
								context.getPackageName(),
								layout
							);
							
							views.setOnClickPendingIntent(
								R.id.kanjioftheday_layout, 
								pendingIntent
							);
							
							views.setTextViewText(
								R.id.kanjioftheday_literal, 
								k.getValue()
							);
	
							views.setTextViewText(
								R.id.kanjioftheday_meanings, 
								CollectionUtils.join(k.getDefinitions(), ", ")
							);
							
							views.setTextViewText(
								R.id.kanjioftheday_readings, 
								CollectionUtils.join(k.getPronunciations(), ", ")
							);
										
							appWidgetManager.updateAppWidget(appWidgetId, views);
						}
					}
				} else {
					for (int appWidgetId : appWidgetIds) {				
						Intent intent = new Intent(context, MainMenu.class);
						
						PendingIntent pendingIntent = PendingIntent.getActivity(
							context, 
							0, 
							intent,                       
							PendingIntent.FLAG_UPDATE_CURRENT
						);

						// A widget without info is skipped, as in the accepted branch.
						int layout;
						try {
							layout = appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout;
						} catch (Exception e) { continue; }
						
						RemoteViews views = new RemoteViews(
							context.getPackageName(),
							layout
						);
						
						views.setOnClickPendingIntent(
							R.id.kanjioftheday_layout, 
							pendingIntent
						);
						
						views.setTextViewText(
							R.id.kanjioftheday_literal, 
							""
						);

						views.setTextViewText(
							R.id.kanjioftheday_meanings, 
							context.getText(R.string.pleaseaccepttos)
						);
						
						views.setTextViewText(
							R.id.kanjioftheday_readings, 
							""
						);
									
						appWidgetManager.updateAppWidget(appWidgetId, views);
					}	
				}
			} catch (PackageManager.NameNotFoundException e) { Log.e("JLPTPractice", "Couldn't find myself... odd...", e); }
		}
	}
}
