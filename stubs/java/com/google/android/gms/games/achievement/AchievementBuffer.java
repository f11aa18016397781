// Stand-in for Google Play Games' AchievementBuffer: the achievements as a load found them.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AchievementBuffer
{
	private final List<Achievement> mAchievements = new ArrayList<>();

	AchievementBuffer(Collection<Achievement> achievements)
	{
		for (Achievement a : achievements)
			mAchievements.add(a.copy());
	}

	public int getCount()
	{
		return mAchievements.size();
	}

	public Achievement get(int position)
	{
		return mAchievements.get(position);
	}

	public void close()
	{
		mAchievements.clear();
	}
}
