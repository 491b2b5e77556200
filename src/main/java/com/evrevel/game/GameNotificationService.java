/*
 * Supplies iglNotificationService with the game's icon, app name, the activity to open and the
 * notification action, the same GameActivity.NOTIFICATION_ACTION that GameActivity hands its own
 * base class.
 */
package com.evrevel.game;

import com.evrevel.igljava.iglNotificationService;

/**
 * Shows the game's local and push notifications.
 */
public class GameNotificationService extends iglNotificationService
{
	@Override
	protected int getResourceAppIcon()
	{
		return R.drawable.icon;
	}

	@Override
	protected int getResourceAppName()
	{
		return R.string.app_name;
	}

	@Override
	protected Class<?> getActivityClass()
	{
		return GameActivity.class;
	}

	@Override
	protected String getNotificationString()
	{
		return GameActivity.NOTIFICATION_ACTION;
	}
}
