/*
 * Shows a help page in a full-screen web view, topped by a header built from two asset images when
 * both of them load. onCreate builds the layout, reads the URL from the launching intent's
 * EXTRA_URL extra and loads it, scaled so that a 1024-pixel-wide page fits the screen width. The
 * lifecycle methods share two flags. A back press lets the screen close without stopping the main
 * theme music. A pause that is not followed by a stop makes the next resume finish the screen.
 */
package com.sylarix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class SylarixHelpActivity extends Activity
{
    public final static String EXTRA_URL = "ExtraUrl";
    public final static String EXTRA_SIGNUP = "ExtraSignUp";
    
    /**
     * Set by a back press and read in onPause to decide whether the main theme music must be
     * stopped.
     */
    private boolean isBackPressed = false;
    
    /**
     * True from onPause until onStop or onStart clears it; if it is still true at onResume, the
     * screen finishes instead of showing again.
     */
    protected boolean activityPause = false;
    private boolean LoadError = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.setBackgroundColor(Color.WHITE);
		        	
    	FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setBackgroundColor(Color.TRANSPARENT);
    	
		setContentView(linLayout);
		
		AssetManager assetManager = getAssets();
		
		Bitmap resize_bitmap=null;
		Bitmap resize_bitmap_repeat=null;
		// The header is a tenth of the display height, truncated: a 1280-pixel display gives 128.
		int newHeight = (int)(((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight()*0.1);//HEADER HEIGHT
		
		try{
			InputStream istr = assetManager.open("help/sylarix-logo.png");
			Bitmap bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
			float ratio = (float) bitmap.getWidth()/bitmap.getHeight();
			// The logo takes 85% of the header height and keeps its aspect ratio: with a 128
			// header it is 108 high, so a 400x100 logo (ratio 4) becomes 432 wide.
			int newBitmapHeight = (int)(newHeight*0.85);
			int newBitmapWidth = (int)(newBitmapHeight*ratio);//keep aspect ratio
			
			resize_bitmap = Bitmap.createScaledBitmap(bitmap, newBitmapWidth, newBitmapHeight, true);
		
			istr = assetManager.open("help/headerHD2.png");
			Bitmap bitmap_repeat = BitmapFactory.decodeStream(istr);
			istr.close();
			// Only the height is changed here; the strip is stretched across the screen by FIT_XY
			// and the minimum width set below.
			resize_bitmap_repeat = Bitmap.createScaledBitmap(bitmap_repeat, bitmap_repeat.getWidth(), newHeight, true);
			
			LoadError = false;
		}
		catch (IOException e){
			LoadError = true;
		}
		// LoadError is set when either asset fails to open; the header is then left out and only
		// the web view is added.
		if(!LoadError){
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(resize_bitmap);
			
			imageView.setBackgroundColor(Color.TRANSPARENT);
			imageView.setPadding(20, 8, 0, 0);
			imageView.setScaleType(ScaleType.FIT_START);
			
			//add repeated background picture
			ImageView imageView_repeat = new ImageView(this);
			imageView_repeat.setImageBitmap(resize_bitmap_repeat);
			
			imageView_repeat.setBackgroundColor(Color.TRANSPARENT);
			imageView_repeat.setMinimumWidth(((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth());//SCREEN WIDTH
			imageView_repeat.setMinimumHeight(newHeight);//HEADER HEIGHT
			imageView_repeat.setPadding(0, 0, 0, 0);
			imageView_repeat.setScaleType(ScaleType.FIT_XY);
			
			// The strip is added first so that the logo, added second, draws on top of it in the
			// frame.
			frameLayout.addView(imageView_repeat);
			frameLayout.addView(imageView);
			linLayout.addView(frameLayout);
		}
		
		WebView l_webView = new WebView(this);
		linLayout.addView(l_webView);
		
        setResult(Activity.RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        
        // The launching intent must carry extras with EXTRA_URL; OpenHelp in the callback class
        // puts the Help setting there.
        String helpUrl = extras.getString(EXTRA_URL);
        l_webView.setWebViewClient(new SylarixHelpActivityWebViewClient());
        
        WebSettings webSettings = l_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The initial scale is a percentage that fits a 1024-wide page to the screen: a 720-pixel
        // screen gives 0.703125, so 70.
        Double pageWidth = 1024.0;
    	Double screenWidth = (double) ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    	Double scaleWidth = screenWidth/pageWidth;
        
        l_webView.clearCache(true);
        l_webView.setInitialScale((int) (scaleWidth * 100));
        l_webView.setVerticalScrollBarEnabled(false);

        l_webView.loadUrl(helpUrl);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
		// The pause that follows a back press sees this flag, so leaving by back does not stop the
		// main theme music.
		isBackPressed = true;
	}
	
    @Override
    protected void onStart() {
          activityPause = false;
          super.onStart();
    }
	
    @Override
    protected void onStop()
    {
          activityPause=false;
          super.onStop();
    }

    @Override
    protected void onPause()
    {
          if (!isBackPressed)
          {
          	// Any pause not caused by back stops the main theme music and sets the shared stop
          	// flag.
          	SylarixActivity.StopMusicMainTheme();
          	SylarixActivity.StopMainTheme = true;
          }
          activityPause = true;
          
          super.onPause();
    }
    
    @Override
    protected void onResume() {
          if(activityPause) 
          {
        	  this.finish();        	  
          }
          super.onResume();
    }
}
