package com.evrevel.igljava;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.evrevel.game.GameActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts GameActivity as Android would and plays the host's part for its SurfaceView. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	protected ActivityController<GameActivity> controller;
	protected GameActivity activity;

	/** Create, start, resume and window focus. */
	protected GameActivity startGame()
	{
		ShadowLog.clear();
		controller = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		return activity;
	}

	protected NativeGlSurfaceView glView()
	{
		return activity.m_GLSurfaceView;
	}

	/** surfaceCreated, then surfaceChanged with the given size. */
	protected void surface(int width, int height)
	{
		SurfaceHolder holder = shadowOf(glView()).getFakeSurfaceHolder();
		glView().surfaceCreated(holder);
		glView().surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	/** Lets background threads work and the main looper run until done holds, for at most 6 s. */
	protected static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			idle(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the engine draw until the splash screen is gone. */
	protected void waitForSplashGone() throws InterruptedException
	{
		await(() -> !NativeGlSurfaceView.splashScreen.isVisible());
	}

	protected static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** What the code logging under this tag (a stand-in) has been asked so far. */
	protected static List<String> logs(String tag)
	{
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			msgs.add(item.msg);
		}
		return msgs;
	}

	/** What the engine stand-in has received so far. */
	protected static List<String> engine()
	{
		return logs("engine");
	}

	@After
	public void stopGame()
	{
		if (controller != null && !activity.isDestroyed())
		{
			controller.pause().stop().destroy();
		}
	}
}
