package com.talranex.control;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.quaverel.rtspclient.TestRtspServer;
import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.player.SmartPlayer;
import com.talranex.testing.AppTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.camera.IpCameraStandin;

/**
 * An IP camera on 127.0.0.1 and the live view of it: the IP camera stand-in (CGI on port 80,
 * discovery on UDP 59123) and the camera's RTSP stream on port 554 (a 1080p H.264 stream of
 * placeholder slices with a key frame every 10 frames, 25 a second for 6 s), decoded by the test
 * decoder, which counts the frames. The live view is UcamActivity as MainMenu.goToLiveView starts
 * it in the EDU build.
 */
class IpCameraLiveView {
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
    final AtomicInteger decoded = new AtomicInteger();
    final IpCameraStandin camera = new IpCameraStandin("127.0.0.1");
    TestRtspServer rtsp;
    ActivityController<UcamActivity> controller;
    UcamActivity activity;

    /** withStream false: nothing answers on the RTSP port until startStream. */
    IpCameraLiveView(boolean withStream) {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.filesUnderExternalStorage();
        AppTestSupport.student("Ann");
        ETGlobal.items.clear();
        ETGlobal.mDips.clear();
        // as at the program's start: no class camera named (a joined class's name lasts for the
        // process), image quality first, no camera type kept to its main stream (UcamPresenter),
        // no camera search running and no camera found yet (an earlier test's search probes on for
        // 10 s: its cameras could show in the camera list, and a camera it finds anew has its
        // resolutions asked for, which empties the live view's resolution list)
        EDUApi.setCameraName("");
        CameraSearcher.INSTANCE.stop();
        try {
            for (Thread thread : new Thread[]{CameraSearcher.INSTANCE.getSearchThread(), CameraSearcher.INSTANCE.getReceiveThread()}) {
                if (thread != null) {
                    thread.join(2000);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        CameraSearcher.INSTANCE.clear();
        ETGlobal.isImageQualityPriority = true;
        CameraType.IPC_IMX412_12mp_std.setMustUseMain(false);
        AppTestSupport.avcDecoder(64, (in, out) -> decoded.incrementAndGet());
        try {
            camera.start();
            if (withStream) {
                startStream();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void startStream() throws IOException {
        byte[] sps = TestRtspServer.sps(1920, 1080);
        List<byte[][]> frames = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            frames.add(i % 10 == 0 ? new byte[][]{sps, PPS, nal(0x65, 3000)} : new byte[][]{nal(0x41, 400)});
        }
        rtsp = new TestRtspServer("127.0.0.1", 554, sps, PPS, frames);
    }

    /** Opens the live view of a camera of the given type; the system then creates its video surface. */
    UcamActivity open(CameraType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UcamActivity.class);
        intent.putExtra("SHOULD_VIBRATE", true);
        intent.putExtra("CAMERA_TYPE", type);
        intent.putExtra("RTSPIP", "127.0.0.1");
        intent.putExtra("SERVER_IP", "127.0.0.1");
        intent.putExtra("LOCK_VIDEO_PARAM", false);
        intent.putExtra("LOCK_HANDS_UP", false);
        intent.putExtra("HANDS_UP_STATE", false);
        controller = Robolectric.buildActivity(UcamActivity.class, intent).setup();
        activity = controller.get();
        SurfaceView video = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.video_container)).getChildAt(1);
        // the player's own callback was added first, so it sees the surface first
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(video).getFakeSurfaceHolder().getCallbacks());
        callbacks.sort((a, b) -> Boolean.compare(!(a instanceof SmartPlayer), !(b instanceof SmartPlayer)));
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(video.getHolder());
        }
        AppTestSupport.idle();
        return activity;
    }

    void close() throws IOException {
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

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static byte[] nal(int header, int length) {
        byte[] nal = new byte[length];
        nal[0] = (byte) header;
        for (int i = 1; i < length; i++) {
            nal[i] = (byte) (i * 7 + 1);
        }
        return nal;
    }
}
