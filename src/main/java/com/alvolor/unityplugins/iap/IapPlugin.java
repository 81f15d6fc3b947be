/*
 * Bridges a Unity game to Google Play in-app billing through IabHelper, exposing static entry
 * points that all act on one shared instance created by initBilling. Setup runs asynchronously,
 * registers a purchase-update receiver and then queries inventory, which refreshes the owned
 * non-consumables and their prices and restores them to the game once. Purchases, consumption
 * checks and consumption go through inventory queries whose listener acts according to mStep, so
 * buyProduct or checkConsumeProduct must come before consumeProduct. Every outcome is turned into
 * a JSON string and sent to Unity objects with UnitySendMessage.
 */
package com.alvolor.unityplugins.iap;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alvolor.unityplugins.iap.util.IabBroadcastReceiver;
import com.alvolor.unityplugins.iap.util.IabHelper;
import com.alvolor.unityplugins.iap.util.IabHelper.IabAsyncInProgressException;
import com.alvolor.unityplugins.iap.util.IabHelper.OnConsumeMultiFinishedListener;
import com.alvolor.unityplugins.iap.util.IabHelper.QueryInventoryFinishedListener;
import com.alvolor.unityplugins.iap.util.IabResult;
import com.alvolor.unityplugins.iap.util.Inventory;
import com.alvolor.unityplugins.iap.util.Purchase;
import com.alvolor.unityplugins.iap.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin implements IabBroadcastReceiver.IabBroadcastListener {

	static final private String TAG = "IapPlugin";

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 11323;

	/**
	 * Set to null by onActivityDestroy; each listener checks for null first so callbacks that
	 * arrive after teardown do nothing.
	 */
	private IabHelper mHelper;
	/**
	 * Becomes true only when setup succeeds; until then the purchase launchers report failure to
	 * Unity.
	 */
	private boolean mIsHelperSetup = false;

	private IabBroadcastReceiver mBroadcastReceiver;

	/**
	 * Every static entry point dereferences this, so initBilling must run first; onActivityDestroy
	 * clears it.
	 */
	private static IapPlugin sInstance;

	/**
	 * The SKU that the Buy and CheckConsume2 steps consume when the next inventory query
	 * completes.
	 */
	private String mConsumeSku;
	private String[] mConsumableSkuList = new String[] {};
	private String[] mNonConsumableSkuList = new String[] {};
	
	/**
	 * Null does no consumption, CheckConsume1 reports the first owned consumable, and Buy and
	 * CheckConsume2 consume the SKU held in mConsumeSku.
	 */
	enum StepEnum {
		Null,
		Buy, 
		CheckConsume1,
		CheckConsume2};
	private StepEnum mStep = StepEnum.Null;

	/**
	 * Rebuilt from non-consumable SKUs on every inventory query; buyProduct and Restore use it to
	 * report an owned item as restored.
	 */
	private Map<String, Purchase> mOwnedItems = new HashMap<String, Purchase>();
	/**
	 * Price in micros per SKU, filled only for non-consumables.
	 */
	private Map<String, Long> mLocalizedPrices = new HashMap<String, Long>();
	/**
	 * Overwritten by each non-consumable with details, so the last one in the list wins.
	 */
	private String mCurrencyCode = "USD";
	/**
	 * Limits the automatic restore to the first successful inventory query.
	 */
	private boolean hasRestoredOnLaunch = false;

	// Called when the inventory query finishes
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after every inventory query started by queryInventoryAsync, whether it came from
		// setup, a broadcast, checkConsumeProduct or consumeProduct.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (mHelper == null) return;
			
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			// Cleared before rebuilding, so items or prices missing from the new inventory no
			// longer count.
			mOwnedItems.clear();
			mLocalizedPrices.clear();
			
			for (String productId : mNonConsumableSkuList) {
				SkuDetails skuDetail = inventory.getSkuDetails(productId);
                if (skuDetail != null)
                {
                	mLocalizedPrices.put(productId, skuDetail.getPriceAmountMicros());
                	mCurrencyCode = skuDetail.getPriceCurrencyCode();
                }

				Purchase purchase = inventory.getPurchase(productId);
				if (purchase != null) {
					mOwnedItems.put(purchase.getSku(), purchase);					
				}
			}
						
			// The flag is still false during this call, so restorePurchases sends each owned item
			// as restored but shows no popup at launch.
			if (!hasRestoredOnLaunch)
			{
				restorePurchases();
				hasRestoredOnLaunch = true;
			}

			// Pick the first consumable purchase that matches the current step
			Purchase consumeProduct = null;
			// Only the first consumable that matches the step is used, and later owned consumables
			// are skipped.
			for (String productId : mConsumableSkuList) {
				Purchase productPurchased = inventory.getPurchase(productId);
				if (productPurchased != null) {
					if (!verifyDeveloperPayload(productPurchased)) continue;
					
                    if (consumeProduct == null)
                    {
                        if (mStep == StepEnum.Buy || mStep == StepEnum.CheckConsume2)
                        {
                            // In the Buy and CheckConsume2 steps, a purchase of any other
                            // consumable is ignored.
                            if (productPurchased.getSku().equals(mConsumeSku))
                            {
                                consumeProduct = productPurchased;
                            }   
                        } 
                        else if (mStep == StepEnum.CheckConsume1)
                        {
							consumeProduct = productPurchased;
                        }
                    }
				}
			}
			
			if (consumeProduct != null) {
				if (mStep == StepEnum.Buy || mStep == StepEnum.CheckConsume2) {
					try {
						Log.d(TAG, "start consumeAsync...");
						mHelper.consumeAsync(consumeProduct,
								mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						complain("Error consuming purchased item. Another async operation in progress.");
					}
				} else if (mStep == StepEnum.CheckConsume1) {
					// The step advances before reporting, so a following consumeProduct call
					// consumes the item instead of reporting it again.
					mStep = StepEnum.CheckConsume2;
					onTransactionComplete(consumeProduct, result);
				}
			}

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Called when a purchase flow finishes
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		// Called by the helper once a flow from launchPurchaseFlow or
		// launchSubscriptionPurchaseFlow ends.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;
			if (result.isFailure()) {
				// Response 7 is reported as a restore, -1005 as a cancel, and any other failure as
				// a failed transaction.
				if (result.getResponse() == 7) {
					complain("Error purchasing [" + result.getResponse() + "]:"
							+ result);
					OnTransactionRestored(purchase, result);
				} else if (result.getResponse() == -1005) {
					complain("Error purchasing [" + result.getResponse() + "]:"
							+ result);
					OnTransactionCancelled(purchase, result);
				} else {
					complain("Error purchasing [" + result.getResponse() + "]:"
							+ result);
					onTransactionFailed(purchase, result);
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// The item is not consumed here; a later consumeProduct call with mStep still Buy
			// consumes it and reports completion again.
			onTransactionComplete(purchase, result);
		}

	};
	
	/**
	 * Requires initBilling to have run first; the popup appears only on calls made after the first
	 * inventory query has finished.
	 */
	public static void restorePurchases() {
		Log.d(TAG, "restorePurchases");
		Set<String> productIds = sInstance.mOwnedItems.keySet();
		String[] strArray = productIds.toArray(new String[productIds.size()]);
		// Uses |= rather than ||, so Restore runs for every owned id even after one has returned
		// true.
		Boolean isRestored = false;
		for (String productId : strArray) {
			isRestored |= Restore(productId);
		}
		if (isRestored && sInstance.hasRestoredOnLaunch) {
			sInstance.ShowRestorePopup();			
		}
	}
	
	/**
	 * Sends Unity a restored message with no result when the id is among the owned
	 * non-consumables, and returns false otherwise.
	 */
	public static boolean Restore(String productId) {
		
		if (sInstance.isProductOwned(productId)) {
			Log.d(TAG, "Product already owned: " + productId);
			sInstance.OnTransactionRestored(sInstance.getPurchase(productId), null);
			return true;
		}
		return false;
	}
	
    
    private static String getResponseFromPurchase(Purchase purchase, IabResult result) {
    	return getResponseFromPurchase(purchase, result, null);
    }
    
    /**
     * Builds the JSON payload for Unity; a JSONException is printed and whatever fields were
     * already added are still returned.
     */
    private static String getResponseFromPurchase(Purchase purchase, IabResult result, String error) {
    	JSONObject response = new JSONObject();
    	try {
    		if (purchase != null) {
    			response.put("OrderID", purchase.getOrderId());
				response.put("PackageName", purchase.getPackageName());
				response.put("SkuID", purchase.getSku());
				response.put("PurchaseTime", purchase.getPurchaseTime());
				response.put("PurchaseState", purchase.getPurchaseState());
				response.put("DeveloperPayload", purchase.getDeveloperPayload());
				response.put("Signature", purchase.getSignature());
				response.put("ItemType", purchase.getItemType());
				response.put("Receipt", purchase.getOriginalJson());
				
				// Price fields appear only for SKUs with stored details, so consumable purchases
				// carry none.
				if (sInstance.mLocalizedPrices.containsKey(purchase.getSku())) {
					double priceLocalized = GetLocalizedPrice(purchase.getSku());
					response.put("PriceLocalized", priceLocalized);
					String currencyCode = GetPriceCurrencyCode();
					response.put("PriceCurrencyCode", currencyCode);
				}
    		}
			
			if (result != null && result.isFailure()) {
				// Response 7 goes to Unity as a restore, so no error is attached to it.
				if (result.getResponse() != 7) {
					response.put("Error", result.toString());
				}
			}
			if (error != null) {
				// An explicit error replaces any Error field set from the result.
				response.put("Error", error);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return response.toString();
    }
	
	private boolean isProductOwned(String productId) {
		return mOwnedItems.containsKey(productId);
	}
	
	private Purchase getPurchase(String productId) {
		if (!isProductOwned(productId)) return null;
		return mOwnedItems.get(productId);
	}
	
	/**
	 * An owned non-consumable is reported as restored and no purchase flow starts.
	 */
	public static void buyProduct(String productId) {
		
		if (sInstance.isProductOwned(productId)) {
			Log.d(TAG, "Product already owned: " + productId);
			sInstance.OnTransactionRestored(sInstance.getPurchase(productId), null);
			return;
		}
		
		Log.d(TAG, "buyProduct: productId=" + productId);
		sInstance.mStep = StepEnum.Buy;
		sInstance.launchPurchaseFlow(productId);
	}
	
	private void queryInventoryAsync() throws IabAsyncInProgressException {
		List<String> allSkus = new ArrayList<String>();
		// String.split always returns at least one element, so index 0 exists; an empty configured
		// list splits to one empty string, which this check skips.
		if (!mConsumableSkuList[0].isEmpty())
			allSkus.addAll(Arrays.asList(mConsumableSkuList));
		if (!mNonConsumableSkuList[0].isEmpty())
			allSkus.addAll(Arrays.asList(mNonConsumableSkuList));
		mHelper.queryInventoryAsync(true, allSkus, null,
				mGotInventoryListener);
	}
	
	/**
	 * Leaves mStep unchanged, so whether anything is consumed depends on the step set earlier by
	 * buyProduct or checkConsumeProduct.
	 */
	public static void consumeProduct(String productId) {
		Log.d(TAG, "consumeProduct: productId=" + productId);
		try {
			sInstance.mConsumeSku = productId;
			sInstance.queryInventoryAsync();
		} catch (IabAsyncInProgressException e) {
			sInstance.complain("Error querying inventory. Another async operation in progress.");
		}

	}

	public static void subscribeProduct(String productId) {
		Log.d(TAG, "subscribeProduct: productId=" + productId);
		sInstance.launchSubscriptionPurchaseFlow(productId);
	}

	/**
	 * Called automatically after setup and safe to call before initBilling; it reports at most one
	 * owned consumable per query.
	 */
	public static void checkConsumeProduct() {
		
		if (sInstance == null)
			return;
		
		Log.d(TAG, "checkConsumeProduct");
		try {
			sInstance.mStep = StepEnum.CheckConsume1;
			sInstance.queryInventoryAsync();
		} catch (IabAsyncInProgressException e) {
			sInstance.complain("Error querying inventory. Another async operation in progress.");
		} catch (IllegalStateException e) {
			sInstance.complain("Error can't perform operation.");			
		}
	}

	/** UNITY INTERFACE **/
	public static void initBilling(String developerKey, String consumables, String nonConsumables) {
		// Each call replaces the shared instance; the SKU lists arrive as comma-separated strings.
		sInstance = new IapPlugin();
		String[] consumablesSkusArray = consumables.split(",");
		String[] nonConsumablesSkusArray = nonConsumables.split(",");
		
		sInstance.initialize(developerKey, consumablesSkusArray, nonConsumablesSkusArray);
	}

	public static boolean IsHelperSetup() {
		return sInstance.mIsHelperSetup;
	}

	/**
	 * Returns -1 for unknown SKUs; for example, 990000 micros becomes 0.99.
	 */
	public static double GetLocalizedPrice(String productId)
	{
		if (!sInstance.mLocalizedPrices.containsKey(productId)) return -1;
		
		double priceMicro = sInstance.mLocalizedPrices.get(productId);
		return priceMicro / 1000000.0;
	}
	
	public static String GetPriceCurrencyCode() {
		return sInstance.mCurrencyCode;
	}
	
	private void initialize(String developerKey, String[] consumableSkus, String[] nonConsumablesSkus) {
		mConsumableSkuList = consumableSkus;
		mNonConsumableSkuList = nonConsumablesSkus;
		Log.i(TAG, "Initialize consumable: " + consumableSkus.length);
		Log.i(TAG, "Initialize non consumable: " + nonConsumablesSkus.length);

		// Create the helper, passing it our context and the public key to verify
		// signatures with
		Log.d(TAG, "Creating IAB helper.");
		// Binds the helper to the current Unity activity, which also receives the purchase UI and
		// the broadcast receiver.
		mHelper = new IabHelper(UnityPlayer.currentActivity, developerKey);

		// enable debug logging (for a production application, you should set this
		// to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				// Stored before the disposal check, so a failed setup still leaves the flag false
				// for the purchase launchers.
				mIsHelperSetup = result.isSuccess();

				if (!mIsHelperSetup) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// Listen for purchase updates; unregistered in onActivityDestroy.
				mBroadcastReceiver = new IabBroadcastReceiver(IapPlugin.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				UnityPlayer.currentActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

				// Setup succeeding is what starts the first inventory query, and with it the
				// launch-time restore.
				IapPlugin.checkConsumeProduct();
			}
		});
	}

	/**
	 * Queries every configured SKU and consumes every purchase the inventory returns, ignoring the
	 * per-item results.
	 */
	private void resetIAPPurchases() throws IabAsyncInProgressException {
		Log.d("@@@", "reset");

		List<String> allSkus = new ArrayList<String>();
		if (!mConsumableSkuList[0].isEmpty())
			allSkus.addAll(Arrays.asList(mConsumableSkuList));
		if (!mNonConsumableSkuList[0].isEmpty())
			allSkus.addAll(Arrays.asList(mNonConsumableSkuList));
		mHelper.queryInventoryAsync(true, allSkus, null,
				mResetInventoryListener);
	}

	private QueryInventoryFinishedListener mResetInventoryListener = new QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			try {
				mHelper.consumeAsync(inventory.getAllPurchases(),
						new OnConsumeMultiFinishedListener() {

							@Override
							public void onConsumeMultiFinished(
									List<Purchase> purchases,
									List<IabResult> results) {
							}
						});
			} catch (IabAsyncInProgressException e) {
				complain("Error consuming purchased item. Another async operation in progress.");
			}
		}
	};

	/**
	 * The developer payload is always sent empty.
	 */
	private void launchPurchaseFlow(String productId) {
		String payload = "";

		if (mIsHelperSetup) {
			try {
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity,
						productId, RC_REQUEST, mPurchaseFinishedListener,
						payload);
			} catch (IabAsyncInProgressException e) {
				complain("Error launching purchase flow. Another async operation in progress.");
			}
		} else {
			// Without setup, Unity still receives the product id, in a Purchase built from the
			// item type and id, together with the error code "0003".
			onTransactionFailed(new Purchase("inapp", productId), null, "0003");
		}
	}

	/**
	 * Each failure path reports to Unity with no purchase, so the response carries no SKU.
	 */
	private void launchSubscriptionPurchaseFlow(String productId) {
		String payload = "";

		if (mIsHelperSetup) {
			try {
				mHelper.launchSubscriptionPurchaseFlow(
						UnityPlayer.currentActivity, productId, RC_REQUEST,
						mPurchaseFinishedListener, payload);
			} catch (IabAsyncInProgressException e) {
				complain("Error launching subscription purchase flow. Another async operation in progress.");
				onTransactionFailed(null, null);
			} catch (Exception e) {
				onTransactionFailed(null, null);
			}
		} else {
			onTransactionFailed(null, null);
		}
	}

	// The payload is not checked; every purchase is accepted.
	private boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();
		Log.d(TAG, "purchase token = " + purchase.getToken());

		return true;
	}

	/**
	 * Purchase updates from the store reset the step to Null, so the query refreshes owned items
	 * and prices without consuming anything.
	 */
	public void receivedBroadcast() {
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try {
			mStep = StepEnum.Null;
			queryInventoryAsync();
		} catch (IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
		}

	}

	/**
	 * Must be forwarded from the hosting activity so the helper can finish a flow launched with
	 * RC_REQUEST; any exception is only logged.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		try {
			if (sInstance == null)
				return;
			if (sInstance.mHelper == null)
				return;
			sInstance.mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Called when consumption is complete
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// On success Unity gets a second completion for the same purchase, this time after it
			// has been consumed.
			if (result.isSuccess()) {
				onTransactionComplete(purchase, result);
				Log.d(TAG, "Consumption successful. Provisioning.");
			} else {
				complain("Error while consuming: " + result);
				onTransactionFailed(purchase, result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Unregisters the receiver, disposes of the helper and drops the shared instance, so later
	 * static calls other than the guarded ones require a new initBilling.
	 */
	public static void onActivityDestroy() {
		
		if (sInstance == null) return;
		
		if (sInstance.mBroadcastReceiver != null) {
			try {
				UnityPlayer.currentActivity
						.unregisterReceiver(sInstance.mBroadcastReceiver);
				sInstance.mBroadcastReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}

		Log.d(TAG, "Destroying helper.");
		if (sInstance.mHelper != null) {
			sInstance.mHelper.disposeWhenFinished();
			sInstance.mHelper = null;
		}

		sInstance = null;
	}

	void complain(String message) {
		Log.w(TAG, message);
	}

	private void verifyTransaction(Purchase purchase, IabResult result) {
		String response = getResponseFromPurchase(purchase, result);
		UnityPlayer.UnitySendMessage("UI", "VerifyTransaction", response);
		Log.d("IAB", "IAB VERIFY: " + response);
	}

	/**
	 * Sent for owned items found by Restore or buyProduct and for purchase failures with response
	 * 7.
	 */
	private void OnTransactionRestored(Purchase purchase, IabResult result) {
		String response = getResponseFromPurchase(purchase, result);
		UnityPlayer.UnitySendMessage("UI", "OnTransactionRestored", response);
		Log.d("IAB", "IAB VERIFY: " + response);
	}

	private void OnTransactionCancelled(Purchase purchase, IabResult result) {
		String response = getResponseFromPurchase(purchase, result);
		UnityPlayer.UnitySendMessage("UI", "OnTransactionCancel", response);
		Log.d("IAB", "IAB CANCELLED: " + response);
	}

	private void onTransactionFailed(Purchase purchase, IabResult result) {
		onTransactionFailed(purchase, result, null);
	}
	
	private void onTransactionFailed(Purchase purchase, IabResult result, String error) {
		String response = getResponseFromPurchase(purchase, result, error);
		UnityPlayer.UnitySendMessage("UI", "OnTransactionFailed", response);
		Log.d("IAB", "IAB FAILED: " + response);
	}

	private void onTransactionComplete(Purchase purchase, IabResult result) {
		String response = getResponseFromPurchase(purchase, result);
		UnityPlayer.UnitySendMessage("UI", "OnTransactionComplete", response);
		Log.d("IAB", "IAB COMPLETE: " + response);
	}
	
	/**
	 * Goes to a different Unity object from the transaction messages, with an empty payload.
	 */
	private void ShowRestorePopup() {
		UnityPlayer.UnitySendMessage("SYS_GameController", "ShowRestorePopup", "");
		Log.d("IAB", "ShowRestorePopup");
	}
}
