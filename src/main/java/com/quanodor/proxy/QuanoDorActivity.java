package com.quanodor.proxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Hosts the store's purchase flow for QuanoDorManager.purchase and subscribe: it starts the flow
 * for the request they set, hands the result back to the manager, and closes on ACTION_FINISH.
 */
public class QuanoDorActivity extends Activity
{
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered before the early finish, so onDestroy always has a receiver to unregister.
		registerReceiver(finishReceiver, new IntentFilter("com.quanodor.core.ACTION_FINISH"));

		// Opened without a pending request (e.g. recreated by the system): nothing to buy.
		if (!QuanoDorManager.sendRequest)
		{
			finish();
			return;
		}
		// Cleared so that a recreated activity starts no second flow.
		QuanoDorManager.sendRequest = false;

		Intent request = getIntent();
		String sku = request.getStringExtra("sku");
		String developerPayload = request.getStringExtra("developerPayload");
		// Without the extra, the flow is an in-app purchase.
		if (request.getBooleanExtra("inapp", true))
			QuanoDorManager.GetInstance().launchPurchaseFlow(this, sku, developerPayload);
		else
			QuanoDorManager.GetInstance().launchSubscribeFlow(this, sku, developerPayload);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result goes to the manager, which decides whether it was its request.
		QuanoDorManager.GetInstance().handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
