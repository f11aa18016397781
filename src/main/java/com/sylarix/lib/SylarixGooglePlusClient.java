/*
 * Forwards login, logout, friend requests and per-friend lookups to SylarixGooglePlusServices, and
 * packs one friend's three strings into a FriedInfoGP.
 */
package com.sylarix.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thin singleton over SylarixGooglePlusServices. The login state and friend data live in that
 * class's listener.
 */
class SylarixGooglePlusClient  {
  	 
	/**
	 * This inner class is non-static, so each instance belongs to a client instance; all fields
	 * start as empty strings.
	 */
	public class FriedInfoGP 
	{
		public String name= "";
		public String display_name= "";
		public String pic_url= "";
	}

    private static SylarixGooglePlusClient __m_s_instance= null;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private static boolean __m_s_oldversion= false;
    
    /**
     * Lazily creates the single instance on the first call.
     */
    static public SylarixGooglePlusClient getInstance() 
    {
        if (__m_s_instance == null) __m_s_instance= new SylarixGooglePlusClient();
        return (__m_s_instance);
    }

    private SylarixGooglePlusClient()
    {
    };
    
    private boolean processing= false;
    private boolean closeAppAfterProcessing= false;
    private List<Runnable> __m_onLoginActions= new ArrayList<Runnable>();

    // User wants to do something
    public void LogIn() {
    	// Asks the services listener to show sign-in; its boolean result is not used, and without
    	// a listener nothing happens.
    	SylarixGooglePlusServices.showAuth();
    }

    public void LogOut()
    {
    	SylarixGooglePlusServices.LogOut();
    }
    
    public boolean getisLoggedIn() {
        return  SylarixGooglePlusServices.getisLoggedIn();
    }
    
    public void RequestFriendsInformation()
    {
        if (getisLoggedIn())
        {
       	 SylarixGooglePlusServices.RequestFriendsInformation();
        }
    }
     
     /**
      * Makes three separate listener lookups for gpId; with no listener, each field comes back as
      * an empty string.
      */
     public FriedInfoGP GetFriend(String gpId)
     {   
    	 FriedInfoGP fi= new FriedInfoGP ();
    	 
    	 fi.name = SylarixGooglePlusServices.GetFriendName(gpId);
    	 fi.display_name = SylarixGooglePlusServices.GetFriendDisplayName(gpId);
    	 fi.pic_url = SylarixGooglePlusServices.GetFriendDisplayNamePicUrl(gpId);

         return fi;
     }
}
