/*
 * Empty activity class declared in the built-in set's package.
 */
package com.draritix.jpractice.confusingkanjis.set00;

import android.app.Activity;

public class DataActivity extends Activity {}
