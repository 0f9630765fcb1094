/*
 * Hub screen listing the study apps. Each resume starts a worker thread that lazily builds the
 * static apps list and posts MSG_LOADING_FINISH to the handler, which then wires the
 * confusing-kanji, word-group and flashcard rows on the main thread. The first two rows open their
 * activity directly or, when Tools.hasAppData reports no data, show the no-data dialog first.
 * Their badges count shop sets not yet installed, found through a DataManager loaded by
 * reflection. The flashcards row depends on whether the pro package is reported installed, and the
 * options menu offers main menu, preferences and more apps.
 */
package com.draritix.jpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.draritix.jlptpractice.MainMenu;
import com.draritix.jlptpractice.R;
import com.draritix.jpractice.confusingkanjis.MainActivity;
import com.draritix.jpractice.flashcards.TypeActivity;
import com.draritix.utils.MarketUtils;

import java.util.ArrayList;
import java.util.List;

public class StudyRoomActivity extends Activity {

	//constants
	private static final int MENU_JLPT_MAIN = 1;
	private static final int MENU_PREF = 2;
	private static final int MENU_MORE = 4;
	
	private static final int DIALOG_NODATA = 1;
	private static final int DIALOG_NOT_INSTALLED = 2;
	private static final int DIALOG_NEW_PKG_AVAIL = 3;

	/**
	 * Static so that the no-data dialog, which is created once and reused, can read the activity
	 * of whichever demo row was clicked last; its No button launches it.
	 */
	private static Class<? extends Activity> clsLastClickedActivity = null;

	private ArrayList<TextView> items = new ArrayList<TextView>();
	
	//adview
	private AdView adView;
	
	/**
	 * SET_PREFIX is handed to Tools.hasAppData when deciding whether a row runs in demo mode.
	 */
	public static class Constants {

		public static final String SET_PREFIX = "set";
	}

	/**
	 * Filled once by initApps and then kept for the whole process, since later calls return early
	 * while it is non-null.
	 */
	static ArrayList<AppStruct> apps = null;
	
	/**
	 * Runs on the worker thread started in onResume; all three entries have no parent, so
	 * AppStructComparator would order them by their own package names.
	 */
	static synchronized void initApps(Resources res) {
		
		if (apps == null) {

			apps = new ArrayList<AppStruct>();
			
			AppStruct confusingKanjisApp = new AppStruct(
					"com.draritix.jpractice.confusingkanjis",
					res.getString(R.string.studyroom_appname_confusingkanjis),
					res.getString(R.string.studyroom_shop_expl_confusingkanjis),
					MainActivity.class,
					null);
			apps.add(confusingKanjisApp);

			AppStruct flashcardsApp = new AppStruct(
					"com.draritix.jpractice.flashcards",
					res.getString(R.string.studyroom_appname_flashcards),
					res.getString(R.string.studyroom_shop_expl_flashcards),
					TypeActivity.class,
					null);
			flashcardsApp.isSingleApplication = true;
			apps.add(flashcardsApp);
			
			AppStruct wordGroupsApp = new AppStruct(
					"com.draritix.jpractice.wordgroups",
					res.getString(R.string.studyroom_appname_wordgroups),
					res.getString(R.string.studyroom_shop_expl_wordgroups),
					com.draritix.jpractice.wordgroups.MainActivity.class,
					null);
			apps.add(wordGroupsApp);
		}
	}

	/**
	 * Called off the main thread; the Handler was created with this activity on the main thread,
	 * so sending MSG_LOADING_FINISH moves the view work back onto it.
	 */
	private void init() {
		
		initApps(this.getResources());
		
		items.clear();
		
		handler.sendEmptyMessage(MSG_LOADING_FINISH);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpractice_main);
		
		//admob adview
		this.adView = (AdView) this.findViewById(R.id.adView);
		
		//load ads
		AdRequest adRequest = new AdRequest.Builder().build();
		// The AdView comes from the jpractice_main layout set just above, so setContentView must
		// run first.
		adView.loadAd(adRequest);
		
		Button b = (Button) this.findViewById(R.id.studyroom_shop);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(StudyRoomActivity.this, StudyRoomShopActivity.class);
				StudyRoomActivity.this.startActivity(intent);				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new thread on every resume reruns init, so rows, demo flags and badges are recomputed
		// each time the screen returns.
		Thread t = new Thread() {
			public void run() {
				StudyRoomActivity.this.init();
			}
		};
		t.start();
	}

	/**
	 * Builds the dialogs requested through showDialog; the Activity caches each one by id after
	 * the first call, so their content is fixed at creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_NODATA:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.studyroom_nodata)
			.setCancelable(false)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					Intent intent = new Intent(StudyRoomActivity.this, StudyRoomShopActivity.class);
					StudyRoomActivity.this.startActivity(intent);
					
				}
			}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					// No still opens the demo row's activity recorded in clsLastClickedActivity;
					// Yes goes to the shop instead.
					if (clsLastClickedActivity != null) {
						Intent intent = new Intent(StudyRoomActivity.this, clsLastClickedActivity);
						StudyRoomActivity.this.startActivity(intent);
					}
				}
			})
			.create();
			
			//hide the dialog title
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			break;

		case DIALOG_NOT_INSTALLED:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.jpractice_flashcards_not_avail_buy)
			.setCancelable(false)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					// Opens a market search for the pro flashcards package.
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://search?q=pname:com.draritix.jpractice.flashcards.pro"));
					
					StudyRoomActivity.this.startActivity(goToMarket);					
				}
			}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.create();
			
			//hide the dialog title
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			break;
			
		case DIALOG_NEW_PKG_AVAIL:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.jpractice_newdata)
			.setCancelable(false)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					Intent intent = new Intent(StudyRoomActivity.this, StudyRoomShopActivity.class);
					StudyRoomActivity.this.startActivity(intent);					
				}
			}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.create();
			
			//hide the dialog title
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Row click handler for data-backed apps: in demo mode it records the activity and asks
	 * through DIALOG_NODATA whether to visit the shop; otherwise it launches the activity straight
	 * away.
	 */
	private class RowOnClickListener implements View.OnClickListener {

		private Class<? extends Activity> activity;
		private Context context;
		private boolean isDemo = false;
		
		RowOnClickListener(Context context, Class<? extends Activity> activity) {
			this.context = context;
			this.activity = activity;
		}

		RowOnClickListener(Context context, Class<? extends Activity> activity, boolean isDemo) {
			this(context, activity);
			
			this.isDemo = isDemo;
		}

		@Override
		public void onClick(View v) {
			
			if (isDemo) {
				
				clsLastClickedActivity = activity;
				
				StudyRoomActivity.this.showDialog(StudyRoomActivity.DIALOG_NODATA);
			}
			else {

				Intent intent = new Intent(context, activity);
				StudyRoomActivity.this.startActivity(intent);
			}
		}

	}
	
	/**
	 * Click handler for the flashcards row, which launches TypeActivity when the pro package was
	 * reported installed and otherwise offers the market dialog.
	 */
	private class RowMarketOnClickListener implements View.OnClickListener {

		private Class<? extends Activity> activity;
		private Context context;
		private boolean isInstalled = false;
		
		private RowMarketOnClickListener(Context context, Class<? extends Activity> activity, boolean isInstalled) {
			this.context = context;
			this.activity = activity;
			this.isInstalled = isInstalled;
		}

		@Override
		public void onClick(View v) {
			
			if (this.isInstalled) {
			
				Intent intent = new Intent(context, activity);
				StudyRoomActivity.this.startActivity(intent);				
			}
			else {

				StudyRoomActivity.this.showDialog(StudyRoomActivity.DIALOG_NOT_INSTALLED);
			}
		}

	}

	/**
	 * Both cases touch views, so messages must arrive on the main thread; MSG_LOADING_START
	 * appends the loading layout to the apps container.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			case MSG_LOADING_START:
				
				//show the loading indicator
				LinearLayout appsLayout = (LinearLayout) StudyRoomActivity.this.findViewById(R.id.studyroom_main_apps);
				appsLayout.addView(StudyRoomActivity.this.getLayoutInflater().inflate(R.layout.loading, null));
				break;
				
			case MSG_LOADING_FINISH:
				
				//finished loading sets to study
				float dimText = StudyRoomActivity.this.getResources().getDimension(R.dimen.jpractice_main_item_text);

				//confusing kanjis
				StudyRoomActivity.this.initContainerApp(
						dimText,
						R.id.jpractice_main_app_confusingkanjis,
						R.id.img_confusingkanjis,
						R.id.jpractice_main_app_ck_notif,
						MainActivity.class);

				//word groups
				StudyRoomActivity.this.initContainerApp(
						dimText,
						R.id.jpractice_main_app_wordgroups,
						R.id.img_wordgroups,
						R.id.jpractice_main_app_wg_notif,
						com.draritix.jpractice.wordgroups.MainActivity.class);

				//flashcards	
		        TextView tv = (TextView) StudyRoomActivity.this.findViewById(R.id.jpractice_main_app_flashcards);
		    	// Flashcards skips initContainerApp: its click depends on the pro package rather
		    	// than on set data, and it gets no badge.
		    	tv.setTextSize(dimText);
		        
		    	ImageView iv = (ImageView) StudyRoomActivity.this.findViewById(R.id.img_flashcards);
		        
		        //see if flashcards pro is installed at all
		    	boolean isFlashCardsProInstalled = Tools.isPackageInstalled("com.draritix.jpractice.flashcards.pro", StudyRoomActivity.this);

		    	RowMarketOnClickListener onClick =
		    			new RowMarketOnClickListener(
		    					StudyRoomActivity.this,
		    					com.draritix.jpractice.flashcards.TypeActivity.class,
		    					isFlashCardsProInstalled);
		    	
		    	tv.setOnClickListener(onClick);
		    	iv.setOnClickListener(onClick);
		    	
		    	// Without the pro package the row gets the preview background; padding is set
		    	// afterwards in dp, since setting a background resource can replace the view's
		    	// padding with the drawable's.
		    	if (!isFlashCardsProInstalled) {
		    		
		    		tv.setBackgroundResource(R.drawable.jpractice_item_preview);

		    		tv.setPadding(
		    				StudyRoomActivity.this.convertDpToPx(5),
		    				StudyRoomActivity.this.convertDpToPx(10),
		    				StudyRoomActivity.this.convertDpToPx(2),
		    				StudyRoomActivity.this.convertDpToPx(10));
		    	}
		        
                break;
			}
		}
	};
	
	/**
	 * Scales dp by the screen density and truncates, so 5 dp at density 1.5 gives 7.5 and returns
	 * 7.
	 */
	private int convertDpToPx(int dp) {
		 Resources r = this.getResources();
		 return (int) TypedValue.applyDimension(
				 TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	 }
	
	private void updateNotification(
			int idNotification,
			Class<? extends Activity> clsActivity) {
		
		// The sets' package is taken from the activity class, for example
		// com.draritix.jpractice.wordgroups for the word-group MainActivity.
		String pkg = clsActivity.getPackage().getName();
		
		try {
			
			//initialize the sets data manager
			Class<?> cDataManager = Class.forName(pkg + ".DataManager");
    		// The DataManager loaded here lives in that same package and is asked for installed
    		// set names under pkg plus a dot.
    		DataManager dm = (DataManager) cDataManager.newInstance();
			
    		List<String> installedSets = dm.getPackagesStartingWith(
    				this,
    				pkg + ".");
    		int cntNotInstalled = 0;
			
			ArrayList<String> availableSets = new ArrayList<String>();
			// Shop entries under pkg are reduced to the text after their last dot; an entry such
			// as 'com.draritix.jpractice.wordgroups.n5' becomes 'n5'.
			for (String availableSet : StudyRoomShopActivity.AVAILABLE_SETS) {
				
				if (availableSet.startsWith(pkg)) {
					
					availableSets.add( 
							availableSet.substring(
									availableSet.lastIndexOf('.') + 1) );
				}					
			}
			
			for (String setName : availableSets) {
				
				// The count is correct only if getPackagesStartingWith returns names in that same
				// short form; with shop names n5 and n4 and an installed list of [n5], the badge
				// shows 1.
				if (!installedSets.contains(setName)) {
					cntNotInstalled ++;
				}
			}
			
			TextView tv = (TextView) this.findViewById(idNotification);
			
			// A zero count hides the badge entirely; GONE also frees its layout space.
			if (cntNotInstalled > 0) {
			
				tv.setText(cntNotInstalled + "");
				tv.setVisibility(View.VISIBLE);
			}
			else {
				
				tv.setVisibility(View.GONE);
			}
			
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showDialog(DIALOG_NEW_PKG_AVAIL);
				}
			});
			
		} catch (ClassNotFoundException e) {
			
			// Reflection failures are logged and leave the badge as the layout defines it, while
			// the row's click handler stays in place.
			Log.e("jpractice", e.getMessage());
		} catch (InstantiationException e) {
			Log.e("jpractice", e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e("jpractice", e.getMessage());
		}
	}
	
	private void initContainerApp(
			float dimText,
			int idTextView,
			int idIcon,
			int idNotification,
			Class<? extends Activity> clsActivity) {
		
        TextView tv = (TextView) this.findViewById(idTextView);
    	tv.setTextSize(dimText);

        // The row is in demo mode exactly when Tools.hasAppData reports no data for the activity's
        // package under SET_PREFIX.
        View.OnClickListener onClick =
    			new RowOnClickListener(
    					this,
    					clsActivity,
    					!Tools.hasAppData(
    							this,
    							clsActivity.getPackage().getName(),
    							Constants.SET_PREFIX));
    	
	    ImageView iv = (ImageView) this.findViewById(idIcon);
    	tv.setOnClickListener(onClick);
    	iv.setOnClickListener(onClick);
    	
    	this.updateNotification(idNotification, clsActivity);
	}
	
	private static final int MSG_LOADING_START = 1;
	private static final int MSG_LOADING_FINISH = 2;

	@Override
	public boolean onCreateOptionsMenu(
    		Menu menu) {

		menu.add(0, MENU_JLPT_MAIN, 0, R.string.mainmenu)
			.setIcon(android.R.drawable.ic_menu_myplaces);

		//display preferences only when flashcards are installed
		if (Tools.isPackageInstalled(
				"com.draritix.jpractice.flashcards.pro",
				getApplicationContext())) {
		
			// The preferences entry appears only when the pro flashcards package is reported
			// installed, matching the flashcards row's check.
			menu.add(0, MENU_PREF , 1, R.string.preferences)
				.setIcon(android.R.drawable.ic_menu_preferences);
		}
		
		menu.add(0, MENU_MORE, 2, R.string.more_apps)
			.setIcon(android.R.drawable.ic_menu_add);
		
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(
    		MenuItem item) {
    	
		switch(item.getItemId()) {
		case MENU_JLPT_MAIN:
			
			Intent intent = new Intent(this, MainMenu.class);
			startActivity(intent);
	    	// finish() removes the study room from the back stack, so Back from the main menu does
	    	// not return here.
	    	finish();
			break;
			
		case MENU_PREF:
		
			intent = new Intent(this, JpracticePreferences.class);
			startActivity(intent);
			break;

		case MENU_MORE:

			MarketUtils.showMoreDraritixApps(this);
			break;
			
		default:
			break;
		}
    	
    	// Every id, handled or not, also goes on to the superclass, whose result is returned.
    	return super.onOptionsItemSelected(item);
    }
}
