/*
 * Answers test broadcasts: subclasses supply test ids and serialized tests, and onReceive puts
 * them into the broadcast's result extras.
 */
package com.draritix.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class TestProvider extends BroadcastReceiver {
	
	@Override
	public final void onReceive(Context context, Intent data) {
		// For a query, appends this provider's ids to the list left by earlier receivers of an
		// ordered broadcast, creating the list when absent.
		if(data.getAction().equals(Test.ACTION_QUERY)) {
			Bundle results = getResultExtras(false);
			if(results == null) results = new Bundle();
			ArrayList<String> testList = (results.containsKey(Test.EXTRA_LIST)) ? results.getStringArrayList(Test.EXTRA_LIST) : new ArrayList<String>();
			testList.addAll(getTests(context));
			results.putStringArrayList(Test.EXTRA_LIST, testList);
			setResultExtras(results);
		} else if(data.getAction().equals(Test.ACTION_GETDATA)){
			Bundle extras = data.getExtras();
			if(extras == null) return;
			if(!extras.containsKey(Test.EXTRA_ID)) return;
			String id = extras.getString(Test.EXTRA_ID);
			String testSerialized = getTest(context, id);
			// A null test leaves the result extras as they were.
			if(testSerialized != null){
				Bundle results = new Bundle();
				results.putString(Test.EXTRA_ITEM, testSerialized);
				setResultExtras(results);
			}
		}
	} 
	
	protected abstract ArrayList<String> getTests(Context context);
	protected abstract String getTest(Context context, String id);

}
