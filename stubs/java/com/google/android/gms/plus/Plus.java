// Stand-in for Google+'s entry point: the plus API's name and its people API.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus
{
	public static final Api API = new Api();
	public static final People PeopleApi = new People();
}
