/*
 * On each alarm broadcast this advances a stored line counter, reads that line from randoms.csv in
 * the app's external files directory and posts a notification that opens the Unity player activity
 * with the line as the "Word" extra. The counter is kept as a string under "index" in the
 * "todayword" preferences through SettingsHandler. When the counter runs past the last line it is
 * reset to 0 and the first line is used. The word that was shown is also written to todayword.dat.
 */
package me.selrorel.TodayService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class AlarmReceiver extends BroadcastReceiver {

	public static final int NOTIFY_ME_ID = 1337;
	public static final int NOTIFY_ME_SMS = 1336;
	static SettingsHandler Settings;
	public static final boolean DevMode=true;
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Every exception is swallowed, so a missing preference value, a counter that will not
			// parse or a read error just means no notification for this alarm.
			CheckTodayWord(context);
		} catch (Exception e) {
			
		}
	}

	private static String LastIndex = "";

	private void CheckTodayWord(Context context) throws Exception {
		Settings = new SettingsHandler("todayword", context);
		Settings.Load();
		Settings.Save();
		LastIndex = Settings.Get("index", "-1");

		// On the first run the stored default "-1" gives index 0, which is the first line, and the
		// next run gives 1. The new value is saved before the file is read, so the counter moves
		// on even when randoms.csv is missing.
		int index = (Integer.parseInt(LastIndex)) + 1;
		Settings.AddOrChange("index", index + "");
		Settings.Save();

		File filesDir = context.getExternalFilesDir(null);
		
	    
		if (filesDir != null && filesDir.exists()) {
			File randomsFile = new File(filesDir, "randoms.csv");
			
			if(randomsFile.exists()) 

			{

			FileInputStream fstream = new FileInputStream(randomsFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					fstream));

			String strLine = br.readLine();
			String firstLine = strLine;

			// skip ahead to the line for today's index
			while (strLine != null && index > 0) {
				// With DevMode on, every skipped line is logged.
				if(DevMode)
					Log.d("StackOverflow", strLine);
				strLine = br.readLine();
				index--;
			}
			br.close();

			// Past the last line the walk starts over: the counter goes back to 0 and line 0 is
			// shown again.
			if (strLine == null) {
				Settings.AddOrChange("index", "0");
				strLine = firstLine;
			}

			// An empty file has no word to show.
			if (strLine != null)
				CreationWordOfTheDayNotification(strLine, context);
			}
		}
	}

	public static void WriteToFile(String data, String name, Context context) {
		// Replaces name + ".dat" in the external files directory by deleting any old copy first; a
		// write failure is only logged.
		File wordFile = new File(context.getExternalFilesDir(null), name
				+ ".dat");
		if (wordFile.exists()) {
			try {
				wordFile.delete();
			} catch (Exception ex) {
			}
		}

		try {
			FileWriter fw = new FileWriter(wordFile);
			fw.append(data);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			Log.e("error", e.getMessage());

		}

	}

	public static void CreationWordOfTheDayNotification(String word, Context context) {
		// The target activity is loaded by name, so when the Unity player class is absent the
		// method returns without notifying and without writing todayword.dat.
		Class<?> cls = null;
		try {
			cls = context.getClassLoader().loadClass(
					"com.unity3d.player.UnityPlayerActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setContentTitle("Sign of today!").setContentText(
				"Watch the word '" + word + "' in sign language")
				.setSmallIcon(context.getApplicationInfo().icon);

		Intent returnIntent = new Intent(context, cls);
		returnIntent.putExtra("Word", word);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		stackBuilder.addNextIntent(returnIntent);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
		// "Word" extra each time.
		PendingIntent resultPending = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPending);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id (1339) makes each day's notification replace the previous one.
		mNotificationManager.notify(NOTIFY_ME_ID + 2, mBuilder.build());
		WriteToFile(word, "todayword", context);
	}
}
