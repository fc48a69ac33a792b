package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.quaverel.rtspclient.TestRtspServer;
import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.testing.AppTestSupport;
import com.talranex.view.coustomviews.YuvPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.osgi.OpenCVNativeLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.camera.IpCameraStandin;

/**
 * Depth fusion, started as the live view starts it (extras RTSPIP and CAMERA_TYPE): the
 * camera's RTSP stream (TestRtspServer on port 554, H.264 "decoded" by a registered AVC decoder
 * to NV12 frames) is cropped to its visible size and stacked with OpenCV; snapshots save the
 * camera's own picture (bmp_cgi of the IP camera stand-in) and the stack into the album.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepthFusionTest {
    // the camera's address as the live view hands it on; a loopback address of its own
    private static final String CAMERA = "127.0.0.54";
    // coded 64x48, 40 rows visible
    private static final int W = 64, H = 48, VISIBLE_H = 40;

    private IpCameraStandin camera;
    private TestRtspServer rtsp;
    private ActivityController<DepthFushionActivity> controller;
    private DepthFushionActivity activity;
    private File album;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.student("Ann");
        // MainMenu loads OpenCV at the program's start
        new OpenCVNativeLoader().init();
        // the host has no H.264 decoder: one that "decodes" each frame to a fixed NV12 picture, and
        // one listed for the main stream's size (the quality switch needs it)
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100000, W * H * 3 / 2,
                (in, out) -> out.put(picture())));
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        camera = new IpCameraStandin(CAMERA);
        camera.start();
        // as at the program's start: no live view has yet made this camera type keep to its main
        // stream (the type's flag lasts for the process, UcamPresenter)
        CameraType.IPC_IMX412_12mp_std.setMustUseMain(false);
        album = new File(ETGlobal.userImagePath());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (rtsp != null) {
            rtsp.close();
        }
        camera.stop();
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    /** Opens the screen, then the camera starts streaming; waits for the stack on the combined page. */
    private void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DepthFushionActivity.class);
        intent.putExtra("RTSPIP", CAMERA);
        intent.putExtra("CAMERA_TYPE", CameraType.IPC_IMX412_12mp_std);
        open(intent);
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(DepthFushionActivity.class, intent).setup();
        activity = controller.get();
        assertTrue(AppTestSupport.waitFor(() -> activity.getPager().getCurrentItem() == 1, 2000, 50));
        // the stream comes once the screen is up (the client tries again every second)
        byte[] sps = TestRtspServer.sps(W, VISIBLE_H);
        byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        List<byte[][]> frames = new ArrayList<>();
        frames.add(new byte[][]{sps, pps, nal(0x65, 600)});
        // a live camera keeps sending: 10 s at 25 fps
        byte[][] p = {nal(0x41, 300)};
        for (int i = 0; i < 250; i++) {
            frames.add(p);
        }
        rtsp = new TestRtspServer(CAMERA, 554, sps, pps, frames);
        assertTrue("the stack is shown", AppTestSupport.waitFor(() -> shownStack() instanceof BitmapDrawable, 8000, 50));
    }

    private <T extends Fragment> T slide(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private Drawable shownStack() {
        FrameLayout parent = slide(DepthFushionActivity.CombineSlide.class).imageViewParent;
        return parent.getChildCount() == 0 ? null : ((ImageView) parent.getChildAt(0)).getDrawable();
    }

    private List<String> albumFiles() {
        String[] names = album.list();
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    private static int[] size(File jpeg) throws IOException {
        Bitmap b = BitmapFactory.decodeByteArray(Files.readAllBytes(jpeg.toPath()), 0, (int) jpeg.length());
        return new int[]{b.getWidth(), b.getHeight()};
    }

    @Test
    public void stacksTheCameraStreamAndSnapshotsCameraPictureAndStack() throws Exception {
        Intent live = new Intent(RuntimeEnvironment.getApplication(), UcamActivity.class);
        live.putExtra("RTSPIP", CAMERA);
        live.putExtra("CAMERA_TYPE", CameraType.IPC_IMX412_12mp_std);
        ActivityController<UcamActivity> liveView = Robolectric.buildActivity(UcamActivity.class, live).setup();
        liveView.get().findViewById(R.id.btn_depth_fusion).performClick();
        Intent started = shadowOf(liveView.get()).getNextStartedActivity();
        liveView.pause().stop();
        try {
            open(started);
        } finally {
            liveView.destroy();
        }
        Bitmap stack = ((BitmapDrawable) shownStack()).getBitmap();
        assertArrayEquals(new int[]{W, VISIBLE_H}, new int[]{stack.getWidth(), stack.getHeight()});
        assertTrue(rtsp.requests.get(0).endsWith("/av0_1"));

        View snapshot = activity.findViewById(R.id.photo_button);
        snapshot.performClick();
        assertFalse(snapshot.isEnabled());
        assertTrue(AppTestSupport.waitFor(() -> albumFiles().size() == 2 && snapshot.isEnabled(), 20000, 50));
        List<String> files = albumFiles();
        assertTrue(files.get(0).endsWith("_1.jpg") && files.get(1).endsWith("_2.jpg"));
        // the camera's own picture at its main resolution, and the stack at the stream's size
        assertArrayEquals(new int[]{1920, 1080}, size(new File(album, files.get(0))));
        assertArrayEquals(new int[]{W, VISIBLE_H}, size(new File(album, files.get(1))));

        activity.findViewById(R.id.folder_button).performClick();
        assertEquals(ShowPhotoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The live page and the result page each get their view, and a snapshot saves what the page shows. */
    @Test
    public void eachPageShowsAndSavesItsOwnPicture() throws Exception {
        open();
        activity.getPager().setCurrentItem(DepthFushionActivity.INDEX_FOR_LIVE);
        AppTestSupport.waitFor(() -> false, 300, 50);
        assertTrue(slide(DepthFushionActivity.FirstSlide.class).yuvPlayerParent.getChildAt(0) instanceof YuvPlayer);

        // the camera answers with a picture of no size it knows: five tries a second apart, then
        // the button is back and nothing is saved (the live page saves no stack)
        camera.setResolutions(0, "640X480");
        View snapshot = activity.findViewById(R.id.photo_button);
        snapshot.performClick();
        assertTrue(AppTestSupport.waitFor(snapshot::isEnabled, 10000, 500));
        assertEquals(5, camera.requests().stream().filter(r -> r.startsWith("/cgi-bin/bmp_cgi")).count());
        assertTrue(albumFiles().isEmpty());

        activity.getPager().setCurrentItem(DepthFushionActivity.INDEX_FOR_MERGE_RESULT);
        AppTestSupport.waitFor(() -> false, 300, 50);
        FrameLayout result = slide(DepthFushionActivity.SecondSlide.class).yuvPlayerParent;
        assertTrue(result.getChildAt(0) instanceof ImageView);
        snapshot.performClick();
        assertTrue(AppTestSupport.waitFor(() -> albumFiles().size() == 1 && snapshot.isEnabled(), 5000, 50));
        assertTrue(albumFiles().get(0).matches("\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        assertArrayEquals(new int[]{W, VISIBLE_H}, size(new File(album, albumFiles().get(0))));
        assertEquals(5, camera.requests().stream().filter(r -> r.startsWith("/cgi-bin/bmp_cgi")).count());
    }

    /** Right to left the slides are added in reverse: the result page, now item 0, shows and saves the stack. */
    @Test
    public void rightToLeftTheResultPageShowsAndSavesTheStack() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("he"));
        try {
            open();
            activity.getPager().setCurrentItem(0);
            AppTestSupport.waitFor(() -> false, 300, 50);
            ImageView result = (ImageView) slide(DepthFushionActivity.SecondSlide.class).yuvPlayerParent.getChildAt(0);
            Drawable shown = result.getDrawable();
            assertTrue(AppTestSupport.waitFor(() -> result.getDrawable() != shown, 3000, 50));

            View snapshot = activity.findViewById(R.id.photo_button);
            snapshot.performClick();
            assertTrue(AppTestSupport.waitFor(() -> albumFiles().size() == 1 && snapshot.isEnabled(), 5000, 50));
            assertArrayEquals(new int[]{W, VISIBLE_H}, size(new File(album, albumFiles().get(0))));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Pause holds the stack, refresh clears it, resume starts it again; the quality switch changes stream. */
    @Test
    public void pauseRefreshAndQualitySwitch() throws Exception {
        open();
        View pause = activity.findViewById(R.id.resume_pause_fusion_button);
        pause.performClick();
        AppTestSupport.waitFor(() -> false, 200, 10);
        Drawable held = shownStack();
        AppTestSupport.waitFor(() -> false, 400, 10);
        assertSame(held, shownStack());

        activity.findViewById(R.id.refresh_button).performClick();
        AppTestSupport.waitFor(() -> false, 400, 10);
        assertTrue(shownStack() instanceof ColorDrawable);

        pause.performClick();
        assertTrue(AppTestSupport.waitFor(() -> shownStack() instanceof BitmapDrawable, 3000, 10));

        // hidden in this flavour (a lab build's button); the main stream av0_0 replaces av0_1
        View quality = activity.findViewById(R.id.quality_button);
        assertEquals(View.GONE, quality.getVisibility());
        assertTrue(AppTestSupport.waitFor(() -> quality.getAlpha() == 1.0f, 3000, 100));
        quality.performClick();
        assertTrue(AppTestSupport.waitFor(() -> rtsp.requests.stream().anyMatch(r -> r.startsWith("PLAY") && r.contains("/av0_0")),
                5000, 50));
        assertTrue(rtsp.requests.stream().anyMatch(r -> r.startsWith("TEARDOWN") && r.contains("/av0_1")));
        assertTrue(AppTestSupport.waitFor(() -> shownStack() instanceof BitmapDrawable, 5000, 50));
    }

    private static byte[] nal(int header, int length) {
        byte[] nal = new byte[length];
        nal[0] = (byte) header;
        for (int i = 1; i < length; i++) {
            nal[i] = (byte) (i * 7 + 1);
        }
        return nal;
    }

    /** The decoder's NV12 picture at the coded size: a luma ramp, grey chroma. */
    private static byte[] picture() {
        byte[] p = new byte[W * H * 3 / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) (i < W * H ? i % 251 : 128);
        }
        return p;
    }
}
