/*
 * Wraps an IabHelper in a process-wide singleton that game code drives with its own product ids.
 * init creates the helper and starts setup, which on success fills the shared Inventory held by
 * BillingListener. Purchase, consume, price and ownership calls translate the caller's id through
 * the optional map and refresh that inventory synchronously; purchase and consume then post the
 * helper's flow to the UI thread and report start and end through the caller's EventListener. Two
 * processing flags, shared between the request methods and the listener callbacks, keep to one
 * purchase and one consume in flight, and init has to run before every other call.
 */
package com.sylarix.utils.gplay.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

@SuppressLint("DefaultLocale")
public final class SylarixBillingClient {

    private final String BILLING_TAG = "Sylarix GPlay Billing";
    /**
     * Request code handed to launchPurchaseFlow, so the result of that activity can be told apart
     * from others the host receives.
     */
    private final int RC_REQUEST = 255;

    /**
     * Set when a purchase flow is posted and cleared in onIabPurchaseFinished or when launching
     * throws; while set, a purchase request for an item not yet owned returns false with no
     * callbacks.
     */
    private boolean isPurchaseProcessing = false;
    /**
     * Consume counterpart of the purchase flag; while set, requestConsume returns false before
     * touching the inventory.
     */
    private boolean isConsumeProcessing = false;

    private IabHelper mHelper;
    /**
     * Keys are caller-facing ids, values are store SKUs; null means ids are passed to the store as
     * they are.
     */
    private Map<String, String> mSkuTranslateMap = null;
    private Activity mActivity;

    private BillingListener mBillingListener;
    private EventListener mEventListener;

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and JVM
     * class initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final SylarixBillingClient instance = new SylarixBillingClient();
    }

    public static SylarixBillingClient getInstance() {
        return InstanceHolder.instance;
    }

    private SylarixBillingClient() {

    }

    public void init(Activity activity, String base64PublicKeyValue) {
        init(activity, base64PublicKeyValue, null);
    }

    /**
     * Each call replaces the helper, disposing the previous one, but keeps the existing
     * BillingListener and its last inventory; a null callback keeps any listener set before. Setup
     * is asynchronous, so the inventory stays null until the first query completes.
     */
    public void init(Activity activity, String base64PublicKeyValue, EventListener callback) {
        mActivity = activity;

        if (callback != null) mEventListener = callback;

        if (mHelper != null)
            mHelper.dispose();
        mHelper = new IabHelper(mActivity, base64PublicKeyValue);

        mHelper.enableDebugLogging(true, BILLING_TAG);

        if (mBillingListener == null)
            mBillingListener = new BillingListener();

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(BILLING_TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                Log.d(BILLING_TAG, "Setup successful. Querying inventory.");

                try {
                    if (mBillingListener != null) {

                        List<String> moreSkus = null;
                        // Map values are store SKUs, passed as extra SKUs so their details come
                        // back with the inventory; the map has to be set before init for this to
                        // take effect.
                        if (mSkuTranslateMap != null) {
                            moreSkus = new ArrayList<String>(mSkuTranslateMap.values());
                        }
                        mHelper.queryInventoryAsync(true, moreSkus, mBillingListener);
                    }
                } catch (Exception e) {
                    Log.d(BILLING_TAG, "Restoring transactions - exception was caught: " + e.toString());
                }
            }
        });
    }

    public void deinit() {
        mHelper.dispose();
    }

    public boolean isReady() {
        return mHelper != null && mHelper.mSetupDone;
    }


    /**
     * Looks the details up in the cached inventory; on a miss, requestAdditionalSkuDetails passes
     * that same Inventory object to the helper's details query and the lookup is repeated. Returns
     * "n/a" when both lookups find nothing.
     */
    public String getPrice(String sku) {
        String translatedSku = translateSku(sku);

        String sku_price = "n/a";
        if (mBillingListener.getInventory().getSkuDetails(translatedSku) != null) {
            sku_price = mBillingListener.getInventory().getSkuDetails(translatedSku).mPrice;
        } else { // request the details
            requestAdditionalSkuDetails(translatedSku);
            if (mBillingListener.getInventory().getSkuDetails(translatedSku) != null) {
                sku_price = mBillingListener.getInventory().getSkuDetails(translatedSku).mPrice;
            } else {
                Log.d(BILLING_TAG, "Requesting price for " + translatedSku + " failed! No Details found!");
            }
        }

        return sku_price;
    }

    public void enableLog(boolean state) {
        mHelper.enableDebugLogging(state);
    }

    public boolean requestPurchase(String sku) {
        return requestPurchase(sku, true);
    }

    /**
     * If the refreshed inventory already holds the item, it is consumed instead, onPurchaseStart
     * is reported and true is returned; the outcome then arrives through onConsumeEnd, not
     * onPurchaseEnd. needTranslate is false on that path because the id was already translated
     * here.
     */
    private boolean requestPurchase(String sku, boolean needTranslate) {
        boolean result = false;

        refreshInventory();

        String translatedSku;
        if (needTranslate)
            translatedSku = translateSku(sku);
        else {
            translatedSku = sku;
        }

        boolean gotIt;
        // The inventory is null until the first query finishes, which lands here and returns false
        // without any callback.
        try {
            gotIt = mBillingListener.getInventory().hasPurchase(translatedSku);
        } catch (NullPointerException e) {
            return false;
        }

        if (gotIt) {
            Log.e(BILLING_TAG, "Item is purchased already");
            requestConsume(translatedSku, false);
            mEventListener.onPurchaseStart();
            result = true;
        } else if (!isPurchaseProcessing) {
            try {
                if (mBillingListener == null) {
                    Log.e(BILLING_TAG, "Requesting purchase - event listener isn't ready!");
                    return false;
                }

                isPurchaseProcessing = true;
                final String fTranslatedSku = translatedSku;

                // The launch only runs later on the UI thread, so onPurchaseStart and the true
                // result come first; a launch exception then reports onPurchaseEnd(false, null,
                // null, 0) after the start was already reported.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // launch the purchase UI flow
                            // we will be notified of completion via mBillingListener.onIabPurchaseFinished
                            mHelper.launchPurchaseFlow(mActivity, fTranslatedSku, RC_REQUEST,
                                    mBillingListener);
                        } catch (Exception e) {
                            Log.e(BILLING_TAG, "Requesting purchase - exception was caught: " + e.toString());
                            isPurchaseProcessing = false;
                            mEventListener.onPurchaseEnd(false, null, null, 0);
                        }
                    }
                });

                mEventListener.onPurchaseStart();
                result = true;

            } catch (Exception e) {
                Log.e(BILLING_TAG, "Requesting purchase - exception was caught: " + e.toString());
                isPurchaseProcessing = false;
                mEventListener.onPurchaseEnd(false, null, null, 0);
            }
        }

        return result;
    }

    public boolean requestConsume(String sku) {
        return requestConsume(sku, true);
    }

    /**
     * Translation happens before the busy check, so a busy consumer still pays for the synchronous
     * inventory refresh. The Purchase is read from the inventory when the runnable runs, not when
     * the request is made.
     */
    private boolean requestConsume(String sku, boolean needTranslate) {
        boolean result = false;

        refreshInventory();

        String translatedSku;

        if (needTranslate) {
            translatedSku = translateSku(sku);
        } else {
            translatedSku = sku;
        }

        if (isConsumeProcessing) {
            return false;
        }

        try {

            if (mBillingListener == null) {
                Log.e(BILLING_TAG, "Requesting consume - event listener isn't ready!");
                return false;
            }

            if (mBillingListener.getInventory().hasPurchase(translatedSku)) {
                isConsumeProcessing = true;
                final String fTranslatedSku = translatedSku;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHelper.consumeAsync(mBillingListener.getInventory().getPurchase(fTranslatedSku), mBillingListener);
                        } catch (Exception e) {
                            Log.e(BILLING_TAG, "Requesting consume - exception was caught: " + e.toString());
                            isConsumeProcessing = false;
                            mEventListener.onConsumeEnd(false, null, null, 0);
                        }
                    }
                });

                mEventListener.onConsumeStart();

                result = true;
            } else {

                Log.e(BILLING_TAG, "Requesting consume - nothing to consume: " + translatedSku);
                // Reports a failed end without a matching onConsumeStart.
                isConsumeProcessing = false;
                mEventListener.onConsumeEnd(false, null, null, 0);
            }
        } catch (Exception e) {
            Log.e(BILLING_TAG, "Requesting consume - exception was caught: " + e.toString());

            isConsumeProcessing = false;
            mEventListener.onConsumeEnd(false, null, null, 0);
        }

        return result;
    }

    /**
     * The host activity has to pass its activity results here for a launched purchase flow to
     * complete.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void setSkuTranslateMap(Map<String, String> map) {
        mSkuTranslateMap = map;
    }

    public boolean isPurchased(String sku) {
        refreshInventory();
        return mBillingListener.getInventory().hasPurchase(translateSku(sku));
    }

    public String getPurchaseId(String sku) {
        return mBillingListener.getInventory().getPurchase(translateSku(sku)).mOrderId;
    }


    /**
     * A single instance serves as the callback for inventory queries, consumes and purchases, and
     * owns the cached Inventory every other method reads.
     */
    private class BillingListener implements
            IabHelper.QueryInventoryFinishedListener,
            IabHelper.OnConsumeFinishedListener,
            IabHelper.OnIabPurchaseFinishedListener {

        private Inventory mInv;

        // result of inventory queries (setup and refreshes)
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Replaces the whole cached inventory; the result is not read, which is why
            // refreshInventory can pass null for it.
            mInv = inventory;
        }


        // result of IabHelper.OnConsumeFinishedListener call after requesting consume
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isFailure()) {
                mEventListener.onConsumeEnd(false, null, null, 0);
            } else {
                // Reports the store SKU as it is; unlike the purchase callback, it is not mapped
                // back to the caller's id.
                mEventListener.onConsumeEnd(true, purchase.mSku, purchase.mOrderId, purchase.mPurchaseTime);
            }

            // Re-queries so the cached inventory drops the consumed purchase before the flag is
            // cleared.
            mHelper.queryInventoryAsync(this);

            isConsumeProcessing = false;
        }


        // result of IabHelper.OnIabPurchaseFinishedListener call after requesting purchase
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                mEventListener.onPurchaseEnd(false, null, null, 0);
            } else {
                // Maps the store SKU back to the caller's id, e.g. "com.game.coins100" back to
                // "coins_100" when the map holds that pair.
                mEventListener.onPurchaseEnd(true, detranslateSku(info.getSku()), info.getOrderId(), info.getPurchaseTime());
            }

            isPurchaseProcessing = false;
        }


        public Inventory getInventory() {
            return mInv;
        }
    }

    private void requestAdditionalSkuDetails(String sku) {
        List skuList = new ArrayList();
        skuList.add(sku);

        try {
            // "inapp" selects one-time products; checked exceptions are only printed, leaving the
            // cached inventory unchanged.
            mHelper.querySkuDetails("inapp", mBillingListener.getInventory(), skuList);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous query on the calling thread, including details for every mapped SKU; a non-null
     * result is stored through the listener as if an async query had finished.
     */
    private void refreshInventory() {
        try {

            List<String> moreSkus = null;
            if (mSkuTranslateMap != null) {
                moreSkus = new ArrayList<String>(mSkuTranslateMap.values());
            }

            Inventory inventory = mHelper.queryInventory(true, moreSkus);

            if (inventory != null) {
                mBillingListener.onQueryInventoryFinished(null, inventory);
            } else {
                mHelper.queryInventory(true, null);
            }

        } catch (IabException e) {
            // On failure the previous cached inventory stays in place.
            e.printStackTrace();
        }
    }

    /**
     * With a map, only mapped ids translate: given {"coins_100" -> "com.game.coins100"},
     * "coins_100" yields "com.game.coins100" while "gems" yields null.
     */
    private String translateSku(String rawSku) {
        String workSku;
        if (mSkuTranslateMap == null) {
            workSku = rawSku;
        } else {
            workSku = mSkuTranslateMap.get(rawSku);
        }

        return workSku;
    }


    /**
     * Linear scan over the map entries, returning the key of the first entry whose value equals
     * the SKU; with no match, or no map, the input is returned unchanged. If two keys share a SKU,
     * the map's iteration order decides which key is returned.
     */
    private String detranslateSku(String rawSku) {

        String rezult = rawSku;

        if (mSkuTranslateMap == null) {
            return rezult;
        }

        Set mapSet = mSkuTranslateMap.entrySet();
        Iterator mapIterator = mapSet.iterator();
        while (mapIterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) mapIterator.next();
            String work_sku = (String) mapEntry.getValue();
            if (work_sku.equals(rawSku)) {
                rezult = (String) mapEntry.getKey();
                break;
            }
        }
        return rezult;
    }


    /**
     * Start methods are called on the requesting thread right after a flow is posted; end methods
     * come from the listener callbacks or from failure paths, which pass null ids and a time of 0.
     */
    public interface EventListener {
        public void onPurchaseStart();

        public void onPurchaseEnd(boolean result, String product_id, String purchase_id, long purchase_time);

        public void onConsumeStart();

        public void onConsumeEnd(boolean result, String product_id, String purchase_id, long purchase_time);
    }
}
