package com.sylarix.gplayservices.utils;

import android.util.Log;

/**
 * Log for the game services clients. Messages below the level set with setLevel are dropped; the
 * levels are the clients' LOG_LEVEL_* values (0 verbose, 1 debug, 2 info, 3 warning, 4 error).
 */
public class Logger
{
	static final String TAG = "GSC";
	static final int LEVEL_DEBUG = 1;
	static final int LEVEL_ERROR = 4;

	private static int mLevel = 0;

	public static void setLevel(int level)
	{
		mLevel = level;
	}

	public static void d(String msg)
	{
		if (mLevel <= LEVEL_DEBUG)
			Log.d(TAG, msg);
	}

	public static void e(String msg)
	{
		if (mLevel <= LEVEL_ERROR)
			Log.e(TAG, msg);
	}
}
