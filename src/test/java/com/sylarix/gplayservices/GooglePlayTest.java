/*
 * Robolectric tests of the Play Games and Google+ bridges, driven through the Host harness. Each
 * test launches the activity and seeds the local player's achievements or profile. It then starts
 * sign-in, answers the sign-in screen, and checks step counts, the player id and the engine log.
 * The cases are: local and queued progress sent at sign-in, steps absorbed while the server is
 * ahead, progress that failed while stopped and is resent after the restart, and Google+ user
 * info, friends, sign-out and cancel.
 */
package com.sylarix.gplayservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.api.LocalPlayer;
import com.google.android.gms.games.achievement.Achievement;
import com.sylarix.lib.SylarixGPlayGameServices;
import com.sylarix.lib.SylarixGooglePlusServices;
import com.sylarix.pocketfishdom.GPlayActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
	/** Plays the user's answer on the sign-in screen that the sign-in started. */
	private static void answerSignIn(Activity activity, int result) {
		// The shadow records the screens the activity started for a result, so the sign-in screen
		// can be answered here without a real UI.
		ShadowActivity screens = shadowOf(activity);
		// Idles through Host until sign-in has started its screen, so the test fails at this
		// assert and not with a null when no screen ever starts.
		assertTrue(Host.idleUntil(() -> screens.peekNextStartedActivityForResult() != null));
		// Delivers the chosen result code, with no data intent, as the answer to that exact
		// screen.
		screens.receiveResult(screens.getNextStartedActivityForResult().intent, result, null);
	}

	/**
	 * Reads the live server step count on each call, so it can be polled inside idleUntil.
	 */
	private static int steps(String id) {
		return LocalPlayer.ACHIEVEMENTS.get(id).getCurrentSteps();
	}

	@Test
	public void playGamesSignInSendsQueuedAndLocalProgress() {
		GPlayActivity activity = Host.launch();
		// Arguments are id, total steps, then server steps: ach_fish needs 10 and the server holds
		// 4, while ach_badge has no steps at all.
		LocalPlayer.seedAchievement("ach_fish", 10, 4);
		LocalPlayer.seedAchievement("ach_invite", 5, 0);
		LocalPlayer.seedAchievement("ach_badge", 0, 0);
		Map<String, String> ids = new HashMap<String, String>();
		ids.put("ach_fish", "fish_collector");
		ids.put("ach_invite", "invite_friends");
		// Links the engine's achievement ids to game-info keys; ach_badge is left unmapped.
		SylarixGPlayGameServices.setMapAchievementsIds(ids);
		// Local progress of 7 under fish_collector is what sign-in later compares with the
		// server's 4.
		new GPlayGameServicesClient(activity).SetAchievementProgressGameInfo("fish_collector", 7);
		// Not signed in yet, so the player id is empty and the ach_invite progress on the next
		// line can only be queued.
		assertEquals("", SylarixGPlayGameServices.getPlayerID());
		SylarixGPlayGameServices.setAchievementProgressVec("ach_invite", 100f, 2);

		// While signed out, showAuth returns false and starts the sign-in screen that answerSignIn
		// then answers.
		assertFalse(SylarixGPlayGameServices.showAuth());
		answerSignIn(activity, Activity.RESULT_OK);
		// Local 7 against the server's 4 sends 3; the step queued before sign-in is sent
		assertTrue(Host.idleUntil(() -> steps("ach_fish") == 7 && steps("ach_invite") == 2));
		// After sign-in the achievements screen is started for a result with request code 5000,
		// and its flag stays set until that result comes back.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(5000, screen.requestCode);
		assertTrue(SylarixGPlayGameServices.getIsScreenAchievements());
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		assertFalse(SylarixGPlayGameServices.getIsScreenAchievements());
		// The player id becomes the signed-in person's id only after sign-in has completed.
		assertEquals(LocalPlayer.PERSON.getId(), SylarixGPlayGameServices.getPlayerID());

		// Lets the remaining sign-in work finish before progress is sent directly.
		shadowOf(Looper.getMainLooper()).idle();
		// With the connection up, this first step is sent at once, taking 7 to 8, while the 2
		// steps of the next call wait for its answer.
		SylarixGPlayGameServices.setAchievementProgress("ach_fish", 0f, 1);
		SylarixGPlayGameServices.setAchievementProgress("ach_fish", 0f, 2);
		assertEquals(8, steps("ach_fish"));
		// Idling delivers the first answer, so the pending 2 steps go out: 8 + 2 = 10.
		assertTrue(Host.idleUntil(() -> steps("ach_fish") == 10));
		// ach_badge has no steps, so it is unlocked, and its state is already set without idling.
		SylarixGPlayGameServices.unlockAchievement("ach_badge");
		assertEquals(Achievement.STATE_UNLOCKED, LocalPlayer.ACHIEVEMENTS.get("ach_badge").getState());
	}

	@Test
	public void serverAheadOfLocalProgressAbsorbsTheNextSteps() {
		GPlayActivity activity = Host.launch();
		LocalPlayer.seedAchievement("ach_ahead", 10, 5);
		SylarixGPlayGameServices.setMapAchievementsIds(Collections.singletonMap("ach_ahead", "ahead_key"));
		// Local 3 is below the server's 5, so sign-in has nothing to send for this achievement.
		new GPlayGameServicesClient(activity).SetAchievementProgressGameInfo("ahead_key", 3);
		SylarixGPlayGameServices.showAuth();
		answerSignIn(activity, Activity.RESULT_OK);
		// AchievementsLoaded is a static flag on the client; the absorbing logic below needs the
		// server counts loaded first.
		assertTrue(Host.idleUntil(() -> GPlayGameServicesClient.AchievementsLoaded));

		// Local 3 against the server's 5: two calls are absorbed, the third is sent
		for (int i = 0; i < 3; i++)
			SylarixGPlayGameServices.setAchievementProgress("ach_ahead", 0f, 1);
		// Local goes 4, 5, 6, and only 6 passes the server's 5, so a single step is sent.
		assertEquals(6, steps("ach_ahead"));
	}

	@Test
	public void progressThatFailsToSendWhileStoppedGoesOutAfterTheRestart() {
		GPlayActivity activity = Host.launch();
		LocalPlayer.seedAchievement("ach_steps", 10, 0);
		SylarixGPlayGameServices.setMapAchievementsIds(Collections.singletonMap("ach_steps", "steps_key"));
		SylarixGPlayGameServices.showAuth();
		answerSignIn(activity, Activity.RESULT_OK);
		assertTrue(Host.idleUntil(() -> GPlayGameServicesClient.AchievementsLoaded));

		SylarixGPlayGameServices.setAchievementProgress("ach_steps", 0f, 1);
		SylarixGPlayGameServices.setAchievementProgress("ach_steps", 0f, 2); // waits for the first's answer
		Host.game.pause().stop(); // the answer comes while disconnected: the second can't be sent
		// Idling while stopped delivers the first answer, so the server holds 1 and the second
		// call's 2 steps are still pending.
		shadowOf(Looper.getMainLooper()).idle();
		Host.game.restart().resume();
		// Lets the reconnection after the restart finish before the next call.
		shadowOf(Looper.getMainLooper()).idle();
		SylarixGPlayGameServices.setAchievementProgress("ach_steps", 0f, 3);
		// The pending 2 steps go out along with the new 3: 1 + 2 + 3 = 6.
		assertTrue(Host.idleUntil(() -> steps("ach_steps") == 6));
	}

	@Test
	public void googlePlusSignInReportsUserAndFriendsThenSignsOut() {
		GPlayActivity activity = Host.launch();
		// Seeds the signed-in person with an id, a first and last name, and a photo address whose
		// size parameter is 50.
		LocalPlayer.seedPerson("2001", "Ann", "Lee", "https://photos.example/ann/photo.jpg?sz=50");

		// The Google+ showAuth also returns false here and starts a sign-in screen; its answer
		// must reach only the Google+ client.
		assertFalse(SylarixGooglePlusServices.showAuth());
		answerSignIn(activity, Activity.RESULT_OK);
		assertTrue(Host.idleUntil(SylarixGooglePlusServices::getisLoggedIn));
		assertTrue(Host.engineLog().contains("__OnLogin"));
		// The user-info callback carries the person's id.
		assertTrue(Host.engineLog().contains("__OnGPUserInfo " + LocalPlayer.PERSON.getId()));
		// The screen's answer was for Google+ only
		assertEquals("", SylarixGPlayGameServices.getPlayerID());

		SylarixGooglePlusServices.RequestFriendsInformation();
		// Friends load asynchronously, so the poll waits for the friends callback before the
		// lookups by id.
		assertTrue(Host.idleUntil(() -> Host.engineLog().contains("__OnGPFriendsInfo 1")));
		assertEquals("Ann", SylarixGooglePlusServices.GetFriendName("2001"));
		// The friend's photo address comes back with its size parameter raised from 50 to 150.
		assertEquals("https://photos.example/ann/photo.jpg?sz=150", SylarixGooglePlusServices.GetFriendDisplayNamePicUrl("2001"));

		SylarixGooglePlusServices.LogOut();
		// Sign-out reaches the engine at once, without idling.
		assertTrue(Host.engineLog().contains("__OnLogout"));
		assertFalse(SylarixGooglePlusServices.getisLoggedIn());
	}

	@Test
	public void cancelledGooglePlusSignInReachesTheEngineAsCancel() {
		GPlayActivity activity = Host.launch();
		SylarixGooglePlusServices.showAuth();
		answerSignIn(activity, Activity.RESULT_CANCELED);
		assertTrue(Host.engineLog().contains("__OnLoginCancelled"));
		// List.contains compares whole entries, so __OnLoginCancelled does not match __OnLogin;
		// the login callback itself was never sent.
		assertFalse(Host.engineLog().contains("__OnLogin"));
		assertFalse(SylarixGooglePlusServices.getisLoggedIn());
	}
}
