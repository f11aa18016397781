/*
 * Wraps a GameHelper for the Plus client and reports sign-in, sign-out, profile and friend results
 * to native code. The "GooglePlusLogin" preference records a past sign-in, and onStart and onStop
 * drive the helper only when it is set, so a first connection comes only through showAuth. After
 * sign-in it fetches the current user's profile. RequestFriendsInformation caches the visible
 * people in a static buffer, which the GetFriend lookups search by id. isSignInOperation marks an
 * interactive attempt, so that its failure is reported as a cancelled login.
 */
package com.sylarix.gplayservices;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.sylarix.gplayservices.utils.GameHelper;
import com.sylarix.gplayservices.utils.Logger;

public class GPlusClient implements GameHelper.GameHelperListener, com.sylarix.lib.SylarixGooglePlusServices.SylarixGooglePlusServicesListener
{
	public static boolean showAuthResult = false;
	
	/**
	 * Bit flags for the clients GameHelper connects; CLIENT_ALL is 1 + 2 + 4.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_ALL = 7;
	
	public static final int LOG_LEVEL_VERBOSE = 0;
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARNING = 3;
	public static final int LOG_LEVEL_ERROR = 4;

	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001;

	/**
	 * Visible people from the last successful load, kept for the GetFriend lookups.
	 */
	public static PersonBuffer personFriends;
	protected GPlusClientListener mListener;
	protected int mRequestedClients;
	protected Activity mActivity = null;
	protected GameHelper mHelper;
	/**
	 * Set by showAuth and cleared on success or logout; onSignInFailed reports a cancelled login
	 * only while it is set.
	 */
	public static boolean isSignInOperation = false;

	SharedPreferences preferences;

	public interface GPlusClientListener 
	{
		public void onSignInFailed();
		public void onSignInSucceeded();
	}

	public GPlusClient(Activity activity) 
	{
		mRequestedClients = CLIENT_PLUS;
		mActivity = activity;
		mHelper = new GameHelper(mActivity, mRequestedClients);
		mHelper.setup(this);
		mHelper.enableDebugLog(true);
		preferences = activity.getApplicationContext().getSharedPreferences("GooglePlusSettings", 0);
	}

	public void setListener(GPlusClientListener listener) 
	{
		mListener = listener;
	}

	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	public void onStart() 
	{
		// Without a stored sign-in the helper is never started, so no automatic connection is
		// tried.
		if (preferences.getBoolean("GooglePlusLogin", false))
		{
			mHelper.onStart(mActivity);
		}
	}

	public void onStop() 
	{
		if (preferences.getBoolean("GooglePlusLogin", false))
			mHelper.onStop();
	}

	public void onActivityResult(int request, int response, Intent data) {
		mHelper.onActivityResult(request, response, data);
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

	protected void signOut() 
	{	
		// Disconnects the API client directly, then clears the stored flag so later starts do not
		// connect, and tells native code about the logout.
		mHelper.getApiClient().disconnect();
		isSignInOperation = false;
		preferences.edit().putBoolean("GooglePlusLogin", false).commit();
		__OnLogout();	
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
				+ ", mRequestedClients=" + mRequestedClients + "]";
	}

	public void setLogLevel(int lvl) {
		Logger.setLevel(lvl);
	}

	@Override
	public void onSignInFailed() 
	{
		if (mListener != null)
			mListener.onSignInFailed();
		
		if (isSignInOperation == true)
			__OnLoginCancelled();	
	}

	@Override
	public void onSignInSucceeded() 
	{
		isSignInOperation = false;
		if (mListener != null)
			mListener.onSignInSucceeded();
	
		// connect() only starts the connection, so the profile request below may still find the
		// client unconnected and report failure to native code.
		if (!mHelper.getApiClient().isConnected())
			mHelper.getApiClient().connect();
	
		preferences.edit().putBoolean("GooglePlusLogin", true).commit();
		__OnLogin();

		__RequestUserInformation();
	}

	public boolean showAuth()
	{
		boolean AuthStatus = false;
		try
		{
			isSignInOperation = true;
			// Counts as signed in only when the API client is also connected.
			if (isSignedIn() && mHelper.getApiClient().isConnected())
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
			// An exception while starting sign-in is reported to native code as a cancelled login.
			__OnLoginCancelled();	
		}
		return AuthStatus;
	}
	
	public void LogOut()
	{
		isSignInOperation = false;
		if (isSignedIn())
			signOut();
	}
	
	public void test()
	{
		// Signs out whatever this condition yields.
		if (isSignedIn() && mHelper.getApiClient().isConnected()) 
		{
		}
		signOut();
	}
	
	public boolean getisLoggedIn() 
	{
		// Reflects only the API client's connection, not GameHelper's signed-in state.
		return mHelper.getApiClient().isConnected();
	}

	private void __RequestUserInformation() 
	{
		if (isSignedIn() && mHelper.getApiClient().isConnected()) 
		{
			// Reads the current person from the connected client and hands it straight to native
			// code.
			Person currentUser = Plus.PeopleApi.getCurrentPerson(mHelper.getApiClient());
			__OnGPUserInfo(currentUser);
		}
		else
		{
			__OnGPUserInfoFail();
		}
	}
	
	public void RequestFriendsInformation() 
	{
		if (isSignedIn() && mHelper.getApiClient().isConnected()) 
		{
			// The callback passes the new buffer to native code before it replaces the cached one.
			Plus.PeopleApi.loadVisible(mHelper.getApiClient(), null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() 
			{
				@Override
				public void onResult(People.LoadPeopleResult loadPeopleResult)
				{
					if (loadPeopleResult.getStatus().getStatusCode() == 0) 
					{
			            PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
			            __OnGPFriendsInfo(personBuffer);
			            // The buffer stays in the static field for the GetFriend* lookups. Only
			            // the one it replaces is closed.
			            if (personFriends != null) personFriends.close();
			            personFriends = personBuffer;
					}
					else
					{
						__OnGPFriendsInfoFail();
					}
				}
			});
		}
		else
		{
			__OnGPFriendsInfoFail();
		}
	}	
	
	public String GetFriendName (String gpId)
	{
		String friendName = "";
		if (isSignedIn() && mHelper.getApiClient().isConnected() && personFriends!= null) 
		{
			try
			{
				// Linear search by Plus id; a match without a given name keeps scanning, and no
				// match or a null field returns an empty string.
				for (int i = 0; i < personFriends.getCount(); i++) 
				{
					if (personFriends.get(i).getId().equals(gpId))
					{
						Person currentFriend = personFriends.get(i);
						if (currentFriend.getName().hasGivenName())
						{
							return currentFriend.getName().getGivenName();
						}
					}
				}
			}catch (NullPointerException err){
			    Log.e("ERROR GetFriendName", "" + err.toString());
			    return "";
			}
		}
		
		return friendName;
	}
	
	public String GetFriendDisplayName (String gpId)
	{
		String friendName = "";
		if (isSignedIn() && mHelper.getApiClient().isConnected() && personFriends!= null) 
		{
			try
			{
				for (int i = 0; i < personFriends.getCount(); i++) 
				{
					if (personFriends.get(i).getId().equals(gpId))
					{
						Person currentFriend = personFriends.get(i);
						if (currentFriend.hasDisplayName())
						{
							return currentFriend.getDisplayName();
						}
					}
				}
			}catch (NullPointerException err){
			    Log.e("ERROR GetFriendDisplayName", "" + err.toString());
			    return "";
			}
		}
	
		return friendName;
	}
	
	public String GetFriendDisplayNamePicUrl (String gpId)
	{
		String friendPic = "";
		if (isSignedIn() && mHelper.getApiClient().isConnected() && personFriends!= null) 
		{
			try
			{
				for (int i = 0; i < personFriends.getCount(); i++) 
				{
					if (personFriends.get(i).getId().equals(gpId))
					{
						Person currentFriend = personFriends.get(i);
						if (currentFriend.getImage().hasUrl())
						{
							// Replace the trailing size value of the image URL with 150
							String url = currentFriend.getImage().getUrl();
							// Only the last two characters are cut, so "abc12" becomes "abc150".
							String newUrl = url.substring(0, url.length() - 2);
							return newUrl + "150";
						}
					}
				}
			}catch (NullPointerException err){
			    Log.e("ERROR GetFriendDisplayNamePicUrl", "" + err.toString());
			    return "";
			}
		}
		
		return friendPic;
	}
	
	/**
	 * Callbacks implemented in native code that receive this class's login, logout, profile and
	 * friends results.
	 */
	private native void __OnGPFriendsInfo(PersonBuffer p);
	private native void __OnGPFriendsInfoFail();
	private native void __OnGPUserInfo(Person p);
	private native void __OnGPUserInfoFail();
	private native void __OnLoginCancelled();
	private native void __OnLogin();
	private native void __OnLogout();

	
}
