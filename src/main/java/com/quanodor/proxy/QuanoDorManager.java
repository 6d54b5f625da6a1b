/*
 * Exposes in-app billing to Unity through one shared manager that wraps the billing helper, runs
 * the helper's asynchronous calls on the Unity activity's UI thread, and reports each outcome to
 * the Unity listener object as a JSON string. connect has to run, and its setup has to finish,
 * before product queries, consumes, purchases or subscriptions; until then those calls reply with
 * a -1000 result. purchase and subscribe only open QuanoDorActivity, while the two launch methods
 * run the store flow against an activity handed to them. The cached inventory is shared state:
 * product queries and successful purchases fill it, and consume reads and trims it.
 */
package com.quanodor.proxy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quanodor.core.IabHelper;
import com.quanodor.core.IabResult;
import com.quanodor.core.Inventory;
import com.quanodor.core.Purchase;
import com.quanodor.core.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between Unity and the billing helper; every outcome goes back to Unity as a JSON message
 * sent to the QuanoDorListener object.
 */
public class QuanoDorManager
{

	/**
	 * Starts true, so calls are logged until setDebug turns logging off.
	 */
	private boolean 			isDebugEnable = true;
	public static final 	String TAG = "Unity";
	public static final 	String UNITY_CALLBACK_OBJECT = "QuanoDorListener";
	/**
	 * Raised by purchase and subscribe just before QuanoDorActivity is opened; within this class
	 * it is only ever set to true.
	 */
	public static 			boolean sendRequest;
	/**
	 * Request code given to the helper by both launch flows, so both share one code in
	 * handleActivityResult.
	 */
	private static final 	int PURCHASE_REQUEST = 999;

	private IabHelper 		mHelper;
	private Inventory 		inventory = null;
	private ArrayList<String> productList = null;
	/**
	 * SKUs held back from the current inventory query, to be asked for in the next batch.
	 */
	private ArrayList<String> delayedItems;

	private static QuanoDorManager 	instance;
	
	/**
	 * Lazily creates the shared manager; after dispose clears it, the next call builds a fresh one
	 * with no helper.
	 */
	public static QuanoDorManager GetInstance() 
	{
		if (instance == null)
			instance = new QuanoDorManager();
		return instance;
	}
	
	
	/**
	 * Also pushes the flag to the helper if one exists, so a value set before connect still takes
	 * effect when connect calls this.
	 */
	public void setDebug(boolean enable)
	{
		isDebugEnable = enable;

		if(mHelper != null)
			mHelper.enableDebugLogging(isDebugEnable, TAG);
	}


	public void connect(String[] products, String publicKey) 
	{
		LogMessage("connect is called");
		
		try 
		{
			// Copies the array, so the caller can change it later without touching the stored
			// product list.
			productList = new ArrayList<String>(Arrays.asList(products));

			mHelper = new IabHelper(UnityPlayer.currentActivity, publicKey);

			setDebug(isDebugEnable);
			
			// The Thread object serves only as a Runnable here; runOnUiThread calls its run method
			// on the UI thread and never starts it as a thread.
			UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() 
			{
				public void run() 
				{
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
					{
						public void onIabSetupFinished(IabResult result) 
						{
							UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConnectComplete", result.ToJSONString());
							LogMessage("connect is completed : " + result.isSuccess());
						}
					});
				}
			}));
		} 
		catch (Exception e) 
		{
			// Failures while building the helper reach Unity as a -1008 result on the same
			// callback a normal connect uses.
			ExceptionOccur("OnConnectComplete",e);
		}
	}

	
	/**
	 * Queries every SKU given to connect, in batches, and ends with one OnQueryInventoryFinish
	 * message.
	 */
	public void retrieveProducDetails() 
	{
		if (mHelper == null || !mHelper.isSetupDone()) 
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnQueryInventoryFinish", new IabResult(-1000, "First Call connect function").ToJSONString());
			return;
		}

		delayedItems = new ArrayList<String>();
		
		UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() 
		{
			public void run() 
			{
				startRetrieveRequest(productList);
			}
		}));
	}


	private void startRetrieveRequest(final ArrayList<String> productsToRetrieve) {

		LogMessage("retrieveProducDetails is called");

		try 
		{
			IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() 
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv) 
				{
					// Each successful batch replaces the cached inventory and sends its own
					// OnPurchasesReceive and OnProductsReceive messages, so Unity gets one pair
					// per batch.
					if (result.isSuccess()) 
					{
						inventory = inv;

						List<Purchase> allpurchase = inventory.getAllPurchases();

						JSONArray allPurchaseDetails = new JSONArray();

						for (Purchase p : allpurchase) 
						{
							allPurchaseDetails.put(p.ToJSONObject());
						}

						JSONObject purchaseObj = new JSONObject();
						try 
						{
							purchaseObj.put("purchases", allPurchaseDetails);
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}

						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchasesReceive", purchaseObj.toString());
							
						List<SkuDetails> allsku = inventory.getAllProducts();
						JSONArray allproducts = new JSONArray();
						for (SkuDetails s : allsku) 
						{
							allproducts.put(s.ToJSONObject());
						}
						JSONObject products = new JSONObject();

						try 
						{
							products.put("products", allproducts);
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}

						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnProductsReceive", products.toString());

					}

					// Runs the next batch while SKUs remain queued; OnQueryInventoryFinish goes
					// out only after the last batch, or right after the first failing batch, whose
					// queued SKUs are never queried.
					if (delayedItems.size() > 0 && result.isSuccess()) 
					{
						// Passes a copy, because the recursive call replaces the field with a new
						// empty list before it refills it.
						startRetrieveRequest(new ArrayList<String>(delayedItems));
					}
					else 
					{
						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnQueryInventoryFinish", result.ToJSONString());
						LogMessage("retrieveProducDetails is completed : " + result.isSuccess());
					}

				}
			};

			final ArrayList<String> _productsToRetrieve = new ArrayList<String>();
			delayedItems = new ArrayList<String>();

			if (productsToRetrieve.size() > 0) 
			{

				// Query the first 8 products now; the rest are queued for the next request
				int counter = 0;
				for (int i = 0; i < productsToRetrieve.size(); i++)
				{
					counter++;
					// counter reaches 9 on the ninth SKU, so each batch holds at most eight; 20
					// SKUs run as batches of 8, 8 and 4.
					if (counter >= 9) 
					{
						delayedItems.add(productsToRetrieve.get(i));
						continue;
					}
					_productsToRetrieve.add(productsToRetrieve.get(i));
				}

				if (_productsToRetrieve.size() > 0)
					mHelper.queryInventoryAsync(true, _productsToRetrieve, listener);
			}
			else
				ExceptionOccur("OnQueryInventoryFinish", new Exception( "No prodcuts to retrive"));
		} 
		catch (Exception e) 
		{
			ExceptionOccur("OnQueryInventoryFinish",e);
		}

	}


	public void consume(final String SKU) 
	{
		LogMessage("Consume is called. product sku: " + SKU);
		if (mHelper == null || !mHelper.isSetupDone()) 
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", new IabResult(-1000, "First Call connect function").ToJSONString());
			return;
		}

		// Only SKUs held in the cached inventory can be consumed, so a product query or a purchase
		// has to come first; any other SKU gets a -1010 result.
		if (inventory != null && inventory.hasPurchase(SKU)) 
		{
			
			try 
			{
				final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
				{
					public void onConsumeFinished(Purchase purchase, IabResult result) 
					{

						JSONObject obj = result.ToJSONObject();

						if (result.isSuccess()) 
						{

							try 
							{
								obj.put("purchase", purchase.ToJSONObject());
							} 
							catch (JSONException e) {
								e.printStackTrace();
							}

							// Removing the purchase from the cache means a second consume of the
							// same SKU gets the -1010 reply instead of reaching the helper.
							if (inventory != null)
								inventory.erasePurchase(purchase.getSku());
						}

						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", obj.toString());
						LogMessage("consume is complete : " + result.isSuccess());
					}
				};

                
				UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() 
				{
					public void run() 
					{
						mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
					}
				}));



			} 
			catch (Exception e) 
			{
                ExceptionOccur("OnConsumeFinish", e);
			}

		} 
		else 
		{
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", new IabResult(-1010,"no purchase found for sku : " + SKU).ToJSONString());
		}

	}


	/**
	 * This does not buy directly; it opens QuanoDorActivity with the SKU, the payload and
	 * inapp=true, and that activity is expected to call launchPurchaseFlow.
	 */
	public void purchase(final String SKU, final String developerPayload) 
	{

		LogMessage("purchase is called. product sku: " + SKU);

		if (mHelper == null || !mHelper.isSetupDone()) 
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", new IabResult(-1000, "First Call connect function").ToJSONString());
			return;
		}

		// The intent carries inapp=true, which marks this as a one-time product; subscribe sends
		// false.
		sendRequest = true;

		final Intent launcherActivity = new Intent(UnityPlayer.currentActivity,QuanoDorActivity.class);
		launcherActivity.putExtra("sku", SKU);
		launcherActivity.putExtra("inapp", true);
		launcherActivity.putExtra("developerPayload", developerPayload);

        UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
                UnityPlayer.currentActivity.startActivity(launcherActivity);
            }
        }));
	}


	public void launchPurchaseFlow(final Activity act, final String SKU, final String developerPayload)
	{
		LogMessage(String.format("launchPurchaseFlow is called. product sku: %s , developerPayLoad: %s",SKU,developerPayload));

		try 
		{
			// The listener sends the purchase JSON only on success; a failure sends just the
			// result fields.
			mHelper.launchPurchaseFlow(act, SKU, PURCHASE_REQUEST,new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result,Purchase purchase) 
				{

					JSONObject obj = result.ToJSONObject();

					if (result.isSuccess()) 
					{

						try 
						{
							obj.put("purchase", purchase.ToJSONObject());
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}

                        // Creates the inventory when no query has run yet, so a fresh purchase can
                        // still be consumed.
                        if (inventory != null)
							inventory.addPurchase(purchase);
						else 
						{
							inventory = new Inventory();
							inventory.addPurchase(purchase);
						}
					}

					// Broadcast on every outcome, including the catch path below, so whatever
					// listens for this action always hears that the flow ended.
					UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));

					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", obj.toString());
				}
			}, developerPayload);
		} 
		catch (Exception e) 
		{
			ExceptionOccur("OnPurchaseFinish",e);

			UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));

		}

	}

	
	/**
	 * Same launch as purchase, except the intent's inapp extra is false.
	 */
	public void subscribe(final String SKU, final String developerPayload) 
	{

		LogMessage("subscribe is called. product sku: " + SKU);

		if (mHelper == null || !mHelper.isSetupDone()) 
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", new IabResult(-1000, "First Call connect function").ToJSONString());
			return;
		}
		
		sendRequest = true;
		
		final Intent launcherActivity = new Intent(UnityPlayer.currentActivity,QuanoDorActivity.class);
		launcherActivity.putExtra("sku", SKU);
		launcherActivity.putExtra("inapp", false);
		launcherActivity.putExtra("developerPayload", developerPayload);
		
		UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() 
        {
            public void run()
            { 	
            	UnityPlayer.currentActivity.startActivity(launcherActivity);	
            }
        }));

	}
	
	/**
	 * Mirrors launchPurchaseFlow but uses the helper's subscription flow; results arrive on
	 * OnPurchaseFinish as well.
	 */
	public void launchSubscribeFlow(final Activity act, final String SKU, final String developerPayload)
	{
		LogMessage(String.format("launchSubscribeFlow is called. product sku: %s , developerPayLoad: %s",SKU,developerPayload));
		try 
		{
			mHelper.launchSubscriptionPurchaseFlow(act, SKU,PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result,Purchase purchase) 
				{

					JSONObject obj = result.ToJSONObject();

					if (result.isSuccess()) 
					{

						try 
						{
							obj.put("purchase", purchase.ToJSONObject());
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}

                        if (inventory != null)
							inventory.addPurchase(purchase);
						else 
						{
							inventory = new Inventory();
							inventory.addPurchase(purchase);
						}
					}

					UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
					
					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", obj.toString());
				}
			}, developerPayload);
		} 
		catch (Exception e) 
		{
			ExceptionOccur("OnPurchaseFinish",e);
			UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));

		}

	}
	
	/**
	 * Forwards every activity result to the helper when one exists; the log line is written even
	 * when no helper exists.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (mHelper != null)
			mHelper.handleActivityResult(requestCode, resultCode, data);
		LogMessage("activity result is handled for purchase or subscribe");
	}


    /**
     * Reports any exception to the given Unity callback as a -1008 result whose message is the
     * exception message.
     */
    private void ExceptionOccur(String methodCallback, Exception e)
    {
        LogMessage("Exception Occur : " + e.getMessage());

        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, methodCallback, new IabResult(-1008, e.getMessage()).ToJSONString());
    }
	
	/**
	 * Clearing the helper makes every guarded call reply -1000 until connect runs again on a new
	 * instance.
	 */
	public void dispose() 
	{
		LogMessage("QuanoDor is disposed");
		if (mHelper != null)
			mHelper.dispose();
		instance = null;
		mHelper = null;
	}


	/**
	 * Appends a marker so native lines stand apart from Unity's own output under the same tag.
	 */
	public void LogMessage(String message) 
	{
		if(isDebugEnable)
			Log.d(TAG, message + " (Android Native)");
	}
	
}
