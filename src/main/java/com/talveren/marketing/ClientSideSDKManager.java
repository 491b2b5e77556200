package com.talveren.marketing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talveren.marketing.util.Logger;
import com.talveren.marketing.util.Utils;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that caches one bridge per Bridges value and runs init plus conversion tracking for
 * every network named in the client SDK keys.
 */
public class ClientSideSDKManager
{
  /** The instance. */
  private static ClientSideSDKManager instance = null;

  /** The Constant TAG. */
  private static final String TAG = ClientSideSDKManager.class.getSimpleName();

  /** The bridges instances. Hashtable of instances of different Client Side SDKs*/
  private Hashtable<Bridges, AbstractAnalyticsBridge> bridgesInstances = new Hashtable<Bridges, AbstractAnalyticsBridge>();

  /**
   * Constructor
   */
  private ClientSideSDKManager()
  {
  }

  /**
   * Get the instance of the singleton
   *
   * @return the instance
   */
  public static ClientSideSDKManager getInstance()
  {
    if(instance == null)
      instance = new ClientSideSDKManager();

    return instance;
  }

  /**
   * Initialize a Bridge component and cache it for future use.
   *
   * @param bridgeEnum the enum represetation of the bridge to init.
   */
  private void initializeBridge(Bridges bridgeEnum)
  {
    // A bridge whose class cannot be loaded yields null and is not cached, so every later
    // getBridge retries the reflective load and again returns null.
    AbstractAnalyticsBridge bridge = bridgeEnum.initInstance();
    if(bridge != null)
      bridgesInstances.put(bridgeEnum, bridge);
  }

  /**
   * Obtain the specific bridge instance
   *
   * @param bridgeEnum the enum represetation of the bridge to init.
   * @return the bridge instance
   */
  public AbstractAnalyticsBridge getBridge(Bridges bridgeEnum)
  {
    if(!bridgesInstances.containsKey(bridgeEnum))
    {
      initializeBridge(bridgeEnum);
    }

    return bridgesInstances.get(bridgeEnum);
  }

  /**
   * Convert all client side SDK networks.
   *
   * @param context the context
   * @param activity the activity
   * @param clientSdkKeys the keys to use for client side SDKs
   */
  public void conversionTrackAllNetworks(Context context, Activity activity, JSONObject clientSdkKeys) throws JSONException
  {
    Iterator<?> itr = clientSdkKeys.keys();

    while(itr.hasNext())
    {
      String bridgeToUse = (String) itr.next();
      try
      {
        // Names match enum constants case-insensitively, e.g. "chartBoost" becomes CHARTBOOST. An
        // unknown name makes valueOf throw IllegalArgumentException, caught below so the remaining
        // networks still run.
        AbstractAnalyticsBridge bridge = getBridge(Bridges.valueOf(bridgeToUse.toUpperCase()));

        if(bridge != null)
        {
          // Keys are lowercased to match the lowercase constants the bridges read. If the value is
          // not a JSON object, getJSONObject throws JSONException out of this method and the
          // networks after it are skipped.
          JSONObject options = Utils.getJSONWithLowerCaseKeys(clientSdkKeys.getJSONObject(bridgeToUse));

          // A network listed without an explicit toggle is treated as enabled.
          if(!options.has(Constants.Marketing.SERVICE_TOGGLE))
            options.put(Constants.Marketing.SERVICE_TOGGLE, true);

          try
          {
            Log.i(TAG, "  AbstractAnalyticsBridge    Activity = " + activity);
            // Init always precedes tracking and runs again on every call, replacing the options
            // the bridge stored before.
            bridge.init(context, activity, options);
            bridge.runConversionTrack(context, activity);
          }
          catch (Exception e)
          {
            Log.e(getClass().toString(), "Error running: " + bridgeToUse, e);
          }
        }
      }
      catch(IllegalArgumentException e) {
        Logger.i(getClass(), bridgeToUse+" is not an available client side SDK.");
      }
    }
  }

  public static enum Bridges
  {

    /** The ChartBoost bridge. */
    CHARTBOOST("com.talveren.marketing.ChartBoostBridge"),

    /** The TapJoy bridge. */
    TAPJOY("com.talveren.marketing.TapJoyBridge");

    /** The bridge class. */
    private String bridgeClass;

    /**
     * Instantiates a new bridge.
     *
     * @param clazz
     *            the class
     */
    Bridges(String clazz)
    {
      bridgeClass = clazz;
    }

    /**
     * Instantiate a bridge class.
     *
     * @return the abstract analytics bridge
     */
    public AbstractAnalyticsBridge initInstance()
    {
      AbstractAnalyticsBridge bridge;

      try
      {
        // The cast is unchecked. A named class that does not extend AbstractAnalyticsBridge fails
        // at the assignment below, lands in the catch and returns null.
        Class<? extends AbstractAnalyticsBridge> instanceClass = (Class<? extends AbstractAnalyticsBridge>) Class
            .forName(bridgeClass);
        bridge = instanceClass.newInstance();
      }
      catch (Exception e)
      {
        Log.w("BridgeManager", "Could not initialize bridge:" + bridgeClass);
        bridge = null;
      }

      return bridge;
    }

    /**
     * Get the bridge class.
     *
     * @return the bridge class
     */
    public String getBridgeClass()
    {
      return this.bridgeClass;
    }
  }
}
