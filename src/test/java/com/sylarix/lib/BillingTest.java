/*
 * Robolectric tests of the purchase, consume and install-tracking bridges against the Host's
 * store. Outcomes are read from two places: the engine log, and the messages the tracker logs
 * under its tag. The tracker's sequence is compared in full. Billing must report itself set up
 * before a purchase or consume call is made.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Engine callback for a purchase that ended unsuccessfully: false, no sku, no order id and a
     * time of 0. A success reads true, sku, order id and purchase time.
     */
    static final String REFUSED = "nativeOnPurchaseFinished false null null 0";

    /**
     * Only the messages are kept, in log order, so asserts compare the exact sequence of tracked
     * events.
     */
    static List<String> tracked() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileAppTracker")) lines.add(item.msg);
        return lines;
    }

    static void launchUntilBillingReady() {
        Host.launch();
        // Purchase and consume in these tests expect billing setup to have finished, so launch is
        // followed by a wait for it.
        assertTrue(Host.idleUntil(SylarixMarketing::isBillingInited));
    }

    // job 13: the unpaid store cancels the flow; the engine hears start and an unsuccessful end.
    // Prices come from the store's details; an unknown product has none.
    @Test
    public void purchaseOnUnpaidStoreEndsUnsuccessfulAndUntracked() {
        launchUntilBillingReady();
        SylarixMarketing.requestPurchase("PFCoins1");
        // The request is handled through the GL thread; draining it is what sets the billing
        // screen flag checked next.
        Host.drainGLThread();
        assertTrue(SylarixMarketing.getIsScreenBilling());
        assertTrue(Host.idleUntil(() -> Host.engineLog().contains(REFUSED)));
        List<String> log = Host.engineLog();
        int started = log.indexOf("nativeOnPurchaseStarted");
        // The start callback must be logged and must come before the unsuccessful end.
        assertTrue(started >= 0 && started < log.indexOf(REFUSED));
        assertFalse(SylarixMarketing.getIsScreenBilling());
        // Only the install is tracked, since an unsuccessful purchase adds no action.
        assertEquals(Arrays.asList("trackInstall"), tracked());
        assertEquals("$9.99", SylarixMarketing.getProductPrice("pfmoney3"));
        // Known products give the store's formatted price; a product with no details gives "n/a".
        assertEquals("n/a", SylarixMarketing.getProductPrice("pfgold"));
    }

    // The store lists it as owned, but its signature can't be verified: nothing to consume.
    @Test
    public void ownedPurchaseWithUnverifiableSignatureIsNotOwned() {
        launchUntilBillingReady();
        // The signature given does not verify, so the inventory query leaves pfcoins2 out and the
        // consume is refused.
        Host.store.own("pfcoins2", "{\"orderId\":\"o1\",\"productId\":\"pfcoins2\",\"purchaseTime\":7,"
                + "\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
        SylarixMarketing.requestConsume("pfcoins2");
        assertTrue(Host.idleUntil(() -> Host.engineLog().contains(REFUSED)));
        assertFalse(Host.engineLog().contains("nativeOnPurchaseFinished true pfcoins2 o1 7"));
    }

    // job 16: install tracked once across launches' init, purchases with their USD price
    @Test
    public void installTrackedOncePurchaseWithPriceUnlessSwitchedOff() {
        Host.launch();
        MATWrapper.InitMAT(Sylarix.getApplicationContext());
        MATWrapper.TrackPurchase("pfmoney2");
        MATWrapper.TrackPurchase("pfgold");
        SylarixUserDefaults.getInstance().setBoolean("MobilaAppTrackingEnabled", false);
        // After launch has tracked the install, InitMAT adds nothing. pfmoney2 is sent at 4.99 USD
        // and pfgold, which has no price, at 0.0. Once the setting is switched off, pfcoins1 is
        // not tracked.
        MATWrapper.TrackPurchase("pfcoins1");
        assertEquals(Arrays.asList("trackInstall", "trackAction 834386146 4.99 USD",
                "trackAction 834386146 0.0 USD"), tracked());
    }
}
