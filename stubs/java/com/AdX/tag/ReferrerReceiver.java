/** Stand-in for AdX's install-referrer receiver: it logs the referrer it is handed. */
package com.AdX.tag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(AdXConnect.TAG, "referrer " + intent.getStringExtra("referrer"));
    }
}
