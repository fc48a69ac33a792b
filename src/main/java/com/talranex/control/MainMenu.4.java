package com.talranex.control;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cylavik.smartpublisher.SmartEchoCancelActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.GpsUtil;
import com.talranex.common.tools.Rom;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.QRCodeResult;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;
import com.yanzhenjie.permission.Action;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import me.drakeet.support.toast.ToastCompat;
import org.greenrobot.eventbus.EventBus;

public class MainMenu extends NetWorkActivity
        implements UserListDialog.UserClick {

    /**
     * These statics are shared across all MainMenu instances and outlive any one activity.
     */
    public static Activity giveClassActivity;
    public static boolean isGivingClass;
    public static boolean mIsHandsUp;
    public static boolean shouldGoToLive;

    private PopupWindow popupWindow = null;
    private MJApi mjApi = null;
    private SmartEchoCancelActivity mEchoHelper;
    private QRCodeResult mQRCodeResult;
    private Handler mHandler = null;
    private Lock liveViewLock = new ReentrantLock();

    private boolean isPause = false;
    private Timer heartBeatTimer = null;
    private boolean isLockVideoParameter = false;
    private boolean isLockHandsUp = false;
    private boolean shouldGoToLiveViewAfterConnectWIFI = false;


    private void goToLiveView(boolean shouldVibrate) {

        Log.d("TAG_COLOROS11", android.util.Log.getStackTraceString(new Exception()));
        // Every return path in goToLiveView must unlock liveViewLock, and each early return below
        // does so first. The lock keeps two callers from both passing the current-activity check
        // and starting UcamActivity twice. Because it is reentrant, a nested call on the same
        // thread does not block.
        liveViewLock.lock();

        // Cleared on every entry, even when the jump is refused below.
        shouldGoToLiveViewAfterConnectWIFI = false;
        //control if jump twice
        if(KoPaApplication.getAppContext().getCurActivity() instanceof  UcamActivity){
            liveViewLock.unlock();
            return;
        }

        if (ETGlobal.sIsBeta) {
            // In beta builds, the first call stores the open time and later calls compare the
            // elapsed seconds. For example, first = 1,000,000 ms and now = 4,600,000 ms give 3600
            // s. The jump is blocked only if that exceeds mBetaTimeout, so a timeout of exactly
            // 3600 still passes.
            long first = mSave.getLong(ETVersion.firstOpenDateKey(this), 0);
            Log.i("timestamp", "first " + first + " now:" + System.currentTimeMillis() + " timeout " + ETGlobal.mBetaTimeout);
            // 0 is the default for a missing key, so the first launch is never blocked.
            if (first == 0) {
                mSave.edit().putLong(ETVersion.firstOpenDateKey(this), System.currentTimeMillis()).apply();
            } else {
                if ((System.currentTimeMillis() - first) / 1000 > ETGlobal.mBetaTimeout) {
                    MAlertDialog.makeText(this, "版本已过期", "ok");
                    liveViewLock.unlock();
                    return;
                }
            }

        }

        // No live view is opened while a class is being given.
        if (giveClassActivity != null && isGivingClass) {

            liveViewLock.unlock();
            return;
        }
        // Without a connection, nothing is started. The toast appears only when there is no
        // multi-live QR result. AO builds and Android Q or later skip this check.
        if (!ETGlobal.mIsConnected && !ETVersion.isAO() && !ETGlobal.isAboveAndroidQ()) {
            if (mQRCodeResult == null || !mQRCodeResult.isMultiLive()) {
                ToastCompat.makeText(this, R.string.toast_network_no, Toast.LENGTH_LONG).show();

            }
        } else {
            Log.i("MainMenu1", "in goToLiveView server ip " + MJApi.mServerIP);

            // EDU builds other than AO need a server IP. A null or empty IP shows a dialog whose
            // button does nothing, and the jump is abandoned.
            if (ETVersion.isEDU() && !ETVersion.isAO() &&
                    (MJApi.mServerIP == null
                            || MJApi.mServerIP.isEmpty()
                    )) {
                MAlertDialog.makeText(this, getString(R.string.str_not_connect_to_server_make_sure_open_server), "ok"
                        , new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                liveViewLock.unlock();
                return;
            }

            Intent intent = new Intent(this, UcamActivity.class);
            boolean bok = false;
            intent.putExtra("SHOULD_VIBRATE", shouldVibrate);
            // The camera type is chosen in this order: the selected camera on Lab builds, then the
            // fixed type for multi-live QR codes, then the QR code's camType through
            // valueOfQrCode.
            if(CameraSearcher.INSTANCE.getSelectedCamera() != null && ETVersion.isLab() ) {
                Log.i("CameraSearcher","CameraSearcher.INSTANCE.getSelectedCamera():"+CameraSearcher.INSTANCE.getSelectedCamera());
                intent.putExtra("CAMERA_TYPE", CameraSearcher.INSTANCE.getSelectedCamera().getCameraType());
            }else if(mQRCodeResult.isMultiLive()){
                intent.putExtra("CAMERA_TYPE", CameraType.IPC_IMX412_12mp_std);
            }else {
                Log.i("CameraSearcher","mQRCodeResult.camType:"+mQRCodeResult.getCamType());
                intent.putExtra("CAMERA_TYPE", CameraType.Companion.valueOfQrCode(mQRCodeResult.getCamType()));
            }
            // Debug mode always counts as ready and supplies only the full URL.
            if(ETGlobal.isDebugModeOn) {
                intent.putExtra("RTSP_FULL_URL",ETGlobal.debugModeFullUrl);
                bok = true;
            }else if (ETVersion.isEDU()) {
                Log.i("TAG_COLOROS11", "mjApi:" + mjApi + " " + this);

                // In EDU builds, the jump is ready only with an mjApi and a non-empty RTSP IP. The
                // server IP and the lock and hands-up flags are passed either way.
                if (mjApi != null && MJApi.mRTSPIP != null && MJApi.mRTSPIP.length() > 0) {
                    Log.i("TAG_COLOROS11", "mjApi.mRTSPIP:" + MJApi.mRTSPIP);
                    bok = true;
                }

                if (mjApi != null) {
                    intent.putExtra("RTSPIP", MJApi.mRTSPIP);
                }
                intent.putExtra("SERVER_IP", MJApi.mServerIP);
                Log.i("onEventMainThread", "on click  " + isLockHandsUp);
                intent.putExtra("LOCK_VIDEO_PARAM", isLockVideoParameter);
                intent.putExtra("LOCK_HANDS_UP", isLockHandsUp);

                intent.putExtra("HANDS_UP_STATE", mIsHandsUp);

            } else {
                if (!TextUtils.isEmpty(mQRCodeResult.isLite)) {
                    intent.putExtra("live.type", mQRCodeResult.isLite);
                }
                // A null or empty curl, or the text "null", means no full URL. The RTSP IP then
                // comes from the selected camera first, else from the QR code's camIP.
                if (mQRCodeResult.curl == null || TextUtils.isEmpty(mQRCodeResult.curl) || mQRCodeResult.curl.contentEquals("null")) {
                    if (CameraSearcher.INSTANCE.getSelectedCamera() != null) {
                        // Copies the selected camera's main-stream preference into the global
                        // before starting.
                        ETGlobal.isImageQualityPriority = CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getPreferMain();

                        intent.putExtra("RTSPIP", CameraSearcher.INSTANCE.getSelectedCamera().getCameraIP());
                    } else if (mQRCodeResult != null && mQRCodeResult.getCamIP() != null && !mQRCodeResult.getCamIP().isEmpty()) {
                        intent.putExtra("RTSPIP", mQRCodeResult.getCamIP());
                    }
                } else {

                    Log.i("CAMERAIP", "mQRCodeResult.curl:" + mQRCodeResult.curl + " " + mQRCodeResult.curl.length());
                    intent.putExtra("RTSP_FULL_URL", mQRCodeResult.curl);
                    if (mQRCodeResult != null && mQRCodeResult.camIP != null && !mQRCodeResult.camIP.isEmpty()) {
                        intent.putExtra("RTSPIP", mQRCodeResult.camIP);
                    }
                    Log.i("onActivityResult", "INTENT_PARAM_RTSP_FULL_URL:" + mQRCodeResult.curl);
                }
                // The non-EDU branch is always ready, even if no URL or IP was added.
                bok = true;
                // Multi-live QR codes hide the left parameter panel.
                if (mQRCodeResult != null && mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue())) {
                    Log.i("handleData", "mQRCodeResult.isLite:" + mQRCodeResult.isLite);

                    intent.putExtra("HIDE_LEFT_PARAM", true);
                }

            }
            // On AO builds or Android Q or later, UcamActivity starts even when not ready.
            if (!bok && !ETVersion.isAO() && !ETGlobal.isAboveAndroidQ()) {
                ToastCompat.makeText(this, R.string.toast_network_no, Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }
        }

        liveViewLock.unlock();
    }

    private void goToScanQRCode() {
        // Scanning needs at least one user in EduUserInfoList; otherwise the add-user dialog opens
        // instead.
        if (EduUserInfoList.getShareInstance().size() == 0) {
            showAddUserInfoDialog(true);
            return;
        }
        // Location permissions are requested only below API 29 with GPS on. API 33 and later ask
        // for NEARBY_WIFI_DEVICES. Every other case asks only for camera and Wi-Fi state. All
        // three callbacks start the same scan with beeping off.
        if (GpsUtil.isOPen(this) && Build.VERSION.SDK_INT < 29) {
            requestPermission(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    IntentIntegrator integrator = new IntentIntegrator(MainMenu.this);
                    integrator.setCaptureActivity(CustomCaptureActivity.class);

                    integrator.addExtra("BEEP_ENABLED", false);
                    integrator.initiateScan();
                }
            }, Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermission(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        IntentIntegrator integrator = new IntentIntegrator(MainMenu.this);
                        integrator.setCaptureActivity(CustomCaptureActivity.class);
                        integrator.addExtra("BEEP_ENABLED", false);
                        integrator.initiateScan();
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES);
            } else {
                requestPermission(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        IntentIntegrator integrator = new IntentIntegrator(MainMenu.this);
                        integrator.setCaptureActivity(CustomCaptureActivity.class);
                        integrator.addExtra("BEEP_ENABLED", false);
                        integrator.initiateScan();
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE);
            }

        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("MOUSE", "onKeyDown" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An existing popup is only dismissed. A new one is built only while popupWindow is null.
     */
    private void getMorePopup(int vertOff, int horiOff, String imgPath) {
        if (popupWindow != null) {
            try {
                popupWindow.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            initMorePopup(horiOff, vertOff, imgPath);
        }

    }

    public void generateCrash() {
        throw new RuntimeException("This is a crash");
    }

    private void initMorePopup(int vertOff, int horiOff, final String imgPath) {
        View popUpView = getLayoutInflater().inflate(
                R.layout.media_list, null, false);
        popupWindow = newMediaListPopupWindow(popUpView);
        WindowManager.LayoutParams params =
                MainMenu.this.getWindow().getAttributes();
        // Dims the activity to alpha 0.5 while the popup shows; the dismiss listener restores 1.
        params.alpha = 0.5f;
        MainMenu.this.getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params =
                        MainMenu.this.getWindow().getAttributes();
                params.alpha = 1f;
                MainMenu.this.getWindow().setAttributes(params);
            }
        });
        popUpView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    try {
                        popupWindow.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    popupWindow = null;
                }
                // Returns false so the touch is not consumed.
                return false;
            }
        });

        Button bntPhoto = popUpView.findViewById(R.id.bntPhoto);
        bntPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToPhotoBrowser();
                try {

                    // popupWindow may already be null if the touch listener ran first. The
                    // resulting exception is caught, and the field is nulled either way.
                    popupWindow.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                popupWindow = null;
            }
        });


        Button bntVideo = popUpView.findViewById(R.id.bntVideo);
        // The video button is always hidden. The homework button shows only in EduFull builds.
        bntVideo.setVisibility(View.GONE);
        Button bntHW = popUpView.findViewById(R.id.btn_homework);
        bntHW.setVisibility(ETVersion.isEduFull() ? View.VISIBLE : View.GONE);
        bntHW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainMenu.this, ShowHomeworkActivity.class);
                startActivity(intent);
                try {

                    popupWindow.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                popupWindow = null;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // EDUChatAPI is finished on an IO thread rather than on the main thread.
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                EDUChatAPI.getInstance().finish();
            }
        });

        Log.i("TAG_COLOROS11", "ondestory");
        EventBus.getDefault().unregister(this);
        // Resets the global flag so that any connection wait still running sees a disconnect.
        ETGlobal.mIsConnected = false;
        DeviceSearchResponder.INSTANCE.sendFinish();
        if (mjApi != null) {
            mjApi.close();
            mjApi = null;
            Log.i("TAG_COLOROS11", "onDestroy mjApi = null;" + this);

        }

        cancelBroadcastReceiver();

        if (mHandler != null) {
            // A null token removes every pending callback and message, so nothing posted runs
            // after destroy.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (isPushing) {
            stopService(intent_bgd_service);
            isPushing = false;
        }
        if (mEchoHelper != null) {
            mEchoHelper.finish();
        }
        if (heartBeatTimer != null) {

            heartBeatTimer.cancel();
        }

        CameraSearcher.INSTANCE.stop();

        KoPaApplication.getAppContext().stopWiFiLock();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The QR result is saved only on Rom.isOppo() with Android R or later, in the
        // toSimpleFormatAndCaserEncry form. onRestoreInstanceState rebuilds it with the String
        // constructor under the same condition.
        if (mQRCodeResult != null && Rom.isOppo() && ETGlobal.isAboveAndroidR()) {
            Log.i("TAG_COLOROS11", "onSaveInstanceState " + this);

            outState.putString("save.state.qrcode", mQRCodeResult.toSimpleFormatAndCaserEncry());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("save.state.qrcode") && Rom.isOppo() && ETGlobal.isAboveAndroidR()) {
            Log.i("TAG_COLOROS11", "onRestoreInstanceState " + this);
            mQRCodeResult = new QRCodeResult(savedInstanceState.getString("save.state.qrcode"));
            String curSSID = WifiUtils.getCurrentWiFiSSID(this);
            // Restores only when the saved router SSID is non-empty and matches the current SSID,
            // or when the current SSID reads "<unknown ssid>". Otherwise it only logs.
            if (!TextUtils.isEmpty(mQRCodeResult.routerSSID) && (mQRCodeResult.routerSSID.contentEquals(curSSID) ||
                    curSSID.contentEquals("<unknown ssid>"))) {

                if (ETVersion.isEDU()) {
                    ETVersion.isLite = mQRCodeResult.isLite();
                }

                if (mjApi == null && ETVersion.isEDU()) {
                    mjApi = ETVersion.isEDU() ? new EDUApi(mWifiUtil, MainMenu.this, mHandler) : new MJApi(mWifiUtil, MainMenu.this, mHandler);
                    Log.i("TAG_COLOROS11", "new mjapi:" + this + " " + mjApi);
                }
                if ((mQRCodeResult.camIP != null) && (mQRCodeResult.camIP.length() > 0) && mjApi != null) {
                    MJApi.mRTSPIP = mQRCodeResult.camIP;
                }

                if (!TextUtils.isEmpty(mQRCodeResult.camSSID)) {

                    if (mjApi != null) {

                        // The second argument is false for multi-live QR codes and true for every
                        // other live type.
                        mjApi.startUp(mQRCodeResult.camSSID, !mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue()));
                    }
                }


                if (mQRCodeResult.camSSID != null && mQRCodeResult.camSSID.length() > 0) {
                    EDUApi.setCameraName(mQRCodeResult.camSSID);
                }


                // The wait and the jump run off the main thread because checkWiFiAndGoToLive
                // sleeps while polling.
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (ETVersion.isEDU()) {

                            Log.i("TAG_COLOROS11", "goToLiveViewWithCheckingConnected:" + MainMenu.this);
                            goToLiveViewWithCheckingConnected(true, !MJApi.isEmptyServerIP());
                        } else {
                            Log.i("TAG_COLOROS11", "checkWiFiAndGoToLive:" + MainMenu.this + " shouldGoToLive:" + shouldGoToLive);
                            if (shouldGoToLive) {
                                Log.i("TAG_COLOROS11", "checkWiFiAndGoToLive: now go");
                                checkWiFiAndGoToLive();
                            }
                        }
                    }
                });
                // The key is removed only after a successful restore.
                savedInstanceState.remove("save.state.qrcode");

            } else {
                Log.i("TAG_COLOROS11", "onRestoreInstanceState routerSSID not match " + mQRCodeResult.routerSSID + " " + curSSID);
            }
        }
    }

    /**
     * Blocks the calling thread for at least a second, and often much longer, so it must never run
     * on the UI thread. The restore path runs it on a ThreadManager cache thread.
     */
    private void checkWiFiAndGoToLive() {
        // Counts only 50 ms polls taken while not paused, so 600 polls are about 30 s of unpaused
        // waiting. Time spent paused extends the wait without limit. The loop also ends once
        // connected and not paused, or once the activity is destroyed.
        int count = 0;

        Log.i("TAG_COLOROS11", "checkWiFiAndGoToLive:" + isDestroyed());
        Log.i("TAG_COLOROS11", "ETGlobal.mIsConnected:" + ETGlobal.mIsConnected + " isPause:" + isPause);

        // wait for the connection, polling every 50 ms up to 600 times; paused time is not counted
        while (count < 600 && (!ETGlobal.mIsConnected || isPause) && !isDestroyed()) {
            Log.i("TAG_COLOROS11", "connection success? " + ETGlobal.mIsConnected + " isPause:" + isPause);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isPause) {
                count++;
            }

        }

        // Continues whether or not the connection came up; goToLiveView applies its own connection
        // checks.
        Log.i("TAG_COLOROS11", "ETGlobal.mIsConnected:" + ETGlobal.mIsConnected + " isPause:" + isPause);
        Log.i("TAG_COLOROS11", "ETVersion.preferHttp" + ETVersion.preferHttp() + " " + WifiUtils.getIPAddress(true));
        if (ETVersion.preferHttp()) {
            getFWVersion();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("TAG_COLOROS11", "MainMenu.this" + this);
        Log.i("TAG_COLOROS11", "MainMenu.this.isDestroyed()" + isDestroyed());
        if (!isDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Log.i("TAG_COLOROS11", "now go to live");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Log.i("TAG_COLOROS11", "goToLiveView");
                    // Runs on the UI thread. shouldGoToLive is cleared only after the jump has
                    // been attempted.
                    goToLiveView(true);
                    shouldGoToLive = false;
                }
            });

        }

    }

}
