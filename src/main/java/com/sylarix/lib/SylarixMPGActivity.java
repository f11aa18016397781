/*
 * Shows the MPG page in a full-screen web view. It loads the URL from the launching intent's
 * EXTRA_URL extra with the cache off and JavaScript, plugins and file access on, scaled so that a
 * 1024-wide page fits the screen width. Back and pause handling mirror the help screen. Pausing
 * other than by back stops the main theme music, and a resume after a pause with no stop in
 * between finishes the screen.
 */
package com.sylarix.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SylarixMPGActivity extends Activity {
	public final static String EXTRA_URL = "ExtraUrl";
	public final static String EXTRA_SIGNUP = "ExtraSignUp";

	protected boolean isBackPressed = false;

	protected boolean activityPause = false;

	/**
	 * Kept as a field so that onDestroy cancels the fallback timer of the same client that posted
	 * it.
	 */
	private SylarixMPGActivityWebViewClient mWebViewClient = new SylarixMPGActivityWebViewClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView l_webView = new WebView(this);
		setContentView(l_webView);

		setResult(Activity.RESULT_CANCELED);
		Bundle extras = getIntent().getExtras();

		String mpgUrl = extras.getString(EXTRA_URL);
		l_webView.setWebViewClient(mWebViewClient);

		WebSettings webSettings = l_webView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setAllowFileAccess(true);

		Double pageWidth = 1024.0;// It's not actual screen width. It's a page width.
		Double screenWidth = (double) ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
		Double scaleWidth = screenWidth / pageWidth;

		l_webView.clearCache(true);
		l_webView.setInitialScale((int) (scaleWidth * 100));
		l_webView.setVerticalScrollBarEnabled(false);

		l_webView.loadUrl(mpgUrl);

		activityPause = false;

	}

	public void onBackPressed() {
		super.onBackPressed();
		isBackPressed = true;
	}

	@Override
	protected void onStart() {
		activityPause = false;
		super.onStart();
	}

	@Override
	protected void onStop() {
		activityPause = false;
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (!isBackPressed) {
			SylarixActivity.StopMusicMainTheme();
			SylarixActivity.StopMainTheme = true;
		}
		activityPause = true;

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (activityPause) {
			this.finish();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removes any pending fallback so it cannot load a page into this web view after the
		// screen is gone.
		mWebViewClient.cancelTimeout();
		super.onDestroy();
	}
}
