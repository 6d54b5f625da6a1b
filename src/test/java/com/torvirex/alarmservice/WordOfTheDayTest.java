/*
 * Robolectric tests for the word-of-the-day alarm. TodayWordController schedules and cancels a
 * repeating alarm; on an alarm, AlarmReceiver downloads a word list from WordListServer if it has
 * none or only a stale one, and otherwise posts a notification for one word from the list. Tests
 * fire the scheduled PendingIntent as the platform would and wait on the receiver's pending
 * result, since its work runs after onReceive returns. A list line has a title, then "@msg##",
 * then words separated by commas.
 */
package com.torvirex.alarmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import example.wordlists.WordListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest {
    private Activity game;
    private WordListServer server;

    @Before
    public void setUp() {
        // Reset because these static caches would otherwise carry over from earlier tests.
        TodayWordController.manager = null;
        TodayWordController.pendingIntent = null;
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only tests that start a server stop one.
        if (server != null)
            server.stop();
    }

    private AlarmManager alarms() {
        return (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the scheduled alarm as Android does, then waits for the receiver's worker to end. */
    public static void fireAlarm(Context context) throws Exception {
        sendAlarm(context);
        receiverFinished();
    }

    private static void sendAlarm(Context context) throws Exception {
        // Sends the operation of the next scheduled alarm, then idles the main looper so the
        // broadcast reaches the receiver.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void receiverFinished() throws Exception {
        // Waits up to ten seconds for each registered AlarmReceiver's pending result to finish,
        // which is when its background download or notification is done.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = registered.getBroadcastReceiver();
            if (receiver instanceof AlarmReceiver)
                shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(10, TimeUnit.SECONDS);
        }
    }

    private String read(String path) throws Exception {
        // Reads a whole file as UTF-8 text.
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void serviceOnSchedulesTheFourHourAlarmAndOffCancelsIt() {
        TodayWordController.SetServiceOn();
        ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Four hours is 14,400,000 ms.
        assertEquals(4 * 60 * 60 * 1000L, alarm.interval);

        // The process restarts: the cached manager and PendingIntent are gone.
        TodayWordController.manager = null;
        TodayWordController.pendingIntent = null;
        // The alarm must still be cancelled with both caches gone.
        TodayWordController.SetServiceOff();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void firstAlarmDownloadsTheListAndTheNextPostsTheWord() throws Exception {
        server = new WordListServer("Today: @msg##cat,dog");
        TodayWordController.SetServiceOn(game);

        // The first alarm only stores the list; there is no notification yet.
        fireAlarm(game);
        assertEquals("Today: @msg##cat,dog", read(AlarmReceiver.getItem(game)));
        assertNull(shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFY_ME_ID));

        // The second alarm picks a word and posts it. The title is the list's title with the word,
        // and tapping opens the game with the word as the "Word" extra.
        fireAlarm(game);
        String word = read(AlarmReceiver.getWordFile(game));
        assertTrue(word.equals("cat") || word.equals("dog"));
        Notification notification = shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFY_ME_ID);
        assertEquals("Today: " + word, shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(word, tap.getStringExtra("Word"));

        // Cancelling removes the notification under NOTIFY_ME_ID.
        TodayWordController.CancelNotification();
        assertNull(shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFY_ME_ID));
    }

    @Test
    public void aListOlderThanFourDaysIsDownloadedAgainInsteadOfNotifying() throws Exception {
        server = new WordListServer("New: @msg##sun");
        File list = new File(AlarmReceiver.getItem(game));
        Files.write(list.toPath(), "Old: @msg##moon".getBytes("UTF-8"));
        // Five days back is 432,000,000 ms, older than the four-day limit, so the alarm downloads
        // again instead of notifying.
        list.setLastModified(System.currentTimeMillis() - 5L * 24 * 60 * 60 * 1000);

        TodayWordController.SetServiceOn(game);
        fireAlarm(game);
        assertEquals("New: @msg##sun", read(list.getPath()));
        assertNull(shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFY_ME_ID));
    }

    @Test
    public void theAlarmReturnsWhileASlowServerIsStillSendingTheList() throws Exception {
        final CountDownLatch answer = new CountDownLatch(1);
        // The server holds its answer until the latch opens, or for ten seconds at most.
        server = new WordListServer("Late: @msg##tide") {
            @Override
            protected void beforeAnswering() {
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        TodayWordController.SetServiceOn(game);
        // sendAlarm returns without waiting on the receiver; the list file not existing yet shows
        // that the download is still running in the background.
        sendAlarm(game);
        assertFalse(new File(AlarmReceiver.getItem(game)).exists());

        // Releases the server, then waits for the receiver to finish writing the list.
        answer.countDown();
        receiverFinished();
        assertEquals("Late: @msg##tide", read(AlarmReceiver.getItem(game)));
    }

    @Test
    public void noNotificationForTextWithoutSeparatorOrForOemPackages() throws Exception {
        File list = new File(AlarmReceiver.getItem(game));
        Files.write(list.toPath(), "Today: @msg,cat,dog".getBytes("UTF-8"));
        // A list without the "@msg##" separator gives no notification.
        AlarmReceiver.CreationWordOfTheDayNotification("hello world", game);
        assertNull(shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFY_ME_ID));

        Files.write(list.toPath(), "Today: @msg##cat".getBytes("UTF-8"));
        // The same context with only its package name changed, to check that this package gets
        // neither a notification nor a word file.
        Context oem = new ContextWrapper(game) {
            @Override
            public String getPackageName() {
                return "com.maker.oem.game";
            }
        };
        AlarmReceiver.CreationWordOfTheDayNotification("hello world", oem);
        assertNull(shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFY_ME_ID));
        assertFalse(new File(AlarmReceiver.getWordFile(game)).exists());

        // The same list with the game's own context does post the notification.
        AlarmReceiver.CreationWordOfTheDayNotification("hello world", game);
        assertNotNull(shadowOf(notifications()).getNotification(AlarmReceiver.NOTIFY_ME_ID));
    }
}
