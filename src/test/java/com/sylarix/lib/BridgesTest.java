/*
 * Robolectric tests of the JNI callback bridge and the screens it opens: help and more-games
 * pages, invite and newsletter intents, version, locale and network queries, closing, settings and
 * stored values, alerts, and the marketing download. Each test launches the game through Host and
 * calls the bridge as the engine would. It then checks the started intents, the built screens,
 * toasts and dialogs, and the engine log.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sylarix.pocketfishdom.GPlayActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
	private static Intent nextStarted(GPlayActivity activity) {
		// Robolectric pops the intent it returns, so successive calls read successive starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void helpOpensTheHelpPageUnderItsHeader() {
		GPlayActivity activity = Host.launch();
		SylarixJNIcallback.getInstance().OpenHelp();
		Intent help = nextStarted(activity);
		assertEquals(SylarixHelpActivity.class.getName(), help.getComponent().getClassName());
		// Builds the help screen from the started intent. Its first content child is a layout with
		// two children: a header, then a web view that loads the help index from the assets.
		SylarixHelpActivity screen = Robolectric.buildActivity(SylarixHelpActivity.class, help).setup().get();
		LinearLayout page = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, page.getChildCount());
		assertEquals("file:///android_asset/help/index.html", shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
	}

	@Test
	public void moreGamesLoadsOnlineAndFallsBackToTheLocalPage() {
		GPlayActivity activity = Host.launch();
		Locale.setDefault(Locale.GERMAN);
		SylarixJNIcallback.getInstance().OpenMPG();
		Intent mpg = nextStarted(activity);
		// The German default locale selects the de path for the online page.
		assertEquals("http://xml.publisher.example/mpg/android/de/", mpg.getStringExtra(SylarixMPGActivity.EXTRA_URL));
		ActivityController<SylarixMPGActivity> mpgScreen = Robolectric.buildActivity(SylarixMPGActivity.class, mpg).setup();
		SylarixMPGActivity screen = mpgScreen.get();
		WebView web = (WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The client is taken from the web view so page events can be driven by hand.
		SylarixMPGActivityWebViewClient client = (SylarixMPGActivityWebViewClient) shadowOf(web).getWebViewClient();

		// A load error on the online page switches the view to the local page for the same locale.
		client.onReceivedError(web, -2, "offline", "http://xml.publisher.example/mpg/android/de/");
		assertEquals("file:///android_asset/mpg/de/index.html", shadowOf(web).getLastLoadedUrl());
		client.onPageStarted(web, "http://xml.publisher.example/quick", null);
		client.onPageFinished(web, "http://xml.publisher.example/quick");
		// A page that finishes before its time-out clears it, so nothing replaces this page 3
		// seconds later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		client.onPageStarted(web, "http://xml.publisher.example/slow", null);
		web.loadUrl("http://xml.publisher.example/slow");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the quick page's time-out is gone
		// Only 3 seconds have passed since the slow page started, so its own time-out has not
		// fired yet.
		assertEquals("http://xml.publisher.example/slow", shadowOf(web).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Six seconds after the slow page started, with no finish, its time-out loads the local
		// page. The time-out therefore falls after 3 and at most 6 seconds.
		assertEquals("file:///android_asset/mpg/de/index.html", shadowOf(web).getLastLoadedUrl());

		// market links are handed to a view intent and kept out of the web view, while the local
		// page still loads in the view.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/mpg/de/index.html"));

		client.onPageStarted(web, "http://xml.publisher.example/closed", null);
		web.loadUrl("http://xml.publisher.example/closed");
		mpgScreen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Destroying the screen drops the pending time-out, so 6 seconds later the closed page is
		// still the last load.
		assertEquals("http://xml.publisher.example/closed", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void invitesCarryTheSettingsTextsOrToastWhenNothingTakesThem() {
		GPlayActivity activity = Host.launch();
		SylarixJNIcallback.getInstance().EmailInvite();
		// The invite is started as a chooser, so the mail intent is read from its EXTRA_INTENT.
		Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Play Pocket Fishdom with me!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Pocket Fishdom"));
		SylarixJNIcallback.getInstance().SubscribeForNewsletter();
		// The newsletter's recipient is read from the first entry of the wrapped intent's
		// EXTRA_EMAIL.
		assertEquals("news.android@lists.example", nextStarted(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// SmsAvailable reports false here, yet SmsInvite still starts an intent; the sms body
		// joins its three lines with CRLF.
		assertFalse(SylarixJNIcallback.getInstance().SmsAvailable());
		SylarixJNIcallback.getInstance().SmsInvite();
		assertEquals("Come and play Pocket Fishdom with me!\r\nmarket://details?id=com.sylarix.pocketfishdom\r\nSee you in the aquarium.",
				nextStarted(activity).getStringExtra("sms_body"));
		// Once activity checking is on, an intent that nothing resolves makes the invite show a
		// toast instead of starting.
		shadowOf(activity.getApplication()).checkActivities(true);
		SylarixJNIcallback.getInstance().SmsInvite();
		assertEquals("You can't send sms", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionLocaleNetworkAndClose() {
		GPlayActivity activity = Host.launch();
		assertEquals("1.0", SylarixJNIcallback.getInstance().GetBundleVersion());
		Locale.setDefault(Locale.JAPANESE);
		// Japanese maps to "jp" when the flag is false.
		assertEquals("jp", SylarixJNIcallback.__getLocaleForMpg(false));
		Locale.setDefault(new Locale("es"));
		assertEquals("es", SylarixJNIcallback.__getLocaleForMpg(true));
		// With es as the default, true keeps "es" and false gives "en".
		assertEquals("en", SylarixJNIcallback.__getLocaleForMpg(false));
		assertTrue(SylarixJNIcallback.IsNetworkAvailable());
		// Marking the default network inactive is enough for IsNetworkAvailable to report false.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		assertFalse(SylarixJNIcallback.IsNetworkAvailable());
		// The local page uses en here, matching __getLocaleForMpg(false) under the es default.
		assertEquals("file:///android_asset/mpg/en/index.html", SylarixJNIcallback.GetLocalMpgPath());
		SylarixJNIcallback.getInstance().CloseGame();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsAndStoredValuesForTheEngine() {
		Host.launch();
		assertEquals("Pocket Fishdom", SylarixSettings.getInstance().getString("AppName"));
		assertEquals("Please keep me posted on news and updates.", SylarixSettings.getInstance().getString("NewsletterBody"));
		// An unknown settings key reads as an empty string, not null.
		assertEquals("", SylarixSettings.getInstance().getString("NoSuchKey"));
		SylarixUserDefaults defaults = SylarixUserDefaults.getInstance();
		defaults.setInt("level", 7);
		// 1L << 40 is beyond int range, so this checks that a long is stored whole.
		defaults.setLong("coins", 1L << 40);
		defaults.setBoolean("music", true);
		defaults.setdictionary("fishes", Collections.singletonMap("nemo", "3"));
		// A second setdictionary under the same key merges, so the stored map ends with both
		// entries.
		defaults.setdictionary("fishes", Collections.singletonMap("dory", "1"));

		Host.game.pause().stop().destroy();
		// Destroying and relaunching shows that the stored values outlast the activity.
		Host.launch();
		assertEquals(7, defaults.getInt("level"));
		assertEquals(1L << 40, defaults.getLong("coins"));
		assertTrue(defaults.getBoolean("music"));
		// A missing stored string is null, unlike the empty string a missing setting gives.
		assertEquals(null, defaults.getString("missing"));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("nemo", "3");
		expected.put("dory", "1");
		assertEquals(expected, defaults.getdictionary("fishes"));
		defaults.removeObjectForKey("level");
		// After removal the int reads as 0.
		assertEquals(0, defaults.getInt("level"));
	}

	@Test
	public void ratingAlertButtonsReachTheEngine() {
		GPlayActivity activity = Host.launch();
		SylarixMarketing.showAlert("Title", "Message");
		assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		SylarixMarketing.setRateThiseGameUrl("market://details?id=com.sylarix.pocketfishdom");
		String[] expected = {"nativeRatingAlertYes", "nativeRatingAlertNo", "nativeRatingAlertLater"};
		// Positive, neutral and negative buttons are expected to send the Yes, No and Later
		// callbacks, in that order.
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		for (int i = 0; i < 3; i++) {
			SylarixMarketing.ShowRatingAlert("Rate us?", "Yes", "No", "Later");
			assertTrue(SylarixMarketing.isScrenRateThisGame);
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			// Lets the click's work finish before the flag and the last log entry are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(SylarixMarketing.isScrenRateThisGame);
			assertEquals(expected[i], Host.engineLog().get(Host.engineLog().size() - 1));
		}
		// The first start, which came from the Yes answer, opened the rating address set above.
		assertEquals("market://details?id=com.sylarix.pocketfishdom", nextStarted(activity).getDataString());
	}

	@Test
	public void marketingXmlReachesTheEngine() throws Exception {
		// The expected text is read from the file the marketing download is served from, relative
		// to the working directory.
		String xml = new String(Files.readAllBytes(Paths.get("stubs/marketing/android.xml")), StandardCharsets.UTF_8);
		Host.launch();
		assertTrue(Host.idleUntil(() -> {
			// The callback is handed to the GL thread, so each poll drains it before looking for
			// the entry with the whole file text.
			Host.drainGLThread();
			return Host.engineLog().contains("nativeOnMarketingXMLDownloadComplete " + xml);
		}));
	}
}
