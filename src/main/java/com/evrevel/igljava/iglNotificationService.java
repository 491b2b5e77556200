/*
 * Posts push and scheduled local notifications from an IntentService, and keeps the
 * push-registration state in shared preferences. A receiver calls runIntentInService, which takes
 * the shared static wake lock and starts the concrete subclass; onHandleIntent dispatches on the
 * intent action and gives the lock back in its finally block. Registration moves through the GCM_*
 * values stored under PREF_PUSH_STATUS, and tokens are handed to native code through
 * registerPushToken and unRegisterPushToken. Local notifications are alarm broadcasts keyed by
 * their time stamp. Each stamp is recorded in local_notify.txt so it can be cancelled later, and
 * on API 16+ notifications can be merged into one inbox summary whose entries persist in
 * group_notify.txt. The static helpers read m_mainContext, so init must run first.
 */
package com.evrevel.igljava;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses supply the icon, app name, activity to open and local-notification action; the
 * service is also the listener for its own MediaPlayer.
 */
public abstract class iglNotificationService extends IntentService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public iglNotificationService()
	{
		super("Notification Service");
	}

	protected abstract int            getResourceAppIcon();
	protected abstract int            getResourceAppName();
	protected abstract Class<?>       getActivityClass();
    /**
     * onHandleIntent sends an intent to handleLocalNotification only when its action equals this
     * string.
     */
    protected abstract String		  getNotificationString();

	/**
	 * Stores the activity that every static helper below uses for preferences, files and system
	 * services; most of them dereference it without a null check.
	 */
	static void init(iglActivity context)
	{
		m_mainContext = context;
	}

	/**
	 * Name of the shared-preferences file that holds every key below, including the group title
	 * and text.
	 */
	public static final String PREF_PUSH_NOTIFICATIONS = "push_notifications";
	public static final String PREF_REGISTRAION_ID     = "registration_id";
	public static final String PREF_PUSH_STATUS        = "push_status";
	public static final String PREF_SENDER_ID          = "sender_id";
	public static final String PREF_GROUP_TITLE        = "group_title";
	public static final String PREF_GROUP_TEXT         = "group_text";

	/**
	 * Status flow: DISABLED, then REGISTRATION (request sent), then TOKEN_RECIVED (token saved and
	 * passed to native code), then ENABLED (TokenRegisterd); removal goes UNREGISTER (request
	 * sent), then REMOVE_TOKEN (confirmed), then DISABLED (TokenUnRegistered).
	 */
	public static final int GCM_DISABLED       = 0;
	public static final int GCM_REGISTRATION   = 1;
	public static final int GCM_TOKEN_RECIVED  = 2;
	public static final int GCM_ENABLED        = 3;
	public static final int GCM_UNREGISTER     = 4;
	public static final int GCM_REMOVE_TOKEN   = 5;
	
	/**
	 * Id of the grouped inbox summary; a local notification posted with the same notify_id would
	 * replace it.
	 */
	public static final int GROUP_NOTIFICATION_ID = 1337;
    
    private static iglActivity m_mainContext = null;

    /**
     * Non-null while a sound is loading or playing; a new sound is skipped while it is set.
     */
    private MediaPlayer m_MediaPlayer = null;
	
	// use this to synchronize access to sWakeLock
	private static final Object LOCK = iglNotificationService.class;

	/**
	 * One lock for the whole process, created lazily on first use; wake locks are
	 * reference-counted by default, so each acquire here pairs with one release in onHandleIntent.
	 */
	private static PowerManager.WakeLock sWakeLock;
	
	/**
	 * Keeps the device awake from the receiver until the service has handled the intent; className
	 * names the concrete subclass, because this class is abstract.
	 */
	public static void runIntentInService(Context context, Intent intent, String className)
	{
		synchronized(LOCK)
		{
			if(sWakeLock == null)
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iglNotificationService");
			}
		}
		
		sWakeLock.acquire();

		// Redirects the intent to the service while keeping its action and extras.
		intent.setClassName(context, className);
		context.startService(intent);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time; an unmatched action is
	 * ignored, but the lock is still released.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			String action = intent.getAction();
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
			{
				handleRegistration(intent);
			}
			else if (action.equals("com.google.android.c2dm.intent.RECEIVE"))
			{
				handlePushNotification(intent);
			}
            else if(action.equals(getNotificationString())) {
                handleLocalNotification(intent);
            }
		}
		finally
		{
			// wake lock
			synchronized(LOCK)
			{
				sWakeLock.release();
			}
		}
	}

	/**
	 * The three extras are checked independently, so one intent can record a token and also log an
	 * error.
	 */
	private void handleRegistration(Intent intent)
	{
		String registration_id = intent.getStringExtra("registration_id");
		String error           = intent.getStringExtra("error");
		String unregistered    = intent.getStringExtra("unregistered");

		// registration succeeded
		if (registration_id != null)
		{
			// commit writes synchronously, so the new status is stored before native code is told
			// about the token.
			SharedPreferences        pref = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
			SharedPreferences.Editor edit = pref.edit();

			edit.putInt(PREF_PUSH_STATUS, GCM_TOKEN_RECIVED);
			edit.putString(PREF_REGISTRAION_ID, registration_id);
			edit.commit();

			registerPushToken(registration_id);
		}

		// unregistration succeeded
		if (unregistered != null)
		{
			SharedPreferences        pref = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
			SharedPreferences.Editor edit = pref.edit();

			edit.putInt(PREF_PUSH_STATUS, GCM_REMOVE_TOKEN);
			// Status REMOVE_TOKEN lets CheckForUnfinishedRegistration repeat unRegisterPushToken
			// if native code never confirms.
			edit.putString(PREF_REGISTRAION_ID, "");
			edit.commit();

			unRegisterPushToken();
		}

		// last operation (registration or unregistration) returned an error; 
		if (error != null && !"SERVICE_NOT_AVAILABLE".equals(error))
		{
			Log.i("iglIntentService", "Received error: " + error);
		}
	}

	/**
	 * Shows the "alert" extra under the app name; the fixed id 5 makes each push replace the
	 * previous one.
	 */
	private void handlePushNotification(Intent intent)
	{
		String alert   = intent.getExtras().getString("alert");
		String badge   = intent.getExtras().getString("badge");
		String option1 = intent.getExtras().getString("button");

		Log.i("iglIntentService", alert);
		
        NotificationCompat.Builder noti = new NotificationCompat.Builder(getApplicationContext());
        noti.setContentTitle(getString(getResourceAppName()));
        noti.setContentText(alert);
        noti.setSmallIcon(getResourceAppIcon());

		// Expanded big-text style exists only from API 16.
		if (android.os.Build.VERSION.SDK_INT >= 16)
		{
			noti.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
		}

		Intent result_intent = new Intent(this, getActivityClass());
		// CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
		// stacking a new one; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
		// every notification.
		result_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending_intent = PendingIntent.getActivity(this, 0, result_intent, PendingIntent.FLAG_UPDATE_CURRENT);

		noti.setContentIntent(pending_intent);
		Notification notification = noti.build();
		// Assigning replaces any flags the builder set, leaving only auto-cancel, so a tap
		// dismisses the notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(5, notification);
	}
	
	/**
	 * Reads the extras written by ScheduleLocalNotification; time_stamp is in seconds.
	 */
	protected void handleLocalNotification(Intent intent)
	{
		final String notification_title       = intent.getExtras().getString("notify_title");
		final String notification_description = intent.getExtras().getString("notify_body");
		final String sound_path               = intent.getExtras().getString("notify_sound_path");
		final int    badge_number             = intent.getExtras().getInt("notify_badge_number");		
        final long   time_stamp               = intent.getExtras().getLong("time_stamp");
		final int    id                       = intent.getExtras().getInt("notify_id");
			
		Log.i("iglIntentService", notification_description);
		
		// When grouping succeeds, groupLocalNotifications has already cancelled the earlier
		// individual notifications and posted the summary, so nothing is posted here.
		if(android.os.Build.VERSION.SDK_INT < 16 || !groupLocalNotifications(id, notification_description))
        {
            NotificationCompat.Builder noti = new NotificationCompat.Builder(getApplicationContext());
            noti.setContentTitle(notification_title);
            noti.setContentText(notification_description);
            // A zero badge shows no number.
            if(badge_number != 0)
                noti.setNumber(badge_number);
            noti.setSmallIcon(getResourceAppIcon());
            // Seconds to milliseconds, e.g. 60 becomes 60000.
            noti.setWhen(time_stamp * 1000);

            if(Build.VERSION.SDK_INT >= 16)
            {
                noti.setStyle(new NotificationCompat.BigTextStyle().bigText(notification_description));
            }

            Intent result_intent = new Intent(this, getActivityClass());
            result_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending_intent = PendingIntent.getActivity(this, 0, result_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            noti.setContentIntent(pending_intent);
            Notification notification = noti.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is notify_id, the id CancelLocalNotification and the grouped
            // summary cancel it by.
            notificationManager.notify(id, notification);
        }

		// play sound
		// On the main thread, whose looper delivers the player's callbacks; this worker's looper
		// quits once the intent is handled.
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
        // The literal string "null" means no sound.
        if (!sound_path.equals("null") && m_MediaPlayer == null) {
            m_MediaPlayer = new MediaPlayer();
            m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            try {
                m_MediaPlayer.setDataSource(iglNotificationService.this, Uri.parse("file://" + sound_path));
            }
            catch (Exception e) {
                e.printStackTrace();
                m_MediaPlayer.release();
                m_MediaPlayer = null;
                return;
            }
            m_MediaPlayer.setOnPreparedListener(iglNotificationService.this);
            m_MediaPlayer.setOnCompletionListener(iglNotificationService.this);
            m_MediaPlayer.setOnErrorListener(iglNotificationService.this);
            // Preparation runs asynchronously; onPrepared starts playback, and onCompletion or
            // onError releases the player.
            m_MediaPlayer.prepareAsync();
        }
		} });
	}

    /**
     * Returns true when a summary was posted. Without a stored group title it returns false and
     * leaves the file alone. Otherwise it loads earlier (int id, UTF text) pairs from
     * group_notify.txt, cancels each one's own notification, deletes the file, adds the new entry
     * and rewrites the file. Example: the file holds 7:"A" and id 9 "B" arrives; the map becomes
     * {7:A, 9:B}, notification 7 is cancelled, a two-line summary is posted and the result is
     * true. With no file, the map is {9:B} and the result is false.
     */
    private boolean groupLocalNotifications(int id, String notification_description)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences pref                  = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);

        String notify_title                     = pref.getString(PREF_GROUP_TITLE, "");
        if(notify_title.isEmpty())
            return false;
        String notify_desc                      = pref.getString(PREF_GROUP_TEXT, "");

        // TreeMap keeps the lines in ascending id order; a repeated id replaces its earlier text
        // instead of adding a line.
        Map<Integer,String> notifications = new TreeMap<Integer,String>();

        try
        {
            File input_file            = new File(getFilesDir(), "group_notify.txt");
            DataInputStream input_data = new DataInputStream(new FileInputStream(input_file));

            try
            {
                while(true)
                {
                    int id_index               = input_data.readInt();
                    String notification_string = input_data.readUTF();
                    // The summary supersedes the individual notification.
                    notificationManager.cancel(id_index);
                    notifications.put(id_index, notification_string);
                }
            }
            catch(EOFException e)
            {
                input_data.close();
                // The file is written again below with the merged entries.
                input_file.delete();
            }
        } catch (FileNotFoundException e)
        {
        } catch (IOException e) {
        }

        // A missing file leaves the map empty, so the current entry is alone and no summary is
        // posted.
        notifications.put(id, notification_description);
        if (notifications.size() > 1)
        {
            NotificationCompat.Builder noti = new NotificationCompat.Builder(getApplicationContext());
            noti.setContentTitle(notify_title);
            noti.setContentText(notify_desc);
            // The count includes the current notification.
            noti.setNumber(notifications.size());
            noti.setSmallIcon(getResourceAppIcon());

            NotificationCompat.InboxStyle inbox_style = new NotificationCompat.InboxStyle();
            for (String notification_string : notifications.values())
            {
                inbox_style.addLine(notification_string);
            }
            inbox_style.setSummaryText(notify_desc);
            noti.setStyle(inbox_style);

            Intent result_intent = new Intent(this, getActivityClass());
            result_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending_intent = PendingIntent.getActivity(this, 0, result_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            noti.setContentIntent(pending_intent);
            Notification notification = noti.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(GROUP_NOTIFICATION_ID, notification);
        }

        try
        {
            File output_file           = new File(getFilesDir(), "group_notify.txt");
            // append false truncates, so the file holds exactly the merged map.
            DataOutputStream data_file = new DataOutputStream(new FileOutputStream(output_file, false));
            for(Map.Entry<Integer, String> entry : notifications.entrySet())
            {
                int key = entry.getKey();
                String value = entry.getValue();
                data_file.writeInt(key);
                data_file.writeUTF(value);
            }
            data_file.flush();
            data_file.close();
        }
        catch (FileNotFoundException e) {
            Log.i("iglNotificationService", "failed to create/open group_notify.txt");
        } catch (IOException e) {
        }
        // Same condition as the summary post above, so the caller skips its own post exactly when
        // a summary exists.
        return notifications.size() > 1;
    }

    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    /**
     * Releases the player once the sound ends, so the next sound can play.
     */
    public void onCompletion(MediaPlayer player) {
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, which then finds the field already
     * null.
     */
    public boolean onError(MediaPlayer player, int arg1, int arg2) {
        Log.i("iglNotificationService", "error: " + arg1 + ", " + arg2);
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
        return false;
    }

	/**
	 * Implemented in native code; called with a new token, or when the stored status still awaits
	 * native confirmation.
	 */
	public static native void registerPushToken(String token);
	public static native void unRegisterPushToken();
	
	/**
	 * Does nothing when the same sender is already ENABLED, resends a saved token when it is
	 * TOKEN_RECIVED, and otherwise sends a new registration request. A different sender always
	 * forces a new request; a SecurityException leaves the status unchanged.
	 */
	public static void RegisterForPushNotifications(String sender_id)
	{
		SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
		int status             = pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED);
		String token           = pref.getString(PREF_REGISTRAION_ID, null);
        // Defaults to "", so the first call with any non-empty sender takes the request path.
        String saved_sender    = pref.getString(PREF_SENDER_ID, "");

        if(saved_sender.equals(sender_id)) {
            if (status == GCM_ENABLED)
                return;

            if (status == GCM_TOKEN_RECIVED && token != null) {
                registerPushToken(token);
                return;
            }
        }

		try
		{
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(m_mainContext.getApplicationContext(), 0, new Intent(), 0));
			registrationIntent.putExtra("sender", sender_id);
			m_mainContext.startService(registrationIntent);

			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREF_PUSH_STATUS, GCM_REGISTRATION);
            editor.putString(PREF_SENDER_ID, sender_id);
			editor.commit();
		}
		catch (SecurityException e) {}
	}

	/**
	 * The status becomes UNREGISTER even when the request throws; handleRegistration later moves
	 * it to REMOVE_TOKEN.
	 */
	public static void UnRegisterForPushNotifications()
	{
		try
		{
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gsf");
			unregIntent.putExtra("app", PendingIntent.getBroadcast(m_mainContext.getApplicationContext(), 0, new Intent(), 0));
			m_mainContext.startService(unregIntent);
		}
		catch (SecurityException e) {}

		SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_PUSH_STATUS, GCM_UNREGISTER);
		editor.commit();
	}

	/**
	 * True as soon as a token has been received, before native code confirms it.
	 */
	public static boolean IsRegisterdForPushNotifications()
	{
		SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
		int status = pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED);
		if(status == GCM_ENABLED || status == GCM_TOKEN_RECIVED)
			return true;
		else
			return false;						
	}
	
	/**
	 * Only TOKEN_RECIVED advances; every other status is left as it is.
	 */
	public static void TokenRegisterd()
	{
		SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
		int status = pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED);
		if(status == GCM_TOKEN_RECIVED) 
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREF_PUSH_STATUS, GCM_ENABLED);
			editor.commit();
		}
	}

	/**
	 * Only REMOVE_TOKEN moves to DISABLED.
	 */
	public static void TokenUnRegistered()
	{
		SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
		int status = pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED);
		if(status == GCM_REMOVE_TOKEN)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREF_PUSH_STATUS, GCM_DISABLED);
			editor.commit();
		}
	}
	
	/**
	 * Repeats the native call for a status native code has not yet confirmed; for example,
	 * TOKEN_RECIVED with a non-empty saved token calls registerPushToken again.
	 */
	public static void CheckForUnfinishedRegistration()
	{
        SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
        switch(pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED))
        {
            case GCM_TOKEN_RECIVED:
            {
                String token = pref.getString(PREF_REGISTRAION_ID, "");
                if(!token.isEmpty())
                    registerPushToken(token);
            }
            break;

            case GCM_REMOVE_TOKEN:
            {
                unRegisterPushToken();
            }
            break;

            default:
            break;
        }
	}

    /**
     * Below API 16 nothing is stored, so grouping stays off; an empty title also turns it off.
     */
    public static void SetupGroupNotification(String title, String text)
    {
        if(android.os.Build.VERSION.SDK_INT >= 16)
        {
            SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_GROUP_TITLE, title);
            editor.putString(PREF_GROUP_TEXT, text);
            editor.commit();
        }
    }

	/**
	 * time_stamp is seconds since the epoch; RTC_WAKEUP takes milliseconds, hence the factor 1000.
	 * The request code (int)time_stamp identifies the alarm, so a second schedule with the same
	 * stamp replaces the first one's extras. Nothing happens when init has not run.
	 */
	public static void ScheduleLocalNotification(int id, long time_stamp, String title, String message, int badge_number, String sound_path)
	{
		Intent my_intent = null;
		if(m_mainContext != null)
		{
            my_intent = new Intent(iglActivity.notification_string);
            my_intent.putExtra("notify_title",       title);
			my_intent.putExtra("notify_body",        message);
			my_intent.putExtra("notify_sound_path",  sound_path);
			my_intent.putExtra("notify_badge_number",badge_number);
			my_intent.putExtra("notify_id", id);
			my_intent.putExtra("time_stamp", time_stamp);
			PendingIntent pending_intent = PendingIntent.getBroadcast(m_mainContext, (int)time_stamp, my_intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Recorded so CancelAllLocalNotifications can rebuild the PendingIntent.
			LogTimeStamp(time_stamp);

			AlarmManager alarm = (AlarmManager) m_mainContext.getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, time_stamp * 1000, pending_intent);
		}
	}

	/**
	 * Intent matching ignores extras, so the same action and request code find the alarm's
	 * PendingIntent; FLAG_CANCEL_CURRENT also cancels it. Returns false only when init has not
	 * run.
	 */
	public static boolean CancelLocalNotification(int id, long time_stamp)
	{
        if(m_mainContext == null)
            return false;

        Intent my_intent = new Intent(iglActivity.notification_string);
        PendingIntent pending_intent = PendingIntent.getBroadcast(m_mainContext, (int)time_stamp, my_intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarm = (AlarmManager) m_mainContext.getSystemService(Service.ALARM_SERVICE);
        alarm.cancel(pending_intent);

        NotificationManager nm = (NotificationManager) m_mainContext.getSystemService(Service.NOTIFICATION_SERVICE);
        nm.cancel(id);
        RemoveTimeStamp(time_stamp);
        return true;
	}
	
	/**
	 * Cancels the alarm for every recorded stamp and deletes the log, clears all of this app's
	 * posted notifications, and removes the group file so grouping starts empty. A missing log
	 * skips straight to cancelAll.
	 */
	public static void CancelAllLocalNotifications()
	{
		try
		{
			File inputFile = new File(m_mainContext.getFilesDir(), "local_notify.txt");
            DataInputStream data_file = new DataInputStream(new FileInputStream(inputFile));
			
			try
			{
				while(true)
				{
					long time = data_file.readLong();
					Intent my_intent = new Intent(iglActivity.notification_string);
					Log.i("iglNotificationService", "removing: " + Long.toString(time));
					PendingIntent pending_intent = PendingIntent.getBroadcast(m_mainContext, (int)time, my_intent, PendingIntent.FLAG_CANCEL_CURRENT);

					AlarmManager alarm = (AlarmManager) m_mainContext.getSystemService(Service.ALARM_SERVICE);
					alarm.cancel(pending_intent);
				}
			}
			catch(EOFException e)
			{
				data_file.close();
				inputFile.delete();
			}
		} catch (FileNotFoundException e)
		{
		} catch (IOException e) {
		}
		
		NotificationManager nm = (NotificationManager) m_mainContext.getSystemService(Service.NOTIFICATION_SERVICE);
		nm.cancelAll();

        try
        {
            File group_notify = new File(m_mainContext.getFilesDir(), "group_notify.txt");
            group_notify.delete();
        }
        catch( NullPointerException e)
        {
        }
	}
    
    /**
     * Appends one 8-byte long per call; scheduling the same stamp twice records it twice.
     */
    private static void LogTimeStamp(long time_stamp)
    {
    	try
    	{
        	File file = new File(m_mainContext.getFilesDir(), "local_notify.txt");
        	DataOutputStream data_file = new DataOutputStream(new FileOutputStream(file, true));
        	data_file.writeLong(time_stamp);
        	data_file.flush();
        	data_file.close();
        } catch (FileNotFoundException e) {
			Log.i("iglNotificationService", "failed to create/open local_notify.txt");
        } catch (IOException e) {
 			Log.i("iglNotificationService", "failed to add int to data stream");           	
		}
    }
    
    /**
     * Copies every stamp except the matching ones to a temporary file and renames it over the log;
     * for example, [100, 200, 100] minus 100 leaves [200].
     */
    private static void RemoveTimeStamp(long time_stamp)
    {
        try 
        {
            File input_file = new File(m_mainContext.getFilesDir(), "local_notify.txt");
            DataInputStream data_file = new DataInputStream(new FileInputStream(input_file));
            
        	File swap_file = new File(m_mainContext.getFilesDir(), "local_notify_temp.txt");
        	DataOutputStream data_swap = new DataOutputStream(new FileOutputStream(swap_file));

        	try
        	{
        		while(true)
        		{
        			long ts = data_file.readLong();
        			if(ts != time_stamp)
        			{
        	        	data_swap.writeLong(ts);
        			}
        		}        		
        	}
        	catch(EOFException e)
        	{
        		data_file.close();
        		data_swap.close();
        		swap_file.renameTo(input_file);
        	}
        } catch (FileNotFoundException e) {
			Log.i("iglNotificationService", "failed to create/open local_notify.txt");
        } catch (IOException e) {
 			Log.i("iglNotificationService", "failed to add int to data stream");           	
		}    	
    }
}
