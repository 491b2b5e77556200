/**
 * Stand-in for GREE's UUID generator, which can't be had here: it makes one random UUID and keeps
 * it in the app's preferences.
 */
package jp.gree.core.uuid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class UuidGenerator {
    private static final String TAG = "UuidGenerator";
    private static final String PREFS_NAME = "gree_uuid";
    private static final String PREF_KEY = "uuid";

    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY, uuid).commit();
        }
        Log.i(TAG, "getUuid " + uuid);
        return uuid;
    }
}
