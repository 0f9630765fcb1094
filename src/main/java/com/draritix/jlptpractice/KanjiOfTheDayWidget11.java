/*
 * Keeps a small home-screen widget showing one kanji, redrawn each time the system calls onUpdate.
 * Each instance adds itself to the static providers list when built and removes itself in
 * onDeleted. onUpdate first merges its arguments into stored fields through updateParamValid, then
 * checks the terms-of-service preferences. If the terms are accepted, the kanji of the day is
 * drawn into every widget and a tap opens its dictionary entry; otherwise each widget shows "X"
 * and a tap opens the main menu.
 */
package com.draritix.jlptpractice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.draritix.kanjidict2.Kanji;

import java.util.ArrayList;

public class KanjiOfTheDayWidget11 extends AppWidgetProvider {
	
	//a list of current providers
	public static ArrayList<AppWidgetProvider> providers = new ArrayList<AppWidgetProvider>();
	
	//we need to keep context, appWidgetManager and widgetIds since we need to call them manually from
	//various places
	private Context context = null;
	/**
	 * Filled from the last onUpdate call that passed non-null values, and null until then.
	 */
	private AppWidgetManager appWidgetManager = null;
	private int[] ids = null;
	
	//Constructor adds this provider to the list of providers
	public KanjiOfTheDayWidget11(){
		super();
		providers.add(this);
	}
	
	//automatically remove this object from the list of providers
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		providers.remove(this);
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Saves the non-null context, appWidgetManager and ids for later calls.
	 * @return true if all three are known
	 */
	private boolean updateParamValid(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		// A null argument keeps the stored value, so a later call with nulls succeeds only after
		// some call has stored all three.
		if(context != null){
			this.context = context;
		}
		if(appWidgetManager != null){
			this.appWidgetManager = appWidgetManager;
		}
		if(appWidgetIds != null){
			this.ids = appWidgetIds;
		}
		if(this.context == null || this.appWidgetManager == null || this.ids == null){
			return false;
		}
		return true;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {		
		if(updateParamValid(context, appWidgetManager, appWidgetIds)){
			context = this.context;
			appWidgetManager = this.appWidgetManager;
			appWidgetIds = this.ids;
			SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			try {
				// Acceptance needs the stored version to equal this package's current versionCode,
				// so once the versionCode changes the widget shows the not-accepted view until the
				// stored version is updated.
				boolean tosAccepted = preferences.getBoolean("tos.accepted", false) && 
										(preferences.getInt("tos.version", -1) == context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode);
	
				if(tosAccepted){
					
					DictionaryUtils.KanjiDict2 kd = new DictionaryUtils.KanjiDict2(context);
					
					long id = JapaneseUtils.getKanjiOfTheDayId(context, kd);
					// A negative id means the dictionary lookup gave no result, so the overload
					// without a dictionary supplies one.
					if(id < 0){
						id = JapaneseUtils.getKanjiOfTheDayId();
					}
					
					Kanji kanji = kd.getKanji(id, true);
					
					// If no kanji is found, the widgets are left as they were.
					if(kanji != null){
						for(int id1 : appWidgetIds){
							Intent intent = new Intent(context, DictionaryEntryActivity.class);
							intent.putExtra("_id", kanji.getId());
							// Request code 0 for every widget means they share one PendingIntent,
							// and FLAG_UPDATE_CURRENT writes the current kanji id into its extras.
							PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

							int initialLayout = -1;
							try {
								// getAppWidgetInfo can return null for an unknown id; the
								// exception is swallowed, -1 stays, and that widget is skipped.
								initialLayout = appWidgetManager.getAppWidgetInfo(id1).initialLayout;
							} catch(Exception e){}
							if (initialLayout != -1) {	
								RemoteViews views = new RemoteViews(context.getPackageName(), initialLayout);
						        // Only the kanji text is tappable here, while the not-accepted
						        // view makes the whole layout tappable.
						        views.setOnClickPendingIntent(R.id.kanjioftheday_literal, pendingIntent);
							    views.setTextViewText(R.id.kanjioftheday_literal, kanji.getValue());
							    appWidgetManager.updateAppWidget(id1, views);
							}
						}
					}
				} else {
					for(int id1 : appWidgetIds){
						Intent intent = new Intent(context, MainMenu.class);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

						// As in the accepted branch, a widget with no info is skipped.
						int initialLayout = -1;
						try {
							initialLayout = appWidgetManager.getAppWidgetInfo(id1).initialLayout;
						} catch(Exception e){}
						if (initialLayout == -1) continue;
						RemoteViews views = new RemoteViews(context.getPackageName(), initialLayout);
				        views.setOnClickPendingIntent(R.id.kanjioftheday_layout, pendingIntent);
					    views.setTextViewText(R.id.kanjioftheday_literal, "X");
					    appWidgetManager.updateAppWidget(id1, views);
					}
				}
			} catch(PackageManager.NameNotFoundException e){
				// getPackageInfo failing ends the update before any widget is drawn.
				Log.e("JLPTPractice", "Couldn't find myself... odd...", e);
			}
		}
	}
}
