package com.talveren.marketing.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talveren.marketing.ClientSideSDKManager;
import com.talveren.marketing.Constants;
import com.talveren.marketing.exception.GreeMarketingApiException;
import com.talveren.marketing.http.HttpRequestHandler;
import com.talveren.marketing.util.DeviceIDFactory;
import com.talveren.marketing.util.Logger;
import com.talveren.marketing.util.PreferencesManager;
import com.talveren.marketing.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is Marketing Controller class, which is main class responsible for processing conversion tracking and receiving 
 * response from Gree Server.
 */
public class MarketingController {

    protected static final int HTTP_POST = 1;
    protected static final int HTTP_GET = 0;
    private String clientVersion;
    private String serial;
    protected boolean serviceToggle = false;
    private String gamesecretkey;
    private String gamepublickey;
    private static Context mContext;
    private static Activity mActivity;
    private static MarketingController marketingInstance;
    private String responseEntity;
    private List<NameValuePair> list;
    private static boolean isFirstRun;
    private static String mReferrer;
    private static String playerID;
    private static String deviceID;
    private static String sharedprefName = MarketingController.class.getSimpleName() + "adNetworkStore";
    private static final String TAG = MarketingController.class.getSimpleName();
    public static final String readCacheAppFirstRun = MarketingController.class.getSimpleName()
            + "ReadCacheAPPFirstRun";
    public static final String appFirstRun = MarketingController.class.getSimpleName() + "appFirstRun";
    private static String mServerUrl = "https://marketing-api.example/index.php/leviathan/marketing";
    private static boolean isAppFirstRun = true;
    private String udid, androidid, imei, ip, mac, carrier, platformversion, country, timezone, os, packageName,
            language, oem, device, releaseversion, playeridpayload, deviceidpayload;
    private long timestamp;

    private MarketingController() {
    }

    /**
     * isAppFirstRun should be set to <strong>false</strong> from the application level incoming intent;
     * if it is not set to false, 
     * SDK will ignore is_app_first_run if it is already cached in the storage.
     * 
     * @param isAppFirstRun
     */
    public static void setIsAppFirstRun(boolean isAppFirstRun) {
        MarketingController.isAppFirstRun = isAppFirstRun;
    }

    /**
     * Returns the current isAppFirstRun value.
     */
    public static boolean getIsAppFirstRun() {
        return MarketingController.isAppFirstRun;
    }

    /**
     * set player id of your game
     * @param playerId
     */
    public static void setPlayerId(String playerId) {
        MarketingController.playerID = playerId;
    }

    /**
     * set device id of your game
     * @param deviceId
     */
    public static void setDeviceId(String deviceId) {
        MarketingController.deviceID = deviceId;
    }

    /**
     * set referrer of your game
     * @param context
     * @param referrer
     */
    public static void setReferrer(Context context, String referrer) {
        mReferrer = referrer;
        Utils.saveReferrer(context, mReferrer);
    }

    /**
     * for any URL common to ALL DEPLOY ENVIRONMENT 
     * for urless DEPLOYTARGET to be SENT by the SDK   
     * 
     * @param urlOrUrlless deploy target name, used when url is empty
     * @param url explicit server url
     */
    public void setServerUrl(String urlOrUrlless, String url) {
        // An explicit url always wins. Otherwise the name must match a DeployTarget constant
        // exactly.
        String serverUrl = null;
        if (!TextUtils.isEmpty(url)) {
            serverUrl = url;
        } else {
            try {
                DeployTarget deployTarget = DeployTarget.valueOf(urlOrUrlless);
                switch (deployTarget) {
                case development:
                    serverUrl = "http://marketing-api.example/index.php/leviathan/marketing";
                    break;
                case production:
                    serverUrl = "https://marketing-api.example/index.php/leviathan/marketing";
                    break;
                default:
                    break;
                }
            } catch (Exception notTakeCareofHttp) {
                serverUrl = "https://marketing-api.example/index.php/leviathan/marketing";
            }
        }
        mServerUrl = serverUrl;
    }

    public enum DeployTarget {
        development, production
    }

    
    /**
     * This method is used when Game does not want to inject any parameter
     * @param context
     * @param activity 
     * @param gamepublickey
     * @param gamesecretkey
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public static void conversionTrackAllNetworks(Context context, Activity activity, String gamepublickey,
            String gamesecretkey) throws JSONException, UnsupportedEncodingException {
        // All calls share one instance, so the keys, context and activity set here replace those
        // of any earlier call.
        MarketingController marketingController = getMarketingInstance();
        marketingController.setPublicKey(gamepublickey);
        marketingController.setSecretKey(gamesecretkey);
        marketingController.setBaseContext(context);
        marketingController.setActivity(activity);
        // Context and activity must be stored first, because the later success callback reads them
        // from the statics.
        JSONObject deviceInfo = marketingController.getDeviceInfo(context);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String jsonString = deviceInfo.toString();
        Logger.i(TAG, jsonString);
        nameValuePairs.add(new BasicNameValuePair("data", jsonString));
        new HttpRequestHandler().execute(new UrlEncodedFormEntity(nameValuePairs));

    }

    /**
     * This method is used to when Game wants to inject extra Key Value Pair
     * @param context
     * @param activity
     * @param gamepublickey
     * @param gamesecretkey
     * @param nameValueArray name-value pair which should be passed during in Conversion Tracking
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public static void conversionTrackAllNetworks(Context context, Activity activity, String gamepublickey,
            String gamesecretkey, List<NameValuePair> nameValueArray) throws JSONException, UnsupportedEncodingException {
        MarketingController marketingController = getMarketingInstance();
        marketingController.setPublicKey(gamepublickey);
        marketingController.setSecretKey(gamesecretkey);
        marketingController.setBaseContext(context);
        // Must come before getDeviceInfo, which merges this list into the signed payload. It is
        // dropped once merged, so a later call merges only its own pairs.
        marketingController.setNameValuePair(nameValueArray);
        marketingController.setActivity(activity);
        JSONObject deviceInfo = marketingController.getDeviceInfo(context);
        marketingController.setNameValuePair(null);
        String jsonString = deviceInfo.toString();
        Logger.i(TAG, jsonString);
        // This adds to the caller's own list, after the payload is built, so "data" is not part of
        // the signed payload.
        nameValueArray.add(new BasicNameValuePair("data", jsonString));
        new HttpRequestHandler().execute(new UrlEncodedFormEntity(nameValueArray));
    }

    private void setActivity(Activity activity) {
        MarketingController.mActivity = activity;

    }

    public void setNameValuePair(List<NameValuePair> nameValueArray) {
        this.list = nameValueArray;
    }

    public void setSecretKey(String gamesecretkey) {
        this.gamesecretkey = gamesecretkey;
    }

    public void setPublicKey(String gamepublickey) {
        this.gamepublickey = gamepublickey;
    }

    public void setEntityResponse(String entity) {
        this.responseEntity = entity;
    }

    public String getEntityResponse() {
        return this.responseEntity;
    }

    private void setBaseContext(Context context) {
        MarketingController.mContext = context;
    }

    public Context getBaseContext() {
        return mContext;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MarketingController getMarketingInstance() {
        if (marketingInstance == null) {
            marketingInstance = new MarketingController();
        }
        return marketingInstance;
    }

    /**
     * Gets you all the ad keys e.g. appsflyer, tradedoubler for any given contex from sharedPreferences, 
     * wrapped around into a map of map. Most Outer map has key value pairs of Ad Network as Keys and their 
     * values are multiple underlying inner map. The underlying Map has two pairs with values from first pair are sdkParam and values 
     * of second pair of map are sdkParamValue.
     * 
     * Return value will look something like below
     * <key1, <sdkParam1, sdkParamValue1,<sdkParam2, sdkParamValue1>><key2,<sdkParam3, sdkParamValue3,<sdkParam4, sdkParamValue4>>
     * 
     * Below call will return   <<k1,v1><k2,v2>><<k3,v3><k4,v4>>>
     * getAllKeysFromAdNetworks(context) 
     * 
     * @param context
     * @return
     */
    public static Map<String, Map<String, String>> getAllKeysFromAdNetworks(Context context) {
        // Values are the strings written by persistAdNetworkMap, so toString gives the stored text
        // unchanged.
        SharedPreferences sharedPref = context.getSharedPreferences(sharedprefName, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPref.getAll();
        Map<String, Map<String, String>> tokkenizedMap = new HashMap<String, Map<String, String>>();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            tokkenizedMap.put(entry.getKey(), getTokenizedkeyId(entry.getValue().toString()));
        }

        return tokkenizedMap;
    }

    /**
     *  Similar to getAllKeysFromAdNetworks, but just for the input AdNetwork.
     * @param context
     * @param name
     * @return
     */
    public static Map<String, String> getsKeysForAdNetwork(Context context, String name) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedprefName, Context.MODE_PRIVATE);
        // An unknown network name gives an empty map.
        String allkeyvalueStr = sharedPref.getString(name, "");
        return getTokenizedkeyId(allkeyvalueStr);
    }

    /**
     * Splits a stored string of the form "k1, v1#k2, v2#" into a map. Example: "appid, 123#" gives
     * key "appid" and value "123", without the space written by persistAdNetworkMap. Only the
     * first two comma-separated tokens of each segment are used. An empty string gives an empty
     * map.
     */
    private static Map<String, String> getTokenizedkeyId(String allkeyvalueStr) {
        Map<String, String> map = new HashMap<String, String>();
        // String.split drops trailing empty strings, so the closing "#" adds no extra segment.
        final String[] keyValStr = allkeyvalueStr.split("#");
        for (String keyValuePair : keyValStr) {
            String key = null;
            String val = null;
            int i = 0;
            for (String s : keyValuePair.split(", ?")) {
                if (i == 0) {
                    key = s;
                }
                if (i == 1) {
                    val = s;
                }
                i++;
            }
            // A pair is stored only once both a key and a value have been seen in this segment.
            if (key != null && val != null) {
                map.put(key, val);
            }

        }
        return map;
    }

    private static void converstionTrackForClientSideSDK(final JSONObject ids) throws JSONException {
        Log.i("converstionTrackForClientSideSDK", " ids.getJSONObject(Marketing.CLIENT_SDK_KEYS = "
                + ids.optJSONObject(Constants.Marketing.CLIENT_SDK_KEYS));
        // Only the lower-cased key is checked, so the caller must pass the lower-cased JSON.
        if (ids.has(Constants.Marketing.CLIENT_SDK_KEYS)) {
            Log.i(TAG,"converstionTrackForClientSideSDK()Activity" +mActivity);
            ClientSideSDKManager.getInstance().conversionTrackAllNetworks(mContext, mActivity,
                    ids.getJSONObject(Constants.Marketing.CLIENT_SDK_KEYS));
        }
    }

    /**
     * Builds {"token": SHA-256 of (payload JSON + secret key), "payload": payload JSON}. The
     * server can only check the token if it hashes exactly the payload string sent. Any field
     * added after the hash would therefore break it.
     */
    private JSONObject getDeviceInfo(Context context) throws JSONException {
        // Missing identifiers are sent as "0" rather than left out, so every key is always
        // present.
        DeviceIDFactory.initialize(context);
        if (DeviceIDFactory.getDeviceIdSecure(context) != null) {
            androidid = DeviceIDFactory.getDeviceIdSecure(context);
        } else {
            androidid = "0";
        }
        if (DeviceIDFactory.getDeviceIdTelephony(context) != null) {
            imei = DeviceIDFactory.getDeviceIdTelephony(context);
        } else {
            imei = "0";
        }
        if (Utils.getMacAddress(context) != null) {
            mac = Utils.getMacAddress(context);
        } else {
            mac = "0";
        }
        ip = Utils.getLocalIpAddress();
        if (ip == null) {
            ip = "0";
        }
        udid = DeviceIDFactory.getDeviceUuid().toString();
        packageName = context.getPackageName();
        language = Locale.getDefault().getLanguage();
        oem = Build.MANUFACTURER;
        device = Build.MODEL;
        serial = getSerial();
        carrier = Utils.getCarrier(context);
        platformversion = Build.VERSION.SDK_INT + "";
        country = Locale.getDefault().getCountry();
        releaseversion = DeviceIDFactory.getReleaseVersion();
        os = "android" + releaseversion;
        playeridpayload = "" + playerID;
        deviceidpayload = "" + deviceID;
        timestamp = Calendar.getInstance().getTimeInMillis();
        timezone = TimeZone.getDefault().getDisplayName();
        // The same flag feeds both is_first_run, as "1"/"0", and is_sdk_first_run, as a boolean.
        isFirstRun = Utils.hasRegisterConversionTracking(context);
        Log.i("======isFirstRun=====", " " + isFirstRun);

        JSONObject payloadInfo = new JSONObject();
        payloadInfo.put("game_public_key", this.gamepublickey);
        // Milliseconds since the epoch.
        payloadInfo.put("datetime_stamp", timestamp);
        payloadInfo.put("client_version", "1.2");
        String versionName = null;
        payloadInfo.put("sdk_version", versionName);
        payloadInfo.put("is_first_run", isFirstRun ? "1" : "0");
        payloadInfo.put("is_sdk_first_run", (isFirstRun));
        payloadInfo.put("player_id", playeridpayload);
        payloadInfo.put("gree_device_id", deviceidpayload);
        SharedPreferences sharedPref = PreferencesManager.getSharedPreferences(context);
        // When the cached flag is set, the stored appFirstRun value wins over the one passed to
        // setIsAppFirstRun.
        if (sharedPref.getBoolean(readCacheAppFirstRun, false)) {
            boolean overwitreAppFirsrRun = sharedPref.getBoolean(appFirstRun, false);
            payloadInfo.put("is_app_first_run", overwitreAppFirsrRun);
        } else {
            payloadInfo.put("is_app_first_run", isAppFirstRun);
        }
        // If encoding throws, every field after the failing one is left out of the payload. Values
        // are URL-encoded inside the JSON, which is then form-encoded again when it is sent.
        try {
            payloadInfo.put("androidid", URLEncoder.encode(androidid, "UTF8"));
            payloadInfo.put("imei", URLEncoder.encode(imei, "UTF8"));
            payloadInfo.put("ip", URLEncoder.encode(ip, "UTF8"));
            payloadInfo.put("mac", URLEncoder.encode(mac, "UTF8"));
            payloadInfo.put("udid", URLEncoder.encode(udid, "UTF8"));
            payloadInfo.put("packagename", URLEncoder.encode(packageName, "UTF8"));
            payloadInfo.put("language", URLEncoder.encode(language, "UTF8"));
            payloadInfo.put("oem", URLEncoder.encode(oem, "UTF8"));
            payloadInfo.put("device_type", URLEncoder.encode(device, "UTF8"));
            payloadInfo.put("serial", URLEncoder.encode(serial, "UTF8"));
            payloadInfo.put("os_version", URLEncoder.encode(os, "UTF8"));
            payloadInfo.put("carrier", URLEncoder.encode(carrier, "UTF8"));
            payloadInfo.put("platformversion", URLEncoder.encode(platformversion, "UTF8"));
            payloadInfo.put("orig_country", URLEncoder.encode(country, "UTF8"));
            payloadInfo.put("timezone", URLEncoder.encode(timezone, "UTF8"));
            payloadInfo.put("openudid", URLEncoder.encode(androidid, "UTF8"));
            payloadInfo.put("sdk_os", "android");

        } catch (Exception e) {
            Log.e(DeviceIDFactory.class.getName(), "Url encoding exception:" + e.getMessage());

        }
        mReferrer = Utils.getReferrer(context);
        if (mReferrer != null) {
            payloadInfo.put("referrer", mReferrer);
        }

        // Extra pairs go in last, so a pair whose name matches a built-in field replaces that
        // field.
        if (list != null) {
            for (NameValuePair e : list) {
                if (e.getName() != null && e.getValue() != null) {
                    payloadInfo.put(e.getName(), e.getValue());
                }
            }
        }
        // The secret key is added only to the hashed string and never to the payload itself.
        StringBuilder hash = new StringBuilder(payloadInfo.toString());
        hash.append(this.gamesecretkey);
        JSONObject token = new JSONObject();
        try {
            String Encshabase64 = Utils.SHA("SHA-256", hash.toString());
            token.put("token", Encshabase64);
            token.put("payload", payloadInfo.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.w("Error Encrypting value", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            Log.w("Error Encrypting value", e.getMessage(), e);
        }
        return token;

    }

    /**
     * Build.SERIAL exists only from API level 9, so older devices send an empty serial.
     */
    @TargetApi(9)
    private String getSerial() {
        if (Build.VERSION.SDK_INT < 9)
            return "";
        return Build.SERIAL;
    }

    /**
     * Gets called when Successful response is available from Gree Server.
     * @throws GreeMarketingApiException
     */
    public void onConversionSuccess() throws GreeMarketingApiException {

        // The response is parsed and passed on only when hasRegisterConversionTracking is true and
        // either isAppFirstRun is true or the cached first-run flag is set. Otherwise the response
        // is read and then dropped.
        try {
            JSONObject ids = new JSONObject(getMarketingInstance().getEntityResponse());
            Log.i("@@@@onConversionSuccess", "JSONObject\t = " + ids.toString());

            Log.i(TAG,"Context"+mContext+"Activity"+mActivity);
            SharedPreferences sharedPref = PreferencesManager.getSharedPreferences(mContext);
            if (Utils.hasRegisterConversionTracking(mContext)) {
                if (isAppFirstRun) {
                    Log.i(TAG, "isfirstrun = " + Utils.hasRegisterConversionTracking(mContext) + "\tisAppFirstRun = "
                            + isAppFirstRun);
                    // Parsing and persisting use the original key case. Only the client-side SDK
                    // call gets the lower-cased copy.
                    parseAdNetowrkJSON(ids);
                    JSONObject idsLowerCased = Utils.getJSONWithLowerCaseKeys(ids);
                    converstionTrackForClientSideSDK(idsLowerCased);

                } else if (sharedPref.getBoolean(readCacheAppFirstRun, false)) {
                    Log.i(TAG, "isfirstrun = " + isFirstRun + "\tisAppFirstRun value ignored");
                    parseAdNetowrkJSON(ids);
                    JSONObject idsLowerCased = Utils.getJSONWithLowerCaseKeys(ids);
                    converstionTrackForClientSideSDK(idsLowerCased);
                }

            }

        } catch (JSONException e) {
            Log.e("Error parsing response", e.getMessage(), e);
        }
        getMarketingInstance().clear();
    }

    private void clear() {

    }

    /**
     * Walks a three-level response: top-level keys, then objects inside them, then key/value
     * objects. Only the second-level key of each innermost object is kept as the map key, so the
     * top-level name is lost. If that key appears under two top-level entries, the later one
     * overwrites the earlier.
     */
    private static Map<String, Map> parseAdNetowrkJSON(JSONObject jsonObject) throws GreeMarketingApiException {
        Iterator<?> it = jsonObject.keys();
        Map<String, Map> adNetowrkMap = new HashMap<String, Map>();
        while (it.hasNext()) {
            String jsonStr = (String) it.next();
            try {
                if (jsonObject.get(jsonStr) instanceof JSONObject) {
                    JSONObject jsonLevel1st = (JSONObject) jsonObject.get(jsonStr);
                    Iterator<?> itInner1st = jsonLevel1st.keys();
                    while (itInner1st.hasNext()) {
                        String jsonStrInner1st = (String) itInner1st.next();
                        if (jsonLevel1st.get(jsonStrInner1st) instanceof JSONObject) {
                            // Here we found sdk component of ad network
                            JSONObject jsonInner2nd = (JSONObject) jsonLevel1st.get(jsonStrInner1st);
                            Iterator<?> itInner2nd = jsonInner2nd.keys();
                            Map<String, String> map = new HashMap<String, String>();
                            while (itInner2nd.hasNext()) {
                                String jsonStrInner2nd = (String) itInner2nd.next();
                                // Innermost values are read as strings, so a number or boolean is
                                // kept as its text.
                                map.put(jsonStrInner2nd, jsonInner2nd.getString(jsonStrInner2nd));
                            }
                            adNetowrkMap.put(jsonStrInner1st, map);
                        }
                    }
                }
            } catch (JSONException e) {
                throw new GreeMarketingApiException(e);
            }

        }
        // Saved before returning, so getAllKeysFromAdNetworks and getsKeysForAdNetwork can read
        // the result later.
        persistAdNetworkMap(adNetowrkMap);
        return adNetowrkMap;

    }

    /**
     * Writes each network as "key, value#key, value#", the format getTokenizedkeyId reads back.
     * Each network's entry is replaced whole, and networks missing from this map keep their
     * earlier value. The write is synchronous.
     */
    private static void persistAdNetworkMap(Map<String, Map> adNetowrkMap) {
        // Relies on mContext set by an earlier conversionTrackAllNetworks call.
        Context context = getMarketingInstance().mContext;
        SharedPreferences sharedPref = context.getSharedPreferences(sharedprefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        Map<String, String> map;
        Iterator<?> it = adNetowrkMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Map> entry = (Map.Entry) it.next();
            map = entry.getValue();
            Iterator<Map.Entry<String, String>> itMap = map.entrySet().iterator();
            String id_values = "";
            while (itMap.hasNext()) {
                Map.Entry<String, String> entryNested = itMap.next();
                id_values += entryNested.getKey() + ", " + entryNested.getValue() + "#";
            }
            editor.putString(entry.getKey(), id_values);
        }
        editor.commit();
    }

    private void persistMap(Map<String, String> map) {
        Context context = getMarketingInstance().mContext;
        SharedPreferences sharedPref = context.getSharedPreferences(sharedprefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        Iterator<?> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) it.next();
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();

    }

    /**
     * creates Uri for HTTP request
     * @return the server url
     */
    public String createUri() {
        // This is the production https url unless setServerUrl has changed it.
        return mServerUrl;
    }

}
