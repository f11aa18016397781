/*
 * Static bridge that native game code calls to reach the Android side. onCreate must run first,
 * because the ad, alert and rating methods dereference the stored activity. Billing calls go to
 * whatever BillingListener was last set, and without one they fall back to defaults or do nothing.
 * Dialogs are built on the UI thread, and the rating dialog reports each button back through its
 * native callback. isScrenRateThisGame stays true from the rating request until a button is
 * pressed.
 */
package com.sylarix.lib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Callbacks are supplied by setBillingListener; no implementation is created here.
 */
public class SylarixMarketing {
	public static interface BillingListener{
		public boolean requestPurchase(String name);
		public boolean requestConsume(String name);
		public String requestSkuPrice(String name);
		public boolean isReady();
		public boolean getIsScreenBilling();
	}
	private static final String LOG_TAG = "SylarixMarketing"; 
	private static SylarixActivity mActivity = null;
	private static Context mContext = null;

	public static AlertDialog dialog;

	public static boolean isScrenRateThisGame = false;
	private static BillingListener mBillingListener = null;

	public static void onCreate(SylarixActivity i_activity)	{
		mActivity = i_activity;
		mContext = mActivity.getApplicationContext();
	}

	/**
	 * Only reports whether the request code is 0 or 1; data and resultCode are not read.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean result = false;

		switch(requestCode)
		{
		case 1:
			result = true;
			break;

		case 0:
			result = true;
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * The runnable is dropped without notice when there is no activity or GL view yet.
	 */
	public static void runOnGLThread(Runnable r)
	{
		if (mActivity != null)
		{
			if (mActivity.getGLView() != null)
			{
				mActivity.getGLView().queueEvent(r);
			}
		}
	}

	/**
	 * These three forward to the activity's methods of the same name and need onCreate to have
	 * run.
	 */
	public static void showChartboost()	{
		mActivity.showChartboost();
	}

	public static void showChartboostAfterGame() {
		mActivity.showChartboostAfterGame();
	}

	public static void showChartboostSaleOff()	{
		mActivity.showChartboostSaleOff();
	}
	
	/**
	 * "N/A" means no listener is set, while "n/a" means the listener returned null, so callers can
	 * tell the two apart.
	 */
	public static String getProductPrice(String sku) {
		String l_price = "N/A";
		if (mBillingListener != null) {
			Log.d(LOG_TAG, "getProductPrice status OK " + sku);
			l_price = mBillingListener.requestSkuPrice(sku);
			if (l_price == null ) {
				l_price = "n/a";
			}
		} else {
			Log.d(LOG_TAG, "getProductPrice status FAIL " + sku);
		}
    	return l_price;
	}
	
	public static void setBillingListener(BillingListener i_listener) {
		mBillingListener = i_listener;
	}
	
	public static boolean getIsScreenBilling() {
    	return mBillingListener != null ? mBillingListener.getIsScreenBilling() : false;
	}
	
	/**
	 * The sku is lowercased in the default locale, and the purchase is queued on the GL thread, so
	 * it is lost if runOnGLThread finds no GL view.
	 */
	public static void requestPurchase(String sku) {
		Log.d("ARDES", "SylarixMarketing");
		Log.d(LOG_TAG, "purchase requested: " + sku);
		final String fsku = sku.toLowerCase();
		if (mBillingListener != null) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					mBillingListener.requestPurchase(fsku);
				}
			});
		};
	}

	/**
	 * Unlike requestPurchase, the consume request runs directly on the caller's thread.
	 */
	public static void requestConsume(String sku) {
		Log.d("ARDES", "SylarixMarketing");
		Log.d(LOG_TAG, "purchase requested: " + sku);
		final String fsku = sku.toLowerCase();
		if (mBillingListener != null) {
			mBillingListener.requestConsume(fsku);
		};
	}
	
	public static boolean isBillingInited() {
		return mBillingListener != null ? mBillingListener.isReady() : false;
	}

	/**
	 * The dialog is kept in the static field, is not cancelable, and its OK button only closes it.
	 * Any exception while building it is logged and swallowed.
	 */
	public static void showAlert(String title, String test) {
		final String fTitle = title;
		final String fTest = test;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try	{
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					TextView messageTitle = new TextView(mActivity);
					messageTitle.setGravity(Gravity.CENTER);
					messageTitle.setText(fTitle);
					messageTitle.setPadding(10, 10, 10, 10);
					messageTitle.setTextSize(23);
					builder.setMessage(fTest)
					.setCustomTitle(messageTitle)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					dialog = builder.show();
					dialog.setOwnerActivity(mActivity);
					// The message view exists only after show(), so centring must come after it.
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				} catch (Exception e) {
					Log.e("showAlert", "Exception " + e.toString());
				}
			}
		});
	}

	public static void ShowRatingAlert(String messageText, String yesText, String noTest, String reminderLaterText) {
		// Set before posting, so the flag is already true on the calling thread before the dialog
		// appears.
		isScrenRateThisGame = true;
		final String fMessageText = messageText;
		final String fYesText = yesText;
		final String fNoTest = noTest;
		final String fReminderLaterText = reminderLaterText;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					TextView messageTitle = new TextView(mActivity);
					messageTitle.setGravity(Gravity.CENTER);
					messageTitle.setText(fMessageText);
					messageTitle.setPadding(10, 10, 10, 10);
					messageTitle.setTextSize(23);
					builder.setCustomTitle(messageTitle)
					.setCancelable(false)
					.setPositiveButton(fYesText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The URL is read at click time, so it may be set after the dialog is
							// shown. If it is null, only the native callback runs.
							String rateThisUrl = RateThiseGameUrl;
							if ( rateThisUrl != null ) {
								Intent l_browser_intent = new Intent(Intent.ACTION_VIEW);
								l_browser_intent.setData(Uri.parse(rateThisUrl));
								try {
									mActivity.startActivity(l_browser_intent);
								} catch (ActivityNotFoundException e) {
									// A missing browser is logged, and the native yes callback
									// still runs.
									Log.e("ShowRatingAlert", "Exception " + e.toString());
								}
							}
							isScrenRateThisGame = false;
							nativeRatingAlertYes();
						}
					})
					.setNeutralButton(fNoTest, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isScrenRateThisGame = false;
							nativeRatingAlertNo();
						}
					})
					.setNegativeButton(fReminderLaterText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isScrenRateThisGame = false;
							nativeRatingAlertLater();
						}
					});

					dialog = builder.show();
					dialog.setOwnerActivity(mActivity);
				} catch (Exception e) {
					Log.e("ShowRatingAlert", "Exception " + e.toString());
				}
			}
		});
	}

	public static String RateThiseGameUrl = null;
	public static void setRateThiseGameUrl(String i_url) {
		RateThiseGameUrl = i_url;
	}

	/**
	 * These are implemented in the native library, and calling one before that library is loaded
	 * throws UnsatisfiedLinkError.
	 */
	public static native void	nativeOnPurchaseStarted();
	public static native void	nativeOnPurchaseFinished(boolean is_successful, String i_id, String i_order_id, long i_time);

	public static native void	nativeRatingAlertYes();
	public static native void	nativeRatingAlertNo();
	public static native void	nativeRatingAlertLater();

	public static native void nativeOnMarketingXMLDownloadComplete(String i_xml_data);
}
