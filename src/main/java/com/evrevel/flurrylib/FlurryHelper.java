/*
 * Wraps FlurryAgent and FlurryAds calls in static methods, each posting its call as a Runnable to
 * the UI thread of the shared iglActivity.m_activity. The only shared state is the initialized
 * flag: FlurryStartSession sets it, and FlurryEndSession ends a session only once it is set. For
 * ads, fetchFlurry requests a fullscreen ad for a placement, isFlurryReady asks whether one is
 * available, and showFlurry displays one. Every method reads iglActivity.m_activity, so that field
 * must be set before any call.
 */
package com.evrevel.flurrylib;

import android.widget.FrameLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.evrevel.igljava.iglActivity;

import java.util.Map;
import java.util.TreeMap;

public class FlurryHelper 
{
	private final static String TAG = FlurryHelper.class.getSimpleName();
	private static boolean initialized = false;

	public static iglActivity getMainActivity()
	{
		return iglActivity.m_activity;
	}

	static public void FlurryStartSession(final String flurryKey) 
	{
		// Set on the calling thread before the start is posted, so an end request issued
		// afterwards from the same thread is queued behind the start on the UI thread.
		initialized = true;

		// Start session
		
		final Runnable  run = new Runnable() {

			public void run() {
				FlurryAgent.onStartSession(FlurryHelper.getMainActivity(), flurryKey); 
			}
		};
		iglActivity.m_activity.runOnUiThread(run);
	}

	static public void FlurryEndSession(final String flurryKey) 
	{
		if (initialized)
		{
			final Runnable run = new Runnable() {

				public void run() {
					FlurryAgent.onEndSession(FlurryHelper.getMainActivity()); 
				}
			};

			iglActivity.m_activity.runOnUiThread(run);
		}
	}

	static public void FlurryInitializeAds()
	{
		final Runnable run = new Runnable() {

			public void run() {
				FlurryAds.initializeAds(FlurryHelper.getMainActivity());
			}
		};

		iglActivity.m_activity.runOnUiThread(run);		
	}

	static public void showFlurry(final String placement)
	{

		final Runnable run = new Runnable() {

			public void run() {
				// A new FrameLayout is built on each call and is not attached to any view here; it
				// is only handed to displayAd as the container.
				final FrameLayout adSpace = new FrameLayout(FlurryHelper.getMainActivity());
				FlurryAds.displayAd(FlurryHelper.getMainActivity(), placement, adSpace);
			}
		};

		iglActivity.m_activity.runOnUiThread(run);		
	}

	public static void setFlurryUserId(final String id){
		final Runnable run = new Runnable(){
			public void run() {
				FlurryAgent.setUserId(id);
			}
		};
		iglActivity.m_activity.runOnUiThread(run);
	}

	public static void setFlurryCookie(final String id, final String lang){
		final Runnable run = new Runnable(){
			public void run() {
				final Map<String, String> cookies = new TreeMap<String, String>();
				cookies.put("user_id", id);
				//Use cookies based targeting
				FlurryAds.setUserCookies(cookies);
			}
		};
		iglActivity.m_activity.runOnUiThread(run);
	}

	public static void fetchFlurry(final String placement)
	{
		final Runnable run = new Runnable() {
			public void run() {
				final FrameLayout adSpace = new FrameLayout(FlurryHelper.getMainActivity());
				FlurryAds.fetchAd(FlurryHelper.getMainActivity(), placement, adSpace, FlurryAdSize.FULLSCREEN);
			}
		};
		iglActivity.m_activity.runOnUiThread(run);
	}

	static boolean bFlurryReady = false;
	static public boolean isFlurryReady(String placement)
	{
		// Runs on the calling thread rather than through runOnUiThread, and stores the result in
		// bFlurryReady as well as returning it.
		bFlurryReady = FlurryAds.isAdAvailable(getMainActivity(), placement, FlurryAdSize.FULLSCREEN, 1000L);
		return bFlurryReady;
	}
}
