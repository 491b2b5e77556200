package com.talveren.marketing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device identifiers for the conversion payload.
 */
public class DeviceIDFactory
{
  /** Preference key of the device UUID. */
  private static final String DEVICE_UUID = "deviceUuid";

  /** The device UUID kept by initialize. */
  private static UUID uuid;

  /**
   * Loads the device UUID from the SDK's preferences, making and saving a random one the first
   * time.
   *
   * @param context the context
   */
  public static synchronized void initialize(Context context)
  {
    SharedPreferences prefs = PreferencesManager.getSharedPreferences(context);
    String stored = prefs.getString(DEVICE_UUID, null);
    if(stored != null)
    {
      uuid = UUID.fromString(stored);
      return;
    }
    uuid = UUID.randomUUID();
    prefs.edit().putString(DEVICE_UUID, uuid.toString()).commit();
  }

  /**
   * Gets the Settings.Secure.ANDROID_ID.
   *
   * @param context the context
   * @return the android id, or null
   */
  public static String getDeviceIdSecure(Context context)
  {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Gets the telephony device id (IMEI/MEID).
   *
   * @param context the context
   * @return the device id, or null where the platform refuses it
   */
  public static String getDeviceIdTelephony(Context context)
  {
    try
    {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager.getDeviceId();
    }
    catch (SecurityException e)
    {
      return null;
    }
  }

  /**
   * Gets the device UUID kept by initialize.
   *
   * @return the UUID, or null before initialize
   */
  public static synchronized UUID getDeviceUuid()
  {
    return uuid;
  }

  /**
   * Gets the Android release version.
   *
   * @return Build.VERSION.RELEASE
   */
  public static String getReleaseVersion()
  {
    return Build.VERSION.RELEASE;
  }
}
