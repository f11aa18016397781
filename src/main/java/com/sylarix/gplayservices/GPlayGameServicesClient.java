/*
 * Wraps a GameHelper set up for the games client and keeps achievement progress in step between
 * native game code and the Play Games achievements API. Shared preferences hold the sign-in flag
 * and the display language, and onStart auto-connects only when a prior sign-in happened under the
 * same language. Each successful sign-in loads achievements once per process, pushes steps the
 * game counted but the server lacks, then drains the (id, step) pairs queued while signed out.
 * Progress sends go through a static queue that sendAchievementsProgress empties one item at a
 * time, each send started from the previous one's result callback. setMapAchievementsIds has to be
 * called before sign-in completes, because the load callback and the sender both read that map.
 */
package com.sylarix.gplayservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.sylarix.gplayservices.utils.GameHelper;
import com.sylarix.gplayservices.utils.Logger;

import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class GPlayGameServicesClient implements GameHelper.GameHelperListener, com.sylarix.lib.SylarixGPlayGameServices.SylarixGPlayGameServicesListener
{
	/**
	 * Holds the last value showAuth returned.
	 */
	public static boolean showAuthResult = false;
	/**
	 * Static, so the achievement sync runs once per process; it is reset in the constructor and
	 * set only after a successful load.
	 */
	public static boolean AchievementsLoaded = false;

	// Pairs of (achievement id, step) queued until sign-in succeeds
	public static Vector vInvateFriend = new  Vector<>();
	/**
	 * True while the achievements screen is open; cleared when its RC_RESOLVE result comes back or
	 * through the setter.
	 */
	public static boolean isScreenAchievements = false;
	/**
	 * True while a send chain is running, so setAchievementProgress starts a new chain only when
	 * none is active.
	 */
	private static boolean waitUpdateAchivements = false;

	/**
	 * FIFO of pending progress sends shared by all instances; currAchievement holds the item being
	 * sent.
	 */
	private static Vector<UserAchievement> vAchievements = new  Vector<UserAchievement>();
	private static UserAchievement currAchievement;

	public static class UserAchievement
	{
	   public String id = "";
	   public int step = 0;
	}
	
	public static final int LOG_LEVEL_VERBOSE = 0;
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARNING = 3;
	public static final int LOG_LEVEL_ERROR = 4;
	
	/**
	 * Request code for the achievements screen, checked in onActivityResult.
	 */
	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001;
	
	protected Activity mActivity = null;
	protected GameHelper mHelper;
	protected GPlayGameServicesListener mListener;

	/**
	 * Maps server achievement ids to the game's own keys, which the native progress lookups take.
	 */
	private Map<String, String> achievementsIds;
	
	/**
	 * Holds "GoogleGameLogin" (a sign-in has succeeded) and "CurrentLocale" (display language seen
	 * at the last start).
	 */
	SharedPreferences preferences;
	
	public interface GPlayGameServicesListener {
		public void onSignInFailed();
		public void onSignInSucceeded();
	}
	
	public GPlayGameServicesClient(Activity activity)
	{
		mActivity = activity;
		mHelper = new GameHelper(mActivity, GPlusClient.CLIENT_GAMES);
		mHelper.setup(this);
		mHelper.enableDebugLog(true);
		AchievementsLoaded = false;

		preferences = activity.getApplicationContext().getSharedPreferences("GoogleGameLogin", 0);
	}

	public void setListener(GPlayGameServicesListener listener) {
		mListener = listener;
	}

	public void onStart() 
	{	
		String lang = Locale.getDefault().getDisplayLanguage();
		// On the first run, store the current language so the comparison below matches.
		if (preferences.getString("CurrentLocale", "").equals(""))
		{
			preferences.edit().putString("CurrentLocale", lang).commit();
		}

		// Auto-connect only when the language is unchanged and an earlier sign-in succeeded;
		// otherwise the helper starts without connecting, which leaves sign-in to showAuth.
		if (preferences.getString("CurrentLocale", "").equals(lang) && preferences.getBoolean("GoogleGameLogin", false))
		{
			mHelper.onStart(mActivity);
		}
		else
		{
			mHelper.setConnectOnStart(false);
			mHelper.onStart(mActivity);
		}

		// A language change clears the stored sign-in flag, so later starts also skip auto-connect
		// until the user signs in again.
		if (preferences.getString("CurrentLocale", "").equals(lang) == false)
		{
			preferences.edit().putString("CurrentLocale", lang).commit();
			preferences.edit().putBoolean("GoogleGameLogin", false).commit();
		}
	}

	public void onStop() {
		// The helper is stopped only when the stored sign-in flag is set.
		if (preferences.getBoolean("GoogleGameLogin", false))
			mHelper.onStop();
	}

	public void onActivityResult(int request, int response, Intent data) 
	{
		mHelper.onActivityResult(request, response, data);

		// RC_RESOLVE is the code showAchievements uses, so this result means the achievements
		// screen has closed.
		if (request == RC_RESOLVE)
		{
			isScreenAchievements = false;
		}
	}

	protected GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	protected boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	protected void signOut() {
		mHelper.signOut();
		preferences.edit().putBoolean("GoogleGameLogin", false).commit();
	}

	protected void enableDebugLog(boolean enabled, String tag) {
		mHelper.enableDebugLog(enabled);
	}

	protected String getInvitationId() {
		return mHelper.getInvitationId();
	}

	protected void reconnect(int whichClients) {
		mHelper.reconnectClient();
	}

	protected boolean hasSignInError() {
		return mHelper.hasSignInError();
	}

	public String toString() {
		return "GPlayGameServicesClient [mListener=" + mListener
				+ ", mActivity=" + mActivity + ", mHelper=" + mHelper
				+ ", mRequestedClients=]";
	}

	public void setLogLevel(int lvl) {
		Logger.setLevel(lvl);

	}

	@Override
	public void onSignInFailed() {
		if (mListener != null)
			mListener.onSignInFailed();
		Logger.d("GPlayGameServicesClient onSignInFailed");
	}

	@Override
	public void onSignInSucceeded() 
	{
		if (mListener != null)
			mListener.onSignInSucceeded();

		// The achievements screen opens by itself only on a sign-in made while the stored flag is
		// false.
		if (preferences.getBoolean("GoogleGameLogin", false) == false)
			showAchievements();

		preferences.edit().putBoolean("GoogleGameLogin", true).commit();
		Logger.d("GPlayGameServicesClient onSignInSucceeded");

		if (!AchievementsLoaded)
		{
			// Without a network or a signed-in helper the load is skipped and the listener is told
			// sign-in failed.
			if (IsNetworkAvailable() && mHelper.isSignedIn())
			{
				PendingResult<Achievements.LoadAchievementsResult> loadAchievements = Games.Achievements.load(mHelper.getApiClient(), true);
				loadAchievements.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
				@Override
				public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                    AchievementBuffer achievements = loadAchievementsResult.getAchievements();
					try {
					// Status code 0 is success; on any other status nothing is synced and
					// AchievementsLoaded stays false, so the next sign-in tries again.
					if(loadAchievementsResult.getStatus().getStatusCode()==0) {
					AchievementsLoaded = true;
                    for (int i = 0; i < achievements.getCount(); i++) {

						Achievement achievement = achievements.get(i);

						// Server ids missing from the map are logged and skipped.
						if (achievementsIds.get(achievement.getAchievementId()) != null) {
							int AchievementProgress = GetAchievementProgress(achievementsIds.get(achievement.getAchievementId()));
							Logger.d("GPlayGameServicesClient onSignInSucceeded " + AchievementProgress);
							if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
								if (achievement.getState() != Achievement.STATE_UNLOCKED) 
								{
									// Push locally tracked progress that the server has not seen yet
									int CurrentSteps = achievement.getCurrentSteps();
									// Example: the game counts 12 steps and the server has 9, so 3
									// are sent. If the server has 15, -3 is stored under the id
									// plus "GPGS", and setAchievementProgress uses it up later.
									int incrementProgress = AchievementProgress - CurrentSteps;
									Log.d("GSC", "GPlayGameServicesClient onSignInSucceeded " + incrementProgress);
									if (incrementProgress > 0) 
									{
										try {

											Games.Achievements.increment(mHelper.getApiClient(), achievement.getAchievementId(), incrementProgress);
											// After a sync of these achievement groups, the
											// matching native counters are reset to 0.
											if ("moneymaker_bronze".equals(achievementsIds.get(achievement.getAchievementId())) || "moneymaker_silver".equals(achievementsIds.get(achievement.getAchievementId())) || "moneymaker_gold".equals(achievementsIds.get(achievement.getAchievementId()))) 
											{
												Logger.d("deviation_earn = 0");
												SetAchievementProgressGameInfo("deviation_earn", 0);
											}
											if ("designpro_bronze".equals(achievementsIds.get(achievement.getAchievementId())) || "designpro_silver".equals(achievementsIds.get(achievement.getAchievementId())) || "designpro_gold".equals(achievementsIds.get(achievement.getAchievementId())))
											{
												Logger.d("deviation_spendOnDesign = 0");
												SetAchievementProgressGameInfo("deviation_spendOnDesign", 0);
											}
										} catch (Exception e) {
											Logger.e("Can't setAchievementProgress : " + e.toString());
										}
									} else if (incrementProgress < 0) {
										SetAchievementProgressGameInfo(achievement.getAchievementId() + "GPGS", incrementProgress);
									}
								} 
							}
						}
						else 
							Logger.e("Error achievementsId " + achievement.getAchievementId());  
					}
					}
					} finally {
					// The buffer is closed whatever the status, also when the loop throws.
					achievements.close();
					}
				}
				});
			}
			else
				if (mListener != null)
					mListener.onSignInFailed();
		}

		// Each pair in the queue is an id followed by its step, so elements are taken two at a
		// time.
		if (!vInvateFriend.isEmpty())
		{
			Logger.d("onSignInSucceeded vInvateFriend");
			while (!vInvateFriend.isEmpty())
			{

				String   idAchievementFriend   = (String)vInvateFriend.firstElement();
				vInvateFriend.remove(0);
				int stepAchievementFriend      = (int)vInvateFriend.firstElement();
				vInvateFriend.remove(0);
				// Queued pairs go through setAchievementProgress and end up in the same send
				// queue.
				setAchievementProgress( idAchievementFriend, 100.0F, stepAchievementFriend );
			}
		}
	}

	public void showAchievements()
	{
		Logger.d("GPlayGameServicesClient showAchievements");
		try 
		{
			isScreenAchievements = true;
			// Using RC_RESOLVE lets onActivityResult clear isScreenAchievements when the screen
			// closes.
			mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), RC_RESOLVE);
		} 
		catch(Exception e)
		{
			Logger.e("Can't show achievement window : " + e.toString());
		}
	}

	public String getPlayerID() 
	{
		// Stays empty when the player lookup throws.
		String playerId = "";
		try
		{
			playerId = Games.Players.getCurrentPlayerId(mHelper.getApiClient()); 
		}
		catch(Exception e)
		{
			Logger.e("Can't get PlayerID : " + e.toString());
		}

		return playerId;
	}

	public boolean getIsScreenAchievements() 
	{
		return isScreenAchievements;
	}

	public void setIsScreenAchievements(boolean val) 
	{
		isScreenAchievements = val;
	}

	public void setMapAchievementsIds(Map<String, String> mapAchievementsIds) 
	{
		achievementsIds = mapAchievementsIds;
	}

	public boolean showAuth()
	{
		Logger.d("GPlayGameServicesClient showAuth");
		boolean AuthStatus = false;
		try
		{
			// Returns true only when already signed in; otherwise it starts the interactive
			// sign-in, whose outcome arrives later through onSignInSucceeded or onSignInFailed.
			if (isSignedIn())
			{
				showAuthResult = true;
				AuthStatus = true;
			}
			else
			{
				beginUserInitiatedSignIn();
				showAuthResult = false;
				AuthStatus = false;
			}
		}
		catch(Exception e)
		{
			Logger.e("Can't showAuth : " + e.toString());
			showAuthResult = false;
			AuthStatus = false;
		}
		return AuthStatus;
	}

	public void setAchievementProgress(String id, float progress, int step)
	{
		// Progress reported while signed out is logged and dropped, not queued.
		if(!isSignedIn())
		{
			Logger.e("setAchievementProgress isSignedIn == false");
		}
		else
		{
			// Reads the native offset stored under the id plus "GPGS"; zero or more means the
			// server has no surplus left to use up.
			int increment = GetAchievementProgressGameInfo(id + "GPGS");
			Logger.d("GPlayGameServicesClient setAchievementProgress " + increment);
			if (increment >= 0)
			{
				UserAchievement currAchievement = new UserAchievement();
				currAchievement.id = id;
				currAchievement.step = step;
				vAchievements.add(currAchievement);

				if (!waitUpdateAchivements)
					sendAchievementsProgress();
			}
			else
			{
				// Negative value means the server is ahead; consume the difference first
				Logger.d("GPlayGameServicesClient SetAchievementProgressGameInfo");
				// Each call here uses up one unit of surplus instead of sending. Example: an
				// offset of -3 becomes -2, then -1, then 0, so three reports are swallowed before
				// sends resume.
				SetAchievementProgressGameInfo(id + "GPGS", increment + 1);
			}
		}
	}
	
	/**
	 * Sends the head of the queue with incrementImmediate and calls itself again from the result
	 * callback, whatever the result status, so only one send is in flight; an empty queue ends the
	 * chain and clears waitUpdateAchivements.
	 */
	public void sendAchievementsProgress()
	{
		Logger.d("sendAchievementsProgress");
		if (!vAchievements.isEmpty())
		{
			waitUpdateAchivements = true;
			currAchievement =  vAchievements.firstElement();
			vAchievements.remove(vAchievements.firstElement());
			Logger.d("sendAchievementsProgress " + achievementsIds.get(currAchievement.id));
			// Items with a zero or negative step are dropped without a request, and the chain
			// moves on.
			if (currAchievement.step > 0)
			{
				try {
						PendingResult<Achievements.UpdateAchievementResult> grant = Games.Achievements.incrementImmediate(mHelper.getApiClient(), currAchievement.id, currAchievement.step);
						grant.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
							@Override
							public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
								Logger.d("sendAchievementsProgress OK");
								sendAchievementsProgress();
							}
						});
				} catch (Exception e) {
					Logger.e("sendAchievementsProgress FAIL");
					// A failed item goes back to the end of the queue, and the next
					// setAchievementProgress call starts a new chain.
					vAchievements.add(currAchievement);
					waitUpdateAchivements = false;
				}
			}
			else
			{
				Logger.d("increment <= 0");
				sendAchievementsProgress();
			}
		}
		else
		{
			Logger.d("sendAchievementsProgress ALL");
			waitUpdateAchivements = false;
		}
	}

	public void setAchievementProgressVec(String id, float progress, int step)
	{
		// Id and step are stored as consecutive elements, in the order onSignInSucceeded reads
		// them back.
		vInvateFriend.addElement(id);       
		vInvateFriend.addElement(step);
	}

	public void unlockAchievement(String id)
	{
		try
		{
			Logger.d("GPlayGameServicesClient unlockAchievement");
			Games.Achievements.unlock(mHelper.getApiClient(), id);
		}
		catch(Exception e)
		{
			Logger.e("Can't unlockAchievement : " + e.toString());
		}
	}

	public boolean IsNetworkAvailable() 
	{
		Logger.d("IsNetworkAvailable");
		boolean result = false;
		if(mActivity != null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
			{
				NetworkInfo[] networkInfos =  connectivityManager.getAllNetworkInfo();
				if (networkInfos != null)
				{
					for (int i = 0; i < networkInfos.length; i++) 
					{
						// Returns true on the first network in the CONNECTED state; with no
						// activity, manager or network list the result is false.
						if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) 
						{
							Logger.d("IsNetworkAvailable true");
							return true;
						}
					}
				}
			}

			Logger.d("IsNetworkAvailable false");
		}
		return result;
	}

	/**
	 * Native methods: GetAchievementProgress takes a game-side key, and the GameInfo pair reads
	 * and writes per-key integers such as the "GPGS" offsets and the deviation counters.
	 */
	public native int GetAchievementProgress(String achievementKey);
	public native int GetAchievementProgressGameInfo(String achievementKey);
	public native void SetAchievementProgressGameInfo(String achievementKey, int value);

}
