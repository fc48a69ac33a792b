package com.talranex.common.tools;

import android.content.Context;
import android.os.Build;

import com.calravex.hplayer.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception, with the device and app version, to a file in the app's
 * "crash" folder, then hands it on to the handler that was installed before (which ends the
 * process as usual).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler for all threads. Calling it again keeps the first previous handler.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File file = saveCrashInfo(thread, ex);
            Log.e(TAG, "crash saved to " + file);
        } catch (Exception e) {
            Log.e(TAG, "could not save crash: " + e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Writes the report and returns its file: crash/crash-<time>.txt under the app's external
     * files folder, or its internal one when there is no external storage.
     */
    File saveCrashInfo(Thread thread, Throwable ex) throws Exception {
        File base = mContext.getExternalFilesDir(null);
        if (base == null) {
            base = mContext.getFilesDir();
        }
        File dir = new File(base, "crash");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, "crash-" + time + ".txt");

        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String version;
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "?";
        }

        FileWriter writer = new FileWriter(file);
        try {
            writer.write("time: " + time + "\n");
            writer.write("app: " + mContext.getPackageName() + " " + version + "\n");
            writer.write("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (SDK " + Build.VERSION.SDK_INT + ")\n");
            writer.write("thread: " + thread.getName() + "\n\n");
            writer.write(trace.toString());
        } finally {
            writer.close();
        }
        return file;
    }
}
