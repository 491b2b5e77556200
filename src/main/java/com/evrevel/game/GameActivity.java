package com.evrevel.game;

import com.evrevel.igljava.iglActivity;

/**
 * The start: loads the engine's library and hands iglActivity the resource ids and names.
 */
public class GameActivity extends iglActivity
{
	/**
	 * Action of the local-notification alarm. The manifest's receiver names the same action.
	 */
	public static final String NOTIFICATION_ACTION = "com.evrevel.game.NOTIFICATION";

	static
	{
		System.loadLibrary("game");
	}

	@Override
	protected void initialize_resources()
	{
		R_layout_loading          = R.layout.loading;
		R_layout_browser          = R.layout.browser;
		R_layout_splash           = R.layout.splash;
		R_id_browser_webview      = R.id.browser_webview;
		R_id_web_loading_progress = R.id.web_loading_progress;
		R_id_loading_image        = R.id.loading_image;
		R_string_app_name         = R.string.app_name;
		R_string_app_version      = R.string.app_version;
		R_string_facebook_app_id  = R.string.facebook_app_id;

		notification_string = NOTIFICATION_ACTION;
		SHARED_PREFS_NAME   = "GamePreferences";
	}
}
