/*
 * Singleton that starts or stops a repeating, inexact RTC_WAKEUP alarm whose broadcast goes to
 * AlarmReceiver, with the first firing one interval after the call. Both calls rebuild the manager
 * and the PendingIntent in PrepareData. Because the intent is built the same way each time, cancel
 * matches the alarm set earlier.
 */
package me.selrorel.TodayService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TodayWordController
{

	/**
	 * 1000 * 60 * 60 * 4 = 14,400,000 ms, which is four hours.
	 */
	private final int interval = 1000 * 60 * 60 * 4;
	AlarmManager manager;
	PendingIntent pendingIntent;
	

	private static TodayWordController instanceVar;

	public static TodayWordController Instance()
	{
		if (instanceVar == null)
			instanceVar = new TodayWordController();

		return instanceVar;
	}

	private TodayWordController()
	{
		super();
	}

	public void SetServiceOn(Context mContext)
	{
		Log.d("TodayService", "Serivce Prpared Object");
		PrepareData(mContext);
		manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ interval, interval, pendingIntent);

	}

	public void SetServiceOff(Context mContext)
	{
		Log.d("TodayService", "Serivce Prpared Object");
		PrepareData(mContext);
		manager.cancel(pendingIntent);

	}

	private void PrepareData(Context mContext)
	{
		manager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, AlarmReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
	}

}
