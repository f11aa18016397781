// Stand-in for Google Play Games' achievements API: reads and changes the local player's
// achievements in LocalPlayer.ACHIEVEMENTS when called; results come later on the main looper.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPlayer;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public class Achievements
{
	static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
	static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

	public static class LoadAchievementsResult implements Result
	{
		private final AchievementBuffer mAchievements;

		LoadAchievementsResult(AchievementBuffer achievements)
		{
			mAchievements = achievements;
		}

		public Status getStatus()
		{
			// Loads here always report success; Play Games can answer a load with an error status.
			return new Status(0);
		}

		public AchievementBuffer getAchievements()
		{
			return mAchievements;
		}
	}

	public static class UpdateAchievementResult implements Result
	{
		private final Status mStatus;

		UpdateAchievementResult(Status status)
		{
			mStatus = status;
		}

		public Status getStatus()
		{
			return mStatus;
		}
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		// forceReload is ignored and each load reads the current map, where Play Games uses it to
		// bypass its cached data.
		check(client);
		return new PendingResult<>(new LoadAchievementsResult(new AchievementBuffer(LocalPlayer.ACHIEVEMENTS.values())));
	}

	public void increment(GoogleApiClient client, String id, int numSteps)
	{
		incrementImmediate(client, id, numSteps);
	}

	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps)
	{
		check(client);
		Achievement achievement = LocalPlayer.ACHIEVEMENTS.get(id);
		int status = achievement == null ? STATUS_ACHIEVEMENT_UNKNOWN
				: achievement.increment(numSteps) ? 0 : STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
		return new PendingResult<>(new UpdateAchievementResult(new Status(status)));
	}

	public void unlock(GoogleApiClient client, String id)
	{
		check(client);
		Achievement achievement = LocalPlayer.ACHIEVEMENTS.get(id);
		if (achievement != null)
			achievement.unlock();
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		check(client);
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	private static void check(GoogleApiClient client)
	{
		if (!client.hasConnectedApi(Games.API))
			throw new IllegalStateException("GoogleApiClient is not connected to the games API");
	}
}
