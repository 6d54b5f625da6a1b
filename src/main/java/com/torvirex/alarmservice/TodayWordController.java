/*
 * Schedules and cancels a repeating wake-up alarm that delivers broadcasts to AlarmReceiver, and
 * clears that receiver's notification. PrepareData caches the AlarmManager and PendingIntent in
 * static fields, and SetServiceOn and SetServiceOff call it first; the no-argument forms take
 * their context from UnityPlayer.currentActivity.
 */
package com.torvirex.alarmservice;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class TodayWordController {
    private static TodayWordController instanceVar;
    /**
     * When true, the alarm repeats every thirty seconds instead of every interval.
     */
    static boolean DevMode = false;
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    private static int interval = 4* 60 * 60 * 1000; //4 hours
    static PendingIntent pendingIntent;
    static AlarmManager manager;

    /**
     * Created lazily; the static methods below do not use the instance.
     */
    public static TodayWordController Instance() {
        if (instanceVar == null) {
            instanceVar = new TodayWordController();
        }
        return instanceVar;
    }

    private TodayWordController() {

    }

    public static void SetServiceOn() {
        SetServiceOn(UnityPlayer.currentActivity);
    }

    public static void SetServiceOn(Context context) {
        PrepareData(context);

        if (!DevMode) {
            // The first alarm fires one interval from now, not at once, and the inexact schedule
            // lets the system shift or batch each firing.
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
        } else {
            //Interval of thirty seconds
            int intervalTo = 30 * 1000;
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalTo, intervalTo, pendingIntent);
        }
    }

    public static void CancelNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(AlarmReceiver.NOTIFY_ME_ID);
    }

    public static void SetServiceOff() {
        // The same intent gives back the scheduled PendingIntent, so the alarm is cancelled even
        // after the process has restarted.
        PrepareData();
        if (pendingIntent != null) {
            manager.cancel(pendingIntent);
        }
    }

    private static void PrepareData() {
        PrepareData(UnityPlayer.currentActivity);
    }

    private static void PrepareData(Context context) {
        // Once cached, the manager and PendingIntent are kept, so a context passed on a later call
        // is used only if these fields are still null.
        if (manager == null)
            manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent == null) {
            Intent alarmintent = new Intent(context, AlarmReceiver.class);
            // Request code 0 and flags 0 return the PendingIntent that already exists for an equal
            // intent, which is why cancel can find the scheduled alarm.
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmintent, 0);
        }
    }
}
