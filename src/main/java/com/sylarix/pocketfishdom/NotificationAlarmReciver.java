package com.sylarix.pocketfishdom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Random;

// This class is used by android AlarmManager as a static waker receiver.
//
public class NotificationAlarmReciver extends BroadcastReceiver
{
    /**
     * The sender must attach extras holding "extra". getExtras() returns null without them, and
     * this then throws.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // We'll need this to process notifications.
        Log.d("AlarmManager", "Intent received");
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Here code to start GPlayActivity will be stored.
        // Use explicit intent to run only our activity instead of default one.
        Intent local_intent = new Intent(context, GPlayActivity.class);
        
        // Random request code for the PendingIntent.
        Random rg = new Random();
        
        // Each random request code yields a distinct PendingIntent. FLAG_UPDATE_CURRENT therefore
        // rarely rewrites an earlier notification's intent.
        PendingIntent pi = PendingIntent.getActivity(context, rg.nextInt(), local_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 1st argument - icon to show in status bar,
        // 2nd argument - text to show in status bar when notification event is raised.
        Notification n =  new Notification(R.drawable.icon, intent.getExtras().getString("extra"), System.currentTimeMillis());
        
        // 1st argument - Activity context.
        // 2nd argument - notification header.
        // 3rd argument - notification message.
        // 4th argument - PendingIntent to run on notification event.
        n.setLatestEventInfo(context, intent.getAction(), intent.getExtras().getString("extra"), pi);

        // We need our notification to be processed id-wise, so let id to be random.
        int id = rg.nextInt();
        // Random ids make each alarm add a new notification. An equal id would replace the earlier
        // one.
        nm.notify(id, n);
    }
}
