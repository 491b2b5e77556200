package com.talveren.marketing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the marketing SDK: JSON, stored referrer and conversion flag, device details and
 * hashing.
 */
public class Utils
{
  /** Preference key of the saved install referrer. */
  public static final String REFERRER = "referrer";

  /** Preference key set to true once this install's conversion has been registered. */
  public static final String CONVERSION_REGISTERED = "conversionRegistered";

  /**
   * Copies a JSON object with its top-level keys lower-cased. Values, nested objects included,
   * are kept as they are. Lower-casing uses the default locale, like the Constants keys.
   *
   * @param json the source object
   * @return the copy
   * @throws JSONException the JSON exception
   */
  public static JSONObject getJSONWithLowerCaseKeys(JSONObject json) throws JSONException
  {
    JSONObject lowerCased = new JSONObject();
    Iterator<?> keys = json.keys();
    while(keys.hasNext())
    {
      String key = (String) keys.next();
      lowerCased.put(key.toLowerCase(), json.get(key));
    }
    return lowerCased;
  }

  /**
   * Saves the install referrer in the SDK's preferences.
   *
   * @param context the context
   * @param referrer the referrer
   */
  public static void saveReferrer(Context context, String referrer)
  {
    SharedPreferences.Editor editor = PreferencesManager.getSharedPreferences(context).edit();
    editor.putString(REFERRER, referrer);
    editor.commit();
  }

  /**
   * Gets the saved install referrer.
   *
   * @param context the context
   * @return the referrer, or null when none was saved
   */
  public static String getReferrer(Context context)
  {
    return PreferencesManager.getSharedPreferences(context).getString(REFERRER, null);
  }

  /**
   * Gets the wifi MAC address.
   *
   * @param context the context
   * @return the MAC address, or null when unavailable
   */
  public static String getMacAddress(Context context)
  {
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wifiManager.getConnectionInfo().getMacAddress();
  }

  /**
   * Gets the first non-loopback IPv4 address of the network interfaces.
   *
   * @return the address, or null when there is none
   */
  public static String getLocalIpAddress()
  {
    try
    {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      if(interfaces == null)
        return null;
      while(interfaces.hasMoreElements())
      {
        Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
        while(addresses.hasMoreElements())
        {
          InetAddress address = addresses.nextElement();
          if(!address.isLoopbackAddress() && address instanceof Inet4Address)
            return address.getHostAddress();
        }
      }
    }
    catch (SocketException e)
    {
      Logger.i(Utils.class, "Could not read network interfaces: " + e.getMessage());
    }
    return null;
  }

  /**
   * Gets the network operator's name.
   *
   * @param context the context
   * @return the operator name
   */
  public static String getCarrier(Context context)
  {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager.getNetworkOperatorName();
  }

  /**
   * Tells whether this install's conversion still has to be registered.
   *
   * @param context the context
   * @return true until HttpRequestHandler has recorded CONVERSION_REGISTERED
   */
  public static boolean hasRegisterConversionTracking(Context context)
  {
    return !PreferencesManager.getSharedPreferences(context).getBoolean(CONVERSION_REGISTERED, false);
  }

  /**
   * Digests the UTF-8 bytes of the text and encodes the digest in Base64 without line breaks.
   *
   * @param algorithm the MessageDigest algorithm, e.g. "SHA-256"
   * @param text the text
   * @return the Base64 digest
   * @throws NoSuchAlgorithmException the no such algorithm exception
   * @throws UnsupportedEncodingException the unsupported encoding exception
   */
  public static String SHA(String algorithm, String text) throws NoSuchAlgorithmException,
      UnsupportedEncodingException
  {
    MessageDigest digest = MessageDigest.getInstance(algorithm);
    byte[] hash = digest.digest(text.getBytes("UTF-8"));
    return Base64.encodeToString(hash, Base64.NO_WRAP);
  }
}
