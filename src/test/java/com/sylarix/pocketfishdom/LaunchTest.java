package com.sylarix.pocketfishdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sylarix.lib.DummyEdit;
import com.sylarix.lib.SplashView;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixGPlayGameServices;
import com.sylarix.lib.SylarixJNIcallback;
import com.sylarix.lib.SylarixMarketing;
import com.sylarix.lib.XMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchLaysOutTheGameAndWiresTheServices() {
		GPlayActivity activity = Host.launch();

		// This default comes from the preferences XML that launch loads.
		assertEquals("market://details?id=com.sylarix.pocketfishdom",
				PreferenceManager.getDefaultSharedPreferences(activity).getString("RateThisGameUrl", null));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ViewGroup frame = (ViewGroup) activity.getGLView().getParent();
		// Later children of a ViewGroup draw over earlier ones, so the splash sits on top of the
		// GL view, which covers the DummyEdit.
		assertTrue(frame.getChildAt(0) instanceof DummyEdit);
		assertSame(activity.getGLView(), frame.getChildAt(1));
		assertTrue(frame.getChildAt(2) instanceof SplashView);
		assertSame(activity, Sylarix.getApplicationActivity());
		assertTrue(Host.idleUntil(SylarixMarketing::isBillingInited));
		SylarixGPlayGameServices.setIsScreenAchievements(true);
		assertTrue(SylarixGPlayGameServices.getIsScreenAchievements());
		Host.drawFirstFrame(1280, 720);
		assertTrue(Host.engineLog().contains("nativeRender"));
	}

	@Test
	public void preferencesAreReadOnceUnlessAskedAgain() {
		GPlayActivity activity = Host.launch();
		Sylarix.getPreferences().edit().putString("RateThisGameUrl", "changed").commit();
		// With false, a value already stored is left as it is.
		XMLParser.setPreferences(activity, R.xml.prefs, false);
		assertEquals("changed", Sylarix.getPreferences().getString("RateThisGameUrl", null));
		// With true, the XML default is written again over the committed change.
		XMLParser.setPreferences(activity, R.xml.prefs, true);
		assertEquals("market://details?id=com.sylarix.pocketfishdom", Sylarix.getPreferences().getString("RateThisGameUrl", null));
	}

	@Test
	public void reminderFiresANotificationThatOpensTheGame() throws Exception {
		GPlayActivity activity = Host.launch();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		long before = System.currentTimeMillis();
		SylarixJNIcallback.getInstance().CreateNotification(30, "Your fish are hungry");

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The delay is taken in minutes: 30 × 60 × 1000 = 1,800,000 ms after the time noted before
		// the call.
		assertTrue(alarm.getTriggerAtMs() >= before + 30 * 60 * 1000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Robolectric fires no alarms, so the intent the alarm holds is handed to the receiver by
		// hand.
		new NotificationAlarmReciver().onReceive(activity, fired);

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Your fish are hungry", n.tickerText.toString());
		// Tapping the notification starts GPlayActivity.
		assertEquals(GPlayActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelRemovesEveryReminder() {
		GPlayActivity activity = Host.launch();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		SylarixJNIcallback.getInstance().CreateNotification(10, "one");
		SylarixJNIcallback.getInstance().CreateNotification(20, "two");
		// Two reminders with different delays are two separate alarms.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		SylarixJNIcallback.getInstance().CancelAllNotifications();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
