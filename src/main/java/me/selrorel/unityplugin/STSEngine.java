package me.selrorel.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * Speech to text through the platform's recognizer activity; the best match goes to the callback.
 */
public class STSEngine {
	/**
	 * Language tag asked of the recognizer (e.g. "en-US"); null leaves the recognizer's default.
	 */
	public static String CurrentLanguage;
	/**
	 * The host activity must pass its results to OnSpeechToTextRequestResult, which acts only on
	 * this code.
	 */
	private static final int SPEECH_REQUEST = 1234;

	private final Activity activity;
	private final CallBackReceiverBase callback;

	public STSEngine(Activity activity, CallBackReceiverBase callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void AskForSpeaking() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Free-form model, for speech that is not a search query.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		if (CurrentLanguage != null)
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, CurrentLanguage);
		activity.startActivityForResult(intent, SPEECH_REQUEST);
	}

	public void OnSpeechToTextRequestResult(int requestCode, int resultCode, Activity activity, Intent data) {
		// A cancel, another request or missing data ends quietly with no callback.
		if (requestCode != SPEECH_REQUEST || resultCode != Activity.RESULT_OK || data == null)
			return;
		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// Only the first, best match is passed on; an empty list calls nothing.
		if (matches != null && !matches.isEmpty())
			callback.DoCallback(matches.get(0));
	}
}
