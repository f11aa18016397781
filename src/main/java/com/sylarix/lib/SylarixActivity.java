package com.sylarix.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.sylarix.android.opengl.GLSurfaceView_v16;
import com.sylarix.pf.lib.R;

/**
 * The engine's activity: the GL view with the hidden text field behind it and the splash on top.
 * The game plays on behind its own screens (help, more games), which clear StopMainTheme, and
 * stops when the user leaves from one of them.
 */
public class SylarixActivity extends Activity {
	static {
		System.loadLibrary("sylarix");
	}

	/** The store this build is for: "Amazon" or "Google". */
	public static String store = "Google";
	public static boolean StopMainTheme = true;
	public static boolean notOnScreenChartboost = false;

	private SylarixGLSurfaceView mGLView;
	private DummyEdit mEdit;
	private SplashView mSplash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Sylarix.onCreate(this);
		SylarixMarketing.onCreate(this);
		SylarixGPlayGameServices.onCreate(this);
		SylarixGooglePlusServices.onCreate(this);

		FrameLayout frame = new FrameLayout(this);
		mEdit = new DummyEdit(this);
		frame.addView(mEdit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mGLView = new SylarixGLSurfaceView(this);
		frame.addView(mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mSplash = new SplashView(this);
		frame.addView(mSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(frame);

		SylarixFaceBookClient.createSession(savedInstanceState);
		new DLTextFileTask(new MarketingXmlDownloadListener()).execute(getString(R.string.MarketingXmlUrl));
	}

	public GLSurfaceView_v16 getGLView() {
		return mGLView;
	}

	public DummyEdit getEdit() {
		return mEdit;
	}

	public void FadeOutSplash() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
				fade.setDuration(500);
				mSplash.startAnimation(fade);
			}
		});
	}

	/**
	 * Called by SplashView when its fade ends. The removal is posted, since the view is still
	 * being drawn then.
	 */
	public void HideSplash() {
		mSplash.post(new Runnable() {
			@Override
			public void run() {
				((ViewGroup) mSplash.getParent()).removeView(mSplash);
			}
		});
	}

	public void FinishActivity() {
		finish();
	}

	/**
	 * Pauses the game and asks the engine for its reminders.
	 */
	public static void StopMusicMainTheme() {
		SylarixActivity activity = Sylarix.getApplicationActivity();
		activity.mGLView.onPause();
		Sylarix.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Sylarix.nativeMakeNotifications();
			}
		});
	}

	public void showChartboost() {
		showInterstitial("Default");
	}

	public void showChartboostAfterGame() {
		showInterstitial("AfterGame");
	}

	public void showChartboostSaleOff() {
		showInterstitial("SaleOff");
	}

	private void showInterstitial(final String location) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Chartboost.showInterstitial(location);
			}
		});
	}

	@Override
	public void onBackPressed() {
		mEdit.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (StopMainTheme) {
			StopMusicMainTheme();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StopMainTheme = true;
		mGLView.onResume();
	}

	/**
	 * Back in the game from elsewhere: an ad, unless the game's own screen was on top.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (notOnScreenChartboost) {
			notOnScreenChartboost = false;
		} else {
			showChartboost();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SylarixMarketing.onActivityResult(requestCode, resultCode, data);
	}
}
