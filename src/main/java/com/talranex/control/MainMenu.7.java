package com.talranex.control;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.GpsUtil;
import com.talranex.common.tools.Rom;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.QRCodeResult;
import com.talranex.view.dialog.LoadingDialog;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.SearchWifiIpDialog;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;
import com.yanzhenjie.permission.Action;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import me.drakeet.support.toast.ToastCompat;

public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick {

    /**
     * Set true only on OPPO with Android 11 to 12 after a failed router connect. This class never
     * resets it.
     */
    public static boolean shouldGoToLive;

    private QRCodeResult mQRCodeResult;
    private MJApi mjApi = null;
    private Handler mHandler = null;

    private boolean hasChangeNetwork = false;
    private Timer heartBeatTimer = null;

    private NetworkInfo.State mWifiState = NetworkInfo.State.UNKNOWN;


    /**
     * Set just before goToLiveView in the multi-live path, once Wi-Fi is connected.
     */
    private boolean shouldGoToLiveViewAfterConnectWIFI = false;

    /**
     * Optex and iJcam builds force the English locale. Other builds keep the system one. Failures
     * are only printed.
     */
    private void setLanguagel() {
        try {
            if (ETVersion.sOEM == ETVersion.OEM.Optex) {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                configuration.locale = Locale.ENGLISH;
                resources.updateConfiguration(configuration, displayMetrics);
            } else if (ETVersion.sOEM == ETVersion.OEM.iJcam) {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                configuration.locale = Locale.ENGLISH;
                resources.updateConfiguration(configuration, displayMetrics);
            }
            Locale.getDefault().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void clickOKToConnectWiFI(final String ssid) {
        // Only EDU builds connect from the Wi-Fi list. In other builds, choosing an SSID does
        // nothing.
        if (!ETVersion.isEDU()) return;
        checkOpenWiFiPermission(new Runnable() {
            private void connectWiFI() {
                // Enabling and connecting run on the cache pool, off the UI thread.
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!mWifiUtil.isWifiEnable()) {
                            // From Android Q apps cannot switch Wi-Fi on themselves. The settings
                            // panel is shown and this attempt ends, so the user must pick the SSID
                            // again.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                openWiFiSetting();
                                return;
                            }

                            // Runtime permission checks exist only from API 23. Below that the
                            // manifest grant is enough.
                            if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                                mWifiUtil.enableWifi();
                            }
                        }

                        // With a null password, an SSID that has no saved configuration opens the
                        // password dialog below Q instead of connecting.
                        if (connectWifi(ssid, null)) {
                            initMJAndGoToLiveViewForAO();
                        }
                        // Called whether or not the connect succeeded, so live view is attempted
                        // even after a failed or pending connection.
                        goToLiveViewWithCheckingConnected(true, false);
                    }
                });
            }

            @Override
            public void run() {
                connectWiFI();
            }
        });
    }

    private boolean connectWifi(final String ssid, final String password) {
        return connectWifi(ssid, password, null);
    }

    /**
     * Returns true only when the phone is already on this SSID or, below Android Q, when a saved
     * configuration connected. On Q and above it returns false after starting
     * connectWifiForNoneExist, so success there is reported only through the runnable. Any
     * exception, including one from a null ssid, is logged and gives false.
     */
    private boolean connectWifi(final String ssid, final String password, final Runnable runnable) {
        try {
            // Logs the caller's stack to show which path started the connection.
            Log.d("TAG_WIFI", android.util.Log.getStackTraceString(new Exception()));
            WifiConfiguration wifiConf = mWifiUtil.IsExsits(ssid);
            String currentWl = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
            android.util.Log.v("TAG_COLOROS11", "going to connect:" + ssid + " current is " + currentWl + " conf:" + wifiConf);
            if (ETGlobal.isAboveAndroidQ()) {
                if (ssid.equalsIgnoreCase(currentWl)) {
                    return true;
                }
                // On Q and above a saved configuration for this SSID is removed first, so the
                // connection is always made from a fresh request with the given password.
                if (wifiConf != null) {
                    Log.i("TAG_COLOROS11", "should remove conf");
                    mWifiUtil.removeNetwork(wifiConf);
                }
                connectWifiForNoneExist(ssid, password, runnable);
            } else {
                if (wifiConf != null) {
                    if (ssid.equalsIgnoreCase(currentWl)) {
                        Log.v("TAG_WIFI", "same with connected ssid");
                        // AO builds store the router SSID in the QR result and shared preferences
                        // even when no switch was needed.
                        if (ETVersion.isAO()) {
                            mQRCodeResult.routerSSID = ssid;
                            mQRCodeResult.saveToSharePreference(mSave);
                        }
                        return true;
                    }

                    // The reconnect flag and the CONNECTING state are set before the blocking
                    // connect. On failure the state returns to UNKNOWN.
                    needReconnect();
                    mWifiState = NetworkInfo.State.CONNECTING;
                    mHandler.sendEmptyMessage(10);
                    boolean connect = mWifiUtil.connectNetwork(wifiConf);
                    if (!connect) {
                        Log.v("TAG_WIFI", "connect fail password input is wrong?:" + ssid);
                        mWifiState = NetworkInfo.State.UNKNOWN;
                        return false;
                    }
                    Log.v("TAG_WIFI", "connect success:");
                    if (ETVersion.isAO()) {
                        mQRCodeResult.routerSSID = ssid;
                        mQRCodeResult.saveToSharePreference(mSave);
                    }
                    // Set only after an actual network switch, not when the phone was already
                    // connected.
                    hasChangeNetwork = true;
                    return true;
                }
                // With no saved configuration, a known password connects directly. Without one,
                // the user is asked for it on the UI thread and false is returned at once, before
                // any input.
                if (password != null) {
                    return connectWifiForNoneExist(ssid, password);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialogToInputWiFiPassword(getResources().getString(R.string.str_wifi_pwd_one_info), ssid);
                    }
                });
            }
        } catch (Exception e) {
            Log.v("TAG_COLOROS11", "connectWifi exceptin " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return false;
    }

    private LoadingDialog showConnectingDialog() {
        LoadingDialog loadingDialog = new LoadingDialog(MainMenu.this, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    Log.i("LoadingDialog", "onCancel");
                    // Cancel only dismisses. A failing dismiss is logged, not rethrown.
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.i("LoadingDialog", e.getLocalizedMessage());
                    e.printStackTrace();

                }
            }
        });


        // Both the back key and a touch outside cancel the dialog.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);
        return loadingDialog;
    }

    private void showDialogToEnableWifi() {
        showDialogToEnableWifi(null);
    }

    private void showDialogToEnableWifi(final Runnable runnable) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.str_enable_wifi_confirm))
                .setCancelable(true).setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Below Q, runnable runs after the enable attempt even if
                                // CHANGE_WIFI_STATE was not granted. On Q and above only the panel
                                // opens, and runnable never runs.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                                        mWifiUtil.enableWifi();
                                    }

                                    if (runnable != null) {
                                        runOnUiThread(runnable);
                                    }
                                } else {
                                    openWiFiSetting();
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }


    private void searchWifiAndShow() {
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                // Scanning runs on the IO pool, and the dialog is built back on the UI thread.
                final List<String> ssidList = mWifiUtil.getScanWifiResult();
                Log.i("MainMenu1", ssidList.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty scan result gives a toast instead of an empty picker.
                        if (ssidList.size() == 0) {
                            ToastCompat.makeText(MainMenu.this, R.string.message_no_ssid_currently, Toast.LENGTH_LONG).show();
                        } else {
                            SearchWifiIpDialog.makeText(MainMenu.this
                                    , getResources().getString(R.string.search_ssid_result_hint)
                                    , ssidList
                                    , new SearchWifiIpDialog.OnOk() {
                                        @Override
                                        public void onOk(String wifiName) {
                                            clickOKToConnectWiFI(wifiName);
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }

    /**
     * Android returns Wi-Fi scan results only with location permission, so the scan starts from
     * the permission callback.
     */
    private void checkGPSThenShowWiFiList() {
        Log.i("MainMenu1", "checkGPSThenShowWiFiList");
        requestPermission(new Action<List<String>>() {
                              @Override
                              public void onAction(List<String> permissions) {
                                  Log.i("MainMenu1", "searchWifiAndShow");
                                  searchWifiAndShow();
                              }
                          }
                , Manifest.permission.ACCESS_FINE_LOCATION
                , Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    ////////////////////////////////////Result//////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.i("MainMenu1", "onActivityResult " + requestCode);
        if (requestCode == 19223) {
            showDialogToInputInfo();
        } else if (requestCode == 1999) {
            initQRCodeResultForAO();
        }
        // IntentIntegrator returns null for request codes that are not its scan request, so those
        // results fall through to super. The two codes above are handled first and still reach
        // this parse.
        IntentResult result = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, data);
        if (result != null) {
            // The scan is processed only once the permission callback runs.
            checkOpenWiFiPermission(new Runnable() {
                @Override
                public void run() {
                    enableWiFiThenHandleQRResult(result);
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs runnable directly only when the release string is exactly "6.0", so "6.0.1" still goes
     * through requestPermission. Otherwise runnable is the requestPermission callback. Location
     * permissions are added only when GPS is on and the SDK is below Q.
     */
    private void checkOpenWiFiPermission(final Runnable runnable) {
        if (Build.VERSION.RELEASE.contentEquals("6.0")) {
            runnable.run();
        } else {
            if (GpsUtil.isOPen(MainMenu.this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                requestPermission(new Action<List<String>>() {
                                      @Override
                                      public void onAction(List<String> permissions) {
                                          runnable.run();
                                      }
                                  }
                        , Manifest.permission.CHANGE_NETWORK_STATE
                        , Manifest.permission.CHANGE_WIFI_STATE
                        , Manifest.permission.ACCESS_WIFI_STATE
                        , Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                requestPermission(new Action<List<String>>() {
                                      @Override
                                      public void onAction(List<String> permissions) {
                                          runnable.run();
                                      }
                                  }
                        , Manifest.permission.CHANGE_NETWORK_STATE
                        , Manifest.permission.CHANGE_WIFI_STATE
                        , Manifest.permission.ACCESS_WIFI_STATE);
            }
        }
    }

    protected void enableWiFiThenHandleQRResult(IntentResult result) {
        if (!mWifiUtil.isWifiEnable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                openWiFiSetting();
                return;
            }

            if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                mWifiUtil.enableWifi();
            }
        }
        handleQRCodeScan(result);
    }

    /**
     * Settings.Panel exists from API 29. Every shown caller reaches this from a Q-and-above
     * branch.
     */
    private void openWiFiSetting() {
        startActivity(new Intent(Settings.Panel.ACTION_WIFI));
    }

    /**
     * Clears the previous camera state, stores and parses the scanned code, picks the API, then
     * connects to the router according to build type.
     */
    protected void handleQRCodeScan(IntentResult result) {
        // The selected camera is cleared even when the scan was cancelled and has no contents.
        CameraSearcher.INSTANCE.setSelectedCamera(null);
        if (result.getContents() != null) {
            DeviceSearchResponder.INSTANCE.sendFinish();
            DeviceSearchResponder.INSTANCE.setCameraIP(null);
            // Read before setNeedReconnect and before the new QR data is applied, so it reflects
            // the state from before this scan. It is passed on to
            // goToLiveViewWithCheckingConnected.
            boolean hasServerIPBefore = !MJApi.isEmptyServerIP();

            MJApi.setNeedReconnect();
            // The old heartbeat is stopped before switching cameras. A cancelled Timer cannot be
            // scheduled again.
            if (heartBeatTimer != null) {
                heartBeatTimer.cancel();
            }

            mQRCodeResult = new QRCodeResult(result.getContents());
            // Only well-formed contents are saved, but a malformed code is still processed below.
            if (mQRCodeResult.correctFormat) {
                mSave.edit().putString("com.talranex.qr_code_result", result
                        .getContents()).apply();
            }
            boolean multiLive = mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue());
            // An existing mjApi is reused. A plain MJApi is created only for non-EDU builds
            // scanning a single-live code.
            if (mjApi == null) {
                if (!ETVersion.isEDU() && !multiLive) {
                    mjApi = new MJApi(mWifiUtil, this, mHandler);
                } else {
                    mjApi = new EDUApi(mWifiUtil, this, mHandler);
                }
            }

            // A multi-live code replaces a plain MJApi with EDUApi, so multi-live always runs on
            // an EDUApi. An EDUApi is never swapped back.
            if (!(mjApi instanceof EDUApi) && multiLive) {
                mjApi = new EDUApi(mWifiUtil, this, mHandler);
            }

            // Without a camera IP, EDU builds show the invalid-code dialog and stop. Other builds
            // carry on.
            if (mQRCodeResult.camIP != null && mQRCodeResult.camIP.length() > 0) {
                MJApi.mRTSPIP = mQRCodeResult.camIP;
                DeviceSearchResponder.INSTANCE.setCameraIP(mQRCodeResult.camIP);
            } else {
                if (ETVersion.isEDU()) {
                    MAlertDialog.makeText(this, "" + getString(R.string.qrcode_invalid), "ok");
                    return;
                }
            }
            if (mQRCodeResult.camSSID != null && mQRCodeResult.camSSID.length() > 0) {
                EDUApi.setCameraName(mQRCodeResult.camSSID);
            }

            if (ETVersion.isEDU()) {
                ETVersion.isLite = mQRCodeResult.isLite();
                Log.i("onActivityResult", "set oem " + ETVersion.isLite());
            }


            // This can only turn image-quality priority off. USB cameras and CAMERA_TYPE_IPC_1200W
            // clear it, and nothing here sets it back to true.
            ETGlobal.isImageQualityPriority = ETGlobal.isImageQualityPriority && !mQRCodeResult.isUSBCamera()
                    && mQRCodeResult.camType != ETGlobal.CAMERA_TYPE_IPC_1200W;

            Log.i("onActivityResult", "ETGlobal.lockLive(mQRCodeResult.camType) " + mQRCodeResult.camType);
            // In EDU builds, camera types that lock live get the live button disabled.
            if (ETVersion.isEDU() && ETGlobal.lockLive(mQRCodeResult.camType)) {
                enableLive(false);
            }

            // A router SSID and password are required. Without them nothing is connected.
            if (!mQRCodeResult.hasRouterSSIDAndPwd()) {
                MAlertDialog.makeText(this, "" + getString(R.string.qrcode_invalid), "ok");
                return;
            }

            // The pair is chosen against the current scan results.
            Pair<String, String> routerSSIDAndPwd = mQRCodeResult.getRouterSSIDAndPwd(mWifiUtil.getScanWifiResult());
            String routerSSID = routerSSIDAndPwd.first;
            String routerPwd = routerSSIDAndPwd.second;
            // Only the multi-live path on Q and above uses this. The EDU path compares SSIDs
            // itself.
            final boolean needConnectWiFi = mQRCodeResult.needConnectWiFi(WifiUtils.getCurrentWiFiSSID(this));
            Log.i("TAG_WIFI", "roudter ssid: " + routerSSID + " current ssid:" + WifiUtils.getCurrentWiFiSSID(this) + " " + needConnectWiFi);

            if (ETVersion.isEDU()) {
                checkOpenWiFiPermission(new Runnable() {
                    @Override
                    public void run() {

                        ThreadManager.getCache().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (ETGlobal.isAboveAndroidQ()) {
                                    if (!mWifiUtil.isWifiEnable()) {
                                        openWiFiSetting();
                                        return;
                                    }

                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("TAG_COLOROS11", "connectWifiForNoneExist runnable" );
                                            // With no mjApi, the runnable neither starts up nor
                                            // navigates.
                                            if (mjApi != null) {
                                                mjApi.startUp(mQRCodeResult.camSSID);
                                                if (ETGlobal.gotoPhoto(mQRCodeResult.camType)) {
                                                    goToPhotoBrowser();
                                                } else {
                                                    goToLiveViewWithCheckingConnected(true, hasServerIPBefore);
                                                }
                                            }
                                        }
                                    };

                                    // If the phone is already on the router, connecting is skipped
                                    // and startup runs directly.
                                    if (routerSSID.equalsIgnoreCase(WifiUtils.getCurrentWiFiSSID(MainMenu.this))) {
                                        runnable.run();
                                    } else {
                                        connectWifiForNoneExist(routerSSID, routerPwd, runnable);
                                    }
                                } else {
                                    if (!mWifiUtil.isWifiEnable()) {
                                        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                                            mWifiUtil.enableWifi();
                                        }
                                    }
                                    // Navigation below happens whether or not this succeeds.
                                    // startUp runs only on success.
                                    boolean connected = connectWifi(routerSSID, routerPwd);
                                    if (connected && ETVersion.isEDU() && mjApi != null) {
                                        Log.i("TAG_WIFI", "connect wifi success should start up");
                                        mjApi.startUp(mQRCodeResult.camSSID);
                                    } else {
                                        if (!connected && Rom.isOppo()&&ETGlobal.isAboveAndroidR()&&ETGlobal.isBelowAndroid13()) {
                                            // OPPO on Android 11-12: mark to go to live view later
                                            shouldGoToLive = true;
                                        }
                                        Log.i("TAG_WIFI", "connect wifi fail?");
                                    }
                                    if (ETGlobal.gotoPhoto(mQRCodeResult.camType)) {
                                        goToPhotoBrowser();
                                    } else {
                                        goToLiveViewWithCheckingConnected(true, hasServerIPBefore);
                                    }
                                }
                            }
                        });
                    }
                });
            } else if (multiLive) {
                Log.i("TAG_WIFI", "multiLive");
                checkOpenWiFiPermission(new Runnable() {
                    @Override
                    public void run() {
                        ThreadManager.getCache().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (ETGlobal.isAboveAndroidQ()) {
                                    if (!mWifiUtil.isWifiEnable()) {
                                        openWiFiSetting();
                                        return;
                                    }

                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            shouldGoToLiveViewAfterConnectWIFI = true;
                                            Log.i("TAG_WIFI", "connectWifiForNoneExist runnable");
                                            if (mjApi != null) {
                                                mjApi.reInitSocket();
                                            }
                                            goToLiveView(false);
                                        }
                                    };
                                    // Connects only when the QR result says the current network is
                                    // not the router.
                                    if (!needConnectWiFi) {
                                        runnable.run();
                                    } else {
                                        connectWifiForNoneExist(routerSSID, routerPwd, runnable);
                                    }
                                } else {
                                    if (!mWifiUtil.isWifiEnable()) {
                                        mWifiUtil.enableWifi();
                                    }
                                    boolean connected = connectWifi(routerSSID, routerPwd);
                                    Log.i("TAG_WIFI", "connect " + connected + " MJApi:" + mjApi);
                                    // Unlike the EDU path, the multi-live path below Q goes to
                                    // live view only after a successful connect.
                                    if (connected && mjApi != null) {
                                        Log.i("TAG_WIFI", "connect wifi success should start up");
                                        shouldGoToLiveViewAfterConnectWIFI = true;
                                        mjApi.reInitSocket();
                                        goToLiveView(false);
                                    } else {
                                        if (!connected && Rom.isOppo()&&ETGlobal.isAboveAndroidR()&&ETGlobal.isBelowAndroid13()) {
                                            // OPPO on Android 11-12: mark to go to live view later
                                            shouldGoToLive = true;
                                        }
                                        Log.i("TAG_WIFI", "connect wifi fail?");
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                // Builds that are neither EDU nor multi-live hand over to connectWiFiAndGoToLive.
                connectWiFiAndGoToLive(true, mQRCodeResult.hasMultiCameras(), true);
            }
        }
    }

    /**
     * Disables and dims the live navigation button through ETTool.
     */
    private void enableLive(boolean enable) {
        View liveBtn = findViewById(R.id.mainNavCamera);
        ETTool.setViewEnabelAndAlpha(liveBtn, enable);
    }

}
