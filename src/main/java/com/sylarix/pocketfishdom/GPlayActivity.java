/*
 * Extends PFActivity's startup by passing the prefs XML resource to XMLParser and keeping the
 * screen on while this activity's window is shown.
 */
package com.sylarix.pocketfishdom;

import android.os.Bundle;
import android.view.WindowManager;

import com.sylarix.lib.XMLParser;

public class GPlayActivity extends PFActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        XMLParser.setPreferences(this, R.xml.prefs, true);

        // don't turn off the screen ever
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
