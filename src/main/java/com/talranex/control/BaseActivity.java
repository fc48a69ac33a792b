package com.talranex.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.tools.ETVersion;
import com.yanzhenjie.permission.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

/**
 * Base of the app's screens: the find-views / listeners / init steps each screen supplies,
 * runtime permissions with a callback, the media popup, and pushing this screen's picture to the
 * teacher through the background publisher service.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /** Request code of requestPermission. */
    public static final int REQUEST_PERMISSION = 20051;
    /** Request code of the screen-capture consent asked by pushScreen. */
    public static final int REQUEST_PUSH_SCREEN = 20052;

    /** True while the background publisher is pushing the screen. */
    public static boolean isPushing = false;
    /** The background publisher service's intent, made by initBackgroundService. */
    public static Intent intent_bgd_service;
    /** Whether the push carries the microphone (the teacher's choice). */
    public static boolean isRecordAudio = false;
    /** True once the user allowed screen capture; cleared when the teacher stops the push. */
    public static boolean allowRecordScreen = false;
    /** The screen in front, asked to push when the teacher requests it. */
    public static BaseActivity currentActivity;

    /** The consent of the last allowed screen capture, reused while allowRecordScreen holds. */
    private static int sProjectionResultCode;
    private static Intent sProjectionData;

    private Action<List<String>> mPendingGranted;

    public abstract void init();

    public abstract void setListener();

    public abstract void findView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * A reply of an HTTP request made for this screen (url and its result bundle).
     */
    public void onSuccess(String url, Bundle b) {
        Log.i(TAG, "onSuccess " + url);
    }

    /**
     * The camera's parameters have been read.
     */
    public void getParamsDone() {
        Log.i(TAG, "getParamsDone");
    }

    /**
     * True on tablets (large and extra-large screens).
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void showToast(int resId) {
        ToastCompat.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Calls granted with the permissions once all of them are granted: at once when they already
     * are, otherwise after the user allows them in the system dialog. Nothing is called when the
     * user refuses any of them.
     */
    public void requestPermission(Action<List<String>> granted, String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED && !missing.contains(p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            if (granted != null) {
                granted.onAction(Arrays.asList(permissions));
            }
            return;
        }
        mPendingGranted = granted;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        Action<List<String>> granted = mPendingGranted;
        mPendingGranted = null;
        // An interrupted request comes back with empty arrays: that grants nothing.
        boolean all = grantResults.length > 0 && grantResults.length == permissions.length;
        for (int r : grantResults) {
            all &= r == PackageManager.PERMISSION_GRANTED;
        }
        if (all && granted != null) {
            granted.onAction(Arrays.asList(permissions));
        }
    }

    /**
     * A focusable popup around content, closed by a touch outside it.
     */
    public PopupWindow newMediaListPopupWindow(View content) {
        PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    /**
     * Prepares the intent of this build's background publisher service (not started here).
     */
    public void initBackgroundService() {
        if (intent_bgd_service == null) {
            intent_bgd_service = ETVersion.backgroudService(getApplicationContext());
        }
    }

    /**
     * Starts pushing the screen to the teacher. The system asks the user's consent to capture the
     * screen, unless it was given since the last stop.
     */
    public void pushScreen() {
        if (isPushing) {
            return;
        }
        if (allowRecordScreen && sProjectionData != null) {
            startPushService(sProjectionResultCode, sProjectionData);
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            Log.w(TAG, "no screen capture on this device");
            return;
        }
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PUSH_SCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PUSH_SCREEN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                sProjectionResultCode = resultCode;
                sProjectionData = data;
                allowRecordScreen = true;
                startPushService(resultCode, data);
            } else {
                Log.i(TAG, "screen capture refused");
            }
        }
    }

    /**
     * Hands the capture consent and the push settings to the publisher service: extras
     * "resultCode", "resultData", "url", "recordAudio", "bitRate", "fps", "gop", "hwEncode",
     * "swEncodeSpeed", "width", "height", "density".
     */
    private void startPushService(int resultCode, Intent data) {
        initBackgroundService();
        Intent intent = intent_bgd_service;
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("resultData", data);
        intent.putExtra("url", EDUApi.pushURLString());
        intent.putExtra("recordAudio", isRecordAudio);
        intent.putExtra("bitRate", ETGlobal.bitRate);
        intent.putExtra("fps", ETGlobal.fpsRate);
        intent.putExtra("gop", ETGlobal.gopInterval);
        intent.putExtra("hwEncode", ETGlobal.isHWEncode);
        intent.putExtra("swEncodeSpeed", ETGlobal.swEncodeSpeed);
        intent.putExtra("width", ETGlobal.W);
        intent.putExtra("height", ETGlobal.H);
        intent.putExtra("density", ETGlobal.D);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            isPushing = true;
        } catch (Exception e) {
            Log.e(TAG, "push service: " + e);
        }
    }
}
