/*
 * Robolectric tests of the game's local and push notifications, driven through
 * iglNotificationService. Each test calls startGame() and then clears the started-service record,
 * so getNextStartedService sees only what the test itself causes. A local notification is
 * scheduled as an AlarmManager alarm, and its saved broadcast is replayed with deliver(), which
 * runs GameNotificationService. The test then checks the shadow NotificationManager. Push
 * registration state is read from the "push_notifications" preferences (push_status, sender_id)
 * and from the engine calls that contain "PushToken".
 */
package com.evrevel.igljava;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.evrevel.game.GameActivity;
import com.evrevel.game.GameNotificationService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

public class NotificationServiceTest extends GameTestBase
{
	/**
	 * The time stamp is in seconds, while alarms hold milliseconds, so the tests compare TS * 1000
	 * = 1,900,000,000,000. TS is a long, so that product does not overflow int.
	 */
	private static final long TS = 1900000000L;

	private Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private SharedPreferences push()
	{
		return app().getSharedPreferences("push_notifications", 0);
	}

	/** Sends the broadcast as the system would, then runs the service the receiver started until it has handled it and what it posted to the main thread has run. */
	private void deliver(Intent broadcast) throws InterruptedException
	{
		app().sendBroadcast(new Intent(broadcast));
		// Runs the main looper so the receiver's onReceive has run and started its service before
		// the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		// This is null if the receiver started nothing, and the next line then throws instead of
		// failing the assert.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(GameNotificationService.class.getName(), started.getComponent().getClassName());
		// Builds the service with the receiver's Intent and calls onStartCommand with flags 0 and
		// start id 1.
		ServiceController<GameNotificationService> service = Robolectric.buildService(GameNotificationService.class, started)
				.create().startCommand(0, 1);
		// Blocks until the service has called stopSelf, which the helper takes as the sign that
		// the Intent was handled.
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Runs whatever the service posted to the main thread, so notifications and sounds are in
		// place before the caller asserts.
		idle(0);
	}

	/** Alarms still able to fire: a cancelled PendingIntent sends nothing. */
	private List<Long> alarmTimes()
	{
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
		{
			// The shadow can keep alarms whose PendingIntent was cancelled, and only the live ones
			// are counted.
			if (!shadowOf(alarm.operation).isCanceled())
			{
				times.add(alarm.triggerAtTime);
			}
		}
		return times;
	}

	/** The broadcast the alarm for this time stamp sends. */
	private Intent alarmIntent(long ts)
	{
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
		{
			// Compares the alarm's millisecond trigger with the seconds stamp times 1000. The
			// first match wins, and null comes back if none matches.
			if (alarm.triggerAtTime == ts * 1000)
			{
				return shadowOf(alarm.operation).getSavedIntent();
			}
		}
		return null;
	}

	private static List<String> pushCalls()
	{
		List<String> calls = new ArrayList<String>();
		for (String call : engine())
		{
			// Keeps engine calls such as "registerPushToken(tok)" and "unRegisterPushToken()".
			if (call.contains("PushToken"))
			{
				calls.add(call);
			}
		}
		return calls;
	}

	private static String text(Notification n, String key)
	{
		// String.valueOf turns a missing extra into "null", so the assert fails on the text
		// instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void scheduledAlarmPostsTheNotificationAndCancelRemovesIt() throws InterruptedException
	{
		startGame();
		// Drops services started by startGame, so deliver finds the one the receiver starts.
		shadowOf(app()).clearStartedServices();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records each MediaPlayer created. The sound argument "null" must create none, which is
		// checked below.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		iglNotificationService.ScheduleLocalNotification(7, TS, "Energy", "Full again", 3, "null");
		iglNotificationService.ScheduleLocalNotification(8, TS + 60, "Energy", "Later", 0, "null");
		// peekNextScheduledAlarm gives the earliest alarm, the one at TS rather than TS + 60.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(TS * 1000, alarm.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(GameActivity.NOTIFICATION_ACTION, broadcast.getAction());

		deliver(broadcast);
		assertEquals(1, notifications().size());
		Notification n = notifications().getNotification(7);
		assertEquals("Energy", text(n, Notification.EXTRA_TITLE));
		assertEquals("Full again", text(n, Notification.EXTRA_TEXT));
		assertEquals(3, n.number);
		// Requires exactly FLAG_AUTO_CANCEL, with no other flag set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
		assertEquals(GameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertTrue(players.isEmpty());

		// Cancelling id 7 at TS must remove its alarm and its shown notification. Only (TS + 60) *
		// 1000 = 1,900,000,060,000 stays live.
		assertTrue(iglNotificationService.CancelLocalNotification(7, TS));
		assertEquals(Arrays.asList((TS + 60) * 1000), alarmTimes());
		assertEquals(0, notifications().size());
	}

	@Test
	public void groupedNotificationsSoundAndCancelAll() throws InterruptedException
	{
		startGame();
		shadowOf(app()).clearStartedServices();
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		DataSource ding = DataSource.toDataSource(app(), Uri.parse("file:///sdcard/ding.ogg"));
		// Gives the sound file a duration of 500 ms and a preparation delay of 0, so playback can
		// finish within the idle below.
		ShadowMediaPlayer.addMediaInfo(ding, new ShadowMediaPlayer.MediaInfo(500, 0));
		iglNotificationService.SetupGroupNotification("Your village", "2 events");
		iglNotificationService.ScheduleLocalNotification(2, TS + 1, "Village", "Crops ready", 0, "null");
		iglNotificationService.ScheduleLocalNotification(1, TS + 2, "Village", "Troops trained", 0, "/sdcard/ding.ogg");
		deliver(alarmIntent(TS + 1));
		// With a group set up, each delivery leaves a single notification: the summary with id
		// 1337.
		assertEquals(1, notifications().size());
		deliver(alarmIntent(TS + 2));
		assertEquals(1, notifications().size());
		Notification summary = notifications().getNotification(1337);
		assertEquals("Your village", text(summary, Notification.EXTRA_TITLE));
		assertEquals(2, summary.number);
		// The lines run newest first: the second delivery's text comes before the first's.
		assertEquals("[Troops trained, Crops ready]", Arrays.toString(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		// Waits past the 500 ms duration. END then shows that the player was released after
		// playing.
		idle(600);
		assertEquals(1, players.size());
		assertEquals(ding, players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		File files = app().getFilesDir();
		assertTrue(new File(files, "group_notify.txt").exists());
		// Cancelling all must clear the alarms, the shown notifications and both notification
		// files.
		iglNotificationService.CancelAllLocalNotifications();
		assertTrue(alarmTimes().isEmpty());
		assertEquals(0, notifications().size());
		assertFalse(new File(files, "group_notify.txt").exists());
		assertFalse(new File(files, "local_notify.txt").exists());
	}

	@Test
	public void pushRegistrationTokenAndMessage() throws InterruptedException
	{
		startGame();
		shadowOf(app()).clearStartedServices();
		iglNotificationService.RegisterForPushNotifications("sender-1");
		Intent register = shadowOf(app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("sender-1", register.getStringExtra("sender"));
		// Status 1 is kept after the REGISTER request, and the sender is stored. The check below
		// shows that 1 does not yet count as registered.
		assertEquals(1, push().getInt("push_status", 0));
		assertEquals("sender-1", push().getString("sender_id", null));
		assertFalse(iglNotificationService.IsRegisterdForPushNotifications());

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.evrevel.game")
				.setPackage("com.evrevel.game").putExtra("registration_id", "tok"));
		// The registration_id extra reaches the engine once, as registerPushToken.
		assertEquals(Arrays.asList("registerPushToken(tok)"), pushCalls());
		assertTrue(iglNotificationService.IsRegisterdForPushNotifications());
		iglNotificationService.TokenRegisterd();
		// The engine's confirmation moves the status to 3.
		assertEquals(3, push().getInt("push_status", 0));
		iglNotificationService.RegisterForPushNotifications("sender-1");
		// At status 3 with the same sender, registering again starts no service and makes no new
		// engine call.
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(1, pushCalls().size());

		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.evrevel.game")
				.setPackage("com.evrevel.game").putExtra("alert", "Your troops are back"));
		// A pushed "alert" is shown under id 5 with the title "Game".
		Notification n = notifications().getNotification(5);
		assertEquals("Game", text(n, Notification.EXTRA_TITLE));
		assertEquals("Your troops are back", text(n, Notification.EXTRA_TEXT));
		assertEquals(GameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void unfinishedRegistrationAndUnregister() throws InterruptedException
	{
		startGame();
		shadowOf(app()).clearStartedServices();
		// Status 2 with a stored token stands for a token that was received but never confirmed by
		// the engine.
		push().edit().putInt("push_status", 2).putString("registration_id", "tok").putString("sender_id", "s").commit();
		iglNotificationService.CheckForUnfinishedRegistration();
		iglNotificationService.RegisterForPushNotifications("s");
		assertNull(shadowOf(app()).getNextStartedService());
		// At status 2, both the check and a new registration with the same sender replay the
		// stored token to the engine instead of starting a REGISTER service.
		assertEquals(Arrays.asList("registerPushToken(tok)", "registerPushToken(tok)"), pushCalls());

		iglNotificationService.UnRegisterForPushNotifications();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app()).getNextStartedService().getAction());
		iglNotificationService.TokenRegisterd();
		iglNotificationService.TokenUnRegistered();
		// After UNREGISTER, the confirmations leave status 4, which does not count as registered.
		assertEquals(4, push().getInt("push_status", 0));
		assertFalse(iglNotificationService.IsRegisterdForPushNotifications());
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.evrevel.game")
				.setPackage("com.evrevel.game").putExtra("unregistered", "com.evrevel.game"));
		// The "unregistered" extra moves the status to 5.
		assertEquals(5, push().getInt("push_status", 0));
		iglNotificationService.CheckForUnfinishedRegistration();
		// The third and fourth PushToken calls are both unRegisterPushToken: one comes from the
		// delivery and one from the check at status 5.
		assertEquals(Arrays.asList("unRegisterPushToken()", "unRegisterPushToken()"), pushCalls().subList(2, 4));
		iglNotificationService.TokenUnRegistered();
		// The default of 5 shows that the key is stored as 0, not removed.
		assertEquals(0, push().getInt("push_status", 5));
	}
}
