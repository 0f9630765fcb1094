package com.draritix.jlptpractice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;

/** What a user's hand and eye do on a screen: wait for it, find a text on it, pick a menu item. */
public class Ui {
	/** Runs the main looper until the app's worker threads have delivered what a test waits for. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting");
	}

	public static TextView findText(View view, String part) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), part);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Registers a manifest receiver with its filters as the package manager holds them: Robolectric
	 * registers manifest receivers without their data types, so typed broadcasts, which Android
	 * delivers to them, would miss them.
	 */
	public static void registerWithTypes(Class<? extends BroadcastReceiver> receiver) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (IntentFilter filter : shadowOf(context.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(context, receiver))) {
			context.registerReceiver(receiver.newInstance(), filter);
		}
	}

	/** The context menu item a long press on a list row gives. */
	public static MenuItem contextItem(int id, View row, int position, long rowId) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, rowId);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}
}
