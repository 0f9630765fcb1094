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

    private static String pkgName = null;
    private static HashMap<String, Integer> testIDs = new HashMap<String, Integer>() {
        private static final long serialVersionUID = -3867479353760695098L;
        {
            put("DemoTest1", R.raw.demo_test_1);
        }
    };

    private ArrayList<Bundle> getTests(Context context) {
        Bundle bundle = null;
        Test test;
        TestReader testReader;
        ArrayList<Bundle> tests = new ArrayList<Bundle>();

        for (String key : testIDs.keySet()) {
            testReader = new TestReader(context.getResources().openRawResource(testIDs.get(key)));
            testReader.setMode(1);
            test = testReader.parse();

            if (test != null) {
                bundle = new Bundle();
                bundle.putString("com.draritix.test.Test.id", test.id);
                bundle.putString("com.draritix.test.Test.title", test.title);
                String[] metadata = test.getMetadata("description");
                if (metadata.length > 0)
                    bundle.putString("com.draritix.test.Test.description", metadata[0]);
                bundle.putString("com.draritix.test.packagename", pkgName);
                tests.add(bundle);
            }
        }

        return tests;
    }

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
        Bundle oldResultData = null;
        Bundle newResultData = null;
        String action = null;
        if (pkgName == null)
            pkgName = context.getPackageName();

        action = intent.getAction();
        if (action.equals("com.draritix.test.intent.action.QUERY")) {
            oldResultData = getResultExtras(false);
            if (oldResultData == null)
                newResultData = new Bundle();
            else
                newResultData = oldResultData;

            ArrayList<Bundle> tests;
            if (newResultData.containsKey("com.draritix.test.TestList"))
                tests = newResultData.getParcelableArrayList("com.draritix.test.TestList");
            else
                tests = new ArrayList<Bundle>();

            tests.addAll(this.getTests(context));

            newResultData.putParcelableArrayList("com.draritix.test.TestList", tests);

            setResultExtras(newResultData);
        } else if (action.equals("com.draritix.test.intent.action.GETDATA")) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("com.draritix.test.Test.id")) {
                String testID = extras.getString("com.draritix.test.Test.id");
                String data = this.getTest(context, testID);
                if (data != null) {
                    newResultData = new Bundle();
                    newResultData.putString("com.draritix.test.Test", data);
                    setResultExtras(newResultData);
                }
            }
        }
    }
}
