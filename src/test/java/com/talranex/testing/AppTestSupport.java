package com.talranex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.tools.FTPDownloadTask;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.HomeworkList;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the app's tests share: the loopback host, mounted storage, a student, bounded waits. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Fixed addresses to loopback, external storage mounted, EventBus's main-thread delivery
     * awake, no chat with a teacher and the app's network and file executors free.
     */
    public static void loopbackAndStorage() {
        ETGlobal.sFixedHost = "127.0.0.1";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        wakeEventBusMainPoster();
        freshProcess();
    }

    /**
     * The tests run one after another in one process, and the app keeps its executors and its
     * chat with the teacher in statics: an earlier test's work could still hold the four network
     * threads (a camera validation waits up to 60 s), or run late there (a closed menu's end of
     * the chat ended this test's chat). A test starts as a fresh process does: no chat, new
     * executors, the earlier work dropped. A download retries on the network pool: its stopped
     * retry is turned away by the old pool rather than run on the new one, where it kept its file
     * in the download list and so dropped this test's download of that file.
     */
    private static void freshProcess() {
        EDUChatAPI.getInstance().finish();
        try {
            for (String name : new String[]{"sIO", "sFile"}) {
                Field field = ThreadManager.class.getDeclaredField(name);
                field.setAccessible(true);
                ExecutorService earlier = (ExecutorService) field.get(null);
                if (earlier != null) {
                    earlier.shutdownNow();
                    earlier.awaitTermination(3, TimeUnit.SECONDS);
                }
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        FTPDownloadTask.downloadList.clear();
    }

    /**
     * EventBus hands events posted on other threads to the main thread with a message of its own
     * and waits for it before sending another. Robolectric empties the main looper between
     * tests, so a test that ended with that message queued leaves EventBus waiting for good: no
     * event from a worker thread (a teacher's command, a downloaded photo) would reach a screen.
     * This sends it anew.
     */
    private static void wakeEventBusMainPoster() {
        try {
            Field field = EventBus.class.getDeclaredField("mainThreadPoster");
            field.setAccessible(true);
            Handler poster = (Handler) field.get(EventBus.getDefault());
            poster.sendMessage(poster.obtainMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /**
     * External storage as on a device: its root holds Android/data/<package> (Robolectric keeps
     * them apart), so the app's FileProvider ("external" root) finds the album's files. The
     * FileProvider's roots, kept from an earlier test's folders, are read anew.
     */
    public static void filesUnderExternalStorage() {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HomeworkList is a singleton: a new one for this test's application and student. */
    public static void freshHomeworkList() {
        try {
            Field field = HomeworkList.class.getDeclaredField("shareInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A selected student, so the main menu asks for none at start. */
    public static EduUserInfo student(String name) {
        EduUserInfoList.init(RuntimeEnvironment.getApplication());
        EduUserInfo user = new EduUserInfo();
        user.name = name;
        user.school = "School";
        user.grade = "3";
        user.number = "7";
        user.generateGUID();
        EduUserInfoList.getShareInstance().addItemAndSelectIt(user);
        return user;
    }

    /**
     * The host has no H.264 decoder: this one runs codec on each frame and is listed as a phone's
     * decoder (High profile, level 5.2: up to 4096x2304, so 1080p and 4K decode, 12 MP does not).
     * Undone by ShadowMediaCodec.clearCodecs() and ShadowMediaCodecList.reset().
     */
    public static void avcDecoder(int outputSize, ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(200000, outputSize, codec));
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 4096, 4096))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        return waitFor(condition, millis, 0);
    }

    /**
     * As waitFor, and each round moves the main looper's clock on by tickMillis, so that posts
     * delayed by that clock (debounces, retries, animations) run too.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis, long tickMillis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMillis));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
