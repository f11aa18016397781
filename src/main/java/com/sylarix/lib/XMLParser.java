/*
 * Copies each element named "string" in an XML resource into the default shared preferences, keyed
 * by its name attribute. This runs on the first call, then again only when i_reread is true,
 * because the __READ_AGAIN__ flag is set to false afterwards.
 */
package com.sylarix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {

	public static void setPreferences(Context ctx, int i_XMLFile_id, boolean i_reread) {
		final String READ_AGAIN = "__READ_AGAIN__";
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		if(i_reread || mPrefs.getBoolean(READ_AGAIN, true)) {
			XmlResourceParser parser = ctx.getResources().getXml(i_XMLFile_id);
			try {
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("string")) {
						String key = parser.getAttributeValue(null, "name");
						// Steps to the element's text event, which getText reads. Each string is
						// committed on its own.
						parser.next();
						mPrefs.edit().putString(key, parser.getText()).commit();
					}
					parser.next();
				}
			} catch (XmlPullParserException | IOException e) {
				// Ignore
			}
			parser.close();
			mPrefs.edit().putBoolean(READ_AGAIN, false).commit();
		}
	}
}
