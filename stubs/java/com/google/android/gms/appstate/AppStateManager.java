// Stand-in for Google Play services' app state API: only its name, for building a client with it.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;

public final class AppStateManager
{
	public static final Api API = new Api();
}
