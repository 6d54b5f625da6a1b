/*
 * Short-lived activity that asks STSEngine for speech input as soon as it is created, hands the
 * recognition result to STSEngine along with the static callback, and then finishes.
 */
package me.selrorel.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityManager extends Activity
{

	public STSEngine speechEngine;
	/**
	 * This must be assigned before the activity starts; Base.setContext does that.
	 */
	public static CallBackReceiverBase callback;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		speechEngine = new STSEngine(this, callback);
		speechEngine.AskForSpeaking();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		speechEngine.OnSpeechToTextRequestResult(requestCode, resultCode, this, data);
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}

}
