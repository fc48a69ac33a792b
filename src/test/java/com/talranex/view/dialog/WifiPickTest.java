package com.talranex.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendaren.ipc.R;
import com.talranex.common.network.wifi.WifiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Job 4, Wi-Fi: switch it on, list the networks in range in SearchWifiIpDialog, pick one and
 * connect to it, as the main menu does (searchWifiAndShow, clickOKToConnectWiFI). A plain
 * Application: none of KoPaApplication's start-up is needed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiPickTest {

    private AppCompatActivity activity;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void enableListPickAndConnect() {
        wifiManager.setWifiEnabled(false);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Class-2B", "00:00:00:00:00:01", "[WPA2-PSK]", -70, 2412),
                ShadowScanResult.newInstance("WiFi5Camera_12", "00:00:00:00:00:02", "[WPA2-PSK]", -40, 5180),
                ShadowScanResult.newInstance("", "00:00:00:00:00:03", "[ESS]", -30, 2412),
                ShadowScanResult.newInstance("Class-2B", "00:00:00:00:00:04", "[WPA2-PSK]", -60, 2437)));

        WifiUtils wifiUtils = new WifiUtils(activity);
        assertFalse(wifiUtils.isWifiEnable());
        wifiUtils.enableWifi();
        assertTrue(wifiUtils.isWifiEnable());

        List<String> ssids = wifiUtils.getScanWifiResult();
        final List<String> picked = new ArrayList<String>();
        SearchWifiIpDialog.makeText(activity, "pick one", ssids, new SearchWifiIpDialog.OnOk() {
            @Override
            public void onOk(String wifiName) {
                picked.add(wifiName);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        SearchWifiIpDialog dialog = (SearchWifiIpDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("pick one", ((TextView) dialog.findViewById(R.id.hint)).getText().toString());
        ListView list = dialog.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Strongest first, each SSID once, the hidden network left out.
        assertEquals(2, list.getChildCount());
        assertEquals("WiFi5Camera_12", rowText(list, 0));
        assertEquals("Class-2B", rowText(list, 1));

        list.getChildAt(1).findViewById(R.id.name).performClick();
        assertEquals(Arrays.asList("Class-2B"), picked);
        assertFalse(dialog.isShowing());

        // From Android Q the system joins the network on request; the callback runs once it is
        // up, with the app's traffic bound to it.
        final AtomicBoolean connected = new AtomicBoolean();
        assertTrue(wifiUtils.connectWifiTest(picked.get(0), "12345678", new Runnable() {
            @Override
            public void run() {
                connected.set(true);
            }
        }));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        assertTrue(connected.get());
        assertEquals(network, cm.getBoundNetworkForProcess());
    }

    @Test
    public void emptyScanShowsTheNoResultHint() {
        SearchWifiIpDialog.makeText(activity, "pick one", new ArrayList<String>(), null);
        shadowOf(Looper.getMainLooper()).idle();
        SearchWifiIpDialog dialog = (SearchWifiIpDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.search_result_hint_no),
                ((TextView) dialog.findViewById(R.id.hint)).getText().toString());
    }

    private static String rowText(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }
}
