/** Stand-in for Facebook's SDK settings; Facebook's service can't be had here, so it only logs. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
    private static final String TAG = "Settings";

    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i(TAG, "publishInstall appId=" + applicationId);
    }
}
