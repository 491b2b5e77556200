/*
 * Reports app opens and events to AdXConnect through its factory calls, posted to the UI thread of
 * iglActivity.m_activity. The upgrade flag used by a posted open is read when that run executes,
 * so it reflects the last setUpgrade call made before then, or false if there was none.
 */
package com.evrevel.greelib;

import android.util.Log;

import com.AdX.tag.AdXConnect;
import com.evrevel.igljava.iglActivity;

public class TrackingHelper {
	static boolean upgrade;

	public static void reportAppOpen() {
		try {
			iglActivity.m_activity.runOnUiThread(new Runnable() {

				public void run() {
					AdXConnect.getAdXConnectInstance(
							iglActivity.m_activity.getApplicationContext(),
							upgrade, 0);
				}

			});
		} catch (Exception ex) {
			Log.w("TrackingHelper", "AdXConnect.getAdXConnectInstance exception error" + ex);
		}

	}

	public static void terminate() {
		// Unlike the other methods, this runs on the calling thread and passes false as the
		// upgrade flag before finalizing the returned instance.
		AdXConnect adxConnectInst = AdXConnect.getAdXConnectInstance(
				iglActivity.m_activity.getApplicationContext(), false, 0);
		adxConnectInst.finalize();
	}

	public static void sendEvent(final String event, final String data,
			final String currency, final String custom) {

		try {
			iglActivity.m_activity.runOnUiThread(new Runnable() {

				public void run() {
					AdXConnect
							.getAdXConnectEventInstance(
									iglActivity.m_activity
											.getApplicationContext(), event,
									data, currency);
				}

			});
		} catch (Exception ex) {
			Log.w("TrackingHelper", "AdXConnect.getAdXConnectInstance exception error" + ex);
		}
	}
	
	public static void setUpgrade(boolean isUpgrade){
		upgrade = isUpgrade;
	}
}
