/*
 * Connects the game's activity to its outside services and to the engine. onCreate sets up Parse
 * once per process and the billing client, and registers listeners so that the engine's native
 * calls reach the billing singleton and the two game service clients. Billing events go back to
 * the engine on the GL thread. The lifecycle and activity results are passed on to those clients.
 * The reminder methods keep a static list of alarm records so that CancelAllNotifications can
 * rebuild and cancel each alarm's PendingIntent.
 */
package com.sylarix.pocketfishdom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.parse.Parse;
import com.sylarix.gplayservices.GPlayGameServicesClient;
import com.sylarix.gplayservices.GPlusClient;
import com.sylarix.lib.MATWrapper;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixActivity;
import com.sylarix.lib.SylarixGPlayGameServices;
import com.sylarix.lib.SylarixGooglePlusServices;
import com.sylarix.lib.SylarixJNIcallback;
import com.sylarix.lib.SylarixMarketing;
import com.sylarix.utils.gplay.billing.SylarixBillingClient;

import java.util.ArrayList;

/**
 * The game's activity: wires the store, the game services, Parse and the local reminders to the
 * engine's activity.
 */
public class PFActivity extends SylarixActivity implements SylarixJNIcallback.NotificationListener
{
    /** Reminders set and not yet cancelled, kept for as long as the process lives. */
    private static ArrayList<NotificationRecord> mNotifications = new ArrayList<NotificationRecord>();
    /**
     * Static, so an activity that is created again in the same process does not initialize Parse a
     * second time.
     */
    private static boolean mParseInitialized = false;
    /**
     * Gives each reminder its own PendingIntent request code. Intents that differ only in their
     * extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite the earlier alarm.
     */
    private static int mNextRequestCode = 0;

    private GPlayGameServicesClient mGPlayClient;
    private GPlusClient mGPlusClient;
    /**
     * True from the start of a purchase until purchase or consume end; the engine reads it through
     * getIsScreenBilling.
     */
    private boolean mIsScreenBilling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The engine activity builds the views and registers its own services first; this
        // activity's clients are added after that.
        super.onCreate(savedInstanceState);
        SylarixJNIcallback.setListener(this);

        if (!mParseInitialized) {
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.ParseApplicationId))
                    .server(getString(R.string.ParseServer)).build());
            mParseInitialized = true;
        }
        MATWrapper.InitMAT(this);

        SylarixBillingClient.getInstance().init(this, getString(R.string.billing_public_key), new SylarixBillingClient.EventListener() {
            public void onPurchaseStart() {
                mIsScreenBilling = true;
                // The engine's native callbacks are always run on the GL thread, never directly
                // from the billing callback's thread.
                Sylarix.runOnGLThread(new Runnable() {
                    public void run() {
                        SylarixMarketing.nativeOnPurchaseStarted();
                    }
                });
            }

            public void onPurchaseEnd(boolean result, String product_id, String purchase_id, long purchase_time) {
                if (result) MATWrapper.TrackPurchase(product_id);
                // A finished purchase goes through the same path as a consume, so the flag is
                // cleared and the engine gets one nativeOnPurchaseFinished call either way; only
                // successful purchases are tracked.
                onConsumeEnd(result, product_id, purchase_id, purchase_time);
            }

            public void onConsumeStart() {
            }

            public void onConsumeEnd(final boolean result, final String product_id, final String purchase_id, final long purchase_time) {
                mIsScreenBilling = false;
                Sylarix.runOnGLThread(new Runnable() {
                    public void run() {
                        SylarixMarketing.nativeOnPurchaseFinished(result, product_id, purchase_id, purchase_time);
                    }
                });
            }
        });
        // The engine's purchase, consume, price and readiness requests are forwarded to the
        // billing singleton set up above.
        SylarixMarketing.setBillingListener(new SylarixMarketing.BillingListener() {
            public boolean requestPurchase(String name) {
                return SylarixBillingClient.getInstance().requestPurchase(name);
            }

            public boolean requestConsume(String name) {
                return SylarixBillingClient.getInstance().requestConsume(name);
            }

            public String requestSkuPrice(String name) {
                return SylarixBillingClient.getInstance().getPrice(name);
            }

            public boolean isReady() {
                return SylarixBillingClient.getInstance().isReady();
            }

            public boolean getIsScreenBilling() {
                return mIsScreenBilling;
            }
        });

        // Created in onCreate because onStart, onStop and onActivityResult use them
        // unconditionally.
        mGPlayClient = new GPlayGameServicesClient(this);
        SylarixGPlayGameServices.setListener(mGPlayClient);
        mGPlusClient = new GPlusClient(this);
        SylarixGooglePlusServices.setListener(mGPlusClient);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mGPlayClient.onStart();
        mGPlusClient.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mGPlayClient.onStop();
        mGPlusClient.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to billing and to both game clients, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
        SylarixBillingClient.getInstance().handleActivityResult(requestCode, resultCode, data);
        mGPlayClient.onActivityResult(requestCode, resultCode, data);
        mGPlusClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets an alarm that makes NotificationAlarmReciver post the title after the given minutes.
     */
    public void CreateNotification(long timeInMinutes, String title)
    {
        // Post-increment: the first reminder gets request code 0, the next 1, and so on.
        NotificationRecord record = new NotificationRecord(title, mNextRequestCode++);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // timeInMinutes is a long, so the product is computed in long; for 30 minutes the alarm
        // fires 30 * 60 * 1000 = 1,800,000 ms from now, waking the device.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMinutes * 60 * 1000, alarmIntent(record));
        mNotifications.add(record);
    }

    public void CancelAllNotifications()
    {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling works because alarmIntent rebuilds a matching PendingIntent from the same
        // record and request code.
        for (NotificationRecord record : mNotifications) {
            am.cancel(alarmIntent(record));
        }
        mNotifications.clear();
    }

    /**
     * The receiver shows the action as the notification's header and "extra" as its text.
     */
    private PendingIntent alarmIntent(NotificationRecord record)
    {
        Intent intent = new Intent(this, NotificationAlarmReciver.class);
        intent.setAction(getString(R.string.app_name));
        intent.putExtra("extra", record.mMessage);
        // The request code keeps alarms apart; FLAG_UPDATE_CURRENT refreshes the extra if the same
        // code is reused.
        return PendingIntent.getBroadcast(this, record.mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
