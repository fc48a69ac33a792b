/*
 * Writes a three-frame 64x48 AVI at 15 frames per second from solid-colour JPEGs made with
 * ImageIO. It reads the file back with OpenCV's built-in MJPEG reader to check frame count, rate
 * and frame size. It then checks three little-endian header fields in the raw bytes.
 */
package et.song.jni.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

// OpenCV's native library binds to one class loader per JVM: read the file in Robolectric's, as the app's tests do
@RunWith(RobolectricTestRunner.class)
public class MJPEGGeneratorTest {

    @Test
    public void writesAnAviThatAVideoReaderPlays() throws Exception {
        File avi = File.createTempFile("record", ".avi");
        MJPEGGenerator generator = new MJPEGGenerator(avi, 64, 48, 15, 0x113);
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (Color c : colors) {
            generator.addImage(jpeg(c));
        }
        // The file is read back only after finishAVI, and the counts asserted below are the values
        // present in the finished file.
        generator.finishAVI();

        // OpenCV's own MJPEG AVI reader
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        // CAP_OPENCV_MJPEG selects OpenCV's own MJPEG AVI parser instead of leaving the choice of
        // backend to OpenCV.
        VideoCapture capture = new VideoCapture(avi.getPath(), Videoio.CAP_OPENCV_MJPEG);
        assertTrue(capture.isOpened());
        assertEquals(3, (int) capture.get(Videoio.CAP_PROP_FRAME_COUNT));
        assertEquals(15.0, capture.get(Videoio.CAP_PROP_FPS), 0.01);
        Mat frame = new Mat();
        int frames = 0;
        // read returns false once no frame is left, so frames counts every frame that decoded.
        while (capture.read(frame)) {
            assertEquals(64, frame.cols());
            assertEquals(48, frame.rows());
            frames++;
        }
        capture.release();
        assertEquals(3, frames);

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 counts every byte after the 4-byte tag and the size field
        // itself, so it is the file length minus 8.
        assertEquals(avi.length() - 8, b.getInt(4));
        assertEquals(3, b.getInt(48)); // avih total frames
        assertEquals(3, b.getInt(140)); // strh length
    }

    /**
     * Each frame is a solid-colour JPEG of exactly the 64x48 size the generator was given.
     */
    private static byte[] jpeg(Color color) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
