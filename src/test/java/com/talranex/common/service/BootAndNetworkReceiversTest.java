package com.talranex.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.kopawifieduforao.command.NetWorkStateReceiver;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's broadcast receivers in this flavour: BootcampReceiver (BOOT_COMPLETED) starts
 * the main menu only where several live views are allowed, which kopa_wifi_edu is not; the Wi-Fi
 * state receiver (NetWorkStateReceiver, registered at start) closes the responder that cameras
 * search for (UDP 8299) when Wi-Fi is lost and opens it again when Wi-Fi comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class BootAndNetworkReceiversTest {

    /** The camera's address; the app answers searches of the camera it was given only. */
    private static final String CAMERA = "127.0.0.77";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DeviceSearchResponder.INSTANCE.setCameraIP(null);
    }

    @Test
    public void bootDoesNotOpenTheAppInThisFlavour() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        boolean declared = false;
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(boot)) {
            declared |= r instanceof BootcampReceiver;
        }
        assertTrue("BootcampReceiver listens for BOOT_COMPLETED", declared);
        app.sendBroadcast(boot);
        AppTestSupport.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wifiLostClosesTheCameraResponderAndWifiBackReopensIt() throws IOException, InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        DeviceSearchResponder.INSTANCE.setCameraIP(CAMERA);
        // The camera's side: it searches from its port 59123 and hears the reply there.
        try (DatagramSocket camera = new DatagramSocket(new InetSocketAddress(CAMERA, 59123))) {
            wifi(connectivity, true);
            JsonObject reply = search(camera, 8000);
            assertNotNull("no answer to the camera's search", reply);
            assertEquals("reply_search", reply.get("action").getAsString());
            assertEquals(CAMERA, reply.get("cameraIP").getAsString());
            // The old socket may have answered: let the reopening (close, 500 ms, bind) finish.
            Thread.sleep(1000);

            wifi(connectivity, false);
            assertNull("answered without Wi-Fi", search(camera, 1200));

            wifi(connectivity, true);
            assertNotNull("no answer once Wi-Fi is back", search(camera, 8000));
        }
    }

    /** A new address is reported once, not on every broadcast while Wi-Fi keeps it. */
    @Test
    public void theSameAddressIsReportedOnlyOncePerConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetWorkStateReceiver receiver = new NetWorkStateReceiver();
        List<String> heard = new ArrayList<>();
        receiver.setListener(new NetWorkStateReceiver.NetWorkStateListener() {
            @Override
            public void ipIsChange() {
                heard.add("new address");
            }

            @Override
            public void wifiIsLose() {
                heard.add("lost");
            }
        });
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifi(connectivity, true);
        receiver.onReceive(app, state);
        receiver.onReceive(app, state);
        wifi(connectivity, false);
        receiver.onReceive(app, state);
        wifi(connectivity, true);
        receiver.onReceive(app, state);
        assertEquals(List.of("new address", "lost", "new address"), heard);
    }

    /** The system's network-state broadcast, with a Wi-Fi network up or none. */
    private void wifi(ConnectivityManager connectivity, boolean up) {
        shadowOf(connectivity).clearAllNetworks();
        if (up) {
            Network network = ShadowNetwork.newInstance(41);
            shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        }
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        AppTestSupport.idle();
    }

    /** Sends the camera's search to UDP 8299 until a reply comes or the time is up. */
    private static JsonObject search(DatagramSocket camera, long millis) throws IOException {
        byte[] probe = ("{\"action\":\"search\",\"cameraIP\":\"" + CAMERA + "\"}").getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[2048];
        // Late answers to earlier searches are not answers to this one.
        camera.setSoTimeout(50);
        try {
            while (true) {
                camera.receive(new DatagramPacket(buffer, buffer.length));
            }
        } catch (SocketTimeoutException drained) {
            camera.setSoTimeout(200);
        }
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            camera.send(new DatagramPacket(probe, probe.length, InetAddress.getByName("127.0.0.1"), 8299));
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                camera.receive(packet);
                return JsonParser.parseString(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (SocketTimeoutException e) {
                // not (yet) answering
            }
        }
        return null;
    }
}
