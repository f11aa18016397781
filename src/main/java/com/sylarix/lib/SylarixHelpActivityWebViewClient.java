package com.sylarix.lib;

import android.webkit.WebViewClient;

/**
 * Keeps the help pages and their links inside the help screen's WebView.
 */
public class SylarixHelpActivityWebViewClient extends WebViewClient {
}
