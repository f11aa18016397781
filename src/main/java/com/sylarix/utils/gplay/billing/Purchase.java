package com.sylarix.utils.gplay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the store's purchase data JSON. The token is what consuming it takes.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.getString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }
}
