/*
 * Drives the native game from the GL thread's renderer callbacks. Surface creation resets the
 * size, and onSurfaceChanged records the new one. onDrawFrame renders only once a landscape size
 * is known. The first frame to get that far runs nativeInit with storage paths. A pause from
 * onPause is answered by nativeResume on the next drawn frame.
 */
package com.sylarix.lib;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.sylarix.android.opengl.GLSurfaceView_v16;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SylarixRenderer implements GLSurfaceView_v16.Renderer {
	private int screenWidth;
	private int screenHeight;
	private boolean mInitGame = true;
	private boolean mResizeGame;
	private boolean mPaused;
	
	SylarixRenderer() {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		screenWidth = 0;
		screenHeight = 0;
		Sylarix.nativeOnSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		mResizeGame = true;
		screenWidth = w;
        screenHeight = h;
        Sylarix.nativeResize(w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// With no size yet, or portrait such as 1080x1920, the frame is skipped.
		if (screenWidth == 0 || screenHeight == 0 || screenWidth < screenHeight) {
			return;
		}
		if (mResizeGame) {
			mResizeGame = false;
			Sylarix.nativeResize(screenWidth, screenHeight);
		}
		// mInitGame is never set back to true, so a recreated surface runs nativeOnSurfaceCreated
		// but not nativeInit.
		if (mInitGame) {
			mInitGame = false;
			final ApplicationInfo l_appinfo = Sylarix.getApplicationContext().getApplicationInfo();
			final String l_datapath = l_appinfo.dataDir;
			final String l_apkpath = Sylarix.getApplicationContext().getPackageResourcePath();
			final String l_externaldatapath = Environment.getExternalStorageDirectory().getPath();

			Sylarix.nativeInit(l_datapath, l_externaldatapath, l_apkpath);
		}
		if (mPaused) {
			mPaused = false;
			Sylarix.nativeResume();
		}

		Sylarix.nativeRender();
	}
	
	@Override
	public void onPause() {
		// The guard makes repeated pauses call nativePause once until a frame resumes.
		if (!mPaused) {
			mPaused = true;
			Sylarix.nativePause();
		}
	}
}
