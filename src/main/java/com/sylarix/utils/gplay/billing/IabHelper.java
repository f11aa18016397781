/*
 * Wraps the store's in-app billing service. startSetup binds it, and every later call first checks
 * mSetupDone and mService. launchPurchaseFlow stores one pending request code and listener, which
 * handleActivityResult matches, clears and reports, so only one purchase flow is tracked at a
 * time. Inventory queries and consumes make blocking service calls, so their async forms run them
 * on new threads and post the results to the main looper through mHandler. Purchase data passes
 * verifyPurchase before it is reported as bought or added to an inventory.
 */
package com.sylarix.utils.gplay.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the store's in-app billing service (API version 3, in-app items only). Setup binds
 * the service; the asynchronous calls do their work on a worker thread and call back on the UI
 * thread. Every purchase is verified against the base64 public key given to the constructor: with
 * an empty or invalid key, or a bad signature, a purchase is never taken as owned or bought.
 */
public class IabHelper {

    /**
     * Store response codes; the helper's own failures below are negative, so they can travel in
     * the same IabResult without clashing.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // the helper's own failures
    static final int IABHELPER_REMOTE_EXCEPTION = -1;
    static final int IABHELPER_BAD_RESPONSE = -2;
    static final int IABHELPER_VERIFICATION_FAILED = -3;
    static final int IABHELPER_SEND_INTENT_FAILED = -4;
    static final int IABHELPER_NOT_SET_UP = -5;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Bundle keys of the billing API version 3 replies and requests.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    // Read directly by SylarixBillingClient.isReady.
    volatile boolean mSetupDone = false;

    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so results computed on worker threads reach listeners on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null before the service connects, and after a disconnect or dispose; the public calls check
     * it before use.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // the purchase flow waiting for handleActivityResult
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow waits for its activity result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding and package lookups use the application context, so the helper keeps no
        // reference to the activity that created it.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds the billing service; the listener is called on the UI thread once the service has
     * answered whether it supports in-app billing, or at once if no store service is installed.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // Only an OK answer marks setup done; any other response leaves later
                        // calls returning or throwing IABHELPER_NOT_SET_UP.
                        mSetupDone = true;
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "In-app billing v3 not supported.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup: " + e);
                }
                // ServiceConnection callbacks run on the main thread, so the listener is called on
                // the UI thread here.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mSetupDone stays true; later calls still fail through their mService == null
                // checks.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Makes the intent explicit; bindService rejects implicit service intents from Android 5.0
        // on.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // bindService is tried only when a matching service resolves. If none resolves or binding
        // fails, the listener hears BILLING_UNAVAILABLE at once, on the caller's thread.
        if (services == null || services.isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Cleared first, so that worker-thread calls running now get NOT_SET_UP instead of using
        // the service.
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // never bound: no store service was found
            }
        }
        mServiceConn = null;
        mService = null;
        // Forgets a pending purchase flow; a result arriving for it later makes
        // handleActivityResult return false.
        mPurchaseListener = null;
    }

    /**
     * Asks the store for a buy intent and starts it; the outcome reaches the listener through
     * handleActivityResult. A refused request reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!mSetupDone || mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            // The last argument is the developer payload, sent empty.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            // A missing response code counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, response " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent starts, so the result is recognised whenever it arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Nothing is pending, since the purchase screen never opened.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for a request code that is not the pending purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed: mRequestCode keeps its last value after a flow ends, and only a
        // non-null listener marks a flow as pending.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a repeated result for the same code is ignored.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A user who backs out gives RESULT_CANCELED, which becomes USER_CANCELED (1); missing
        // data or any other result code becomes BAD_RESPONSE (-2).
        if (data == null || resultCode != Activity.RESULT_OK) {
            result = new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
                    : IABHELPER_BAD_RESPONSE, "Purchase not completed, result code " + resultCode);
        } else {
            // With no extras the code reads as OK; the purchase strings are then null, so
            // verification fails and the result is VERIFICATION_FAILED.
            int response = getResponseCode(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Purchase failed");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Owned purchases that pass verification, plus product details for them and for moreSkus if
     * querySkuDetails is set.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Makes blocking service calls and reports failures by throwing; queryInventoryAsync turns
        // the exception back into a result.
        if (!mSetupDone || mService == null) {
            throw new IabException(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."));
        }
        try {
            Inventory inv = new Inventory();
            int response = queryPurchases(inv);
            // Details are fetched only after purchases succeed, because querySkuDetails builds its
            // sku list from the owned skus just added.
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                response = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error refreshing inventory."));
            }
            return inv;
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Fetches details only for owned skus, since moreSkus is null.
        queryInventoryAsync(true, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as OK and is replaced by the exception's result; on failure the listener
                // gets a null inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.mResult;
                }
                final IabResult fResult = result;
                final Inventory fInv = inv;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("Query inventory finished: " + fResult);
                        listener.onQueryInventoryFinished(fResult, fInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Adds to inv the details of its owned skus and of moreSkus; products the store does not
     * know get none.
     */
    public int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        if (!mSetupDone || mService == null) {
            return IABHELPER_NOT_SET_UP;
        }
        // Example: owned [a] and moreSkus [a, b, null] give [a, b]; nulls and duplicates are
        // skipped.
        ArrayList<String> skuList = new ArrayList<String>(inv.getOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (sku != null && !skuList.contains(sku)) skuList.add(sku);
            }
        }
        // No skus means nothing to ask, which counts as success without a service call.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (detailsList == null) {
            int response = getResponseCode(skuDetails.get(RESPONSE_CODE));
            // Without a details list, a store error code is passed on; if the code claims OK, the
            // reply is taken as BAD_RESPONSE.
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Each call starts its own thread; the listener gets the same purchase object back on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        if (!mSetupDone || mService == null) {
            return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        }
        // consumePurchase needs the purchase token, so a purchase without one is refused before
        // any remote call.
        if (TextUtils.isEmpty(purchase.mToken)) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "No purchase token for " + purchase.mSku);
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
            logDebug("Consuming " + purchase.mSku + ", response " + response);
            // The store's response becomes the result code as is, so the caller sees the exact
            // consume failure.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.mSku : "Error consuming sku " + purchase.mSku);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.mSku);
        }
    }

    /**
     * Called only from queryInventory after its setup check, so mService is not checked again
     * here.
     */
    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(ownedItems.get(RESPONSE_CODE));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // The data and signature lists are parallel by index; a missing list or a length mismatch
        // rejects the whole reply.
        if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (int i = 0; i < purchaseDataList.size(); i++) {
            // An entry that fails verification is skipped and the rest are still added; a
            // JSONException from Purchase ends the whole query.
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                inv.addPurchase(new Purchase(purchaseDataList.get(i)));
            } else {
                logError("Purchase signature verification FAILED, not added: " + purchaseDataList.get(i));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * SHA1withRSA over the purchase data, checked with the public key given to the constructor.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // With an empty key every purchase is rejected, whatever its signature.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            logError("Purchase not verified: public key, data or signature missing.");
            return false;
        }
        try {
            // The key is parsed on each call, from base64 of an X.509-encoded RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature is checked against the UTF-8 bytes of the purchase JSON exactly as the
            // store sent it.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            logError("Purchase not verified: " + e);
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException for malformed key or signature text.
            logError("Purchase not verified, bad base64: " + e);
        }
        return false;
    }

    // The store sends the code as an Integer or a Long; a missing code is taken as OK.
    private int getResponseCode(Object code) {
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        // Example: a Long 7 gives 7, the same as an Integer 7.
        if (code instanceof Number) return ((Number) code).intValue();
        logError("Unexpected type for response code: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    private void logError(String msg) {
        // Errors are logged whether or not debug logging is on.
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
