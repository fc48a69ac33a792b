/*
 * Opens the live view for the IPC_IMX412 camera type through IpCameraLiveView and checks its
 * behaviour by polling shared state that other threads fill in: the decoded-frame counter, the log
 * of RTSP requests, the camera's recorded HTTP requests, parameters and registers, and the
 * ETGlobal parameter list. Each test builds on a fresh IpCameraLiveView from setUp, calls open
 * first, then clicks a control and waits with a timeout for that state to change. The private
 * helpers pull the RTSP method names, find a LeftSetting by key, find its list row and send a
 * short touch.
 */
package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.MJCamera;
import com.talranex.model.HttpProtocol;
import com.talranex.model.data.LeftSetting;
import com.talranex.testing.AppTestSupport;
import com.talranex.view.dialog.SearchCameraDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.camera.CameraRegisters;

/**
 * An IP camera (a CH 12 MP camera, search type 0x52): finding and picking it,
 * its live view as MainMenu.goToLiveView opens it in the EDU build, and the live view's controls
 * as this camera offers them, against the IP camera stand-in and its RTSP stream on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewIpCameraTest {
    /**
     * Built fresh before each test with true; in LiveViewIpCameraRulesTest a view built with false
     * shows frames only after startStream is called.
     */
    private IpCameraLiveView live;
    /**
     * A field rather than a local because the waitFor lambdas read it after each test assigns it,
     * and a local assigned there would not be effectively final.
     */
    private UcamActivity activity;

    @Before
    public void setUp() throws Exception {
        live = new IpCameraLiveView(true);
    }

    @After
    public void tearDown() throws Exception {
        // Stays null only if the constructor in setUp threw, since JUnit makes a new instance for
        // every test.
        if (live != null) {
            live.close();
        }
    }

    @Test
    public void opensTheCameraStreamAndItsParameters() {
        activity = live.open(CameraType.IPC_IMX412_12mp_std);
        // Frames must be decoding before the loading view and the request log are checked, because
        // both are filled in while the stream starts.
        assertTrue("frames decoded", AppTestSupport.waitFor(() -> live.decoded.get() > 3, 8000));
        assertTrue(AppTestSupport.waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE, 8000));
        // Only the first four requests are compared, so any later RTSP requests in the log do not
        // affect the handshake order check.
        assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "SETUP", "PLAY"), methods().subList(0, 4));
        // Index 1 is the DESCRIBE, whose URL names the stream path on port 554.
        assertTrue(live.rtsp.requests.get(1).endsWith(":554/av0_0"));
        // the camera's parameters fill the list, its main resolution sizes the picture
        assertTrue(paramsRead());
        // the sliders span the camera's own ranges
        assertTrue(AppTestSupport.waitFor(() -> item("Gamma").mMaxValue == 23 && item("Chroma").mMaxValue == 361, 3000));
        View video = activity.findViewById(R.id.video_container);
        // Checks a 16:9 layout without dividing: for 1920x1080, 1920*9 and 1080*16 are both 17280.
        // The tolerance of 32 allows for rounding, so 1001x563 also passes (9009 against 9008).
        assertTrue(AppTestSupport.waitFor(() -> Math.abs(video.getLayoutParams().width * 9 - video.getLayoutParams().height * 16) < 32, 3000));
    }

    @Test
    public void findsAndPicksACameraFromTheLiveView() {
        activity = live.open(CameraType.IPC_IMX412_12mp_std);
        ((View) activity.findViewById(R.id.multi_cameras)).performClick();
        // Clicking multi_cameras shows the search dialog, so the dialog shown last is the one to
        // drive.
        SearchCameraDialog dialog = (SearchCameraDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_switch_camera).performClick();
        ListView list = dialog.findViewById(R.id.list);
        // Search answers arrive later, so each poll lays out the list rows again before counting
        // the children.
        assertTrue("the camera answers the search", AppTestSupport.waitFor(() -> {
            shadowOf(list).populateItems();
            return list.getChildCount() > 0;
        }, 5000));
        TextView row = list.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("KoPa5_4D5E6F", row.getText().toString());
        assertEquals("1 camera(s) found", ((TextView) dialog.findViewById(R.id.hint)).getText().toString());
        list.getChildAt(0).performClick();
        // Runs the main-thread work the row click posted, so the selection and the drawn camera
        // name are in place before they are read.
        AppTestSupport.idle();
        CameraSearcher.Camera picked = CameraSearcher.INSTANCE.getSelectedCamera();
        assertEquals(CameraType.IPC_IMX412_12mp_std, picked.getCameraType());
        // The camera answered the search from the loopback address, so that is the address
        // recorded for it.
        assertEquals("127.0.0.1", picked.getCameraIP());
        assertEquals("KoPa5_4D5E6F", ((TextView) activity.findViewById(R.id.draw_camera_name)).getText().toString());
    }

    @Test
    public void snapshotAndVideoGoToTheStudentsAlbum() throws Exception {
        activity = live.open(CameraType.IPC_IMX412_12mp_std);
        activity.findViewById(R.id.btn_snapshot).performClick();
        // The save is reported by toast, so the file is listed only after the toast appears.
        assertTrue(AppTestSupport.waitFor(() -> IpCameraLiveView.string(R.string.str_snapshot_saved).equals(ShadowToast.getTextOfLatestToast()), 8000));
        File[] photos = new File(ETGlobal.userImagePath()).listFiles();
        assertEquals(1, photos.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the image header is read, which is enough to check the
        // 1920x1080 size.
        BitmapFactory.decodeFile(photos[0].getPath(), options);
        assertEquals(1920, options.outWidth);
        assertEquals(1080, options.outHeight);
        // A bmp_cgi request shows the snapshot came from the camera's HTTP interface rather than
        // from a decoded stream frame.
        assertTrue(live.camera.requests().stream().anyMatch(r -> r.startsWith("/cgi-bin/bmp_cgi")));

        assertTrue(AppTestSupport.waitFor(() -> live.decoded.get() > 3, 8000));
        activity.findViewById(R.id.btn_record).performClick();
        // Copied to an effectively final local so the lambda below can compare against it.
        int at = live.decoded.get();
        // The result is not asserted: this wait only lets about twenty more frames reach the
        // recorder before it is stopped.
        AppTestSupport.waitFor(() -> live.decoded.get() > at + 20, 5000);
        activity.findViewById(R.id.btn_record).performClick();
        assertTrue(AppTestSupport.waitFor(() -> IpCameraLiveView.string(R.string.str_record_saved).equals(ShadowToast.getTextOfLatestToast()), 3000));
        // Only .mp4 files are counted, so any other file in the video folder does not change the
        // count of one.
        File[] videos = new File(ETGlobal.userVideoPath()).listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, videos.length);
        // the host's muxer stores the samples as given: the file starts at a key frame
        byte[] head = Arrays.copyOf(Files.readAllBytes(videos[0].toPath()), 5);
        // The bytes 0,0,0,1 are the H.264 Annex B start code, so the file's first bytes are the
        // key frame's data itself.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, head);
    }

    @Test
    public void cameraControlsReachTheCamera() {
        activity = live.open(CameraType.IPC_IMX412_12mp_std);
        // The rows below are looked up by their position in ETGlobal.items, so the parameter list
        // has to be filled first.
        assertTrue(paramsRead());
        activity.findViewById(R.id.btn_params).performClick();
        ListView params = activity.findViewById(R.id.left_list);
        // Robolectric does not lay out ListView children by itself, so the rows are created here
        // before getChildAt is used.
        shadowOf(params).populateItems();
        View contrast = row(params, "Contrast");
        View autoExposure = row(params, "AutoExp");
        View autoWhiteBalance = row(params, "AutoAwb");
        // One short press raises Contrast one step from the 128 that paramsRead waited for, which
        // is why the camera is expected to report 129.
        tap(contrast.findViewById(R.id.layout_left_list_item_seek_plus));
        // Each check box starts in auto mode, so a single click sends manual.
        autoExposure.findViewById(R.id.layout_left_list_item_check).performClick();
        autoWhiteBalance.findViewById(R.id.layout_left_list_item_check).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "129".equals(live.camera.param("Contrast")), 3000));
        assertTrue(AppTestSupport.waitFor(() -> "manual".equals(live.camera.param("AutoExp")), 3000));
        assertTrue(AppTestSupport.waitFor(() -> "manual".equals(live.camera.param("AutoAwb")), 3000));

        activity.findViewById(R.id.btn_flip).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "open".equals(live.camera.param("FlipControl")), 3000));
        activity.findViewById(R.id.btn_mirror).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "open".equals(live.camera.param("MirrorControl")), 3000));
        // flipped and mirrored is turned by 180 degrees: rotating turns it back
        activity.findViewById(R.id.btn_rotate).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "close".equals(live.camera.param("FlipControl"))
                && "close".equals(live.camera.param("MirrorControl")), 3000));
        // The button label shows the resulting rotation after the flip and mirror settings are
        // cleared.
        assertEquals("180°", ((Button) activity.findViewById(R.id.btn_rotate)).getText().toString());
        activity.findViewById(R.id.btn_substream).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "1".equals(live.camera.param("enable")), 3000));
        // The button stays selected while the sub stream is enabled.
        assertTrue(activity.findViewById(R.id.btn_substream).isSelected());

        // this microscope camera offers the slice modes (asked for 450 ms after the parameters)
        assertTrue(AppTestSupport.waitFor(() -> activity.findViewById(R.id.slice_mode_layout).getVisibility() == View.VISIBLE, 3000, 100));
        activity.findViewById(R.id.bf_gn).performClick();
        // The slice mode is sent as a camera register, not as a named CGI parameter, so the
        // register map is read.
        assertTrue(AppTestSupport.waitFor(() -> live.camera.registers().get(CameraRegisters.SLICE_MODE) == HttpProtocol.SLICE_BF_GN, 3000));

        activity.findViewById(R.id.btn_save_param).performClick();
        // Checked at once without waiting, so the save shows its toast from within the click.
        assertEquals(IpCameraLiveView.string(R.string.str_params_saved), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_reset_param).performClick();
        // Reset goes back to the camera's defaults, the same 128 and auto that were read at the
        // start.
        assertTrue(AppTestSupport.waitFor(() -> "128".equals(live.camera.param("Contrast")) && "auto".equals(live.camera.param("AutoExp")), 3000));
        // The list item is refreshed too, not only the camera.
        assertTrue(AppTestSupport.waitFor(() -> item("Contrast").mCurrentValue == 128, 3000));
    }

    @Test
    public void changesTheResolution() {
        // Three resolutions are offered; only the first two appear as rows in the list asserted
        // below.
        live.camera.setResolutions(0, "3840X2160", "4000X3000", "1920X1080");
        activity = live.open(CameraType.IPC_IMX412_12mp_std);
        // the live view asks for the resolutions on connecting and again once the video starts; each
        // answer refills the list on a network thread, so the list opens once both are in
        assertTrue(AppTestSupport.waitFor(() -> live.camera.requests().stream().filter(r -> r.contains("mainresolution_cgi")).count() >= 2
                && MJCamera.client.dispatcher().runningCallsCount() == 0 && ETGlobal.mDips.size() == 2, 8000));
        // Runs the list refill that the answers posted to the main thread before the list is
        // opened.
        AppTestSupport.idle();
        activity.findViewById(R.id.btn_resolution).performClick();
        ListView list = activity.findViewById(R.id.right_list);
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.layout_right_list_item_text_name)).getText().toString());
        }
        assertEquals(Arrays.asList("3840X2160", "4000X3000"), names);
        // Row 1 is 4000X3000, following the row order asserted above.
        RadioButton radio = list.getChildAt(1).findViewById(R.id.layout_right_list_item_radio);
        // The click is made with the radio in the pressed state, as a finger's tap would leave it.
        radio.setPressed(true);
        radio.performClick();
        // Success is read from the camera's own setting, which the request changes, not from the
        // list.
        assertTrue(AppTestSupport.waitFor(() -> "4000X3000".equals(live.camera.mainResolution()), 4000));
        // a 12 MP picture is not decoded: the stream comes back on the sub stream
        assertTrue(AppTestSupport.waitFor(() -> live.rtsp.requests.contains("DESCRIBE rtsp://127.0.0.1:554/av0_1"), 10000));
    }

    private List<String> methods() {
        List<String> methods = new ArrayList<>();
        // Walks a copy, so requests added by the stream's thread while the loop runs do not
        // disturb it.
        for (String r : new ArrayList<>(live.rtsp.requests)) {
            methods.add(r.split(" ")[0]);
        }
        return methods;
    }

    /** The parameter list is built and shows the camera's values. */
    private static boolean paramsRead() {
        // 128 is the contrast the camera reports at the start, so this value means the list holds
        // the camera's values and not an empty placeholder.
        return AppTestSupport.waitFor(() -> item("Contrast") != null && item("Contrast").mCurrentValue == 128, 5000);
    }

    private static LeftSetting item(String key) {
        // Iterates over a copy so the list can be refilled while it is searched; returns null when
        // no item has the key, and paramsRead relies on that.
        for (LeftSetting s : new ArrayList<>(ETGlobal.items)) {
            if (key.equals(s.mKey)) {
                return s;
            }
        }
        return null;
    }

    /** The parameter list's row of the given key. */
    private static View row(ListView list, String key) {
        // Relies on the row order matching ETGlobal.items; for a missing key, indexOf(null) gives
        // -1, getChildAt(-1) gives null, and the assertion below fails with the key's name.
        View row = list.getChildAt(ETGlobal.items.indexOf(item(key)));
        assertNotNull(key, row);
        return row;
    }

    /** A short press on a view (the press-and-hold buttons step once). */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, shorter than a hold, so the button steps
        // once; the idle then runs the work the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppTestSupport.idle();
    }
}
