package com.evrevel.igljava;

import org.junit.Test;

/** The start under Robolectric: `mvn -q test -Dtest=StartGame` prints what the engine received. */
public class StartGame extends GameTestBase
{
	@Test
	public void run() throws InterruptedException
	{
		startGame();
		surface(1280, 720);
		waitForSplashGone();
		System.out.println("splash visible: " + NativeGlSurfaceView.splashScreen.isVisible());
		// The loading indicator asks nativeIsLagging every 125 ms: repeats are counted, not printed.
		String last = null;
		int repeats = 0;
		for (String call : engine())
		{
			if (call.equals(last))
			{
				repeats++;
				continue;
			}
			if (repeats > 0)
			{
				System.out.println("engine:   ... " + repeats + " more");
			}
			System.out.println("engine: " + call);
			last = call;
			repeats = 0;
		}
		if (repeats > 0)
		{
			System.out.println("engine:   ... " + repeats + " more");
		}
	}
}
