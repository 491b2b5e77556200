/*
 * Runs the conversion flow end to end against a local MarketingServer. start clears two preference
 * files, resets GreeLibHelper's marketing flag, points the shared MarketingController at the
 * server and starts the game. Each test calls initMarketing and then waits until the registered
 * flag flips or a log line appears. Only then does it check the payload the server captured and
 * the per-network keys the controller stored. After each test the server is stopped and the
 * controller is pointed back at a fixed loopback URL.
 */
package com.evrevel.greelib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.evrevel.igljava.GameTestBase;
import com.talveren.marketing.controller.MarketingController;
import com.talveren.marketing.server.MarketingServer;
import com.talveren.marketing.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MarketingTest extends GameTestBase
{
	/**
	 * Three networks: unknownNet carries a number, 7, that comes back as the string "7". The
	 * chartBoost and tapJoy objects carry the ids that later show up in the install and connect
	 * log lines.
	 */
	static final String KEYS = "{\"clientSdkKeys\":{\"unknownNet\":{\"a\":\"b\",\"n\":7},\"chartBoost\":{\"chartboostAppId\":"
			+ "\"cb-id\",\"chartboostAppSignature\":\"cb-sig\"},\"tapJoy\":{\"tapJoyAppId\":\"tj-id\",\"tapJoySecret\":\"tj-secret\"}}}";

	MarketingServer server;

	/** Clean marketing state, a started game and a server at 127.0.0.1. */
	Context start(String keys) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Cleared so that a registered flag or stored network keys left by an earlier test can't
		// change hasRegisterConversionTracking or the key maps.
		context.getSharedPreferences("GREE_PREFERENCES", Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences("MarketingControlleradNetworkStore", Context.MODE_PRIVATE).edit().clear().commit();
		GreeLibHelper.marketingInitialized = false;
		// The server accepts only the secret s3cret; initMarketing with any other secret gets a
		// 403, as wrongSecretAndStoredKeyRules shows.
		server = new MarketingServer("s3cret", keys);
		// start returns the server's URL. A non-empty URL is used as is, as the createUri checks
		// further down show.
		MarketingController.getMarketingInstance().setServerUrl("", server.start());
		startGame();
		return context;
	}

	static boolean logged(String tag, String msg)
	{
		// Idles the main looper before searching, so that lines from posted calls are included.
		return BridgesTest.logsAfterIdle(tag).contains(msg);
	}

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
		// The controller is a shared singleton, so its URL is reset here; without this, later
		// tests would post to a stopped server.
		MarketingController.getMarketingInstance().setServerUrl("", "http://127.0.0.1:9/marketing");
	}

	@Test
	public void conversionTracking() throws Exception
	{
		final Context context = start(KEYS);
		// After the preferences are cleared, the conversion is still pending.
		assertTrue(Utils.hasRegisterConversionTracking(context));
		GreeLibHelper.initMarketing("dev-1", "player-1", "pub-1", "s3cret");
		// The POST runs on an AsyncTask, so the test waits both for the flag written in
		// onPostExecute and for the install that the stored chartBoost keys trigger.
		await(() -> !Utils.hasRegisterConversionTracking(context) && logged("ChartBoost", "install appId=cb-id signature=cb-sig"));
		JSONObject payload = new JSONObject(server.lastPayload());
		assertEquals("pub-1", payload.getString("game_public_key"));
		assertEquals("player-1", payload.getString("player_id"));
		assertEquals("dev-1", payload.getString("gree_device_id"));
		// No referrer broadcast was sent, so the payload has no referrer key at all.
		assertFalse(payload.has("referrer"));
		Map<String, String> chartBoost = new HashMap<String, String>();
		chartBoost.put("chartboostAppId", "cb-id");
		chartBoost.put("chartboostAppSignature", "cb-sig");
		// A network's keys come back as a string-to-string map of its JSON object.
		assertEquals(chartBoost, MarketingController.getsKeysForAdNetwork(context, "chartBoost"));
		Map<String, Map<String, String>> all = MarketingController.getAllKeysFromAdNetworks(context);
		assertEquals(new HashSet<String>(Arrays.asList("chartBoost", "tapJoy", "unknownNet")), all.keySet());
		assertEquals("tj-secret", all.get("tapJoy").get("tapJoySecret"));
		assertEquals("b", all.get("unknownNet").get("a"));
		// The number 7 is stored and read back as text.
		assertEquals("7", all.get("unknownNet").get("n"));
		assertTrue(logged("TapjoyConnect", "connect appId=tj-id secretKey=tj-secret"));
	}

	@Test
	public void wrongSecretAndStoredKeyRules() throws Exception
	{
		final Context context = start("{\"clientSdkKeys\":{\"refusedNet\":{\"a\":\"b\"}}}");
		GreeLibHelper.initMarketing("dev-2", "player-2", "pub-2", "wrong");
		// A 403 makes doInBackground return null, so the flag stays unset and no keys are stored.
		// The server has still recorded the payload it refused.
		await(() -> BridgesTest.logsAfterIdle("HttpRequestHandler").toString().contains("answered 403"));
		assertNotNull(server.lastPayload());
		assertTrue(MarketingController.getAllKeysFromAdNetworks(context).isEmpty());
		assertTrue(Utils.hasRegisterConversionTracking(context));

		// As the reads below show, entries are split on '#' and key from value on ','. Spaces are
		// trimmed, b,2,3 keeps only its first value 2, and the trailing '#' adds nothing.
		context.getSharedPreferences("MarketingControlleradNetworkStore", Context.MODE_PRIVATE).edit()
				.putString("net", "a, 1#b,2,3#").commit();
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("a", "1");
		keys.put("b", "2");
		assertEquals(keys, MarketingController.getsKeysForAdNetwork(context, "net"));
		// A network with nothing stored gives an empty map, not null.
		assertTrue(MarketingController.getsKeysForAdNetwork(context, "none").isEmpty());

		MarketingController controller = MarketingController.getMarketingInstance();
		controller.setServerUrl("development", "http://127.0.0.1:1/x");
		// A non-empty URL wins. An empty or null one falls back to the built-in address: http for
		// development, https for production and for any other name, staging included.
		assertEquals("http://127.0.0.1:1/x", controller.createUri());
		controller.setServerUrl("development", "");
		assertEquals("http://marketing-api.example/index.php/leviathan/marketing", controller.createUri());
		controller.setServerUrl("production", null);
		assertEquals("https://marketing-api.example/index.php/leviathan/marketing", controller.createUri());
		controller.setServerUrl("staging", "");
		assertEquals("https://marketing-api.example/index.php/leviathan/marketing", controller.createUri());
	}

	@Test
	public void installReferrer() throws Exception
	{
		// Inserts serviceToggle false at the start of both the chartBoost and the tapJoy key
		// objects.
		final Context context = start(KEYS.replace("{\"chartboostAppId", "{\"serviceToggle\":false,\"chartboostAppId")
				.replace("{\"tapJoyAppId", "{\"serviceToggle\":false,\"tapJoyAppId"));
		// Once the looper has been idled, the referrer receiver has both logged the referrer and
		// saved it, before initMarketing runs.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		assertTrue(logged("AdXConnect", "referrer utm_source=test"));
		assertEquals("utm_source=test", Utils.getReferrer(context));
		GreeLibHelper.initMarketing("dev-3", "player-3", "pub-3", "s3cret");
		await(() -> !Utils.hasRegisterConversionTracking(context));
		// The saved referrer is now part of the payload.
		assertTrue(server.lastPayload().contains("\"referrer\":\"utm_source=test\""));
		// With both toggles off, neither network is contacted.
		assertFalse(logs("ChartBoost").contains("appId cb-id"));
		assertTrue(logs("TapjoyConnect").isEmpty());
	}
}
