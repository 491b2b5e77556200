/** Stand-in for Flurry's analytics agent, which can't be had here: it logs what it is asked. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "startSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "endSession");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "userId " + userId);
    }
}
