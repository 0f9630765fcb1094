/*
 * Shows a table of study apps and, under each one, its data sets, each marked as installed or
 * offered for download from the market. On the first onResume, init builds the ordered rows list
 * from StudyRoomActivity.apps, adding hard-coded sets after each known app. It then posts
 * MSG_LOADING_FINISH, and the handler turns rows into table rows on the main thread. A set that is
 * not installed gets a status button that opens its market page. Clicking any title shows that
 * entry's description in the shared explanation text view.
 */
package com.draritix.jpractice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draritix.jlptpractice.R;
import com.draritix.jpractice.confusingkanjis.set00.DataActivity;

import java.util.ArrayList;

public class StudyRoomShopActivity extends Activity {

	/**
	 * Filled by the static initializer when the class loads; public and mutable, so any code can
	 * change it.
	 */
	public static ArrayList<String> AVAILABLE_SETS = new ArrayList<String>();

	static {
		AVAILABLE_SETS.add("com.draritix.jpractice.confusingkanjis.set01");
		AVAILABLE_SETS.add("com.draritix.jpractice.confusingkanjis.set02");
		AVAILABLE_SETS.add("com.draritix.jpractice.wordgroups.set01");
		AVAILABLE_SETS.add("com.draritix.jpractice.wordgroups.set02");
		AVAILABLE_SETS.add("com.draritix.jpractice.wordgroups.set03");
	}

	/**
	 * Static, so they are loaded from resources once, by the first onCreate, and every later
	 * instance shares them.
	 */
	private static String STATUS_INSTALLED = null;
	private static String STATUS_NOT_INSTALLED = null;

	private boolean initialized = false;
	private static final int MSG_LOADING_START = 1;
	private static final int MSG_LOADING_FINISH = 2;
	/**
	 * Flat list in display order, where each app entry is followed by its sets; init fills it and
	 * the handler reads it.
	 */
	private ArrayList<AppStruct> rows = new ArrayList<AppStruct>();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jpractice_main_shop);
        // Checking only the first label is enough because both labels are assigned together.
        if (STATUS_INSTALLED == null) {
        	STATUS_INSTALLED = getString(R.string.studyroom_shop_installed);
        	STATUS_NOT_INSTALLED = getString(R.string.studyroom_shop_download);
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Guards init so that repeated resumes do not append the same rows again; install status
		// is therefore computed once per activity instance.
		if (!initialized) {
			initialized = true;
			init();
		}
		super.onResume();
	}

	private void init() {
		// StudyRoomActivity.apps must be filled before the loop below reads it.
		StudyRoomActivity.initApps(getResources()); // ensure that the apps are loaded
		for (AppStruct as: StudyRoomActivity.apps) {
			// An app without an activity class is skipped together with all of its sets, because
			// continue also skips the package branches below.
			if (as.clsActivity != null) {
				rows.add(as);
			} else {
				continue;
			}

			// Only these three packages get an icon and sets; any other app is listed alone and
			// keeps the layout's default icon.
			if ("com.draritix.jpractice.confusingkanjis".equals(as.pkg)) {
				as.imageId = R.drawable.img_confusingkanjis;

				AppStruct demoSet = new AppStruct("com.draritix.jpractice.confusingkanjis.set00", 
						getString(R.string.studyroom_confusingkanjis_00_title), 
						getString(R.string.studyroom_confusingkanjis_00_desc), 
						DataActivity.class,
						null);
				// The demo set runs as an activity inside this app, so it counts as installed
				// without a package lookup.
				demoSet.isInstalled = true;
				demoSet.isApplication = false;
				rows.add(demoSet);
				
				// REGULAR APPS
				AppStruct aset = new AppStruct("com.draritix.jpractice.confusingkanjis.set01", 
						getString(R.string.studyroom_confusingkanjis_01_title), 
						getString(R.string.studyroom_confusingkanjis_01_desc), 
						null, null);
				// Looks the package up through PackageManager; a missing package yields false and
				// shows the download button.
				aset.isInstalled = Tools.isPackageInstalled("com.draritix.jpractice.confusingkanjis.set01", this);
				aset.isApplication = false;
				rows.add(aset);
				
				AppStruct aset1 = new AppStruct("com.draritix.jpractice.confusingkanjis.set02", 
						getString(R.string.studyroom_confusingkanjis_02_title), 
						getString(R.string.studyroom_confusingkanjis_02_desc), 
						null, null);
				aset1.isInstalled = Tools.isPackageInstalled("com.draritix.jpractice.confusingkanjis.set02", this);
				aset1.isApplication = false;
				rows.add(aset1);
			} else if ("com.draritix.jpractice.flashcards".equals(as.pkg)) {
				as.imageId = R.drawable.img_flashcards;
				
				// The pro flashcards package is listed as a data-set row, so it gets the same
				// installed or download button.
				AppStruct flashSet = new AppStruct("com.draritix.jpractice.flashcards.pro", 
						getString(R.string.studyroom_shop_item_flashcards), 
						getString(R.string.studyroom_shop_item_flashcards_desc), 
						null, null);
				flashSet.isInstalled = Tools.isPackageInstalled("com.draritix.jpractice.flashcards.pro", this);
				flashSet.isApplication = false;
				rows.add(flashSet);
			} else if ("com.draritix.jpractice.wordgroups".equals(as.pkg)) {
				as.imageId = R.drawable.img_wordgroups;
				
				AppStruct demoSet = new AppStruct("com.draritix.jpractice.wordgroups.set00", 
						getString(R.string.studyroom_wordgroups_00_title), 
						getString(R.string.studyroom_wordgroups_00_desc), 
						com.draritix.jpractice.wordgroups.set00.DataActivity.class, 
						null);
				demoSet.isInstalled = true;
				demoSet.isApplication = false;
				rows.add(demoSet);
				
				// REGULAR APPS
				AppStruct aset = new AppStruct("com.draritix.jpractice.wordgroups.set01", 
						getString(R.string.studyroom_wordgroups_01_title), 
						getString(R.string.studyroom_wordgroups_01_desc), 
						null, null);
				aset.isInstalled = Tools.isPackageInstalled("com.draritix.jpractice.wordgroups.set01", this);
				aset.isApplication = false;
				rows.add(aset);
				
				AppStruct aset1 = new AppStruct("com.draritix.jpractice.wordgroups.set02", 
						getString(R.string.studyroom_wordgroups_02_title), 
						getString(R.string.studyroom_wordgroups_02_desc), 
						null, null);
				aset1.isInstalled = Tools.isPackageInstalled("com.draritix.jpractice.wordgroups.set02", this);
				aset1.isApplication = false;
				rows.add(aset1);
				
				AppStruct aset2 = new AppStruct("com.draritix.jpractice.wordgroups.set03", 
						getString(R.string.studyroom_wordgroups_03_title), 
						getString(R.string.studyroom_wordgroups_03_desc), 
						null, null);
				aset2.isInstalled = Tools.isPackageInstalled("com.draritix.jpractice.wordgroups.set03", this);
				aset2.isApplication = false;
				rows.add(aset2);
			}
		}
		initialized = true;
		// Posting defers building the table to a later main-loop turn, after onResume has
		// returned.
		handler.sendEmptyMessage(MSG_LOADING_FINISH);
	}

	/**
	 * Shows one entry's description in the shared explanation view and moves focus to the clicked
	 * title.
	 */
	private class RowOnClickListener implements View.OnClickListener {

		private TextView item;
		private TextView textView;
		private String explanation;

		RowOnClickListener(TextView item, TextView textView, String explanation) {
			this.item = item;
			this.textView = textView;
			this.explanation = explanation;
		}

		@Override
		public void onClick(View v) {
			textView.setText(explanation);
			if (item != null) {
				item.requestFocus();
			}
		}
	}

	public static String[] APP_EXPLANATIONS = null;

	/**
	 * Created as a field of an activity, so it binds to the main thread's looper and handleMessage
	 * may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case MSG_LOADING_START:
					TableLayout list = (TableLayout) findViewById(R.id.studyroom_shop_list);
					TableRow tr = new TableRow(StudyRoomShopActivity.this);
					// A single row holding the loading layout, given full width with weight 1 and
					// a top margin of 10.
					tr.addView(getLayoutInflater().inflate(R.layout.loading, null), new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
					TableLayout.LayoutParams trlp = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					trlp.setMargins(0, 10, 0, 0);
					list.addView(tr, trlp);
					break;
				case MSG_LOADING_FINISH:
					TextView tv = (TextView) findViewById(R.id.studyroom_shop_explanation);
					list = (TableLayout) findViewById(R.id.studyroom_shop_list);
					// Clearing first removes the loading row or an earlier build, so each message
					// draws the list exactly once.
					list.removeAllViews();
					getResources().getDrawable(R.drawable.jpractice_button_shop_status_installed);
					getResources().getDrawable(R.drawable.jpractice_button_selector);
					tr = null;
					ImageView imgApp;
					TextView txtApp;
					TextView btn1;
					TextView btn2;
					RowOnClickListener l;
					// Declared final so the download listener below can capture this entry's
					// package.
					for (final AppStruct as: rows) {
						if (as.isApplication) {
							// At the start of every group after the first, the previous group's
							// last row gets a bottom margin of 10 to separate the groups.
							if (tr != null) {
								// this is not the first element
		        				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		        				params.setMargins(0, 0, 0, 10);
		        				tr.setLayoutParams(params);
							}
							tr = (TableRow) getLayoutInflater().inflate(R.layout.jpractice_shop_tablerow_app, null);
							imgApp = (ImageView) tr.findViewWithTag("icon");
							// Zero means init set no image for this package, so the icon from the
							// layout is kept.
							if (as.imageId > 0) {
								imgApp.setImageDrawable(getResources().getDrawable(as.imageId));
							}
							txtApp = (TextView) tr.findViewWithTag("application");
							txtApp.setText(as.title);
							// The listener receives txtApp itself, so clicking the title focuses
							// the title.
							txtApp.setOnClickListener(new RowOnClickListener(txtApp, tv, as.description));
						} else {
							tr = (TableRow) getLayoutInflater().inflate(R.layout.jpractice_shop_tablerow_dataset, null);
							btn1 = (TextView) tr.findViewWithTag("dataset");
							btn1.setText(as.title);
							l = new RowOnClickListener(btn1, tv, as.description);
							btn1.setOnClickListener(l);
							btn2 = (TextView) tr.findViewWithTag("status");
							// A set that is already installed keeps a button with no click
							// listener, so tapping it does nothing.
							if (as.isInstalled) {
								btn2.setBackgroundResource(R.drawable.jpractice_shop_installed);
							} else {
								btn2.setBackgroundResource(R.drawable.jpractice_shop_download);
								btn2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// The market query uses the set's package name as the id,
										// for example com.draritix.jpractice.wordgroups.set02.
										Intent goToMarket = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + as.pkg));
										startActivity(goToMarket);
									}
								});
							}
						}
						list.addView(tr);
					}
					break;
			}
		}
	};

}
