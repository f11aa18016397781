/*
 * Static bridge that forwards game-services calls for achievements, sign-in and the player id to
 * one listener installed with setListener. When no listener is set, each call does nothing or
 * returns a default: false for the booleans and an empty string for the player id. onCreate must
 * run before runOnGLThread can queue work, because that needs the stored activity's GL view.
 */
package com.sylarix.lib;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SylarixGPlayGameServices{

	/**
	 * Installed through setListener; each static method below forwards to the matching method
	 * here.
	 */
	public interface SylarixGPlayGameServicesListener{

	    public void showAchievements();    
	    public boolean showAuth();    
	    public void unlockAchievement(String AchievementID);
	    boolean getIsScreenAchievements();
	    void setIsScreenAchievements(boolean isScreenAchievements);
	    void setMapAchievementsIds(Map<String,String> mapAchievementsIds);
	    void setAchievementProgress(String AchievementID,float progress,int achievementCount);
	    void setAchievementProgressVec(String AchievementID,float progress,int achievementCount);
	    String getPlayerID();
	}	
	 
	 /**
	  * Queues r on the activity's GL view; if onCreate has not run or no GL view exists, r is
	  * dropped without running.
	  */
	 public static void runOnGLThread( Runnable r) {
		if(mActivity!=null){
		 if(mActivity.getGLView()!=null)
		 mActivity.getGLView().queueEvent(r);
		}
	  }	
	 
	/**
	 * Stores the activity and its application context; a later call replaces both.
	 */
	public static void onCreate( SylarixActivity actv )
	{
	  mActivity=actv;	  
	  mContext=mActivity.getApplicationContext();
	}
	private static SylarixActivity mActivity=null;
	private static Context mContext=null;
	/**
	 * Replaces any earlier listener; passing null turns every forwarding call back into its
	 * default.
	 */
	public static void setListener(SylarixGPlayGameServicesListener listener){
	 mListener=listener;
	}
	private static SylarixGPlayGameServicesListener mListener=null;
    
    public static boolean showAuth() {
     // Returns false when no listener is set; otherwise the listener's answer.
     return (mListener!=null)?mListener.showAuth(): false;           
    }

    public static boolean getIsScreenAchievements() {
     return (mListener!=null)?mListener.getIsScreenAchievements():false;           
    }
    
    public static void setIsScreenAchievements(boolean val) {
    	if(mListener!=null)
    	 mListener.setIsScreenAchievements(val);                   
       }    
    
    public static void setMapAchievementsIds(Map<String,String> mapAchievementsIds) {
     if(mListener!=null)
    	 mListener.setMapAchievementsIds(mapAchievementsIds);           
    }
    
    public static String getPlayerID() {
     // Returns an empty string when no listener is set.
     return (mListener!=null)?mListener.getPlayerID() : ""; 
    }
    
    /**
     * With no listener, the progress update is dropped and nothing is logged.
     */
    public static void setAchievementProgress(final String AchievementId,final float progress,final int achievementCount) {
    	if(mListener!=null){
    		Log.d("GSC", "SylarixGPlayGameServices "+AchievementId);
    		mListener.setAchievementProgress(AchievementId,progress,achievementCount);    	
    	}
    }
    
    /**
     * Works like setAchievementProgress but forwards to the listener's Vec variant; its log line
     * names the method to tell the two apart.
     */
    public static void setAchievementProgressVec(final String AchievementId,final float progress,final int achievementCount) {
    	if(mListener!=null){
    		Log.d("GSC", "SylarixGPlayGameServices setAchievementProgressVec "+AchievementId);
    	 mListener.setAchievementProgressVec(AchievementId,progress,achievementCount);        	
    	}
    }
    
    public static void unlockAchievement(final String AchievementId) {
    	if(mListener!=null){
    		Log.d("GSC", "SylarixGPlayGameServices "+AchievementId);
    		mListener.unlockAchievement(AchievementId);
    	}
    }
    
    /* Show Achievements Window */
    public static void showAchievements() {
    	
    	Log.d("GSC", "SylarixGPlayGameServices showAchievements");
    	
    	if(mListener!=null)
    		mListener.showAchievements();
    }

}
