/*
 * Robolectric tests of the Facebook client bridge: login, user and friend info, feed and Open
 * Graph posts, logout, relaunch with a cached token, and closing during login. Engine callbacks
 * are read from a mark taken after each launch. Graph requests are read from the log under their
 * own tag.
 */
package com.sylarix.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * The client is a singleton, so the same instance serves every test method.
	 */
	private final SylarixFaceBookClient fb = SylarixFaceBookClient.getInstance();
	private int mark;

	@Before
	public void launchLoggedOut() {
		// The client and the SDK stand-in keep their statics between the tests of this class.
		if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
		// Clearing the active session makes each test start logged out.
		Session.setActiveSession(null);
		Host.launch();
		shadowOf(Looper.getMainLooper()).idle();
		// The mark is taken after launch work has idled, so callbacks from the launch are left out
		// of the checks.
		mark = Host.engineLog().size();
	}

	private List<String> engineLogSinceMark() {
		List<String> log = Host.engineLog();
		return log.subList(mark, log.size());
	}

	private boolean logged(String message) {
		// Polls with Host idling for an exact entry after the mark.
		return Host.idleUntil(() -> engineLogSinceMark().contains(message));
	}

	private static String graphLog() {
		StringBuilder sent = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookStandIn")) sent.append(item.msg).append('\n');
		return sent.toString();
	}

	@Test
	public void loginReportsUserAndFriendsThenShowsTheQueuedFeedDialog() {
		// This friend is what the friends callback counts and what GetFriend returns by id.
		Request.addFriend("2002", "Friend");
		Bundle story = new Bundle();
		story.putString("name", "Big catch");
		fb.PostDialog(story); // logged out: waits for the login it starts
		assertTrue(logged("__OnLogin"));
		assertTrue(logged("__OnFBUserInfo 1001"));
		// Once login finishes, the queued feed dialog is shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		fb.RequestFriendsInformation();
		assertTrue(logged("__OnFBFriendsInfo 1"));
		assertEquals("Friend", fb.GetFriend("2002").getName());
		assertNull(fb.GetFriend("3003"));
		// The feed request carries the story bundle that was queued.
		assertTrue(graphLog().contains("feed Bundle[{name=Big catch}]"));
		assertNull(ShadowToast.getLatestToast()); // neither cancelled nor failed
	}

	@Test
	public void openGraphPostNeedsAllThreePermissions() {
		fb.LogIn();
		assertTrue(logged("__OnFBUserInfo 1001"));
		assertTrue(fb.CanClose());
		// With login finished, CanClose is true and sends no cancel.
		assertFalse(engineLogSinceMark().contains("__OnCancelLogin")); // no login in progress
		fb.PostToOpenGraph("catch", "fish", "id=5");
		// The action is posted under the app's namespace, and the object's address is built from
		// the query text.
		assertTrue(graphLog().contains("POST me/pocket-fishdom:catch Bundle[{fish=http://xml.publisher.example/pocket-fishdom/og1-android.php?id=5}]"));
		fb.LogOut();
		assertTrue(logged("__OnLogout"));
		assertFalse(fb.getisLoggedIn());
		// Moves the mark so the later poll sees only the second login's callbacks.
		mark = Host.engineLog().size();
		fb.LogIn(); // the closed session gives way to one opened without asking for publish_actions
		assertTrue(logged("__OnFBUserInfo 1001"));
		fb.PostToOpenGraph("catch", "fish", "id=6");
		// The login without publish_actions means this post is never sent.
		assertFalse(graphLog().contains("id=6"));
	}

	@Test
	public void relaunchWithACachedTokenLogsInAgain() {
		fb.LogIn();
		assertTrue(logged("__OnFBUserInfo 1001"));
		Host.game.pause().stop().destroy();
		Session.setActiveSession(null); // the process ended; the token stays cached
		mark = Host.engineLog().size();
		Host.launch();
		// The cached token alone logs in again at launch.
		assertTrue(logged("__OnLogin"));
		assertTrue(logged("__OnFBUserInfo 1001"));
	}

	@Test
	public void closingDuringLoginCancelsIt() {
		fb.LogIn();
		// CanClose during an unfinished login is still true, but it cancels that login.
		assertTrue(fb.CanClose());
		shadowOf(Looper.getMainLooper()).idle();
		List<String> log = engineLogSinceMark();
		assertTrue(log.contains("__ReturnFBBonus"));
		assertTrue(log.contains("__OnCancelLogin"));
		// After idling, the bonus is returned and the login is cancelled before any user info
		// arrives.
		assertFalse(log.contains("__OnFBUserInfo 1001"));
		assertFalse(fb.getisLoggedIn());
	}
}
