package com.sylarix.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SylarixMPGActivityWebViewClient extends WebViewClient {
	private static Handler mHandler = new Handler();
	private boolean timeout;
	private Runnable mFallback;
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean retval = false;
		if (url != null)
		{
			if (url.startsWith("http://") || url.startsWith("amzn://") ||  url.startsWith("market://") )
			{
				try
				{
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					retval = true;
				}
				catch (Exception e) {}				
			}
		}
		return retval;
	}
	
	@Override
	public void onPageStarted(final WebView webView, final String url, Bitmap favicon) {
		super.onPageStarted(webView, url, favicon);
		
		timeout = true;
		
		// fall back to the local page if loading has not finished in time
		cancelTimeout();
		mFallback = new Runnable(){
			public void run() {
				if(timeout)
				{
					SylarixJNIcallback.__getLocaleForMpg(false);
					String url = SylarixJNIcallback.GetLocalMpgPath();
					webView.loadUrl(url);
				}
			}
		};
		mHandler.postDelayed(mFallback, 5000);
	}

	/**
	 * Drops the pending time-out: a new page's start, so an earlier page's timer cannot cut it short,
	 * and the screen's destroy, so no timer touches its closed WebView.
	 */
	public void cancelTimeout() {
		mHandler.removeCallbacks(mFallback);
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		timeout = false;
	}
	
	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
	{
		try
		{
			webView.stopLoading();
			webView.clearView();
		}
		catch (Exception e) {}
		webView.loadUrl(SylarixJNIcallback.GetLocalMpgPath());
	}
	
	public void onUnhandledKeyEvent(WebView view, KeyEvent event)
	{
		
	}

}
