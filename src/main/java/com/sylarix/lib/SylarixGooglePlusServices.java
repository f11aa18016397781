/*
 * Static bridge that passes sign-in, logout, login status and friend queries to one listener set
 * with setListener. Without a listener, the void calls do nothing, and the getters return false or
 * an empty string. runOnGLThread queues work on the GL view of the activity that onCreate stored.
 */
package com.sylarix.lib;

import android.content.Context;

public class SylarixGooglePlusServices{
	/**
	 * Installed through setListener; each static method below forwards to the method of the same
	 * name here.
	 */
	public interface SylarixGooglePlusServicesListener{
	    void test();  
	    public boolean showAuth();    
	    void LogOut();
	    boolean getisLoggedIn();
	    void RequestFriendsInformation();
	    String GetFriendName(String gpId);
	    String GetFriendDisplayName(String gpId);
	    String GetFriendDisplayNamePicUrl(String gpId);
	}
	/**
	 * Stores the activity and its application context, and runOnGLThread needs the stored
	 * activity.
	 */
	public static void onCreate( SylarixActivity actv )
	{
	  mActivity=actv;	  
	  mContext=mActivity.getApplicationContext();
	}
	
	private static SylarixActivity mActivity=null;
	private static Context mContext=null;
	/**
	 * Replaces any earlier listener; null restores the default behavior of every method.
	 */
	public static void setListener(SylarixGooglePlusServicesListener listener){
	 mListener=listener;
	}
	private static SylarixGooglePlusServicesListener mListener=null;

	 /**
	  * Drops r without running it when onCreate has not run or the activity has no GL view.
	  */
	 public static void runOnGLThread( Runnable r) {
		if(mActivity!=null){
		 if(mActivity.getGLView()!=null)
		 mActivity.getGLView().queueEvent(r);
		}
	  }	

    static public void test() {
    	if(mListener!=null)
    	mListener.test();
    }
    
    public static boolean showAuth() {
    	 return (mListener!=null)?mListener.showAuth(): false;           
    }

    static public void LogOut() {
    	if(mListener!=null)
       	mListener.LogOut();
    }
    
    /**
     * Reports false when no listener is set, so SylarixGooglePlusClient skips friend requests.
     */
    public static boolean getisLoggedIn() {
    	return  (mListener!=null)? mListener.getisLoggedIn():false;
    }

    public static void  RequestFriendsInformation() {
    	if(mListener!=null)
    	mListener.RequestFriendsInformation();	
    }
     
    /**
     * Returns an empty string when no listener is set; otherwise the listener's result for gpId,
     * which SylarixGooglePlusClient.GetFriend stores as the friend's name.
     */
    static  public String GetFriendName(String gpId) {
     return (mListener!=null)? mListener.GetFriendName(gpId):"";
    }
    
    public static String GetFriendDisplayName(String gpId){
     return (mListener!=null)? mListener.GetFriendDisplayName(gpId):"";
    }
    
    public static String GetFriendDisplayNamePicUrl(String gpId) {
     return (mListener!=null)? mListener.GetFriendDisplayNamePicUrl(gpId):"";
    }    
}
