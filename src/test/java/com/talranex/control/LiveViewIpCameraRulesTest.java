package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The rules the IP camera's live view rests on: a camera whose stream does not answer is retried
 * and reported, a snapshot is taken only from an NV12 frame of a known size, and a generic IP
 * camera (search type 0x50) gives its snapshot as the camera's JPEG and switches between its main
 * and sub streams (quality or speed).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewIpCameraRulesTest {
    private IpCameraLiveView live;

    @After
    public void tearDown() throws Exception {
        if (live != null) {
            live.close();
        }
    }

    @Test
    public void aStreamThatDoesNotAnswerIsRetriedAndReported() throws Exception {
        live = new IpCameraLiveView(false);
        UcamActivity activity = live.open(CameraType.IPC_IMX412_12mp_std);
        long start = System.currentTimeMillis();
        // each refused connection is a 9050 and a new try a second later; the sixth is reported
        assertTrue(AppTestSupport.waitFor(() -> IpCameraLiveView.string(R.string.str_connect_camera_fail)
                .equals(ShadowToast.getTextOfLatestToast()), 12000));
        assertTrue(System.currentTimeMillis() - start > 4500);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // the player goes on trying: a camera whose stream comes up later is shown
        live.startStream();
        assertTrue(AppTestSupport.waitFor(() -> live.decoded.get() > 3, 8000));
    }

    @Test
    public void aFrameOfAnUnknownSizeIsNotTakenAsASnapshot() {
        live = new IpCameraLiveView(true);
        live.camera.setResolutions(0, "1000X1000");
        UcamActivity activity = live.open(CameraType.IPC_IMX412_12mp_std);
        activity.findViewById(R.id.btn_snapshot).performClick();
        // five tries a second apart, then the snapshot fails
        assertTrue(AppTestSupport.waitFor(() -> IpCameraLiveView.string(R.string.str_snapshot_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 10000, 200));
        assertEquals(5, live.camera.requests().stream().filter(r -> r.startsWith("/cgi-bin/bmp_cgi")).count());
        assertEquals(0, new File(ETGlobal.userImagePath()).list().length);
        assertTrue(activity.findViewById(R.id.btn_snapshot).isEnabled());
    }

    @Test
    public void aGenericIpCameraGivesItsJpegAndBothStreams() {
        live = new IpCameraLiveView(true);
        UcamActivity activity = live.open(CameraType.IPC_JULONG_ipc_std);
        // this camera's picture size is the stream's own
        View video = activity.findViewById(R.id.video_container);
        assertTrue(AppTestSupport.waitFor(() -> Math.abs(video.getLayoutParams().width * 9 - video.getLayoutParams().height * 16) < 32, 8000));
        activity.findViewById(R.id.btn_snapshot).performClick();
        // the saved file is handed on 100 ms later
        assertTrue(AppTestSupport.waitFor(() -> IpCameraLiveView.string(R.string.str_snapshot_saved)
                .equals(ShadowToast.getTextOfLatestToast()), 8000, 100));
        assertTrue(live.camera.requests().stream().anyMatch(r -> r.startsWith("/cgi-bin/images_cgi")));
        File[] photos = new File(ETGlobal.userImagePath()).listFiles();
        assertEquals(1, photos.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), options);
        assertEquals(1920, options.outWidth);
        assertEquals("image/jpeg", options.outMimeType);

        // speed before quality: the sub stream
        assertTrue(live.rtsp.requests.contains("DESCRIBE rtsp://127.0.0.1:554/av0_0"));
        activity.findViewById(R.id.btn_image_quality).performClick();
        assertTrue(AppTestSupport.waitFor(() -> live.rtsp.requests.contains("DESCRIBE rtsp://127.0.0.1:554/av0_1"), 5000));
    }
}
