/*
 * Gathers entry points for keyboard, notification, locale, help, MPG, invite and version requests,
 * and carries them out with Android services and the main activity. Most of the work goes through
 * the static Sylarix accessors for the main activity and the context, and keyboard changes are
 * posted to the UI thread. The locale helpers pick a language code and map it onto the lists of
 * codes that have MPG pages online or locally. The URL builders then format settings templates
 * with that code. The launching methods set static flags on SylarixActivity before they start
 * other screens.
 */
package com.sylarix.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;

public class SylarixJNIcallback
	{
		private SylarixJNIcallback() {}
	    private static SylarixJNIcallback __m_s_instance = null;
		/**
		 * The instance is created on the first call and reused afterward; the constructor is
		 * private, so this is the only way to get one.
		 */
		public static SylarixJNIcallback getInstance() {
			if ( __m_s_instance == null ) {
				__m_s_instance = new SylarixJNIcallback();
			}
			
			return __m_s_instance;
		}
		

		/**
		 * Showing seeds the hidden edit field and gives it focus before asking for the soft
		 * keyboard; hiding takes the keyboard off that field's window and gives focus back to the
		 * GL view.
		 */
		public void toggleKeyboard(boolean visible) {
			final SylarixActivity l_mainactivity = Sylarix.getApplicationActivity();
			final DummyEdit l_edit = l_mainactivity.getEdit();
	          
	        if (visible) {
				Sylarix.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The listener is off while the field is reset and filled with 20
						// characters, so the seeding is not reported through it.
						l_edit.disableListener();
						l_edit.setText("");						
						l_edit.append("12345678901234567890");
						l_edit.enableListener();
						l_edit.requestFocus();
						 InputMethodManager imm = (InputMethodManager) Sylarix.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.showSoftInput(l_edit, 0);
						
					}
				});
	        }
	        else
	        {
	        	Sylarix.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						 InputMethodManager imm =
		                     (InputMethodManager) Sylarix.getApplicationContext().getSystemService(
		                         Context.INPUT_METHOD_SERVICE);
		             imm.hideSoftInputFromWindow(l_edit.getWindowToken(), 0);
		             l_mainactivity.getGLView().requestFocus();
					}
				});
	        }
	    }
		
		public static interface NotificationListener {
			public void CreateNotification(long timeInMinutes, String title);
			public void CancelAllNotifications();
		}

		/**
		 * The field is static, so one listener set through setListener serves every instance;
		 * until it is set, both notification calls only log.
		 */
		static private NotificationListener mNotificationListener = null;
		
		public static void setListener(NotificationListener listener) 
		{
			mNotificationListener = listener;
		}
		
		
		public void CreateNotification(long timeInMinutes, String title)
		{
			if(mNotificationListener != null)
				mNotificationListener.CreateNotification(timeInMinutes, title);
			else
				Log.d("Notification ", "CreateNotification ERROR mNotificationListener == null");
		}
		
		public void CancelAllNotifications()
		{
			if(mNotificationListener != null)
				mNotificationListener.CancelAllNotifications();
			else
				Log.d("Notification ", "CancelAllNotifications ERROR mNotificationListener == null");
		}
		
		/**
		 * Falls back to en when the default locale has an empty language code.
		 */
		public static String __getLocale() {
			String retval = Locale.getDefault().getLanguage();
			if ("".equals(retval)) {
				retval = "en";
			}
			return retval;
		}
		
		/**
		 * Codes that have a local MPG page; this list is used when no network is connected.
		 */
		public static String mpgLocal[] = {
			"en", "ru", "de",
			"jp",
		};
		
		/**
		 * Codes that have an online MPG page; this list is used when a network is connected.
		 */
		public static String mpgAll[] = {
			"en", "ru", "es",
			"fr", "de", "it",
			"nl", "jp", "cn",
		};
		
		/**
		 * Maps ja to jp and zh to cn, then keeps the code only if it is in the list for the
		 * current connectivity, otherwise en: es stays es online but becomes en offline, since
		 * mpgLocal lacks it.
		 */
		public static String __getLocaleForMpg(boolean isInternetAvaiable)
		{
			String locale = __getLocale();
			if(locale.equals("ja"))
				locale = "jp";
			if(locale.equals("zh"))
				locale = "cn";
			if(isInternetAvaiable)
				{
				if(!Arrays.asList(mpgAll).contains(locale)) locale = "en";
				}
			else
				if(!Arrays.asList(mpgLocal).contains(locale)) locale = "en";
			return locale;
		}
		
		
		private static String getLocaleLanguage()
		{
			String language = Locale.getDefault().getLanguage();
			String[] l_languages = {
				"ru", "de",
				"ja",
				};
			
			for (int i = 0; i < l_languages.length; ++i) 
			{
				if ( language.equals(l_languages[i])) 
				{
					return language;
				}
			}
			
			return "en";
		}
		
		public void PreloadDone()
		{
			SylarixActivity activity = Sylarix.getApplicationActivity();
			activity.FadeOutSplash();
		}
		
		/**
		 * Returns true as soon as any network reports CONNECTED; a missing manager or network list
		 * gives false.
		 */
		public static boolean IsNetworkAvailable()
		{
			boolean isNetworkAvaiable = false;
		    ConnectivityManager connectivityManager  = (ConnectivityManager) Sylarix.getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE);
		    if (connectivityManager != null) 
		    {
		        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		        if (info != null) 
		        {
		            for (int i = 0; i < info.length; i++) 
		            {
		                if (info[i].getState() == NetworkInfo.State.CONNECTED) 
		                {
		                    isNetworkAvaiable = true;
		                    break;
		                }
		            }
		        }
		    }
			return isNetworkAvaiable;
		}
		
		/**
		 * Formats the LocalMPG template with the locale code, or the store's own local template
		 * when the store field matches that store's name.
		 */
		public static String GetLocalMpgPath()
		{
			String locale = __getLocaleForMpg(IsNetworkAvailable());
			String url = String.format(SylarixSettings.getInstance().getString("LocalMPG"), locale);
			if(SylarixActivity.store.equals("Amazon"))
				url = String.format(SylarixSettings.getInstance().getString("AmazonLocalMPG"), locale);
			return url;
		}
		
		/**
		 * Starts from the local path and swaps in the online template, chosen by store, only when
		 * a network is connected; the online template gets the locale picked for the connectivity
		 * checked first.
		 */
		public void OpenMPG()
		{
			String locale = __getLocaleForMpg(IsNetworkAvailable());			
			String url = GetLocalMpgPath();
			if(IsNetworkAvailable())
			{
				if(SylarixActivity.store.equals("Amazon"))
					{
					url = String.format(SylarixSettings.getInstance().getString("AmazonMPG"), locale);
					}
				else 
					{
					url = String.format(SylarixSettings.getInstance().getString("MPG"), locale);
					}
			}
        	// Resets the stop flag that the MPG screen's onPause sets when that screen is left
        	// other than by back.
        	SylarixActivity.StopMainTheme = false;
        	SylarixActivity.notOnScreenChartboost = true;
		    Intent l_intent = new Intent(Sylarix.getApplicationActivity(), SylarixMPGActivity.class);
		    l_intent.putExtra(SylarixMPGActivity.EXTRA_URL, url);
		    Sylarix.getApplicationActivity().startActivity(l_intent);
		}		

		public void OpenHelp()
		{
		    Intent l_intent = new Intent(Sylarix.getApplicationActivity(), SylarixHelpActivity.class);
        	SylarixActivity.StopMainTheme = false;
        	SylarixActivity.notOnScreenChartboost = true;
		    // The Help setting is passed as the URL that the help screen loads.
		    l_intent.putExtra(SylarixHelpActivity.EXTRA_URL, SylarixSettings.getInstance().getString("Help"));
		    Sylarix.getApplicationActivity().startActivity(l_intent);
		}
		
		public void CloseGame()
		{
			Sylarix.getApplicationActivity().FinishActivity();
		}
		
		public void EmailInvite()
		{
			Intent l_intent = new Intent(Intent.ACTION_SEND);
		    l_intent.setType("message/rfc822");
		    String l_appname = SylarixSettings.getInstance().getString("AppName");
		    // The subject template gets the app name, and the body template gets the app name and
		    // the full version URL, then is rendered from HTML into styled text.
		    l_intent.putExtra(Intent.EXTRA_SUBJECT, String.format(SylarixSettings.getInstance().getString("InviteEmailSubject"), l_appname));
		    l_intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(SylarixSettings.getInstance().getString("InviteEmailText"), l_appname, SylarixSettings.getInstance().getString("FullVersionUrl"))));
 
			try
			{
				SylarixActivity.notOnScreenChartboost = true;
				// Request code 6001 is shared with the newsletter mail; when no app can take the
				// chooser, a toast is shown instead.
				Sylarix.getApplicationActivity().startActivityForResult(Intent.createChooser(l_intent, "Send mail..."), 6001);
			}
			catch (android.content.ActivityNotFoundException ex)
			{
				Toast.makeText(Sylarix.getApplicationActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}

		}
		
		public void SubscribeForNewsletter()
		{
			Intent l_intent = new Intent(Intent.ACTION_SEND);
		    l_intent.setType("message/rfc822");
		    
		    String l_appname = SylarixSettings.getInstance().getString("AppName");
		    //amazon
		    if(SylarixActivity.store.equals("Amazon"))
		    	l_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"news.amazon@lists.example"});
		    else
		    	l_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"news.android@lists.example"});
		    // The recipient list depends on the store field; the subject and HTML body come from
		    // settings without formatting.
		    l_intent.putExtra(Intent.EXTRA_SUBJECT, SylarixSettings.getInstance().getString("NewsletterSubject"));
		    l_intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(SylarixSettings.getInstance().getString("NewsletterBody")));
 
			try
			{
				SylarixActivity.notOnScreenChartboost = true;
				Sylarix.getApplicationActivity().startActivityForResult(Intent.createChooser(l_intent, "Send mail..."), 6001);
			}
			catch (android.content.ActivityNotFoundException ex)
			{
				Toast.makeText(Sylarix.getApplicationActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Reports whether any activity resolves a send-to intent for the sms: scheme; any
		 * exception gives false.
		 */
		public boolean SmsAvailable()
		{
			boolean smsAvaiable = false;
			try
			  {
			    Intent intent = new Intent(Intent.ACTION_SENDTO);  
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    intent.setType("vnd.android-dir/mms-sms");
			            intent.setData(Uri.parse("sms:"));
			            ResolveInfo resolveInfo = Sylarix.getApplicationActivity().getPackageManager().resolveActivity(intent, 0);
			            if (resolveInfo != null) 
			            {
			            	smsAvaiable = true;
			            }
			        } 
			        catch (Exception ex)
			        {
			        	smsAvaiable = false;
			        }
			return smsAvaiable;
		}
		
		public void SmsInvite()
		{
			// The message is the start text, the full version URL and the end text, with each pair
			// split by CRLF.
			String l_smsText = SylarixSettings.getInstance().getString("InviteSMSTextStart")+"\r\n"+SylarixSettings.getInstance().getString("FullVersionUrl")+"\r\n"+SylarixSettings.getInstance().getString("InviteSMSTextEnd");
			try
			  {
			    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(""));  
			    intent.setType("vnd.android-dir/mms-sms");
			    intent.putExtra("sms_body",l_smsText); 
			            try
			            {
			            	SylarixActivity.notOnScreenChartboost = true;
			                // Request code 6002 tells this result apart from the 6001 mail
			                // requests; when no activity handles the intent, a toast is shown.
			                Sylarix.getApplicationActivity().startActivityForResult(intent, 6002);  
			            }
			            catch (android.content.ActivityNotFoundException ex)
			            {
			                Toast.makeText(Sylarix.getApplicationActivity(), "You can't send sms", Toast.LENGTH_SHORT).show();
			            }
			        } 
			        catch (Exception ex) 
			        {
			        }
		}
		
		/**
		 * Returns the installed package's versionName, or an empty string when the package is not
		 * found.
		 */
		public String GetBundleVersion()
		{
			String retval = "";
			try {
				Context l_ctx = Sylarix.getApplicationContext();				
				PackageInfo l_pinfo = l_ctx.getPackageManager().getPackageInfo(l_ctx.getPackageName(), 0);
				retval = l_pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {}
			return retval;
		}
}
