// Stand-in for the store's in-app billing service. It answers unpaid: billing is supported,
// nothing is owned, product details come from a small in-memory catalogue (the game's skus with
// their USD prices; unknown skus get none), and every buy request is answered USER_CANCELED, as
// nothing can be paid here. Only own(), called by a test, puts an owned purchase in its state.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_NOT_OWNED = 8;

    private final Map<String, String> mPrices = new HashMap<String, String>();
    // sku -> { purchase data JSON, signature }
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public InAppBillingStandIn() {
        String[] coins = { "$0.99", "$1.99", "$4.99", "$9.99", "$24.99", "$49.99" };
        String[] money = { "$1.99", "$4.99", "$9.99", "$24.99", "$49.99", "$99.99" };
        for (int i = 0; i < 6; i++) {
            mPrices.put("pfcoins" + (i + 1), coins[i]);
            mPrices.put("pfmoney" + (i + 1), money[i]);
        }
    }

    public synchronized void own(String sku, String purchaseData, String signature) {
        mOwned.put(sku, new String[] { purchaseData, signature });
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here; the store service also answers OK for "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (mPrices.containsKey(sku)) {
                // Details carry only productId, type and price, without the title, description and
                // currency fields the store returns.
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + mPrices.get(sku) + "\"}");
            }
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", mPrices.containsKey(sku) ? USER_CANCELED : ITEM_UNAVAILABLE);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = mOwned.values().iterator(); it.hasNext();) {
            try {
                if (new JSONObject(it.next()[0]).optString("purchaseToken").equals(purchaseToken)) {
                    it.remove();
                    return OK;
                }
            } catch (JSONException e) {
                // data that is not JSON holds no token
            }
        }
        return ITEM_NOT_OWNED;
    }
}
