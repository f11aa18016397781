// Stand-in for the Chartboost ad SDK, which is not rebuilt here: it shows no ads and only logs
// each interstitial it is asked to show.
package com.chartboost.sdk;

import android.util.Log;

public class Chartboost {
	public static void showInterstitial(String location) {
		Log.d("Chartboost", "showInterstitial " + location);
	}
}
