package com.talranex.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylavik.smartpublisher.SmartEchoCancelActivity;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.CameraSetting;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.QRCodeResult;
import com.talranex.model.SyshttpModel;
import com.talranex.view.dialog.CreateUserDialog;
import com.talranex.view.dialog.EulaDialog;
import com.talranex.view.dialog.LoadingDialog;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;
import org.opencv.osgi.OpenCVNativeLoader;

public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick {
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final String PREFERENCE_KEY_HAS_FIX_ZEARO_BYTE_IMAGE = "hasFixZeroByteImage";

    private SyshttpModel mSyshttpModel;

    private LinearLayout mMJInfoLayout;

    private TextView mCurrentWifiTextView, mDeviceNameTextView, mRtspIPTextView, mRtspNumTextView, mCurrentCameraTextView, mIpadIDTextView, mLoginUserNameTextView;

    private ImageView mSwitchCameraButton;

    private ImageView mQRCodeImageView;

    private ImageView mLoginUserLogo;

    /**
     * Handler message codes shared with the Wi-Fi and MJ/EDU APIs. Each value must stay distinct.
     */
    public final static int CONNECT_WIFI_SUCCESS = 8;
    public final static int CONNECT_WIFI_FAIL = 9;
    public final static int CONNECT_WIFI_CONNECTING = 10;
    public final static int MJ_RETRY = 11;
    public final static int MJ_CONNECT_FAIL = 12;
    public final static int MJ_CONNECT_WRONG_SSID = 13;
    public final static int MJ_CONNECT_SUCCESS = 14;

    public final static int MJ_CONNECTING = 15;

    public final static int EDU_GIVE_CLASS = 16;
    public final static int EDU_PUSH_SCREEN = 17;
    public final static int EDU_STOP_GIVE_CLASS = 18;
    public final static int EDU_SEND_FAIL = 19;
    public final static int EDU_STOP_RECORD_SCREEN = 20;
    public final static int EDU_QUESTION = 21;
    public final static int EDU_QUESTION_FINISH = 22;

    public final static int NEW_PHONE_SCAN = 23;
    public final static int NEW_PHONE_DENY = 24;
    public final static int NEW_PHONE_WAIT = 25;
    public final static int NEW_PHONE_ALLOW = 26;
    public final static int NEW_PHONE_ALLOW_AND_QUIT = 27;

    public final static int DENY_BY_TEACHER = 28;

    public final static int EDU_GIVE_CLASS_H265 = 29;

    /**
     * Milliseconds between student-info sends in heartBeat().
     */
    public final static int HEART_BEAT_INTERVAL = 5000;

    private PopupWindow popupWindow = null;

    private static final int REQUEST_BLUETOOTH_CONNECT = 103443;

    private static final int REQUEST_CODE_WRITE_SETTINGS = 1099;

    private static final int REQUEST_EXTERNAL_STORAGE = 1999;

    private MJApi mjApi = null;

    private Handler mHandler = null;

    private QRCodeResult mQRCodeResult;

    private boolean hasChangeNetwork = false;

    private boolean hasScanQRCode = false;

    public static String strFW = " --";

    private Lock liveViewLock = new ReentrantLock();

    public static boolean shouldGoToLive = false;

    private boolean isPause = false;

    private SmartEchoCancelActivity mEchoHelper;

    public static boolean isGivingClass = false;

    public static boolean isShowManual = false;

    public static boolean isBlankScreen = false;

    public static boolean mIsHandsUp = false;
    public static boolean mIsQuestion = false;

    private AlertDialog mConnDialog;

    private LoadingDialog mLoadingDialog;

    private Runnable mRetryRunnable;

    FindTask mFindTask;

    private ArrayList<String> mConnectedPhoneList = new ArrayList<>();

    private Timer heartBeatTimer = null;

    public static Activity giveClassActivity = null;

    OkHttpClient client = new OkHttpClient();

    private NetworkInfo.State mWifiState = NetworkInfo.State.UNKNOWN;

    private boolean isLockVideoParameter = false;

    private boolean isLockHandsUp = false;

    OpenCVNativeLoader loader = new OpenCVNativeLoader();

    private boolean isShowBatteryLow = false;

    boolean isShowingNewPhoneScan = false;

    boolean isShowingNewPhoneWait = false;

    private boolean mLastFullScreen = false;

    private int sendCount = 0;

    private DatagramPacket replyPacket = null;

    // Resends the reply packet once a second, up to 600 times
    private Runnable replyRunnable = new Runnable() {
        @Override
        public void run() {
            sendCount++;
            Log.i("nettyudp", "sendCount " + sendCount);
            if (sendCount < 600) {
                // The next tick is scheduled before the null check, so a missing packet does not
                // end the loop. Ticks keep coming until a packet is set or the count runs out.
                mHandler.postDelayed(MainMenu.this.replyRunnable, 1000L);
                if (replyPacket == null) {
                    return;
                }
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("nettyudp", "replay ");
                            // Each resend opens a new socket on a pooled thread, so the handler
                            // thread never blocks on network I/O.
                            DatagramSocket socket = new DatagramSocket();
                            socket.send(replyPacket);
                            Log.i("nettyudp", "replay done");
                            socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("nettyudp", "replay exception " + e.getLocalizedMessage());
                        }
                    }
                });
                return;
            }
            Log.i("nettyudp", "sendCount > 600 will stop ");
            // Resetting the count lets a later start run its full length again. The battery-low
            // flag is also cleared once resending stops.
            sendCount = 0;
            isShowBatteryLow = false;
        }
    };

    private boolean shouldGoToLiveViewAfterConnectWIFI = false;

    private boolean hasCheckUpate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("canDecode", "H265:" + H264Stream.canDecodeH265());

        // Global values are set up before any layout is chosen. They are set up again each time
        // the window gains focus.
        ETGlobal.initValues(this, mSave);
        Log.i("TAG_COLOROS11", "oncreate:" + this);
        getFWVersion();

        initBackgroundService();

        EventBus.getDefault().register(this);

        if (ETVersion.isEDU()) {
            EduUserInfoList.init(this);
        }
        // 获取窗口宽度
        ETGlobal.GetWindowWidth(this);

        // 初始化保存IP
        mSave.edit().putString("ip", "10.10.1.1").apply();

        // The AO QR result is only rebuilt when storage permission is already granted at this
        // point.
        if (verifyStoragePermissions(this)) {
            initQRCodeResultForAO();
        }

        // The write-settings request is made only on API 23 to 28, and only while the permission
        // is missing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            if (!Settings.System.canWrite(this)) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (ETVersion.sOEM == ETVersion.OEM.kiwi) {
            setContentView(R.layout.mainmenu_kiwi);
            addShortcutIfNeeded();
        } else if (ETVersion.isMJCam()) {
            setContentView(R.layout.mainmenu_edu);
            addShortcutIfNeeded();
        } else {
            setContentView(R.layout.mainmenu);
        }

        // Views must be found before listeners and init() can use them.
        findView();

        setListener();

        init();

        initWifi();

        checkZeroByteImageAndFix();

        // This runs after init() and initWifi(), so the MJ/EDU API is created only once the Wi-Fi
        // helper is prepared.
        if (!ETGlobal.sIsShowHelp || (isShowManual && ETVersion.isLab()) || ETVersion.showPDFManula()) {
            showDialogToInputInfo();
        }

        // User data is cleared at startup as well as on exit.
        if (ETGlobal.sIsClearDataWhenExit) {
            ETGlobal.clearUserData(this);
        }

        if (ETVersion.isLab()) {
            // Lab builds search for cameras for 10000 ms.
            CameraSearcher.INSTANCE.search(10000L);
        }

        loader.init();
        showEulaIfNeeded();
    }

    private void showEulaIfNeeded() {
        // The EULA is shown only when the build defines one and the user has not yet agreed to it.
        if (ETVersion.getEula() != null) {
            if (!KoPaApplication.getAppContext().getSharePreference().getBoolean("com.did.agree.eula", false)) {
                EulaDialog.Companion.makeText(this);
            }

        }

    }

    private void initQRCodeResultForAO() {
        // With no saved JSON, the result is built only to be logged. With saved JSON, the camera
        // IP and SSID are replaced by the current camera settings and written back.
        if (ETVersion.isAO()) {
            String qrCodeJson = mSave.getString("com.talranex.qr_code_result", "");
            Log.i("MainMenu1", "should init qrcode " + qrCodeJson);
            if (TextUtils.isEmpty(qrCodeJson)) {
                QRCodeResult codeResult = QRCodeResult.newFromSharePreference(mSave);
                Log.i("MainMenu1", " init qrcode " + codeResult.camIP + codeResult.routerSSID);


            } else {
                QRCodeResult codeResult = new QRCodeResult(qrCodeJson);
                codeResult.camIP = CameraSetting.getShareInstance().getCamreaIP();
                codeResult.camSSID = CameraSetting.getShareInstance().getCamreaSSID();
                codeResult.saveToSharePreference(mSave);
            }
        }
    }

    private void showDialogToInputInfo() {

        initQRCodeFromCache();

        if (ETVersion.isEDU()) {
            if (mjApi == null) {
                mjApi = new EDUApi(mWifiUtil, this, mHandler);
            }
            Log.i("TAG_COLOROS11", "init mjapi " + mjApi + " " + this);
            mEchoHelper = new SmartEchoCancelActivity();
            mEchoHelper.onCreate(this);

            // With no users, the first-user dialog is shown and cannot be cancelled. Otherwise the
            // selected user is restored, if there is one.
            if (EduUserInfoList.getShareInstance().size() == 0) {
                showAddUserInfoDialog(true);
            } else {
                EduUserInfo info = EduUserInfoList.getShareInstance().selectedUser();
                if (info != null) {
                    updateLoginUserName(info);
                    showTipsToSwitchUser(info.name);
                    gotoLiveAfterOnCreate();
                }
            }

        } else {
            // The multi-live type reuses an existing API. Every other type always gets a new MJApi
            // and reads the QR result again.
            if (mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue())) {
                if (mjApi == null) {
                    mjApi = new EDUApi(mWifiUtil, this, mHandler);
                }
            } else {
                mjApi = new MJApi(mWifiUtil, this, mHandler);

                initMJApi();
            }
        }

    }

    private void initQRCodeFromCache() {
        String qrCodeJson = mSave.getString("com.talranex.qr_code_result", null);
        mQRCodeResult = new QRCodeResult(qrCodeJson);
    }

    private void gotoLiveAfterOnCreate() {
        // Only builds that are both AO and EDU go straight to live.
        if (ETVersion.isAO() && ETVersion.isEDU()) {
            initMJAndGoToLiveViewForAO();
            // After 500 ms the user list is attached to whichever activity is in front by then,
            // which need not be this one.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = ((KoPaApplication) getApplication()).getCurActivity();
                            userListDialog = UserListDialog.makeText(activity, MainMenu.this);
                        }
                    });
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        Log.i("TAG_COLOROS11", "onPause");
        // The create-user dialog is closed on every pause, even the first-user one. Nothing here
        // shows it again.
        if (createUserDialog != null && createUserDialog.isShowing()) {
            createUserDialog.dismiss();
        }
    }

    private UserListDialog userListDialog;
    private WeakReference<MAlertDialog> alertDialog;

    private void showAddUserInfoDialog(boolean isTheFirst) {
        try {
            Activity activity = ((KoPaApplication) getApplication()).getCurActivity();
            // With no current activity, or while the intro screen is in front, the dialog falls
            // back to this activity.
            if (activity instanceof IntroActivity || activity == null) {
                activity = this;
            }
            Log.i("MainMenu", "showAddUserInfoDialog " + activity + this);
            createUserDialog = new CreateUserDialog(activity, new
                View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens until the input passes the check, so the dialog stays
                        // open on bad input.
                        if (createUserDialog.checkInput()) {
                            Log.i("MainMenu", "create user info should dismiss");
                            EduUserInfo userInfo = createUserDialog.userInfo();
                            DeviceSearchResponder.INSTANCE.sendFinish();
                            EduUserInfoList.getShareInstance().addItemAndSelectIt(userInfo);
                            try {
                                // If dismissing fails, the user is still saved and the name
                                // updates still run.
                                createUserDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateLoginUserName(userInfo);
                            DeviceSearchResponder.INSTANCE.updateName();
                            if (userListDialog != null) {
                                userListDialog.update();
                            }
                            if (ETVersion.isAO()) {
                                initMJAndGoToLiveViewForAO(false);
                            }
                        }

                    }
                });
            // A first user cannot be skipped, so that dialog cannot be cancelled.
            createUserDialog.setCanCancel(!isTheFirst);
            createUserDialog.show();

        } catch (Exception e) {

        }

    }

    CreateUserDialog createUserDialog;

    private void showInputMethod() {

        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void updateLoginUserName(EduUserInfo userInfo) {
        if (userInfo == null) {
            mLoginUserNameTextView.setText("");
        } else {
            mLoginUserNameTextView.setText(userInfo.name);
        }

        // The device name is refreshed before it is read from MJApi.mDeviceName for the search
        // responder.
        if (mjApi != null) {
            mjApi.updateDeviceName();
        }
        DeviceSearchResponder.INSTANCE.setDeviceName(MJApi.mDeviceName);
        sendStudentInfo();
    }

    private void showSelectUserDialog() {
        userListDialog = UserListDialog.makeText(this, this);
    }

    private void heartBeat() {
        // Any earlier timer is cancelled, so only one heartbeat runs at a time.
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
        }
        heartBeatTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Log.i("handleData", "heartBeat start " + String.valueOf(mjApi));
                sendStudentInfo();
            }
        };

        // The first send happens at once, then every HEART_BEAT_INTERVAL ms, on the timer thread.
        heartBeatTimer.schedule(task, 0, HEART_BEAT_INTERVAL);
    }

    private void initMJApi() {
        String qrCodeJson = mSave.getString("com.talranex.qr_code_result", null); // 读取Wifi 后 和摄像头 IP 预览IP
        mQRCodeResult = new QRCodeResult(qrCodeJson);

        // Image-quality priority can only be switched off here, never on. USB cameras and the
        // 1200W IPC type turn it off.
        ETGlobal.isImageQualityPriority = ETGlobal.isImageQualityPriority && !mQRCodeResult.isUSBCamera() && mQRCodeResult.camType != ETGlobal.CAMERA_TYPE_IPC_1200W;
        Log.i("rtsp", "ETGlobal.isImageQualityPriority:" + ETGlobal.isImageQualityPriority);
        // 如果有摄像头信息则进行移动家庭版/教育版的初始化
        if (qrCodeJson != null && qrCodeJson.length() > 0 && mQRCodeResult.correctFormat) {

            if (ETVersion.isEDU()) {
                ETVersion.isLite = mQRCodeResult.isLite();
            }
            // 记录下当前的摄像头SSID
            if (mQRCodeResult.camSSID != null && mQRCodeResult.camSSID.length() > 0) {
                // An existing camera name is kept. The SSID only fills an empty one.
                if (EDUApi.getCameraName().isEmpty()) {
                    EDUApi.setCameraName(mQRCodeResult.camSSID);
                }
            }
            // 如果路由器SSID和密码不空 且 当前WIFI非路由器SSID
            if (mQRCodeResult.routerSSID != null && !mQRCodeResult.routerSSID.isEmpty() && mQRCodeResult.routerPWD != null && !mQRCodeResult.routerPWD.isEmpty() && (!mWifiUtil.isWifiEnable() || !mQRCodeResult.routerSSID.contentEquals(WifiUtils.getCurrentWiFiSSID(this))) && CameraSearcher.INSTANCE.getSelectedCamera() == null) {
                // The offer is made only in lab builds below Android Q.
                if (ETVersion.isLab() && !ETGlobal.isAboveAndroidQ()) {
                    final String ssid = mQRCodeResult.routerSSID;
                    final String pwd = mQRCodeResult.routerPWD;
                    String msg = getString(R.string.do_you_want_do_connect_to_wifi_now, ssid);
                    AlertDialog connectWiFiDialog = new AlertDialog.Builder(this).setMessage(msg).setCancelable(true).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            autoConnectWiFi(ssid, pwd);
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }

            }
            // 发现服务的IP 作为摄像头IP
            DeviceSearchResponder.INSTANCE.setCameraIP(mQRCodeResult.camIP);
        }
        // 否则让用户扫码
        else {
            showDialogToScanQRCode();
        }
    }

    private void autoConnectWiFi(final String ssid, final String pwd) {
        checkOpenWiFiPermission(new Runnable() {
            @Override
            public void run() {
                ThreadManager.getIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!mWifiUtil.isWifiEnable()) {
                            // From API 29 Wi-Fi cannot be switched on by the app, so the system
                            // settings are opened instead. No connection is attempted in that
                            // case.
                            if (android.os.Build.VERSION.SDK_INT >= 29) {
                                openWiFiSetting();
                                return;
                            }

                            // Below API 23 the permission is granted at install time. Without it
                            // Wi-Fi is left off, but the connection is still attempted.
                            if (android.os.Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                                mWifiUtil.enableWifi();
                            }
                        }
                        connectWifi(ssid, pwd);
                    }
                });
            }
        });
    }

    private void showDialogToScanQRCode() {
        try {
            boolean isShowDialogToScan = mSave.getBoolean("com.talranex.show_dialog_to_scan", false);
            if (!isShowDialogToScan || ETVersion.isEDU()) {
                // The flag is set before the dialog appears, so non-EDU builds ask at most once.
                // EDU builds ask every time.
                mSave.edit().putBoolean("com.talranex.show_dialog_to_scan", true).apply();
                AlertDialog connectWiFiDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.str_confirm_to_start_scan_qr_code)).setCancelable(true).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToScanQRCode();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Global values are set up again on every focus gain, not only at creation.
            ETGlobal.initValues(this, mSave);
        }
    }
}
