/*
 * Reports installs and in-app purchases to a mobile app tracker. InitMAT must run first: it fills
 * the SKU price table, creates the tracker and records an install once, using a persisted flag.
 * TrackPurchase then looks up the SKU's price and sends it as USD revenue, and does nothing until
 * InitMAT has set the tracker.
 */
package com.sylarix.lib;

import android.content.Context;
import android.util.Log;

import com.mobileapptracker.MobileAppTracker;

import java.util.HashMap;
import java.util.Map;

public class MATWrapper {

    
    static final String MAT_INSTALL_EVENT_ID = "834386034";
    static final String MAT_PURSHACE_EVENT_ID = "834386146";

    private static MobileAppTracker mobileAppTracker = null;

    static Map<String, Double> defaultPrices = new HashMap<String, Double>();

    public static void InitMAT(Context cntxt) {
        defaultPrices.put("pfcoins1", 0.99);
        defaultPrices.put("pfcoins2", 1.99);
        defaultPrices.put("pfcoins3", 4.99);
        defaultPrices.put("pfcoins4", 9.99);
        defaultPrices.put("pfcoins5", 24.99);
        defaultPrices.put("pfcoins6", 49.99);

        defaultPrices.put("pfmoney1", 1.99);
        defaultPrices.put("pfmoney2", 4.99);
        defaultPrices.put("pfmoney3", 9.99);
        defaultPrices.put("pfmoney4", 24.99);
        defaultPrices.put("pfmoney5", 49.99);
        defaultPrices.put("pfmoney6", 99.99);

        mobileAppTracker = new MobileAppTracker(cntxt, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
        // The flag is stored after the first launch, so trackInstall fires only while it is still
        // unset.
        boolean NotFirstRun = SylarixUserDefaults.getInstance().getBoolean("NotFirstRun");
        if (!NotFirstRun){
            SylarixUserDefaults.getInstance().setBoolean("NotFirstRun", true);
            mobileAppTracker.trackInstall();
        }
    }

    public static void TrackPurchase(String sku) {

        // Tracking defaults to on when the setting has never been stored.
        boolean mobilaAppTrackingEnabled = SylarixUserDefaults.getInstance().getBoolean("MobilaAppTrackingEnabled",true);
        if (!mobilaAppTrackingEnabled) {
            Log.d("MAT", "OFF");
            return;
        }

        if (mobileAppTracker == null) {
            Log.d("MAT", "mobileAppTracker == null");
            return;
        }
        // An empty SKU sends no event at all, unlike an unknown one.
        if (sku.equals(""))
            return;

        // Unknown SKUs are tracked with zero revenue
        Double revenue = 0.0;
        // For example pfcoins3 is sent as 4.99, while any SKU missing from the table is sent as
        // 0.0.
        if (defaultPrices.containsKey(sku))
            revenue = defaultPrices.get(sku);
        mobileAppTracker.trackAction(MAT_PURSHACE_EVENT_ID, revenue, "USD");
    }
}
