/*
 * Static bridge between the Android activity and native code. onCreate stores the activity and its
 * application context, which the other helpers use to reach preferences, the GL view's event queue
 * and the UI thread. The native methods are the entry points into the native library.
 */
package com.sylarix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Sylarix
{

    public static void onCreate(SylarixActivity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    public static SharedPreferences getPreferences() {
        // Returns null until onCreate has stored a context.
        return mContext == null ? null : PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static void runOnGLThread(Runnable runnable) {
        // Without an activity or GL view the runnable is dropped, not queued later.
        if (mActivity != null && mActivity.getGLView() != null) {
            mActivity.getGLView().queueEvent(runnable);
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        // Unlike runOnGLThread this has no null check, so it needs onCreate to have run.
        mActivity.runOnUiThread(runnable);
    }

    public static android.content.Context getApplicationContext() {
        return mContext;
    }

    public static SylarixActivity getApplicationActivity() {
        return mActivity;
    }

    private static SylarixActivity mActivity = null;
    private static android.content.Context mContext = null;

    public static native void nativeInit(String dataPath,
                                         String externalStoragePath,
                                         String apkPath);

    public static native void nativeOnSurfaceCreated();
    public static native void nativePause();
    public static native void nativeResume();
    public static native void nativeRender();
    public static native void nativeDestroy();
    public static native void nativeResize(int w, int h);
    public static native void nativeKeyDown(int keyCode);
    public static native void nativeTouch(int id, int action, int x, int y);
    public static native void nativeMakeNotifications();
}
