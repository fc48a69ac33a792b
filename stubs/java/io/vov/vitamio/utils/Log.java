// Stand-in for Vitamio's io.vov.vitamio.utils.Log, which is not served: logs String.format(msg,
// args) under the tag "Vitamio"; a msg without format specifiers is logged with the args after it.
package io.vov.vitamio.utils;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class Log {
    public static final String TAG = "Vitamio";

    public static void i(String msg, Object... args) {
        android.util.Log.i(TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        android.util.Log.e(TAG, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        if (msg == null || msg.indexOf('%') < 0) {
            // a tag-and-message call: both parts are kept
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg + " " + Arrays.toString(args);
        }
    }
}
