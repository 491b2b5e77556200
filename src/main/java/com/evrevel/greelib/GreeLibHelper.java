/*
 * Bridge whose static methods take plain strings and mostly post their work to the UI thread of
 * iglActivity.m_activity, where they call AnalyticsManager, GreeAnalytics or MarketingController.
 * In the usual order, initAnalytics initializes the SDK and sets the player id, then startSession,
 * restartSession and endSession drive the session, with event, addToSession and addToCommon adding
 * data in between. Posted work from one calling thread runs in the order it was issued, but the
 * methods return before it has run. JSON arguments are flattened by HashMapFromJSONString into
 * maps of string values.
 */
package com.evrevel.greelib;

import android.util.Log;

import com.talveren.analytics.GreeAnalytics;
import com.talveren.analytics.GreeAnalyticsException;
import com.talveren.marketing.controller.MarketingController;
import com.evrevel.igljava.iglActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.gree.core.uuid.UuidGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class GreeLibHelper
{
    private static final String TAG = "GreeLibHelper";
    /**
     * Guards initMarketing so that only the first posted run sets the ids and tracks conversions;
     * it is read and written only inside posted runs.
     */
    static boolean marketingInitialized = false;

    static public void initMarketing(final String deviceID, final String playerID, final String publicKey, final String privateKey)
    {
        Runnable run = new Runnable()
        {

            public void run()
            {
                if(!marketingInitialized)
                {
                    Log.d("GreeLibHelper", "PLAYER_ID: " + playerID);
                    MarketingController.setPlayerId(playerID);
                    Log.d("GreeLibHelper", "DEVICE_ID: " + deviceID);
                    MarketingController.setDeviceId(deviceID);
                    try
                    {
                        MarketingController.conversionTrackAllNetworks(iglActivity.m_activity.getApplicationContext(), iglActivity.m_activity, publicKey, privateKey);
                    }
                    catch(UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    catch(JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Set after the tracking call even when that call threw a caught exception, so
                    // later initMarketing calls do nothing.
                    marketingInitialized = true;
                }
            }

        };
        iglActivity.m_activity.runOnUiThread(run);
    }
    
    public static void initAnalytics(final String playerID, final String encryptionKey, final String apiKey, final String sandboxKey, final String gameSecretKey, final String environmentType, final String configName, final String tag)
    {
        try
        {
            // Only an exception from posting itself reaches the catch below; anything thrown
            // inside run happens later on the UI thread and is not caught here.
            iglActivity.m_activity.runOnUiThread(new Runnable()
            {

                public void run()
                {
                    Log.d("GreeLibHelper", "Starting Gree Analytics");
                    AnalyticsManager.initializeSDK(encryptionKey, apiKey, sandboxKey, gameSecretKey, environmentType, configName, tag);
                    AnalyticsManager.setPlayerId(playerID);
                }

            }
            );
        }
        catch(Exception e)
        {
            Log.d("GreeLibHelper", "Gree Analytics Fail");
            e.printStackTrace();
        }
    }
    
    
   public static void startSession(final String sessionID)
   {
       iglActivity.m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d("GreeLibHelper", "Starting Session");
                AnalyticsManager.startSession(iglActivity.m_activity, sessionID);
            }

        }
        );
    }
   
   public static void restartSession()
  {
      iglActivity.m_activity.runOnUiThread(new Runnable()
       {
           public void run()
           {
               Log.d("GreeLibHelper", "Restarting Session");
               AnalyticsManager.restartSession(iglActivity.m_activity);
           }

       }
       );
   }
    
    public static void endSession()
    {
        iglActivity.m_activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                Log.d("GreeLibHelper", "Ending Session");
                AnalyticsManager.endSession(iglActivity.m_activity);
            }

        }
        );
    }

    public static boolean sessionStarted()
    {
    	// Read without posting, so a startSession issued just before may not be reflected yet.
    	return AnalyticsManager.hasStarted;
    }
    
    public static void addToSession(final String jsonMap){
    	iglActivity.m_activity.runOnUiThread(new Runnable() {

			public void run() {
				try {
					// Invalid JSON yields an empty map rather than an exception, so the SDK is
					// still called, with no entries.
					GreeAnalytics.addToSessionInfo(HashMapFromJSONString(jsonMap));
				} catch (GreeAnalyticsException e) {
					e.printStackTrace();
				}
			}
    	});
    }

    public static void addToCommon(final String jsonMap){
    	iglActivity.m_activity.runOnUiThread(new Runnable(){
			public void run() {
				GreeAnalytics.addToCommonInfo(iglActivity.m_activity, HashMapFromJSONString(jsonMap));
			} 		
    	});
    }
    
    private static Map<String, Object> HashMapFromJSONString(String json) {
		Map<String, Object> hashMap = new HashMap<String, Object>();
		JSONObject  jsonObject;
		try
		{
		  jsonObject  =  new JSONObject(json) ;
		  Iterator<?> keysItr = jsonObject.keys();
		  while(keysItr.hasNext()) {
		    String key = (String) keysItr.next();
		    // getString turns every value into a string. For example, {"level":5,"vip":true}
		    // becomes level -> "5" and vip -> "true", and a nested object arrives as its JSON
		    // text.
		    String value = jsonObject.getString(key);
		    hashMap.put(key, value);
		  }
		}
		catch(JSONException e)
		{
		  // An error partway through keeps the entries already read; a failure on the opening
		  // parse returns an empty map.
		  e.printStackTrace();
		}
		return hashMap;
    }
    
    public static void enableDataSend(final boolean flag){
        iglActivity.m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d("GreeLibHelper", "Enabling Data Send");
                AnalyticsManager.setSendEnabled(flag);
            }

        }
        );
    }
    
    public static void setPlayerId(final String playerId)
    {
        iglActivity.m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d("GreeLibHelper", "Setting Player ID");
                AnalyticsManager.setPlayerId(playerId);
            }

        }
        );
    }
    
    public static void event(final String name, final String params)
    {
    	iglActivity.m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Unlike AnalyticsManager.sendEvent, params go to the SDK exactly as given,
                    // without parsing, and the event counter is not incremented.
                    GreeAnalytics.analyticsEvent(iglActivity.m_activity, name, params);
                    Log.d("GreeLibHelper", "name: " + name + " params: " + params);
                }
                catch(GreeAnalyticsException e)
                {
                    e.printStackTrace();
                }
            }

        }
        );
    }
    
    public static String getGreeUUID()
    {
    	// Runs on the calling thread and returns the identifier straight from UuidGenerator.
    	return UuidGenerator.getUuid(iglActivity.m_activity);
    }
}
