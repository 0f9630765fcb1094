/*
 * Stand-in for the ad service: there is no ad server, so every load ends, after the caller's
 * current step, with "no ad available" to the listener set by then.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class AdLoader {
	private AdListener listener;

	void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}
}
