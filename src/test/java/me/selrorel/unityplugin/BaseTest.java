/*
 * Tests the me.selrorel Unity plug-in's Base singleton under Robolectric. It also offers two
 * helpers that Example uses: captureFrames and recognizerPrefers. Before each test, a game
 * activity is built and set as the plug-in's context, a new temp folder is made for frames, and
 * AsyncTask work is set to run on the calling thread. The tests cover speech results, language
 * choice, the SIM country, sharing, both video paths including the jcodec one below API 18, and
 * the torvirex encode-only plug-in.
 */
package me.selrorel.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity game;
    private File folder;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // setContext runs before every test, so the singleton uses this test's activity.
        Base.instance().setContext(game);
        folder = Files.createTempDirectory("frames").toFile();
        // Background work runs at once on the calling thread, so an encode has finished when
        // EncodeAndShare returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Two 16 x 16 PNG frames, as the game captures them, and the device's H.264 encoder. */
    public static void captureFrames(File folder) throws Exception {
        // Red for frame0.png and blue for frame1.png.
        int[] colours = {0xff0000, 0x0000ff};
        for (int i = 0; i < colours.length; i++) {
            BufferedImage frame = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            // p walks the 256 pixels row by row: x = p % 16 and y = p / 16, so p = 17 is pixel (1,
            // 1).
            for (int p = 0; p < 16 * 16; p++)
                frame.setRGB(p % 16, p / 16, colours[i]);
            ImageIO.write(frame, "png", new File(folder, "frame" + i + ".png"));
        }
        // 16 * 16 * 3 / 2 = 384 bytes, the size of one 16 x 16 frame in YUV 4:2:0 (256 luma plus
        // 128 chroma). The fake encoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(16 * 16 * 3 / 2, 16 * 16 * 3 / 2,
                (in, out) -> out.put(in)));
    }

    /** The device's recognizer, answering the language details broadcast. */
    public static void recognizerPrefers(Application app, String language) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle details = new Bundle();
                details.putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
                // Result extras reach the sender only when the broadcast is sent as an ordered
                // broadcast.
                setResultExtras(details);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
    }

    private Uri sharedVideo() {
        // getNextStartedActivity removes the intent it returns. The chooser wraps the send intent
        // in EXTRA_INTENT, and that intent's EXTRA_STREAM is the video's Uri.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private ActivityManager recognize(int resultCode, String... matches) {
        assertTrue(Base.instance().ListenToSpeak());
        // ListenToSpeak starts ActivityManager, and building it from that intent runs its request
        // for a recognizer result.
        ActivityManager screen = Robolectric.buildActivity(ActivityManager.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(matches)));
        // Delivers resultCode and the matches to the screen's onActivityResult.
        shadowOf(screen).receiveResult(asked, resultCode, answer);
        return screen;
    }

    @Test
    public void theRecognizersBestMatchIsTheSpokenTextUntilCleared() {
        // The first match becomes the spoken text, and the screen finishes once it has the result.
        assertTrue(recognize(Activity.RESULT_OK, "good morning", "good mourning").isFinishing());
        assertEquals("good morning", Base.instance().getLastSpokenText());

        // A cancelled result leaves the last text as it was.
        recognize(Activity.RESULT_CANCELED, "ignored");
        assertEquals("good morning", Base.instance().getLastSpokenText());

        Base.instance().ClearText();
        assertEquals("", Base.instance().getLastSpokenText());
    }

    @Test
    public void aStoredLanguageIsUsedAndAnEmptyOneIsAskedOfTheRecognizer() throws Exception {
        // The stored "de-DE\n" is used without the newline and takes effect without idling the
        // looper.
        Files.write(new File(game.getExternalFilesDir(null), "splang.dat").toPath(), "de-DE\n".getBytes("UTF-8"));
        Base.instance().setLanguage();
        assertEquals("de-DE", STSEngine.CurrentLanguage);

        // With an empty file, the language comes from the recognizer's broadcast answer, which
        // arrives only after idling.
        Files.write(new File(game.getExternalFilesDir(null), "splang.dat").toPath(), new byte[0]);
        recognizerPrefers(app, "fr-FR");
        Base.instance().setLanguage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr-FR", STSEngine.CurrentLanguage);
    }

    @Test
    public void theCountryIsTheSims() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("eg");
        assertEquals("eg", Base.instance().getCountry());
    }

    @Test
    public void shareVidOffersTheVideoOnlyWhenItExists() throws Exception {
        // There is no video.mp4 yet, so no activity may start.
        Base.instance().ShareVid(folder.getPath());
        assertNull(shadowOf(app).getNextStartedActivity());

        new File(folder, "video.mp4").createNewFile();
        Base.instance().ShareVid(folder.getPath());
        assertEquals("file://" + new File(folder, "video.mp4").getAbsolutePath(), sharedVideo().toString());
    }

    @Test
    public void encodeAndShareMuxesTheFramesAndSharesTheVideo() throws Exception {
        captureFrames(folder);
        Base.instance().EncodeAndShare(folder.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(folder, "video.mp4").length() > 0);
        assertTrue(sharedVideo().toString().endsWith("/video.mp4"));
    }

    @Test
    public void belowApi18TheFramesBecomeAnMp4WithJcodec() throws Exception {
        captureFrames(folder);
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 17 so the jcodec path runs; the finally block restores it even if
        // encoding throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            Base.instance().EncodeAndShare(folder.getPath());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(Looper.getMainLooper()).idle();
        File video = new File(folder, "video.mp4");
        // Two PNG frames must become an MP4 video track with exactly two frames.
        assertEquals(2, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta().getTotalFrames());
        assertTrue(sharedVideo().toString().endsWith("/video.mp4"));
    }

    @Test
    public void theEncodeOnlyPluginWritesTheVideoWithoutSharing() throws Exception {
        captureFrames(folder);
        com.torvirex.tools.unity.Base.instance().setContext(game);
        com.torvirex.tools.unity.Base.instance().EncodeAndShare(folder.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(folder, "video.mp4").length() > 0);
        // The encode-only plug-in must start no share activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
