/*
 * Advertises the practice tests bundled as raw resources and serves their text in response to two
 * broadcast actions. On a query broadcast it parses each mapped resource for metadata and appends
 * one bundle per test to the shared result list, keeping the entries that earlier receivers added.
 * On a data broadcast it reads the requested resource as UTF-8 text and returns it in the result
 * extras. The package name is cached on the first broadcast and stamped on every metadata bundle.
 */
package com.draritix.jlptpractice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.draritix.test.Test;
import com.draritix.test.TestReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class DemoTest1 extends BroadcastReceiver {

    /**
     * Set on the first onReceive call, before getTests runs, so each metadata bundle carries this
     * package's name.
     */
    private static String pkgName = null;
    /**
     * getTests walks every key, while getTest looks up the ID sent in the request, so a requested
     * ID must equal one of these keys.
     */
    private static HashMap<String, Integer> testIDs = new HashMap<String, Integer>() {
        private static final long serialVersionUID = -3867479353760695098L;
        {
            put("DemoTest1", R.raw.demo_test_1);
        }
    };

    /**
     * Builds one bundle per resource whose parse returned non-null; a resource that fails to parse
     * is dropped without notice, and the description is added only when at least one value exists,
     * taking the first.
     */
    private ArrayList<Bundle> getTests(Context context) {
        Bundle bundle = null;
        Test test;
        TestReader testReader;
        ArrayList<Bundle> tests = new ArrayList<Bundle>();

        for (String key : testIDs.keySet()) {
            testReader = new TestReader(context.getResources().openRawResource(testIDs.get(key)));
            testReader.setMode(TestReader.MODE_META);
            test = testReader.parse();

            if (test != null) {
                bundle = new Bundle();
                bundle.putString(Test.EXTRA_ID, test.id);
                bundle.putString(Test.EXTRA_TITLE, test.title);
                String[] metadata = test.getMetadata("description");
                if (metadata.length > 0)
                    bundle.putString(Test.EXTRA_DESCRIPTION, metadata[0]);
                bundle.putString(Test.EXTRA_PACKAGENAME, pkgName);
                tests.add(bundle);
            }
        }

        return tests;
    }

    /**
     * Returns the whole resource with "\n" after every line, even the last, or null when the ID is
     * unknown or reading throws (the exception is logged).
     */
    private String getTest(Context context, String testID) {
        try {
            if (testIDs.containsKey(testID)) {
                InputStream inputStream = context.getResources().openRawResource(testIDs.get(testID));

                if (inputStream != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader;
                    try {
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }
                    } finally {
                        // Closing in finally releases the stream even when readLine throws; that
                        // exception then reaches the outer catch and the method returns null.
                        inputStream.close();
                    }

                    return stringBuilder.toString();
                }
            }
        } catch (Exception e) {
            Log.e("READTESTFAIL", "Failed to load raw test file with id: " + testID, e);
        }

        return null;
    }

    @Override
    public final void onReceive(Context context,
                                Intent intent) {
        Bundle newResultData = null;
        String action = null;
        if (pkgName == null)
            pkgName = context.getPackageName();

        action = intent.getAction();
        if (action.equals(Test.ACTION_QUERY)) {
            // Passing false yields null when no earlier receiver set extras; reusing any existing
            // list lets several receivers append to one ordered-broadcast result.
            newResultData = getResultExtras(false);
            if (newResultData == null)
                newResultData = new Bundle();

            ArrayList<Bundle> tests;
            if (newResultData.containsKey(Test.EXTRA_LIST))
                tests = newResultData.getParcelableArrayList(Test.EXTRA_LIST);
            else
                tests = new ArrayList<Bundle>();

            tests.addAll(this.getTests(context));

            newResultData.putParcelableArrayList(Test.EXTRA_LIST, tests);

            setResultExtras(newResultData);
        } else if (action.equals(Test.ACTION_GETDATA)) {
            // Result extras are replaced only when text was loaded; otherwise they stay as the
            // previous receiver left them.
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(Test.EXTRA_ID)) {
                String testID = extras.getString(Test.EXTRA_ID);
                String data = this.getTest(context, testID);
                if (data != null) {
                    newResultData = new Bundle();
                    newResultData.putString(Test.EXTRA_ITEM, data);
                    setResultExtras(newResultData);
                }
            }
        }
    }
}
