package com.talveren.marketing;

import android.app.Activity;
import android.content.Context;

import com.talveren.marketing.util.Logger;
import com.tapjoy.TapjoyConnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class TapJoyBridge.
 */
public class TapJoyBridge extends AbstractAnalyticsBridge
{
  /** The tapjoy app id. */
  protected String tapjoyAppId;

  /** The tapjoy secretkey. */
  protected String tapjoySecretkey;

  /*
   * (non-Javadoc)
   * @see com.talveren.marketing.AbstractAnalyticsBridge#init(android.content.Context, android.app.Activity, org.json.JSONObject)
   */
  @Override
  protected void init(Context context, Activity activity, JSONObject properties) throws JSONException
  {
    // Each lookup throws JSONException if its key is absent. The toggle is always present because
    // the manager defaults it to true.
    boolean tapjoyToggle = properties.getBoolean(Constants.Marketing.SERVICE_TOGGLE);
    String tapjoyAppId = properties.getString(Constants.MarketingProperties.TAPJOY_APP_ID);
    String tapjoySecret = properties.getString(Constants.MarketingProperties.TAPJOY_SECRET);

    initTapJoyWithOptions(tapjoyToggle, tapjoyAppId, tapjoySecret);
  }

  /**
   * Inits the tap joy with options.
   *
   * @param useTapjoy the use tapjoy
   * @param appId the app id
   * @param secretKey the secret key
   */
  public void initTapJoyWithOptions(boolean useTapjoy, String appId, String secretKey)
  {
    Logger.i(getClass(), "TapJoy initialized");
    // A network switched off by its toggle is not tracked.
    this.serviceToggle = useTapjoy;
    // Values are only stored here. The connect request is made later in runConversionTrack, so
    // init must run first or the request goes out with null credentials.
    this.tapjoyAppId = appId;
    this.tapjoySecretkey = secretKey;
  }

  /**
   * Connect.
   *
   * @param applicationContext the application context
   * @param appId the app id
   * @param secretKey the secret key
   */
  public void connect(Context applicationContext, String appId, String secretKey)
  {
    /** Attempt to connect to the TapJoy connect service. */
    TapjoyConnect.requestTapjoyConnect(applicationContext, appId, secretKey);
  }

  /*
   * (non-Javadoc)
   * @see com.talveren.marketing.AbstractAnalyticsBridge#runConversionTrack(android.content.Context, android.app.Activity)
   */
  @Override
  protected void runConversionTrack(Context context, Activity activity)
  {
    if(!serviceToggle)
      return;
    Logger.i(getClass(), "TapJoy First Run");
    // Uses the credentials from the most recent init and whatever context the caller passed to
    // tracking.
    connect(context, tapjoyAppId, tapjoySecretkey);
  }
}
