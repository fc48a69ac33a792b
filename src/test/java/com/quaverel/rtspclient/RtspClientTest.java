/*
 * Unit tests for RtspClient against a local TestRtspServer, with no app start-up. A
 * ShadowMediaCodec decoder registered for "video/avc" turns every input into one fixed NV12
 * picture, so the tests can compare decoded output byte for byte. The client reports through three
 * paths the tests listen on: the RtspClientData delegate (sizes and frames), EventBus Messages
 * caught by onEvent into posted, and a Handler for connection failures. The server sends three
 * frames, so a latch of 3 means the whole stream arrived.
 */
package com.quaverel.rtspclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// the unit alone, without the app's start-up (KoPaApplication)
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtspClientTest {
    // 64x36 is coded as 64x48 macroblocks, 12 rows cropped
    private static final int W = 64, H = 48, VISIBLE_H = 36;
    /**
     * sps(64, 36) codes 4x3 macroblocks, that is 64x48, with 12 rows cropped at the bottom.
     */
    private final byte[] sps = TestRtspServer.sps(W, VISIBLE_H);
    private final byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
    /**
     * 2500 bytes is over the server's 1000-byte limit, so this IDR goes as FU-A in three fragments
     * of 1000, 1000 and 499 bytes (the header byte is not sent as payload).
     */
    private final byte[] idr = nal(0x65, 2500);
    private TestRtspServer server;
    /**
     * Filled from EventBus on whichever thread posts, so it has to take concurrent adds.
     */
    private final List<Message> posted = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the host has no H.264 decoder: this one "decodes" every frame to a fixed NV12 picture
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100000, W * H * 3 / 2,
                (in, out) -> out.put(picture())));
        List<byte[][]> frames = new ArrayList<>();
        // The first frame carries the parameter sets, which the server packs into one STAP-A
        // before the IDR fragments.
        frames.add(new byte[][]{sps, pps, idr});
        frames.add(new byte[][]{nal(0x41, 300)});
        // 1500 bytes goes as two FU-A fragments (1000 and 499), so both packetisations of a frame
        // are covered.
        frames.add(new byte[][]{nal(0x41, 1500)});
        server = new TestRtspServer(sps, pps, frames);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering keeps this test instance from receiving Messages posted during later
        // tests.
        EventBus.getDefault().unregister(this);
        server.close();
        // Codecs added to ShadowMediaCodec are static; clearing them stops the next setUp from
        // adding a second decoder.
        ShadowMediaCodec.clearCodecs();
    }

    @Subscribe
    public void onEvent(Message msg) {
        // Keeps a copy, so find reads the fields as they were when posted, even if the sender
        // reuses the original.
        posted.add(Message.obtain(msg));
    }

    @Test
    public void playsTheCameraStreamAndDeliversNV12Frames() throws Exception {
        final CountDownLatch frames = new CountDownLatch(3);
        final int[] resolution = new int[4];
        final List<byte[]> got = new CopyOnWriteArrayList<>();
        RtspClient client = new RtspClient(server.url("av0_0"));
        client.setDelegate(new RtspClient.RtspClientData() {
            public void resolutionUpdate(int ow, int oh, int cw, int ch) {
                resolution[0] = ow; resolution[1] = oh; resolution[2] = cw; resolution[3] = ch;
            }

            public void decodeWillStop() {
            }

            public void onFrame(byte[] nv12) {
                got.add(nv12);
                frames.countDown();
            }
        });
        client.start();
        assertTrue("three decoded frames", frames.await(10, TimeUnit.SECONDS));
        client.shutdown();

        // The coded size is 64x48 and the crop is 0 columns and 48 - 36 = 12 rows, in the order
        // ow, oh, cw, ch.
        assertArrayEquals(new int[]{W, H, 0, H - VISIBLE_H}, resolution);
        assertArrayEquals(picture(), got.get(0));
        Message started = find(9019);
        assertEquals(W, started.arg1);
        // Event 9019 carries the visible size, 64 wide and 36 high, not the coded 48.
        assertEquals(VISIBLE_H, started.arg2);
        // Waits up to 40 x 50 ms = 2 s for the fifth request.
        for (int i = 0; i < 40 && server.requests.size() < 5; i++) {
            Thread.sleep(50); // the server reads the TEARDOWN on its own thread
        }
        List<String> methods = new ArrayList<>();
        for (String r : server.requests) {
            methods.add(r.split(" ")[0]);
        }
        assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "SETUP", "PLAY", "TEARDOWN"), methods);
        // The SETUP URL is the DESCRIBE Content-Base ("…/av0_0/") joined with the track's control
        // attribute.
        assertTrue(server.requests.get(2).endsWith("/av0_0/trackID=0"));
        // In a run without faults no Message with what 9067 is posted.
        assertNull(find(9067));
    }

    @Test
    public void recordsFromTheKeyFrameOn() throws Exception {
        File mp4 = File.createTempFile("record", ".mp4");
        final CountDownLatch frames = new CountDownLatch(3);
        RtspClient client = new RtspClient(server.url("av0_1"));
        client.setDelegate(new RtspClient.RtspClientData() {
            public void resolutionUpdate(int ow, int oh, int cw, int ch) {
            }

            public void decodeWillStop() {
            }

            public void onFrame(byte[] nv12) {
                frames.countDown();
            }
        });
        // Recording is asked for before start, so the first frame written is the IDR that opens
        // the stream.
        client.startRecordMP4(mp4.getPath());
        client.start();
        assertTrue(frames.await(10, TimeUnit.SECONDS));
        client.stopRecordMP4();
        client.shutdown();
        // the host's muxer stores the samples as given: the IDR frame in Annex B form comes first
        byte[] written = Files.readAllBytes(mp4.toPath());
        byte[] head = Arrays.copyOf(written, 4 + idr.length);
        byte[] expected = new byte[4 + idr.length];
        // Byte 3 set to 1 makes the four-byte start code 00 00 00 01 that precedes the IDR
        // payload.
        expected[3] = 1;
        System.arraycopy(idr, 0, expected, 4, idr.length);
        assertArrayEquals(expected, head);
    }

    @Test
    public void aCameraThatDoesNotAnswerIsReportedToTheHandler() throws Exception {
        int port;
        // Binding port 0 and closing it again leaves a port that is very likely free, with nothing
        // listening, so each connection attempt fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
        RtspClient client = new RtspClient("rtsp://127.0.0.1:" + port + "/av0_1");
        client.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        client.start();
        // Waits up to 50 x 100 ms = 5 s. Idling the main looper each round lets the Handler run
        // the messages the client posted from its own thread.
        for (int i = 0; i < 50 && messages.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        client.shutdown();
        assertTrue("a 9050 per failed try, and it tries again", messages.size() >= 2);
        assertEquals(Integer.valueOf(9050), messages.get(0));
    }

    @Test
    public void frameSizeComesFromTheSps() {
        assertArrayEquals(new int[]{64, 48, 64, 36}, H264Stream.parseSpsSize(sps));
        // 120x68 macroblocks give 1920x1088; the bottom crop of 8 rows makes 1080.
        assertArrayEquals(new int[]{1920, 1088, 1920, 1080}, H264Stream.parseSpsSize(TestRtspServer.highProfileSps1080p()));
        // 720 is a whole number of macroblocks (45), so coded and visible sizes are the same.
        assertArrayEquals(new int[]{1280, 720, 1280, 720}, H264Stream.parseSpsSize(TestRtspServer.sps(1280, 720)));
        // Two bytes hold too little of an SPS, and parseSpsSize returns null instead of a size.
        assertNull(H264Stream.parseSpsSize(new byte[]{0x67, 66}));
    }

    private Message find(int what) {
        for (Message m : posted) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    /**
     * The body bytes follow i * 7 + 1, so a byte lost or moved in packetisation would change the
     * bytes that are compared.
     */
    private static byte[] nal(int header, int length) {
        byte[] nal = new byte[length];
        nal[0] = (byte) header;
        for (int i = 1; i < length; i++) {
            nal[i] = (byte) (i * 7 + 1);
        }
        return nal;
    }

    private static byte[] picture() {
        byte[] p = new byte[W * H * 3 / 2];
        for (int i = 0; i < p.length; i++) {
            // The luma plane (first W*H bytes) repeats every 251 bytes, not every 64-byte row; the
            // chroma half is all 128.
            p[i] = (byte) (i < W * H ? i % 251 : 128);
        }
        return p;
    }
}
