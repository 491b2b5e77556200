/**
 * Stand-in for the GREE analytics client, whose server can't be had here: it keeps the session
 * state, refuses calls that come out of order, and logs what it would send.
 */
package com.talveren.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class GreeAnalytics {
    private static final String TAG = "GreeAnalytics";

    private static boolean initialized;
    private static String sessionId;
    private static String lastSessionId;
    private static final Map<String, Object> sessionInfo = new TreeMap<String, Object>();
    private static final Map<String, Object> commonInfo = new TreeMap<String, Object>();
    private static String playerId;
    private static boolean sendEnabled;
    private static int maximumRetries;
    private static int retryInterval;

    public static synchronized void setMaximumRetries(int retries) {
        maximumRetries = retries;
        Log.i(TAG, "maximumRetries " + retries);
    }

    public static synchronized void setRetryInterval(int interval) {
        retryInterval = interval;
        Log.i(TAG, "retryInterval " + interval);
    }

    public static synchronized void initialize(Context context, String encryptionKey, String apiKey,
            String sandboxKey, String gameSecretKey, String environmentType, String configName,
            String tag) throws GreeAnalyticsException {
        initialized = true;
        Log.i(TAG, "initialize env=" + environmentType + " config=" + configName + " tag=" + tag);
    }

    /** Opens a session; the session info starts empty. */
    public static synchronized void startAnalyticsSession(Activity activity, String id)
            throws GreeAnalyticsException {
        if (!initialized) {
            throw new GreeAnalyticsException("session start before initialize");
        }
        sessionId = id;
        lastSessionId = id;
        sessionInfo.clear();
        Log.i(TAG, "startSession " + id);
    }

    /** Reopens the last session. */
    public static synchronized void reStartAnalyticsSession(Activity activity)
            throws GreeAnalyticsException {
        if (!initialized) {
            throw new GreeAnalyticsException("session restart before initialize");
        }
        if (lastSessionId == null) {
            throw new GreeAnalyticsException("no session to restart");
        }
        sessionId = lastSessionId;
        Log.i(TAG, "restartSession " + sessionId);
    }

    public static synchronized void endAnalyticsSession(Activity activity)
            throws GreeAnalyticsException {
        requireSession("end");
        Log.i(TAG, "endSession " + sessionId);
        sessionId = null;
    }

    public static synchronized void analyticsEvent(Activity activity, String name, String jsonParams)
            throws GreeAnalyticsException {
        requireSession("event " + name);
        if (sendEnabled) {
            Log.i(TAG, "send event " + name + " " + jsonParams + " player=" + playerId);
        } else {
            Log.i(TAG, "event " + name + " held, sending off");
        }
    }

    public static synchronized void addToSessionInfo(Map<String, Object> info)
            throws GreeAnalyticsException {
        requireSession("sessionInfo");
        sessionInfo.putAll(info);
        Log.i(TAG, "sessionInfo " + sessionInfo);
    }

    public static synchronized void addToCommonInfo(Activity activity, Map<String, Object> info) {
        commonInfo.putAll(info);
        Log.i(TAG, "commonInfo " + commonInfo);
    }

    public static synchronized void setPlayerId(Activity activity, String id) {
        playerId = id;
        Log.i(TAG, "playerId " + id);
    }

    public static synchronized void setSendEnabled(boolean enabled) {
        sendEnabled = enabled;
        Log.i(TAG, "sendEnabled " + enabled);
    }

    private static void requireSession(String what) throws GreeAnalyticsException {
        if (sessionId == null) {
            throw new GreeAnalyticsException(what + " with no open session");
        }
    }
}
