package com.talveren.marketing;

/**
 * The keys in MarketingProperties and Marketing are lowercased because option objects are matched
 * only after the manager lowercases their keys. Any key added there must be lowercased too.
 */
public class Constants
{
  /** The Constant SDK_NAME_AND_VERSION. */
  public static final String SDK_NAME_AND_VERSION = "1.2";

  /**
   * Not final, so it can be switched at runtime.
   */
  public static boolean DEBUG = true;
  
  /**
   * Production and development differ only in scheme: HTTPS here, plain HTTP below.
   */
  public static final String PRODUCTION_URL = "https://marketing-api.example/index.php/app/marketing";
  public static final String DEVELOPMENT_URL = "http://marketing-api.example/index.php/app/marketing";

  /**
   * Attribute references per API.
   */
  public static class Attributes
  {
    /** The Constant IDS. */
    public static final String IDS = "ids";

    /** The Constant TOKEN. */
    public static final String TOKEN = "token";

  }

  /**
   * Keys used in JSON messages.
   */
  public static class JsonKeys
  {
    /** The location. */
    public static final String LOCATION = "location";
  }

  /**
   * The Class Preferences.
   */
  public static class Preferences
  {
    /** The Constant PREFS_NAME. */
    public static final String PREFS_NAME = "GREE_PREFERENCES";
  }

  /** The Class MarketingProperties. */
  public static class MarketingProperties
  {
    /** The Constant TAPJOY_SECRET. */
    public static final String TAPJOY_SECRET = "tapJoySecret".toLowerCase();

    /** The Constant TAPJOY_APP_ID. */
    public static final String TAPJOY_APP_ID = "tapJoyAppId".toLowerCase();

    /** The Constant CHARTBOOST_APP_ID. */
    public static final String CHARTBOOST_APP_ID = "chartboostAppId".toLowerCase();

    /** The Constant CHARTBOOST_APP_SIGNATURE. */
    public static final String CHARTBOOST_APP_SIGNATURE = "chartboostAppSignature".toLowerCase();

  }

  /** The Class Marketing. */
  public static class Marketing
  {
    /** The Constant CLIENT_SDK_KEYS. */
    public static final String CLIENT_SDK_KEYS = "clientSdkKeys".toLowerCase();

    /** The Constant SERVICE_TOGGLE. */
    public static final String SERVICE_TOGGLE = "serviceToggle".toLowerCase();

  }
}
