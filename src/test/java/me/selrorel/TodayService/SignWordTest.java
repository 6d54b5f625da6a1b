/*
 * Tests the sign-language word alarm under Robolectric. The controller schedules and cancels a
 * repeating wake-up alarm aimed at AlarmReceiver. Each firing posts a notification for the next
 * line of randoms.csv and stores that word. An old counter file is read once and deleted.
 */
package me.selrorel.TodayService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SignWordTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // AlarmReceiver.NOTIFY_ME_ID + 2 is the id that the tests read the posted notification
        // under.
        return shadowOf(manager).getNotification(AlarmReceiver.NOTIFY_ME_ID + 2);
    }

    private void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void serviceOnSchedulesTheReceiverEveryFourHoursAndOffCancelsIt() {
        TodayWordController.Instance().SetServiceOn(app);
        ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 4 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours.
        assertEquals(4 * 60 * 60 * 1000L, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        TodayWordController.Instance().SetServiceOff(app);
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void eachAlarmPostsTheNextLineOfRandomsAndStartsOverAfterTheLast() throws Exception {
        write(new File(app.getExternalFilesDir(null), "randoms.csv"), "hello\nworld\n");
        // Gives the application an icon so the notification below can carry a small icon.
        app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon; // the game's icon
        TodayWordController.Instance().SetServiceOn(app);

        // The file has two lines, so the third alarm wraps back to the first word.
        for (String word : new String[] {"hello", "world", "hello"}) {
            shadowOf(alarms()).peekNextScheduledAlarm().operation.send();
            // The sent broadcast reaches the receiver only once the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = posted();
            assertNotNull(notification.getSmallIcon());
            assertEquals("Watch the word '" + word + "' in sign language", shadowOf(notification).getContentText());
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("com.unity3d.player.UnityPlayerActivity", tap.getComponent().getClassName());
            assertEquals(word, tap.getStringExtra("Word"));
            // todayword.dat holds just the word, with no newline.
            assertEquals(word, new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "todayword.dat").toPath()), "UTF-8"));
        }
    }

    @Test
    public void theOldCfgCounterIsMigratedOnceAndDeleted() throws Exception {
        write(new File(app.getExternalFilesDir(null), "randoms.csv"), "zero\none\ntwo\n");
        File cfg = new File(Environment.getExternalStorageDirectory(), "todayword.cfg");
        // With the old counter at 0, the first alarm posts "one", the line after index 0, and the
        // cfg file must be gone afterwards.
        write(cfg, "note,\nindex,0\n");

        // Calls the receiver directly with an empty Intent, with no alarm scheduled.
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals("Watch the word 'one' in sign language", shadowOf(posted()).getContentText());
        assertFalse(cfg.exists());
    }
}
