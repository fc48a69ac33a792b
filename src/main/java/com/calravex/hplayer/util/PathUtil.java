package com.calravex.hplayer.util;

import android.os.Environment;

import java.io.File;

/**
 * The application's folder name on storage, set once at start, and the folders the player scans
 * for media when no folder is given.
 */
public class PathUtil {

    private static String sAppName = "";

    /**
     * A null name is kept as an empty name, which puts the app folder at the storage root.
     */
    public static void setAppName(String appName) {
        sAppName = appName == null ? "" : appName;
    }

    public static String getAppName() {
        return sAppName;
    }

    /**
     * [0] is the application's own folder on external storage, [1] the camera folder (DCIM).
     */
    public static String[] getMediaDirectorie() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String appDir = sAppName.isEmpty() ? root : root + File.separator + sAppName;
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        return new String[]{appDir, dcim};
    }
}
