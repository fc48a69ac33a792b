/*
 * Stand-in for the Wi-Fi microscope camera device (not its firmware): the register file behind
 * the camera's command "mailbox". The app writes a command code into the Iris control (HTTP
 * camera) or the Iris key of iris_cgi (IP camera); a read code makes the camera put the answer
 * into Pan and Tilt, a write code makes it take the next Pan/Tilt value as the new setting.
 * Codes: write 4 white balance (Pan red, Tilt blue), 8 exposure, 9 microscope type, 10 light
 * source, 15 enhanced frame; read = write + 0x8000, minimum + 0x9000, maximum + 0xA000.
 * 0xB401..0xB405 write HDMI resolution, work mode, UVC gain, slice mode; 0xB1xx/0xB2xx/0xB3xx
 * read current/minimum/maximum. 16..23 read the serial, two ASCII characters in Pan and two in
 * Tilt. 0xC100 + n read the default of control n (brightness, contrast, hue, saturation,
 * sharpness, gamma, gain, power line, zoom, roll, auto exposure, auto white balance, red, blue).
 */
package standin.camera;

import java.util.HashMap;
import java.util.Map;

public class CameraRegisters {
    public static final int WHITE_BALANCE = 4;
    public static final int EXPOSURE = 8;
    public static final int MICROSCOPE_TYPE = 9;
    public static final int LIGHT_SOURCE = 10;
    public static final int FRAME = 15;
    public static final int HDMI_RESOLUTION = 0xB401;
    public static final int WORK_MODE = 0xB402;
    public static final int UVC_GAIN = 0xB403;
    public static final int SLICE_MODE = 0xB405;
    public static final int DEFAULTS = 0xC100;

    /** One setting: value (white balance: red) and value2 (white balance: blue) in [min, max]. */
    private static final class Register {
        int value;
        int value2;
        final int min;
        final int max;

        Register(int value, int value2, int min, int max) {
            this.value = value;
            this.value2 = value2;
            this.min = min;
            this.max = max;
        }
    }

    private final Map<Integer, Register> registers = new HashMap<>();
    private final Map<Integer, Integer> defaults = new HashMap<>();
    private String serial;

    public CameraRegisters(String serial) {
        this.serial = serial;
        registers.put(WHITE_BALANCE, new Register(128, 128, 0, 255));
        registers.put(EXPOSURE, new Register(100, 0, 1, 1000));
        registers.put(MICROSCOPE_TYPE, new Register(1, 0, 0, 2));
        registers.put(LIGHT_SOURCE, new Register(2, 0, 0, 5));
        registers.put(FRAME, new Register(0, 0, 0, 1));
        registers.put(HDMI_RESOLUTION, new Register(0, 0, 0, 3));
        registers.put(WORK_MODE, new Register(1, 0, 0, 13));
        registers.put(UVC_GAIN, new Register(1, 0, 0, 64));
        registers.put(SLICE_MODE, new Register(1, 0, 0, 13));
    }

    public synchronized String serial() {
        return serial;
    }

    public synchronized void setSerial(String serial) {
        this.serial = serial;
    }

    /** Sets the answer of read code DEFAULTS + n. */
    public synchronized void setDefault(int readCode, int value) {
        defaults.put(readCode, value);
    }

    public synchronized boolean isWriteCode(int code) {
        return registers.containsKey(code);
    }

    /** The write code of the register a read code belongs to, and which part it reads (0 current, 1 min, 2 max). */
    private static int[] registerOf(int code) {
        if (code >= 0x8000 && code < 0xB000) {
            return new int[]{code & 0x0FFF, ((code & 0xF000) - 0x8000) >> 12};
        }
        int high = code & 0xFF00;
        if (high == 0xB100 || high == 0xB200 || high == 0xB300) {
            return new int[]{0xB400 | (code & 0xFF), (high - 0xB100) >> 8};
        }
        return null;
    }

    /** The {Pan, Tilt} answer to a read code, or null when the code reads nothing. */
    public synchronized int[] read(int code) {
        if (code >= 16 && code <= 23) {
            int at = (code - 16) * 4;
            return new int[]{charPair(at), charPair(at + 2)};
        }
        if (code >= DEFAULTS && code <= DEFAULTS + 0xFF) {
            Integer value = defaults.get(code);
            return value == null ? null : new int[]{value, 0};
        }
        int[] which = registerOf(code);
        Register r = which == null ? null : registers.get(which[0]);
        if (r == null) {
            return null;
        }
        if (which[1] == 1) {
            return new int[]{r.min, r.min};
        }
        if (which[1] == 2) {
            return new int[]{r.max, r.max};
        }
        return new int[]{r.value, r.value2};
    }

    private int charPair(int at) {
        int high = at < serial.length() ? serial.charAt(at) & 0xFF : 0;
        int low = at + 1 < serial.length() ? serial.charAt(at + 1) & 0xFF : 0;
        return high * 256 + low;
    }

    /** Applies a write code: Pan (if given) to the value, Tilt (if given) to the second value, clamped. */
    public synchronized void write(int code, Integer pan, Integer tilt) {
        Register r = registers.get(code);
        if (r == null) {
            return;
        }
        if (pan != null) {
            r.value = Math.max(r.min, Math.min(r.max, pan));
        }
        if (tilt != null) {
            r.value2 = Math.max(r.min, Math.min(r.max, tilt));
        }
    }

    /** The current value of a register (by its write code). */
    public synchronized int get(int code) {
        return registers.get(code).value;
    }

    /** The second value of a register (white balance blue). */
    public synchronized int get2(int code) {
        return registers.get(code).value2;
    }

    public synchronized void set(int code, int value) {
        write(code, value, null);
    }
}
