package com.sylarix.utils.gplay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing; the price is the store's formatted string (e.g. "$0.99").
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }
}
