package com.talranex.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Picture decoding for thumbnails and previews.
 */
public class ETImage {

    /**
     * Decodes the picture at path, sampled down by a power of two until it fits maxWidth x
     * maxHeight (a bound of 0 or less does not limit). Returns null when the file is missing or
     * does not decode, or when memory runs out.
     */
    public static Bitmap readBitmap(String path, int maxWidth, int maxHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while ((maxWidth > 0 && options.outWidth / sample > maxWidth)
                    || (maxHeight > 0 && options.outHeight / sample > maxHeight)) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
