/*
 * Wraps the in-app billing v3 service for a native layer: it binds to the store's billing service
 * and runs product queries, purchases, consumption and owned-purchase scans on background threads.
 * Every outcome goes back through the native static callbacks. The static field s_Service is set
 * once the connection passes the v3 check and is cleared when the connection drops or fails that
 * check; s_activity supplies the package name and launches the buy flow. StartIInAppBillingService
 * must run first, or the other calls report BILLING_ERROR_NO_BILLING_SERVICE. A purchase launched
 * by purchaseProduct finishes only when the activity forwards its result to onActivityResult.
 */
package com.evrevel.igljava;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class iglIAPManager {
	private static final String TAG = "iglIAP";
	
	//request IDs
	static public final int iapRequestCode = 10051005;
	
	//versions
	static public final int IN_APP_BILLING_VERSION_3 = 3;
	
	//iab error codes
	static public final int BILLING_RESPONSE_RESULT_OK = 0;
	static public final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static public final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static public final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static public final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	static public final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static public final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static public final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	//iab state codes
	static public final int PURCHASE_STATE_PURCHASED = 0;
	static public final int PURCHASE_STATE_CANCELLED = 1;
	static public final int PURCHASE_STATE_REFUNDED = 2;
	
	// error codes
	static public final int BILLING_ERROR_REMOTE_EXCEPTION = 16;
	static public final int BILLING_ERROR_JSON_EXCEPTION = 17;
	static public final int BILLING_ERROR_SEND_INTENT_EXCEPTION = 18;
	static public final int BILLING_ERROR_NO_BILLING_SERVICE = 19;
	static public final int BILLING_ERROR_NO_DETAILS_LIST = 20;
	
	//iab strings
	static public final String GET_SKU_DETAILS_ITEM_ID_LIST = "ITEM_ID_LIST";
	static public final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	static public final String RESPONSE_CODE = "RESPONSE_CODE";
	static public final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static public final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static public final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static public final String RESPONSE_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static public final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static public final String RESPONSE_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static public final String RESPONSE_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static public final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	static public final String ITEM_TYPE_INAPP = "inapp";
	
	// connection try timeout
	private static final int CONNECTION_TRY_TIMEOUT = 10;
	
	/**
	 * Set when the service connection is lost or fails the v3 check; RestartIInAppBillingService
	 * rebinds only while this is true and s_Service is null.
	 */
	static public boolean s_service_disconnected;
	
	/**
	 * Binding is asynchronous: s_Service stays null until onServiceConnected runs, so a request
	 * made right after this call reports BILLING_ERROR_NO_BILLING_SERVICE. The intent is limited
	 * to the store package so only that service can answer the bind.
	 */
	public static void StartIInAppBillingService( iglActivity in ) {
		s_Handler = new Handler();
		
		s_activity = in;
		s_service_disconnected = false;
		s_activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), s_ServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbinds only when a connection was established and an activity is known; an unbind the
	 * system rejects is logged rather than thrown.
	 */
	public static void StopIInAppBillingService() {
		if( s_Service != null && s_ServiceConn != null && s_activity != null ) {
			try {
				s_activity.unbindService(s_ServiceConn);
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "Error unbinding service: " + ex.getMessage());
			}
		}
	}
	
    /**
     * No-op while connected or before any start; rebinds only after the connection was lost or
     * rejected.
     */
    public static void RestartIInAppBillingService( iglActivity in ) {
		if( s_Service == null && s_service_disconnected == true ) {
			StartIInAppBillingService( in );
		}
	}
	
    static public IInAppBillingService s_Service = null;
	static public iglActivity s_activity = null;
	static private Handler s_Handler = null;
	
	/**
	 * Shared connection callbacks; they own the writes to s_Service and s_service_disconnected.
	 */
	static ServiceConnection s_ServiceConn = new ServiceConnection() {
		public void onServiceDisconnected( ComponentName name ) {
			s_Service = null;
			s_service_disconnected = true;
		}
		
		public void onServiceConnected( ComponentName name, IBinder service ) {
			// A connected service is kept only if it supports billing v3 for "inapp" items; any
			// other answer, or a RemoteException, nulls s_Service and sets the disconnected flag
			// so a later restart can try again.
			s_Service = IInAppBillingService.Stub.asInterface( service );
			String packageName = iglIAPManager.s_activity.getPackageName();
			try {
				Log.d(TAG, "Checking for in-app billing 3 support.");

				if( iglIAPManager.s_Service != null ) {
					int response = iglIAPManager.s_Service.isBillingSupported(IN_APP_BILLING_VERSION_3, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						Log.d(TAG, "In-app billing version 3 NOT SUPPORTED for " + packageName);
						s_Service = null;
						s_service_disconnected = true;
					} else {
						Log.d(TAG, "In-app billing version 3 supported for " + packageName);
					}
				} else {
					s_service_disconnected = true;
				}
			} catch( RemoteException e ) {
				e.printStackTrace();
				Log.d(TAG, "RemoteException while checking if billing is supported.");
				s_Service = null;
				s_service_disconnected = true;
			}
		}
	};
	
	/**
	 * A missing RESPONSE_CODE counts as OK, and a Long is narrowed to int. Any other type throws a
	 * RuntimeException, which none of the worker threads here catch.
	 */
	static int getResponseCodeFromBundle(Bundle data) {
		Object responseCode = data.get(RESPONSE_CODE);
		if (responseCode == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responseCode instanceof Integer) {
			return (Integer) responseCode;
		} else if (responseCode instanceof Long) {
			return (int) ((Long) responseCode).longValue();
		} else {
			throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
		}
	}

	/**
	 * Same decoding as getResponseCodeFromBundle, but read from the intent extras, so the intent
	 * must carry an extras bundle.
	 */
	static int getResponseCodeFromIntent(Intent intent) {
		Object responteCode = intent.getExtras().get(RESPONSE_CODE);
		if( responteCode == null ) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responteCode instanceof Integer) {
			return (Integer) responteCode;
		} else if (responteCode instanceof Long) {
			return (int) (long) (Long) responteCode;
		} else {
			throw new RuntimeException("Unexpected type for intent response code: " + responteCode.getClass().getName());
		}
	}

	/**
	 * Checks the service once on the caller's thread and again in the worker, because the
	 * connection can drop in between. The worker queries SKUs in batches of at most 19 and
	 * collects productId/price pairs in the order the service returns them. It reports everything
	 * in one requestProductsRecived call. Any failed batch aborts the whole request, and the
	 * results of earlier batches are discarded. For example, 45 SKUs become batches of 19, 19 and
	 * 7.
	 */
	public static void requestProducts(final String[] m_skuList) {
		if( s_Service == null ) {
			Log.d(TAG, "server null");
			requestProductsFailed(BILLING_ERROR_NO_BILLING_SERVICE);
		} else {
			final ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(m_skuList));
			
			Thread t = new Thread(new Runnable() {	
				@Override
				public void run() {
					if( s_Service == null ) {
						Log.d(TAG, "server null");
						requestProductsFailed(BILLING_ERROR_NO_BILLING_SERVICE);
					} else {
						try {
							ArrayList<String> productIDsList = new ArrayList<String>();
							ArrayList<String> pricesList = new ArrayList<String>();
							while( skuList.size() > 0 ) {
								// removeAll drops every occurrence of the batched strings, so a
								// duplicate SKU further down the list is removed too and is not
								// queried twice.
								ArrayList<String> skuSubList = new ArrayList<String>(skuList.subList(0, Math.min(19, skuList.size())));
								skuList.removeAll(skuSubList);
								
								Bundle querySkus = new Bundle();
								querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_ID_LIST, skuSubList);
								Bundle skuDetails = s_Service.getSkuDetails(IN_APP_BILLING_VERSION_3, s_activity.getPackageName(), ITEM_TYPE_INAPP, querySkus);
								
								// With no details list, a non-OK response code is passed through
								// as-is; an OK or missing code becomes
								// BILLING_ERROR_NO_DETAILS_LIST.
								if( !skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
									int response = getResponseCodeFromBundle(skuDetails);
									if( response != BILLING_RESPONSE_RESULT_OK ) {
										Log.d(TAG, "failed: " + response);
										requestProductsFailed(response);
										return;
									} else {
										Log.e(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list");
										requestProductsFailed(BILLING_ERROR_NO_DETAILS_LIST);
										return;
									}
								}
								
								ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
								for( String thisResponse : responseList ) {
									// One malformed entry fails the entire request with
									// BILLING_ERROR_JSON_EXCEPTION.
									JSONObject object = new JSONObject(thisResponse);
									String sku = object.getString("productId");
									String price = object.getString("price");
									
									productIDsList.add( sku );
									pricesList.add( price );
								}
							}
							
							String[] productIDs = new String[productIDsList.size()];
							productIDsList.toArray(productIDs);
							
							String[] prices = new String[pricesList.size()];
							pricesList.toArray(prices);
							
							requestProductsRecived( productIDs, prices );
						} catch (RemoteException e) {
							e.printStackTrace();
							requestProductsFailed(BILLING_ERROR_REMOTE_EXCEPTION);
						} catch (JSONException e) {
							e.printStackTrace();
							requestProductsFailed(BILLING_ERROR_JSON_EXCEPTION);
						} 
					}
				}
			});
			
			t.start();
		}
	}

	/**
	 * Asks the service for a buy intent. With OK, it launches the purchase UI, whose result later
	 * arrives at onActivityResult. With ITEM_ALREADY_OWNED, it pages through owned purchases
	 * looking for this SKU in the purchased state and reports that purchase as a success straight
	 * away. Any other code reports failure.
	 */
	public static void purchaseProduct(final String m_product) {
		if( s_Service == null ) {
			purchaseProductFailed(BILLING_ERROR_NO_BILLING_SERVICE);
		} else {
			Thread t = new Thread(new Runnable() {	
				@Override
				public void run() {
					
					if( s_Service == null ) {
						purchaseProductFailed(BILLING_ERROR_NO_BILLING_SERVICE);
					} else {
						try {
	
							// The developer payload is empty, so no payload check can be made on
							// the returned purchase.
							Bundle buyIntentBundle = s_Service.getBuyIntent(IN_APP_BILLING_VERSION_3, s_activity.getPackageName(), m_product, ITEM_TYPE_INAPP, "");
							int responseCode = getResponseCodeFromBundle(buyIntentBundle);
							switch( responseCode ) {
								case BILLING_RESPONSE_RESULT_OK:
									PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
									// The launch is made from the worker thread; the outcome is
									// delivered to the activity under iapRequestCode.
									s_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
											iapRequestCode, new Intent(), Integer.valueOf(0),
											Integer.valueOf(0), Integer.valueOf(0));
									return;
								case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
									String continuationToken = null;
									// Each page's continuation token fetches the next page; a null
									// token ends the scan.
									do {
										Bundle ownedItems = s_Service.getPurchases( IN_APP_BILLING_VERSION_3, s_activity.getPackageName(), ITEM_TYPE_INAPP, continuationToken );
										
										int res = getResponseCodeFromBundle(ownedItems);
										if( res == BILLING_RESPONSE_RESULT_OK ) {
											ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_ITEM_LIST);
						                    ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						                    ArrayList<String>  signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_DATA_SIGNATURE_LIST);
						                    continuationToken = ownedItems.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
						                    
						                    for (int i = 0; i < purchaseDataList.size(); ++i) {
						                        String purchaseData = purchaseDataList.get(i);
						                        // Owned SKUs and purchase data are parallel lists,
						                        // matched by index.
						                        if( !ownedSkus.get(i).equals(m_product)) continue;
						                        
						                        // A missing signature list gives an empty signature
						                        // rather than skipping the purchase.
						                        String signature = (signatureList != null) ? signatureList.get(i) : "";
						                        
						                        try {
						        					JSONObject jo = new JSONObject(purchaseData);
						        					String productId = jo.getString("productId");
						        					String orderId = jo.getString("orderId");
						        					int purchaseState = Integer.parseInt(jo.getString("purchaseState"));
						        					String purchaseToken = jo.getString("purchaseToken");
					
						        					switch( purchaseState ) {
						        						case PURCHASE_STATE_PURCHASED:
						        							purchaseProductSucceeded(productId, orderId, purchaseToken, purchaseData, signature );
						        							return;
						        				}
	
						        				} catch (JSONException e) {
						        					e.printStackTrace();
						        				}
						                    }
										}
									} while (continuationToken != null);
								// Reached by unexpected codes and also by falling through from the
								// owned scan when no purchased entry matched. In that case failure
								// is reported with code 7 (ITEM_ALREADY_OWNED).
								default:
									purchaseProductFailed(responseCode);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							purchaseProductFailed(BILLING_ERROR_REMOTE_EXCEPTION);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
							purchaseProductFailed(BILLING_ERROR_SEND_INTENT_EXCEPTION);
						}
					}
				}
			});
			
			t.start();
		}
	}

	/**
	 * Callbacks implemented on the native side; they are invoked from the worker threads here and
	 * from whatever thread calls onActivityResult.
	 */
	private native static void purchaseProductSucceeded(String sku, String orderId, String purchaseToken, String data, String signature);
	private native static void purchaseProductFailed(int responseCode);

	private native static void consumeProductSucceeded(String orderID);
	private native static void consumeProductFailed(String orderID, int responseCode);
	
	private native static void requestProductsRecived(String[] productIDs, String[] priceStrings);
	private native static void requestProductsFailed(int responseCode);

	/**
	 * Consumes by purchase token on a worker thread. Both callbacks echo orderID, which lets the
	 * native side match the result to its request.
	 */
	public static void consumeProduct(final String orderID, final String token) {
		if( s_Service == null ) {
			consumeProductFailed(orderID, BILLING_ERROR_NO_BILLING_SERVICE);
		} else {
			Thread t = new Thread( new Runnable() {
				@Override
				public void run() {
					try {
						int response = s_Service.consumePurchase(IN_APP_BILLING_VERSION_3, s_activity.getPackageName(), token);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							consumeProductSucceeded(orderID);
						} else {
							consumeProductFailed(orderID, response);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						consumeProductFailed(orderID, BILLING_ERROR_REMOTE_EXCEPTION);
					}
				}
			});
			
			t.start();
		}
	}
	
	/**
	 * Keeps scans from overlapping: it is set on the caller's thread and cleared by the worker
	 * when it times out or finishes paging.
	 */
	private static boolean checkForUnConsumedProducts_active = false;
	/**
	 * Waits for the connection, then pages through owned purchases. The first purchased entry on
	 * each page is reported through purchaseProductSucceeded, the same callback a fresh purchase
	 * uses, so the native side can consume it.
	 */
	public static void checkForUnConsumedProducts() {
		if( !checkForUnConsumedProducts_active ) {
			checkForUnConsumedProducts_active = true;
			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					int connectionTryTimes = 0;
					while( s_Service == null ) {
						try {
							synchronized (this) {
								// Nothing notifies this monitor, so the wait works as a one-second
								// sleep before s_Service is checked again. The counter passes for
								// values 0 through 9, so the scan gives up on the eleventh wait.
								// An interrupt throws before the increment and so is not counted.
								wait( 1000 );

								if( connectionTryTimes++ < CONNECTION_TRY_TIMEOUT ) {
									continue;
								} else {
									Log.d(TAG, "Could not connect to In-app billing service");
									checkForUnConsumedProducts_active = false;
									return;
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					boolean hasUnConsumedProducts = false;
					String continuationToken = null;
					do {
					
						try {
							Bundle ownedItems = s_Service.getPurchases( IN_APP_BILLING_VERSION_3, s_activity.getPackageName(), ITEM_TYPE_INAPP, continuationToken );
							
							int res = getResponseCodeFromBundle(ownedItems);
							if( res == BILLING_RESPONSE_RESULT_OK ) {
			                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			                    ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_DATA_SIGNATURE_LIST);
			                    continuationToken = ownedItems.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
			                    
			                    // only the first purchased item of each page is reported
			                    purchaseLoop:
			                    for (int i = 0; i < purchaseDataList.size(); ++i) {
			                        String purchaseData = purchaseDataList.get(i);
			                        // Unlike purchaseProduct, this assumes the signature list is
			                        // present.
			                        String signature = signatureList.get(i);
			                        
			                        try {
			        					JSONObject jo = new JSONObject(purchaseData);
			        					String productId = jo.getString("productId");
			        					String orderId = jo.getString("orderId");
			        					int purchaseState = Integer.parseInt(jo.getString("purchaseState"));
			        					String purchaseToken = jo.getString("purchaseToken");
			        					
			        					switch( purchaseState ) {
			    							case PURCHASE_STATE_PURCHASED:
			    								hasUnConsumedProducts = true;
			    								purchaseProductSucceeded(productId, orderId, purchaseToken, purchaseData, signature );
			    								break purchaseLoop;
			        						// Refunded and cancelled entries are skipped, and the
			        						// scan moves on to the next entry on the page.
			        						case PURCHASE_STATE_REFUNDED:
			        							break;
			        						case PURCHASE_STATE_CANCELLED:
			        							break;
			    						}

			        				} catch (JSONException e) {
			        					e.printStackTrace();
			        				}
			                    }
			        		}
						} catch (RemoteException e) {
							e.printStackTrace();
							// A remote failure stops paging; the active flag is still cleared
							// below.
							break;
						}
					} while (continuationToken != null);
								
					checkForUnConsumedProducts_active = false;
				}
			});
			t.start();
		}
	}

	/**
	 * The activity must forward its results here. A result that is not RESULT_OK, or that has no
	 * data, is reported as USER_CANCELED. OK and ITEM_ALREADY_OWNED both go on to parse the
	 * returned purchase data; any other service code fails at once.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == iapRequestCode ) {
			s_activity.m_blockSplashScreen = true;
			
			if( resultCode == Activity.RESULT_OK && data != null ) {
				int responseCode = getResponseCodeFromIntent(data);
				JSONObject jo = null;
				
				switch( responseCode ) {
					case BILLING_RESPONSE_RESULT_OK:
						break;
					case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
						Log.d(TAG, "Item already owned - tring to reconsume");
						break;
					default:
						purchaseProductFailed(responseCode);
						return;
				}
				
			    String purchaseData = data.getStringExtra( RESPONSE_INAPP_PURCHASE_DATA );
			    String dataSignature = data.getStringExtra( RESPONSE_INAPP_DATA_SIGNATURE );

			    try {
					jo = new JSONObject(purchaseData);
					String orderId = jo.getString("orderId");
					String packageName = jo.getString("packageName");
					String productId = jo.getString("productId");
					int purchaseState = Integer.parseInt(jo.getString("purchaseState"));
					String purchaseToken = jo.getString("purchaseToken");
					
					// Purchase data naming a different package is rejected. The failure carries
					// the service response code, which can be 0 (OK).
					if( !packageName.equals(s_activity.getPackageName()) ) {
						purchaseProductFailed(responseCode);
					} else {
						// Only the purchased state succeeds; refunded, cancelled and unknown
						// states all report failure with the service response code.
						switch( purchaseState ) {
							case PURCHASE_STATE_PURCHASED:
								purchaseProductSucceeded(productId, orderId, purchaseToken, purchaseData, dataSignature );
								break;
							case PURCHASE_STATE_REFUNDED:
							case PURCHASE_STATE_CANCELLED:
							default:
								purchaseProductFailed(responseCode);
								break;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					purchaseProductFailed(responseCode);
				}
				
			} else { purchaseProductFailed(iglIAPManager.BILLING_RESPONSE_RESULT_USER_CANCELED);	}
		}
	}
}
