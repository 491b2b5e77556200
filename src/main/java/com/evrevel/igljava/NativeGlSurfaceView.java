/*
 * Hosts the native renderer's drawing surface and connects it to native code in both directions.
 * Surface callbacks and activity lifecycle calls become native start, resume, pause and stop
 * notifications, touch events are forwarded as pointer ids and coordinates, and native code calls
 * back into drawFrame each frame. The instance flags isPaused, isSurfaceCreated, isRendererCreated
 * and isAppRunning together decide when nativeOnResume and nativeOnPause fire, so resume waits
 * until a surface has been handed over and the view is not paused. Touch and back input reach
 * native code only while isAppRunning is set, and frame timing and the splash screen live in
 * static fields read by drawFrame.
 */
package com.evrevel.igljava;

import android.content.Context;
import android.os.Debug;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

public class NativeGlSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	// =================================================================================
	// Constructor
	// =================================================================================
	
	public NativeGlSurfaceView(Context context)
	{		
		super(context);
		
		// Registers this view for its own surface callbacks, which drive surfaceCreated,
		// surfaceChanged and surfaceDestroyed below.
		getHolder().addCallback(this);
		// Lets the view take focus, which onTouchEvent and the activity pull back here with
		// requestFocus.
		setFocusable(true);
	}
	
	// =================================================================================
	// Outgoing JNI Calls
	// =================================================================================
	
	public static native void nativeOnStart();
	public static native void nativeOnResume();
	public static native void nativeOnPause();
	public static native void nativeOnSurfaceDestroy();
	public static native void nativeOnStop();
	
	public static native void nativeOnDestroy();
	
	/**
	 * Begin and end report a single pointer, while move and cancel carry all current pointers as
	 * parallel arrays of equal length.
	 */
	public static native void nativeTouchesBegin(int pID, float pX, float pY);
	public static native void nativeTouchesEnd(int pID, float pX, float pY);
	public static native void nativeTouchesCancel(int[] pIDs, float[] pXs, float[] pYs);
	public static native void nativeTouchesMove(int[] pIDs, float[] pXs, float[] pYs);

	public static native void nativeHandleBack();
	
	/**
	 * Hands native code the drawing surface with its pixel size and the display density stored by
	 * setScreenPPI.
	 */
	public static native void nativeSetSurface(Surface surface, int screenWidth, int screenHeight, float ppi);
	
	public static native boolean nativeIsLagging();
	
	// =================================================================================
	// Incoming JNI Calls
	// =================================================================================
	
	public static boolean drawFrame()
	{
		// Called from native code once per frame; it measures the nanoseconds since the previous
		// frame, advances the splash screen by that amount, and returns whether GL drawing is
		// allowed this frame, which is false while the splash blocks it. The blocked state is read
		// before onTick, so a change made during this tick shows up on the next frame.
		startOfFrameInNanoSeconds = System.nanoTime();
		// lastTickInNanoSeconds is reset by surfaceChanged; if that never ran it is 0 and the
		// first dt is the whole nanoTime value.
		long dt = (startOfFrameInNanoSeconds - lastTickInNanoSeconds);

		boolean open_gl_available = !splashScreen.glBlocked();
		splashScreen.onTick(dt);

		lastTickInNanoSeconds = startOfFrameInNanoSeconds;
		if ( iglActivity.setupSuccess )
		{
			// Frame time is counted only once setupSuccess is set; 5000000000 ns is 5 seconds, so
			// the debugger check runs at most once per five seconds of frames, and the timer then
			// restarts from 0.
			debugTimer += dt;
			if ( debugTimer >= 5000000000L )
			{
				debugTimer = 0;
				// When a debugger is attached, the toast and iglHelper.terminateProcess are posted
				// to the activity's UI thread, since Toast has to be created there.
				if ( Debug.isDebuggerConnected() )
				{
					iglActivity.m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(iglActivity.m_activity.getApplicationContext(), "YOU ARE DEBUGGING", Toast.LENGTH_SHORT).show();
							iglHelper.terminateProcess();
						}
					});
				}
			}
		}
		
		return open_gl_available;
	}
	
	// =================================================================================
	// SurfaceHolder.Callback methods
	// =================================================================================

	@Override
	public void surfaceCreated ( SurfaceHolder holder )
	{
		// Only records that a new surface exists; it is handed to native code in surfaceChanged
		// once its size is known.
		isSurfaceCreated = true;
	}

	@Override
	public void surfaceDestroyed ( SurfaceHolder holder )
	{
		// If the activity paused while native code was still running, native code is paused here
		// before the surface goes away, and clearing isAppRunning stops input forwarding.
		if ( isPaused && isAppRunning )
		{
			nativeOnPause();
			isAppRunning = false;
		}
		nativeOnSurfaceDestroy();
		// With isRendererCreated cleared, onResume and onPause skip native calls until
		// surfaceChanged hands over a new surface.
		isRendererCreated = false;
	}

	@Override
	public void surfaceChanged ( SurfaceHolder holder, int format, int width, int height )
	{
		// Acts only on the first change after surfaceCreated and only for a landscape size; e.g.
		// 1920x1080 is accepted while 1080x1920 is ignored and waits for a later change. Clearing
		// isSurfaceCreated keeps further size changes on the same surface from sending it again.
		if ( isSurfaceCreated && ( width > height ) )
		{
			isSurfaceCreated = false;
			screenWidth = width;
			screenHeight = height;
			// Resets the frame clock so the first drawFrame after the handover gets a small dt
			// rather than the time spent without a surface.
			lastTickInNanoSeconds = System.nanoTime();
			isRendererCreated = true;
			nativeSetSurface(holder.getSurface(), screenWidth, screenHeight, screenPPI);

			// Resumes native code here when the activity resumed before the surface was ready,
			// because onResume skipped the call while isRendererCreated was false.
			if ( !isPaused && !isAppRunning )
			{
				isAppRunning = true;
				nativeOnResume();
			}
		}
	}
	
    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
	    // Keeps the latest layout size; the size sent to native code is the one surfaceChanged
	    // stores.
	    if (!isInEditMode())
	    {    
	        screenWidth = w;
	        screenHeight = h;
	    }
	}
    
	// =================================================================================
	// Activity lifecycle methods
	// =================================================================================
    
    public void onStart()
	{
		nativeOnStart();
	}
	
	public void onResume()
	{
		// isPaused is cleared even without a renderer so surfaceChanged can resume native code
		// later.
		isPaused = false;
		
		if ( isRendererCreated )
		{
			isAppRunning = true;
			nativeOnResume();
		}
	}
	
	public void onPause()
	{
		// Native pause is sent only while a surface is handed over; after surfaceDestroyed it is
		// skipped and isAppRunning is left unchanged.
		if ( isRendererCreated )
		{
			nativeOnPause();
			isAppRunning = false;
		}		
		isPaused = true;
	}
	
	public void onStop()
	{
		nativeOnStop();
	}
	
	public void onDestroy()
	{
		nativeOnDestroy();
	}
    
    public void setScreenPPI ( float ppi )
    {
    	this.screenPPI = ppi;
    }
    
	/**
	 * Stored statically so the static drawFrame can reach it; drawFrame dereferences it without a
	 * check, so it has to be set before frames are drawn.
	 */
	public void setSplashScreen(final iglSplashScreen splash)
	{
		splashScreen = splash;
	}
    
	// =================================================================================
	// TouchEvent methods
	// =================================================================================
		
	@Override
	public boolean onTouchEvent ( MotionEvent motionEvent )
	{
		// Copies every pointer's id and position so move and cancel can send all pointers at once.
		final int pointerCount = motionEvent.getPointerCount();
		int[] ids = new int[pointerCount];
		float[] xs = new float[pointerCount];
		float[] ys = new float[pointerCount];
		
		for (int i = 0; i < pointerCount; i++)
		{
			ids[i] = motionEvent.getPointerId(i);
			xs[i] = motionEvent.getX(i);
			ys[i] = motionEvent.getY(i);
		}

		// ACTION_MASK strips the pointer index bits so multi-touch down and up events match their
		// cases.
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_MOVE:
				handleActionMove(ids, xs, ys);
				break;
			case MotionEvent.ACTION_DOWN:
			{
                final int id = motionEvent.getPointerId(0);
                final float x = xs[0];
                final float y = ys[0];

    			// A first touch hides the soft keyboard and takes focus back from the text field
    			// before the touch is forwarded.
    			iglTextView.s_textView.HideKeyboard();
    			requestFocus();

                handleActionDown(id, x, y); 
                break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// The upper bits of the action hold the index of the pointer that went down; e.g.
				// an action of 0x0105 gives index 1, so that second pointer's id and position are
				// sent rather than the first's.
				final int indexPointerDown = motionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				final int id = motionEvent.getPointerId(indexPointerDown);
				final float x = motionEvent.getX(indexPointerDown);
				final float y = motionEvent.getY(indexPointerDown);

    			iglTextView.s_textView.HideKeyboard();
    			requestFocus();

				handleActionDown(id, x, y);
				break;
			}
			case MotionEvent.ACTION_UP:
			{
                final int id = motionEvent.getPointerId(0);
                final float x = xs[0];
                final float y = ys[0];
				
                handleActionUp(id, x, y);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			{
				// Same index extraction as for pointer down, so only the lifted pointer is
				// reported as ended.
				final int indexPointUp = motionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				final int id = motionEvent.getPointerId(indexPointUp);
				final float x = motionEvent.getX(indexPointUp);
				final float y = motionEvent.getY(indexPointUp);
				
				handleActionUp(id, x, y);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				handleActionCancel(ids, xs, ys);
				break;
		}
		// Always consumes the event so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * Each of these handlers forwards input only while isAppRunning is set, so input arriving
	 * while native code is paused is dropped.
	 */
	public void handleActionDown( final int pID, final float pX, final float pY )
	{
		if ( isAppRunning )
		{
			nativeTouchesBegin( pID, pX, pY );
		}
	}

	public void handleActionUp( final int pID, final float pX, final float pY )
	{
		if ( isAppRunning )
		{
			nativeTouchesEnd( pID, pX, pY );
		}
	}

	public void handleActionCancel( final int[] pIDs, final float[] pXs, final float[] pYs )
	{
		if ( isAppRunning )
		{
			nativeTouchesCancel( pIDs, pXs, pYs );
		}
	}

	public void handleActionMove( final int[] pIDs, final float[] pXs, final float[] pYs )
	{
		if ( isAppRunning )
		{
			nativeTouchesMove( pIDs, pXs, pYs );
		}
	}
	
	public void handleBackButton()
	{
		if ( isAppRunning )
		{
			nativeHandleBack();
		}		
	}
	
	// =================================================================================
	// Members
	// =================================================================================

	private static String TAG               = "NativeGlSurfaceView";
	/**
	 * Pixel size last reported by onSizeChanged or surfaceChanged.
	 */
	private int           screenWidth       ;
	private int           screenHeight      ;
	/**
	 * Display density set by the activity right after construction and sent with nativeSetSurface.
	 */
	private float         screenPPI         ;
	/**
	 * Starts true so no native resume happens until the activity's resume path clears it.
	 */
	private boolean       isPaused          = true;
	private boolean       isSurfaceCreated  = false;
	/**
	 * Set while native code holds a surface, from surfaceChanged until surfaceDestroyed.
	 */
	private boolean       isRendererCreated = false;
	/**
	 * Set between nativeOnResume and nativeOnPause; gates all touch and back forwarding.
	 */
	private boolean       isAppRunning      = false;

	public static iglSplashScreen splashScreen;
	/**
	 * Frame clock shared with the static drawFrame; debugTimer counts nanoseconds toward the next
	 * debugger check.
	 */
	public static long startOfFrameInNanoSeconds;
	public static long lastTickInNanoSeconds    ;
	public static long debugTimer               = 0;
}
