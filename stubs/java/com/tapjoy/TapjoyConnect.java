/** Stand-in for Tapjoy's connect service, which can't be had here: it logs the request. */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.i(TAG, "connect appId=" + appId + " secretKey=" + secretKey);
    }
}
