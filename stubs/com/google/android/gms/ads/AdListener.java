/*
 * Stand-in for the ad library's AdListener: callbacks an app overrides; all do nothing by default.
 */
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
