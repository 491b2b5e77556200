/*
 * Checks iglHelper, the static bridge the engine calls, against Robolectric shadows. Each test
 * sets the device state it needs, such as build fields, memory, connectivity, locale, time zone,
 * package features or a contacts provider. It then compares what the helper returns, starts or
 * hands to the engine. The locale, separator and time zone tests run without startGame and restore
 * the global default in finally, so later tests see the original. Work the helper posts or runs on
 * other threads is drained with idle or await before any assertion.
 */
package com.evrevel.igljava;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephony;

/** Device and app info, clipboard, mail and SMS, contacts, store page and process control, called as the engine calls them. */
public class DeviceHelpersTest extends GameTestBase
{
	@Test
	public void deviceAndAppInfo() throws InterruptedException
	{
		// Set in lower case; the getters below are expected to capitalise the first letter, so
		// nexus 7 becomes Nexus 7, asus becomes Asus and grouper becomes Grouper.
		ShadowBuild.setModel("nexus 7");
		ShadowBuild.setManufacturer("asus");
		ShadowBuild.setDevice("grouper");
		startGame();
		assertEquals("Game", iglHelper.getAppName());
		assertEquals("1.10", iglHelper.getAppVersion());
		assertEquals("com.evrevel.game", iglHelper.getiglPackageName());
		assertEquals(Environment.getDataDirectory().getPath(), iglHelper.getDataDirectory());
		assertNotNull(iglHelper.getAssetManager());

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 3000000;
		memory.threshold = 1000000;
		memory.lowMemory = true;
		// The memory info is passed through unchanged: availMem 3000000, threshold 1000000 and
		// lowMemory true.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(3000000, iglHelper.getAvailableMemory());
		assertEquals(1000000, iglHelper.getLowMemoryThreshold());
		assertTrue(iglHelper.isLowMemory());

		assertEquals("Nexus 7", iglHelper.getDeviceModel());
		// Spaces are removed after capitalising, so Nexus 7 becomes Nexus7.
		assertEquals("Nexus7", iglHelper.getDeviceModelNoSpaces());
		assertEquals("Asus", iglHelper.getDeviceManufacturer());
		assertEquals("Grouper", iglHelper.getDeviceName());
		assertEquals(Build.VERSION.RELEASE, iglHelper.getSystemVersion());
		assertEquals(35, iglHelper.getAPILevel());

		Locale locale = Locale.getDefault();
		try
		{
			// Language, language_COUNTRY and country code all follow the default locale at the
			// time of the call.
			Locale.setDefault(new Locale("pt", "BR"));
			assertEquals("pt", iglHelper.getCurrentLanguage());
			assertEquals("pt_BR", iglHelper.getLocale());
			assertEquals("BR", iglHelper.getCountryCode());
		}
		finally
		{
			// Restored even when an assertion fails, so other tests keep the original default.
			Locale.setDefault(locale);
		}

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile connected with wifi disconnected gives INTERNET_MOBILE. Once wifi is only
		// connecting the result is INTERNET_WIFI, so a connecting wifi already counts and is
		// preferred over mobile.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(iglHelper.INTERNET_MOBILE, iglHelper.getIsInternetConnection());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertEquals(iglHelper.INTERNET_WIFI, iglHelper.getIsInternetConnection());

		// The first line under the OpenUDID_manager tag is "sync " followed by the id; getUDID
		// must return that id.
		String udid = ShadowLog.getLogsForTag("OpenUDID_manager").get(0).msg.substring("sync ".length());
		assertEquals(udid, iglHelper.getUDID());
		String mac = iglHelper.getMacAddress();
		assertNotNull(mac);
		String uuid = iglHelper.getUUID();
		// The round trip through UUID.fromString requires the canonical lower-case dashed form.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		String created = iglHelper.createUUID();
		assertEquals(created, UUID.fromString(created).toString());
		// createUUID makes a new value on each call, while getUUID returns the stored one.
		assertNotEquals(uuid, created);
		// After a full restart, the same UUID and MAC must be read back from GamePreferences, the
		// name GameActivity sets as SHARED_PREFS_NAME, rather than being made again.
		controller.pause().stop().destroy();
		startGame();
		assertEquals(uuid, iglHelper.getUUID());
		assertEquals(mac, iglHelper.getMacAddress());
		SharedPreferences prefs = activity.getSharedPreferences("GamePreferences", Context.MODE_PRIVATE);
		assertEquals(uuid, prefs.getString(iglHelper.UUID_PREF_KEY, null));
		assertEquals(mac, prefs.getString(iglHelper.MAC_PREF_KEY, null));
	}

	@Test
	public void appVersionDropsLastComponentOfVersionName()
	{
		startGame();
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		String[][] cases = { { "2.0.1", "2.0" }, { "1.0.0", "1.0" }, { "1.2.3.4", "1.2.3" }, { "7", "" } };
		for (String[] c : cases)
		{
			// The package info is changed in place and read again on each getAppVersion call; the
			// failure message names the input.
			packages.getInternalMutablePackageInfo("com.evrevel.game").versionName = c[0];
			assertEquals(c[0], c[1], iglHelper.getAppVersion());
		}
	}

	@Test
	public void separatorsFollowLocale()
	{
		Locale locale = Locale.getDefault();
		// locale, decimal, grouping: non-breaking spaces become ' ', other non-ASCII falls back to '.' and ','
		Object[][] cases = {
			{ Locale.US, '.', ',' },
			{ Locale.GERMANY, ',', '.' },
			{ new Locale("ru", "RU"), ',', ' ' },
			{ Locale.FRANCE, ',', ' ' },
			{ new Locale("de", "CH"), '.', ',' },
			{ new Locale("ar", "EG"), '.', ',' },
		};
		try
		{
			for (Object[] c : cases)
			{
				// Only the default locale changes between cases; the failure message names the
				// locale that failed.
				Locale.setDefault((Locale) c[0]);
				assertEquals(c[0].toString(), c[1], iglHelper.getDecimalSeparator());
				assertEquals(c[0].toString(), c[2], iglHelper.getGroupingSeparator());
			}
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void timeZoneOffsetAddsDaylightSavingOnlyWhileInEffect()
	{
		TimeZone zone = TimeZone.getDefault();
		// Index of the month six months from now, wrapping past December; in July (6) it is (6 +
		// 6) % 12 = 0, January.
		int away = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
		try
		{
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
			// The offset is given in seconds: minus five hours is -18000.
			assertEquals(-18000, iglHelper.getTimeZoneOffset());
			assertEquals("GMT-05:00 (GMT-05:00) offset -18000", iglHelper.getTimeZoneDetails());
			// daylight time all year
			TimeZone.setDefault(new SimpleTimeZone(-18000000, "AllYear", Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 86400000));
			// While daylight time is in effect the offset gains an hour, -18000 + 3600 = -14400,
			// but the details text still ends with the raw -18000.
			assertEquals(-14400, iglHelper.getTimeZoneOffset());
			assertTrue(iglHelper.getTimeZoneDetails().endsWith("offset -18000"));
			// daylight time only in a month half a year away
			TimeZone.setDefault(new SimpleTimeZone(-18000000, "Later", away, 1, 0, 0, away, 15, 0, 0));
			assertEquals(-18000, iglHelper.getTimeZoneOffset());
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void clipboardRoundTrip() throws InterruptedException
	{
		startGame();
		// An empty clipboard reads as the empty string, not null.
		assertEquals("", iglHelper.clipboardGetText());
		// The setter is called from a thread other than the main one, as the engine calls it;
		// idle(0) then runs whatever it posted before the read-back.
		Thread engineThread = new Thread(() -> iglHelper.clipboardSetText("copy me"));
		engineThread.start();
		engineThread.join();
		idle(0);
		assertTrue(iglHelper.clipboardHasText());
		assertEquals("copy me", iglHelper.clipboardGetText());
	}

	@Test
	public void mailAndSmsStartTheirApps()
	{
		startGame();
		// The final true marks the body as HTML. EXTRA_TEXT gets the rendered text, with the tags
		// removed and &amp; decoded, and EXTRA_HTML_TEXT gets the markup as given.
		assertTrue(iglHelper.sendEmail(new String[] { "a@x.com", "b@y.com" }, "Hello", "<b>Hi</b> &amp; bye", true));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertArrayEquals(new String[] { "a@x.com", "b@y.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi & bye", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals("<b>Hi</b> &amp; bye", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));

		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		// Without the telephony feature, both hasSMSSupport and sendSMS return false and no
		// activity is started.
		packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertFalse(iglHelper.hasSMSSupport());
		assertFalse(iglHelper.sendSMS(new String[] { "123" }, "hi"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms.app");
		assertTrue(iglHelper.hasSMSSupport());
		// Numbers are joined with ';' and the intent targets the default SMS package. For the
		// samsung manufacturer the separator becomes ','.
		assertTrue(iglHelper.sendSMS(new String[] { "123", "456" }, "hi"));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:123;456", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertEquals("com.sms.app", sms.getPackage());
		ShadowBuild.setManufacturer("samsung");
		assertTrue(iglHelper.sendSMS(new String[] { "123", "456" }, "hi"));
		assertEquals("smsto:123,456", shadowOf(activity).getNextStartedActivity().getDataString());

		// With checkActivities on, starting an activity that nothing resolves fails, so sendEmail
		// returns false and nothing is recorded as started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(iglHelper.sendEmail(new String[] { "a@x.com" }, "Hello", "body", false));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** The device's contacts: name and address (or number) rows of the data table. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Paths ending in emails get address rows and all other paths get phone rows. The rows
			// include a malformed address, a name equal to its address or number, and null names
			// and values.
			String[][] rows = uri.getPath().endsWith("emails")
					? new String[][] { { "Bob", "bob@x.com" }, { "Ann", "ann@x.com" }, { "Al", "a@" }, { "c@x.com", "c@x.com" }, { "Cy", null }, { null, "dan@x.com" } }
					: new String[][] { { "Zed", "555123456" }, { "Amy", "12345678" }, { "Bo", "+44 20 7946" }, { "555123457", "555123457" }, { null, "555123458" } };
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows)
			{
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
				{
					// Only the display_name and data1 columns are filled; any other requested
					// column is null.
					values[i] = projection[i].equals("display_name") ? row[0] : projection[i].equals("data1") ? row[1] : null;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Test
	public void contactsReachEngineFilteredAndSortedByName() throws InterruptedException
	{
		// Registered under the contacts authority before startGame, so the helper's queries reach
		// this provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		startGame();
		iglHelper.getEmailContacts();
		// Only Ann and Bob reach the engine, sorted by name. The malformed address, the row whose
		// name equals its address and the rows with a null name or value are dropped.
		await(() -> engine().contains("emailContactListRecived([Ann, Bob], [ann@x.com, bob@x.com])"));
		iglHelper.getPhoneContacts();
		// Bo and Zed are kept, sorted by name with their numbers in the same order. Amy, the
		// number used as a name and the null name are dropped.
		await(() -> engine().contains("phoneContactListRecived([Bo, Zed], [+44 20 7946, 555123456])"));
	}

	@Test
	public void storePageUrlBackgroundAndTermination()
	{
		startGame();
		iglHelper.showStorePage();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.evrevel.game", store.getDataString());
		iglHelper.startActionView("http://game.test/news");
		assertEquals("http://game.test/news", shadowOf(activity).getNextStartedActivity().getDataString());

		iglHelper.moveTaskToBackground();
		idle(0);
		// The move to the background is posted, so the looper is idled first.
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		iglHelper.terminateProcess();
		// terminateProcess kills the app's own process id.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertThrows(NullPointerException.class, () -> iglHelper.killGame());
	}
}
