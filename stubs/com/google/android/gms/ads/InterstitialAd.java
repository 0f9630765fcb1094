/*
 * Stand-in for the ad library's full-screen ad. There is no ad server: a load reports through the
 * listener that no ad is available, so there is never anything to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private final AdLoader loader = new AdLoader();

	public InterstitialAd(Context context) {
	}

	/** There is no ad server, so the unit is not used. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		loader.setAdListener(listener);
	}

	public void loadAd(AdRequest request) {
		loader.loadAd(request);
	}

	/** Nothing is ever loaded, so there is nothing to show. */
	public void show() {
	}
}
