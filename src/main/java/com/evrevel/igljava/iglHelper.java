package com.evrevel.igljava;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Telephony;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.OpenUDID.OpenUDID_manager;

/**
 * This class is a collection of helper functions. Instead of being mashed
 * into iglActivity.java we can keep these functions neatly contained here. 
 */

public class iglHelper
{
	// ****************************************************************************************
	// Private Data
	// ****************************************************************************************
	private static final String TAG = "iglHelper";
	private static iglActivity s_iglActivity;
	private static String s_PackageName;
	private static Context s_ApplicationContext;
	private static ClipboardManager s_ClipboardManager;
	private static AudioManager s_AudioManager;
	private static ActivityManager s_ActivityManager;
	private static ConnectivityManager s_ConnectivityManager;
	private static AssetManager s_AssetManager;
	private static String s_UUID;
	private static String s_MacAddr;
	
	private static boolean s_AccelerometerEnabled = false;
	
	
	// ****************************************************************************************
	// Constants
	// ****************************************************************************************
	public static final String UUID_PREF_KEY = "UUID_key";
	public static final String MAC_PREF_KEY = "MAC_key";

	/**
	 * Button values are bit flags, and each combined value is the sum of its parts: OK_CANCEL 6 =
	 * OK 2 + CANCEL 4, YES_NO_CANCEL 28 = 8 + 16 + 4, and ABORT_RETRY_IGNORE 224 = 64 + 32 + 128.
	 * ERROR (-1) lies outside the flag set.
	 */
	static public final int DIALOG_BUTTON_ERROR = -1;
	static public final int DIALOG_BUTTON_NONE = 0;				// No Buttons
	static public final int DIALOG_BUTTON_OK = 2;				// "OK"
	static public final int DIALOG_BUTTON_CANCEL = 4;			// "Cancel"
	static public final int DIALOG_BUTTON_OK_CANCEL = 6;		// "OK" + "Cancel"
	static public final int DIALOG_BUTTON_YES = 8;				// "Yes"
	static public final int DIALOG_BUTTON_NO = 16;				// "No"
	static public final int DIALOG_BUTTON_YES_NO = 24;			// "Yes" + "No"
	static public final int DIALOG_BUTTON_YES_NO_CANCEL = 28;	// "Yes" + "No" + "Cancel"
	static public final int DIALOG_BUTTON_RETRY = 32;			// "Retry"
	static public final int DIALOG_BUTTON_RETRY_CANCEL = 36;	// "Retry" + "Cancel"
	static public final int DIALOG_BUTTON_IGNORE = 128;			// "Ignore"
	static public final int DIALOG_BUTTON_ABORT_IGNORE = 192;	// "Abort" + "Ignore"
	static public final int DIALOG_BUTTON_ABORT_RETRY_IGNORE = 224; // "Abort" + "Retry" + "Ignore"
	static public final int DIALOG_BUTTON_ABORT = 64; 			// "Abort"

	/**
	 * These are the values returned by getIsInternetConnection.
	 */
	public static final int INTERNET_NO_CONNECTION = 0;
	public static final int INTERNET_WIFI = 1;
	public static final int INTERNET_MOBILE = 2;

	
	// ****************************************************************************************
	// Initialization
	// ****************************************************************************************
	/**
	 * This method is called from within iglActivitys on create to initialize sub-systems
	 * 
	 * @param pContext
	 * @param a_iglActivity
	 */
	public static void init(Context pContext, iglActivity a_iglActivity)
	{
		s_iglActivity = a_iglActivity;
		s_ApplicationContext = pContext;
		s_AssetManager = pContext.getAssets();
		
		// ****************************************************************************************
		// sync the OpenUDID
		OpenUDID_manager.sync(pContext);
		
		// ****************************************************************************************
		// get the package name
		ApplicationInfo applicationInfo = pContext.getApplicationInfo();
		s_PackageName = applicationInfo.packageName;
		
		nativeSetApkPath(applicationInfo.sourceDir);
		
		// getDir creates the directory if it is missing. Mode 0 is MODE_PRIVATE. Each path is
		// handed to native code during init, so native code sees the paths from startup.
		File f = pContext.getDir("assets", 0);

		nativeSetInternalAssetPath(f.getAbsolutePath());
		nativeSetInternalDocPath(pContext.getFilesDir().getAbsolutePath());
		
		f = pContext.getDir("lib", 0);
		nativeSetInternalLibPath(f.getAbsolutePath());
		
		f = pContext.getDir("cache", 0);
		nativeSetInternalCachePath(f.getAbsolutePath());
		
		// ****************************************************************************************
		// generate UUID
		SharedPreferences pref = pContext.getSharedPreferences(iglActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// The UUID is created on first launch and persisted, so getUUID returns the same value
		// across runs. commit writes synchronously before init continues.
		s_UUID = pref.getString(UUID_PREF_KEY, null);
		if( s_UUID == null ) {
			s_UUID = UUID.randomUUID().toString();
			SharedPreferences.Editor e = pref.edit();
			e.putString(UUID_PREF_KEY, s_UUID);
			e.commit();
		}
		
		// ****************************************************************************************
		// generate MAC
		s_ClipboardManager = (ClipboardManager) s_ApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
		s_AudioManager = (AudioManager) s_ApplicationContext.getSystemService(Context.AUDIO_SERVICE);
		s_ActivityManager = (ActivityManager) s_ApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		s_ConnectivityManager = (ConnectivityManager) s_ApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// The address is read once and cached in preferences, so later launches skip the wifi
		// toggling.
		s_MacAddr = pref.getString(MAC_PREF_KEY, null);
		if( s_MacAddr == null ) {
			WifiManager wifiMan = (WifiManager) s_ApplicationContext.getSystemService(Context.WIFI_SERVICE);
  
			// There are multiple ways a devices can operate, and possibly not support a Mac-Address.
			// In this case we've only seen wifi, aperantly on devices that don't support this method.
			//
			// The idea here, is to turn on wifi, grab the mac address.  And then turn wifi off,
			// if it wasn't off already.
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			// Records that this code enabled wifi, so wifi is switched off afterwards only in that
			// case. A user's wifi is left as it was found.
			boolean wifiTurnedOnToGetMac = false;
			if( wifiInf==null || wifiInf.getMacAddress()==null || wifiInf.getMacAddress().isEmpty() ) {
				// Wifi is enabled only when it is off. If wifi is already on but no address is
				// reported, nothing is retried.
				if( !wifiMan.isWifiEnabled() ) {
					wifiMan.setWifiEnabled(true);
					
					wifiTurnedOnToGetMac = true;
					// Connection info is read again after enabling, because the earlier object
					// came from the disabled state.
					wifiInf = wifiMan.getConnectionInfo();
				}
			}
			
			s_MacAddr = wifiInf == null ? null : wifiInf.getMacAddress(); 
  
			// Written before wifi is switched back off. Putting a null string removes the key, so
			// a missing address leaves the key unset and the lookup runs again on the next launch.
			SharedPreferences.Editor e = pref.edit();
			e.putString(MAC_PREF_KEY, s_MacAddr);
			e.commit();
			
			// If wifi was turned on only to read the mac address,
			// turn it back off again.
			if( wifiTurnedOnToGetMac )
				wifiMan.setWifiEnabled(false);
		}
	}
	
	/**
	 * Returns the application name from the string resources.
	 */
	public static String getAppName() {
		return s_iglActivity.getString(iglActivity.R_string_app_name);
	}
	
	/**
	 * Returns the application version. When the package info is available,
	 * the last component of the package version name is dropped:
	 * 
	 * 2.0.1  = 2.0
	 * 1.3.4  = 1.3
	 * 1.10.2 = 1.10
	 * 1.0.0  = 1.0
	 * 
	 * Otherwise the version from the string resources is returned.
	 */
	public static String getAppVersion() {
		String appVersion = s_iglActivity.getString(iglActivity.R_string_app_version);
		Activity m_activity = iglActivity.m_activity;
		if (m_activity != null) {
			try {
				String rawAppVersion = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionName;
				// Once package info is found, the resource version is discarded, even if the
				// joined result is empty.
				appVersion = "";
				// split takes a regex, so the dot is escaped. An unescaped "." would match every
				// character. "1.10.2" gives ["1", "10", "2"].
				String[] pieces = rawAppVersion.split("\\.");
				// Joins every piece except the last, with a dot only between pieces: "1.10.2"
				// becomes "1.10" and "2.0.1" becomes "2.0". A name without a dot gives one piece
				// and an empty result.
				for (int j = 0; j < (pieces.length - 1); j++) {
					appVersion += pieces[j];
					if (j < (pieces.length - 2)) {
						appVersion += ".";
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return appVersion;
	}

	public static boolean isLowMemory() {
		ActivityManager activityManager = (ActivityManager) s_ApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		// A new MemoryInfo is filled on each call, so the values reflect the moment of the call.
		// availMem and threshold are in bytes.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		return mi.lowMemory;
	}
	
	public static long getLowMemoryThreshold() {
		ActivityManager activityManager = (ActivityManager) s_ApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		return mi.threshold;
	}
	
	public static long getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) s_ApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		return mi.availMem;
	}
	
	public static long getLocalUsedMemory() {
		ActivityManager activityManager = (ActivityManager) s_ApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		// getProcessMemoryInfo takes an array of pids and returns one entry per pid, so mi[0] is
		// this process. The value is in kilobytes.
		int[] myPid = new int[1];
		myPid[0] = android.os.Process.myPid();
		Debug.MemoryInfo[] mi = activityManager.getProcessMemoryInfo(myPid);

		return mi[0].getTotalPrivateDirty();
	}
	
	public static String getiglPackageName()
	{
		return s_PackageName;
	}
	
	/**
	 * Returns the android phone data directory
	 */
	public static String getDataDirectory() {
		File dataDirectory = Environment.getDataDirectory();
		return dataDirectory.getPath();
	}
	
	/**
	 * Returns the android phone mac address
	 * @return String
	 */
	public static String getMacAddress()
	{
		return s_MacAddr;
	}
	
	/**
	 * Returns the current language.
	 * English:  "en"
	 * Spanish: "es"
	 * French: "fr"
	 */
	public static String getCurrentLanguage()
	{
		Locale current = Locale.getDefault();
		return current.getLanguage();
	}
	
	/**
	 * Returns the full description of the locale.
	 * English, United States: "en_US"
	 */
	public static String getLocale()
	{
		Locale current = Locale.getDefault();
		return current.toString();
	}
	
	/**
	 * Returns the two letter country code.
	 * USA: US
	 * Brasil: BR
	 */
	public static String getCountryCode()
	{
		Locale current = Locale.getDefault();
		return current.getCountry();
	}
	
	/**
	 * Returns the decimal seperator for the given locale.
	 * USA: '.'
	 */
	public static char getDecimalSeparator()
	{
		char decimalSeparator = new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator();
		if( decimalSeparator == 160 )
			decimalSeparator = ' ';				// sometimes decimal separators are a non-breaking space
		// Only printable ASCII (0x20 to 0x7e) is passed on. Any other separator is logged and
		// replaced with '.'.
		if( decimalSeparator < 0x20 || decimalSeparator > 0x7e )
		{
			Log.d(TAG, "LOCALE: unhandled decimal separator: " + decimalSeparator );
			decimalSeparator = '.';
		}
		
		return decimalSeparator;
	}
	
	/**
	 * Returns the digit grouping seperator for the given locale.
	 * USA: ','
	 * France:  ' '
	 */
	public static char getGroupingSeparator()
	{
		char thousandsSeparator = new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator();
		if( thousandsSeparator == 160 || thousandsSeparator == 0x202f )
			thousandsSeparator = ' ';			// sometimes digit grouping separators are a (narrow) non-breaking space
		// Same printable-ASCII rule as the decimal separator, with ',' as the fallback.
		if( thousandsSeparator < 0x20 || thousandsSeparator > 0x7e )
		{
			Log.d(TAG, "LOCALE: unhandled digit grouping separator: " + thousandsSeparator );
			thousandsSeparator = ',';
		}
		
		return thousandsSeparator;
	}
	
	public static String capitalize(String s) {
		// Null and empty input both give "", so callers never receive null.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// Only the first character is changed: "nexus 5" becomes "Nexus 5". Input that already
		// starts in upper case is returned unchanged.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	/**
	 * Names of the industrial name of the device.
	 */
	public static String getDeviceName()
	{
		String name = Build.DEVICE;
		return capitalize( name );
	}
	
	/**
	 * Name of the hardware (from the kernel command line or /proc)
	 */
	public static String getDeviceHardware()
	{
		String name = Build.HARDWARE;
		return capitalize( name );
	}
	
	/**
	 * Name of the manufacturer.
	 */
	public static String getDeviceManufacturer()
	{
		String name = Build.MANUFACTURER;
		return capitalize( name );
	}
	
	/**
	 * End-user-visible name for the end product.
	 */
	public static String getDeviceModel()
	{
		String name = Build.MODEL;
		return capitalize( name );
	}
	
	/**
	 * Remove all spaces from the android modal
	 */
	public static String getDeviceModelNoSpaces()
	{
		// Spaces are removed after capitalization, so "nexus 7" becomes "Nexus7".
		return getDeviceModel().replace(" ", "");
	}
	
	/**
	 * Name of the entire product (phone, tablet) of which the industrial design is a part of.
	 */
	public static String getDeviceProduct()
	{
		String name = Build.PRODUCT;
		return capitalize( name );
	}
	
	/**
	 * The user-visible version string. E.g., "1.0" or "3.4b5".
	 */
	public static String getSystemVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * The API Level for the current system.
	 */
	public static int getAPILevel()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static String getShortTimeZone()
	{
		// English display names keep the text independent of the device language. false selects
		// the standard-time name.
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
	}
	
	public static String getLongTimeZone()
	{
		return TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
	}
	
	public static String getTimeZoneDetails()
	{
		// The offset is in whole seconds and is the raw offset, without daylight saving. UTC-5
		// gives "offset -18000".
		String details = TimeZone.getDefault().getID() + " (" + getShortTimeZone() + ") " + "offset " + (TimeZone.getDefault().getRawOffset()/1000);
		return details;
	}
	
	/**
	 * Returns the offset between GMT and the current time zone
	 * @return offset as offset number of seconds to add to UTC to get local time
	 */
	public static int getTimeZoneOffset()
	{
		TimeZone tz = TimeZone.getDefault();
		// Daylight savings are added only while daylight time is in effect now. For example,
		// -18000000 ms raw plus 3600000 ms DST gives -14400 seconds.
		if (tz.useDaylightTime() && tz.inDaylightTime(new Date())) {
			return (tz.getRawOffset() + tz.getDSTSavings())/1000;
		} else {
			return tz.getRawOffset()/1000;
		}
	}
	
	/**
	 * Create a new UUID
	 */
	public static String createUUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns our persistant unique identifier
	 */
	public static String getUUID()
	{
		return s_UUID;
	}

	/**
	 * Returns the OpenUDID, waiting until it is available.
	 */
	public static String getUDID()
	{
		String res = OpenUDID_manager.getOpenUDID();
		// Polls every 10 ms with no time limit, blocking the calling thread until the OpenUDID is
		// available. An interrupt is only logged, and the wait continues.
		while( res == null ) {
			try {
				Thread.sleep(10);
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
			res = OpenUDID_manager.getOpenUDID();
		}
		return res;
	}
	
	/**
	 * Returns the AssetManager
	 * @return AssetManager
	 */
	public static AssetManager getAssetManager() {
		return s_AssetManager;
	}
	
	/**
	 * Returns 1 if wifi connection, 2 if mobile connection, otherwise 0
	 */
	public static int getIsInternetConnection()
	{
		int IsConnected = INTERNET_NO_CONNECTION;
		ConnectivityManager connec = (ConnectivityManager) s_ApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Wifi is checked first, so it wins when wifi and mobile are both up. CONNECTING counts as
		// connected for both types.
		NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Check for wifi connectivity
		if (wifi != null) {
			if ( (wifi.getState() == NetworkInfo.State.CONNECTING) 
				|| (wifi.getState() == NetworkInfo.State.CONNECTED) ) {
				IsConnected = INTERNET_WIFI;
			}
		}
		
		// Otherwise check to see if mobile data is available
		if (IsConnected == INTERNET_NO_CONNECTION) {
			NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null) {
				if ( (mobile.getState() == NetworkInfo.State.CONNECTED)
					|| (mobile.getState() == NetworkInfo.State.CONNECTING) ) {
					IsConnected = INTERNET_MOBILE;
				}
			}
		}

		return IsConnected; 
	}
	
	/**
	 * This function will force quit your game by killing its process.
	 */
	public static void terminateProcess()
	{
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	/**
	 * This function will force quit your game by deliberately throwing
	 * a NullPointerException.
	 */
	public static void killGame()
	{
		String nothing = null;
		// concat on null throws before Log.d is reached.
		Log.d(TAG,nothing.concat(nothing));
	}

	/**
	 * This function will move the iglActivity into background state. 
	 */
	public static void moveTaskToBackground()
	{
		// moveTaskToBack has to run on the UI thread. true lets it work even when this activity is
		// not the root of its task.
		s_iglActivity.runOnUiThread( new Runnable() {
			public void run() {
				s_iglActivity.moveTaskToBack(true);
			}
		} );
	}
	
	/**
	 * This function will open the page of the application inside the google play market.
	 */
	public static void showStorePage() {
		// Requires iglActivity.m_activity to be set. Unlike sendEmail, ActivityNotFoundException
		// is not caught here and reaches the caller.
		String AppPKGName = iglActivity.m_activity.getPackageName();

		// Opens the page using the market link:
		String iglGoogleMarketLink = "market://details?id=" + AppPKGName;
		iglActivity.m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(iglGoogleMarketLink)));
	}
	
	/**
	 * This is just a general method for opening Intent.ACTION_VIEW, which is
	 * useful for opening various URL's.  So if you want to open web URL's,
	 * google-play URL's, mailto URL's ...
	 * 
	 * @param URL
	 */
	public static void startActionView(String URL) {
		// Same requirement as showStorePage: m_activity must be set, and a URL with no handler
		// throws to the caller.
		iglActivity.m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
	}
	
	// ****************************************************************************************
	// Shows a dialog on the UI thread
	// ****************************************************************************************
	private static void showDialog( String pTitle, String pMessage, final int DialogButtons ) {
		s_iglActivity.showDialogOnUiThread( pTitle, pMessage, DialogButtons );
	}
	
	// ****************************************************************************************
	// called once a button is pressed
	// ****************************************************************************************
	public static void sendDialogResults( int DialogButton )
	{
		// Forwards the pressed button, one of the DIALOG_BUTTON values, to native code.
		iglHelper.nativeDialogCallback( DialogButton );
	}
	
	// ****************************************************************************************
	// pass data to native that it can use to determine the correct path
	// ****************************************************************************************
	private static String getAbsolutePathOnExternalStorage( ApplicationInfo applicationInfo, String path )
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/" + applicationInfo.packageName + "/files/" + path;
	}
	
	
	// ****************************************************************************************
	// Clip-board
	// ****************************************************************************************
	/**
	 * Helpers to deal with which version of the clip-board manager we have.
	 * From API level 11 on, android.content.ClipboardManager is used.
	 */
	
	@SuppressLint("NewApi")
	public static boolean clipboardHasText() {
		boolean has = false;
		// SDK_INT > 10 means API 11 and up. There the clipboard service is
		// android.content.ClipboardManager, which extends the text version, so the cast holds.
		// hasPrimaryClip is true for any clip, not only text.
		if( Build.VERSION.SDK_INT > 10 )
		{
			android.content.ClipboardManager cm = (android.content.ClipboardManager) s_ClipboardManager;
			has = cm.hasPrimaryClip();
		}
		else
		{
			has = s_ClipboardManager.hasText();
		}
		
		return has;
	}
	
	@SuppressLint("NewApi")
	public static String clipboardGetText()
	{
		String p = "";
		if( Build.VERSION.SDK_INT > 10 )
		{
			android.content.ClipboardManager cm = (android.content.ClipboardManager) s_ClipboardManager;
			ClipData clipData = cm.getPrimaryClip();
			// An empty clipboard has no clip and reads as "".
			if( clipData == null )
				return p;
			// Only the first item is read. coerceToText turns URI or intent clips into text as
			// well.
			android.content.ClipData.Item item = clipData.getItemAt(0);
			
			// Gets the clipboard as text
			p = item.coerceToText(s_ApplicationContext).toString();
		}
		else
		{
			p = s_ClipboardManager.getText().toString();
		}
		
		return p;
	}
	
	@SuppressLint("NewApi")
	public static void clipboardSetText( final String text ) {
		// The clip is set on the UI thread asynchronously, so it may not be set yet when this
		// method returns.
		iglActivity.m_activity.runOnUiThread( new Runnable() {
			public void run() {
				if( Build.VERSION.SDK_INT > 10 )
				{
					ClipData.Item item = new ClipData.Item(text);
					ClipDescription clipDesc = new ClipDescription("plain text", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
					ClipData clipData = new ClipData(clipDesc, item);
					android.content.ClipboardManager cm = (android.content.ClipboardManager) s_ClipboardManager;
					cm.setPrimaryClip(clipData);
				}
				else
				{
					s_ClipboardManager.setText(text);
				}
			}
		} );
	}

	
	// ****************************************************************************************
	// Lets send some emails :)
	// ****************************************************************************************
	/**
	 * Email support
	 */
	@SuppressLint("InlinedApi")
	public static boolean sendEmail(String[] recipients, String subject, String body, boolean is_HTML) {
		boolean hasEmailSupport = false;

		final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));

		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The body always goes through Html.fromHtml, even when is_HTML is false. Tags in a plain
		// body are therefore parsed, and entities are decoded, so "a &lt; b" becomes "a < b".
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

		// Include proper HTML text when possible (requires SDK support from 4.1 and up)
		if (is_HTML && (android.os.Build.VERSION.SDK_INT >= 16))
			emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, body);

		// no activity can handle the intent
		try {
			// true means an email activity was started, not that mail was sent.
			s_iglActivity.startActivity(emailIntent);
			hasEmailSupport = true;
		} catch (ActivityNotFoundException e) {
		}
		return hasEmailSupport;
	}
	
	public static boolean hasSMSSupport()
	{
		boolean ret = false;
		// With no activity available, SMS is reported as unsupported.
		if ((iglActivity.m_activity != null) && 
			iglActivity.m_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ) {
			ret = true;
		}

		return ret;
	}
	
	@SuppressLint("NewApi")
	public static boolean sendSMS(String[] recipients, String body) {
		boolean hasSMSSupport = false;
		if (hasSMSSupport()) {
			Intent smsIntent;

			// recipients must be non-null. An empty array takes the no-recipient branch.
			if ( recipients.length > 0 ) {
				String seperator;

				// Samsung devices use comma (',')
				if ( android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") ) {
					seperator = ",";	
				} else {
					// default seperator for android
					seperator = ";";
				}
					
				// concatenate receipient list
				StringBuilder smsTo = new StringBuilder();
				// Joins the recipients with the separator: ["123", "456"] gives "smsto:123;456",
				// or "smsto:123,456" on samsung devices.
				for (int i = 0; i < recipients.length; i++) {
					if (i > 0) {
						smsTo.append(seperator);
					}
					smsTo.append(recipients[i]);
				}

				// The final smsto address:
				smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setData(Uri.parse("smsto:" + smsTo.toString()));	// "smsto:" is sms specific
				smsIntent.putExtra("sms_body", body);

				// Prefer the default SMS app when one is set
				if (Build.VERSION.SDK_INT >= 19) {
					String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(iglActivity.m_activity);

					if (defaultSmsPackageName != null) {
						smsIntent.setPackage(defaultSmsPackageName);
					}
				}
			} else {
				// No recipient address was given.
				// In this case we'll try to create a message anyway.
				if (Build.VERSION.SDK_INT >= 19) {
					smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"));
					smsIntent.putExtra("sms_body", body);
					String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(iglActivity.m_activity);
					if (defaultSmsPackageName != null) {
						smsIntent.setPackage(defaultSmsPackageName);
					}
					// Hangouts needs a placeholder address when no recipient is given
					String smsPackage = smsIntent.getPackage();
					if (smsPackage != null && smsPackage.equalsIgnoreCase("com.google.android.talk")) {
						smsIntent.putExtra("address", "55555555555");
					}
				} else {
					smsIntent = new Intent(Intent.ACTION_VIEW);
					// Before API 19 there is no data URI, so the MIME type selects the messaging
					// app.
					smsIntent.setType("vnd.android-dir/mms-sms");
					smsIntent.putExtra("sms_body", body);
				}
			}
			// no activity can handle the intent
			try {
				// true means an activity was started, not that a message was sent.
				s_iglActivity.startActivity(smsIntent);
				hasSMSSupport = true;
			} catch (ActivityNotFoundException e) {
			}
		}
		return hasSMSSupport;
	}
	
	
	// ****************************************************************************************
	// Contacts
	// ****************************************************************************************	
	public static void getEmailContacts() {
		// The contact lookup runs on a new thread, so the native callback is called from that
		// thread, not the UI thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				iglContactManager.FindEmailContacts();
				String[] names = iglContactManager.GetContactNameArray();
				String[] emails = iglContactManager.GetContactEmailArray();
				iglHelper.emailContactListRecived(names, emails);
			}
		});
		t.start();
	}

	public static void getPhoneContacts() {
		// Same threading as getEmailContacts: phoneContactListRecived is called from the new
		// thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				iglContactManager.FindPhoneContacts();
				String[] names = iglContactManager.GetContactNameArray();
				String[] phones = iglContactManager.GetContactPhoneArray();
				iglHelper.phoneContactListRecived(names, phones);
			}
		});
		t.start();
	}
	
	// ****************************************************************************************
	// JNI Calls
	// ****************************************************************************************
	private static native void nativeSetEditTextDialogResult( byte[] utf8_text );
	private static native void nativeSetApkPath(String apkPath);
	private static native void nativeSetInternalAssetPath(String path);
	private static native void nativeSetInternalLibPath(String path);
	private static native void nativeSetInternalDocPath(String path);
	private static native void nativeSetInternalCachePath(String path);
	private static native void emailContactListRecived(String[] names, String[] emails);
	private static native void phoneContactListRecived(String[] names, String[] phones);
	private static native void nativeExtractFromApkPath();
	private static native void nativeDialogCallback( final int DialogButton );

	
	// ****************************************************************************************
	// The following is for developer use
	// ****************************************************************************************

	/**
	 * Developer hook for attaching a native debugger; currently does nothing.
	 */
	private static void startGdbServer()
	{
	}
}
