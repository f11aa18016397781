/*
 * Collects, per sku, the product details and the verified purchases that one inventory query
 * produced. The package-private adders fill the two maps and the public getters read them. A later
 * add for the same sku replaces the earlier entry, and a sku never added reads as null.
 */
package com.sylarix.utils.gplay.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of one inventory query: verified purchases and the product details fetched, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.mSku, details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.mSku, purchase);
    }

    List<String> getOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }
}
