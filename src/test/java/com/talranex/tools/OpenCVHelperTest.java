/*
 * Tests OpenCVHelper.merge and OpenCV's bitmap conversion under Robolectric. The @BeforeClass
 * loads OpenCV before any test. The merge test builds two synthetic NV12 frames, each with a fine
 * checkerboard in one half and flat grey in the other. The first frame, converted to RGB, goes to
 * merge by native address and the second goes in as raw bytes. The returned address is wrapped as
 * a Mat and compared pixel by pixel with the RGB form of whichever input is sharp at that column.
 */
package com.talranex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.osgi.OpenCVNativeLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Depth fusion's focus stack: each pixel comes from the frame that is sharp there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the helper needs no app start
public class OpenCVHelperTest {
    private static final int W = 96;
    private static final int H = 48;

    @BeforeClass
    public static void loadOpenCV() {
        // Loads OpenCV's native code, which the Mat, cvtColor and Utils calls in every test need;
        // it runs once before any test creates a Mat.
        new OpenCVNativeLoader().init();
    }

    /** NV12 frame: a fine checkerboard (in focus) in one half, flat grey (out of focus) in the other. */
    private static byte[] frame(boolean leftSharp) {
        // NV12 holds W*H luma bytes followed by a half-size interleaved chroma plane, so 96*48*3/2
        // = 6912 bytes.
        byte[] nv12 = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean sharp = (x < W / 2) == leftSharp;
                // Checker cells are 2x2 pixels: an even x/2+y/2 gives 40 and an odd one gives 220,
                // so (0,0) is 40 and (2,0) is 220; the flat half is a constant 130.
                nv12[y * W + x] = (byte) (sharp ? (((x / 2 + y / 2) % 2 == 0) ? 40 : 220) : 130);
            }
        }
        // Chroma of 128 carries no colour, so the converted frame holds grey levels only.
        for (int i = W * H; i < nv12.length; i++) {
            nv12[i] = (byte) 128;
        }
        return nv12;
    }

    private static Mat rgb(byte[] nv12) {
        // The NV12 buffer is laid out as one 8-bit channel of H*3/2 rows, the shape
        // COLOR_YUV2RGB_NV12 reads; the result is a 3-channel Mat of H rows.
        Mat yuv = new Mat(H * 3 / 2, W, CvType.CV_8UC1);
        yuv.put(0, 0, nv12);
        Mat rgb = new Mat();
        Imgproc.cvtColor(yuv, rgb, Imgproc.COLOR_YUV2RGB_NV12);
        yuv.release();
        return rgb;
    }

    private static Bitmap bitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    @Test
    public void mergeKeepsTheSharpHalfOfEachFrame() {
        byte[] leftSharp = frame(true);
        byte[] rightSharp = frame(false);
        Mat stack = rgb(leftSharp);
        Bitmap expectedLeft = bitmap(stack);
        Mat second = rgb(rightSharp);
        Bitmap expectedRight = bitmap(second);
        second.release();

        // The first frame goes in as an existing Mat by native address and the second as raw NV12
        // bytes. The returned long is wrapped as a Mat that this test releases, and stack is
        // released before that result is read.
        long address = new OpenCVHelper().merge(W, H, stack.getNativeObjAddr(), rightSharp);
        stack.release();
        Mat merged = new Mat(address);
        assertEquals(CvType.CV_8UC3, merged.type());
        Bitmap result = bitmap(merged);
        merged.release();

        int checked = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // |x - 48| < 8 skips columns 41 to 55, which is 15 of the 96 columns.
                if (Math.abs(x - W / 2) < 8) {
                    continue; // the focus window straddles both halves near the seam
                }
                Bitmap expected = x < W / 2 ? expectedLeft : expectedRight;
                assertEquals("pixel " + x + "," + y, expected.getPixel(x, y), result.getPixel(x, y));
                checked++;
            }
        }
        // With 81 columns kept over 48 rows, checked is 3888, well over the 2304 required, so the
        // skip cannot hide most of the image.
        assertTrue(checked > W * H / 2);
        // The two halves really differ from the flat grey of the blurred frames.
        assertTrue(result.getPixel(2, 2) != result.getPixel(4, 2) || result.getPixel(W - 3, 2) != result.getPixel(W - 5, 2));
    }

    @Test
    public void bitmapToMatGivesRgba() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0xFF102030);
        bitmap.setPixel(1, 0, 0x80405060);
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        assertEquals(CvType.CV_8UC4, mat.type());
        byte[] rgba = new byte[8];
        mat.get(0, 0, rgba);
        assertEquals(0x10, rgba[0]);
        assertEquals(0x20, rgba[1]);
        assertEquals(0x30, rgba[2]);
        // The cast is needed because Java bytes are signed: 0xFF reads back as -1, while the
        // unsuffixed literals above fit below 0x80.
        assertEquals((byte) 0xFF, rgba[3]);
        assertEquals((byte) 0x80, rgba[7]);
        mat.release();
    }
}
