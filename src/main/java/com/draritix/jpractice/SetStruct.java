/*
 * Plain holder for one study set: package, title, description, activity and owning AppStruct.
 */
package com.draritix.jpractice;

import android.app.Activity;

public class SetStruct {
	public String pkg;
	public String title;
	public String description;
	public Class<? extends Activity> clsActivity;
	public AppStruct belongsTo;
}
