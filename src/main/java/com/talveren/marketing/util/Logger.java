package com.talveren.marketing.util;

import android.util.Log;

import com.talveren.marketing.Constants;

/**
 * Info logging for the marketing SDK, silent unless Constants.DEBUG is on.
 */
public class Logger
{
  /**
   * Logs at info level under the given tag.
   *
   * @param tag the tag
   * @param msg the message
   */
  public static void i(String tag, String msg)
  {
    if(Constants.DEBUG)
    {
      Log.i(tag, msg);
    }
  }

  /**
   * Logs at info level under the class's simple name.
   *
   * @param clazz the class whose simple name is the tag
   * @param msg the message
   */
  public static void i(Class<?> clazz, String msg)
  {
    i(clazz.getSimpleName(), msg);
  }
}
