package me.selrorel.unityplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

/**
 * Asks the recognizer for its language details; its language preference becomes
 * STSEngine.CurrentLanguage. No answer leaves the language as it was.
 */
public class LanguageDetailsChecker extends BroadcastReceiver {
	public static void PrepareLanguages(Context context) {
		// Ordered broadcast with this receiver last, so it reads the result extras the recognizer
		// set.
		context.sendOrderedBroadcast(new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), null,
				new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// true gives an empty bundle when nobody set extras, so the lookup yields null instead of
		// failing.
		Bundle results = getResultExtras(true);
		String preference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
		if (preference != null)
			STSEngine.CurrentLanguage = preference;
	}
}
