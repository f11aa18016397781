// Stand-in for the OpenUDID library: one id for this install, a random UUID made on first use and
// kept in the app's default preferences.
package net.openudid.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylarix.lib.Sylarix;

import java.util.UUID;

public class OpenUDID {
	private static final String PREF_KEY = "openudid";

	public static String getOpenUDIDInContext() {
		SharedPreferences l_prefs = PreferenceManager.getDefaultSharedPreferences(Sylarix.getApplicationContext());
		String l_id = l_prefs.getString(PREF_KEY, null);
		if (l_id == null) {
			l_id = UUID.randomUUID().toString();
			l_prefs.edit().putString(PREF_KEY, l_id).commit();
		}
		return l_id;
	}
}
