/*
 * Singleton entry point for plugin calls: speech input, language setup, country lookup, video
 * sharing and encoding. setContext must be called first. It stores the context used by the calls
 * that need one and installs the callback that keeps the text recognized by ActivityManager, which
 * is later read with getLastSpokenText.
 */
package me.selrorel.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;

public class Base {
	private static Base instance;
	public Context context;
	private String LastSpokenText;

	public String getLastSpokenText() {
		return LastSpokenText;
	}

	public boolean ClearText() {
		LastSpokenText = "";
		return true;
	}

	protected Base() {
	}

	public static Base instance() {
		if (instance == null) {
			instance = new Base();

		}
		return instance;
	}

	public void setContext(Context con) {

		context = con;
		ActivityManager.callback = new CallBackReceiverBase(context) {

			@Override
			public void DoCallback(Object text) {
				// The callback assumes the result object is a String.
				LastSpokenText = (String) text;
			}

		};

	}

	public boolean setLanguage() {

		String currentLang = TextWriter.ReadFile("splang", "");
		// An empty stored language or "ar-EG" sends the call to LanguageDetailsChecker; any other
		// value becomes STSEngine's current language after trimming.
		if (currentLang.equalsIgnoreCase("")
				|| currentLang.equalsIgnoreCase("ar-EG")) {
			LanguageDetailsChecker.PrepareLanguages(context);
		} else
			STSEngine.CurrentLanguage = currentLang.trim();
		return true;
	}

	public String getCountry() {

		try {
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Only an exception falls back to the locale's country, so an empty ISO code is
			// returned as it is; "Unkown" comes back when both lookups throw.
			return tm.getSimCountryIso();
		} catch (Exception ex) {
			try {
				return context.getResources()
						.getConfiguration().locale.getCountry();
			} catch (Exception ex2) {
				return "Unkown";
			}

		}
	}

	public boolean ListenToSpeak() {
		Intent i = new Intent(context, ActivityManager.class);
		context.startActivity(i);

		// Returns before any speech is recognized; the text arrives later through the callback.
		return true;
	}
	public boolean ShareVid(String path) {

		File dst = new File(path + "/" + "video" + ".mp4");
		if (dst.exists()) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			if (dst.exists()) {
			    shareIntent.setType("video/mp4");
			    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+ dst.getAbsolutePath()));
			    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing File...");
			    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Sharing File...");
				
			    context.startActivity(Intent.createChooser(shareIntent, "Share File"));
				
			}

		}

		return false;

	}
	public boolean EncodeAndShare(String OutPath)
	{
		// API 18 and above use EncodeAndMux, and older versions use VideoEncoder; both run
		// asynchronously, so true only means the task was started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			new EncodeAndMux(OutPath, context).execute();
		} else
		{
			VideoEncoder encoder= new VideoEncoder();
			encoder.setRequiredData(context, OutPath);
			encoder.execute();
		}
		return true;

	}
	
}
