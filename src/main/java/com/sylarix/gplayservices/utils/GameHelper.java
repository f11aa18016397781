package com.sylarix.gplayservices.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

/**
 * Signs in to Google Play services with an API client for the clients in the mask and tells the
 * listener the outcome. A sign-in the user has to confirm starts the service's screen for result;
 * its answer comes back through onActivityResult.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public interface GameHelperListener
	{
		public void onSignInFailed();
		public void onSignInSucceeded();
	}

	// The same bits as GPlusClient.CLIENT_GAMES, CLIENT_PLUS and CLIENT_APPSTATE
	static final int CLIENT_GAMES = 1;
	static final int CLIENT_PLUS = 2;
	static final int CLIENT_APPSTATE = 4;

	// Unlike the clients' own request codes (5000, 5001), which come through onActivityResult too
	static final int RC_RESOLVE = 9001;

	Activity mActivity;
	GoogleApiClient mGoogleApiClient;
	GameHelperListener mListener = null;
	boolean mConnectOnStart = true;
	boolean mConnecting = false;
	boolean mExpectingResolution = false;
	boolean mSignInError = false;
	boolean mDebugLog = false;

	public GameHelper(Activity activity, int clientMask)
	{
		mActivity = activity;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
		if ((clientMask & CLIENT_GAMES) != 0)
			builder.addApi(Games.API);
		if ((clientMask & CLIENT_PLUS) != 0)
			builder.addApi(Plus.API);
		if ((clientMask & CLIENT_APPSTATE) != 0)
			builder.addApi(AppStateManager.API);
		mGoogleApiClient = builder.build();
	}

	public void setup(GameHelperListener listener)
	{
		mListener = listener;
	}

	public void onStart(Activity activity)
	{
		mActivity = activity;
		// Back from the sign-in screen, its answer (onActivityResult) decides instead
		if (mConnectOnStart && !mGoogleApiClient.isConnected() && !mExpectingResolution)
			connect();
	}

	public void onStop()
	{
		// A sign-in waiting for the user's answer on the screen goes on when it comes
		mConnecting = false;
		mGoogleApiClient.disconnect();
	}

	/**
	 * Also connects on start again, so the user stays signed in across a stop and start.
	 */
	public void beginUserInitiatedSignIn()
	{
		mConnectOnStart = true;
		if (mGoogleApiClient.isConnected())
		{
			notifyListener(true);
			return;
		}
		if (!mConnecting && !mExpectingResolution)
			connect();
	}

	/**
	 * Stops connecting on start as well, so the user stays signed out until signing in again.
	 */
	public void signOut()
	{
		mConnectOnStart = false;
		mConnecting = false;
		mGoogleApiClient.disconnect();
	}

	public void reconnectClient()
	{
		mGoogleApiClient.disconnect();
		mConnecting = false;
		connect();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		// Every helper of the activity sees every result; only the one that started the screen acts
		if (requestCode != RC_RESOLVE || !mExpectingResolution)
			return;
		mExpectingResolution = false;
		debugLog("onActivityResult " + responseCode);
		if (responseCode == Activity.RESULT_OK)
			connect();
		else
			signInFailed();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected");
		mConnecting = false;
		notifyListener(true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		debugLog("onConnectionFailed " + result.getErrorCode());
		if (!result.hasResolution())
		{
			signInFailed();
			return;
		}
		try
		{
			mExpectingResolution = true;
			result.startResolutionForResult(mActivity, RC_RESOLVE);
		}
		catch (IntentSender.SendIntentException e)
		{
			mExpectingResolution = false;
			signInFailed();
		}
	}

	public boolean isSignedIn()
	{
		return mGoogleApiClient.isConnected();
	}

	public boolean hasSignInError()
	{
		return mSignInError;
	}

	public GoogleApiClient getApiClient()
	{
		return mGoogleApiClient;
	}

	/**
	 * Always null: no multiplayer API is requested, so no invitation comes with a connection.
	 */
	public String getInvitationId()
	{
		return null;
	}

	public void enableDebugLog(boolean enabled)
	{
		mDebugLog = enabled;
	}

	public void setConnectOnStart(boolean connectOnStart)
	{
		mConnectOnStart = connectOnStart;
	}

	void connect()
	{
		debugLog("connect");
		mSignInError = false;
		mConnecting = true;
		mGoogleApiClient.connect();
	}

	void signInFailed()
	{
		mConnecting = false;
		mSignInError = true;
		notifyListener(false);
	}

	void notifyListener(boolean success)
	{
		if (mListener == null)
			return;
		if (success)
			mListener.onSignInSucceeded();
		else
			mListener.onSignInFailed();
	}

	void debugLog(String msg)
	{
		if (mDebugLog)
			Log.d("GameHelper", msg);
	}
}
