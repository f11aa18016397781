// Stand-in for Google Play Games' players API: the signed-in player is the local player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPlayer;

public class Players
{
	public String getCurrentPlayerId(GoogleApiClient client)
	{
		if (!client.hasConnectedApi(Games.API))
			throw new IllegalStateException("GoogleApiClient is not connected to the games API");
		return LocalPlayer.PERSON.getId();
	}
}
