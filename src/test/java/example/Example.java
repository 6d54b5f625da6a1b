/*
 * Runs one Robolectric test that drives each plug-in in turn and prints what it observes instead
 * of asserting it. The plug-ins are the downloaded word-of-the-day alarm, the sign-language word
 * alarm, the billing flow through QuanoDorManager, and the Unity plug-in's speech, language,
 * country and video calls. All sections share one application, the game activity built first, the
 * alarm and notification services and the main looper. Each alarm section switches its service off
 * before the next section starts. Static helpers from the package tests set up the fakes a section
 * needs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;

import com.quanodor.proxy.QuanoDorActivity;
import com.quanodor.proxy.QuanoDorManager;
import com.quanodor.proxy.QuanoDorManagerTest;
import com.torvirex.alarmservice.WordOfTheDayTest;
import com.unity3d.player.UnityPlayerActivity;

import example.wordlists.WordListServer;
import me.selrorel.unityplugin.ActivityManager;
import me.selrorel.unityplugin.Base;
import me.selrorel.unityplugin.BaseTest;
import me.selrorel.unityplugin.STSEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: plays a Unity game that calls each plug-in once, under Robolectric, and prints what
 * comes back. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void playTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its onCreate has made it
        // UnityPlayer.currentActivity before any plug-in runs.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Looper main = Looper.getMainLooper();

        System.out.println("== Word of the day");
        // The server answers every request with this text unchanged and points the http proxy
        // properties at itself, so the controller's download reaches it without changing its
        // address.
        WordListServer server = new WordListServer("Word of the day: @msg##apple,river,cloud");
        com.torvirex.alarmservice.TodayWordController.SetServiceOn();
        // The interval is the repeat period that SetServiceOn gave the repeating alarm.
        System.out.println("alarm scheduled every " + shadowOf(alarms).peekNextScheduledAlarm().interval + " ms");
        for (int day = 1; day <= 2; day++) {
            WordOfTheDayTest.fireAlarm(app);
            // getNotification gives null when nothing was posted under id 1337, and the printed
            // line reads that as an alarm that only downloaded the list.
            Notification posted = shadowOf(notifications).getNotification(1337);
            System.out.println("alarm " + day + ": notification 1337 " + (posted == null ? "not posted (list downloaded)" : shadowOf(posted).getContentTitle()));
        }
        com.torvirex.alarmservice.TodayWordController.SetServiceOff();
        server.stop();

        System.out.println("== Word of the day in sign language");
        // Two lines, so the two alarms below should post "hello" and then "thank you", one line
        // per alarm.
        Files.write(new File(app.getExternalFilesDir(null), "randoms.csv").toPath(), "hello\nthank you\n".getBytes("UTF-8"));
        me.selrorel.TodayService.TodayWordController.Instance().SetServiceOn(app);
        System.out.println("alarm scheduled every " + shadowOf(alarms).peekNextScheduledAlarm().interval + " ms");
        for (int day = 1; day <= 2; day++) {
            // Sending the alarm's PendingIntent only queues the broadcast; idling the main looper
            // delivers it, and without that no notification would be read back.
            shadowOf(alarms).peekNextScheduledAlarm().operation.send();
            shadowOf(main).idle();
            System.out.println("alarm " + day + ": notification 1339 " + shadowOf(shadowOf(notifications).getNotification(1339)).getContentText());
        }
        me.selrorel.TodayService.TodayWordController.Instance().SetServiceOff(app);

        System.out.println("== In-app billing");
        QuanoDorManagerTest.installStore(app);
        QuanoDorManager billing = QuanoDorManager.GetInstance();
        billing.connect(new String[] {"gold", "silver"}, "app-public-key");
        QuanoDorManagerTest.response("OnConnectComplete");
        billing.retrieveProducDetails();
        QuanoDorManagerTest.response("OnQueryInventoryFinish");
        billing.purchase("gold", "payload");
        // purchase starts QuanoDorActivity. Building it from the started intent runs that screen,
        // and callOnActivityResult then plays the store screen's answer as a cancel.
        QuanoDorActivity screen = Robolectric.buildActivity(QuanoDorActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(screen).callOnActivityResult(999, Activity.RESULT_CANCELED, null);
        QuanoDorManagerTest.response("OnPurchaseFinish");
        billing.consume("gold");
        QuanoDorManagerTest.response("OnConsumeFinish");
        billing.dispose();
        // The UnityPlayer here logs each UnitySendMessage under that tag, so the billing callbacks
        // are read back from ShadowLog.
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("UnitySendMessage"))
            System.out.println("to Unity: " + message.msg);

        System.out.println("== Unity plug-in");
        Base plugin = Base.instance();
        plugin.setContext(game);
        plugin.ListenToSpeak();
        // ListenToSpeak starts the plug-in's ActivityManager, which asks for a recognizer result;
        // receiveResult hands it "good morning" as the only match.
        ActivityManager listening = Robolectric.buildActivity(ActivityManager.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent recognizer = shadowOf(listening).getNextStartedActivityForResult().intent;
        shadowOf(listening).receiveResult(recognizer, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("good morning"))));
        System.out.println("spoken text: " + plugin.getLastSpokenText());

        // Registers a receiver that answers the language-details broadcast with en-US; idling the
        // looper lets setLanguage get that answer.
        BaseTest.recognizerPrefers(app, "en-US");
        plugin.setLanguage();
        shadowOf(main).idle();
        System.out.println("language: " + STSEngine.CurrentLanguage);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jo");
        System.out.println("country: " + plugin.getCountry());

        // AsyncTask work now runs on the calling thread, so encoding finishes inside
        // EncodeAndShare and idling runs the steps posted back to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File frames = Files.createTempDirectory("frames").toFile();
        // Writes two 16 x 16 PNG frames into the folder and registers a fake H.264 encoder that
        // copies its input.
        BaseTest.captureFrames(frames);
        plugin.EncodeAndShare(frames.getPath());
        shadowOf(main).idle();
        System.out.println("video.mp4: " + new File(frames, "video.mp4").length() + " bytes, shared with "
                + shadowOf(app).getNextStartedActivity().getAction());

        File encodeOnly = Files.createTempDirectory("frames").toFile();
        BaseTest.captureFrames(encodeOnly);
        // The torvirex Base is a separate singleton and needs its own context; its EncodeAndShare
        // writes the video but starts no share.
        com.torvirex.tools.unity.Base.instance().setContext(game);
        com.torvirex.tools.unity.Base.instance().EncodeAndShare(encodeOnly.getPath());
        shadowOf(main).idle();
        System.out.println("encode only, video.mp4: " + new File(encodeOnly, "video.mp4").length() + " bytes");
    }
}
