// Stand-in for Google Play Games' entry point: the games API's name, its achievements and players.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.achievement.Achievements;

public final class Games
{
	public static final Api API = new Api();
	public static final Achievements Achievements = new Achievements();
	public static final Players Players = new Players();
}
