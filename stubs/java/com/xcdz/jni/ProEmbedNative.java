// Stand-in for the RK3399 board vendor's JNI class com.xcdz.jni.ProEmbedNative (GPIO access).
// A plain stand-in: no board here, so the pins are kept in memory; nothing throws.
package com.xcdz.jni;

import java.util.concurrent.ConcurrentHashMap;

public class ProEmbedNative {
    private static final ConcurrentHashMap<Integer, Integer> sPins = new ConcurrentHashMap<>();
    private static volatile boolean sInited = false;

    public static void InitNative() {
        sInited = true;
    }

    public static boolean isInited() {
        return sInited;
    }

    /** val 0/2 is low, 1/3 is high (the board's relay convention); the pin keeps 0 or 1. */
    public static void SetGpioValue(int pin, int val) {
        sPins.put(pin, (val & 1));
    }

    /** 0 for low, 1 for high; a pin never set reads low. */
    public static int GetGpioValue(int pin) {
        Integer v = sPins.get(pin);
        return v == null ? 0 : v;
    }
}
