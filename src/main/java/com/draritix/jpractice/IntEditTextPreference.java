package com.draritix.jpractice;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A number entered as text and kept as an int, for preferences that are read with getInt.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		int defaultValue = defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue);
		return Integer.toString(getPersistedInt(defaultValue));
	}

	/** The dialog's field shows the stored number, as the screen kept or clamped it. */
	@Override
	public String getText() {
		return getPersistedString(null);
	}

	@Override
	protected boolean persistString(String value) {
		try {
			return persistInt(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
