/*
 * Drives screen capture through ScreenRecordService in two steps. startRecordScreen and
 * snapshotScreen ask the system for capture consent, using request codes 1001 and 1000. The
 * matching start method then passes several extras to the service: the consent's resultCode and
 * Intent, the screen size and density from ETGlobal, a record type, and a fresh output path. Every
 * method reaches the activity through a weak reference, so the activity must still be alive when
 * the method is called.
 */
package com.talranex.common.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.service.ScreenRecordService;

import java.io.File;
import java.lang.ref.WeakReference;

public class RecordScreenHelper {
    public static final int REQUEST_MEDIA_PROJECTION_RECORD_SCREEN = 1001;
    public static final int REQUEST_MEDIA_PROJECTION_SNAPSHOT_SCREEN = 1000;
    public static final int REQUEST_MEDIA_PROJECTION = 1;
    private WeakReference<Activity> mActivity;

    public RecordScreenHelper(Activity activity) {
        this.mActivity = new WeakReference<>(activity);
    }

    public String startRecordScreenService(int resultCode, Intent data) {
        String videoName = ETGlobal.newVideoFileName();
        Intent service = new Intent(mActivity.get(), ScreenRecordService.class);
        service.putExtra("resultCode", resultCode);
        service.putExtra("resultData", data);
        service.putExtra("recordType", ScreenRecordService.Companion.getRecordTypeVideo());
        service.putExtra("mScreenWidth", ETGlobal.W);
        service.putExtra("mScreenHeight", ETGlobal.H);
        // The density is truncated to an int, so 2.75 becomes 2.
        service.putExtra("mScreenDensity", (int) ETGlobal.D);
        // The path is returned so the caller knows where the recording will be written.
        String videoPath = ETGlobal.userVideoPath() + File.separator + videoName;
        service.putExtra("filePath", videoPath);
        mActivity.get().startService(service);
        return videoPath;
    }

    public void startRecordScreen() {
        //录屏开关
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mActivity.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        mActivity.get().startActivityForResult(intent, REQUEST_MEDIA_PROJECTION_RECORD_SCREEN);
    }

    /**
     * The intent names only the service class, so this stops the service whether it was started
     * for a recording or a snapshot.
     */
    public void stopRecordScreen() {
        Intent service = new Intent(mActivity.get(), ScreenRecordService.class);
        mActivity.get().stopService(service);
    }

    public void snapshotScreen() {
        //截屏开关
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mActivity.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        mActivity.get().startActivityForResult(intent, REQUEST_MEDIA_PROJECTION_SNAPSHOT_SCREEN);
    }

    public void startSnapshotService(int resultCode, Intent data) {
        String imagePath = ETGlobal.userImagePath();
        // Without an image directory nothing is started, and the consent result goes unused.
        if (imagePath == null) {
            return;
        }
        String imageName = ETGlobal.newImageFileName();
        Intent service = new Intent(mActivity.get(), ScreenRecordService.class);
        service.putExtra("resultCode", resultCode);
        service.putExtra("recordType", ScreenRecordService.Companion.getRecordTypeImage());
        service.putExtra("resultData", data);
        service.putExtra("mScreenWidth", ETGlobal.W);
        service.putExtra("mScreenHeight", ETGlobal.H);
        service.putExtra("mScreenDensity", (int) ETGlobal.D);
        service.putExtra("filePath", imagePath + File.separator + imageName);
        // From Android 10 on, the service is started as a foreground service, so the service
        // itself must call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //适配android 10.0+，开启前台服务
            Log.i("PUSH_SCREEN", "start service above Q");
            mActivity.get().startForegroundService(service);
        } else {
            Log.i("PUSH_SCREEN", "start service below Q");
            mActivity.get().startService(service);
        }
    }
}
