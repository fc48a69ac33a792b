package com.talranex.control;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.Rom;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.HomeworkList;
import com.talranex.model.QRCodeResult;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;

import me.drakeet.support.toast.ToastCompat;

/**
 *  首页
 */
public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick{

    private PopupWindow popupWindow = null;

    private MJApi mjApi = null;
    private Handler mHandler = null;//接收信息的handler
    private boolean shouldGoToLiveViewAfterConnectWIFI = false;
    private QRCodeResult mQRCodeResult;
    private AlertDialog mConnDialog;
    public static boolean shouldGoToLive = false;

    @Override
    public void userDidSelect(int position) {
        // On a user switch, the finish message goes out before the name changes, then the new name
        // and IP are announced and the responder name is updated.
        DeviceSearchResponder.INSTANCE.sendFinish();
        updateLoginUserName(EduUserInfoList.getShareInstance().selectedUser());
        EDUChatAPI.getInstance().sendNameAndIP();
        DeviceSearchResponder.INSTANCE.updateName();
        //切换用户的时候，重新初始化作业
        HomeworkList.getShareInstance(MainMenu.this).read();
    }


    @Override
    public void init() {
        try {
            setBroadcastReceiver();
            ETVersion.setVLCCurrentAppName();
            ETGlobal.GetWindowHeight(this);
            ETGlobal.GetWindowHeight(this);
            mHandler = new MsgHandler(this);
            // The connect-wait dialog is built once and cannot be cancelled, so the user cannot
            // dismiss it while a connection is pending.
            mConnDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.str_connect_wait)).setCancelable(false).create();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void initWifi() {
        try {
            // AO builds never bind to the Wi-Fi network here.
            if (ETVersion.isAO()) {
                return;
            }
            if (!mWifiUtil.isWifiEnable()) {
                return;
            }
            if (mWifiUtil.isConnectWifi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWifiUtil.bindWifiNetwork();
            }
        } catch (Exception e) {
            // Any exception while checking or binding Wi-Fi is reported as a missing
            // CHANGE_NETWORK_STATE permission.
            ToastCompat.makeText(MainMenu.this, "Check your CHANGE_NETWORK_STATE permission", Toast.LENGTH_SHORT).show();

        }

    }


    @Override
    public void setListener() {
        try {

            ((ImageView) findViewById(R.id.mainNavCamera))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            touchOnFirstButton();
                        }
                    });


            ((ImageView) findViewById(R.id.mainNavSetting))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MainMenu.this, MoreActivity.class);
                            // The settings screen gets the camera IP in this priority: the live
                            // RTSP IP once mjApi exists, then the QR code camera IP, then the
                            // default camera IP.
                            if (mjApi != null && MJApi.mRTSPIP != null
                                    && MJApi.mRTSPIP.length() > 0) {
                                intent.putExtra("RTSPIP", MJApi.mRTSPIP);
                                startActivity(intent);
                            } else if (mQRCodeResult != null && mQRCodeResult.camIP != null && !mQRCodeResult.camIP.isEmpty()) {
                                intent.putExtra("RTSPIP", mQRCodeResult.camIP);
                                startActivity(intent);
                            } else {
                                intent.putExtra("RTSPIP", ETGlobal.getDefaultCameraIP());
                                startActivity(intent);
                            }
                        }
                    });
            final ImageView navImage = findViewById(R.id.mainNavImage);
            // alot OEM builds swap in their own navigation icons and show the logo. Load failures,
            // including OutOfMemoryError, are ignored so the default icons stay.
            if (ETVersion.sOEM == ETVersion.OEM.alot) {
                try {
                    navImage.setImageResource(R.drawable.alot_folder);
                    ((ImageView) findViewById(R.id.mainNavCamera))
                            .setImageResource(R.drawable.alot_view);
                    ((ImageView) findViewById(R.id.mainNavHelp))
                            .setImageResource(R.drawable.alot_help);
                    ((ImageView) findViewById(R.id.mainNavSetting))
                            .setImageResource(R.drawable.alot_setting);
                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
                } catch (Exception | OutOfMemoryError e) {
                }
            }
            navImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Full EDU builds open a popup of further choices centred on the screen; other
                    // builds go straight to the photo browser.
                    if (ETVersion.isEduFull()) {
                        getMorePopup(ETGlobal.H, ETGlobal.W, "");
                        popupWindow.showAtLocation(navImage, Gravity.CENTER, 0, 0);
                    } else {
                        goToPhotoBrowser();
                    }
                }
            });

            ((ImageView) findViewById(R.id.mainNavHelp))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            touchOnThirdButton();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    protected void touchOnFirstButton() {
        if (mQRCodeResult == null) {
            initQRCodeFromCache();
        }
        if (ETVersion.isAO()) {
            Log.i("SocketService", "touch on first");
            initMJAndGoToLiveViewForAO();
        } else if (ETVersion.isEDU()) {
            Log.i("TAG_COLOROS11", "initMJApiAndGotoLiveView");
            initMJApiAndGotoLiveView();
        } else if (mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue())) {
            initMJApiAndGotoLiveViewForMultiLive();
        } else {
            connectWiFiAndGoToLive(false, false, false);
            Log.i("TAG_COLOROS11", "connectWiFiAndGoToLive");
        }
    }

    private void initMJAndGoToLiveViewForAO() {
        initMJAndGoToLiveViewForAO(true);
    }

    private void initMJAndGoToLiveViewForAO(boolean goToLive) {
        if (mQRCodeResult == null) {
            initQRCodeFromCache();
            Log.i("MainMenu1", "initMJAndGoToLiveViewForAO " + mQRCodeResult.routerSSID);
            Log.i("MainMenu1", "initMJAndGoToLiveViewForAO " + mQRCodeResult.camIP);
            EDUApi.setCameraName(mQRCodeResult.camSSID);
            refreshQRCode();
        }

        // The AO path always takes the RTSP address from the QR code, without the empty check used
        // in the EDU path.
        MJApi.mRTSPIP = mQRCodeResult.camIP;
        if (MJApi.isEmptyServerIP() && ETVersion.isEDU()) {
            mjApi.startUp(mQRCodeResult.camSSID);
        }
        if (goToLive) {
            goToLiveView(true);
        }
    }

    protected void touchOnThirdButton() {
        if (ETVersion.isAO()) {
            if (!mWifiUtil.isWifiEnable()) {
                showDialogToEnableWifi();
            } else {
                checkGPSThenShowWiFiList();
            }
        } else if (ETVersion.isEDU() || ETVersion.isLab()) {
            goToScanQRCode();
        } else {
            startActivity(new Intent(this, HelpActivity.class));
        }
    }


    private void initMJApiAndGotoLiveView() {
        try {
            if (mQRCodeResult == null) {
                initQRCodeFromCache();
                Log.i("MainMenu1", "initMJApiAndGotoLiveView init qrcode " + mQRCodeResult.routerSSID);
            }
            //从二维码中指定该直播是否为通宵
            if (mQRCodeResult.correctFormat) {
                // ETVersion.isLite is overwritten from the QR code only in EDU builds.
                if (ETVersion.isEDU()) ETVersion.isLite = mQRCodeResult.isLite();
                if (mjApi == null) {
                    mjApi = new EDUApi(mWifiUtil, this, mHandler);
                }
                if (mQRCodeResult.camIP != null && mQRCodeResult.camIP.length() > 0) {
                    MJApi.mRTSPIP = mQRCodeResult.camIP;
                }
                // Image quality priority can only be cleared here, never set: USB cameras and
                // CAMERA_TYPE_IPC_1200W turn it off.
                ETGlobal.isImageQualityPriority = ETGlobal.isImageQualityPriority && !mQRCodeResult
                        .isUSBCamera() && mQRCodeResult.camType != ETGlobal.CAMERA_TYPE_IPC_1200W;
                String curSSID = WifiUtils
                        .getCurrentWiFiSSID(MainMenu.this);

                String camerSSID = null;
                if (mQRCodeResult.camSSID != null && mQRCodeResult.camSSID.length() > 0) {
                    EDUApi.setCameraName(mQRCodeResult.camSSID);
                    camerSSID = mQRCodeResult.camSSID;
                } else {
                    // Without a camera SSID in the QR code, the current Wi-Fi SSID is used as the
                    // name passed to mjApi.startUp.
                    camerSSID = curSSID;
                }
                DeviceSearchResponder.INSTANCE.setCameraIP(mQRCodeResult.camIP);
                final Pair<String, String> ssidAndPwd = mQRCodeResult.getRouterSSIDAndPwd(mWifiUtil.getScanWifiResult());
                Log.i("TAG_COLOROS11", "connect wiif " + mQRCodeResult.hasRouterSSIDAndPwd() + " " + mWifiUtil.isWifiEnable() + " " + ssidAndPwd.first + " " + curSSID);
                if (mQRCodeResult.hasRouterSSIDAndPwd() && (
                        !mWifiUtil.isWifiEnable() || (!ssidAndPwd.first.contentEquals(curSSID) && MJApi.isEmptyServerIP()))) {
                    Log.i("TAG_COLOROS11", "connect wiif ");
                    final String finalCamerSSID = camerSSID;
                    checkOpenWiFiPermission(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the IO pool because connectWifi and
                            // goToLiveViewWithCheckingConnected block with sleeps.
                            ThreadManager.getIO().execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mWifiUtil.isWifiEnable()) {
                                        // From Android Q on, the flow opens the Wi-Fi settings
                                        // screen and stops instead of enabling Wi-Fi itself. Below
                                        // Q, enabling needs CHANGE_WIFI_STATE from Android M on.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            openWiFiSetting();
                                            return;
                                        }

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                                || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                                            mWifiUtil.enableWifi();
                                        }
                                    }

                                    MJApi.setNeedReconnect();
                                    // mjApi.startUp can be reached from this callback and again
                                    // after connectWifi returns. Both places check
                                    // MJApi.isEmptyServerIP() first.
                                    boolean connected = connectWifi(ssidAndPwd.first, ssidAndPwd.second, new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isMultiLive = mQRCodeResult.isLite
                                                    .contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue());

                                            if (mjApi != null && MJApi.isEmptyServerIP()
                                                    && (ETVersion.isEDU() || (isMultiLive))) {
                                                mjApi.startUp(finalCamerSSID, !isMultiLive);
                                                Log.i("TAG_COLOROS11", "mjApi.startUp(finalCamerSSID);");
                                            }

                                        }
                                    });
                                    boolean isMultiLive = mQRCodeResult.isLite
                                            .contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue());
                                    Log.i("TAG_COLOROS11", "connect:" + connected + " MJApi.isEmptyServerIP():" + MJApi.isEmptyServerIP() + " " + mQRCodeResult.isLite);
                                    if (connected && MJApi.isEmptyServerIP() && (ETVersion.isEDU() || (mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue())))) {
                                        mjApi.startUp(finalCamerSSID, !isMultiLive);
                                        Log.i("TAG_COLOROS11", "mjApi.startUp(finalCamerSSID);");
                                    } else if (!connected && Rom.isOppo() && ETGlobal.isAboveAndroidR() && ETGlobal.isBelowAndroid13()) {
                                        shouldGoToLive = true;
                                        return;
                                    }
                                    // When ETGlobal.isAboveAndroidQ() is true, the wait for a
                                    // server IP is 300 × 100 ms (about 30 s) instead of 100 × 100
                                    // ms (about 10 s).
                                    goToLiveViewWithCheckingConnected(false, ETGlobal.isAboveAndroidQ());
                                }
                            });

                        }
                    });
                } else if (TextUtils.isEmpty(mQRCodeResult.routerSSID) && (mQRCodeResult.routerSSIDMap == null
                        || mQRCodeResult.routerSSIDMap.isEmpty())) {
                    Log.i("TAG_COLOROS11", "should show gps and wifi list");
                    checkGPSThenShowWiFiList();
                } else {
                    Log.i("TAG_COLOROS11", "in else " + mQRCodeResult.routerSSID + " server ip " + MJApi.mServerIP);
                    boolean isMultiLive = mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue());
                    if (MJApi.isEmptyServerIP() && (ETVersion.isEDU() || (isMultiLive))) {
                        mjApi.startUp(camerSSID, !isMultiLive);
                    }
                    // Runs off the UI thread because goToLiveViewWithCheckingConnected sleeps for
                    // up to about 10 s.
                    ThreadManager.getCache().execute(new Runnable() {
                        @Override
                        public void run() {
                            goToLiveViewWithCheckingConnected();
                        }
                    });
                }
            } else {
                showDialogToScanQRCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void initMJApiAndGotoLiveViewForMultiLive() {

        if (mQRCodeResult == null) {
            initQRCodeFromCache();
            Log.i("MainMenu1", "initMJApiAndGotoLiveView init qrcode " + mQRCodeResult.routerSSID);
        }
        //从二维码中指定该直播是否为通宵
        if (mQRCodeResult.correctFormat) {
            if (ETVersion.isEDU()) ETVersion.isLite = mQRCodeResult.isLite();
            if (mjApi == null) {
                mjApi = new EDUApi(mWifiUtil, this, mHandler);
            }
            if (mQRCodeResult.camIP != null && mQRCodeResult.camIP.length() > 0) {
                MJApi.mRTSPIP = mQRCodeResult.camIP;
            }
            String curSSID = WifiUtils
                    .getCurrentWiFiSSID(MainMenu.this);

            String camerSSID = null;
            if (mQRCodeResult.camSSID != null && mQRCodeResult.camSSID.length() > 0) {
                EDUApi.setCameraName(mQRCodeResult.camSSID);
                camerSSID = mQRCodeResult.camSSID;
            }
            DeviceSearchResponder.INSTANCE.setCameraIP(mQRCodeResult.camIP);
            final Pair<String, String> ssidAndPwd = mQRCodeResult.getRouterSSIDAndPwd(mWifiUtil.getScanWifiResult());
            Log.i("TAG_WIFI", "connect wiif " + mQRCodeResult.hasRouterSSIDAndPwd() + " " + mWifiUtil.isWifiEnable() + " " + ssidAndPwd.first + " " + curSSID);
            String ip = WifiUtils.getIPAddress(true);
            Log.i("TAG_WIFI", "ip " + ip);

            // not yet on a 192.168.30.x network: connect to the router first
            if (TextUtils.isEmpty(ip) || !ip.startsWith("192.168.30.")) {
                Log.i("TAG_WIFI", "connect wiif ");

                checkOpenWiFiPermission(new Runnable() {
                    @Override
                    public void run() {
                        ThreadManager.getCache().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!mWifiUtil.isWifiEnable()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        openWiFiSetting();
                                        return;
                                    }
                                    mWifiUtil.enableWifi();
                                }

                                MJApi.setNeedReconnect();
                                // A one-element array lets the anonymous callback set a flag that
                                // this code reads afterwards. The loop below needs both this flag
                                // and a matching SSID.
                                final Boolean[] success = new Boolean[1];
                                success[0] = false;
                                boolean connected = connectWifi(ssidAndPwd.first, ssidAndPwd.second, new Runnable() {
                                    @Override
                                    public void run() {
                                        success[0] = true;
                                    }
                                });
                                Log.i("TAG_WIFI", "connect:" + connected + " MJApi.isEmptyServerIP():" + MJApi.isEmptyServerIP() + " " + mQRCodeResult.isLite);
                                // On Oppo ROMs from Android R up to below 13, a failed connect
                                // only sets the public static shouldGoToLive flag and returns
                                // without opening the live view.
                                if (!connected && Rom.isOppo() && ETGlobal.isAboveAndroidR() && ETGlobal.isBelowAndroid13()) {
                                    shouldGoToLive = true;
                                    return;
                                }
                                shouldGoToLiveViewAfterConnectWIFI = true;
                                String curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                                Log.i("TAG_COLOROS11", "connection success? " + ETGlobal.mIsConnected + " curSSID:" + curSSID);
                                int timeCount = 0;
                                boolean needRefresDialog = false;
                                // Polls every 50 ms until the phone reports the router SSID and
                                // the connect callback has fired, the activity is destroyed, or
                                // 40*15 = 600 polls (about 30 s) pass. curSSID is read again on
                                // each pass because the connection finishes asynchronously.
                                while (!((curSSID.contentEquals(mQRCodeResult.routerSSID) && success[0]) || timeCount >= 40 * 15 || isDestroyed())) {
                                    try {
                                        Log.i("TAG_COLOROS11", "connection success? in while " + mWifiUtil.isConnectWifi() + " " + success[0]);

                                        Thread.sleep(50);
                                        curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    timeCount++;
                                    // After 40*5 = 200 polls (about 10 s) the wait counts as slow.
                                    // On Android Q and above, a slow wait means the live view is
                                    // not opened automatically below.
                                    if (timeCount == 40 * 5) {
                                        needRefresDialog = true;
                                    }
                                }
                                // The socket is reinitialised whether the wait ended by success,
                                // timeout or destruction.
                                mjApi.reInitSocket();
                                Log.i("TAG_WIFI", "mjApi.startUp(finalCamerSSID);");
                                // The UI is touched only while the activity is alive. Before Q the
                                // live view always opens; from Q on it opens only if the wait took
                                // less than about 10 s.
                                if (!isDestroyed()) {
                                    boolean finalRetryMax = needRefresDialog;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!ETGlobal.isAboveAndroidQ() || !finalRetryMax) {

                                                Log.i("TAG_COLOROS11", "goToLiveView");
                                                goToLiveView(true);
                                            }
                                        }
                                    });
                                }

                            }
                        });

                    }
                });

            } else {
                // Without any router SSID in the QR code, this path asks for a new scan, whereas
                // the EDU path shows the Wi-Fi list instead.
                if (TextUtils.isEmpty(mQRCodeResult.routerSSID) && (mQRCodeResult.routerSSIDMap == null
                        || mQRCodeResult.routerSSIDMap.isEmpty())) {
                    Log.i("TAG_WIFI", "should show gps and wifi list");
                    showDialogToScanQRCode();
                } else {
                    Log.i("TAG_WIFI", "in else " + mQRCodeResult.routerSSID + " server ip " + MJApi.mServerIP);
                    // Already on the 192.168.30.x network, so only the socket is reinitialised
                    // before the live view opens without vibration.
                    mjApi.reInitSocket();
                    Log.i("TAG_WIFI", "mjApi.startUp(finalCamerSSID);");
                    goToLiveView(false);
                }
            }
        } else {
            showDialogToScanQRCode();
        }
    }

    private void goToPhotoBrowser() {
        Intent intent = new Intent(this, ShowPhotoActivity.class);
        // SINGLE_TOP reuses ShowPhotoActivity when it is already on top instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        boolean cameraEnable = findViewById(R.id.mainNavCamera).isEnabled();
        // Camera IP and type are passed only when live lock is enabled, the camera button is
        // disabled, a QR code is loaded and live is not enabled.
        if (ETGlobal.enableLockLive && !cameraEnable && mQRCodeResult != null && !ETGlobal.enableLive) {
            if (mjApi != null)
                intent.putExtra("RTSPIP", MJApi.mRTSPIP);
            if (mQRCodeResult != null)
                intent.putExtra("CAMERA_TYPE", mQRCodeResult.camType);
        }
        startActivity(intent);
    }

    private void goToLiveViewWithCheckingConnected() {
        goToLiveViewWithCheckingConnected(false, false);
    }

    private void goToLiveViewWithCheckingConnected(final boolean shouldVibrate, boolean mustWait) {
        // Waits up to connectLoopCount × 100 ms for a server IP: 300 gives about 30 s, 100 about
        // 10 s. It stops early when the activity is destroyed. The live view is opened on the UI
        // thread whether or not a server IP arrived.
        int connectLoopCount = mustWait ? 300 : 100;
        for (int i = 0; i < connectLoopCount && MJApi.isEmptyServerIP() && !isDestroyed(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG_COLOROS11", "should go to live:" + MainMenu.this);
                goToLiveView(shouldVibrate);
            }
        });

    }

    private void goToLiveViewWithMustConnected() {
        Log.i("TAG_WIFI", "goToLiveViewWithMustConnected");
        // No timeout: blocks the calling thread until a server IP appears or the activity is
        // destroyed, so it must not run on the UI thread.
        while (MJApi.isEmptyServerIP() && !isDestroyed()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG_WIFI", "should go to live:" + MainMenu.this);
                goToLiveView(true);
            }
        });
    }

}
