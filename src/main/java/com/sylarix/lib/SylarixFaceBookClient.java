/*
 * Manages Facebook login, profile and friend lookups, feed dialogs and Open Graph posts through
 * one shared instance, and reports each outcome to native code. createSession must run first to
 * install an active Session with this instance as its status callback; LogIn, LogOut, CanClose and
 * the request methods all read that active session. Session state changes arrive in fbSessionCall,
 * which sets the logged-in flag, starts the profile request and runs actions queued while logged
 * out. The processing flag spans a login from LogIn until the profile reply or a failed login, and
 * CanClose uses it to abort that login. Graph requests and dialogs are posted to the UI thread
 * through Sylarix.runOnUiThread.
 */
package com.sylarix.lib;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class SylarixFaceBookClient implements Session.StatusCallback  {
    /**
     * The SDK calls this on every session state change; it hands the work to fbSessionCall, which
     * the anonymous callback in LogIn also uses.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception){
    	fbSessionCall(session,state,exception);
    };

	/**
	 * Every openForPublish call here requests these, and PostToOpenGraph posts only when the
	 * session holds all three.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "user_friends", "publish_actions");

	/**
	 * Compares dotted version strings part by part and returns -1, 0 or 1. Leading parts that are
	 * equal as strings are skipped, and the first differing part decides by numeric value. If one
	 * string runs out of parts first, the shorter one is the lower version. Examples: "2.10"
	 * against "2.9" stops at index 1 and 10 > 9, so 1; "32.5" against "32.5.5.1123" matches two
	 * parts and the left is shorter, so -1.
	 */
	private static int __CompareVersions(String left, String right)
	{
		final int LESS		= -1;
		final int EQUALS	= 0;
		final int MORE		= 1;
		
		int result_version= LESS;

		String[] l_str_left_parts= left.split("\\.");
		String[] l_str_right_parts= right.split("\\.");
		
		int l_i=0;

		// The loop has an empty body; it only advances l_i past the leading parts that are equal
		// as strings.
		for(; (l_i < l_str_left_parts.length) && (l_i < l_str_right_parts.length) && (l_str_left_parts[l_i].equals(l_str_right_parts[l_i])); l_i++);

			if ((l_i < l_str_left_parts.length) && (l_i < l_str_right_parts.length))
		{
		// первая несовпадающая часть решает
			int l_i_diff= Integer.valueOf(l_str_left_parts[l_i]).compareTo(Integer.valueOf(l_str_right_parts[l_i]));
			// Parts that differ as strings can still be numerically equal, so "03" against "3"
			// yields EQUALS here.
			if (l_i_diff <0) result_version= LESS;
			else if (l_i_diff == 0)  result_version= EQUALS; else result_version= MORE;	
		} 
			else
			if (l_str_left_parts.length < l_str_right_parts.length)
				{
				// получается версия левая меньшая (например 32.5 против 32.5.5.1123) что расценивается как меньшая версия
				result_version= LESS;
				}
			else 
				{
				// все общие части совпали
				if (l_str_left_parts.length == l_str_right_parts.length)  result_version= EQUALS;
				else result_version= MORE;
				}

		return result_version;
	}

  	static public Session createSession(Bundle savedState) 
    {
    	Log.d("FBLogin","createSession");
		// сначала попытаемся выяснить старую или новую версию приложения фейсбука
		try {
			// Reads the installed Facebook app's version; when that package is absent, the
			// exception is swallowed and __m_s_oldversion keeps its previous value, which starts
			// as false.
			PackageInfo l_pi= Sylarix.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);

			// True when the app's versionName is below "3.0": for example, "2.3.1" compares as -1.
			__m_s_oldversion= __CompareVersions(l_pi.versionName, "3.0") <0;
		} catch (PackageManager.NameNotFoundException e) {}

		// проверка не имеем ли мы сессии уже
		Session session= Session.getActiveSession();
		// Everything through the CREATED_TOKEN_LOADED check runs only when no active session
		// exists; an existing active session is returned untouched.
		if (session == null)
		{
			// не имеем - попробуем восстановить из сохранённого состояния
			if (savedState != null) {
				Log.d("FBLogin","restoreSession");
				// Rebuilds a session saved in the Bundle, with this singleton as its callback.
				session = Session.restoreSession(Sylarix.getApplicationActivity(), null, SylarixFaceBookClient.getInstance(), savedState);
			}
			// не имеем - попробуем хоть что то восстановить
			if (session == null) 
			{
				Log.d("FBLogin","new Session");
						
				// попробуем восстановить из cache
				try{
				// A cached token opens the session with this singleton as its callback. If the
				// cache attempt returns null or throws, the fallback is a new, unopened session.
				session= Session.openActiveSession(Sylarix.getApplicationActivity(), false, SylarixFaceBookClient.getInstance());

				// вернулся null - создаем новую
				if (session == null) session= new Session(Sylarix.getApplicationActivity());
				}catch(Exception e)
				{
					// исключение - создаем новую
					session= new Session(Sylarix.getApplicationActivity());
				}
			}
					
			// From here on, the restored, cached or new session is the active one that the other
			// methods read.
			Session.setActiveSession(session);

		Log.d("FBLogin createSession token ", session.getAccessToken() != null ? "present" : "none");

			// A token found in the cache leaves the session in CREATED_TOKEN_LOADED without
			// opening it, so it is opened for publish here with the same permissions and callback
			// that LogIn uses.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			Log.d("FBLogin","CREATED_TOKEN_LOADED");
				Session.OpenRequest l_or= new Session.OpenRequest(Sylarix.getApplicationActivity()).setCallback(SylarixFaceBookClient.getInstance());
        		
			// requireWebClient is always true, so this path always sets SUPPRESS_SSO, which sends
			// login through the web dialog rather than the installed app.
			if (__m_s_oldversion || requireWebClient)
					l_or.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        	l_or.setPermissions(PERMISSIONS);		
            session.openForPublish(l_or);
            }
        }
        return(session);
    };

	/**
	 * createSession sets this from the installed app's version, and together with requireWebClient
	 * it picks the login behavior.
	 */
	private static boolean __m_s_oldversion= false;
	private static SylarixFaceBookClient __m_s_instance= null;

  	/**
  	 * Lazily creates the one instance that createSession and LogIn register as the session
  	 * callback.
  	 */
  	static public SylarixFaceBookClient getInstance() 
  	{
  		if (__m_s_instance == null) __m_s_instance= new SylarixFaceBookClient();
  		return (__m_s_instance);
  	}

    private SylarixFaceBookClient()
    {
    };

    // Verbs:
    // User wants to do something
    public void LogIn()
    {
		// Relies on createSession having set an active session first.
		Log.d("FBLogin","LogIn");
		Session session= Session.getActiveSession();
    	Log.d("FBLogin LogIn token ", session.getAccessToken() != null ? "present" : "none");
    	// Marks a login as in progress until the profile reply or CLOSED_LOGIN_FAILED clears it;
    	// CanClose aborts the login while this is set.
    	processing= true;
    	// An opened or closed Session is not opened again here. Instead, openActiveSession with
    	// allowLoginUI true builds and opens a fresh active session, and its callback forwards to
    	// fbSessionCall.
    	if (session.isOpened() || session.isClosed())
    	{
    		Session.StatusCallback l_callback= new Session.StatusCallback() {
    	        // callback when session changes state
    	        @Override
    	        public void call(Session session, SessionState state, Exception exception) {
    	        	SylarixFaceBookClient.this.fbSessionCall(session, state, exception);
    	        }
    	    };
    		Session.openActiveSession(Sylarix.getApplicationActivity(), true, l_callback);
    	}
    	else
    	{
            // Any other state, such as a new CREATED session, is opened in place for publish, with
            // the full permission list and this instance as the callback.
            Session.OpenRequest l_or= new Session.OpenRequest(Sylarix.getApplicationActivity()).setCallback(this);
        	l_or.setPermissions(PERMISSIONS);
            	if (__m_s_oldversion || requireWebClient)
						l_or.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
            session.openForPublish(l_or);
    	}
    }

    public void LogOut()
    {
		Session session= Session.getActiveSession();
		// If the session was opened with this instance's callback, closing it brings fbSessionCall
		// the CLOSED state, which clears the logged-in flag and calls __OnLogout.
		session.closeAndClearTokenInformation();
    }
    
    /**
     * Only fbSessionCall sets this, on OPENED; it is cleared on CLOSED, on CLOSED_LOGIN_FAILED and
     * by CanClose. It gates the friends request, PostDialog and PostToOpenGraph.
     */
    private boolean __m_isLoggedIn= false;
    private boolean __m_waiting_for_friends= false;
    /**
     * A successful friends request fills this list, and GetFriend searches it.
     */
    private List<GraphUser> __m_user_friends;
	private GraphUser __m_user;
	/**
	 * Pending Graph requests are kept so that CanClose can detach their callbacks.
	 */
	private Request newMyFriendsRequest= null;
	private Request newMeRequest= null;
	private boolean processing= false;
	private boolean closeAppAfterProcessing= false;
	/**
	 * Holds actions deferred until login; fbSessionCall runs them in insertion order on OPENED and
	 * then empties the list.
	 */
	private List<Runnable> __m_onLoginActions= new ArrayList<Runnable>();
   
    /**
     * Sets the waiting flag, then asks the Graph API for the current user on the UI thread. The
     * reply clears the flag, then either stores the user and passes it to native code or reports
     * the failure. In both cases it ends the processing span that LogIn began.
     */
    private void __RequestUserInformation()
    {
		__m_waiting_for_friends= true;
       Sylarix.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
    			Session session= Session.getActiveSession();
				/* make the API call */                
                newMeRequest= Request.newMeRequest(
                        session,
                        new Request.GraphUserCallback() {
                        // callback after Graph API response with 	user object
                          @Override
                          public void onCompleted(GraphUser user,	Response response) 
                          {
                               FacebookRequestError error = response.getError();
                               __m_waiting_for_friends= false;
                               if (error != null)
                               __OnFBUserInfoFail();
                               else {
                            	   __m_user= user;
                            	   __OnFBUserInfo(__m_user);
                               }
                               processing= false;
                               if (closeAppAfterProcessing) Sylarix.getApplicationActivity().FinishActivity();
                          }
                         });
              	newMeRequest.executeAsync();
              }
        });
	}
	
    public boolean getisLoggedIn() {
    	Log.d("FBLogin","getisLoggedIn");
    	return __m_isLoggedIn;
    }
    
    /**
     * Does nothing unless logged in. Otherwise it fetches the friend list on the UI thread, keeps
     * it for GetFriend and hands native code an array copy, or calls __OnFBFriendsInfoFail on an
     * error.
     */
    public void RequestFriendsInformation()
    {
    	Log.d("FBLogin","RequestFriendsInformation");
    	if (getisLoggedIn())
    	{
    	       Sylarix.runOnUiThread(new Runnable() 
    	        {
    	            @Override
    	            public void run() 
    	            {
        			Session session= Session.getActiveSession();
    				/* make the API call */                
    				newMyFriendsRequest= Request.newMyFriendsRequest(
				                    session,
				                    new Request.GraphUserListCallback() {
				                    // callback after Graph API response with 	user list
						              @Override
						              public void onCompleted(List<GraphUser> users,	Response response) 
						              {
						            	   FacebookRequestError error = response.getError();
						                   if (error != null)
						                   __OnFBFriendsInfoFail();
						                   else {
						                	   __m_user_friends= users;
						                	   __OnFBFriendsInfo(__m_user_friends.toArray(new GraphUser[__m_user_friends.size()]));
						                   }
						               }
						           });
                    	newMyFriendsRequest.executeAsync();
    	            }
    	        });
    	}
    }

    /**
     * While a login is in progress, this tears it down. It detaches pending Graph callbacks so
     * that late replies are dropped, clears the logged-in flag, tells native code to return the
     * bonus and that login was cancelled, and clears the session token. It always returns true, so
     * closing is never refused.
     */
    public boolean CanClose()
    {
    	if (processing)
    	{
    		if (newMyFriendsRequest != null) newMyFriendsRequest.setCallback(null);
    		if (newMeRequest != null) newMeRequest.setCallback(null);
    		__m_isLoggedIn= false;
    		__ReturnFBBonus();
    		__OnCancelLogin();
			Session session= Session.getActiveSession();
			session.closeAndClearTokenInformation();
    	}
    	return true;
    }
     
     /**
      * Searches the stored friend list by id and returns the first match, or null; the list exists
      * only after a successful RequestFriendsInformation.
      */
     public com.facebook.model.GraphUser GetFriend(String fbId)
     {	
    	 com.facebook.model.GraphUser retval= null;
    	 
         for (com.facebook.model.GraphUser l_user : __m_user_friends) {
             if (l_user.getId().equals(fbId))
            	 {
            	 retval= l_user;
            	 break;
            	 }
         }
         
         return retval;
     }
     
     /**
      * Shows a feed dialog built from params on the UI thread. The outcome appears only as a
      * toast: "Publish cancelled" for a missing post_id or a cancel exception, and "Error posting
      * story" for any other error. A successful post shows nothing.
      */
     public void __PostDialog(Bundle params) {
    	 final Bundle l_params= params;
         Sylarix.runOnUiThread(new Runnable() 
         {
             @Override
             public void run() 
             {
                 WebDialog l_feedDialog = (
                         new WebDialog.FeedDialogBuilder(Sylarix.getApplicationActivity(),
                                 Session.getActiveSession(),
                                 l_params))
                     .build();
                 l_feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

                     @Override
                     public void onComplete(Bundle values,
                         FacebookException error) {
                         if (error == null) {
                             // No post Id means the story was not posted.
                             final String postId = values.getString("post_id");
                             if (postId == null) {
                                 Toast.makeText(Sylarix.getApplicationActivity(), 
                                     "Publish cancelled", 
                                     Toast.LENGTH_SHORT).show();
                             } 
                             // User clicked the Cancel button
                         } else if (error instanceof FacebookOperationCanceledException) {
                             Toast.makeText(Sylarix.getApplicationActivity(), 
                                 "Publish cancelled", 
                                 Toast.LENGTH_SHORT).show();
                         // Generic, ex: network error
                         } else {
                             Toast.makeText(Sylarix.getApplicationActivity(), 
                                 "Error posting story", 
                                 Toast.LENGTH_SHORT).show();
                         }
                     }

                 });
                 l_feedDialog.show();
             }
         });
     }

     /**
      * When logged out, the dialog is queued and LogIn is started, and fbSessionCall shows it once
      * the session reaches OPENED. A failed login leaves the action queued for the next successful
      * one.
      */
     public void PostDialog(Bundle params) {
    	 if (__m_isLoggedIn) __PostDialog(params);
    	 else
    	 {
    		 final Bundle l_params= params;
    		 __m_onLoginActions.add(new Runnable() {
				
				@Override
				public void run() {
					__PostDialog(l_params);
				}
			});
    		 LogIn();
    	 }
     }
     
     /**
      * Returns true when every element of subset is in superset; an empty subset gives true.
      */
     private boolean __isSubsetOf(Collection<String> subset, Collection<String> superset) {
    	    for (String string : subset) {
    	        if (!superset.contains(string)) {
    	            return false;
    	        }
    	    }
    	    return true;
    	}


      /**
       * Posts an Open Graph action named by action, under the app's namespace, for the current
       * user. It carries one property named objname, whose value is a fixed object address with
       * params appended as the query string. For example, action "catch", objname "fish" and
       * params "id=7" POST to the path ending ":catch", with fish set to that address plus
       * "?id=7". The request runs as a RequestAsyncTask, and its response is not read.
       */
      private void __PostToOpenGraph(Session session, String action, String objname, String params)
      {
    	  // we have the permission
          Bundle postParams = new Bundle();
          postParams.putString(objname, "http://xml.publisher.example/pocket-fishdom/og1-android.php?"+params);

          Request request = new Request(session, "me/pocket-fishdom:"+action,
        		  postParams, HttpMethod.POST);
          RequestAsyncTask task = new RequestAsyncTask(request);
          task.execute();      
      }
     
      /**
       * Posts only when logged in and the active session holds every entry of PERMISSIONS;
       * otherwise the call is dropped, without the queueing that PostDialog does.
       */
      public void PostToOpenGraph(String action, String objname, String params)
      {
    	  if (__m_isLoggedIn)
    	  {
	    	  final String l_action= action;
	    	  final String l_objname= objname;
	    	  final String l_params= params;        	
	          Sylarix.runOnUiThread(new Runnable() 
	          {
	              @Override
	              public void run() 
	              {
		          Session l_session = Session.getActiveSession();

		          if (l_session != null) {
		        	  List<String> permissions = l_session.getPermissions();
		        	  if (__isSubsetOf(PERMISSIONS, permissions)) {
		  					__PostToOpenGraph(l_session, l_action, l_objname, l_params);
		        	  }
	    	  	  }
	    	}});
    	  }
      }

      /**
       * This is private and no code assigns it after initialization, so it stays true.
       */
      static  private boolean requireWebClient= true;
      
      /**
       * States other than the three handled here, such as OPENING or OPENED_TOKEN_UPDATED, fall
       * through the switch with no effect.
       */
      public void fbSessionCall(Session session, SessionState state, Exception exception)
      {
      	Log.d("FBLogin","call");

      	Log.d("com.sylarix.lib.SylarixFaceBookClient.Session.StatusCallback.call", String.format("New session state: %s", state.toString()));
          switch (state) {
              case OPENED:
            	Log.d("FBLogin","call OPENED");
                  // The flag is set first, so __OnLogin and the queued actions see the user as
                  // logged in. The list is cleared after the loop, so each queued action runs
                  // once.
                  __m_isLoggedIn= true;
                  __RequestUserInformation();
                  __OnLogin();
                  for (Runnable l_action : __m_onLoginActions) l_action.run();
                  __m_onLoginActions.clear();            	  
                  break;
              case CLOSED:
            	Log.d("FBLogin","call CLOSED");
            	  // Unlike a failed login, a plain close leaves processing unchanged.
            	  __m_isLoggedIn= false;
                  __OnLogout();
                  break;
              case CLOSED_LOGIN_FAILED:
                Log.d("FBLogin","call CLOSED_LOGIN_FAILED");
                __m_isLoggedIn= false;
                __OnCancelLogin();
                // Ends the processing span, so CanClose no longer aborts anything; queued login
                // actions stay in the list.
                processing= false;
            	break;
          }
      }
      
      /**
       * These are implemented in native code. This class calls them to report login, logout,
       * cancellation, the bonus return, and profile and friends results.
       */
      native private void __OnLogin();
      native private void __ReturnFBBonus();
      native private void __OnLogout();
      native private void __OnCancelLogin();
      native private void __OnFBUserInfo(GraphUser user);
      native private void __OnFBFriendsInfo(GraphUser[] user);
      native private void __OnFBFriendsInfoFail();
      native private void __OnFBUserInfoFail();

}
