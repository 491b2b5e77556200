/**
 * Stand-in for the OpenUDID library, which can't be had here: it keeps one random id in the
 * app's preferences.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class OpenUDID_manager {
    private static final String TAG = "OpenUDID_manager";
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static volatile String openUDID;

    /** Takes the kept id, or makes and keeps a new one. */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        openUDID = id;
        Log.i(TAG, "sync " + id);
    }

    /** The id, or null before sync. */
    public static String getOpenUDID() {
        return openUDID;
    }
}
