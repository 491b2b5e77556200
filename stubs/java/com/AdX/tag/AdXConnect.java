/** Stand-in for AdX's conversion tracking, whose server can't be had here: it logs what it is asked. */
package com.AdX.tag;

import android.content.Context;
import android.util.Log;

public class AdXConnect {
    static final String TAG = "AdXConnect";
    private static AdXConnect shared;

    /** Reports an app open and answers the shared instance. */
    public static synchronized AdXConnect getAdXConnectInstance(Context context, boolean upgrade,
            int loggingLevel) {
        Log.i(TAG, "appOpen upgrade=" + upgrade);
        if (shared == null) {
            shared = new AdXConnect();
        }
        return shared;
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data,
            String currency) {
        Log.i(TAG, "event " + event + " " + data + " " + currency);
    }

    /** Called directly by the game when it terminates. */
    @Override
    public void finalize() {
        Log.i(TAG, "terminate");
    }
}
