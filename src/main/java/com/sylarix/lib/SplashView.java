/*
 * Decodes the splash resource once in the constructor, scales it to cover the default display and
 * draws it into a fixed rectangle; when an animation on the view ends it asks the owning activity
 * to hide the splash.
 */
package com.sylarix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.sylarix.pf.lib.R;

/**
 * Splash image scaled to cover the whole display at its own aspect ratio, centred, with overflow
 * cut off. The Context must be a SylarixActivity, or the cast throws.
 */
public class SplashView extends View {
	private Rect dst;
	private Bitmap out;
	private SylarixActivity pl;
	
	public SplashView(Context co) {
		super(co);
		pl = (SylarixActivity) co;
		WindowManager wm = (WindowManager) co.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();	
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decode at the resource's own pixel size, without density scaling, so the ratio and the
		// scale below work on the real pixels.
		options.inScaled = false; 
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.splash, options);
		int nw = display.getWidth();
		int nh = display.getHeight();
		float in_ratio = bm.getHeight() * 1.0f / bm.getWidth();
		float out_ratio = display.getHeight() * 1.0f / display.getWidth();
		// Keep the image ratio and grow the side that falls short: a 1000x500 image on a 1920x1080
		// display gives 0.5 < 0.5625, so nw = 1080 / 0.5 = 2160 and nh stays 1080.
		if (in_ratio < out_ratio)
			nw = (int)(nh / in_ratio);
		else
			nh = (int)(in_ratio * nw);
		// The overflowing side gets a negative offset; in the example left = (1920 - 2160) / 2 =
		// -120, so 120 pixels fall off each edge.
		int left = (display.getWidth() - nw) / 2;
		int top = (display.getHeight() - nh) / 2;
		dst = new Rect(left, top, left + nw, top + nh);
		out = Bitmap.createScaledBitmap(bm, nw, nh, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		// A null source rectangle draws the whole bitmap, which already has dst's size.
		canvas.drawBitmap(out, null, dst,paint );
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();	
		pl.HideSplash();
	}
}
