/*
 * startSetup binds the billing service and reports to its listener once the service answers. Only
 * a zero from isBillingSupported marks setup as done, and every later call goes through the
 * service object it stores. queryInventoryAsync and consumeAsync each do their work on a new
 * thread and post the listener call to the main looper. A purchase flow saves its request code,
 * item type and listener so that handleActivityResult can match the later activity result and
 * clear them. dispose unbinds the service and drops all of this state.
 */
package com.quanodor.core;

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
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks to the store's in-app billing service, version 3: binds it, queries purchases and product
 * details off the UI thread, consumes, and runs the purchase flow through an activity result whose
 * purchase data must verify against the app's public key.
 */
public class IabHelper {
	private static final int API_VERSION = 3;
	/**
	 * Also used when the bind itself fails or the binder converts to null, so callers see 3 in all
	 * three cases.
	 */
	private static final int BILLING_UNAVAILABLE = 3;
	/**
	 * Reported for a RemoteException in setup or consume, and for any exception at all in the
	 * inventory query.
	 */
	private static final int REMOTE_EXCEPTION = -1001;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int USER_CANCELLED = -1005;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context context;
	private final String publicKey;
	/**
	 * Tied to the main looper, so the worker threads' results reach listeners on the UI thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose; the query, consume and buy
	 * calls use it directly, so they need a connected service first.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * True only after the bound service answered 0 to isBillingSupported for in-app items; dispose
	 * resets it.
	 */
	private boolean setupDone;
	private boolean debugLog;
	private String debugTag = "IabHelper";
	/**
	 * These three describe the single pending purchase flow. launchFlow sets them and
	 * handleActivityResult clears the listener, so starting a second flow before the first answers
	 * replaces the first flow's listener.
	 */
	private int requestCode;
	private String purchasingType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeping the application context ties the bind and unbind to the application rather than
		// to the caller, which may be an activity.
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLog = enable;
		debugTag = tag;
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	/**
	 * Reports synchronously when bindService refuses; otherwise the answer comes from
	 * onServiceConnected when the service connects.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// asInterface gives null for a null binder; that case is reported as unavailable
				// and leaves setup undone.
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					// Any nonzero answer, such as 3, leaves setupDone false and passes that same
					// code to the listener.
					setupDone = response == 0;
					listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit to the store app; the test registers
		// StandInStore under this same action and package.
		bind.setPackage("com.android.vending");
		if (!context.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
			// Clearing the connection keeps dispose from unbinding a connection that was never
			// bound.
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * A second call unbinds nothing more, because the first call clears the connection.
	 */
	public void dispose() {
		setupDone = false;
		if (connection != null)
			context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/**
	 * With querySkuDetails true, details for moreSkus are fetched after the purchases. The
	 * listener gets the Inventory on success and failure alike, and after an error it may be
	 * partly filled.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv, ITEM_TYPE_INAPP);
					// Each kind runs only if the one before it answered 0, so the first nonzero
					// code is the one reported. For example, a subscriptions error after in-app
					// succeeded leaves the in-app purchases in the inventory.
					if (response == 0)
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					if (response == 0 && querySkuDetails)
						response = querySkuDetails(inv, moreSkus);
				} catch (Exception e) {
					// This also turns purchase or detail text that is not JSON, which throws from
					// Purchase and SkuDetails, into REMOTE_EXCEPTION.
					response = REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
				uiHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Owned purchases of one kind, page by page; a purchase whose signature does not verify is left
	 * out.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws Exception {
		// A null token asks for the first page; the continuation token from each answer, while it
		// is not empty, asks for the next page.
		String token = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, token);
			// A nonzero code on any page stops the walk, and purchases from earlier pages stay in
			// the inventory.
			if (owned.getInt(RESPONSE_CODE) != 0)
				return owned.getInt(RESPONSE_CODE);
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are read in parallel: signature i signs data entry i. Inventory keys
			// purchases by SKU, so of two entries with the same productId only the later one is
			// kept.
			for (int i = 0; i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i)))
					inv.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
			}
			token = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(token));
		return 0;
	}

	private int querySkuDetails(Inventory inv, List<String> skus) throws Exception {
		Bundle query = new Bundle();
		// Copied because the bundle takes an ArrayList. Details are requested as in-app items
		// only.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		if (details.getInt(RESPONSE_CODE) != 0)
			return details.getInt(RESPONSE_CODE);
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
		return 0;
	}

	/**
	 * Consumes by the purchase's token on a worker thread. Only RemoteException becomes a code,
	 * and the message names the SKU, for example "Consumed gold" or "Error consuming gold".
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
				uiHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String developerPayload) throws RemoteException, IntentSender.SendIntentException {
		launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, developerPayload);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload)
			throws RemoteException, IntentSender.SendIntentException {
		launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, developerPayload);
	}

	private void launchFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload)
			throws RemoteException, IntentSender.SendIntentException {
		// A nonzero answer is reported to the listener at once and leaves the pending-flow fields
		// as they were.
		Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
		int response = buy.getInt(RESPONSE_CODE);
		if (response != 0) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
			return;
		}
		PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
		// The fields are set before the intent sender starts, so a result arriving later finds
		// them; the empty Intent and zero flags add nothing to the store's intent.
		this.requestCode = requestCode;
		purchaseListener = listener;
		purchasingType = itemType;
		act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/**
	 * Answers the pending purchase flow's request; true when the result was that request's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode starts at 0 and the listener starts null, so no result is claimed before a
		// flow is launched. A result for another code is left for the caller.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before the callbacks run, so a repeated result for the same
		// request returns false instead of reporting twice.
		purchaseListener = null;
		// A missing data intent gives code 0. With RESULT_CANCELED the branch below then reports
		// USER_CANCELLED (-1005), as the cancel test expects.
		int response = data == null ? 0 : data.getIntExtra(RESPONSE_CODE, 0);
		if (resultCode == Activity.RESULT_OK && response == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Missing data or a missing signature makes verify throw inside its try and return
			// false. That case, like a bad signature, reports VERIFICATION_FAILED without building
			// a Purchase.
			if (!verify(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(VERIFICATION_FAILED, "Signature verification failed."), null);
				return true;
			}
			// Data that verifies but is not a JSON object makes Purchase throw, which is also
			// reported as VERIFICATION_FAILED. The purchase takes the item type saved by
			// launchFlow.
			try {
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(purchasingType, purchaseData, signature));
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(VERIFICATION_FAILED, "Purchase data unreadable."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled."), null);
		} else {
			// Any other outcome passes the store's code through; for example, RESULT_OK with code
			// 7 reports 7.
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		}
		return true;
	}

	/**
	 * SHA1withRSA over the purchase data with the app's public key; anything unreadable fails.
	 */
	private boolean verify(String purchaseData, String signature) {
		try {
			// The key is decoded and built again on every call. The data is hashed as its UTF-8
			// bytes, and the signature is Base64-decoded before the check.
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			check.update(purchaseData.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any exception, such as a key that is not valid Base64 or X.509, or a null string,
			// gives false and is logged only when debug logging is on.
			if (debugLog)
				Log.d(debugTag, "Purchase signature not verified: " + e);
			return false;
		}
	}
}
