package com.talranex.tools;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.lang.reflect.Field;

/**
 * The running focus stack of depth fusion. Each merge keeps, pixel by pixel, whichever of the
 * stack and the new frame is sharper there, so a sweep through the focus builds one picture that is
 * sharp everywhere. Sharpness is the local Laplacian magnitude of the grey picture, averaged over a
 * small window so that flat parts of a sharp region still count as sharp.
 */
public class OpenCVHelper {
    /** Side of the window the Laplacian magnitude is averaged over (pixels). */
    private static final int FOCUS_WINDOW = 9;

    private static Field sNativeObjField;

    /**
     * Merges an NV12 frame of w x h into the stack.
     *
     * @param rgbMatAddr native address of the current stack, an RGB CV_8UC3 Mat the caller keeps
     *                   and releases
     * @param nv12       the new frame, w * h luma bytes followed by w * h / 2 interleaved UV bytes
     * @return the native address of a new RGB CV_8UC3 Mat holding the merged stack; the caller wraps
     * it with new Mat(address) and releases it
     */
    public long merge(int w, int h, long rgbMatAddr, byte[] nv12) {
        Mat yuv = new Mat(h * 3 / 2, w, CvType.CV_8UC1);
        yuv.put(0, 0, nv12, 0, w * h * 3 / 2);
        Mat frame = new Mat();
        Imgproc.cvtColor(yuv, frame, Imgproc.COLOR_YUV2RGB_NV12);
        yuv.release();

        // The stack belongs to the caller: it is read through a borrowed wrapper only.
        Mat stack = new Mat(rgbMatAddr);
        try {
            Mat result;
            if (stack.rows() != frame.rows() || stack.cols() != frame.cols() || stack.type() != frame.type()) {
                // A stack of another size or kind cannot take this frame: the frame starts a new one.
                result = frame;
            } else {
                Mat stackFocus = focusMeasure(stack);
                Mat frameFocus = focusMeasure(frame);
                Mat sharper = new Mat();
                Core.compare(frameFocus, stackFocus, sharper, Core.CMP_GT);
                result = stack.clone();
                frame.copyTo(result, sharper);
                stackFocus.release();
                frameFocus.release();
                sharper.release();
                frame.release();
            }
            return detach(result);
        } finally {
            detach(stack);
        }
    }

    /** Local sharpness: |Laplacian| of the grey picture, box-averaged, as CV_32F. */
    private static Mat focusMeasure(Mat rgb) {
        Mat grey = new Mat();
        Imgproc.cvtColor(rgb, grey, Imgproc.COLOR_RGB2GRAY);
        Mat laplacian = new Mat();
        Imgproc.Laplacian(grey, laplacian, CvType.CV_32F, 3);
        grey.release();
        Core.absdiff(laplacian, Scalar.all(0), laplacian);
        Imgproc.blur(laplacian, laplacian, new Size(FOCUS_WINDOW, FOCUS_WINDOW));
        return laplacian;
    }

    /**
     * Returns the wrapper's native address and unties it from the wrapper, so that the wrapper's
     * finalizer does not delete a native Mat owned elsewhere (the caller's stack, or the result
     * the caller wraps and releases).
     */
    private static long detach(Mat mat) {
        long address = mat.nativeObj;
        try {
            if (sNativeObjField == null) {
                Field field = Mat.class.getField("nativeObj");
                field.setAccessible(true);
                sNativeObjField = field;
            }
            sNativeObjField.setLong(mat, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot hand over the native Mat", e);
        }
        return address;
    }
}
