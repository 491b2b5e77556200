/*
 * Shows an animated loading indicator driven by a counter that any code can change through the
 * static showLoading and hideLoading. A Handler tick every 125 ms shows the indicator while the
 * counter is positive or the native side reports lag, and hides it otherwise. On Honeycomb and
 * later it toggles the image alpha; on older versions it toggles the layout's visibility.
 */
package com.evrevel.igljava;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class iglLoading {
	View loadingLayout;
	ImageView loadingImage;
	
	int showLoading;
	boolean visible;
	
	Handler handler;
	
	/**
	 * Holds the last constructed indicator; the static counters act on it, so it must be
	 * constructed before they are called.
	 */
	static iglLoading instance;
	
	public iglLoading(View viewByID) {
		instance = this;
		loadingLayout = viewByID;
		loadingImage = (ImageView) loadingLayout.findViewById(iglActivity.R_id_loading_image);
		
		// Posted so the animation starts after the view is attached.
		loadingImage.post(new Runnable() { public void run() {
			((AnimationDrawable) loadingImage.getDrawable()).start();
		} });
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			loadingImage.setAlpha(0f);
		} else {
			loadingLayout.setVisibility( View.INVISIBLE );
		}
		
		showLoading = 0;
		visible = false;
		handler = new Handler();
		handler.postDelayed( new Runnable() {
			public void run() {
				// A negative counter forces the indicator hidden even while lagging; zero hides it
				// only when there is no lag. For example, one show followed by two hides leaves
				// -1, and the indicator stays hidden.
				if( showLoading < 0 || (showLoading <= 0 && !NativeGlSurfaceView.nativeIsLagging()) ) {
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
						loadingImage.setAlpha(0f);
					} else {
						loadingLayout.setVisibility( View.INVISIBLE );
					}
					
					visible = false;
				} else {
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
						loadingImage.setAlpha(1f);
					} else {
						loadingLayout.setVisibility( View.VISIBLE );
					}
					
					if( !visible ) loadingLayout.invalidate();
					visible = true;
				}
				
				handler.postDelayed( this, 1000 / 8 );
			}
		}, 1000 / 8 );
	}
	
	public static void showLoading() { instance.showLoading++; }
	public static void hideLoading() { instance.showLoading--; }
}
