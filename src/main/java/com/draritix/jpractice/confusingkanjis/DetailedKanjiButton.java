/*
 * A Button subclass with no behaviour of its own; its three constructors only pass the context,
 * attributes and default style on to Button so it can be inflated from layout XML.
 */
package com.draritix.jpractice.confusingkanjis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DetailedKanjiButton extends Button {

	public DetailedKanjiButton(Context context) {
		super(context);
	}
	
	public DetailedKanjiButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public DetailedKanjiButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
}
