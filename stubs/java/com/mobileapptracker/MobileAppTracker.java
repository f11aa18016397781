// Stand-in for the MobileAppTracker SDK: only the calls MATWrapper makes. Nothing is sent
// anywhere; each event asked for is logged under tag "MobileAppTracker".
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
    }

    public void trackInstall() {
        Log.d(TAG, "trackInstall");
    }

    public void trackAction(String eventId, double revenue, String currency) {
        Log.d(TAG, "trackAction " + eventId + " " + revenue + " " + currency);
    }
}
