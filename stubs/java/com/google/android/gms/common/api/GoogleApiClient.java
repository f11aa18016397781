// Stand-in for Google Play services' GoogleApiClient: connects the device's one local player
// (LocalPlayer) to the APIs the client was built with. Until that player has signed in to this app
// (the Application the client was built in), a connection fails with SIGN_IN_REQUIRED, whose
// resolution is the sign-in screen: it offers the local player only, so starting it signs that
// player in; the app learns the user's answer from the screen's activity result. Callbacks come
// later on the main looper, as from the real service.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final GoogleApiClient mClient;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			mClient = new GoogleApiClient(context.getApplicationContext(), callbacks, failedListener);
		}

		public Builder addApi(Api api)
		{
			mClient.mApis.add(api);
			return this;
		}

		public GoogleApiClient build()
		{
			return mClient;
		}
	}

	private final Context mApp;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Set<Api> mApis = new HashSet<>();
	private boolean mConnecting = false;
	private boolean mConnected = false;
	// Counts connects and disconnects, so an answer to an abandoned connect is dropped
	private int mAttempt = 0;

	private GoogleApiClient(Context app, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		mApp = app;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	public void connect()
	{
		if (mConnecting || mConnected)
			return;
		mConnecting = true;
		final int attempt = ++mAttempt;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (attempt != mAttempt)
				return;
			mConnecting = false;
			if (LocalPlayer.signedInTo == mApp)
			{
				mConnected = true;
				mCallbacks.onConnected(null);
			}
			else
			{
				mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
						new Intent("com.google.android.gms.SIGN_IN"), () -> LocalPlayer.signedInTo = mApp));
			}
		});
	}

	public void disconnect()
	{
		mAttempt++;
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean hasConnectedApi(Api api)
	{
		return mConnected && mApis.contains(api);
	}
}
