// Stand-in for what Google Play services keeps about the device's one local player: who it is, the
// app it has signed in to, its achievements and the people it can see, in memory for the process.
// seedAchievement and seedPerson are the entry tests use to put data in; the other stand-in classes
// read and change the rest.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalPlayer
{
	public static final Person PERSON = new Person("1000", "Local", "Player", null);
	public static final Map<String, Achievement> ACHIEVEMENTS = new LinkedHashMap<>();
	public static final List<Person> VISIBLE_PEOPLE = new ArrayList<>();
	static Context signedInTo = null;

	/** totalSteps 0 makes a standard achievement, more an incremental one. */
	public static void seedAchievement(String id, int totalSteps, int currentSteps)
	{
		ACHIEVEMENTS.put(id, new Achievement(id, totalSteps, currentSteps));
	}

	public static void seedPerson(String id, String givenName, String familyName, String imageUrl)
	{
		VISIBLE_PEOPLE.add(new Person(id, givenName, familyName, imageUrl));
	}
}
