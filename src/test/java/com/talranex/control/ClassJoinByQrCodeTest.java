package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rendaren.ipc.R;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.model.QRCodeResult;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.ServerSocket;

import standin.teacher.TeacherStandin;

/**
 * Joining a class by QR code, from the main menu's scan button: the scanner's result is
 * parsed (QRCodeResult), the phone joins the class Wi-Fi, the start-up broadcast reaches the
 * teacher, whose reply makes the menu send the student's info and state questions and keep a
 * heartbeat; the menu then shows the class code it joined as its own QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassJoinByQrCodeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassroomSession session;

    @Before
    public void setUp() throws Exception {
        session = new ClassroomSession(folder.newFolder("teacher"));
    }

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    @Test
    public void scanJoinTheClassWifiAndTheTeacherAnswers() throws Exception {
        MainMenu menu = session.menu;
        session.scan(ClassroomSession.jsonCode("Cam_1"));

        session.wifiJoined();
        Intent startUp = session.runStartUpService();
        assertEquals(TeacherStandin.FRAME_LENGTH, startUp.getByteArrayExtra("socket.data").length);
        assertTrue("no reply from the teacher", AppTestSupport.waitFor(() -> !MJApi.isEmptyServerIP(), 10000));

        // The teacher knows the student: the phone's id, the student's name, the camera.
        String guid = menu.getSharedPreferences("MJApi", Context.MODE_PRIVATE).getString("GUID", null);
        TeacherStandin.Student student = session.teacher.students().get(0);
        assertEquals(guid, student.guid);
        assertEquals(ClassroomSession.STUDENT, student.name);
        assertEquals("Cam_1", student.ssid);
        assertEquals(ClassroomSession.TEACHER, MJApi.mServerIP);
        assertEquals(ClassroomSession.TEACHER, MJApi.mRTSPIP);

        // H 14: connected; the student's info goes out, and files from the teacher are received.
        assertTrue(AppTestSupport.waitFor(() -> menu.getString(R.string.str_connect_successfully)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertTrue(AppTestSupport.waitFor(ClassJoinByQrCodeTest::filePortTaken, 3000));

        // Then the live view of the class camera opens.
        Intent live = ClassroomSession.nextStarted(UcamActivity.class);
        assertEquals(ClassroomSession.TEACHER, live.getStringExtra("RTSPIP"));
        assertEquals(ClassroomSession.TEACHER, live.getStringExtra("SERVER_IP"));

        // The main menu shows the joined class as its own code.
        ImageView code = menu.findViewById(R.id.scan_qrcode_to_acquire_image);
        QRCodeResult shown = new QRCodeResult(decode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        assertEquals(ClassroomSession.ROUTER, shown.routerSSID);
        assertEquals("secret12", shown.routerPWD);
        assertEquals("Cam_1", shown.camSSID);
        assertEquals(ClassroomSession.TEACHER, shown.camIP);
    }

    private static boolean filePortTaken() {
        try (ServerSocket probe = new ServerSocket(5159)) {
            return false;
        } catch (BindException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
    }
}
