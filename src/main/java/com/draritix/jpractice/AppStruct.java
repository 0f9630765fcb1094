/*
 * Holds what the study room needs to show and launch one study application: package, title,
 * description, launch activity and an optional parent that AppStructComparator uses to place
 * chained applications next to their root. Equality depends on the package name alone.
 */
package com.draritix.jpractice;

import android.app.Activity;

public class AppStruct {

	public String pkg;
	public String title;
	public String description;
	public Class<? extends Activity> clsActivity;
	public int imageId = -1;
	
	public boolean isApplication = true;
	public boolean isInstalled = true;
	
	/**
	 * StudyRoomActivity.initApps sets this for the flashcards entry; the other entries keep false.
	 */
	public boolean isSingleApplication = false;

	
	//root of the chained applications
	public AppStruct parent;
	
	/**
	 * <p>
	 * AppStruct encapsulates the title, packagename, target activity and custom data of an android application.
	 * You can chain application by defining a parent which will be used to order applications which are part
	 * of a shared application namespace.
	 * </p>
 	 * 
	 * @param pkg The full package name. For example "com.draritix.jpractice.flashcards"
	 * @param title The title/name of this application. for example "Flashcards"
	 * @param description The description of this application
	 * @param clsActivity The main activity which gets launched when the user clicks on this application
	 * @param parent The parent AppStruct of this application
	 * 
	 */
	public AppStruct(
			final String pkg,
			final String title,
			final String description,
			final Class<? extends Activity> clsActivity,
			final AppStruct parent) {
		
		this.pkg = pkg;
		this.title = title;
		this.description = description;
		this.clsActivity = clsActivity;
		this.parent = parent;
	}
	
	@Override
	public boolean equals(Object o) {
		
		// Two structs are equal when their pkg strings compare as zero, whatever their title,
		// activity or parent; this.pkg and the other's pkg must both be non-null, or compareTo
		// throws.
		boolean result = false;
		
		if (o != null &&
			o instanceof AppStruct) {
		
			AppStruct as = (AppStruct) o;
			
			if (pkg.compareTo( as.pkg ) == 0) {
				result = true;
			}
			
		}
		
		return result;
	}
}
