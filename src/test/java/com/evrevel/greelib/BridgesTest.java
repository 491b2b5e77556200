/*
 * Drives the engine-facing bridge helpers FlurryHelper, GreeLibHelper, AnalyticsManager and
 * TrackingHelper after startGame. It checks the exact sequence of lines each library records under
 * its log tag. Many bridge calls are posted to the main looper, so checks read the log through
 * logsAfterIdle, which drains the looper first. Static init flags are reset through reflection so
 * a test can exercise the uninitialized paths whatever earlier tests left behind.
 */
package com.evrevel.greelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrevel.flurrylib.FlurryHelper;
import com.evrevel.igljava.GameTestBase;
import com.talveren.analytics.GreeAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BridgesTest extends GameTestBase
{
	/** The log, once the calls posted to the main thread have run. */
	static List<String> logsAfterIdle(String tag)
	{
		// Runs every task queued on the main looper, so that posted calls have logged before the
		// inherited logs helper reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return logs(tag);
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception
	{
		// getDeclaredField sees only fields declared on cls itself, and set with a null target
		// works only for a static field.
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void flurry() throws Exception
	{
		startGame();
		// Once the library is uninitialized, ending a session that never started must log nothing,
		// which the empty list checks.
		setStatic(FlurryHelper.class, "initialized", false);
		FlurryHelper.FlurryEndSession("key");
		assertEquals(new ArrayList<String>(), logsAfterIdle("FlurryAgent"));
		FlurryHelper.FlurryStartSession("key");
		FlurryHelper.FlurryEndSession("key");
		FlurryHelper.FlurryInitializeAds();
		FlurryHelper.fetchFlurry("space");
		// The fetch is posted, so the looper is idled before asking whether the ad is ready.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FlurryHelper.isFlurryReady("space"));
		FlurryHelper.showFlurry("space");
		shadowOf(Looper.getMainLooper()).idle();
		// Showing the ad uses it up, so the next availability check logs false.
		assertFalse(FlurryHelper.isFlurryReady("space"));
		FlurryHelper.setFlurryUserId("u1");
		FlurryHelper.setFlurryCookie("u1", "en");
		// setFlurryCookie logs a map holding only user_id=u1; its second argument does not appear
		// in the log.
		assertEquals(Arrays.asList("startSession key", "endSession", "initializeAds", "fetchAd space FULLSCREEN",
				"isAdAvailable space FULLSCREEN timeout=1000 -> true", "displayAd space shown=true",
				"isAdAvailable space FULLSCREEN timeout=1000 -> false", "userId u1", "userCookies {user_id=u1}"),
				logsAfterIdle("FlurryAgent"));
	}

	@Test
	public void analytics()
	{
		startGame();
		// The first argument becomes the player id, as the playerId p1 line shows.
		GreeLibHelper.initAnalytics("p1", "enc", "api", "sandbox", "secret", "dev", "cfg", "tag");
		GreeLibHelper.startSession("s1");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GreeLibHelper.sessionStarted());
		// Session info is flattened one level: n stays as JSON text, giving {a=1, n={"x":2}}.
		GreeLibHelper.addToSession("{\"a\":1,\"n\":{\"x\":2}}");
		GreeLibHelper.addToCommon("{\"c\":\"v\"}");
		GreeLibHelper.event("e1", "{\"k\":\"v\"}");
		GreeLibHelper.endSession();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GreeLibHelper.sessionStarted());
		// Restart reuses the ended id s1 and turns sending back on, which is why sessionStarted is
		// true again at the end.
		GreeLibHelper.restartSession();
		GreeLibHelper.enableDataSend(false);
		// While sending is off, the event is logged as held instead of being sent.
		GreeLibHelper.event("e2", null);
		GreeLibHelper.enableDataSend(true);
		// The new id applies from the next event on: e3 goes out with player=p2.
		GreeLibHelper.setPlayerId("p2");
		GreeLibHelper.event("e3", null);
		assertEquals(Arrays.asList("maximumRetries 3", "retryInterval 10", "initialize env=dev config=cfg tag=tag",
				"playerId p1", "startSession s1", "sendEnabled true", "sessionInfo {a=1, n={\"x\":2}}",
				"commonInfo {c=v}", "send event e1 {\"k\":\"v\"} player=p1", "endSession s1", "sendEnabled false",
				"restartSession s1", "sendEnabled true", "sendEnabled false", "event e2 held, sending off",
				"sendEnabled true", "playerId p2", "send event e3 null player=p2"), logsAfterIdle("GreeAnalytics"));
		assertTrue(GreeLibHelper.sessionStarted());
		String uuid = GreeLibHelper.getGreeUUID();
		// A 36-character run of lower-case hex digits and dashes is the text form of a UUID. The
		// repeat call must return the same value.
		assertTrue(uuid.matches("[0-9a-f-]{36}"));
		assertEquals(uuid, GreeLibHelper.getGreeUUID());
	}

	@Test
	public void analyticsRules() throws Exception
	{
		startGame();
		// Resets the library so that startSession arrives before initAnalytics, while
		// AnalyticsManager.hasStarted is already true.
		setStatic(GreeAnalytics.class, "initialized", false);
		AnalyticsManager.hasStarted = true;
		GreeLibHelper.startSession("early");
		shadowOf(Looper.getMainLooper()).idle();
		// A start that comes before init is refused, and its only effect is to turn sending off.
		assertFalse(GreeLibHelper.sessionStarted());
		assertEquals(Arrays.asList("sendEnabled false"), logsAfterIdle("GreeAnalytics"));

		GreeLibHelper.initAnalytics("p3", "enc", "api", "sandbox", "secret", "dev", "cfg", "tag");
		GreeLibHelper.startSession("s2");
		// Drops the init and start lines, so the list below holds only the calls that follow.
		ShadowLog.clear();
		// Text that is not JSON leaves an empty session info, logged as sessionInfo {}.
		GreeLibHelper.addToSession("not json");
		// A null payload, an unparsable one and an empty object are all sent as null; only a
		// non-empty object is kept, re-serialized without spaces.
		AnalyticsManager.sendEvent(activity, "null", null);
		AnalyticsManager.sendEvent(activity, "bad", "not json");
		AnalyticsManager.sendEvent(activity, "empty", "{}");
		AnalyticsManager.sendEvent(activity, "json", "{ \"a\" : [1, 2] }");
		assertEquals(Arrays.asList("sessionInfo {}", "send event null null player=p3", "send event bad null player=p3",
				"send event empty null player=p3", "send event json {\"a\":[1,2]} player=p3"), logsAfterIdle("GreeAnalytics"));
	}

	@Test
	public void adxTracking()
	{
		startGame();
		// The expected log order puts appOpen upgrade=false ahead of terminate, even though
		// terminate is called first. sendEvent's fourth argument never appears in the log.
		TrackingHelper.setUpgrade(true);
		TrackingHelper.reportAppOpen();
		TrackingHelper.sendEvent("buy", "gold", "USD", "custom");
		TrackingHelper.terminate();
		TrackingHelper.setUpgrade(false);
		assertEquals(Arrays.asList("appOpen upgrade=true", "event buy gold USD", "appOpen upgrade=false", "terminate"),
				logsAfterIdle("AdXConnect"));
	}
}
