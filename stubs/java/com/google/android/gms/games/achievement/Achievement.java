// Stand-in for a Google Play Games achievement of the local player: standard, or incremental with
// its steps; unlocked once unlocked or, if incremental, once its steps reach the total.
package com.google.android.gms.games.achievement;

public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mId;
	private final int mTotalSteps;
	private int mCurrentSteps;
	private int mState = STATE_REVEALED;

	/** totalSteps 0 makes a standard achievement. */
	public Achievement(String id, int totalSteps, int currentSteps)
	{
		mId = id;
		mTotalSteps = totalSteps;
		mCurrentSteps = 0;
		increment(currentSteps);
	}

	public String getAchievementId()
	{
		return mId;
	}

	public int getType()
	{
		return mTotalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
	}

	public int getState()
	{
		return mState;
	}

	public int getCurrentSteps()
	{
		return mCurrentSteps;
	}

	/** False when the achievement is not incremental. */
	boolean increment(int steps)
	{
		if (getType() != TYPE_INCREMENTAL)
			return false;
		mCurrentSteps = Math.min(mTotalSteps, mCurrentSteps + steps);
		if (mCurrentSteps == mTotalSteps)
			mState = STATE_UNLOCKED;
		return true;
	}

	void unlock()
	{
		mCurrentSteps = mTotalSteps;
		mState = STATE_UNLOCKED;
	}

	Achievement copy()
	{
		Achievement copy = new Achievement(mId, mTotalSteps, mCurrentSteps);
		copy.mState = mState;
		return copy;
	}
}
