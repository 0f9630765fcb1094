/*
 * Activity that lists the installed practice tests and opens one of them in TestRendererActivity.
 * Each time it resumes, it either offers to resume the attempt stored under "currentTestInstance",
 * or shows a one-time information dialog, or loads the list. Loading shows a progress dialog and
 * sends an ordered query broadcast from a worker thread. TestReceiver, which runs last, turns the
 * returned bundles into Test objects in testsList, sorts them and posts message 1 to the handler,
 * which attaches a TestAdapter; message 0 shows a single "no tests" row instead. The row listeners
 * start the renderer with extras that choose continue, details, history or take.
 */
package com.draritix.jlptpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.draritix.test.Test;
import com.draritix.utils.MarketUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class TestSelector extends Activity {	
    /**
     * These menu item ids are only compared with each other in onOptionsItemSelected.
     */
    private static final int MENU_MAINMENU = Menu.FIRST;
    private static final int MENU_BUYTESTS = Menu.FIRST + 1;
    private static final int MENU_MORE = Menu.FIRST + 3;
	/**
	 * Dialog ids are passed to showDialog and picked apart in onCreateDialog.
	 */
	private static final int DIALOG_RESUMETEST = 1;
	private static final int DIALOG_BUYMORE = 2;
	/**
	 * Each load replaces this with a new empty list. TestReceiver fills it, and the handler hands
	 * it to TestAdapter.
	 */
	private ArrayList<Test> testsList = null;
	private ProgressDialog pd;
	/**
	 * This is set in onResume just before the resume dialog appears and is read when its "yes"
	 * button is pressed.
	 */
	private int testInstanceId;
	
	/**
	 * The tag here is the Integer attempt id set by TestAdapter, and it is sent under the
	 * TestInstance id extra. The other three listeners send the String test id instead.
	 */
	private OnClickListener continueOnClick = new OnClickListener() { public void onClick(View v) { 
		Intent intent = new Intent(getApplicationContext(), TestRendererActivity.class);
		intent.putExtra(TestInstance.EXTRA_ID, (Integer)v.getTag());
        startActivity(intent);
	}};
	private OnClickListener detailsOnClick = new OnClickListener() { public void onClick(View v) { 
		Intent intent = new Intent(getApplicationContext(), TestRendererActivity.class);
		intent.putExtra(Test.EXTRA_ID, (String)v.getTag());
        startActivity(intent);	
	}};
	private OnClickListener historyOnClick = new OnClickListener() { public void onClick(View v) {
		Intent intent = new Intent(getApplicationContext(), TestRendererActivity.class);
		intent.putExtra(Test.EXTRA_ID, (String)v.getTag());
		intent.putExtra(TestRendererActivity.EXTRA_VIEW, TestRendererActivity.EXTRA_VIEW_HISTORY);
        startActivity(intent);
	}};
	private OnClickListener takeOnClick = new OnClickListener() { public void onClick(View v) { 
		Intent intent = new Intent(getApplicationContext(), TestRendererActivity.class);
		intent.putExtra(Test.EXTRA_ID, (String)v.getTag());
		intent.putExtra(TestRendererActivity.EXTRA_TAKETEST, true);
        startActivity(intent);	
	}};
	private AdView adView;

    /**
     * The handler is created when the activity object is built, so its messages run on the main
     * thread, where the list can be changed. Message 0 shows "no tests" and message 1 shows the
     * sorted tests.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 0: {
				String[] notests = {getApplicationContext().getResources().getText(R.string.testselector_notests).toString()};
				ListView container = (ListView) findViewById(R.id.testselector_list);
				ArrayAdapter<String> noAdapter = 
						new ArrayAdapter<String>(getApplicationContext(), R.layout.textlist_item, notests);
				container.setAdapter(noAdapter);
				break;
            }
        	case 1: {
	    		ArrayAdapter<Test> testsAdapter = new TestPageAdapters.TestAdapter(getApplicationContext(), 
	    						R.layout.testselector_listitem,
	    						testsList,
	    						continueOnClick, detailsOnClick,
	    						historyOnClick, takeOnClick);
				// An empty list falls back to message 0 instead of attaching an empty adapter.
				if (testsAdapter.getCount() == 0) {
        			handler.sendEmptyMessage(0);
        			break;
        		}
        		
        		ListView container = (ListView) findViewById(R.id.testselector_list);
				container.setAdapter(testsAdapter);
				
				break;
            }
        	}
        }
    };

    @Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testselector);
        
        adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// The banner stays visible only while an ad is loaded and is hidden when an ad fails or
		// closes.
		adView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
			public void onAdClosed() {
				adView.setVisibility(View.GONE);
			}
			public void onAdFailedToLoad(int x) {
				adView.setVisibility(View.GONE);
			}
		});
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
		// This runs on every resume, including a return from the renderer. For example, a stored
		// id of 5 that still appears in getInstanceIds opens the resume dialog; if 5 is no longer
		// there, the preference is removed and the list loads.
		SharedPreferences p = this.getSharedPreferences("TestPreferences", Context.MODE_PRIVATE);
		int pid = p.getInt("currentTestInstance", -1);
		if (pid != -1) {
			boolean gotit = false;
			Integer[] ids = TestInstance.getInstanceIds();
    		for (int i=0;i<ids.length;i++) {
    			// Each Integer is unboxed, so the ids are compared by numeric value.
    			if (ids[i] == pid) gotit=true; 
    		}
    		if (gotit) {
				testInstanceId = pid;
				this.showDialog(DIALOG_RESUMETEST);
			} else {
				p.edit().remove("currentTestInstance").commit();
				this.initializeTestList();
			}
		} else if (!p.contains("buymoreSeen")) {
			// The flag is written before the dialog is shown, so the dialog appears only once; the
			// list loads when it is closed.
			p.edit().putBoolean("buymoreSeen", true).commit();
			this.showDialog(DIALOG_BUYMORE);
		} else this.initializeTestList();
	}
    
    private void initializeTestList() {
    	//Query installed test packages; replies arrive in TestReceiver
    	pd = ProgressDialog.show(this, 
    								getResources().getText(R.string.loading), 
    								getResources().getText(R.string.testselector_gettinglist), 
    								true, true, new ProgressCancelListener());
		testsList = new ArrayList<Test>();
    	final Thread thread = new Thread(new Runnable() { public void run() {
            Intent intent = new Intent();
            intent.setAction(Test.ACTION_QUERY);
            intent.setType(Test.MIME_TYPE);
            // Stopped packages are included, so test packages that have never been launched still
            // receive the query.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // TestReceiver is the final result receiver and no scheduler is given, so it runs on
            // the main thread after every other receiver, with an initial code of -1 and no
            // initial extras.
            sendOrderedBroadcast(intent, null, new TestReceiver(), null, -1, null, null);
        }});
        thread.start();	
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps one dialog per id once created, so the listeners read testInstanceId
		// when they are clicked instead of storing it at creation.
		Dialog alert = null;
		switch (id) {
		case DIALOG_RESUMETEST:
			alert = new AlertDialog.Builder(this)
			.setTitle(R.string.testrenderer_resumetest)
			.setMessage(R.string.testrenderer_resumetestmessage)
			.setCancelable(true)
			// Back leaves the attempt stored and loads the list.
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					initializeTestList();
				}
			})
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(getApplicationContext(), TestRendererActivity.class);
					intent.putExtra(TestInstance.EXTRA_ID, testInstanceId);
		            startActivity(intent);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SharedPreferences p = TestSelector.this.getSharedPreferences("TestPreferences", Context.MODE_PRIVATE);
					// Declining clears the stored attempt so the question is not asked again, then
					// loads the list.
					p.edit().remove("currentTestInstance").commit();
					initializeTestList();
				}
			}).create();
			break;
		case DIALOG_BUYMORE:
			alert = new AlertDialog.Builder(this)
			.setTitle(R.string.information)
			.setMessage(R.string.testselector_buymoread)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					TestSelector.this.initializeTestList();
				}
			})
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					TestSelector.this.initializeTestList();
				}
			}).create();
			break;
		default:
			alert = super.onCreateDialog(id);
			break;
		}
		return alert;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_MAINMENU, 0, R.string.mainmenu).setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(0, MENU_BUYTESTS, 1, R.string.testselector_buytests).setIcon(R.drawable.buy_tests_icon);
        menu.add(0, MENU_MORE, 2, R.string.more_apps).setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
        case MENU_MAINMENU:
        	intent = new Intent(this, MainMenu.class);
            startActivity(intent);
            // The selector finishes after opening the main menu, so it is not left on the back
            // stack.
            this.finish();
            break;
        case MENU_BUYTESTS:
        	MarketUtils.showMoreTests(this);
            break;
        case MENU_MORE:
        	MarketUtils.showMoreDraritixApps(this);
            break;
        }
        return true;
    }
    
    private class TestReceiver extends BroadcastReceiver { 
		
		@Override
		public void onReceive(Context context, Intent intent) { 
			Object tt;
			ArrayList<Bundle> tests = null;
			// Passing false returns null when no receiver added result extras, which is treated
			// the same as an empty list.
			Bundle mBundle = getResultExtras(false);
			if (mBundle != null) {
				if (mBundle.containsKey(Test.EXTRA_LIST)) {
					if ((tt = mBundle.get(Test.EXTRA_LIST)) != null) {
						tests = (ArrayList<Bundle>) tt;
					}
				}
			}
			// No tests: show the "no tests" row and close the progress dialog.
			if (tests == null || tests.size() == 0) {
				handler.sendEmptyMessage(0);
				pd.dismiss();
				return;
			}
			Iterator<Bundle> it = tests.iterator();
			while (it.hasNext()) {
				Bundle bundle = it.next();
				Test test = new Test(bundle.getString(Test.EXTRA_ID), 
	        				bundle.getString(Test.EXTRA_TITLE), 
	        				bundle.getString("com.draritix.test.Test.version") );
				// TestAdapter reads the description and package name back as metadata, for the row
				// text and the icon.
				test.addMetadata("description", bundle.getString(Test.EXTRA_DESCRIPTION));
				test.addMetadata(Test.EXTRA_PACKAGENAME, bundle.getString(Test.EXTRA_PACKAGENAME));								
				testsList.add(test);
			} 
			// The list is sorted before message 1 is posted, so the adapter shows it in
			// TestComparator order.
			Collections.sort(testsList, new Test.TestComparator());			
			handler.sendEmptyMessage(1);
			pd.dismiss();
		}
    }
    
    private class ProgressCancelListener implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			TestSelector.this.finish();
		}  
    }
}
