/*
 * Stand-in for the ad library's AdRequest (not served by any reachable registry). There is no ad
 * server here: a request carries nothing and every load reports that no ad is available.
 */
package com.google.android.gms.ads;

public class AdRequest {
	/** The error code a load reports when there is no ad to show. */
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
