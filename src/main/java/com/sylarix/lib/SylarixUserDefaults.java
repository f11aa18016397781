/*
 * Stores scalar values in the shared preferences from Sylarix.getPreferences(). Dictionaries go in
 * a separate private preferences file named by the key. Missing scalars read as false, null or 0.
 * Reading a key with a getter of another type than it was written with throws ClassCastException,
 * as SharedPreferences does.
 */
package com.sylarix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Typed wrapper over Sylarix.getPreferences(). Every setter writes with commit(), which completes
 * the write before returning.
 */
public class SylarixUserDefaults {
	private SylarixUserDefaults() {};
	
	public static SylarixUserDefaults getInstance() {
		if (__m_s_instance == null) {
			__m_s_instance = new SylarixUserDefaults();
		}
		
		return __m_s_instance;
	}

	public void removeObjectForKey(final String key) {
		SharedPreferences l_prefs = Sylarix.getPreferences();
		Editor l_prefs_editor = l_prefs.edit();
		l_prefs_editor.remove(key);
		l_prefs_editor.commit();
	}
	
	/**
	 * Same result as getBoolean(key, false).
	 */
	public boolean getBoolean(final String key) {
		return Sylarix.getPreferences().getBoolean(key, false);
	}
	
	public boolean getBoolean(final String key, boolean default_val) {
		SharedPreferences l_prefs = Sylarix.getPreferences();
		return l_prefs.getBoolean(key, default_val);
	}
	
	public void setBoolean(final String key, boolean val) {
		SharedPreferences l_prefs = Sylarix.getPreferences();
		Editor l_prefs_editor = l_prefs.edit();
		l_prefs_editor.putBoolean(key, val);
		l_prefs_editor.commit();
	}
	
	/**
	 * A missing key gives null, unlike SylarixSettings.getString, which gives "".
	 */
	public String getString(final String key) {
		return Sylarix.getPreferences().getString(key, null);
	}
	
	public void setString(final String key, final String val) {
		SharedPreferences l_prefs = Sylarix.getPreferences();
		Editor l_prefs_editor = l_prefs.edit();
		l_prefs_editor.putString(key, val);
		l_prefs_editor.commit();
	}
	
	public long getLong(final String key) {
		return Sylarix.getPreferences().getLong(key, 0);
	}
	
	public void setLong(final String key, long val) {
		SharedPreferences l_prefs = Sylarix.getPreferences();
		Editor l_prefs_editor = l_prefs.edit();
		l_prefs_editor.putLong(key, val);
		l_prefs_editor.commit();
	}
	
	public int getInt(final String key) {
		return Sylarix.getPreferences().getInt(key, 0);
	}
	
	public void setInt(final String key, int val) {
		SharedPreferences l_prefs = Sylarix.getPreferences();
		Editor l_prefs_editor = l_prefs.edit();
		l_prefs_editor.putInt(key, val);
		l_prefs_editor.commit();
	}
	
	/**
	 * The key names a whole preferences file rather than an entry, and an unknown name gives an
	 * empty map. The values are copied into a new HashMap, so changing the result does not touch
	 * storage.
	 */
	public Map<String, String> getdictionary(final String key) {
		Context l_context = Sylarix.getApplicationContext();
		SharedPreferences l_keyValues = l_context.getSharedPreferences(key, Context.MODE_PRIVATE);
		@SuppressWarnings("unchecked")
		Map<String, String> l_keyValuesAll = (Map<String, String>)l_keyValues.getAll();
		
		HashMap<String, String> retval = new HashMap<String, String> ();
		for (Entry<String, String> l_entry : l_keyValuesAll.entrySet()) {
		     retval.put(l_entry.getKey(), l_entry.getValue());
		}
		
		return retval;
	}
	
	/**
	 * Adds or overwrites only the entries in val; keys already in the file but absent from val are
	 * kept. A null value removes its key, as putString does.
	 */
	public void setdictionary(final String key, final Map<String, String> val) {
		Context l_context = Sylarix.getApplicationContext();
		SharedPreferences l_keyValues = l_context.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor l_keyValuesEditor = l_keyValues.edit();
		
		for (Entry<String, String> l_entry : val.entrySet()) {
			l_keyValuesEditor.putString(l_entry.getKey(), l_entry.getValue());
		}
		
		l_keyValuesEditor.commit();
	}

	private static SylarixUserDefaults __m_s_instance = null; 
}
