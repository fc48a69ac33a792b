package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Pair;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rendaren.ipc.R;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.service.SocketService;
import com.talranex.model.QRCodeResult;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * The rules joining a class rests on: the two forms of the class QR code, codes the app turns
 * down, the phone already on the class Wi-Fi, and which start-up replies count (the teacher's
 * for this phone; not another phone's, not our own broadcast coming back, not a refusal).
 */
@RunWith(RobolectricTestRunner.class)
public class ClassJoinRulesTest {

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
    public void theTwoFormsOfTheClassCode() {
        QRCodeResult json = new QRCodeResult(ClassroomSession.jsonCode("Cam_1"));
        assertTrue(json.correctFormat);
        assertEquals(ClassroomSession.ROUTER, json.routerSSID);
        assertEquals("secret12", json.routerPWD);
        assertEquals("Cam_1", json.camSSID);
        assertEquals("", json.camPWD);
        assertEquals(ClassroomSession.TEACHER, json.camIP);
        assertFalse(json.isLite());
        assertEquals(-1, json.camType);

        // The shifted list: "gp" and "It" stand for "rp" and "lt", a value keeps its later
        // colons, indexed keys fill the maps.
        QRCodeResult shifted = new QRCodeResult(ClassroomSession.shiftedCode(
                "rs:Main,gp:pw1,cs:Cam_2,cp:cpw,ci:10.1.2.3,It:1,ct:3,rs0:Lab-A,rp0:pwA,rs1:Lab-B,rp1:pwB,curl:rtsp://10.1.2.3:554/av0_0"));
        assertTrue(shifted.correctFormat);
        assertEquals("Main", shifted.routerSSID);
        assertEquals("pw1", shifted.routerPWD);
        assertEquals("Cam_2", shifted.camSSID);
        assertEquals("cpw", shifted.camPWD);
        assertEquals("10.1.2.3", shifted.getCamIP());
        assertTrue(shifted.isLite());
        assertEquals(3, shifted.getCamType());
        assertEquals("rtsp://10.1.2.3:554/av0_0", shifted.curl);
        // The main router when it is in range, else the first listed one in range.
        assertEquals(Pair.create("Main", "pw1"), shifted.getRouterSSIDAndPwd(Arrays.asList("Lab-B", "Main")));
        assertEquals(Pair.create("Lab-B", "pwB"), shifted.getRouterSSIDAndPwd(Collections.singletonList("Lab-B")));
        assertFalse(shifted.needConnectWiFi("main"));

        // Only the router pair in the maps is enough.
        assertTrue(new QRCodeResult(ClassroomSession.shiftedCode("rs2:Lab-C,rp2:pwC,ci:10.1.2.3")).correctFormat);
        // A camera type that is no number ends the list there: not a class code.
        assertFalse(new QRCodeResult(ClassroomSession.shiftedCode("ct:x,rs:Main,rp:pw1")).correctFormat);
        // Base64 of something else is read as a shifted list, which has no router here.
        String notJson = Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertFalse(new QRCodeResult(notJson).correctFormat);
    }

    @Test
    public void codesWithoutCameraOrRouterAreTurnedDown() {
        ConnectivityManager cm = (ConnectivityManager) session.menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        String invalid = session.menu.getString(R.string.qrcode_invalid);

        session.scan(ClassroomSession.shiftedCode("rs:" + ClassroomSession.ROUTER + ",rp:secret12,cs:Cam_1"));
        assertEquals(invalid, latestText());
        session.scan(ClassroomSession.shiftedCode("cs:Cam_1,ci:127.0.0.1"));
        assertEquals(invalid, latestText());

        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(MJApi.isEmptyServerIP());
    }

    @Test
    public void alreadyOnTheClassWifiTheAppStartsUpAtOnce() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder()
                .setSsid(ClassroomSession.ROUTER.getBytes(StandardCharsets.UTF_8)).setNetworkId(3).build());
        assertEquals(ClassroomSession.ROUTER, WifiUtils.getCurrentWiFiSSID(session.menu));

        session.scan(ClassroomSession.jsonCode("Cam_1"));
        session.runStartUpService();
        assertTrue(AppTestSupport.waitFor(() -> !MJApi.isEmptyServerIP(), 10000));
        ConnectivityManager cm = (ConnectivityManager) session.menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertEquals(1, session.teacher.students().size());
        ClassroomSession.nextStarted(UcamActivity.class);
    }

    @Test
    public void onlyTheTeachersReplyForThisPhoneCounts() {
        String guid = session.menu.getSharedPreferences("MJApi", Context.MODE_PRIVATE).getString("GUID", null);
        String other = "10.9.9.9";

        // Another phone's reply, our own start-up frame coming back, and a refusal are no join.
        relay(reply("0123456789abcdef", 1), other);
        relay(reply(guid, 1), WifiUtils.getIPAddress(true));
        relay(reply(guid, 0), other);
        ClassroomSession.sleep(500);
        AppTestSupport.idle();
        assertTrue(MJApi.isEmptyServerIP());

        // A reply naming no phone is for every phone.
        relay(reply("", 1), other);
        assertTrue(AppTestSupport.waitFor(() -> !MJApi.isEmptyServerIP(), 3000));
        assertEquals(ClassroomSession.TEACHER, MJApi.mServerIP);
        assertEquals("10.1.2.3", MJApi.mRTSPIP);
        assertTrue(AppTestSupport.waitFor(() -> session.menu.getString(R.string.str_connect_successfully)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    /** What SocketService relays of a datagram received on UDP 8199. */
    private void relay(byte[] frame, String sender) {
        byte[] buffer = Arrays.copyOf(frame, 2000);
        Intent intent = new Intent("com.talranex.app.socket.RECEIVER");
        intent.putExtra("socket.receive.data", buffer);
        intent.putExtra("socket.sender.ip", sender);
        LocalBroadcastManager.getInstance(session.menu).sendBroadcast(intent);
        AppTestSupport.idle();
    }

    /** A start-up reply (cmd 1) of the teacher at 127.0.0.1 for the camera 10.1.2.3. */
    private static byte[] reply(String iPadId, int verified) {
        byte[] b = new byte[176];
        b[0] = 1;
        put(b, 4, iPadId);
        put(b, 37, "Teacher");
        put(b, 103, ClassroomSession.TEACHER);
        put(b, 152, "10.1.2.3");
        b[168] = (byte) verified;
        return b;
    }

    private static void put(byte[] b, int at, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, b, at, bytes.length);
    }

    private static String latestText() {
        AppTestSupport.idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }
}
