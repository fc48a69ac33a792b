/*
 * Stand-in for the Wi-Fi microscope camera device: the picture its sensor would deliver. A
 * generated test picture (colour bars, a grey ramp, a round "specimen" and a red corner marker
 * that shows mirror and rotation) of the camera's current resolution, as JPEG (javax.imageio) or
 * as raw NV12 (w*h bytes of Y, then w*h/2 bytes of interleaved U,V).
 */
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class TestPicture {
    private static final Color[] BARS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
            Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};

    /** Encoded pictures by size and orientation; the last few are kept. */
    private static final Map<String, byte[]> CACHE = new LinkedHashMap<String, byte[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 6;
        }
    };

    private TestPicture() {
    }

    /**
     * The picture at w x h. orientation bit 1 mirrors it left-right, bit 0 turns it by 180
     * degrees (so 3 is an upside-down flip).
     */
    public static BufferedImage draw(int w, int h, int orientation) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if ((orientation & 1) != 0) {
            g.translate(w, h);
            g.scale(-1, -1);
        }
        if ((orientation & 2) != 0) {
            g.translate(w, 0);
            g.scale(-1, 1);
        }
        int barsHeight = h * 2 / 3;
        for (int i = 0; i < BARS.length; i++) {
            g.setColor(BARS[i]);
            g.fillRect(i * w / BARS.length, 0, (i + 1) * w / BARS.length - i * w / BARS.length, barsHeight);
        }
        for (int x = 0; x < w; x += 4) {
            int level = x * 255 / Math.max(1, w - 1);
            g.setColor(new Color(level, level, level));
            g.fillRect(x, barsHeight, 4, h - barsHeight);
        }
        int d = Math.min(w, h) / 3;
        g.setColor(new Color(40, 120, 60));
        g.fillOval(w / 2 - d / 2, h / 2 - d / 2, d, d);
        g.setColor(Color.RED);
        g.fillRect(0, 0, Math.max(2, w / 10), Math.max(2, h / 10));
        g.dispose();
        return image;
    }

    public static synchronized byte[] jpeg(int w, int h, int orientation) {
        String key = "jpeg " + w + "x" + h + " " + orientation;
        byte[] data = CACHE.get(key);
        if (data == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(draw(w, h, orientation), "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data = out.toByteArray();
            CACHE.put(key, data);
        }
        return data;
    }

    public static synchronized byte[] nv12(int w, int h, int orientation) {
        String key = "nv12 " + w + "x" + h + " " + orientation;
        byte[] data = CACHE.get(key);
        if (data == null) {
            BufferedImage image = draw(w, h, orientation);
            int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
            data = new byte[w * h * 3 / 2];
            for (int i = 0; i < w * h; i++) {
                int r = (rgb[i] >> 16) & 0xFF, gr = (rgb[i] >> 8) & 0xFF, b = rgb[i] & 0xFF;
                data[i] = (byte) ((66 * r + 129 * gr + 25 * b + 128 >> 8) + 16);
            }
            int uv = w * h;
            for (int y = 0; y < h; y += 2) {
                for (int x = 0; x < w; x += 2) {
                    int p = rgb[y * w + x];
                    int r = (p >> 16) & 0xFF, gr = (p >> 8) & 0xFF, b = p & 0xFF;
                    data[uv++] = (byte) ((-38 * r - 74 * gr + 112 * b + 128 >> 8) + 128);
                    data[uv++] = (byte) ((112 * r - 94 * gr - 18 * b + 128 >> 8) + 128);
                }
            }
            CACHE.put(key, data);
        }
        return data;
    }
}
