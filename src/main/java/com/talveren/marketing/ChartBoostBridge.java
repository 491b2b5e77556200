package com.talveren.marketing;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.ChartBoost;
import com.talveren.marketing.util.GenericTaskHandler;
import com.talveren.marketing.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ChartBoostBridge.
 */
public class ChartBoostBridge extends AbstractAnalyticsBridge
{
  /** The Constant TAG. */
  private static final String TAG = ChartBoostBridge.class.getSimpleName();

  /** The chartboost instance. */
  private ChartBoost chartboostInstance;

  /** The app id. */
  private String mAppId;

  /** The m app signature. */
  private String mAppSignature;

  /** The m context. */
  private Context mContext;

  /** The m activity. */
  private Activity mActivity;

  /*
   * (non-Javadoc)
   * @see com.talveren.marketing.AbstractAnalyticsBridge#init(android.content.Context, android.app.Activity, org.json.JSONObject)
   */
  @Override
  protected void init(Context context, Activity activity, JSONObject properties) throws JSONException
  {
    // The lookups use lowercase constants because the manager lowercases option keys before init.
    // The toggle is always present because the manager defaults it to true. A missing app id or
    // signature makes getString throw JSONException, which the manager logs without stopping other
    // networks.
    boolean chartboostToggle = properties.getBoolean(Constants.Marketing.SERVICE_TOGGLE);

    String chartboostAppId = properties.getString(Constants.MarketingProperties.CHARTBOOST_APP_ID);
    String chartboostSignature = properties.getString(Constants.MarketingProperties.CHARTBOOST_APP_SIGNATURE);

    initChartBoostWithOptions(chartboostToggle, context, activity, chartboostAppId, chartboostSignature);
  }

  /**
   * Inits the chart boost with options.
   *
   * @param useChartBoost the use chart boost
   * @param context the context
   * @param activity the activity
   * @param appId the app id
   * @param appSignature the app signature
   */
  public void initChartBoostWithOptions(boolean useChartBoost, Context context, Activity activity, String appId,
      String appSignature)
  {
    // A network switched off by its toggle is neither initialised nor tracked.
    this.serviceToggle = useChartBoost;
    if(!useChartBoost)
      return;
    Logger.i(TAG, "!!ChartBoost initialized");
    this.mAppId = appId;
    this.mAppSignature = appSignature;
    this.mContext = context;
    this.mActivity = activity;

    // The shared instance is bound to the activity passed here. The stored instance is what
    // runConversionTrack hands to the background task, so init must run before tracking.
    this.chartboostInstance = ChartBoost.getSharedChartBoost(mActivity);
    chartboostInstance.setAppId(mAppId);
    chartboostInstance.setAppSignature(mAppSignature);
  }

  /**
   * Run conversion track.
   *
   * @param activity the activity
   */
  protected void runConversionTrack(Activity activity)
  {
    if(!serviceToggle)
      return;
    Logger.i(TAG, "ChartBoost First Run Event");
    new GenericTaskHandler().execute(chartboostInstance);
  }

  /*
   * (non-Javadoc)
   * @see com.talveren.marketing.AbstractAnalyticsBridge#runConversionTrack(android.content.Context, android.app.Activity)
   */
  @Override
  protected void runConversionTrack(Context context, Activity activity)
  {
    // The context is not used; tracking depends only on the toggle and the instance set up in
    // init.
    runConversionTrack(activity);
  }

}
