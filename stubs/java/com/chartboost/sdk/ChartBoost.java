/** Stand-in for Chartboost's SDK, whose server can't be had here: it logs the install report. */
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public class ChartBoost {
    private static final String TAG = "ChartBoost";
    private static ChartBoost shared;

    private volatile String appId;
    private volatile String appSignature;

    public static synchronized ChartBoost getSharedChartBoost(Context context) {
        if (shared == null) {
            shared = new ChartBoost();
        }
        return shared;
    }

    public void setAppId(String appId) {
        this.appId = appId;
        Log.i(TAG, "appId " + appId);
    }

    public void setAppSignature(String appSignature) {
        this.appSignature = appSignature;
        Log.i(TAG, "appSignature " + appSignature);
    }

    /** The install report; run in the background. */
    public void install() {
        Log.i(TAG, "install appId=" + appId + " signature=" + appSignature);
    }
}
