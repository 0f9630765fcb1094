/*
 * Declares an Activity subclass that adds nothing to Activity.
 */
package com.draritix.jpractice.wordgroups.set00;

import android.app.Activity;

public class DataActivity extends Activity {
}
