/*
 * Tests NativeImageLoader on its own: convertNV12ToARGB on a hand-built 4x2 frame and on a frame
 * too short for its size, and the JPEG path on a 40x24 image encoded with ImageIO.
 */
package com.talranex.common.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

// the unit alone, without the app's start-up (KoPaApplication)
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeImageLoaderTest {

    /**
     * An NV12 frame holds w*h luma bytes, then one U,V pair for each 2x2 block: 8 + 4 = 12 bytes
     * for 4x2.
     */
    @Test
    public void convertsAnNV12FrameIntoTheBitmap() {
        // 4x2, two 2x2 blocks (BT.601 video range): grey chroma with Y 235 over Y 16, and pure red
        byte[] nv12 = {
                (byte) 235, (byte) 235, 81, 81,
                16, 16, 81, 81,
                (byte) 128, (byte) 128, 90, (byte) 240};
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        NativeImageLoader.convertNV12ToARGB(nv12, bitmap, 4, 2);
        // Block one has U=V=128 (no colour), so Y 235 in the top row gives white and Y 16 in the
        // bottom row black.
        assertColor(255, 255, 255, bitmap.getPixel(0, 0));
        assertColor(255, 255, 255, bitmap.getPixel(1, 0));
        assertColor(0, 0, 0, bitmap.getPixel(0, 1));
        // Block two has Y 81, U 90, V 240 in all four pixels, the BT.601 values for pure red.
        assertColor(255, 0, 0, bitmap.getPixel(2, 0));
        assertColor(255, 0, 0, bitmap.getPixel(3, 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aShortFrameIsRefused() {
        // A 4x4 frame needs 16 + 8 = 24 bytes, so 10 must be refused.
        NativeImageLoader.convertNV12ToARGB(new byte[10], Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 4, 4);
    }

    @Test
    public void readsTheJpegSizeAndDecodesIt() throws Exception {
        // A new TYPE_INT_RGB image is all black; only its size matters here.
        BufferedImage image = new BufferedImage(40, 24, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] data = jpeg.toByteArray();
        NativeImageLoader loader = new NativeImageLoader();
        loader.initSize();
        // The result holds a status of 0 followed by the width and height read from the JPEG.
        assertArrayEquals(new int[]{0, 40, 24}, loader.loadJPEGImageData(data, data.length, null, 8));
        // Four bytes that are not a JPEG give -1 as the first element.
        assertEquals(-1, loader.loadJPEGImageData(new byte[]{1, 2, 3, 4}, 4, null, 0)[0]);
        loader.destoryMem();
    }

    private static void assertColor(int r, int g, int b, int pixel) {
        // Alpha must be exactly opaque; each colour channel may differ by 2 for rounding in the
        // conversion.
        assertEquals("alpha", 255, Color.alpha(pixel));
        assertEquals("red", r, Color.red(pixel), 2);
        assertEquals("green", g, Color.green(pixel), 2);
        assertEquals("blue", b, Color.blue(pixel), 2);
    }
}
