package com.talranex.common.tools;

import android.os.Build;

import java.util.Locale;

/**
 * Tells which vendor system the phone runs, for vendor-specific Wi-Fi handling.
 */
public class Rom {

    /**
     * True on phones made or branded by OPPO (ColorOS).
     */
    public static boolean isOppo() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
        return manufacturer.contains("oppo") || brand.contains("oppo");
    }
}
