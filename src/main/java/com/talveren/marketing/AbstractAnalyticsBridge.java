package com.talveren.marketing;

import android.app.Activity;
import android.content.Context;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract superclass for all analytics bridges.
 */
public abstract class AbstractAnalyticsBridge
{
  /** The Constant sdf. */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
  
  /** The date suffix. */
  private static final String DATE_SUFFIX = "_DATE";
  
  /** The serviceToggle. */
  protected boolean serviceToggle = false;

  /* ************************************************** */
  /* Class Lifecycle Methods                            */
  /* ************************************************** */

  /**
   * Initializes the bridge with its properties.
   *
   * @param context the context
   * @param activity the activity
   * @param properties the properties
   * @throws JSONException the JSON exception
   */
  protected void init(Context context, Activity activity, JSONObject properties) throws JSONException
  {
    // override to handle initialization for this bridge
  }

  /* ************************************************** */
  /* Tracking Methods                                   */
  /* ************************************************** */

  /**
   * Run conversion track.
   *
   * @param context the context
   * @param activity the activity
   */
  protected abstract void runConversionTrack(Context context, Activity activity);
}
