/**
 * Stand-in for HockeyApp's native crash manager; HockeyApp's server can't be had here, so it logs
 * each native crash dump's name and deletes the dump instead of uploading it.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class NativeCrashManager {
    private static final String TAG = "NativeCrashManager";

    /** Whether there were any ".dmp" files in Constants.FILES_PATH; false if that is unset. */
    public static boolean handleDumpFiles(Activity activity, String identifier) {
        Log.i(TAG, "handleDumpFiles " + identifier);
        if (Constants.FILES_PATH == null) {
            return false;
        }
        File[] files = new File(Constants.FILES_PATH).listFiles();
        if (files == null) {
            return false;
        }
        boolean found = false;
        for (File file : files) {
            if (file.getName().endsWith(".dmp")) {
                Log.i(TAG, "dump " + file.getName());
                file.delete();
                found = true;
            }
        }
        return found;
    }
}
