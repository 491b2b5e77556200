/*
 * Checks GameActivity end to end under Robolectric: the view stack it builds, the paths and
 * lifecycle events it hands the engine, touch routing, the splash screen, the loading indicator,
 * crash reporting and install publishing. The local calls() helper clears the log after each read,
 * so every assertion covers only what happened since the previous read. Surface events are played
 * by hand through the view's fake holder, and only a landscape size is passed on to the engine.
 * Some tests destroy the activity themselves, and the shared teardown detects this and skips it.
 */
package com.evrevel.igljava;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrevel.game.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class GameActivityTest extends GameTestBase
{
	/** Engine calls since the last call, without the loading indicator's nativeIsLagging polls. */
	private static List<String> calls()
	{
		// Leaves out the nativeIsLagging polls, which the loading indicator's timer makes at any
		// moment, so exact-list assertions stay stable.
		List<String> calls = new ArrayList<String>();
		for (String call : engine())
		{
			if (!call.equals("nativeIsLagging()"))
			{
				calls.add(call);
			}
		}
		// Clearing after the read makes each call return only what arrived since the previous one.
		ShadowLog.clear();
		return calls;
	}

	/** Pointer i has id i at (xy[2i], xy[2i+1]). */
	private void touch(int action, float... xy)
	{
		// The coordinates come two per pointer, so (10, 20, 30, 40) gives two pointers with ids 0
		// and 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Feeds the event straight to the GL view's touch handler. The trailing arguments are meta
		// state, button state, x and y precision, device, edge flags, source and flags.
		glView().onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void reactivate()
	{
		// Pause, focus loss, resume and focus gain: the sequence that brings the splash screen
		// back.
		controller.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
	}

	private View splashView()
	{
		return NativeGlSurfaceView.splashScreen.m_view;
	}

	@Test
	public void startBuildsViewsAndHandsEnginePaths()
	{
		startGame();
		ViewGroup frame = ((iglActivity) activity).m_framelayout;
		assertSame(frame, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(6, frame.getChildCount());
		// Child order sets drawing order. The keyboard layout sits behind the GL view, and the
		// edit layout, browser, loading indicator and splash stack above it, with the splash on
		// top.
		assertSame(iglTextView.s_textView.m_keyboardLayout, frame.getChildAt(0));
		assertSame(glView(), frame.getChildAt(1));
		assertSame(iglTextView.s_textView.m_editTextLayout, frame.getChildAt(2));
		assertNotNull(frame.getChildAt(3).findViewById(R.id.browser_webview));
		assertSame(activity.m_Loading.loadingLayout, frame.getChildAt(4));
		assertSame(splashView(), frame.getChildAt(5));

		ApplicationInfo info = activity.getApplicationInfo();
		List<String> calls = engine();
		// Every storage path is handed to the engine as soon as the activity starts.
		assertTrue(calls.containsAll(asList("nativeSetApkPath(" + info.sourceDir + ")",
				"nativeSetInternalAssetPath(" + activity.getDir("assets", 0) + ")",
				"nativeSetInternalDocPath(" + activity.getFilesDir() + ")",
				"nativeSetInternalLibPath(" + activity.getDir("lib", 0) + ")",
				"nativeSetInternalCachePath(" + activity.getDir("cache", 0) + ")")));

		// Start also gives the billing manager the activity, binds its service connection, and
		// adds the m_facebook fragment under its tag.
		assertSame(activity, iglIAPManager.s_activity);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(iglIAPManager.s_ServiceConn));
		assertSame(iglActivity.m_facebook, activity.getSupportFragmentManager().findFragmentByTag("facebookFragment"));
		assertTrue(iglActivity.m_facebook.isAdded());
	}

	@Test
	public void lifecycleReachesEngine() throws InterruptedException
	{
		List<String> none = Collections.emptyList();
		startGame();
		List<String> start = calls();
		assertTrue(start.contains("nativeOnStart()"));
		// Resume does not reach the engine at start, because no surface exists yet.
		assertFalse(start.contains("nativeOnResume()"));

		SurfaceHolder holder = shadowOf(glView()).getFakeSurfaceHolder();
		// A portrait size is not passed on at all.
		surface(720, 1280);
		assertEquals(none, calls());
		// The first landscape size sends the surface, followed by the resume held back since
		// start.
		glView().surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		assertEquals(asList("nativeSetSurface(1280, 720, 160.0)", "nativeOnResume()"), calls());
		// Later size changes on the same surface are ignored.
		glView().surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
		assertEquals(none, calls());

		controller.windowFocusChanged(false);
		assertEquals(asList("nativeOnWindowFocusChanged(false)"), calls());
		controller.windowFocusChanged(true);
		assertEquals(asList("nativeOnWindowFocusChanged(true)"), calls());

		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		// In portrait the frame is swapped for a plain View, so the game views leave the screen
		// until landscape returns.
		controller.configurationChange(config);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertEquals(View.class, content.getChildAt(0).getClass());
		glView().surfaceDestroyed(holder);
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		assertSame(((iglActivity) activity).m_framelayout, content.getChildAt(0));
		surface(1280, 720);
		// A recreated surface sends the destroy and the new size but no second resume, because the
		// activity never paused.
		assertEquals(asList("nativeOnSurfaceDestroy()", "nativeSetSurface(1280, 720, 160.0)"), calls());
		final long newSurface = System.nanoTime();
		// Waits for the render thread to start a frame after this moment, which shows drawing
		// restarted on the new surface.
		await(() -> NativeGlSurfaceView.startOfFrameInNanoSeconds > newSurface);

		// Each later step sends exactly one call, in lifecycle order.
		controller.pause();
		assertEquals(asList("nativeOnPause()"), calls());
		glView().surfaceDestroyed(holder);
		assertEquals(asList("nativeOnSurfaceDestroy()"), calls());
		controller.stop();
		assertEquals(asList("nativeOnStop()"), calls());
		controller.destroy();
		assertEquals(asList("nativeOnDestroy()"), calls());
	}

	@Test
	public void touchesReachEngineOnlyWhileRunning()
	{
		startGame();
		calls();
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_UP, 10, 20);
		// Touches before any surface exists are dropped.
		assertEquals(Collections.emptyList(), calls());
		surface(1280, 720);
		calls();

		iglTextView.ShowTextView("", 0, 0, false, ".*", 0, 0, 100, 40, true, true, "", 12, 0);
		// Showing the multi-line field gives it focus; the first touch on the GL view takes focus
		// back.
		assertTrue(iglTextView.s_textView.m_editText.hasFocus());
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		assertTrue(glView().hasFocus());
		// The pointer index in the action's upper bits, 1 here, picks which pointer begins or
		// ends. A move or a cancel reports every pointer as arrays of ids and coordinates.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40);
		touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41);
		touch(MotionEvent.ACTION_UP, 11, 21);
		touch(MotionEvent.ACTION_CANCEL, 12, 22);
		assertEquals(asList("nativeTouchesBegin(0, 10.0, 20.0)", "nativeTouchesBegin(1, 30.0, 40.0)",
				"nativeTouchesMove([0, 1], [11.0, 31.0], [21.0, 41.0])", "nativeTouchesEnd(1, 31.0, 41.0)",
				"nativeTouchesEnd(0, 11.0, 21.0)", "nativeTouchesCancel([0], [12.0], [22.0])"), calls());

		controller.pause();
		calls();
		// Once the activity is paused, touches are dropped again.
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		assertEquals(Collections.emptyList(), calls());
	}

	@Test
	public void backIgnoredWhileSplashShows() throws InterruptedException
	{
		startGame();
		surface(1280, 720);
		// While the splash shows, back presses never reach the engine.
		activity.onBackPressed();
		assertFalse(calls().contains("nativeHandleBack()"));
		waitForSplashGone();
		activity.onBackPressed();
		assertTrue(calls().contains("nativeHandleBack()"));
	}

	@Test
	public void splashFadesAfterFirstFrame() throws InterruptedException
	{
		startGame();
		// Without a drawn frame, the splash stays however long the looper runs.
		idle(500);
		assertTrue(NativeGlSurfaceView.splashScreen.isVisible());
		// The first drawFrame returns false and the second true. After the fade the splash is
		// INVISIBLE with its alpha back at 1, ready for its next showing.
		assertFalse(NativeGlSurfaceView.drawFrame());
		assertTrue(NativeGlSurfaceView.drawFrame());
		waitForSplashGone();
		assertFalse(NativeGlSurfaceView.splashScreen.isVisible());
		assertEquals(View.INVISIBLE, splashView().getVisibility());
		assertEquals(1f, splashView().getAlpha(), 0);
	}

	@Test
	public void splashTapSkipsAndReactivationShowsItOnce()
	{
		startGame();
		// A tap hides the splash at once, with no fade, and the next frame draws normally.
		splashView().performClick();
		assertFalse(NativeGlSurfaceView.splashScreen.isVisible());
		assertEquals(View.INVISIBLE, splashView().getVisibility());
		assertTrue(NativeGlSurfaceView.drawFrame());

		reactivate();
		assertTrue(NativeGlSurfaceView.splashScreen.isVisible());
		assertEquals(View.VISIBLE, splashView().getVisibility());
		// A splash brought back by reactivation goes away on the very next frame instead of
		// waiting through the first-frame delay.
		assertTrue(NativeGlSurfaceView.drawFrame());
		assertFalse(NativeGlSurfaceView.splashScreen.isVisible());
		assertEquals(View.INVISIBLE, splashView().getVisibility());

		// Setting the flag suppresses the splash for one reactivation, which also clears it, so
		// the reactivation after that shows the splash again.
		activity.m_blockSplashScreen = true;
		reactivate();
		assertFalse(NativeGlSurfaceView.splashScreen.isVisible());
		assertFalse(activity.m_blockSplashScreen);
		reactivate();
		assertTrue(NativeGlSurfaceView.splashScreen.isVisible());
	}

	@Test
	public void loadingShowsWhileCountPositive()
	{
		startGame();
		ImageView image = activity.m_Loading.loadingImage;
		// Two shows and one hide leave the count at 1, so after the 130 ms tick the image is fully
		// opaque.
		iglLoading.showLoading();
		iglLoading.showLoading();
		iglLoading.hideLoading();
		idle(130);
		assertEquals(1f, image.getAlpha(), 0);
		// With the count at 0 the image fades out, and the tick polls the engine through
		// nativeIsLagging.
		iglLoading.hideLoading();
		ShadowLog.clear();
		idle(130);
		assertEquals(0f, image.getAlpha(), 0);
		assertTrue(engine().contains("nativeIsLagging()"));
		// A hide at zero takes the count to -1, so this show brings it only to 0 and the image
		// stays hidden. The next hide gives -1 again, and two shows are needed to reach 1.
		iglLoading.hideLoading();
		iglLoading.showLoading();
		idle(130);
		assertEquals(0f, image.getAlpha(), 0);
		iglLoading.hideLoading();
		idle(130);
		assertEquals(0f, image.getAlpha(), 0);
		iglLoading.showLoading();
		iglLoading.showLoading();
		idle(130);
		assertEquals(1f, image.getAlpha(), 0);		controller.pause().stop().destroy();
		// The activity was destroyed on the line above, so these hides no longer reach the
		// indicator and the image keeps alpha 1.
		iglLoading.hideLoading();
		iglLoading.hideLoading();
		idle(130);
		assertEquals(1f, image.getAlpha(), 0);
	}

	@Test
	public void crashReportingJavaAndNative() throws Exception
	{
		// The process-wide handler is saved, cleared so that startGame's installation of one can
		// be seen, and restored in finally.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		try
		{
			Thread.setDefaultUncaughtExceptionHandler(null);
			startGame();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
			List<String> calls = calls();
			// Start points native crash capture at the crash library's files directory; with no
			// dump there, no crash is reported.
			assertTrue(calls.contains("nativeSetUpBreakpad(" + Constants.FILES_PATH + ")"));
			assertFalse(calls.contains("nativeSetDidCrash()"));
			controller.pause().stop().destroy();

			// A dump file left in that directory is found on the next start, logged, deleted and
			// reported to the engine as a crash.
			File dump = new File(Constants.FILES_PATH, "x.dmp");
			assertTrue(dump.createNewFile());
			startGame();
			assertFalse(dump.exists());
			assertTrue(logs("NativeCrashManager").contains("dump x.dmp"));
			assertTrue(engine().contains("nativeSetDidCrash()"));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(original);
			// Deletes the .stacktrace files in that directory, so none carry over into other
			// tests.
			File[] files = new File(Constants.FILES_PATH).listFiles();
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (files[i].getName().endsWith(".stacktrace"))
				{
					files[i].delete();
				}
			}
		}
	}

	@Test
	public void facebookInstallPublishedOnResume()
	{
		startGame();
		ShadowLog.clear();
		// Every resume publishes the install under the configured app id.
		controller.pause().resume();
		assertEquals(asList("publishInstall appId=000000000000000"), logs("Settings"));
	}
}
