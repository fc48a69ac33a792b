package et.song.jni.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes JPEG frames into an MJPEG AVI file: the RIFF/AVI header with one video stream, one
 * "00dc" chunk per addImage, and on finishAVI the "idx1" index and the sizes and frame counts
 * the header could not know in advance.
 */
public final class MJPEGGenerator {

    public File aviFile;

    private final RandomAccessFile raf;
    private final int width;
    private final int height;
    private final double framerate;
    private int numFrames;
    private final long moviListPos;
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private int frames = 0;
    private int maxFrameSize = 0;
    private boolean finished = false;

    // positions of the fields that finishAVI fills in
    private static final int RIFF_SIZE_POS = 4;
    private static final int AVIH_MAX_BYTES_POS = 36;
    private static final int AVIH_TOTAL_FRAMES_POS = 48;
    private static final int AVIH_BUFFER_SIZE_POS = 60;
    private static final int STRH_LENGTH_POS = 140;
    private static final int STRH_BUFFER_SIZE_POS = 144;

    public MJPEGGenerator(File aviFile, int width, int height, double framerate, int numFrames) throws Exception {
        this.aviFile = aviFile;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.numFrames = numFrames;
        raf = new RandomAccessFile(aviFile, "rw");
        raf.setLength(0);
        writeHeader();
        moviListPos = raf.getFilePointer();
        fourcc("LIST");
        int32(0); // movi size, known on finishAVI
        fourcc("movi");
    }

    private void writeHeader() throws IOException {
        int usPerFrame = (int) Math.round(1000000.0 / framerate);
        fourcc("RIFF");
        int32(0);
        fourcc("AVI ");

        fourcc("LIST");
        int32(4 + 8 + 56 + 12 + 8 + 56 + 8 + 40);
        fourcc("hdrl");

        fourcc("avih");
        int32(56);
        int32(usPerFrame);
        int32(0); // max bytes per second
        int32(0); // padding granularity
        int32(0x10); // AVIF_HASINDEX
        int32(numFrames);
        int32(0); // initial frames
        int32(1); // streams
        int32(0); // suggested buffer size
        int32(width);
        int32(height);
        int32(0);
        int32(0);
        int32(0);
        int32(0);

        fourcc("LIST");
        int32(4 + 8 + 56 + 8 + 40);
        fourcc("strl");

        fourcc("strh");
        int32(56);
        fourcc("vids");
        fourcc("MJPG");
        int32(0); // flags
        int16(0); // priority
        int16(0); // language
        int32(0); // initial frames
        int32(1000); // scale
        int32((int) Math.round(framerate * 1000)); // rate: frames per scale
        int32(0); // start
        int32(numFrames); // length
        int32(0); // suggested buffer size
        int32(-1); // quality
        int32(0); // sample size
        int16(0);
        int16(0);
        int16(width);
        int16(height);

        fourcc("strf");
        int32(40);
        int32(40);
        int32(width);
        int32(height);
        int16(1); // planes
        int16(24); // bits per pixel
        fourcc("MJPG");
        int32(width * height * 3);
        int32(0);
        int32(0);
        int32(0);
        int32(0);
    }

    /**
     * Appends one JPEG frame.
     */
    public void addImage(byte[] image) throws Exception {
        if (finished) {
            throw new IOException("AVI already finished");
        }
        long chunkPos = raf.getFilePointer();
        fourcc("00dc");
        int32(image.length);
        raf.write(image);
        if ((image.length & 1) == 1) {
            raf.write(0);
        }
        // idx1 offsets count from the "movi" fourcc
        writeIndexEntry((int) (chunkPos - (moviListPos + 8)), image.length);
        frames++;
        maxFrameSize = Math.max(maxFrameSize, image.length);
    }

    private void writeIndexEntry(int offset, int size) {
        byte[] e = new byte[16];
        e[0] = '0';
        e[1] = '0';
        e[2] = 'd';
        e[3] = 'c';
        put32(e, 4, 0x10); // AVIIF_KEYFRAME
        put32(e, 8, offset);
        put32(e, 12, size);
        index.write(e, 0, e.length);
    }

    /**
     * Writes the index, fills in the sizes and frame counts and closes the file.
     */
    public void finishAVI() throws Exception {
        if (finished) {
            return;
        }
        finished = true;
        long moviEnd = raf.getFilePointer();
        fourcc("idx1");
        int32(index.size());
        raf.write(index.toByteArray());
        long end = raf.getFilePointer();

        numFrames = frames;
        double seconds = frames / framerate;
        int bytesPerSecond = seconds > 0 ? (int) ((moviEnd - moviListPos) / seconds) : 0;
        patch(RIFF_SIZE_POS, (int) (end - 8));
        patch(AVIH_MAX_BYTES_POS, bytesPerSecond);
        patch(AVIH_TOTAL_FRAMES_POS, numFrames);
        patch(AVIH_BUFFER_SIZE_POS, maxFrameSize + 8);
        patch(STRH_LENGTH_POS, numFrames);
        patch(STRH_BUFFER_SIZE_POS, maxFrameSize + 8);
        patch((int) moviListPos + 4, (int) (moviEnd - moviListPos - 8));
        raf.close();
    }

    private void patch(long pos, int value) throws IOException {
        raf.seek(pos);
        int32(value);
    }

    private void fourcc(String s) throws IOException {
        raf.write(s.getBytes("US-ASCII"), 0, 4);
    }

    private void int32(int v) throws IOException {
        byte[] b = new byte[4];
        put32(b, 0, v);
        raf.write(b);
    }

    private void int16(int v) throws IOException {
        raf.write(v & 0xFF);
        raf.write((v >> 8) & 0xFF);
    }

    private static void put32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
