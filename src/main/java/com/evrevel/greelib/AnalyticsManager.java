/*
 * Static front end to GreeAnalytics. initializeSDK sets three retries and initializes the SDK with
 * the keys and iglActivity.m_activity; sessions are then started, restarted or ended, and events
 * are sent against an Activity. Each session result goes through setSendEnabled, which keeps the
 * public hasStarted flag in step with the SDK's send switch. hasStarted is therefore true only
 * after a successful start or restart, or after an explicit enable. The player id is cached in
 * mPlayerId under the class lock and forwarded to the SDK. GreeAnalyticsException failures are
 * logged or printed rather than passed to callers.
 */
package com.evrevel.greelib;

import android.app.Activity;
import android.util.Log;

import com.talveren.analytics.GreeAnalytics;
import com.talveren.analytics.GreeAnalyticsException;
import com.evrevel.igljava.iglActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

	private static final String TAG = AnalyticsManager.class.getName();
	
	/**
	 * Incremented only after analyticsEvent returns without throwing.
	 */
	private static int sessionEventsCounter = 1;
	
	public static boolean hasInitialized = false;
	public static boolean hasStarted = false;
	
	public static void initializeSDK(String encryptionKey, String apiKey, String sandboxKey, String gameSecretKey, String environmentType, String configName, String tag)
	{
		GreeAnalytics.setMaximumRetries(3);
		GreeAnalytics.setRetryInterval(10);
		try {
			GreeAnalytics.initialize(
					iglActivity.m_activity, 
					encryptionKey, 
					apiKey,
					sandboxKey, 
					gameSecretKey, 
					""+environmentType,
					configName,
					tag);
		} catch (GreeAnalyticsException e) {
			e.printStackTrace();
		}
		// Set even when initialize threw, so it records that initialization was attempted, not
		// that it succeeded.
		hasInitialized = true;
	}

	public static void startSession(final Activity activity, final String sessionId) {

		try {
			GreeAnalytics.startAnalyticsSession(activity, sessionId);
			AnalyticsManager.setSendEnabled(true);
		} catch (final GreeAnalyticsException e) {

			// A failed start clears hasStarted and turns off the SDK's send switch until a later
			// start, restart or explicit enable.
			AnalyticsManager.setSendEnabled(false);
			Log.e(TAG, "startSession exception error" + e);

			return;
		}
	}

	public static void restartSession(final Activity activity) {

		try {
			GreeAnalytics.reStartAnalyticsSession(activity);
			AnalyticsManager.setSendEnabled(true);
		} catch (final GreeAnalyticsException e) {

			AnalyticsManager.setSendEnabled(false);
			Log.w(TAG, "restartSession exception error", e);

			return;
		}
	}

	public static void endSession(final Activity activity) {

		try {

			GreeAnalytics.endAnalyticsSession(activity);
			// Sending is turned off only when ending succeeds; on an exception the previous send
			// state is kept.
			AnalyticsManager.setSendEnabled(false);
		} catch (final GreeAnalyticsException e) {

			Log.w(TAG, "endSession exception error", e);

			return;
		} 
	}

	public static void sendEvent(final Activity activity, final String eventName, final String additionalParams) {

		// Null when additionalParams is null, is not valid JSON, or is an empty object. For
		// example, "{}" gives null, while {"a":1} gives the compact string {"a":1}.
		final String jsonParameters = getExtraParams(additionalParams);
		
		Log.i(TAG, "Event eventName: " + eventName);
		Log.i(TAG, "Event additionalParams: " + additionalParams);
		Log.i(TAG, "Event jsonParameters: " + jsonParameters);

		try {
			GreeAnalytics.analyticsEvent(activity, eventName, jsonParameters);
			sessionEventsCounter++;

		} catch (final GreeAnalyticsException e) {
			Log.e(TAG, "Failed to send event '" + eventName + "'" + e);

		} finally {
			
		}
	}
	
	private static String getExtraParams(final String additionalParams) {
		String ret = null;
		
		if (null != additionalParams) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(additionalParams);
			} catch (JSONException e) {
				// Assume this is OK in this case.
				jsonObj = new JSONObject();
				Log.w(TAG, "No additionalParams in Analytics");
			}
			
			// Only a non-empty object is serialized; an empty or unparseable input leaves ret
			// null, so the SDK receives no parameter string.
			if (0 < jsonObj.length()) {
				ret = jsonObj.toString();
			}
		}
		
		return ret;
	}
	
	@SuppressWarnings("unused")
	private static void addExtraCommon(final Activity activity, final String additionalParams) {
	}

	public static String mPlayerId = "";

	public static void setPlayerId(final String playerId) {
		// The cached id and the SDK call are updated under the same lock that getPlayerId uses, so
		// a reader never sees the new id before the SDK has been given it.
		synchronized (AnalyticsManager.class) {
			AnalyticsManager.mPlayerId = playerId;
			AnalyticsManager.setPlayerId(iglActivity.m_activity, playerId);
		}
	}
	
	private static void setPlayerId(final Activity activity, final String playerId) {
		GreeAnalytics.setPlayerId(activity, playerId);
	}

	public static String getPlayerId() {
		synchronized (AnalyticsManager.class) {
			return AnalyticsManager.mPlayerId;
		}
	}

	public static void setSendEnabled(boolean enabled) {
		hasStarted = enabled;
		GreeAnalytics.setSendEnabled(enabled);
	}
}
