package com.calravex.hplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calravex.hplayer.entity.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * File helpers of the player module: folder listings, saving and scaling pictures, and sizes as
 * text.
 */
public class FileManager {

    private static final String TAG = "FileManager";

    /**
     * The entries directly inside dir (no sub-folders' contents), sorted by name. Returns null when
     * dir is not a readable folder.
     */
    public static List<FileInfo> getFilesList(String dir) {
        if (dir == null) {
            return null;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        List<FileInfo> list = new ArrayList<FileInfo>();
        for (File f : files) {
            list.add(new FileInfo(f));
        }
        return list;
    }

    /**
     * Writes the bitmap to path, as PNG when the path ends with ".png" and as JPEG otherwise. The
     * parent folder is created when missing. A null bitmap writes nothing.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        boolean png = path.toLowerCase(Locale.US).endsWith(".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap " + path + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves the bitmap as dir/name.png and returns that path, or null when it could not be
     * written.
     */
    public static String saveBitmap(File dir, Bitmap bitmap, String name) {
        if (dir == null || bitmap == null) {
            return null;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = new File(dir, name + ".png").getAbsolutePath();
        saveBitmap(path, bitmap);
        return new File(path).exists() ? path : null;
    }

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio. A bitmap already that wide
     * is returned as it is.
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width || bitmap.getWidth() <= 0) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes a JPEG frame and scales it to the given width, keeping its aspect ratio. Returns
     * null when the bytes do not decode.
     */
    public static Bitmap scaleImage(byte[] jpeg, float width) {
        if (jpeg == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return null;
        }
        return fitBitmap(bitmap, Math.round(width));
    }

    /**
     * A byte count as text with its unit: "512 B", "1.50 KB", "2.25 MB", "1.00 GB".
     */
    public static String sizeAddUnit(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double value = size / 1024.0;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }
}
