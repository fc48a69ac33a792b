package com.talranex.common.tools;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window size, orientation and full-screen settings of an activity.
 */
public class ETWindow {

    /** FullWindow flag: no title bar (must be set before setContentView). */
    public static final int FLAG_NO_TITLE = 1;
    /** FullWindow flag: hide the status bar. */
    public static final int FLAG_FULLSCREEN = 2;
    /** FullWindow flag: keep the screen on while the activity is shown. */
    public static final int FLAG_KEEP_SCREEN_ON = 4;

    /**
     * Holds the activity in the given orientation (an ActivityInfo.SCREEN_ORIENTATION_* value).
     */
    public static void rotationWindow(Activity activity, int orientation) {
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public static int GetWindowWidth(Activity activity) {
        return metrics(activity).widthPixels;
    }

    public static int GetWindowHeight(Activity activity) {
        return metrics(activity).heightPixels;
    }

    /**
     * Applies the FLAG_* bits given in flags, e.g. 6 = full screen and screen kept on.
     */
    public static void FullWindow(Activity activity, int flags) {
        Window window = activity.getWindow();
        if ((flags & FLAG_NO_TITLE) != 0) {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if ((flags & FLAG_FULLSCREEN) != 0) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if ((flags & FLAG_KEEP_SCREEN_ON) != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    static DisplayMetrics metrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
