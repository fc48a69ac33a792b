package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The update check: each time the main menu comes to the front (until one check has
 * succeeded) it asks the update server (the update URL setting, "DebugUpdateURL", while no
 * teacher is known) for {"latest": versionCode, "download_url": …}; a newer version is offered,
 * downloaded and handed to the package installer. The server here plays the update server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckTest {

    private static final byte[] APK = "PK\u0003\u0004 stand-in apk".getBytes(StandardCharsets.ISO_8859_1);

    private HttpServer server;
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile int latest;
    private ActivityController<MainMenu> controller;
    private MainMenu menu;

    @Before
    public void setUp() throws IOException {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.student("Ann");
        MJApi.mServerIP = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        RuntimeEnvironment.getApplication().getSharedPreferences("UCamInfo", Context.MODE_PRIVATE).edit()
                .putString("DebugUpdateURL", base + "/update_info.html").commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        asked.add(path);
        byte[] body;
        if (path.endsWith(".apk")) {
            body = APK;
        } else {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            body = ("{\"latest\": " + latest + ", \"download_url\": \"" + base + "/kopa-" + latest + ".apk\"}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private void startMenu() {
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        menu = controller.get();
    }

    private void comeBackToTheMenu() {
        controller.pause();
        controller.resume();
    }

    private int checks() {
        return (int) asked.stream().filter(p -> p.equals("/update_info.html")).count();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        int installed = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode;
        latest = installed + 1;
        startMenu();
        assertTrue("no update offered", AppTestSupport.waitFor(() -> updatePrompt() != null, 5000));
        AlertDialog prompt = updatePrompt();
        assertTrue(shadowOf(prompt).getMessage().toString().contains(String.valueOf(latest)));

        while (shadowOf(menu).getNextStartedActivity() != null) {
            // earlier starts are not the installer
        }
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        assertTrue("no installer opened", AppTestSupport.waitFor(() -> {
            install[0] = shadowOf(menu).getNextStartedActivity();
            return install[0] != null;
        }, 5000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://" + menu.getPackageName() + ".fileprovider/cache/kopa-" + latest + ".apk",
                install[0].getData().toString());
        assertArrayEquals(APK, Files.readAllBytes(new File(menu.getCacheDir(), "kopa-" + latest + ".apk").toPath()));

        // Once a check has succeeded, coming back to the menu asks no more.
        int before = checks();
        comeBackToTheMenu();
        Thread.sleep(300);
        assertEquals(before, checks());
    }

    @Test
    public void noOfferForTheSameVersionAndAFailedCheckIsRepeated() throws Exception {
        status = 404;
        startMenu();
        assertTrue(AppTestSupport.waitFor(() -> checks() >= 1, 5000));
        // The server failed: the next time the menu comes to the front it asks again.
        status = 200;
        latest = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode;
        int failed = checks();
        comeBackToTheMenu();
        assertTrue("not asked again", AppTestSupport.waitFor(() -> checks() > failed, 5000));
        Thread.sleep(300);
        AppTestSupport.idle();
        // The server's version is the installed one: nothing is offered.
        assertNull(updatePrompt());
        assertFalse(asked.stream().anyMatch(p -> p.endsWith(".apk")));
    }

    /** The prompt on this test's menu (an earlier test's menu may still get an answer and ask). */
    private AlertDialog updatePrompt() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (owner instanceof ContextWrapper && owner != menu) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (owner == menu && d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
                    && shadowOf((AlertDialog) d).getMessage().toString().contains("new version")) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
