package com.talranex.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.GpsUtil;
import com.talranex.common.tools.Rom;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.QRCodeResult;
import com.talranex.view.dialog.LoadingDialog;
import com.talranex.view.dialog.SearchCameraDialog;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

import util.UpdateAppUtils;

/**
 * 软件主界面
 */
public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick {
    private Handler mHandler = null;
    private boolean hasChangeNetwork = false;

    /**
     * 二维码扫描结果
     */
    private QRCodeResult mQRCodeResult;
    private LoadingDialog mLoadingDialog;

    private void connectWiFiAndGoToLive(final boolean mustConnect, final boolean showCameraSelectDialog, final boolean useQRCodeList) {
        Log.i("TAG_COLOROS11", "connectWiFiAndGoToLive showCameraSelectDialog :" + showCameraSelectDialog+" useQRCodeList:"+useQRCodeList);
        checkOpenWiFiPermission(new Runnable() {
            @Override
            public void run() {

                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!mWifiUtil.isWifiEnable()) {
                            if (Build.VERSION.SDK_INT >= 29) {
                                openWiFiSetting();
                                return;
                            } else {
                                if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
                                    mWifiUtil.enableWifi();
                            }
                        }
                        Log.i("TAG_COLOROS11", "connectWiFiAndGoToLive isWifiEnable " + mustConnect);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mLoadingDialog = showConnectingDialog();
                                    Log.i("TAG_COLOROS11", "show dialog " + mLoadingDialog);
                                    mLoadingDialog.show(getResources().getString(R.string.connecting));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        boolean isGPSOn = GpsUtil.isOPen(MainMenu.this);
                        boolean isConnectWifi = false;
                        if (mWifiUtil.isConnectWifi() || mWifiUtil.checkWifiOnAndConnected()) {
                            isConnectWifi = true;
                            //连wifi连了以后，只有GPS开了，才能获取SSID
                        }
                        String curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                        Log.i("TAG_COLOROS11", "ssid " + mQRCodeResult.routerSSID + " curSSID:" + curSSID + " " + CameraSearcher.INSTANCE.getSelectedCamera()+" isGPSOn:"+isGPSOn);
                        Log.i("TAG_COLOROS11", "isConnectWifi:" + isConnectWifi);
                        //GPS打开了，设备不能获取当前SSID，或者当前WiFi不是指定的WiFi，并且指定的WiFi 能搜索到才USE_OSTEC_WIFI_SETTING是true
                        boolean USE_OSTEC_WIFI_SETTING = isGPSOn&&(TextUtils.isEmpty(curSSID)|| curSSID.contentEquals("<unknown ssid>") || (!TextUtils.isEmpty(mQRCodeResult.routerSSID) && !curSSID.contentEquals(mQRCodeResult.routerSSID)&&mWifiUtil.getScanWifiResult().contains(mQRCodeResult.routerSSID)));
                        boolean needConnectWiFi = (mQRCodeResult != null && !TextUtils.isEmpty(mQRCodeResult.routerSSID) &&
                                !TextUtils.isEmpty(mQRCodeResult.routerPWD) &&
                                (!isConnectWifi || USE_OSTEC_WIFI_SETTING||!isGPSOn) &&
                                (mustConnect || CameraSearcher.INSTANCE.isEmpty()));

                        Log.i("TAG_COLOROS11", "needConnectWiFi:" + needConnectWiFi + " CameraSearcher.INSTANCE.isEmpty():" + CameraSearcher.INSTANCE.isEmpty());
                        boolean needReturn = false;
                        if (needConnectWiFi) {
                            String oldIP = WifiUtils.getIPAddress(true);
                            final Boolean[] success = {false};
                            boolean isSuccess = connectWifi(mQRCodeResult.routerSSID, mQRCodeResult.routerPWD, new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("TAG_COLOROS11", "connectWifi runnable success[0] = true");
                                    success[0] = true;
                                }
                            });
                            CameraSearcher.INSTANCE.clear();
                            Log.i("TAG_COLOROS11", "try to connection wifi isSuccess:"+isSuccess);
                            if (!isSuccess && Rom.isOppo()) {
                                shouldGoToLive = true;
                                ETGlobal.mIsConnected = false;
                                if (!isSuccess && Rom.isOppo() && ETGlobal.isAboveAndroidR() && ETGlobal.isBelowAndroid13()) {
                                    Log.i("TAG_COLOROS11", "shouldGoToLive");
                                    return;
                                }
                            }
                            curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                            Log.i("TAG_COLOROS11", "connection success? " + ETGlobal.mIsConnected + " curSSID:" + curSSID + " " + mQRCodeResult.routerSSID);
                            String ip = WifiUtils.getIPAddress(true);
                            if(!TextUtils.isEmpty(ip) && (TextUtils.isEmpty(oldIP)||!ip.contentEquals(oldIP))){
                                ETGlobal.isOstecWiFiIP(ip);
                            }
                            int i = 0;
                            int j = 0;
                            while (((isGPSOn && j < 30) || (!isGPSOn && !success[0])) && i < 200 && !isDestroyed()) {
                                //当打开了定位的时候，使用WiFi当前的SSID来判断，连接成功了
                                try {
                                    Thread.sleep(50);
                                    curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                                    ip = WifiUtils.getIPAddress(true);
                                    Log.i("TAG_COLOROS11", "connection success? in while "+isGPSOn+" "+mWifiUtil.isConnectWifi()+" "+success[0]+" " + curSSID+" "+j+" ip:"+ip);
                                    //当连接8M的时候，取不到SSID，使用IP来判断
                                    if (curSSID.contentEquals(mQRCodeResult.routerSSID)
                                            || (i > 60 && curSSID.contentEquals("<unknown ssid>") && ETGlobal.isOstecWiFiIP(ip))) {
                                        j++;
                                    } else if (j > 0) {
                                        needReturn = true;
                                        Log.i("TAG_COLOROS11", "j > 0, break");
                                        break;
                                    }
                                    boolean isNewOstecIP = !TextUtils.isEmpty(ip)
                                            && (TextUtils.isEmpty(oldIP) || !ip.contentEquals(oldIP))
                                            && ETGlobal.isOstecWiFiIP(ip);
                                    if (isNewOstecIP && i > 10) {
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (++i == 200) { //超过10秒就不等了
                                    Log.i("TAG_COLOROS11", "i == 200, break");
                                    needReturn = true;
                                }
                            }
                            Log.i("TAG_COLOROS11", "connection success? " + ETGlobal.mIsConnected + " curSSID:" + curSSID+" "+j);

                            if (!useQRCodeList) {
                                CameraSearcher.INSTANCE.search(10000L);
                                Log.i("CameraSearcher", "will search");
                            } else {
                                Log.i("CameraSearcher", "will not search");
                            }
                            if (ETVersion.preferHttp()) {
                                getFWVersion();
                            }
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }else{
                            Log.i("CameraSearcher", "useQRCodeList:"+useQRCodeList+" CameraSearcher.INSTANCE.isEmpty():"+CameraSearcher.INSTANCE.isEmpty());
                            if (!useQRCodeList && CameraSearcher.INSTANCE.isEmpty()) {
                                CameraSearcher.INSTANCE.search(10000L);
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        if (!isDestroyed()) {
                            boolean finalNeedReturn = needReturn;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.i("CameraSearcher", "now go to live");
                                        if(mLoadingDialog!=null && mLoadingDialog.isShowing()){
                                            mLoadingDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.i("TAG_COLOROS11", "dismiss dialog " + mLoadingDialog + " " + ETGlobal.isAboveAndroidQ() + " " + finalNeedReturn);
                                    if (ETGlobal.isAboveAndroidQ() && finalNeedReturn) {
                                        Log.i("TAG_COLOROS11", "will not goToLiveView");
                                    } else {
                                        Log.i("TAG_COLOROS11", "goToLiveView");
                                        boolean isMoreThanOneCamera = CameraSearcher.INSTANCE.getCameraCount() > 1;
                                        if (showCameraSelectDialog || (isMoreThanOneCamera && !CameraSearcher.INSTANCE.isFoundSelectedCamera() && !mQRCodeResult.hasMultiCameras())) {
                                            SearchCameraDialog.Companion.makeText(MainMenu.this,
                                                    null,
                                                    null,
                                                    showCameraSelectDialog && useQRCodeList ? mQRCodeResult.getCameraList() : CameraSearcher.INSTANCE.getCameraListLiveData().getValue(),
                                                    false,
                                                    !useQRCodeList,
                                                    new SearchCameraDialog.OnOk() {
                                                        @Override
                                                        public void onOk(CameraSearcher.Camera camera) {
                                                            CameraSearcher.INSTANCE.setSelectedCamera(camera);
                                                            CameraSearcher.INSTANCE.search(10000L);
                                                            goToLiveView(true);
                                                        }
                                                    });
                                        } else {
                                            try {
                                                if (CameraSearcher.INSTANCE.getCameraCount() == 1 && CameraSearcher.INSTANCE.getSelectedCamera()==null) {
                                                    CameraSearcher.INSTANCE.setSelectedCamera(CameraSearcher.INSTANCE.getCameraListLiveData().getValue().get(0));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            goToLiveView(true);
                                        }
                                    }

                                }
                            });

                        }
                    }
                });

            }
        });

    }

    public void showDialogToInputWiFiPassword(final String pwd, final String ssid) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_one_input, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        userInput.setText("12345678");

        TextView textView = (TextView) promptsView.findViewById(R.id.textViewInDialog);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                String input = userInput.getText().toString();
                                if (connectWifiForNoneExist(ssid, input)) {
                                    if (ETVersion.isAO()) {
                                        initMJAndGoToLiveViewForAO();
                                        mQRCodeResult.routerSSID = ssid;
                                        mQRCodeResult.routerPWD = input;
                                        mQRCodeResult.saveToSharePreference(mSave);
                                    }
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private NetworkInfo.State mWifiState = NetworkInfo.State.UNKNOWN;

    private boolean connectWifiForNoneExist(String ssid, String pwd) {
        return connectWifiForNoneExist(ssid, pwd, null);
    }

    private boolean connectWifiForNoneExist(final String ssid, final String pwd, final Runnable runnable) {
        needReconnect();
        mWifiState = NetworkInfo.State.CONNECTING;
        mHandler.sendEmptyMessage(10);

        if (!mWifiUtil.connectWifiTest(ssid, pwd, runnable)) {
            Log.v("TAG_WIFI", "connect fail password input is wrong?:" + ssid);
            mWifiState = NetworkInfo.State.UNKNOWN;
            return false;//connect fail
        }
        Log.v("TAG_WIFI", "connectWifiForNoneExist  success");
        hasChangeNetwork = true;
        return true;

    }

    /**
     * 只执行一次：把图片目录重新加入图库
     */
    private void checkZeroByteImageAndFix() {
        final boolean hasFixZeroByteImage = mSave.getBoolean("hasFixZeroByteImage", false);
        ThreadManager.getFile().execute(new Runnable() {
            @Override
            public void run() {
                if (!hasFixZeroByteImage) {
                    String path = Environment.getExternalStorageDirectory() + "/" + ETVersion.getCurrentAppName() + "/images/";
                    ETGlobal.galleryAddPicFolder(MainMenu.this, path);
                    mSave.edit().putBoolean("hasFixZeroByteImage", true).apply();
                }
            }
        });
    }

    private boolean hasCheckUpate = false;

    private void checkUpdate() {
        if (ETVersion.isEDU() || (mQRCodeResult!=null&& mQRCodeResult.isMultiLive())) {
            if (!hasCheckUpate) {
                ThreadManager.getIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        String url1 =
                                MJApi.isEmptyServerIP() ?
                                        ETGlobal.updateURL :
                                        "http://" + MJApi.mServerIP + "/" + "update_info.html";
                        String url2 = MJApi.isEmptyServerIP() ?
                                ETGlobal.updateURL :
                                "http://" + MJApi.mServerIP + ":8080" + "/" + "update_info.html";
                        Log.e("MainMenu", "checkUpdate: " + url1);
                        MainMenu.this.requestHttp(url1);
                        MainMenu.this.requestHttp(url2);
                    }
                });

            }
        }
    }

    OkHttpClient client = new OkHttpClient();

    private void requestHttp(String url) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //访问失败
                Log.e("MainMenu", "onFailure mainmenu");
                Log.e("MainMenu", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    hasCheckUpate = true;
                    String content = response.body().string();
                    try {
                        JSONObject object = new JSONObject(content);
                        final int latestVersionCode = object.getInt("latest");
                        final String downloadURL = object.getString("download_url");
                        final int curVersionCode = getPackageManager().getPackageInfo(MainMenu.this.getPackageName(), 0).versionCode;
                        MainMenu.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateAppUtils.from(MainMenu.this)
                                        .checkBy(1002)//更新检测方式
                                        .serverVersionCode(latestVersionCode)//服务器最新的版本号
                                        .apkPath(downloadURL)//最新apk下载地址
                                        .showNotification(false)//是否显示下载进度到通知栏
                                        .downloadBy(1004)//下载方式
                                        .isForce(false)//是否强制更新
                                        .update();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("MainMenu", "response ----->" + content);
                }
            }
        });

    }

    public static boolean shouldGoToLive = false;

    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        try {
            if (Build.VERSION.SDK_INT < 33) {
                int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    Log.i("MainMenu1", "requestPermissions");
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1999);
                    return false;
                }
            } else {
                int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
                int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO);
                if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    Log.i("MainMenu1", "requestPermissions "+permission1+" "+permission2);
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO}, 1999);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Storage Permissions variables
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1999) {
            initQRCodeResultForAO();
        } else if (requestCode == 103443) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performBluetoothOperation();
            } else {
                DeviceSearchResponder.INSTANCE.setDeviceName(MJApi.mDeviceName);
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void addShortcutForEDU() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式名称
        String name = ETGlobal.getAppMetaDataString(this, "AppName");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra("duplicate", false); // 不允许重复创建
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(this, getClass().getName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent); // 设置要启动的界面
        // 快捷方式的图标
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon_edu);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut); // 发送给Launcher
    }

}
