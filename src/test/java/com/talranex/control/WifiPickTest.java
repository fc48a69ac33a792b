package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.testing.AppTestSupport;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.SearchWifiIpDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

/**
 * Wi-Fi, from the main menu's Wi-Fi button: with Wi-Fi off the app asks to switch it on
 * (the system Wi-Fi panel from Android Q); with Wi-Fi on it lists the networks in range in
 * SearchWifiIpDialog, and picking one asks the system to join it.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPickTest {

    private ActivityController<MainMenu> controller;
    private MainMenu menu;
    private WifiManager wifiManager;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        AppTestSupport.loopbackAndStorage();
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        menu = controller.get();
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        wifiManager = (WifiManager) menu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        idle();
    }

    @After
    public void tearDown() {
        // Closes the class connection (UDP 7777) for the next test. The join above also started
        // the wait for the teacher's server, which ends once the menu is gone and then posts the
        // live-view attempt; it runs here, not in the next test (with no teacher it shows the
        // "not connected" box).
        controller.pause().stop().destroy();
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MAlertDialog, 10000));
    }

    @Test
    public void switchOnListPickAndJoin() throws InterruptedException {
        wifiManager.setWifiEnabled(false);
        menu.findViewById(R.id.btn_switch_wifi).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(menu).getNextStartedActivity().getAction());

        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Class-2B", "00:00:00:00:00:01", "[WPA2-PSK]", -70, 2412),
                ShadowScanResult.newInstance("WiFi5Camera_12", "00:00:00:00:00:02", "[WPA2-PSK]", -40, 5180),
                ShadowScanResult.newInstance("", "00:00:00:00:00:03", "[ESS]", -30, 2412),
                ShadowScanResult.newInstance("Class-2B", "00:00:00:00:00:04", "[WPA2-PSK]", -60, 2437)));
        menu.findViewById(R.id.btn_switch_wifi).performClick();
        SearchWifiIpDialog dialog = waitForWifiList();

        ListView list = dialog.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Strongest first, each network once, the hidden one left out.
        assertEquals(2, list.getChildCount());
        assertEquals("WiFi5Camera_12", rowText(list, 0));
        assertEquals("Class-2B", rowText(list, 1));

        list.getChildAt(1).findViewById(R.id.name).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The join request is made on a pool thread; the system then reports the network, and
        // the app's traffic goes over it.
        for (int i = 0; i < 100 && shadowOf(connectivity).getNetworkCallbacks().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        assertEquals(network, connectivity.getBoundNetworkForProcess());
    }

    private SearchWifiIpDialog waitForWifiList() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof SearchWifiIpDialog && d.isShowing()) {
                return (SearchWifiIpDialog) d;
            }
            Thread.sleep(50);
        }
        assertNotNull("no Wi-Fi list shown", null);
        return null;
    }

    private static String rowText(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
