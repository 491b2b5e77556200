/**
 * Stand-in for Flurry's ads, which can't be had here: a fetched ad space is available until it is
 * displayed. Logs under the Flurry tag.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlurryAds {
    private static final String TAG = FlurryAgent.TAG;

    private static final Set<String> fetched = Collections.synchronizedSet(new HashSet<String>());

    public static void initializeAds(Context context) {
        Log.i(TAG, "initializeAds");
    }

    public static void fetchAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size) {
        // The space is marked available at once, with no network request, unlike Flurry, which
        // fetches the ad asynchronously.
        fetched.add(adSpace);
        Log.i(TAG, "fetchAd " + adSpace + " " + size);
    }

    public static void displayAd(Context context, String adSpace, ViewGroup container) {
        boolean shown = fetched.remove(adSpace);
        Log.i(TAG, "displayAd " + adSpace + " shown=" + shown);
    }

    public static boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout) {
        boolean available = fetched.contains(adSpace);
        Log.i(TAG, "isAdAvailable " + adSpace + " " + size + " timeout=" + timeout + " -> " + available);
        return available;
    }

    public static void setUserCookies(Map<String, String> cookies) {
        Log.i(TAG, "userCookies " + cookies);
    }
}
