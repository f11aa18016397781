/*
 * Singleton that maps fixed setting names to resource ids and reads the values from the
 * application's resources. An unknown name gives "" from getString and 0 from the number getters.
 * getLong reads through getInteger, so its values stay within the int range. The map is filled
 * once, when the class loads.
 */
package com.sylarix.lib;

import android.content.res.Resources;

import java.util.HashMap;

class SylarixSettings {	
	private SylarixSettings() {};

	public static SylarixSettings getInstance() {
		if (__m_s_instance == null) {
			__m_s_instance = new SylarixSettings();
		}
		return __m_s_instance;
	}

	String getString(final String key) {
		String retval = "";
		
		if (__m_s_keytointmap.containsKey(key)) {
			final Resources l_res = Sylarix.getApplicationContext().getResources();
			retval = l_res.getString(__m_s_keytointmap.get(key));
		}
		
		return retval;
	}
	
	long getLong(final String key) {
		long retval = 0;
		
		if (__m_s_keytointmap.containsKey(key)) {
			final Resources l_res = Sylarix.getApplicationContext().getResources();
			retval = l_res.getInteger(__m_s_keytointmap.get(key));
		}
		
		return retval;
	}
	
	int getInt(final String key) {
		int retval = 0;
		
		if (__m_s_keytointmap.containsKey(key)) {
			final Resources l_res = Sylarix.getApplicationContext().getResources();
			retval = l_res.getInteger(__m_s_keytointmap.get(key));
		}
		
		return retval;
	}

	private static SylarixSettings __m_s_instance = null;
	
	/**
	 * An anonymous HashMap subclass whose initializer block fills the entries. Keys are
	 * case-sensitive, and the key "NewsletterBody" reads the NewsletterText resource.
	 */
	private static HashMap<String, Integer> __m_s_keytointmap = new HashMap<String, Integer>() {
		{
			put("AppName", com.sylarix.pf.lib.R.string.app_name);
			put("FullVersionUrl", com.sylarix.pf.lib.R.string.FullVersionUrl);
			put("TwitterUrl", com.sylarix.pf.lib.R.string.TwitterUrl);
			put("LocalMPG", com.sylarix.pf.lib.R.string.LocalMPG);
			put("AmazonLocalMPG", com.sylarix.pf.lib.R.string.AmazonLocalMPG);
			put("MPG", com.sylarix.pf.lib.R.string.MPG);
			put("AmazonMPG", com.sylarix.pf.lib.R.string.AmazonMPG);
			put("Help", com.sylarix.pf.lib.R.string.Help);
			put("InviteEmailSubject", com.sylarix.pf.lib.R.string.InviteEmailSubject);
			put("InviteEmailText", com.sylarix.pf.lib.R.string.InviteEmailText);
			put("InviteSMSTextStart", com.sylarix.pf.lib.R.string.InviteSMSTextStart);
			put("InviteSMSTextEnd", com.sylarix.pf.lib.R.string.InviteSMSTextEnd);
			put("NewsletterSubject", com.sylarix.pf.lib.R.string.NewsletterSubject);
			put("NewsletterBody", com.sylarix.pf.lib.R.string.NewsletterText);
		}
	};
}
