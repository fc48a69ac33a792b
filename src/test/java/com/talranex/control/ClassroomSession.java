package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.rendaren.ipc.R;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.service.SocketService;
import com.talranex.common.tools.ETVersion;
import com.talranex.testing.AppTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.teacher.TeacherStandin;

/**
 * What the classroom tests share: the teacher stand-in on 127.0.0.1 (this host's other address is
 * the app's own, so the teacher's replies come from an address the app does not drop), the main
 * menu with a selected student, and joining the class the way the student does it: the scan
 * button, the scanner's result, the Wi-Fi the system joins, the start-up service and the
 * teacher's reply.
 */
final class ClassroomSession {

    static final String TEACHER = "127.0.0.1";
    static final String STUDENT = "Ann";
    static final String ROUTER = "Class-2B";

    final TeacherStandin teacher;
    final ActivityController<MainMenu> controller;
    final MainMenu menu;
    final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    ServiceController<SocketService> socketService;
    Thread networkThread;

    ClassroomSession(File folder) throws Exception {
        this(folder, 0);
    }

    /** filePort: where the teacher receives uploads; 5159 takes the app's own receiver's port first. */
    ClassroomSession(File folder, int filePort) throws Exception {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.student(STUDENT);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        teacher = new TeacherStandin(TEACHER, TEACHER, folder, filePort);
        teacher.start();
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        menu = controller.get();
        AppTestSupport.idle();
    }

    /** The class QR code in its Base64-JSON form. */
    static String jsonCode(String cameraSsid) {
        String json = "{\"router_ssid\":\"" + ROUTER + "\",\"router_pwd\":\"secret12\",\"cam_ssid\":\"" + cameraSsid
                + "\",\"cam_pwd\":\"\",\"cam_ip\":\"" + TEACHER + "\"}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The class QR code in its shifted "key:value," form (QRCodeResult.caesar, shifted right). */
    static String shiftedCode(String clear) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < clear.length(); i++) {
            int c = clear.charAt(i);
            if (c >= 32 && c <= 126) {
                c += (5 + i) % 94;
                if (c > 126) {
                    c -= 94;
                }
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * The scan button, then the scanner's result as IntentIntegrator hands it back (the menu is
     * covered by the scanner meanwhile).
     */
    void scan(String contents) {
        menu.findViewById(R.id.mainNavHelp).performClick();
        AppTestSupport.idle();
        nextForResult(IntentIntegrator.REQUEST_CODE);
        Intent scanner = nextStarted(CustomCaptureActivity.class);
        controller.pause().stop();
        Intent result = new Intent(Intents.Scan.ACTION);
        result.putExtra(Intents.Scan.RESULT, contents);
        result.putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        controller.restart();
        shadowOf(menu).receiveResult(scanner, Activity.RESULT_OK, result);
        controller.resume();
        AppTestSupport.idle();
    }

    /** The system joins the requested Wi-Fi: its callback runs on a thread of its own. */
    void wifiJoined() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue("no Wi-Fi request", AppTestSupport.waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), 5000));
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        networkThread = new Thread(() -> {
            for (ConnectivityManager.NetworkCallback callback : callbacks) {
                callback.onAvailable(ShadowNetwork.newInstance(11));
            }
        }, "system-network-callback");
        networkThread.start();
    }

    /** Runs the start-up service the app asked for (Robolectric only records started services). */
    Intent runStartUpService() {
        Intent startUp = nextStartedService(SocketService.class, SocketService.START_UP);
        socketService = Robolectric.buildService(SocketService.class, startUp).create().startCommand(0, 1);
        return startUp;
    }

    /** The next started service of this class (with this "socket.cmd", when not 0). */
    static Intent nextStartedService(Class<?> type, int cmd) {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        long end = System.currentTimeMillis() + 5000;
        while (found == null && System.currentTimeMillis() < end) {
            AppTestSupport.idle();
            Intent next;
            while (found == null && (next = shadowOf(app).getNextStartedService()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())
                        && (cmd == 0 || next.getIntExtra("socket.cmd", 0) == cmd)) {
                    found = next;
                }
            }
            if (found == null) {
                sleep(20);
            }
        }
        assertNotNull("not started: " + type.getSimpleName(), found);
        return found;
    }

    /** Scans the code and waits for the teacher's reply (H 14) and the live view. */
    void join(String code) throws InterruptedException {
        scan(code);
        wifiJoined();
        runStartUpService();
        assertTrue("no reply from the teacher", AppTestSupport.waitFor(() -> !MJApi.isEmptyServerIP(), 10000));
        // The reply ends the repeated start-up broadcast: its last frame has gone out once the
        // broadcasting thread has ended.
        Thread broadcast = (Thread) field(socketService.get(), "mSendThread");
        socketService.get().onStartCommand(nextStartedService(SocketService.class, SocketService.START_UP_FINISH), 0, 2);
        broadcast.join(5000);
        networkThread.join(5000);
        assertEquals(TEACHER, MJApi.mServerIP);
        // The live view of the class camera opens then.
        nextStarted(UcamActivity.class);
    }

    /** The next started activity of this class, from any activity (the app starts from the one in front). */
    static Intent nextStarted(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        long end = System.currentTimeMillis() + 5000;
        while (found == null && System.currentTimeMillis() < end) {
            AppTestSupport.idle();
            Intent next;
            while (found == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                ComponentName c = next.getComponent();
                if (c != null && c.getClassName().equals(type.getName())) {
                    found = next;
                }
            }
            if (found == null) {
                sleep(20);
            }
        }
        assertNotNull("not started: " + type.getSimpleName(), found);
        return found;
    }

    /** The next activity the menu started for a result with this request code. */
    ShadowActivity.IntentForResult nextForResult(int requestCode) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            AppTestSupport.idle();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(menu).getNextStartedActivityForResult()) != null) {
                if (next.requestCode == requestCode) {
                    return next;
                }
            }
            sleep(20);
        }
        throw new AssertionError("nothing started for result " + requestCode);
    }

    /** Whether an activity of this class was started since the last look (all started so far are taken). */
    static boolean anyStarted(Class<? extends Activity> type) {
        AppTestSupport.idle();
        boolean found = false;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        }
        return found;
    }

    /** Creates the started screen as the system would, and closes it with the session. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    void close() throws InterruptedException {
        for (ActivityController<? extends Activity> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        controller.pause().stop().destroy();
        // The menu ends the chat on an IO thread: it must not end the next test's chat.
        AppTestSupport.waitFor(() -> teacher.chat().connected() == 0, 3000);
        if (networkThread != null) {
            networkThread.join(12000);
        }
        if (socketService != null) {
            socketService.destroy();
        }
        teacher.stop();
        AppTestSupport.idle();
        ETVersion.isLite = false;
        MainMenu.isGivingClass = false;
        MainMenu.giveClassActivity = null;
        MainMenu.isBlankScreen = false;
        MainMenu.mIsHandsUp = false;
        MainMenu.mIsQuestion = false;
        BaseActivity.isPushing = false;
        BaseActivity.allowRecordScreen = false;
    }

    /** A private field of a screen whose effect has no view here (the player, the audio helper). */
    static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the parent
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
