/*
 * Receives a broadcast carrying a "referrer" extra, hands that string to MarketingController, and
 * then forwards the same Intent to other receivers. The receivers to forward to are listed as
 * class names in this receiver's own manifest meta-data. Each is created by reflection and its
 * onReceive is called directly, in the bundle's key order.
 */
package com.evrevel.greelib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.talveren.marketing.controller.MarketingController;

import java.util.Iterator;
import java.util.Set;

public class GreeMarketingBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BroadcastReceiver", "Gree:onReceive");
		String referrerString = intent.getExtras().getString("referrer");
		Log.i("Referrer = ", String.valueOf(referrerString));
		MarketingController.setReferrer(context, referrerString);

		// Forward the broadcast to every receiver class listed in this receiver's meta-data
		String metaDataAndroidName, metaDataAndroidValue = "NO_REFERRER_YET";
		try {
			  // Looks up this receiver's own manifest entry by its fixed class name so that its
			  // meta-data bundle can be read.
			  ActivityInfo ai = context.getPackageManager().getReceiverInfo(new ComponentName(context, "com.evrevel.greelib.GreeMarketingBroadcastReceiver"), PackageManager.GET_META_DATA);
			  Bundle aBundle = ai.metaData;
			  Set<String> metaDataTags = aBundle.keySet();
			  for (final Iterator<String> it = metaDataTags.iterator(); it.hasNext(); /* NOP */) {
			    metaDataAndroidName = it.next();
			    metaDataAndroidValue = aBundle.getString(metaDataAndroidName);
			    // Each meta-data value must be the full name of a BroadcastReceiver subclass with
			    // a public no-argument constructor. A missing class or a failed instantiation
			    // leaves the loop, so receivers listed after it are not called.
			    BroadcastReceiver aBroadcastReceiver = (BroadcastReceiver)Class.forName(metaDataAndroidValue).newInstance();
			    aBroadcastReceiver.onReceive(context, intent);
			    Log.i("INSTALL_REFERRER", metaDataAndroidValue);
			  }
		  } catch (PackageManager.NameNotFoundException nnfe) {
			  Log.e("INSTALL_REFERRER", "com.evrevel.greelib.GreeMarketingBroadcastReceiver not found");
		    nnfe.printStackTrace();
		  } catch (ClassNotFoundException e) {
			  // metaDataAndroidValue holds the class name that failed, since it is assigned before
			  // Class.forName.
			  Log.e("INSTALL_REFERRER", "Class: " + metaDataAndroidValue + "not found");
			  e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

}
