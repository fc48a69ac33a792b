package com.quaverel.rtspclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The RTSP client screen: SmartPlayerActivity plays the stream whose address it is given
 * (here the camera stand-in at localhost:554) once its surface has a size, and ends the session
 * when the surface goes.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPlayerActivityTest {
    /**
     * Increased by the fake decoder's callback, which may run off the test thread, hence atomic.
     */
    private final AtomicInteger decoded = new AtomicInteger();
    private TestRtspServer camera;
    private ActivityController<SmartPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Called before the server binds, so port 554 on loopback can be opened in this
        // environment.
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.avcDecoder(64, (in, out) -> decoded.incrementAndGet());
        byte[] sps = TestRtspServer.sps(640, 360);
        byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        List<byte[][]> frames = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten frames: the first holds SPS, PPS and a small IDR (one STAP-A and one single NAL
            // packet), the other nine hold one small non-IDR NAL each, all under 1000 bytes.
            frames.add(i == 0 ? new byte[][]{sps, pps, {0x65, 1, 2, 3}} : new byte[][]{{0x41, 4, 5, 6}});
        }
        camera = new TestRtspServer("127.0.0.1", 554, sps, pps, frames);
    }

    @After
    public void tearDown() throws Exception {
        // Runs the rest of the lifecycle so nothing from the activity outlives the test before the
        // server closes.
        controller.pause().stop().destroy();
        camera.close();
        ShadowMediaCodec.clearCodecs();
        // Codec lists are static in Robolectric; resetting them keeps the decoder from leaking
        // into other tests.
        ShadowMediaCodecList.reset();
    }

    @Test
    public void playsTheCamerasSubStreamUntilTheSurfaceGoes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartPlayerActivity.class);
        // No port is given, so the client connects to 554, where the server listens.
        intent.putExtra("RTSP_FULL_URL", "rtsp://localhost/av0_1");
        controller = Robolectric.buildActivity(SmartPlayerActivity.class, intent).setup();
        SurfaceView view = (SurfaceView) shadowOf(controller.get()).getContentView();
        SurfaceHolder holder = view.getHolder();
        // Copied so that callbacks which add or remove holders while they run don't disturb this
        // loop.
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
        // the system creates the surface and gives it its size (twice: the second one changes nothing)
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 320, 180);
            // The repeated, identical size must not start a second session; the request count of 5
            // below would grow if it did.
            callback.surfaceChanged(holder, 1, 320, 180);
        }
        // Waits until all ten frames have been decoded, up to 8 s.
        assertTrue(AppTestSupport.waitFor(() -> decoded.get() >= 10, 8000));
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceDestroyed(holder);
        }
        List<String> requests = new ArrayList<>(camera.requests);
        assertEquals(Arrays.asList("OPTIONS rtsp://localhost/av0_1", "DESCRIBE rtsp://localhost/av0_1",
                "SETUP rtsp://localhost/av0_1/trackID=0", "PLAY rtsp://localhost/av0_1/"), requests.subList(0, 4));
        assertTrue(AppTestSupport.waitFor(() -> camera.requests.contains("TEARDOWN rtsp://localhost/av0_1"), 3000));
        // Exactly OPTIONS, DESCRIBE, SETUP, PLAY and TEARDOWN, so one session was opened and
        // closed.
        assertEquals(5, camera.requests.size());
        // back from the background: the new surface plays again
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 320, 180);
        }
        // Its result isn't asserted; the comparison below fails if fewer than four new requests
        // came in time.
        AppTestSupport.waitFor(() -> camera.requests.size() >= 9, 8000);
        assertEquals(requests.subList(0, 4), camera.requests.subList(5, camera.requests.size()));
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceDestroyed(holder);
        }
    }
}
