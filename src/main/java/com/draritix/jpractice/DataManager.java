/*
 * Contract for per-app set lookups; StudyRoomActivity creates an implementation named after the
 * package plus '.DataManager' by reflection, so implementations need a public no-argument
 * constructor.
 */
package com.draritix.jpractice;

import android.content.Context;

import java.util.List;

public interface DataManager {

	/**
	 * Returns a list of all set names available within given context
	 * 
	 * @param context The context to load the data from
	 * @param id The set prefix package name to search for
	 * 
	 * @return A list of all set names
	 */
	public List<String> getPackagesStartingWith(Context context, String id);
}
