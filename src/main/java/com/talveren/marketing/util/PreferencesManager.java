package com.talveren.marketing.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talveren.marketing.Constants;

/**
 * Access to the SDK's own preferences.
 */
public class PreferencesManager
{
  /**
   * Gets the SDK's private preferences, named Constants.Preferences.PREFS_NAME.
   *
   * @param context the context
   * @return the shared preferences
   */
  public static SharedPreferences getSharedPreferences(Context context)
  {
    return context.getSharedPreferences(Constants.Preferences.PREFS_NAME, Context.MODE_PRIVATE);
  }
}
