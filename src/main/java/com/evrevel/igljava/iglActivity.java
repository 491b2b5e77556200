/*
 * Base activity that builds the view hierarchy, routes Android lifecycle events to native code and
 * hosts shared services for the rest of the app. onCreate first has the subclass fill in resource
 * ids through initialize_resources, then sets up crash reporting, builds a frame layout with the
 * GL surface, keyboard and text layers, browser, loading and splash views, and attaches a Facebook
 * fragment. Lifecycle calls are forwarded to the surface view, the Facebook fragment and the audio
 * helper, while onAppReactivation resumes the surface only once the activity is both resumed and
 * focused. Static fields expose the current activity, the Facebook fragment and setupSuccess to
 * other classes.
 */
package com.evrevel.igljava;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.facebook.Settings;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.NativeCrashManager;

public abstract class iglActivity extends FragmentActivity
{	
	public final static boolean LOGD = false;
	private static final String TAG = iglActivity.class.getSimpleName();

	// =================================================================================
	// Static members
	// =================================================================================
	
	public static iglActivity m_activity;
	/**
	 * Taken from the fragment manager or newly added in onCreate; every lifecycle method below
	 * calls it without a null check.
	 */
	public static iglFacebook m_facebook;

	// =================================================================================
	// Members
	// =================================================================================
	
	public  boolean           m_blockSplashScreen;
	/**
	 * Public so other classes can drive the loading indicator; onDestroy clears its handler's
	 * pending work.
	 */
	public  iglLoading        m_Loading;
	protected 	NativeGlSurfaceView m_GLSurfaceView;
	
	private AlertDialog       m_AlertDialog;
	private iglAudioHelper    m_AudioHelper;
	private iglBrowser        m_browser;
	private iglTextView       m_textView;
	private iglSplashScreen   m_SplashScreen;
	/**
	 * Root layout holding every layer; onConfigurationChanged swaps it with m_EmptyView.
	 */
	FrameLayout      m_framelayout;
	private View              m_EmptyView;	
	/**
	 * isPaused tracks whether the surface view still needs a resume, isActive is set between
	 * onResume and onPause, and hasFocus mirrors window focus; onAppReactivation combines all
	 * three.
	 */
	private boolean           isPaused;
	private boolean           isActive;
	private boolean           hasFocus;

	/**
	 * Resource ids filled in by the subclass's initialize_resources and used to inflate layouts
	 * and read strings.
	 */
	public  static int R_layout_loading            ;
	public  static int R_layout_browser            ;
	public  static int R_layout_splash             ;
    public  static int R_id_browser_webview        ;
	public  static int R_id_web_loading_progress   ;
	public static int R_id_loading_image          ;
	public static 		int R_string_app_name          ;
	public static 		int R_string_app_version       ;
	public  static int R_string_facebook_app_id    ;
    
	private String packageName;
	
	/**
	 * Result of nativeSetupHockeyApp; drawFrame reads it to enable its periodic debugger check.
	 */
	public static boolean setupSuccess;
	
	// =================================================================================
	// Activity lifecycle methods
	// =================================================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs first so the R_ ids are filled before onCreateView inflates the layouts they name.
		initialize_resources();

		super.onCreate(savedInstanceState);

		// Published statically so other classes, such as the surface view's drawFrame, can reach
		// the activity.
		m_activity             = this;
		m_blockSplashScreen    = false;
		isPaused               = true;

		setupSuccess           = nativeSetupHockeyApp();
		// Builds and shows the whole view hierarchy and returns its GL surface view.
		m_GLSurfaceView        = onCreateView();
		m_AlertDialog          = null;
		
		m_AudioHelper          = new iglAudioHelper(this);

		iglHelper.init(this, this);
		iglNotificationService.init(this);
		iglContactManager.SetActivity(this);

		packageName = getPackageName();

		// use Hockey App crash handling
		currentHockeyAppID = nativeGetHockeyAppID();

		// An empty ID from native code turns off crash reporting here and in
		// registerHockeyAppCrashHandler. Otherwise the HockeyApp constants are loaded so their
		// files path can be passed to nativeSetUpBreakpad, and earlier native crashes are checked
		// right away.
		if ( currentHockeyAppID.length() > 0 )
		{
			Log.d("HOCKEYAPP", "Current HockeyApp ID: " + currentHockeyAppID);
			Constants.loadFromContext(this);

			nativeSetUpBreakpad(Constants.FILES_PATH);
			checkForHockeyAppNativeCrashes();
		}

		// Facebook fragment
		FragmentManager fm = getSupportFragmentManager();
		// Reuses a fragment the manager already holds under this tag, e.g. after the activity is
		// recreated, so only one Facebook fragment is attached.
		m_facebook = (iglFacebook) fm.findFragmentByTag("facebookFragment");
		if ( m_facebook == null )
		{
			m_facebook = new iglFacebook();
			fm.beginTransaction().add(m_facebook, "facebookFragment").commit();
		}

		iglIAPManager.StartIInAppBillingService(this);
	};
	
	public boolean getHasFocus()
	{
		return hasFocus;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		m_GLSurfaceView.onStart();
		m_facebook.onStart();
	};
	
	@Override
	protected void onStop()
	{
		super.onStop();
		m_GLSurfaceView.onStop();
		m_facebook.onStop();
	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		m_facebook.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// isActive is set before onAppReactivation, which also needs window focus before it
		// resumes the surface.
		isActive = true;

		// Registers the Java crash manager on every resume; with an empty ID it does nothing.
		checkForHockeyAppJavaCrashes();

		iglIAPManager.RestartIInAppBillingService(this);
		Settings.publishInstallAsync(getApplicationContext(), getString(R_string_facebook_app_id));
		
		m_facebook.onResume();
		m_AudioHelper.onResume();
		onAppReactivation();
	};
	
	protected void onAppReactivation()
	{
		// Native code is told of focus only when the activity is resumed and focused at once, and
		// of loss only through the else branch, so a focused but inactive activity sends nothing.
		if ( isActive && hasFocus )
		{
			nativeOnWindowFocusChanged(true);
		}
		
		// The surface view resumes once per pause cycle: isPaused is cleared at the end here and
		// set again in onPause.
		if ( isPaused && isActive && hasFocus )
		{
			// If the splash is neither showing nor blocked, it restarts and the surface is made
			// visible and focused before resuming; otherwise only the surface resumes and the
			// block flag is cleared, so a block skips the splash for one resume only.
			if ( !m_SplashScreen.isVisible() && !m_blockSplashScreen )
			{
				m_SplashScreen.onResume();
				m_GLSurfaceView.setVisibility(View.VISIBLE);
				m_GLSurfaceView.requestFocus();
				m_GLSurfaceView.onResume();
			}
			else
			{
				m_blockSplashScreen = false;
				m_GLSurfaceView.onResume();
			}
			isPaused = false;
		}
		else if ( !hasFocus )
		{
			nativeOnWindowFocusChanged(false);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		m_GLSurfaceView.onPause();
		isActive = false;
		
		// An open dialog is closed on pause and reported as DIALOG_BUTTON_NONE, so code waiting on
		// the dialog still gets a result.
		if ( m_AlertDialog != null && m_AlertDialog.isShowing() == true )
		{
            m_AlertDialog.dismiss();
            m_AlertDialog = null;
            iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_NONE);
		}
	
		m_facebook.onPause();
		m_AudioHelper.onPause();
		// Setting isPaused lets the next onAppReactivation resume the surface again.
		isPaused = true;
	};
	
	@Override
	protected void onDestroy()
	{
		m_GLSurfaceView.onDestroy();
		m_facebook.onDestroy();
		// Stops the loading indicator's polling, which would otherwise outlive this activity.
		m_Loading.handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored while the splash shows; otherwise the browser gets it first, and only a
		// press it does not handle reaches the surface view, which drops it unless the app is
		// running.
		if ( !m_SplashScreen.isVisible() )
		{
			if ( !m_browser.onBackButton() )
			{
				m_GLSurfaceView.handleBackButton();
			}
		}
	}
	
	public void editTextOnBackKey()
	{
		m_GLSurfaceView.requestFocus();
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// On API 14 and up, any orientation other than landscape shows an empty view and landscape
		// restores the frame layout, matching the landscape-only check in surfaceChanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{		
			switch( newConfig.orientation )
		    {
		    	case Configuration.ORIENTATION_LANDSCAPE:
		    	{
		    		setContentView(m_framelayout);
		            break;
		    	}
		    	default:
		        {
		    		setContentView(m_EmptyView);
		            break;
		        }
		    }
		}
	}
	
	// =================================================================================
	// Dialogue methods
	// =================================================================================

	public void showDialogOnUiThread(final String title, final String message, final int DialogButtons)
	{
		// Lets any thread ask for a dialog; building and showing it then happen on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDialog(title, message, DialogButtons);
			}
		});
	}
	
	public void runOnGLThread(Runnable pRunnable)
	{

	}
	
	public void onWindowFocusChanged ( boolean hasFocus ) 
	{  
		// Stores focus and re-runs the resume decision, since focus can arrive after onResume.
		this.hasFocus = hasFocus;
		onAppReactivation();
	}
	
	public NativeGlSurfaceView onCreateView()
	{		
		ViewGroup.LayoutParams framelayout_params =
		new ViewGroup.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.MATCH_PARENT);

		// Layers are added bottom to top in a FrameLayout: keyboard layout, GL surface, edit text,
		// browser, loading view and splash, so the splash draws above all others.
		m_framelayout = new FrameLayout(this);
		m_framelayout.setLayoutParams(framelayout_params);
		
		m_textView = new iglTextView( this );
		m_framelayout.addView(m_textView.m_keyboardLayout);

		NativeGlSurfaceView glSurfaceView = new NativeGlSurfaceView(this);
		m_framelayout.addView(glSurfaceView);
		glSurfaceView.requestFocus();

		// densityDpi is in dots per inch, e.g. 320 on an xhdpi screen, and is passed on as the
		// surface's ppi.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		glSurfaceView.setScreenPPI(dm.densityDpi);

		LayoutInflater factory = LayoutInflater.from(this);

		m_framelayout.addView(m_textView.m_editTextLayout);

		View view = factory.inflate( R_layout_browser, null );
		m_framelayout.addView(view);
		m_browser = new iglBrowser(this, view);

		view = factory.inflate( R_layout_loading, null );
		m_framelayout.addView(view);
		m_Loading = new iglLoading(view);

		view = factory.inflate( R_layout_splash, null );
		m_framelayout.addView(view);
		// The splash view gets the surface view it sits above.
		m_SplashScreen = new iglSplashScreen(view, this, glSurfaceView);
		
		setContentView(m_framelayout);
		
		// Placeholder content shown by onConfigurationChanged when not in landscape.
		m_EmptyView = new View(this);

		// Every global layout pass of the root layout is forwarded to the text view.
		ViewTreeObserver obs = m_framelayout.getViewTreeObserver();
		obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{					
				m_textView.onGlobalLayout();
			}
		});
				
		return glSurfaceView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each activity result goes to both billing and Facebook with no filtering by request code
		// here.
		iglIAPManager.onActivityResult(requestCode, resultCode, data);
		m_facebook.onActivityResult(requestCode, resultCode, data);
	}
	
	// DialogButtons is a bit mask: 2 Ok, 4 Cancel, 8 Yes, 16 No, 32 Retry, 64 Abort, 128 Ignore
	public void showDialog(final String title, final String message, final int DialogButtons)
	{
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title);
        adb.setMessage(message);
       
        // Not cancelable, so back or an outside tap cannot close it; only a button or onPause
        // does.
        adb.setCancelable(false);
        
        // With no button bits set, a single Ignore button still lets the user close it, reporting
        // DIALOG_BUTTON_NONE.
        if (DialogButtons == iglHelper.DIALOG_BUTTON_NONE)
        {
            adb.setNeutralButton("Ignore", new DialogInterface.OnClickListener()
            {                                 
                public void onClick(DialogInterface dialog, int which)
                {
                    iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_NONE);
                    m_AlertDialog = null;
                }
            });
        }
        else
        {
	        // Each button slot shows at most one choice, picked by priority: positive prefers Ok
	        // over Yes over Retry, negative No over Abort, and neutral Cancel over Ignore. E.g. a
	        // mask of OK, NO and CANCEL gives three buttons, while OK with YES shows only Ok.
	        if ( (DialogButtons & iglHelper.DIALOG_BUTTON_OK) != 0)
            {
	            adb.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	            {                                 
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    // Each button callback also clears m_AlertDialog so onPause does not
	                    // report a second result.
	                    iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_OK);
	                    m_AlertDialog = null;
	                }
	            });
	        }
	        else if ( (DialogButtons & iglHelper.DIALOG_BUTTON_YES) != 0)
            {
	            adb.setPositiveButton("Yes", new DialogInterface.OnClickListener()
	            {                                 
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_YES);
	                    m_AlertDialog = null;
	                }
	            });
	        }
	        else if ( (DialogButtons & iglHelper.DIALOG_BUTTON_RETRY) != 0)
            {
	            adb.setPositiveButton("Retry", new DialogInterface.OnClickListener()
	            {                                 
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_RETRY);
	                    m_AlertDialog = null;
	                }
	            });
	        }
	        
	        if ( (DialogButtons & iglHelper.DIALOG_BUTTON_NO) != 0)
            {
	            adb.setNegativeButton("No", new DialogInterface.OnClickListener()
	            {                                 
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_NO);
	                    m_AlertDialog = null;
	                }
	            });
	        }
	        else if ( (DialogButtons & iglHelper.DIALOG_BUTTON_ABORT) != 0)
            {
	        	adb.setNegativeButton("Abort", new DialogInterface.OnClickListener()
	            {                                 
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_ABORT);
	                    m_AlertDialog = null;
	                }
	            });
	        }
	        
	        if ( (DialogButtons & iglHelper.DIALOG_BUTTON_CANCEL) != 0)
            {
	            adb.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
	            {                                 
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_CANCEL);
	                    m_AlertDialog = null;
	                }
	            });
	        }
	        else if ( (DialogButtons & iglHelper.DIALOG_BUTTON_IGNORE) != 0)
            {
	        	adb.setNeutralButton("Ignore", new DialogInterface.OnClickListener()
	            {                                 
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    iglHelper.sendDialogResults(iglHelper.DIALOG_BUTTON_IGNORE);
	                    m_AlertDialog = null;
	                }
	            });
	        }
        }
        // Kept so onPause can dismiss it and report DIALOG_BUTTON_NONE.
        m_AlertDialog = adb.create();
        m_AlertDialog.show();
	}

	// =================================================================================
	// HockeyApp handler methods
	// =================================================================================

	private enum HockeyAppCrashManager
	{
		CRASH_MANAGER_JAVA,
		CRASH_MANAGER_NATIVE
	}

	/**
	 * Empty until onCreate reads it from native code; while empty, neither crash handler is
	 * registered.
	 */
	private static String currentHockeyAppID = "";

	private void checkForHockeyAppJavaCrashes()
	{
		registerHockeyAppCrashHandler(HockeyAppCrashManager.CRASH_MANAGER_JAVA);
	}

	private void checkForHockeyAppNativeCrashes()
	{
		registerHockeyAppCrashHandler(HockeyAppCrashManager.CRASH_MANAGER_NATIVE);
	}

	private void registerHockeyAppCrashHandler(HockeyAppCrashManager crashManager)
	{
		if ( currentHockeyAppID.length() > 0 )
		{
			switch (crashManager)
			{
				case CRASH_MANAGER_JAVA:
					// Crash reports are uploaded without asking the user, and native code is told
					// once they have been sent.
					CrashManager.register(this, currentHockeyAppID, new CrashManagerListener()
					{
						@Override
						public boolean shouldAutoUploadCrashes()
						{
							return true;
						}

						@Override
						public void onCrashesSent()
						{
							nativeSetDidCrash();
						}
					});
					break;
				case CRASH_MANAGER_NATIVE:
					// Native code is marked as having crashed when handleDumpFiles returns true.
					if ( NativeCrashManager.handleDumpFiles(this, currentHockeyAppID) )
					{
						nativeSetDidCrash();
					}
				default:
					break;
			}
		}
	}

	// =================================================================================
	// JNI
	// =================================================================================

	private native void nativeOnWindowFocusChanged(boolean hasFocus);
	private native boolean nativeSetupHockeyApp();
	private native String nativeGetHockeyAppID();
	private native void nativeSetUpBreakpad(String filesPath);
	private native void nativeSetDidCrash();
	
	// =================================================================================
	// Static strings
	// =================================================================================
	
	public static 		  String notification_string;
	public static 		  String SHARED_PREFS_NAME;
	
	// =================================================================================
	// Initialize methods
	// =================================================================================
	protected abstract void initialize_resources();
}
