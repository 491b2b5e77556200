/*
 * Shows a web page in an overlay panel that holds a WebView and an animated loading image. The
 * constructor stores itself in the static m_browser, so the static showBrowser, hideBrowser and
 * setAlpha act on the last constructed instance. Each of them checks m_visible on the calling
 * thread and then posts its view changes to the UI thread with runOnUiThread. The native
 * handleRequest decides what happens to links followed inside the page. onBackButton walks the
 * WebView history back until it reaches the about:blank entry that showBrowser loads before each
 * URL.
 */
package com.evrevel.igljava;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class iglBrowser 
{   
    // Last constructed instance, read by every static method; they return false while it is null
    // (showBrowser and hideBrowser only from API 11 up).
    static iglBrowser m_browser;
    iglActivity m_mainActivity;
	RelativeLayout m_browserView;
    WebView m_webView;
    WebSettings m_webSettings;
    iglBrowser.MyWebViewClient m_webClient;
    // Set and cleared on the calling thread before the UI work is posted, so a second showBrowser
    // call returns false even if the first has not yet run on the UI thread.
    boolean m_visible;
    ImageButton m_backButton;
    ImageButton m_closeButton;
    
    private class MyWebViewClient extends WebViewClient 
    {
        /**
         * Assigned by the iglBrowser constructor; its animation keeps running and only its
         * visibility changes with each page load.
         */
        public ImageView m_progressBar;
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
            m_progressBar.setVisibility(View.VISIBLE);
            m_progressBar.invalidate();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) 
        {
            m_progressBar.setVisibility(View.INVISIBLE);
            super.onPageFinished(view, url);
        }

 		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            // Returning true stops the WebView from loading the URL itself, so the native side
            // decides for each link followed in the page; URLs passed to loadUrl do not come
            // through here.
            return iglBrowser.handleRequest( url );
        }
    }

    private static native boolean handleRequest( String str );
    private static native void browserClosed( );

    /**
     * Instantiates a new igl browser.
     *
     * @param mainActivity the main activity
     */
    public iglBrowser( iglActivity mainActivity, View browserView )
    {
    	m_browser = this;
    	m_visible = false;
    	m_mainActivity = mainActivity;
    	
    	// The view must be a RelativeLayout whose layout params are FrameLayout.LayoutParams,
    	// because showBrowser casts them to that type.
    	m_browserView = (RelativeLayout)browserView;
    	
    	// put invisible initially
        m_browserView.setVisibility( View.INVISIBLE );
        
    	m_webView = (WebView)m_browserView.findViewById(iglActivity.R_id_browser_webview);
        m_webSettings = m_webView.getSettings();
        m_webSettings.setJavaScriptEnabled( true );

        m_webClient = new MyWebViewClient();
        m_webView.setWebViewClient( m_webClient );
        
        // The image's drawable must be an AnimationDrawable; it is started once here and keeps
        // animating while onPageStarted and onPageFinished show and hide the image.
        m_webClient.m_progressBar = (ImageView)m_browserView.findViewById(iglActivity.R_id_web_loading_progress);
        ((AnimationDrawable) m_webClient.m_progressBar.getDrawable()).start();
    }
    
    // Returns true only when it moved the WebView one page back; false means nothing was
    // navigated, including when the panel is hidden.
    public boolean onBackButton()
    {
    	boolean result = false;
    	if( (iglBrowser.m_browser.m_browserView.getVisibility() == View.VISIBLE) && m_webView.canGoBack() )
    	{
    		WebBackForwardList list = m_webView.copyBackForwardList();
			int index = list.getCurrentIndex();
			// Going back onto the about:blank marker that showBrowser loads first, or from index
			// 0, would leave the real pages, so history is cleared and false returned instead;
			// with history [about:blank, A, B] at B it goes back to A, and at A it clears.
			if( (index == 0) || list.getItemAtIndex(index-1).getOriginalUrl().equals("about:blank") )
			{
				m_webView.clearHistory();
			}
			else
			{
				m_webView.goBack();
    			result = true;
			}
		}
    	return result;
    }
    
    
    // Positions the panel through the margins and size of its layout params and loads url; returns
    // true once the work is posted, false if there is no instance or it is already shown.
    public static boolean showBrowser( final String url, final int x, final int y, final int width, final int height, final int bgColor )
    {
    	// Below API 11 nothing is shown and true is returned as if it had been.
    	if( Build.VERSION.SDK_INT < 11 )
		{
		    return true;
		}
    	
    	if( (m_browser==null) || m_browser.m_visible )
    	{
    		return false;
    	}
    	else
    	{
    		m_browser.m_visible = true;
    		m_browser.m_mainActivity.runOnUiThread(new Runnable() 
            {
                public void run() {
            		FrameLayout.LayoutParams params;
            		params = (FrameLayout.LayoutParams)m_browser.m_browserView.getLayoutParams();
            		params.leftMargin = x;
            		params.topMargin = y;
            		params.width = width;
            		params.height = height;
            		m_browser.m_browserView.setLayoutParams(params);
            		
            		// alpha byte of the colour as a 0..1 fraction
            		float alpha = ((bgColor >>> 24) & 0xFF) / 255.0f;
            	    // The WebView background is made fully opaque while the panel's own alpha
            	    // carries the transparency; for bgColor 0x80FF0000 alpha is 128/255 ≈ 0.502
            	    // and the background 0xFFFF0000.
            	    m_browser.m_webView.setBackgroundColor( 0xFF000000 | bgColor );
            	    
            		if( android.os.Build.VERSION.SDK_INT >= 11 )
            		{
	            	    m_browser.m_browserView.setAlpha(alpha);
	            		// A zero alpha hides the panel outright, so an invisible panel takes no
	            		// touches.
	            		if( alpha == 0 )
	            		{ 
	                        m_browser.m_browserView.setVisibility(View.INVISIBLE);
	            		}
	            		else
	            		{  
	            			m_browser.m_browserView.setVisibility(View.VISIBLE);
	            		}
            		}
            		else
            		{
	            		if( alpha < 0.5f )
	            		{ 
	                        m_browser.m_browserView.setVisibility(View.INVISIBLE);
	                    }
	                    else
	                    {  
	                        m_browser.m_browserView.setVisibility(View.VISIBLE);
	                    }
            		}
                    
                    // reset to blank page then reload url
                    m_browser.m_webView.loadUrl("about:blank");
                    // The about:blank load leaves a marker entry before the URL, which
                    // onBackButton stops at.
                    m_browser.m_webView.loadUrl(url);
                    m_browser.m_webView.clearHistory();
                }
            });
    		
    		return true;
    	}
    }

    // Clears m_visible at once and posts the hide, returning true; returns false if there is no
    // instance or it is already hidden. The page stays loaded in the WebView.
    public static boolean hideBrowser( )
    {
    	if( Build.VERSION.SDK_INT >= 11 )
		{
        	if( (m_browser!=null) && m_browser.m_visible  )
        	{
        		m_browser.m_visible = false;
	    		m_browser.m_mainActivity.runOnUiThread(new Runnable() 
	            {
	                public void run() 
	                {
	                	m_browser.m_browserView.setVisibility(View.INVISIBLE);	
	                }
	            });
	    		
	    		return true;
        	}
        	else
        	{
        		return false;
        	}
        }
		else
		{
			return true;
		}
    }

    // Changes only the panel's alpha and visibility, and only while it is shown; returns false
    // otherwise.
    public static boolean setAlpha( final float alpha )
    {
    	if( (m_browser!=null) && m_browser.m_visible )
    	{
    		m_browser.m_mainActivity.runOnUiThread(new Runnable() 
            {
                public void run() {
                	// Checked again on the UI thread because hideBrowser may run between posting
                	// and running; without it a late call could make a hidden panel visible again.
                	if( m_browser.m_visible )
                	{
                		if( android.os.Build.VERSION.SDK_INT >= 11 )
                		{
		            	    m_browser.m_browserView.setAlpha(alpha);
		            		if( alpha == 0 )
		            		{ 
		                        m_browser.m_browserView.setVisibility(View.INVISIBLE);
		            		}
		            		else
		            		{  
		            			m_browser.m_browserView.setVisibility(View.VISIBLE);
		            		}
                		}
                		else
                		{
		            		if( alpha < 0.5f )
		            		{ 
		                        m_browser.m_browserView.setVisibility(View.INVISIBLE);
		                    }
		                    else
		                    {  
		                        m_browser.m_browserView.setVisibility(View.VISIBLE);
		                    }
                		}
                	}
                }
            });
    		
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    
}
