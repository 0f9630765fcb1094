/*
 * Extends a TextView to run registered callbacks just before its normal click and long-click
 * handling, and to carry a map of arbitrary values keyed by string. Callbacks run in the order
 * they were added, each given this view, and then the superclass action runs and its result is
 * returned.
 */
package com.draritix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class DraritixTextView extends TextView {
	/**
	 * Duplicates are allowed, so one callback added twice runs twice, and removing it drops only
	 * the first match.
	 */
	protected ArrayList<PrePerformer> preClickers = new ArrayList<PrePerformer>();
	protected ArrayList<PrePerformer> preLongClickers = new ArrayList<PrePerformer>();
	protected HashMap<String, Object> params = new HashMap<String, Object>();

	public interface PrePerformer {
		public void perform(DraritixTextView view);
	}

	public DraritixTextView(Context context) {
		super(context);
	}

	public DraritixTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DraritixTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addPreClicker(PrePerformer pp) {
		this.preClickers.add(pp);
	}

	public void removePreClicker(PrePerformer pp) {
		this.preClickers.remove(pp);
	}

	public void clearPreClickers() {
		this.preClickers.clear();
	}

	public void addPreLongClicker(PrePerformer pp) {
		this.preLongClickers.add(pp);
	}

	public void removePreLongClicker(PrePerformer pp) {
		this.preLongClickers.remove(pp);
	}

	public void clearPreLongClickers() {
		this.preLongClickers.clear();
	}

	@Override
	public boolean performClick() {
		// These run before super.performClick(), so they see the view before any click listener
		// does; an exception from one stops the click.
		for (PrePerformer pp : this.preClickers)
			pp.perform(this);
		return super.performClick();
	}

	@Override
	public boolean performLongClick() {
		for (PrePerformer pp : this.preLongClickers)
			pp.perform(this);
		return super.performLongClick();
	}

	public void addParameter(String key, Object o) {
		this.params.put(key, o);
	}

	public Object getParameter(String key) {
		return this.params.get(key);
	}

	public Object getParameter(String key, Object def) {
		// containsKey separates a key stored with a null value, which returns null, from an absent
		// key, which returns def.
		return this.params.containsKey(key) ? this.params.get(key) : def;
	}
}
