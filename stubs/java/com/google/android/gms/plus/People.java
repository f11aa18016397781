// Stand-in for Google+'s people API: the current person is the local player, the visible people
// are those in LocalPlayer.VISIBLE_PEOPLE, all on one page.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPlayer;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public class People
{
	public static class LoadPeopleResult implements Result
	{
		private final PersonBuffer mPeople;

		LoadPeopleResult(PersonBuffer people)
		{
			mPeople = people;
		}

		public Status getStatus()
		{
			return new Status(0);
		}

		public PersonBuffer getPersonBuffer()
		{
			return mPeople;
		}
	}

	public Person getCurrentPerson(GoogleApiClient client)
	{
		check(client);
		return LocalPlayer.PERSON;
	}

	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken)
	{
		check(client);
		// pageToken is ignored and all visible people come on one page; Google+ pages the list and
		// gives a token for the next.
		return new PendingResult<>(new LoadPeopleResult(new PersonBuffer(LocalPlayer.VISIBLE_PEOPLE)));
	}

	private static void check(GoogleApiClient client)
	{
		if (!client.hasConnectedApi(Plus.API))
			throw new IllegalStateException("GoogleApiClient is not connected to the plus API");
	}
}
