package com.talranex.common.network;

import static com.talranex.control.AlbumScreens.names;
import static com.talranex.control.AlbumScreens.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.control.FakeMediaStore;
import com.talranex.control.ShowPhotoActivity;
import com.talranex.testing.AppTestSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.IpCameraStandin;
import standin.camera.TestPicture;

/**
 * Photos pushed by a camera: the camera the student joined offers a list of photos over
 * UDP 8299 (DeviceSearchResponder); the app downloads them from the camera into the album,
 * publishes them to the gallery, and the open album shows them (EventBus 9055).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPushedPhotosTest {

    // the camera on a loopback address of its own, clear of other camera stand-ins on 127.0.0.1
    private static final String CAMERA = "127.0.0.3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IpCameraStandin camera;
    private FakeMediaStore gallery;
    private ActivityController<ShowPhotoActivity> album;
    private String photos;
    private final Events events = new Events();

    /** What DeviceSearchResponder posts: 9054 downloads started, 9056 nothing to download, 9055 one photo in. */
    public static class Events {
        final List<Integer> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Message message) {
            if (message.what >= 9054 && message.what <= 9056) {
                seen.add(message.what);
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.student("Ann");
        gallery = FakeMediaStore.install(tmp.newFolder("gallery"));
        photos = ETGlobal.userImagePath();
        Files.write(new File(photos, "apple.jpg").toPath(), TestPicture.jpeg(64, 48, 0));
        camera = new IpCameraStandin(CAMERA);
        camera.start();
        // the camera of the class the student joined (MainMenu sets it from the QR code)
        DeviceSearchResponder.INSTANCE.setCameraIP(CAMERA);
        EventBus.getDefault().register(events);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        album = Robolectric.buildActivity(ShowPhotoActivity.class, intent).setup();
        assertTrue(AppTestSupport.waitFor(() -> shown(album.get()) == 1, 5000));
        // the app (its responder opened at start) listens on UDP 8299 once it answers the camera's search
        assertTrue(AppTestSupport.waitFor(() -> {
            try {
                camera.announceToApp("127.0.0.1");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return !camera.appReplies().isEmpty();
        }, 20000));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        if (album != null) {
            album.pause().stop().destroy();
        }
        camera.stop();
        DeviceSearchResponder.INSTANCE.setCameraIP(null);
    }

    @Test
    public void pushedPhotosAreDownloadedIntoTheOpenAlbum() throws IOException {
        String reply = camera.appReplies().get(0);
        assertTrue(reply, reply.contains("\"action\":\"reply_search\"") && reply.contains("\"cameraIP\":\"" + CAMERA + "\""));

        // a photo in a folder on the camera comes with its path encoded, and keeps its own name
        camera.pushPhotos("127.0.0.1", "p1.jpg", "day%2Fp%202.jpg");
        assertTrue(AppTestSupport.waitFor(() -> shown(album.get()) == 3, 20000));
        assertEquals(List.of("p1.jpg", "p 2.jpg", "apple.jpg"), names(album.get()));
        assertTrue(events.seen.contains(9054));
        assertEquals(2, events.seen.stream().filter(w -> w == 9055).count());
        byte[] served = TestPicture.jpeg(640, 480, 0);
        assertArrayEquals(served, Files.readAllBytes(new File(photos, "p1.jpg").toPath()));
        assertTrue(camera.requests().contains("/photos/p1.jpg"));
        // nothing left behind in the download folder, both in the gallery (published after the album hears of them)
        assertFalse(new File(ETGlobal.tempPath(), "p1.jpg.tmp").exists());
        assertFalse(new File(ETGlobal.tempPath(), "p1.jpg").exists());
        assertTrue(AppTestSupport.waitFor(() -> gallery.find("p1.jpg") != null && gallery.find("p 2.jpg") != null, 5000));
        assertTrue(camera.requests().contains("/photos/day%2Fp%202.jpg"));
        String done = album.get().getString(R.string.all_photos_downloaded_succeed);
        assertTrue(AppTestSupport.waitFor(() -> shows(album.get().getWindow().getDecorView(), done)
                || done.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.isShown();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listsOfOtherCamerasNamesOutsideTheAlbumAndPhotosAlreadyThereAreNotDownloaded() throws IOException {
        IpCameraStandin other = new IpCameraStandin("127.0.0.4");
        other.start();
        try {
            other.pushPhotos("127.0.0.1", "other.jpg");
            camera.pushPhotos("127.0.0.1", "../../escape.jpg", "apple.jpg");
            assertTrue(AppTestSupport.waitFor(() -> events.seen.contains(9056), 10000));
            AppTestSupport.waitFor(() -> events.seen.size() > 1, 500);
            assertEquals(List.of(9056), events.seen);
            assertEquals(List.of("apple.jpg"), names(album.get()));
            assertFalse(new File(ETGlobal.tempPath(), "../../escape.jpg").exists());
            assertTrue(camera.requests().isEmpty());
            assertTrue(other.requests().isEmpty());
        } finally {
            other.stop();
        }
    }
}
