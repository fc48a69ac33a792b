package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.cylavik.smartpublisher.BackgroudService;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.stream.Collectors;


/**
 * The class with the teacher, on a joined class: the teacher's commands on UDP 7777
 * (from the teacher stand-in) open and end the teacher's stream (GiveClassActivity over the
 * player SDK stand-in), the in-class lock of the lite flavour, the blank screen, the screen push,
 * questions and hands-up audio, the locks and names; the camera's battery warning on UDP 8196.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassWithTeacherTest {

    /**
     * The rule gives each test its own directory, removed afterwards; setUp passes a "teacher"
     * subfolder of it to the session.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassroomSession session;

    @Before
    public void setUp() throws Exception {
        session = new ClassroomSession(folder.newFolder("teacher"));
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even after a failed assertion, so the next test never inherits a
        // session.
        session.close();
    }

    @Test
    public void theTeacherGivesAndEndsTheClass() throws Exception {
        session.join(ClassroomSession.jsonCode("Cam_1"));

        // The true flag and the 1920 by 1080 size come back as the FULL_SCREEN_SETTING extra
        // checked below.
        session.teacher.giveClass("rtsp://127.0.0.1:8554/class", true, 1920, 1080, false);
        Intent intent = ClassroomSession.nextStarted(GiveClassActivity.class);
        // The stream port is raised by the student's last address digit, rounded down to fives.
        String[] ip = WifiUtils.getIPAddress(true).split("\\.");
        // Integer division does the rounding. An address ending in .37 gives 37 / 5 * 5 = 35, so
        // the port is 8589; an address ending in .4 gives 0 and leaves 8554.
        int port = 8554 + Integer.parseInt(ip[3]) / 5 * 5;
        assertEquals("rtsp://127.0.0.1:" + port + "/class", intent.getStringExtra("RTSP_FULL_URL"));
        GiveClassActivity.GiveClassFullSetting full =
                (GiveClassActivity.GiveClassFullSetting) intent.getSerializableExtra("FULL_SCREEN_SETTING");
        assertTrue(full.isFullScreen);
        assertEquals(1920, full.width);
        assertEquals(1080, full.height);
        // The flag is already set when the start is only requested, before session.open creates
        // the screen.
        assertTrue(MainMenu.isGivingClass);

        GiveClassActivity giveClass = session.open(GiveClassActivity.class, intent);
        // The menu holds this very instance in its static field, so later commands act on the open
        // screen.
        assertSame(giveClass, MainMenu.giveClassActivity);

        session.teacher.stopClass();
        // The stop command is handled asynchronously, so finishing is awaited before the flag is
        // checked.
        assertTrue(AppTestSupport.waitFor(giveClass::isFinishing, 5000));
        assertFalse(MainMenu.isGivingClass);
    }

    @Test
    public void aNewStreamOrScreenSettingFollowsAndAClassForOthersEndsOurs() throws Exception {
        session.join(ClassroomSession.jsonCode("Cam_1"));
        session.teacher.giveClass("rtmp://127.0.0.1:1935/hls/class", false, 1920, 1080, false);
        Intent intent = ClassroomSession.nextStarted(GiveClassActivity.class);
        assertEquals("rtmp://127.0.0.1:1935/hls/class", intent.getStringExtra("RTSP_FULL_URL"));
        // Without full screen, the extra is left out entirely rather than sent with isFullScreen
        // false.
        assertFalse(intent.hasExtra("FULL_SCREEN_SETTING"));
        GiveClassActivity giveClass = session.open(GiveClassActivity.class, intent);

        // Mid-class: another stream and full screen; the class screen switches, no second opens.
        session.teacher.giveClass("rtmp://127.0.0.1:1935/hls/class2", true, 1280, 720, false);
        // The screen's private playbackUrl is read by reflection, showing the running screen
        // switched its stream in place.
        assertTrue(AppTestSupport.waitFor(() -> "rtmp://127.0.0.1:1935/hls/class2".equals(ClassroomSession.field(giveClass, "playbackUrl")), 5000));
        GiveClassActivity.GiveClassFullSetting full = (GiveClassActivity.GiveClassFullSetting) ClassroomSession.field(giveClass, "fullSetting");
        assertTrue(full != null && full.isFullScreen && full.width == 1280 && full.height == 720);
        // No second GiveClassActivity start was requested for the mid-class command.
        assertFalse(ClassroomSession.anyStarted(GiveClassActivity.class));

        // A class pushed to other students (their addresses) ends ours.
        session.teacher.giveClass("rtsp://127.0.0.1:8554/a#rtsp://127.0.0.1:8554/b#10.9.9.8#10.9.9.9#0*1920*1080", false);
        assertTrue(AppTestSupport.waitFor(giveClass::isFinishing, 5000));
        assertFalse(MainMenu.isGivingClass);
    }

    @Test
    public void aNewStreamReachesAClassScreenOpenedWithoutOneAndDoesNotCrashIt() throws Exception {
        session.join(ClassroomSession.jsonCode("Cam_1"));
        session.teacher.giveClass("rtmp://127.0.0.1:1935/hls/class", false, 1920, 1080, false);
        Intent intent = ClassroomSession.nextStarted(GiveClassActivity.class);
        // Dropping the URL opens the class screen with no stream, the case where a later stream
        // must still arrive.
        intent.removeExtra("RTSP_FULL_URL");
        GiveClassActivity giveClass = session.open(GiveClassActivity.class, intent);

        session.teacher.giveClass("rtmp://127.0.0.1:1935/hls/class2", false, 1920, 1080, false);
        // A SmartPlayer log ending in the new URL shows the player received it, and no ERROR under
        // the EventBus tag may appear while it is handed on.
        assertTrue(AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("SmartPlayer").stream()
                .anyMatch(log -> log.msg.endsWith("rtmp://127.0.0.1:1935/hls/class2")), 5000));
        assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag("EventBus").stream()
                .filter(log -> log.type == Log.ERROR).map(log -> log.msg).collect(Collectors.toList()));
        assertFalse(giveClass.isFinishing());
    }

    @Test
    public void theLiteFlavourLocksTheScreenUntilTheTeacherAllowsTheStream() throws Exception {
        // The lt:1 entry marks the code as lite, which ETVersion.isLite reports right after
        // joining.
        session.join(ClassroomSession.shiftedCode("rs:" + ClassroomSession.ROUTER + ",rp:secret12,cs:Cam_1,ci:127.0.0.1,lt:1"));
        assertTrue(ETVersion.isLite());

        session.teacher.giveClass("rtsp://127.0.0.1:8554/class", false, 1920, 1080, false);
        // In the lite flavour, before the teacher allows phones, the class command opens
        // InClassActivity rather than GiveClassActivity.
        InClassActivity inClass = session.open(InClassActivity.class, ClassroomSession.nextStarted(InClassActivity.class));
        assertTrue(MainMenu.isGivingClass);
        // The locked screen keeps every key.
        assertTrue(inClass.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        session.teacher.stopClass();
        assertTrue(AppTestSupport.waitFor(inClass::isFinishing, 5000));

        // Once the teacher lets lite phones watch the class, they get the stream.
        session.teacher.allowPhone(true);
        // After allowPhone(true), the same command now starts GiveClassActivity.
        session.teacher.giveClass("rtsp://127.0.0.1:8554/class", false, 1920, 1080, false);
        ClassroomSession.nextStarted(GiveClassActivity.class);
    }

    @Test
    public void blankScreenAndScreenPush() throws Exception {
        session.join(ClassroomSession.jsonCode("Cam_1"));
        Application app = RuntimeEnvironment.getApplication();

        session.teacher.blankScreen(true);
        BlankScreenActivity blank = session.open(BlankScreenActivity.class, ClassroomSession.nextStarted(BlankScreenActivity.class));
        // A second blank-screen command while blank opens nothing more.
        session.teacher.blankScreen(true);
        // Turning the blank screen off finishes the open BlankScreenActivity and clears
        // MainMenu.isBlankScreen.
        session.teacher.blankScreen(false);
        assertTrue(AppTestSupport.waitFor(blank::isFinishing, 5000));
        assertFalse(MainMenu.isBlankScreen);
        // The repeated blank command while blank requested no second BlankScreenActivity.
        assertFalse(ClassroomSession.anyStarted(BlankScreenActivity.class));

        // The teacher pulls our screen: the system asks the student, then the publisher pushes.
        session.teacher.pullScreen("10.9.9.9", WifiUtils.getIPAddress(true));
        // The menu asks for consent with REQUEST_PUSH_SCREEN, and only a RESULT_OK answer lets the
        // publisher service start.
        ShadowActivity.IntentForResult consent = session.nextForResult(BaseActivity.REQUEST_PUSH_SCREEN);
        shadowOf(session.menu).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Intent publisher = ClassroomSession.nextStartedService(BackgroudService.class, 0);
        // The publisher is told to push to the same address EDUApi gives for this student's
        // stream.
        assertEquals(EDUApi.pushURLString(), publisher.getStringExtra("url"));
        assertTrue(BaseActivity.isPushing);

        // Pulling other students' screens ends our push.
        session.teacher.pullScreen("10.9.9.9");
        assertTrue(AppTestSupport.waitFor(() -> !BaseActivity.isPushing, 5000));
        assertEquals(BackgroudService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
