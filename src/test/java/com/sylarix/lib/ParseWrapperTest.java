package com.sylarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import host.Host;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.openudid.android.OpenUDID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ParseStandInServer;

@RunWith(RobolectricTestRunner.class)
public class ParseWrapperTest {
	private ParseStandInServer server;
	private SylarixParseWrapper wrapper;
	/**
	 * Engine log size at setup; log() skips everything before this index, so lines written during
	 * launch cannot satisfy await or count.
	 */
	private int logStart;

	@Before
	public void setUp() throws Exception {
		Host.launch();
		server = Host.parse;
		// The wrapper reads its stored state once per process; each test is a fresh start of the app.
		java.lang.reflect.Field instance = SylarixParseWrapper.class.getDeclaredField("__m_s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		logStart = Host.engineLog().size();
	}

	@Test
	public void savedPlayerComesBackAndMeetsOthers() throws Exception {
		logIn();
		// A second player with fbId 2002, so random loads and pushes have someone other than the
		// local user.
		server.put("GameData", player("2002", "Other", 3));
		wrapper.SaveToServer();
		String udid = OpenUDID.getOpenUDIDInContext();
		// The save completes asynchronously, and the stored gameDataId only appears once the
		// server has answered, hence the wait.
		assertTrue(Host.idleUntil(() -> SylarixUserDefaults.getInstance().getString("gameDataId") != null));
		List<ParseObject> saved = find("GameData", "deviceId", udid);
		assertEquals(1, saved.size());
		assertEquals(SylarixUserDefaults.getInstance().getString("gameDataId"), saved.get(0).getObjectId());
		assertEquals("Local User", saved.get(0).getString("fbName"));
		// The saved record carries this install's id, which the conflict tests below rely on to
		// tell installs apart.
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), saved.get(0).getString("installationId"));

		wrapper.getCurrentPlayerInfo();
		await("__OnGetCurrentPlayerInfo Local User");

		// Each call hands out one player of the fetched page, so as many calls as records see them all;
		// the player's own save is never among them.
		int records = ParseQuery.getQuery("GameData").count();
		for (int i = 1; i <= records; i++) {
			wrapper.LoadRandomPlayer();
			final int n = i;
			// Waiting for exactly the n-th callback line keeps one load from starting before the
			// previous one has reported; n copies i because a lambda needs an effectively final
			// value.
			assertTrue(Host.idleUntil(() -> count("__OnRandomPlayerLoaded ") == n));
		}
		assertTrue(log().contains("__OnRandomPlayerLoaded Other"));
		assertFalse(log().contains("__OnRandomPlayerLoaded Local User"));

		wrapper.PushMessageToFriend("2002", "", "Come back");
		assertTrue(Host.idleUntil(() -> !server.pushes().isEmpty()));
		JSONObject push = server.pushes().get(0);
		assertEquals("2002", push.getJSONObject("where").getString("fbId"));
		assertEquals("Come back", push.getJSONObject("data").getString("alert"));
		// 604800 seconds is 7 × 24 × 3600, one week.
		assertEquals(604800, push.getInt("expiration_interval"));
	}

	@Test
	public void friendsOfANewerSaveFormatAreLeftOut() throws Exception {
		logIn();
		JSONObject friend = player("2012", "Friend", 4);
		// kf holds two entries, which the wrapper reports as known_fishes 2 below.
		friend.getJSONObject("pd").put("coins", 9).put("money", 3).put("kf", new JSONArray("[1,2]"));
		friend.put("aqs", new JSONArray("[{\"fishes\":[{\"type\":3}],\"stuffs\":[],\"bg\":2}]"));
		server.put("GameData", friend);
		// ver 3 is newer than the ver 2 that player() writes, so this friend is asked for but must
		// be dropped.
		server.put("GameData", player("2013", "Future", 5).put("ver", 3));
		// Stranger is on the server but not in the id list, so it checks that only the requested
		// ids are read.
		server.put("GameData", player("2014", "Stranger", 6));

		assertTrue(wrapper.LoadFriendsInfo(new String[] {"2012", "2013"}, new String[0]));
		await("__OnFriendsLoaded");
		SylarixParseWrapper.FriendInfo[] friends = wrapper.getFriendInfo();
		// Only 2012 survives: 2013 is dropped by its save format and 2014 was never requested.
		assertEquals(1, friends.length);
		assertEquals("Friend", friends[0].name);
		assertEquals(4, friends[0].level);
		assertEquals(9, friends[0].coins);
		assertEquals(3, friends[0].money);
		assertEquals(2, friends[0].known_fishes);
		assertEquals(2, friends[0].aquariums.get(0).background);
		assertEquals(3, friends[0].aquariums.get(0).fishes.get(0).type);
	}

	@Test
	public void latestVersionComesFromTheConstGlobal() throws Exception {
		String id = server.put("Global", new JSONObject().put("a", "const").put("latestVersion", "1.0.1")).getString("objectId");
		// A non-"const" record whose version differs; the result must not depend on it.
		server.put("Global", new JSONObject().put("a", "news").put("latestVersion", "0.1"));
		wrapper = SylarixParseWrapper.getInstance();
		// -1 means no check has answered yet.
		assertEquals(-1, wrapper.IsLatestVersion());

		wrapper.CheckParseGlobals();
		assertTrue(Host.idleUntil(() -> wrapper.IsLatestVersion() != -1));
		// Against the const record's 1.0.1 the test expects 0; after it is changed to 1.0 below it
		// expects 1.
		assertEquals(0, wrapper.IsLatestVersion());

		// A data-less object with the existing id, so save() updates the const record in place
		// rather than adding one.
		ParseObject global = ParseObject.createWithoutData("Global", id);
		global.put("latestVersion", "1.0");
		global.save();
		wrapper.CheckParseGlobals();
		assertTrue(Host.idleUntil(() -> wrapper.IsLatestVersion() == 1));
	}

	@Test
	public void anotherInstallsSaveOfThisDeviceIsOfferedAndKeptIfChosen() throws Exception {
		String theirs = saveIntoConflict();

		// true takes the other install's record as this device's save.
		wrapper.ResolveConflict(true);
		await("__ResolveConflict true");
		assertEquals(theirs, SylarixUserDefaults.getInstance().getString("gameDataId"));
		// Resolving turns the conflict check off in stored settings.
		assertFalse(SylarixUserDefaults.getInstance().getBoolean("CheckForConflicts"));
		List<ParseObject> ofThisDevice = find("GameData", "deviceId", OpenUDID.getOpenUDIDInContext());
		assertEquals(1, ofThisDevice.size());
		assertEquals(theirs, ofThisDevice.get(0).getObjectId());
	}

	@Test
	public void keepingOwnSaveDeletesTheOtherInstallsOne() throws Exception {
		String theirs = saveIntoConflict();

		wrapper.ResolveConflict(false);
		await("__ResolveConflict false");
		// The other install's record is deleted asynchronously, so the test waits for it to
		// vanish.
		assertTrue(Host.idleUntil(() -> find("GameData", "objectId", theirs).isEmpty()));
		// Only after that does a save write a fresh record for this device under this install's
		// id.
		wrapper.SaveToServer();
		String udid = OpenUDID.getOpenUDIDInContext();
		assertTrue(Host.idleUntil(() -> find("GameData", "deviceId", udid).size() == 1));
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), find("GameData", "deviceId", udid).get(0).getString("installationId"));
	}

	@Test
	public void giftReplacesOldOnesAndReceivedGiftIsRemovedOnce() throws Exception {
		logIn();
		// UTC with a literal Z, the form Parse uses for createdAt; Locale.US keeps the digits
		// ASCII.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		// 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, with long arithmetic throughout.
		String fifteenDaysAgo = iso.format(new Date(System.currentTimeMillis() - 15L * 24 * 3600 * 1000));
		// Gift from 1001 to 3003, dated 15 days back.
		server.put("Gift", gift("3003", "1001", 1).put("createdAt", fifteenDaysAgo));
		server.put("Gift", gift("2002", "1001", 2));
		// The one gift addressed to the local user 1001; its id is removed later.
		String mine = server.put("Gift", gift("1001", "2002", 7)).getString("objectId");

		assertTrue(wrapper.SendGiftAsync("2002", "", 5, 1, "Local User"));
		// Before the send, two gifts from 1001 stand (to 3003 and to 2002); the wait only succeeds
		// once exactly one remains and it has 5 coins, so both older ones must be gone.
		assertTrue(Host.idleUntil(() -> {
			List<ParseObject> sent = find("Gift", "from", "1001");
			return sent.size() == 1 && sent.get(0).getInt("coins") == 5;
		}));
		ParseObject sent = find("Gift", "from", "1001").get(0);
		assertEquals("2002", sent.getString("fbId"));
		assertEquals(1, sent.getInt("cash"));
		assertEquals("Local User", sent.getString("giver"));

		assertTrue(wrapper.GetGiftsAsync());
		// 1 counts the gifts addressed to 1001, which is only the one stored as mine.
		await("__OnGetGiftsAsync 1");
		wrapper.RemoveGiftAsync(mine);
		await("__OnRemoveGiftAsync " + mine + " true");
		assertTrue(find("Gift", "fbId", "1001").isEmpty());
		wrapper.RemoveGiftAsync(mine);
		// The record is already gone, so a second removal reports false.
		await("__OnRemoveGiftAsync " + mine + " false");
	}

	private void logIn() {
		SylarixFaceBookClient.getInstance().LogIn();
		await("__OnFBUserInfo 1001");
		wrapper = SylarixParseWrapper.getInstance();
	}

	/** Saves, with conflict checks on, while another install's record of this device stands; gives that record's id. */
	private String saveIntoConflict() throws Exception {
		// Set before logIn, which gets the wrapper instance that reads stored state.
		SylarixUserDefaults.getInstance().setBoolean("CheckForConflicts", true);
		logIn();
		JSONObject old = player("", "Old Me", 7).put("gpId", "g-old").put("gpName", "Old Me");
		// Same device id but a different installationId is what makes this another install's save
		// of this device.
		old.put("deviceId", OpenUDID.getOpenUDIDInContext()).put("installationId", "other-install");
		String theirs = server.put("GameData", old).getString("objectId");
		wrapper.SaveToServer();
		// The wrapper reports the other save's name and record id when it finds the conflict.
		await("__OnCheckAndSave Old Me " + theirs);
		return theirs;
	}

	private static JSONObject player(String fbId, String name, int level) throws Exception {
		// deviceId is built from fbId and name, so seeded players never share this device's
		// OpenUDID.
		return new JSONObject().put("ver", 2).put("fbId", fbId).put("fbName", name).put("level", level)
				.put("deviceId", "device-" + fbId + name).put("pd", new JSONObject().put("exp", 1).put("kf", new JSONArray()))
				.put("aqs", new JSONArray("[{\"fishes\":[],\"stuffs\":[],\"bg\":1}]"));
	}

	private static JSONObject gift(String to, String from, int coins) throws Exception {
		// Recipient goes under fbId and sender under from; giver is set to the sender id.
		return new JSONObject().put("fbId", to).put("from", from).put("coins", coins).put("cash", 0).put("giver", from);
	}

	/**
	 * ParseException is checked, so it is rethrown unchecked to let this run inside idleUntil
	 * lambdas.
	 */
	private static List<ParseObject> find(String className, String key, Object value) {
		try {
			return ParseQuery.getQuery(className).whereEqualTo(key, value).find();
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<String> log() {
		List<String> all = Host.engineLog();
		// Math.min yields an empty list instead of an exception if the log is shorter than
		// logStart.
		return all.subList(Math.min(logStart, all.size()), all.size());
	}

	private int count(String prefix) {
		int n = 0;
		for (String line : log()) {
			if (line.startsWith(prefix)) n++;
		}
		return n;
	}

	private void await(String line) {
		// The expected line is the assertion message, so a timeout names what never arrived.
		assertTrue(line, Host.idleUntil(() -> log().contains(line)));
	}
}
