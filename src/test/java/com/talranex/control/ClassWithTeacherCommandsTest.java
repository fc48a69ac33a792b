package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cylavik.smartpublisher.SmartEchoCancelActivity;
import com.rendaren.ipc.R;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import standin.camera.HttpCameraStandin;

/**
 * The class with the teacher: the teacher's questions and the hands-up audio, the locks,
 * the live allowance, the camera's name and the PC's exit on a joined class; and the camera's
 * low-battery warning (UDP 8196). A command for someone else is sent before one for us, whose
 * effect is awaited: commands are handled in order, so the first one has been dealt with by then.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassWithTeacherCommandsTest {

    private static final String AUDIO = "rtmp://127.0.0.1:1935/hls/teacher_a";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassroomSession session;
    private HttpCameraStandin camera;

    @Before
    public void setUp() throws Exception {
        session = new ClassroomSession(folder.newFolder("teacher"));
    }

    @After
    public void tearDown() throws Exception {
        if (camera != null) {
            camera.stop();
        }
        session.close();
    }

    @Test
    public void questionsAndHandsUpAudio() throws Exception {
        session.join(ClassroomSession.jsonCode("Cam_1"));
        SmartEchoCancelActivity echo = (SmartEchoCancelActivity) ClassroomSession.field(session.menu, "mEchoHelper");
        String push = EDUApi.pushURLString();
        String me = "Cam_1/" + ClassroomSession.STUDENT;

        // A question to another student is not ours; ours opens the talk both ways.
        session.teacher.question(true, "Cam_2/Bob", push, AUDIO + "_bob");
        session.teacher.question(true, me, push, AUDIO);
        assertTrue(AppTestSupport.waitFor(() -> AUDIO.equals(echo.getPlayUrl()), 5000));
        assertEquals(EDUApi.pushAudioURLString(), echo.getPushUrl());
        assertEquals(session.menu.getString(R.string.str_start_question), latestText());

        session.teacher.question(false, me, push, AUDIO);
        assertTrue(AppTestSupport.waitFor(() -> echo.getPlayUrl() == null, 5000));
        assertNull(echo.getPushUrl());
        assertEquals(session.menu.getString(R.string.str_question_is_over), latestText());

        // Hands-up audio goes only to the student whose stream the teacher names.
        session.teacher.pushAudio(true, me, push + "9", AUDIO + "_other");
        session.teacher.pushAudio(true, me, push, AUDIO);
        assertTrue(AppTestSupport.waitFor(() -> AUDIO.equals(echo.getPlayUrl()), 5000));
        assertEquals(EDUApi.pushAudioURLString(), echo.getPushUrl());
        session.teacher.pushAudio(false, me, push, AUDIO);
        assertTrue(AppTestSupport.waitFor(() -> echo.getPushUrl() == null && echo.getPlayUrl() == null, 5000));
    }

    @Test
    public void locksLiveAllowanceCameraNameAndThePcExit() throws Exception {
        // A PC camera (ct 2) is watched only while the teacher allows it.
        session.join(ClassroomSession.shiftedCode("rs:" + ClassroomSession.ROUTER + ",rp:secret12,cs:Cam_1,ci:127.0.0.1,ct:2"));
        View live = session.menu.findViewById(R.id.mainNavCamera);
        assertFalse(live.isEnabled());
        session.teacher.allowLive(true);
        assertTrue(AppTestSupport.waitFor(live::isEnabled, 5000));

        session.teacher.lockVideoParameters(true);
        session.teacher.lockHandsUp(true);
        session.teacher.pcSoftwareExit();
        session.teacher.cameraName("10.9.9.9", "Other");
        session.teacher.cameraName(ClassroomSession.TEACHER, "Bench 3");
        assertTrue(AppTestSupport.waitFor(() -> "Bench 3".equals(EDUApi.getCameraName()), 5000));
        // This flavour stays in the class when the teacher's PC software exits.
        assertEquals(ClassroomSession.TEACHER, MJApi.mServerIP);

        // The live view opens with the teacher's locks.
        live.performClick();
        Intent intent = ClassroomSession.nextStarted(UcamActivity.class);
        assertTrue(intent.getBooleanExtra("LOCK_VIDEO_PARAM", false));
        assertTrue(intent.getBooleanExtra("LOCK_HANDS_UP", false));

        session.teacher.allowLive(false);
        assertTrue(AppTestSupport.waitFor(() -> !live.isEnabled(), 5000));
    }

    @Test
    public void theCameraWarnsOfALowBatteryThreeTimes() throws Exception {
        camera = new HttpCameraStandin("127.0.0.1", 0, 0);
        camera.setName("Cam_1").setBattery(1);
        camera.start();

        // Two warnings are not enough.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] low = "Cam_1,1,00".getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < 2; i++) {
                socket.send(new DatagramPacket(low, low.length, InetAddress.getByName("127.0.0.1"), 8196));
            }
        }
        ClassroomSession.sleep(300);
        AppTestSupport.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        camera.sendBatteryLow("127.0.0.1");
        AlertDialog box = batteryBox(null);
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The app answers until the camera confirms; the confirmation ("91") starts its count anew.
        assertTrue(AppTestSupport.waitFor(camera::batteryWarningStopped, 5000));
        assertTrue(AppTestSupport.waitFor(() -> !(Boolean) ClassroomSession.field(session.menu, "isShowBatteryLow"), 5000));

        // Once confirmed, a new warning shows the box again.
        camera.sendBatteryLow("127.0.0.1");
        assertNotSame(box, batteryBox(box));
    }

    private AlertDialog batteryBox(AlertDialog before) {
        String text = session.menu.getString(R.string.low_battery_low_warnning);
        assertTrue("no low-battery box", AppTestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing() && text.equals(shadowOf(d).getMessage().toString());
        }, 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String latestText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.text)).getText().toString();
    }
}
