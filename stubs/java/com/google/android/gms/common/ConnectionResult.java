// Stand-in for Google Play services' ConnectionResult: why a connection failed and, when the user
// can mend it, the screen that does (its resolution).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;
	private final Intent mResolution;
	private final Runnable mOnResolution;

	/** onResolution is what the screen does for the user when it is started. */
	public ConnectionResult(int errorCode, Intent resolution, Runnable onResolution)
	{
		mErrorCode = errorCode;
		mResolution = resolution;
		mOnResolution = onResolution;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public boolean hasResolution()
	{
		return mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		mOnResolution.run();
		activity.startActivityForResult(mResolution, requestCode);
	}
}
