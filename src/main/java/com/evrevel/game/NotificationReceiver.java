package com.evrevel.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrevel.igljava.iglNotificationService;

/**
 * Hands the local-notification alarm and the push broadcasts to GameNotificationService.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		iglNotificationService.runIntentInService(context, intent, GameNotificationService.class.getName());
	}
}
