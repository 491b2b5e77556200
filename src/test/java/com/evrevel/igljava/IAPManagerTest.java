/*
 * Tests the in-app billing manager against a scripted Store that is bound in place of the platform
 * billing service. Each paid test registers the Store for the billing bind intent before
 * startGame, then idles the main looper so the connection and billing-support check finish first.
 * Most replies arrive asynchronously and are awaited in the engine log. Product requests go out in
 * batches; purchases go through the buy intent and activity result, or fall back to the
 * owned-purchase pages; consumption reports per order.
 */
package com.evrevel.igljava;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class IAPManagerTest extends GameTestBase
{
	/** The store as a test plays it: replies are set by the test, calls are recorded. */
	static class Store extends IInAppBillingService.Stub
	{
		/**
		 * Returned from isBillingSupported. The manager keeps the service only when this is 0, as
		 * the tests with 0 and 3 show.
		 */
		int supported;
		/**
		 * When set, this is returned as is for every batch instead of the generated prices.
		 */
		Bundle skuReply;
		Bundle buyReply;
		/**
		 * Owned-purchase pages keyed by continuation token. The null key, which HashMap allows,
		 * holds the first page.
		 */
		final Map<String, Bundle> pages = new HashMap<String, Bundle>();
		/**
		 * Copy-on-write, because batches are recorded from another thread while the test thread
		 * reads them.
		 */
		final List<Integer> skuCalls = new CopyOnWriteArrayList<Integer>();

		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return supported;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
		{
			ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
			skuCalls.add(ids.size());
			if (skuReply != null)
			{
				return skuReply;
			}
			ArrayList<String> details = new ArrayList<String>();
			for (String id : ids)
			{
				// The price is the id without its first letter, so s12 costs $12, which lets the
				// test build the expected list.
				details.add("{\"productId\":\"" + id + "\",\"price\":\"$" + id.substring(1) + "\"}");
			}
			Bundle reply = new Bundle();
			reply.putInt("RESPONSE_CODE", 0);
			reply.putStringArrayList("DETAILS_LIST", details);
			return reply;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
		{
			return buyReply;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token)
		{
			return pages.get(token);
		}

		public int consumePurchase(int apiVersion, String packageName, String token)
		{
			// Only the token t-ok is consumed; any other token returns 8.
			return token.equals("t-ok") ? 0 : 8;
		}
	}

	private Store store;

	@After
	public void dropService()
	{
		// The manager keeps the service in a static, so it is dropped here to keep one test's
		// Store out of the next.
		iglIAPManager.s_Service = null;
	}

	private void startPaidGame(int supported)
	{
		store = new Store();
		store.supported = supported;
		// This is the bind intent the manager is expected to use; the shadow answers it with the
		// Store binder.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);
		startGame();
		// Runs the connection callback and the billing check before the test issues any request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(String call) throws InterruptedException
	{
		await(() -> engine().contains(call));
	}

	/**
	 * Purchase JSON as the store returns it, with order id o-sku and token t-sku.
	 */
	private static String purchase(String sku, int state, String pkg)
	{
		return "{\"orderId\":\"o-" + sku + "\",\"packageName\":\"" + pkg + "\",\"productId\":\"" + sku
				+ "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t-" + sku + "\"}";
	}

	private static String succeeded(String sku, String data, String signature)
	{
		return "purchaseProductSucceeded(" + sku + ", o-" + sku + ", t-" + sku + ", " + data + ", " + signature + ")";
	}

	/**
	 * Builds one owned-purchases page from sku/state pairs, with signature sig-sku and the given
	 * continuation token, which is null for the last page.
	 */
	private static Bundle page(String next, String... skusAndStates)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < skusAndStates.length; i += 2)
		{
			skus.add(skusAndStates[i]);
			data.add(purchase(skusAndStates[i], Integer.parseInt(skusAndStates[i + 1]), "com.evrevel.game"));
			signatures.add("sig-" + skusAndStates[i]);
		}
		Bundle page = new Bundle();
		page.putInt("RESPONSE_CODE", 0);
		page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		page.putString("INAPP_CONTINUATION_TOKEN", next);
		return page;
	}

	@Test
	public void unpaidGameFailsEveryRequestWithNoBillingService()
	{
		startGame();
		shadowOf(Looper.getMainLooper()).idle();
		// Without a bound service every request fails at once with 19, so the last three log
		// entries are checked without waiting.
		iglIAPManager.requestProducts(new String[] { "s1" });
		iglIAPManager.purchaseProduct("s1");
		iglIAPManager.consumeProduct("o", "t");
		assertEquals(Arrays.asList("requestProductsFailed(19)", "purchaseProductFailed(19)", "consumeProductFailed(o, 19)"),
				engine().subList(engine().size() - 3, engine().size()));
	}

	@Test
	public void unsupportedBillingDropsTheService()
	{
		// A non-zero support reply leaves no service, and purchases then fail just as in an unpaid
		// game.
		startPaidGame(3);
		assertNull(iglIAPManager.s_Service);
		iglIAPManager.purchaseProduct("s1");
		assertTrue(engine().contains("purchaseProductFailed(19)"));
	}

	@Test
	public void requestProductsAsksAtMost19SkusPerCall() throws InterruptedException
	{
		startPaidGame(0);
		String[] skus = new String[45];
		List<String> prices = new ArrayList<String>();
		for (int i = 0; i < skus.length; i++)
		{
			skus[i] = "s" + i;
			prices.add("$" + i);
		}
		iglIAPManager.requestProducts(skus);
		waitFor("requestProductsRecived(" + Arrays.asList(skus) + ", " + prices + ")");
		// The 45 skus go out as 19 + 19 + 7, and the results are reported once, in order, with all
		// prices.
		assertEquals(Arrays.asList(19, 19, 7), store.skuCalls);

		// A reply with a non-zero code reports that code; an empty reply, which has no details,
		// reports 20.
		store.skuReply = new Bundle();
		store.skuReply.putInt("RESPONSE_CODE", 6);
		iglIAPManager.requestProducts(skus);
		waitFor("requestProductsFailed(6)");
		store.skuReply = new Bundle();
		iglIAPManager.requestProducts(skus);
		waitFor("requestProductsFailed(20)");
	}

	@Test
	public void purchaseOwnedConsumeAndActivityResult() throws InterruptedException
	{
		startPaidGame(0);
		PendingIntent buy = PendingIntent.getActivity(activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE);
		store.buyReply = new Bundle();
		store.buyReply.putInt("RESPONSE_CODE", 0);
		store.buyReply.putParcelable("BUY_INTENT", buy);
		iglIAPManager.purchaseProduct("gems");
		ShadowActivity shadow = shadowOf(activity);
		// The purchase sends the store's intent sender from the activity with request code
		// 10051005.
		await(() -> shadow.getLastIntentSenderRequest() != null);
		assertEquals(buy.getIntentSender(), shadow.getLastIntentSenderRequest().intentSender);
		assertEquals(10051005, shadow.getLastIntentSenderRequest().requestCode);

		String bought = purchase("gems", 0, "com.evrevel.game");
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought)
				.putExtra("INAPP_DATA_SIGNATURE", "sig");
		// A successful result from this package reports the data and signature as given. The same
		// data naming another package fails with 0, and a cancel fails with 1.
		activity.onActivityResult(10051005, Activity.RESULT_OK, result);
		// Returning from the store sets the splash block, so the splash is not shown on coming
		// back.
		assertTrue(activity.m_blockSplashScreen);
		assertEquals(succeeded("gems", bought, "sig"), engine().get(engine().size() - 1));
		result.putExtra("INAPP_PURCHASE_DATA", purchase("gems", 0, "com.other.game"));
		activity.onActivityResult(10051005, Activity.RESULT_OK, result);
		assertEquals("purchaseProductFailed(0)", engine().get(engine().size() - 1));
		activity.m_blockSplashScreen = false;
		activity.onActivityResult(10051005, Activity.RESULT_CANCELED, null);
		assertTrue(activity.m_blockSplashScreen);
		assertEquals("purchaseProductFailed(1)", engine().get(engine().size() - 1));

		// When the buy intent replies 7, the manager searches the owned pages. Page one holds gems
		// in state 1, so the state-0 gems on page p2 is the one reported, with that page's
		// signature.
		store.buyReply.putInt("RESPONSE_CODE", 7);
		store.pages.put(null, page("p2", "coins", "0", "gems", "1"));
		store.pages.put("p2", page(null, "gems", "0"));
		iglIAPManager.purchaseProduct("gems");
		waitFor(succeeded("gems", bought, "sig-gems"));
		iglIAPManager.purchaseProduct("stars");
		// A sku that no page owns reports the buy reply's code.
		waitFor("purchaseProductFailed(7)");

		iglIAPManager.consumeProduct("o1", "t-ok");
		waitFor("consumeProductSucceeded(o1)");
		iglIAPManager.consumeProduct("o2", "t-gone");
		waitFor("consumeProductFailed(o2, 8)");
	}

	@Test
	public void unconsumedProductsReportTheFirstPurchasedItemOfEachPage() throws InterruptedException
	{
		startPaidGame(0);
		// From page one, b is reported as the first state-0 item and c is not. On page p2, d in
		// state 2 is skipped and e is reported.
		store.pages.put(null, page("p2", "a", "1", "b", "0", "c", "0"));
		store.pages.put("p2", page(null, "d", "2", "e", "0"));
		iglIAPManager.checkForUnConsumedProducts();
		// e sits on the last page, so its report means the scan has finished.
		waitFor(succeeded("e", purchase("e", 0, "com.evrevel.game"), "sig-e"));
		List<String> reported = new ArrayList<String>();
		for (String call : engine())
		{
			if (call.startsWith("purchaseProduct"))
			{
				// Keeps only the call name and sku and drops the variable data.
				reported.add(call.substring(0, call.indexOf(',')));
			}
		}
		assertEquals(Arrays.asList("purchaseProductSucceeded(b", "purchaseProductSucceeded(e"), reported);
	}
}
