package com.dortenia.rkapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xcdz.jni.ProEmbedNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The RK3399 board API: the app's start (KoPaApplication, where Tools.isRK3399() holds)
 * sets it up; its calls are broadcasts to the board's firmware ("android.intent.action.pro.*")
 * with the extras the firmware reads, and the GPIO pins go through the vendor's JNI
 * (ProEmbedNative).
 */
@RunWith(RobolectricTestRunner.class)
public class RKapiTest {

    @Test
    public void broadcastsToTheBoardAndSetsItsPins() {
        assertTrue("set up at the app's start", ProEmbedNative.isInited());

        // MainMenu installs an APK from the teacher this way
        RKapi.execSuCmd("pm install -r '/data/kopa.apk'");
        RKapi.setStaticEthIPAddress("192.0.2.7", "192.0.2.1", "255.255.255.0", "192.0.2.53", "192.0.2.54");
        RKapi.enableTimerStartSystem(7, 30, 22, 0);
        RKapi.hideNavBar(false);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent cmd = sent.get(sent.size() - 4);
        assertEquals("android.intent.action.pro.RUN_SYSTEM_CMD", cmd.getAction());
        assertEquals("pm install -r '/data/kopa.apk'", cmd.getStringExtra("cmd"));
        Intent eth = sent.get(sent.size() - 3);
        assertEquals("android.intent.action.pro.ETHERNET_SET", eth.getAction());
        assertEquals("192.0.2.7", eth.getStringExtra("ipaddr"));
        assertEquals("192.0.2.53", eth.getStringExtra("dns"));
        assertFalse(eth.getBooleanExtra("dhcp", true));
        Intent timer = sent.get(sent.size() - 2);
        assertEquals("android.intent.action.TIMER_SWITCH_POWER_SET", timer.getAction());
        assertArrayEquals(new int[]{7, 30}, timer.getIntArrayExtra("ontime"));
        assertArrayEquals(new int[]{22, 0}, timer.getIntArrayExtra("offtime"));
        assertEquals("android.intent.action.SHOW_NAVIGATION_BAR", sent.get(sent.size() - 1).getAction());

        // GPIO1_A2 is pin 10; 1 and 3 are high, 0 and 2 low
        RKapi.setGpioValue(10, 3);
        assertEquals(1, RKapi.getGpioValue(10));
        RKapi.setGpioValue(10, 2);
        assertEquals(0, RKapi.getGpioValue(10));
    }
}
