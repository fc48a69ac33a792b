/*
 * Main Android screen of the camera viewer: it picks a layout and logos for the build flavor,
 * loads the last scanned camera QR code from preferences, creates an MJApi or EDUApi client, joins
 * the Wi-Fi the QR code names and then starts UcamActivity for live view. Results come back two
 * ways: the clients are handed mHandler, whose MsgHandler switches on numbered codes, and other
 * components post EventBus Messages that onEventMainThread dispatches by their what code.
 * mQRCodeResult, mjApi and the static MJApi.mServerIP and MJApi.mRTSPIP are the state most methods
 * read and replace. Connection waits run on ThreadManager pools and sleep in polling loops, then
 * return through runOnUiThread to goToLiveView, which liveViewLock serialises. onCreate must run
 * findView, setListener and init before showDialogToInputInfo, because the views and the handler
 * they create are used by the clients built there.
 */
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
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.tools.ETTool;
import com.talranex.view.dialog.CustomTwoBtnDialog;
import me.drakeet.support.toast.ToastCompat;
import android.util.Pair;
import android.view.Gravity;
import com.talranex.common.tools.Rom;
import com.talranex.model.HomeworkList;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.google.zxing.integration.android.IntentIntegrator;
import com.talranex.common.camera.CameraType;
import com.talranex.common.tools.GpsUtil;
import com.yanzhenjie.permission.Action;
import java.util.List;
import android.os.Message;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.app.Dialog;
import android.graphics.Bitmap;
import androidx.core.content.FileProvider;
import com.talranex.common.service.SocketService;
import com.talranex.common.tools.QRCodeUtil;
import com.talranex.common.tools.Tools;
import com.talranex.model.DomainModel;
import com.talranex.model.HttpProtocol;
import com.talranex.view.dialog.ConfirmDialog;
import com.dortenia.rkapi.RKapi;
import de.mateware.snacky.Snacky;
import java.io.File;
import java.io.InputStream;
import org.apache.http.util.EncodingUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.util.DisplayMetrics;
import com.google.zxing.integration.android.IntentResult;
import com.talranex.view.dialog.SearchWifiIpDialog;
import java.util.Locale;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.EditText;
import com.talranex.view.dialog.SearchCameraDialog;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import util.UpdateAppUtils;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import com.talranex.common.network.wifi.UDPClient;
import it.sephiroth.android.library.tooltip.Tooltip;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 *  首页
 */
/**
 * 软件主界面
 */
public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick {
    // Storage Permissions variables
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Holds the same text as the preference key that checkZeroByteImageAndFix reads and writes as
     * a literal, so the two must be kept equal if either changes.
     */
    public static final String PREFERENCE_KEY_HAS_FIX_ZEARO_BYTE_IMAGE = "hasFixZeroByteImage";

    /**
     * Fetched lazily on the first getFWVersion call as service model 2 of DomainModel and
     * registered once under the tag "MainMenu"; later calls only send a new request through it.
     */
    private SyshttpModel mSyshttpModel;

    /**
     * Hidden by findView on every build that is not EDU.
     */
    private LinearLayout mMJInfoLayout;

    /**
     * After findView, mCurrentWifiTextView is rewritten by MsgHandler on Wi-Fi success or failure,
     * and mLoginUserNameTextView by updateLoginUserName; the latter is looked up only on EDU
     * builds, so updateLoginUserName depends on an EDU build.
     */
    private TextView mCurrentWifiTextView, mDeviceNameTextView, mRtspIPTextView, mRtspNumTextView, mCurrentCameraTextView, mIpadIDTextView, mLoginUserNameTextView;

    private ImageView mSwitchCameraButton;

    /**
     * Shows the bitmap that refreshQRCode draws from mQRCodeResult; its parent is made visible
     * only on AO builds.
     */
    private ImageView mQRCodeImageView;

    /**
     * Looked up only on EDU builds; the AO sizing in findView and the switch-user tooltip anchor
     * on it, and both run only on EDU builds.
     */
    private ImageView mLoginUserLogo;

    /**
     * Message codes for MsgHandler. This class sends some itself: connectWifi and
     * connectWifiForNoneExist send CONNECT_WIFI_CONNECTING before they start joining a network,
     * and OnNetWorkChange sends CONNECT_WIFI_FAIL or CONNECT_WIFI_SUCCESS 200 ms after a network
     * change.
     */
    public final static int CONNECT_WIFI_SUCCESS = 8;
    public final static int CONNECT_WIFI_FAIL = 9;
    public final static int CONNECT_WIFI_CONNECTING = 10;
    public final static int MJ_RETRY = 11;
    public final static int MJ_CONNECT_FAIL = 12;
    public final static int MJ_CONNECT_WRONG_SSID = 13;
    public final static int MJ_CONNECT_SUCCESS = 14;

    /**
     * Shares its case in MsgHandler with CONNECT_WIFI_CONNECTING, so both show the same
     * "connecting" toast except on AO builds.
     */
    public final static int MJ_CONNECTING = 15;

    /**
     * The class codes arrive from the EDU client; EDU_GIVE_CLASS and EDU_GIVE_CLASS_H265 both end
     * in handleGiveClass or showGivingClassText, and which one of the two codes acts depends on
     * whether teacher and device both support H265.
     */
    public final static int EDU_GIVE_CLASS = 16;
    public final static int EDU_PUSH_SCREEN = 17;
    public final static int EDU_STOP_GIVE_CLASS = 18;
    public final static int EDU_SEND_FAIL = 19;
    public final static int EDU_STOP_RECORD_SCREEN = 20;
    public final static int EDU_QUESTION = 21;
    public final static int EDU_QUESTION_FINISH = 22;

    /**
     * Second-phone codes: NEW_PHONE_SCAN asks this user, NEW_PHONE_WAIT and NEW_PHONE_ALLOW show
     * and clear a waiting dialog, and NEW_PHONE_ALLOW_AND_QUIT falls through in MsgHandler so
     * newPhoneDeny also runs after it.
     */
    public final static int NEW_PHONE_SCAN = 23;
    public final static int NEW_PHONE_DENY = 24;
    public final static int NEW_PHONE_WAIT = 25;
    public final static int NEW_PHONE_ALLOW = 26;
    public final static int NEW_PHONE_ALLOW_AND_QUIT = 27;

    /**
     * Handled by denyByTeacher, which closes the client and ends in KoPaApplication.exitAppList
     * once the user confirms the message box.
     */
    public final static int DENY_BY_TEACHER = 28;

    /**
     * Acted on only when EDUApi reports H265 support on both teacher and device; otherwise
     * EDU_GIVE_CLASS carries the class instead.
     */
    public final static int EDU_GIVE_CLASS_H265 = 29;

    /**
     * Period in milliseconds of heartBeat's timer; the first send happens at once because the task
     * is scheduled with zero delay.
     */
    public final static int HEART_BEAT_INTERVAL = 5000;

    /**
     * Built by initMorePopup on the first folder tap; the popup's buttons and any touch on its
     * view dismiss it and set this back to null, so the next tap builds a fresh window.
     */
    private PopupWindow popupWindow = null;

    /**
     * Each of these codes is matched in onRequestPermissionsResult or onActivityResult; a new code
     * needs its own branch there or the result goes to the superclass.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT = 103443;

    /**
     * Passed with the write-settings screen in onCreate; onActivityResult has no branch for it, so
     * that result only goes through the QR parse and then to the superclass.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 1099;

    /**
     * onActivityResult compares against the literal 1999 and onRequestPermissionsResult against
     * this constant; both call initQRCodeResultForAO, so the two values must stay equal.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1999;

    /**
     * Either an MJApi or an EDUApi, created by showDialogToInputInfo, the go-live methods,
     * onRestoreInstanceState or handleQRCodeScan. onDestroy, newPhoneDeny, denyByTeacher and
     * sendAllowAndQuit close it and set it to null, and timer and pool tasks read it later, so
     * most uses check for null first.
     */
    private MJApi mjApi = null;

    //接收信息的handler
    private Handler mHandler = null;

    /**
     * 二维码扫描结果
     */
    private QRCodeResult mQRCodeResult;

    /**
     * Set true after connectWifi or connectWifiForNoneExist has started joining a network; the
     * CONNECT_WIFI_SUCCESS handler reads it to decide whether to restart the client and then
     * clears it, so only a switch this class caused triggers a restart.
     */
    private boolean hasChangeNetwork = false;

    private boolean hasScanQRCode = false;

    /**
     * Firmware version taken from the "ver" field of the camera parameter response in
     * getFWVersion; keeps " --" until such a response arrives.
     */
    public static String strFW = " --";

    /**
     * Serialises goToLiveView, which is entered from the UI thread after several background waits.
     * Every early return in goToLiveView unlocks first, and any new return added there must do the
     * same or later callers block forever.
     */
    private Lock liveViewLock = new ReentrantLock();

    /**
     * Static so it survives this activity being recreated. It is set when a Wi-Fi join fails on
     * the ROM that Rom.isOppo() detects, and the non-EDU path of onRestoreInstanceState reads it
     * to resume through checkWiFiAndGoToLive, which clears it.
     */
    public static boolean shouldGoToLive = false;

    /**
     * True between onPause and onResume; checkWiFiAndGoToLive does not count its 50 ms polls while
     * this is set, so time in the background does not use up its timeout.
     */
    private boolean isPause = false;

    /**
     * Created in showDialogToInputInfo only on EDU builds; onEventMainThread uses it to push the
     * local microphone and play a remote stream for hands-up and question sessions.
     */
    private SmartEchoCancelActivity mEchoHelper;

    /**
     * Static: set when an in-class or give-class activity is started, cleared by stopGiveClass.
     * While it and giveClassActivity are both set, goToLiveView refuses to open the live view.
     */
    public static boolean isGivingClass = false;

    /**
     * Static, so the intro that findView launches is shown at most once per process even when
     * MainMenu is recreated.
     */
    public static boolean isShowManual = false;

    /**
     * Guard in showBlankScreen so repeated events start BlankScreenActivity only once while the
     * flag stays true.
     */
    public static boolean isBlankScreen = false;

    /**
     * Hands-up and question sessions exclude each other: 9004 starts hands-up only when neither
     * flag is set and 9002 starts a question only when neither is set; 9005 ends whichever is
     * active.
     */
    public static boolean mIsHandsUp = false;
    public static boolean mIsQuestion = false;

    /**
     * Built once in init and not cancelable; MsgHandler shows it for code 1 and dismisses it for
     * codes 2, 4 and 5.
     */
    private AlertDialog mConnDialog;

    /**
     * Shown by connectWiFiAndGoToLive while it waits for Wi-Fi and dismissed on the UI thread just
     * before it decides whether to open the live view.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Rebuilt on each CONNECT_WIFI_SUCCESS, capturing hasChangeNetwork as it was then, and posted
     * one second later only when that flag was true.
     */
    private Runnable mRetryRunnable;

    FindTask mFindTask;

    /**
     * Phones that were last allowed to view; when multi-live is off, sendAllowAndQuit sends each
     * of them a deny and then keeps only the phone just allowed.
     */
    private ArrayList<String> mConnectedPhoneList = new ArrayList<>();

    /**
     * Cancelled and replaced by heartBeat, since a cancelled Timer cannot schedule again. It is
     * also cancelled on network loss, a new QR scan, a deny, event 9059 and onDestroy.
     */
    private Timer heartBeatTimer = null;

    /**
     * Static; stopGiveClass finishes this activity and clears isGivingClass, and goToLiveView
     * refuses to start live view while it is set and a class is running.
     */
    public static Activity giveClassActivity = null;

    /**
     * One shared client so both update requests in checkUpdate reuse its connection pool and
     * dispatcher.
     */
    OkHttpClient client = new OkHttpClient();

    /**
     * Set to CONNECTING while this class is switching networks; the delayed check in
     * OnNetWorkChange skips sending CONNECT_WIFI_FAIL in that state, so the drop caused by our own
     * switch does not show "no connection".
     */
    private NetworkInfo.State mWifiState = NetworkInfo.State.UNKNOWN;

    /**
     * Both lock flags come from EDU events 9001 and 9020 and are passed to UcamActivity as
     * LOCK_VIDEO_PARAM and LOCK_HANDS_UP when goToLiveView starts it.
     */
    private boolean isLockVideoParameter = false;

    private boolean isLockHandsUp = false;

    /**
     * Its init runs at the end of onCreate, after the layout and the clients are set up.
     */
    OpenCVNativeLoader loader = new OpenCVNativeLoader();

    /**
     * Keeps to one low-battery message box at a time; cleared when the reply loop ends after its
     * 600th run or when event 9068 stops it.
     */
    private boolean isShowBatteryLow = false;

    /**
     * Each flag keeps one dialog of its kind open; newPhoneScan clears its flag on either button,
     * and newPhoneWait clears its flag when its box is confirmed or newPhoneAllow runs.
     */
    boolean isShowingNewPhoneScan = false;

    boolean isShowingNewPhoneWait = false;

    /**
     * Last full-screen flag parsed in handleGiveClass; a new full-screen setting is sent to the
     * class activity only when the flag differs from this.
     */
    private boolean mLastFullScreen = false;

    /**
     * Counts runs of replyRunnable; reset to 0 when the loop ends by itself and when event 9068
     * stops it.
     */
    private int sendCount = 0;

    /**
     * The UDP packet attached to event 9066, resent as is by replyRunnable once the user confirms
     * the low-battery box.
     */
    private DatagramPacket replyPacket = null;

    // Resends the reply packet once a second, up to 600 times
    private Runnable replyRunnable = new Runnable() {
        @Override
        public void run() {
            // Counted before the test, so runs 1 to 599 reschedule and send while run 600 only
            // resets the state; with one second between runs the loop lasts about ten minutes.
            sendCount++;
            Log.i("nettyudp", "sendCount " + sendCount);
            if (sendCount < 600) {
                // Rescheduled before the null check, so with no packet stored the loop still ticks
                // until its limit without sending.
                mHandler.postDelayed(MainMenu.this.replyRunnable, 1000L);
                if (replyPacket == null) {
                    return;
                }
                // Sending is moved to the cache pool because socket I/O on the main thread throws
                // on Android; a new socket is opened per send and closed in the finally block even
                // when the send fails.
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("nettyudp", "replay ");
                            DatagramSocket socket = new DatagramSocket();
                            try {
                                socket.send(replyPacket);
                                Log.i("nettyudp", "replay done");
                            } finally {
                                socket.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("nettyudp", "replay exception " + e.getLocalizedMessage());
                        }
                    }
                });
                return;
            }
            Log.i("nettyudp", "sendCount > 600 will stop ");
            // Resetting both lets the next 9066 event show the low-battery box and start a new
            // loop.
            sendCount = 0;
            isShowBatteryLow = false;
        }
    };

    /**
     * Set just before a multi-live Wi-Fi join so the MJ_CONNECT_SUCCESS or MJ_CONNECT_FAIL handler
     * opens live view; goToLiveView clears it on entry, so only the first of those results acts.
     */
    private boolean shouldGoToLiveViewAfterConnectWIFI = false;

    /**
     * Set by requestHttp when either update request returns a success status; until then each
     * onResume issues both requests again.
     */
    private boolean hasCheckUpate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs whether the decoder supports H265, the same capability the class-stream handling
        // compares with the teacher's.
        Log.i("canDecode", "H265:" + H264Stream.canDecodeH265());

        // Also rerun on every window focus gain, so values it reads from mSave are refreshed after
        // other screens change them.
        ETGlobal.initValues(this, mSave);
        Log.i("TAG_COLOROS11", "oncreate:" + this);
        // The first call registers the response handler and each call sends the camera parameter
        // request; its reply sets strFW and whether the camera speaks HTTP.
        getFWVersion();

        initBackgroundService();

        // Required for onEventMainThread to receive anything; onDestroy unregisters, so each
        // created instance registers exactly once.
        EventBus.getDefault().register(this);

        // Loads the saved users before showDialogToInputInfo checks whether any exist.
        if (ETVersion.isEDU()) {
            EduUserInfoList.init(this);
        }
        // 获取窗口宽度
        ETGlobal.GetWindowWidth(this);

        // 初始化保存IP
        mSave.edit().putString("ip", ETGlobal.fixedHost("10.10.1.1")).apply();

        // Returns true only when the permission is already granted; otherwise it requests it, and
        // onRequestPermissionsResult runs initQRCodeResultForAO when the answer arrives.
        if (verifyStoragePermissions(this)) {
            initQRCodeResultForAO();
        }

        // Only Android 6 to 9 are asked for the write-settings special permission; the user is
        // sent to the system screen, and a failure to open it is caught and logged.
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

        // Keeps the screen on while the menu is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Kiwi and MJCam builds use their own layouts; every layout must contain the view ids
        // findView looks up, or findView throws.
        if (ETVersion.sOEM == ETVersion.OEM.kiwi) {
            setContentView(R.layout.mainmenu_kiwi);
            addShortcutIfNeeded();
        } else if (ETVersion.isMJCam()) {
            setContentView(R.layout.mainmenu_edu);
            addShortcutIfNeeded();
        } else {
            setContentView(R.layout.mainmenu);
        }

        // Views must be found before listeners and init() can use them. findView() may open the
        // intro, whose result (request 19223) shows the student dialog.
        boolean introShownBefore = isShowManual;
        findView();

        setListener();

        // Creates mHandler; every client constructor is passed mHandler, so no client may be
        // created before this runs.
        init();

        // Binds to the Wi-Fi network only when Wi-Fi is on and connected and the build is not AO.
        initWifi();

        // Runs once per install, on the file pool.
        checkZeroByteImageAndFix();

        // This runs after init() and initWifi(), so the MJ/EDU API is created only once the Wi-Fi
        // helper is prepared. Also whenever findView() did not open the intro just now.
        if (!ETGlobal.sIsShowHelp || (isShowManual && ETVersion.isLab()) || ETVersion.showPDFManula() || isShowManual == introShownBefore) {
            showDialogToInputInfo();
        }

        // Clears stored user data on builds configured to wipe it.
        if (ETGlobal.sIsClearDataWhenExit) {
            ETGlobal.clearUserData(this);
        }

        // Lab builds start a ten-second camera search right away so a list is ready by the time
        // the user taps live.
        if (ETVersion.isLab()) {
            CameraSearcher.INSTANCE.search(10000L);
        }

        // Run after the layout and clients are set up.
        loader.init();
        // Checked last so the EULA dialog is created after the layout and any intro start.
        showEulaIfNeeded();
    }

    /**
     * Shows the EULA only when the build defines one and the "com.did.agree.eula" preference is
     * still false, so it reappears on every start until that preference becomes true.
     */
    private void showEulaIfNeeded() {
        if (ETVersion.getEula() != null) {
            if (!KoPaApplication.getAppContext().getSharePreference().getBoolean("com.did.agree.eula", false)) {
                EulaDialog.Companion.makeText(this);
            }

        }

    }

    /**
     * Runs on AO builds only. When a QR JSON is saved, it is parsed, its camera IP and SSID are
     * replaced with the values CameraSetting holds, and the result is written back, so the stored
     * QR code follows the camera settings.
     */
    private void initQRCodeResultForAO() {
        if (ETVersion.isAO()) {
            String qrCodeJson = mSave.getString("com.talranex.qr_code_result", "");
            Log.i("MainMenu1", "should init qrcode " + qrCodeJson);
            // With no saved JSON, a result is built from the individual preferences and logged;
            // nothing is saved in this branch.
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

    /**
     * Chooses the client from the build and the cached QR code. EDU builds keep an existing
     * EDUApi, start the echo helper, then either force creation of a first user or show the
     * selected user and, on AO, go live. Other builds use EDUApi for multi-live codes and
     * otherwise a new MJApi followed by initMJApi.
     */
    private void showDialogToInputInfo() {

        initQRCodeFromCache();

        // On EDU builds the echo helper is created here; a second call, from the intro result,
        // replaces it.
        if (ETVersion.isEDU()) {
            if (mjApi == null) {
                mjApi = new EDUApi(mWifiUtil, this, mHandler);
            }
            Log.i("TAG_COLOROS11", "init mjapi " + mjApi + " " + this);
            mEchoHelper = new SmartEchoCancelActivity();
            mEchoHelper.onCreate(this);

            // With no users, the dialog is not cancelable, so the user must create one before
            // doing anything else.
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
            // mQRCodeResult is never null here because initQRCodeFromCache always builds an
            // object, even from a null string.
            if (mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue())) {
                if (mjApi == null) {
                    mjApi = new EDUApi(mWifiUtil, this, mHandler);
                }
            } else {
                // Non-multi builds get a new MJApi on each call; initMJApi then validates the code
                // or asks for a scan.
                mjApi = new MJApi(mWifiUtil, this, mHandler);

                initMJApi();
            }
        }

    }

    /**
     * Always replaces mQRCodeResult with a new object, built from null when nothing is saved;
     * callers check correctFormat instead of null.
     */
    private void initQRCodeFromCache() {
        String qrCodeJson = mSave.getString("com.talranex.qr_code_result", null);
        mQRCodeResult = new QRCodeResult(qrCodeJson);
    }

    /**
     * Only for builds that are both AO and EDU: live view starts at once and, 500 ms later, the
     * user list opens on whichever activity is current then rather than on this one.
     */
    private void gotoLiveAfterOnCreate() {
        if (ETVersion.isAO() && ETVersion.isEDU()) {
            initMJAndGoToLiveViewForAO();
            // The delayed task is posted to mHandler, so onDestroy's removeCallbacksAndMessages
            // drops it if the menu closes first.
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

    /**
     * isPause lets checkWiFiAndGoToLive stop counting its timeout while the menu is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        Log.i("TAG_COLOROS11", "onPause");
        // The user dialog may be hosted on another activity, so it is dismissed here rather than
        // left attached while the menu is paused.
        if (createUserDialog != null && createUserDialog.isShowing()) {
            createUserDialog.dismiss();
        }
    }

    /**
     * Kept so adding, editing or deleting a user can refresh the open list.
     */
    private UserListDialog userListDialog;
    /**
     * Holds the waiting dialog from newPhoneWait weakly so a dialog whose activity is gone is not
     * kept alive; newPhoneAllow and newPhoneWait dismiss it when it is still showing.
     */
    private WeakReference<MAlertDialog> alertDialog;

    /**
     * Opens the create-user dialog on the current activity, or on this one when there is none or
     * the intro is in front. isTheFirst makes it non-cancelable. Any exception while building or
     * showing it is swallowed, so the call may show nothing.
     */
    private void showAddUserInfoDialog(boolean isTheFirst) {
        try {
            Activity activity = ((KoPaApplication) getApplication()).getCurActivity();
            // The intro may finish right away, so it is not used as the host window.
            if (activity instanceof IntroActivity || activity == null) {
                activity = this;
            }
            Log.i("MainMenu", "showAddUserInfoDialog " + activity + this);
            createUserDialog = new CreateUserDialog(activity, new
                View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (createUserDialog.checkInput()) {
                            Log.i("MainMenu", "create user info should dismiss");
                            EduUserInfo userInfo = createUserDialog.userInfo();
                            // The announcement of the old name is ended before the new user is
                            // added and selected, and updateName below announces the new one.
                            DeviceSearchResponder.INSTANCE.sendFinish();
                            EduUserInfoList.getShareInstance().addItemAndSelectIt(userInfo);
                            try {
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
            // The first user cannot be cancelled; later additions can.
            createUserDialog.setCanCancel(!isTheFirst);
            createUserDialog.show();

        } catch (Exception e) {

        }

    }

    /**
     * Shared by the add and edit flows; onPause dismisses whichever is open.
     */
    CreateUserDialog createUserDialog;

    private void showInputMethod() {

        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * A null user clears the label. The client's device name is refreshed before MJApi.mDeviceName
     * is read for the search responder, so the announced name matches the selected user; the
     * student info is then resent to the server.
     */
    protected void updateLoginUserName(EduUserInfo userInfo) {
        if (userInfo == null) {
            mLoginUserNameTextView.setText("");
        } else {
            mLoginUserNameTextView.setText(userInfo.name);
        }

        // Before any client exists, mDeviceName keeps whatever value it held, and that value is
        // what gets announced.
        if (mjApi != null) {
            mjApi.updateDeviceName();
        }
        // Runs even without a client, using the static name as it stands.
        DeviceSearchResponder.INSTANCE.setDeviceName(MJApi.mDeviceName);
        sendStudentInfo();
    }

    /**
     * This activity is the dialog's callback, receiving addUser, edit, deleteUser and
     * userDidSelect.
     */
    private void showSelectUserDialog() {
        userListDialog = UserListDialog.makeText(this, this);
    }

    /**
     * Restarts the heartbeat: any running timer is cancelled and a new Timer sends the student
     * info at once and then every HEART_BEAT_INTERVAL ms on the timer's own thread, so
     * sendStudentInfo also runs off the main thread.
     */
    private void heartBeat() {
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

        // Runs until cancelled; cancel alone ends it, after which heartBeat must build a new
        // Timer.
        heartBeatTimer.schedule(task, 0, HEART_BEAT_INTERVAL);
    }

    /**
     * Reloads the saved QR code. A correctly formatted code sets the lite flag, records the camera
     * name if none is set, may offer to join the router on lab builds and tells the search
     * responder the camera IP; otherwise the user is asked to scan.
     */
    private void initMJApi() {
        String qrCodeJson = mSave.getString("com.talranex.qr_code_result", null); // 读取Wifi 后 和摄像头 IP 预览IP
        mQRCodeResult = new QRCodeResult(qrCodeJson);

        // The image-quality flag can only be turned off here: a USB camera or the 1200W IPC type
        // forces it false, and nothing here turns it back on.
        ETGlobal.isImageQualityPriority = ETGlobal.isImageQualityPriority && !mQRCodeResult.isUSBCamera() && mQRCodeResult.camType != ETGlobal.CAMERA_TYPE_IPC_1200W;
        Log.i("rtsp", "ETGlobal.isImageQualityPriority:" + ETGlobal.isImageQualityPriority);
        // 如果有摄像头信息则进行移动家庭版/教育版的初始化
        if (qrCodeJson != null && qrCodeJson.length() > 0 && mQRCodeResult.correctFormat) {

            // The lite flag follows the scanned code only on EDU builds.
            if (ETVersion.isEDU()) {
                ETVersion.isLite = mQRCodeResult.isLite();
            }
            // 记录下当前的摄像头SSID
            if (mQRCodeResult.camSSID != null && mQRCodeResult.camSSID.length() > 0) {
                // An existing camera name is kept; only an empty one is filled from the QR SSID.
                if (EDUApi.getCameraName().isEmpty()) {
                    EDUApi.setCameraName(mQRCodeResult.camSSID);
                }
            }
            // 如果路由器SSID和密码不空 且 当前WIFI非路由器SSID
            if (mQRCodeResult.routerSSID != null && !mQRCodeResult.routerSSID.isEmpty() && mQRCodeResult.routerPWD != null && !mQRCodeResult.routerPWD.isEmpty() && (!mWifiUtil.isWifiEnable() || !mQRCodeResult.routerSSID.contentEquals(WifiUtils.getCurrentWiFiSSID(this))) && CameraSearcher.INSTANCE.getSelectedCamera() == null) {
                // Only lab builds below Android Q prompt; other builds take no Wi-Fi action here.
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
            // Shown once per install on non-EDU builds, every time on EDU builds.
            showDialogToScanQRCode();
        }
    }

    /**
     * After the Wi-Fi permissions are granted, work moves to the IO pool because connectWifi
     * blocks. Wi-Fi off on Android Q or newer opens the system Wi-Fi panel and stops; older
     * releases enable Wi-Fi when allowed and then join with the given password.
     */
    private void autoConnectWiFi(final String ssid, final String pwd) {
        checkOpenWiFiPermission(new Runnable() {
            @Override
            public void run() {
                ThreadManager.getIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        // On Android 6 and newer, Wi-Fi is enabled only with CHANGE_WIFI_STATE
                        // granted; without it the join is tried with Wi-Fi still off.
                        if (!mWifiUtil.isWifiEnable()) {
                            if (android.os.Build.VERSION.SDK_INT >= 29) {
                                openWiFiSetting();
                                return;
                            }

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

    /**
     * Non-EDU builds set the preference as they show the prompt, so it appears once per install;
     * EDU builds prompt every time. Any exception is swallowed.
     */
    private void showDialogToScanQRCode() {
        try {
            boolean isShowDialogToScan = mSave.getBoolean("com.talranex.show_dialog_to_scan", false);
            if (!isShowDialogToScan || ETVersion.isEDU()) {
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

    /**
     * Reloads global values whenever the menu regains focus, for example after returning from
     * settings.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ETGlobal.initValues(this, mSave);
        }
    }

    /**
     * Sets icons, visibility and sizes for the build flavor, wires the header buttons, may request
     * Bluetooth permission and may start the intro. Sizes come from ETGlobal.H and W, the window
     * height and width.
     */
    @Override
    public void findView() {
        ImageView cameraNavView = (ImageView) findViewById(R.id.mainNavCamera);
        cameraNavView.setImageResource(ETVersion.getMainLiveResourceID());

        // Turns off the default focus highlight on the live button, an API added in Android 8.
        if (26 <= Build.VERSION.SDK_INT) {
            findViewById(R.id.mainNavCamera).setDefaultFocusHighlightEnabled(false);
        }

        ((ImageView)findViewById(R.id.mainNavImage)).setImageResource(ETVersion.getMainFolderResourceID());
        ImageView helpNavView = (ImageView) findViewById(R.id.mainNavHelp);
        helpNavView.setImageResource(ETVersion.getMainWifiResourceID());
        ImageView settingNavView= (ImageView) findViewById(R.id.mainNavSetting);
        settingNavView.setImageResource(ETVersion.getMainSettingResourceID());
        findViewById(R.id.mainMenuFrameLayout).setBackgroundResource(ETVersion.getMainBackgroundColor());


        // Logo size scales with window height: H of 1080 gives a height of 360 and a width of 878,
        // from 360 × 2.44 truncated.
        if (ETVersion.sOEM == ETVersion.OEM.edu_logy_student) {
            findViewById(R.id.main_logy_parent).setVisibility(View.VISIBLE);
            View logoLogo = findViewById(R.id.main_logy_device);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoLogo.getLayoutParams();
            layoutParams.height = ETGlobal.H/3;
            layoutParams.width = (int)(layoutParams.height*2.44);
            logoLogo.setLayoutParams(layoutParams);
        }else if (ETVersion.isKopa()) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView kopaInfo = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaInfo.getLayoutParams();
            layoutParams.height = ETGlobal.H/6;
            layoutParams.width = (int)(layoutParams.height*7.14);
            kopaInfo.setLayoutParams(layoutParams);
            if (ETGlobal.getIsEnglishLanguage()) {
                kopaInfo.setImageResource(R.drawable.main_kopa_info_en);
            }
        }
        else if (ETVersion.sOEM == ETVersion.OEM.prime_cam) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView kopaInfo = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaInfo.getLayoutParams();
            layoutParams.height = ETGlobal.H/6;
            layoutParams.width = (int)(layoutParams.height*7.14);
            kopaInfo.setLayoutParams(layoutParams);
            kopaInfo.setImageResource(R.drawable.prime_main_info);
            ((ImageView) findViewById(R.id.main_kopa_logo)).setImageResource(R.drawable.prime_main_logo);
        }
        else if (ETVersion.sOEM == ETVersion.OEM.maitewei) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            findViewById(R.id.main_kopa_info).setVisibility(View.GONE);
            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            kopaLogo.setImageResource(R.drawable.maitewei_logo);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLogo.setLayoutParams(layoutParams);
        }
        else if (ETVersion.sOEM == ETVersion.OEM.gumiho) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            findViewById(R.id.main_kopa_info).setVisibility(View.GONE);
            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            kopaLogo.setImageResource(R.drawable.gumiho_logo);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLogo.setLayoutParams(layoutParams);
        }
        else if(ETVersion.sOEM == ETVersion.OEM.zhengneng){
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) info.getLayoutParams();
            // This flavor uses fixed pixel sizes, not sizes scaled to the window.
            layoutParams.height = 110;
            layoutParams.width = 662;
            info.setLayoutParams(layoutParams);
            info.setImageResource(R.drawable.zhengneng_info);

            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            kopaLogo.setImageResource(R.drawable.zhengneng_logo);
            RelativeLayout.LayoutParams kopaLayoutParams = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            kopaLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLogo.setLayoutParams(kopaLayoutParams);
        }
        else if(ETVersion.sOEM == ETVersion.OEM.cnmicro){
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            findViewById(R.id.main_kopa_info).setVisibility(View.GONE);
            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            kopaLogo.setImageResource(R.drawable.cnmicro_logo);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLogo.setLayoutParams(layoutParams);
        }
        else if ((ETVersion.sOEM == ETVersion.OEM.skyeview2)) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) info.getLayoutParams();
            // Width is 60% of W; with W = 1920 that is 1152, and 1152 / 8.29 truncates to a height
            // of 138.
            params.width = (int)(ETGlobal.W*0.6);
            params.height = (int)(params.width / 8.29);
            info.setLayoutParams(params);
            info.setImageResource(R.drawable.skye_view2_company_info);

            ImageView logo = (ImageView) findViewById(R.id.main_kopa_logo);
            logo.setImageResource(R.drawable.skye_view_logo);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) logo.getLayoutParams();
            params1.width  = 500;
            params1.height = 90;
            logo.setLayoutParams(params1);
        }
        else if ((ETVersion.sOEM == ETVersion.OEM.skyeview3)) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) info.getLayoutParams();
            // With W = 1920 the width is 960, and 960 / 4.15 truncates to a height of 231.
            params.width = (int)(ETGlobal.W * 0.5);
            params.height = (int)(params.width / 4.15);
            info.setLayoutParams(params);
            info.setImageResource(R.drawable.skye_view3_company_info);

            ImageView logo = (ImageView) findViewById(R.id.main_kopa_logo);
            logo.setImageResource(R.drawable.skye_view3_logo);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) logo.getLayoutParams();
            params1.width  = 460;
            params1.height = 90;
            logo.setLayoutParams(params1);
        }
        else if ((ETVersion.sOEM == ETVersion.OEM.topika_vision)) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) info.getLayoutParams();
            // With W = 1920 the width is 768, and 768 / 4.67 truncates to a height of 164.
            params.width = (int)(ETGlobal.W * 0.4);
            params.height = (int)(params.width / 4.67);
            info.setLayoutParams(params);
            info.setImageResource(R.drawable.topika_about);

            ImageView logo = (ImageView) findViewById(R.id.main_kopa_logo);
            logo.setImageResource(R.drawable.topika_logo);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) logo.getLayoutParams();
            // Tablets get a 600 × 192 logo and phones 450 × 144.
            params1.width  = isTablet(MainMenu.this) ? 600 : 450;
            params1.height = isTablet(MainMenu.this) ? 192 : 144;
            logo.setLayoutParams(params1);
        }
        else if (ETVersion.isNewRedTheme()) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            ImageView logo = (ImageView) findViewById(R.id.main_kopa_logo);
            // Leica hides the info image and uses a fixed-size logo with a 10-pixel start and top
            // margin.
            if (ETVersion.isLeica()) {
                info.setVisibility(View.GONE);
                logo.setImageResource(R.drawable.leica_logo);
                RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                logoParams.width  = isTablet(MainMenu.this) ? 300 : 200;
                logoParams.height = isTablet(MainMenu.this) ? 200 : 136;
                logoParams.setMarginStart(10);
                logoParams.topMargin = 10;
                logo.setLayoutParams(logoParams);
            }
            else if (ETVersion.sOEM == ETVersion.OEM.prime_cam_edu) {
                findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) info.getLayoutParams();
                layoutParams.height = ETGlobal.H/6;
                layoutParams.width = (int)(layoutParams.height*7.14);
                info.setLayoutParams(layoutParams);
                info.setImageResource(R.drawable.prime_main_info);
                logo.setImageResource(R.drawable.prime_main_logo);
            }
        }

        // AO builds swap the info banner for the QR code and drop the help button;
        // setMainButtonSize casts to LinearLayout params, so these buttons must sit in a
        // LinearLayout.
        if (ETVersion.isAO()) {
            findViewById(R.id.main_kopa_info).setVisibility(View.GONE);
            findViewById(R.id.qrcode_parent).setVisibility(View.VISIBLE);
            helpNavView.setVisibility(View.GONE);
            setMainButtonSize(cameraNavView);
            setMainButtonSize(findViewById(R.id.mainNavImage));
            setMainButtonSize(settingNavView);
        }

        // Looked up on every layout, so refreshQRCode requires each layout to contain this id.
        mQRCodeImageView = findViewById(R.id.scan_qrcode_to_acquire_image);

        /**
         * 点击wifi热点切换
         */
        findViewById(R.id.btn_switch_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Wi-Fi is off on Android 6 or newer and CHANGE_WIFI_STATE is not granted,
                // the tap does nothing; when Wi-Fi is on, a scan list is shown.
                if (!mWifiUtil.isWifiEnable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (MainMenu.this.checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                            showDialogToEnableWifi();
                        }
                    }
                    else {
                        showDialogToEnableWifi();
                    }
                }
                else {
                    searchWifiAndShow();
                }
            }
        });

        ImageView manual = (ImageView) findViewById(R.id.btn_manual);
        // Kiwi keeps the size from its layout; others use 40 dp on tablets and 20 dp on phones,
        // converted to pixels.
        if (ETVersion.sOEM != ETVersion.OEM.kiwi) {
            ViewGroup.LayoutParams layoutParams = manual.getLayoutParams();
            layoutParams.width = ETTool.dip2px(this, isTablet(this) ? 40 : 20);
            layoutParams.height = ETTool.dip2px(this, isTablet(this) ? 40 : 20);
            manual.setLayoutParams(layoutParams);
        }
        manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds with a PDF manual open HelpActivity; others open the intro.
                if (ETVersion.showPDFManula()) {
                    Intent intent = new Intent(MainMenu.this, HelpActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(MainMenu.this, IntroActivity.class);
                    startActivity(intent);
                }
            }
        });

        if (ETVersion.isEDU()) {
            try {
                Button btnTestPush = (Button) findViewById(R.id.btn_main_test_push);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Only EDU builds show the user name and logo; both open the user list.
            mLoginUserNameTextView = (TextView) findViewById(R.id.textview_login_user);
            mLoginUserNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectUserDialog();
                }
            });
            if (ETVersion.sOEM == ETVersion.OEM.edu_logy_student) {
                mLoginUserNameTextView.setTextColor(Color.BLACK);
            }
            mLoginUserLogo = (ImageView) findViewById(R.id.btn_main_user);
            mLoginUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectUserDialog();
                }
            });
            ViewGroup.LayoutParams layoutParams = mLoginUserLogo.getLayoutParams();
            layoutParams.width = ETTool.dip2px(this, isTablet(this) ? 40 : 20);
            layoutParams.height = ETTool.dip2px(this, isTablet(this) ? 40 : 20);
            mLoginUserLogo.setLayoutParams(layoutParams);
            mLoginUserLogo.setVisibility(View.VISIBLE);
        }

        mCurrentWifiTextView = (TextView) findViewById(R.id.currentWifi);
        mCurrentCameraTextView = (TextView) findViewById(R.id.current_camera_textview);
        mSwitchCameraButton = (ImageView) findViewById(R.id.btn_switch_camera);
        mRtspIPTextView = (TextView) findViewById(R.id.rtsp_ip);
        mIpadIDTextView = (TextView) findViewById(R.id.pad_id);
        mDeviceNameTextView = (TextView) findViewById(com.calravex.hplayer.R.id.device_name);
        mRtspNumTextView = (TextView) findViewById(R.id.rtmp_numm);
        mMJInfoLayout = (LinearLayout) findViewById(R.id.mj_info_layout);
        if (!ETVersion.isEDU()) {
            mMJInfoLayout.setVisibility(View.GONE);
        }

        // Lab builds use the Bluetooth name as the device name; on Android 12 and newer this first
        // needs BLUETOOTH_CONNECT, and the answer is handled in onRequestPermissionsResult.
        if (ETVersion.isLab()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(MainMenu.this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainMenu.this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
                } else {
                    performBluetoothOperation();
                }
            } else {
                performBluetoothOperation();
            }
        }

        // The intro is started for result 19223, and onActivityResult then calls
        // showDialogToInputInfo; setting isShowManual here keeps later creations from starting it
        // again.
        if (ETGlobal.sIsShowHelp && !isShowManual && ETVersion.showManulaForFirstTime()) {
            Intent mainMenuIntent = new Intent(this, IntroActivity.class);
            startActivityForResult(mainMenuIntent, 19223);
            isShowManual = true;
        }

        RelativeLayout.LayoutParams rlp;
        // AO sizing; mLoginUserLogo and mLoginUserNameTextView are touched only inside the EDU
        // check because they are looked up only on EDU builds.
        if (ETVersion.isAO()) {
            LinearLayout right = findViewById(R.id.right_corner_parent);
            rlp = (RelativeLayout.LayoutParams) right.getLayoutParams();
            rlp.height = ETTool.dip2px(MainMenu.this, 80);
            right.setLayoutParams(rlp);
            if (ETVersion.isEDU()) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mLoginUserLogo.getLayoutParams();
                layoutParams.width = ETTool.dip2px(this, 40);
                layoutParams.leftMargin = 10;
                layoutParams.rightMargin = 20;
                mLoginUserLogo.setLayoutParams(layoutParams);
                mLoginUserNameTextView.setTextSize(30);
            }
            ImageView manualAO = (ImageView) findViewById(R.id.btn_manual);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) manualAO.getLayoutParams();
            marginLayoutParams.width = ETTool.dip2px(this, 40);
            marginLayoutParams.leftMargin = 10;
            manualAO.setLayoutParams(marginLayoutParams);

            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            rlp = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            rlp.width = ETTool.dip2px(MainMenu.this, 296);
            rlp.height = ETTool.dip2px(MainMenu.this, 114);
            kopaLogo.setLayoutParams(rlp);
        }

        // A build with a nonzero icon resource shows it in the header.
        if (ETVersion.appIconInMainResourceID() != 0) {
            findViewById(R.id.app_icon_parent).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.app_icon)).setImageResource(ETVersion.appIconInMainResourceID());
        }
    }

    /**
     * Announces the Bluetooth adapter's name through DeviceSearchResponder; reached only after
     * BLUETOOTH_CONNECT is granted on Android 12 and newer, or directly on older releases.
     */
    @SuppressLint("MissingPermission")
    private void performBluetoothOperation() {
        // 蓝牙操作
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String deviceName = mBluetoothAdapter.getName();
        DeviceSearchResponder.INSTANCE.setDeviceName(deviceName);
    }

    /**
     * Refreshes the camera search before showing the camera list.
     */
    private void refreshCameraListDialog() {
        CameraSearcher.INSTANCE.refresh();
        MainMenu.this.showCameraListDialog();
    }

    /**
     * Fixed 150-pixel square; the cast requires a LinearLayout parent.
     */
    protected void setMainButtonSize(ImageView imageView) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = 150;
        layoutParams.height = 150;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Called from the user list; at ten users a toast refuses the add.
     */
    @Override
    public void addUser() {
        if (EduUserInfoList.getShareInstance().size() >= 10) {
            ToastCompat.makeText(this, R.string.str_exceed_max_user_count, Toast.LENGTH_SHORT).show();
            return;
        }
        showAddUserInfoDialog(false);
    }

    /**
     * Edits one user in a dialog on the current activity. After saving, the list is refreshed, and
     * only when the returned object is the selected user is the old announcement ended, the label
     * updated and the name and IP resent.
     */
    @Override
    public void edit(EduUserInfo u) {
        Activity activity = ((KoPaApplication) getApplication()).getCurActivity();
        createUserDialog = new CreateUserDialog(activity, u, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (createUserDialog.checkInput()) {
                    EduUserInfo selected = createUserDialog.userInfo();
                    EduUserInfoList.getShareInstance().update(selected);
                    try {
                        createUserDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (userListDialog != null) {
                        userListDialog.update();
                    }
                    // Compared by reference, so the refresh applies only when the dialog returns
                    // the same object the list holds as selected.
                    if(selected == EduUserInfoList.getShareInstance().selectedUser()) {
                        DeviceSearchResponder.INSTANCE.sendFinish();
                        MainMenu.this.updateLoginUserName(selected);
                        EDUChatAPI.getInstance().sendNameAndIP();
                        DeviceSearchResponder.INSTANCE.updateName();
                    }
                }
            }
        });
        createUserDialog.setCanCancel(true);
        createUserDialog.show();
    }

    /**
     * An index with no user does nothing, and the last remaining user cannot be deleted. On
     * confirm the user's folder is deleted before the entry, the list refreshed and the label set
     * to whichever user is then selected.
     */
    @Override
    public void deleteUser(int index) {
        EduUserInfo userInfo = EduUserInfoList.getShareInstance().objectAtIndex(index);
        if (userInfo == null) {
            return;
        }
        Activity activity = ((KoPaApplication) getApplication()).getCurActivity();
        if (EduUserInfoList.getShareInstance().size() == 1) {
            MAlertDialog.makeText(activity, getString(R.string.str_reserve_at_least_one_user), "OK");
            return;
        }
        String msg = String.format(getString(R.string.str_confirm_to_delete_user), userInfo.name);
        CustomTwoBtnDialog.makeText(activity, msg, "OK", new CustomTwoBtnDialog.OnOk() {
            @Override
            public void onOk() {
                // The index is read again when the user confirms, so it must still point at the
                // same entry then.
                ETGlobal.deleteUserRootPath(EduUserInfoList.getShareInstance().objectAtIndex(index));
                EduUserInfoList.getShareInstance().deleteItem(index);
                userListDialog.update();
                updateLoginUserName(EduUserInfoList.getShareInstance().selectedUser());
            }
        });
    }

    /**
     * Ends the old name's announcement, updates label and server, announces the new name and
     * reloads homework for the selected user.
     */
    @Override
    public void userDidSelect(int position) {
        DeviceSearchResponder.INSTANCE.sendFinish();
        updateLoginUserName(EduUserInfoList.getShareInstance().selectedUser());
        EDUChatAPI.getInstance().sendNameAndIP();
        DeviceSearchResponder.INSTANCE.updateName();
        //切换用户的时候，重新初始化作业
        HomeworkList.getShareInstance(MainMenu.this).read();
    }


    /**
     * Registers the broadcast receiver, sets the app name used for playback and creates mHandler
     * and the blocking connect dialog. An exception is only logged, so any step after the failing
     * one is skipped.
     */
    @Override
    public void init() {
        try {
            setBroadcastReceiver();
            ETVersion.setVLCCurrentAppName();
            ETGlobal.GetWindowHeight(this);
            ETGlobal.GetWindowHeight(this);
            // MsgHandler runs on the main thread's looper because it is created here during
            // onCreate.
            mHandler = new MsgHandler(this);
            // Not cancelable, so only MsgHandler codes 2, 4 or 5 close it.
            mConnDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.str_connect_wait)).setCancelable(false).create();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped on AO builds and when Wi-Fi is off. With Wi-Fi connected on Android 5 or newer the
     * helper binds to the Wi-Fi network; any exception shows a toast about CHANGE_NETWORK_STATE.
     */
    void initWifi() {
        try {
            if (ETVersion.isAO()) {
                return;
            }
            if (!mWifiUtil.isWifiEnable()) {
                return;
            }
            // isConnectWifi is checked first, so binding is asked for only when Wi-Fi is
            // connected.
            if (mWifiUtil.isConnectWifi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWifiUtil.bindWifiNetwork();
            }
        } catch (Exception e) {
            // The exception itself is dropped; only this toast reports it.
            ToastCompat.makeText(MainMenu.this, "Check your CHANGE_NETWORK_STATE permission", Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Wires the four header buttons; any exception is logged and leaves the remaining listeners
     * unset.
     */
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
                            // Settings get an RTSP IP from, in order, the server-reported
                            // MJApi.mRTSPIP, the scanned camera IP, or the build's default camera
                            // IP.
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
            // Alot builds replace all four icons and show a logo; an exception or OutOfMemoryError
            // while decoding leaves the icons as they were.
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
            // EduFull builds open a popup with photo and homework buttons; others go straight to
            // the photo browser.
            navImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap builds the popup; a later tap while it is still set dismisses
                    // it and shows the same window again at the centre.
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


    /**
     * Live button: loads the QR code if none is held, then picks a flow: AO, EDU, multi-live, or
     * the plain Wi-Fi join for other builds.
     */
    protected void touchOnFirstButton() {
        if (mQRCodeResult == null) {
            initQRCodeFromCache();
        }
        // AO is checked before EDU, so AO EDU builds skip the Wi-Fi join flow.
        if (ETVersion.isAO()) {
            Log.i("SocketService", "touch on first");
            initMJAndGoToLiveViewForAO();
        } else if (ETVersion.isEDU()) {
            Log.i("TAG_COLOROS11", "initMJApiAndGotoLiveView");
            initMJApiAndGotoLiveView();
        } else if (mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue())) {
            initMJApiAndGotoLiveViewForMultiLive();
        } else {
            // Plain builds do not force a join, show no camera picker and use a network search
            // instead of the QR camera list.
            connectWiFiAndGoToLive(false, false, false);
            Log.i("TAG_COLOROS11", "connectWiFiAndGoToLive");
        }
    }

    private void initMJAndGoToLiveViewForAO() {
        initMJAndGoToLiveViewForAO(true);
    }

    /**
     * With no QR code held, it is loaded from the cache, the camera name set and the QR image
     * redrawn. The RTSP IP always follows the QR code; the client starts only on EDU builds when
     * no server IP is known yet; live view opens only when goToLive is true.
     */
    private void initMJAndGoToLiveViewForAO(boolean goToLive) {
        // On this path mQRCodeResult was already set, so the camera name and QR image are not
        // refreshed.
        if (mQRCodeResult == null) {
            initQRCodeFromCache();
            Log.i("MainMenu1", "initMJAndGoToLiveViewForAO " + mQRCodeResult.routerSSID);
            Log.i("MainMenu1", "initMJAndGoToLiveViewForAO " + mQRCodeResult.camIP);
            EDUApi.setCameraName(mQRCodeResult.camSSID);
            refreshQRCode();
        }

        // Overwrites any server-reported RTSP IP with the camera IP from the QR code.
        MJApi.mRTSPIP = mQRCodeResult.camIP;
        // Only EDU builds start the client here, and only without a server IP; mjApi is expected
        // to exist on those builds.
        if (MJApi.isEmptyServerIP() && ETVersion.isEDU()) {
            mjApi.startUp(mQRCodeResult.camSSID);
        }
        if (goToLive) {
            goToLiveView(true);
        }
    }

    /**
     * Help button: AO builds enable Wi-Fi or list networks, EDU and lab builds open the scanner,
     * and other builds open HelpActivity.
     */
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


    /**
     * EDU live flow. A valid code sets up the client and RTSP IP, then takes one of three paths:
     * join the router and start the client; with no router info at all, let the user pick a
     * network; or start the client if needed and wait for the server IP. Invalid codes ask for a
     * scan; exceptions are logged.
     */
    private void initMJApiAndGotoLiveView() {
        try {
            if (mQRCodeResult == null) {
                initQRCodeFromCache();
                Log.i("MainMenu1", "initMJApiAndGotoLiveView init qrcode " + mQRCodeResult.routerSSID);
            }
            //从二维码中指定该直播是否为通宵
            if (mQRCodeResult.correctFormat) {
                // The lite flag is set again from the code because the user may have scanned a new
                // one since the last start.
                if (ETVersion.isEDU()) ETVersion.isLite = mQRCodeResult.isLite();
                if (mjApi == null) {
                    mjApi = new EDUApi(mWifiUtil, this, mHandler);
                }
                if (mQRCodeResult.camIP != null && mQRCodeResult.camIP.length() > 0) {
                    MJApi.mRTSPIP = mQRCodeResult.camIP;
                }
                // Same image-quality rule as initMJApi: a USB camera or the 1200W IPC type turns
                // the flag off.
                ETGlobal.isImageQualityPriority = ETGlobal.isImageQualityPriority && !mQRCodeResult
                        .isUSBCamera() && mQRCodeResult.camType != ETGlobal.CAMERA_TYPE_IPC_1200W;
                String curSSID = WifiUtils
                        .getCurrentWiFiSSID(MainMenu.this);

                // With no camera SSID in the code, the current Wi-Fi SSID is used as the camera
                // name for startUp.
                String camerSSID = null;
                if (mQRCodeResult.camSSID != null && mQRCodeResult.camSSID.length() > 0) {
                    EDUApi.setCameraName(mQRCodeResult.camSSID);
                    camerSSID = mQRCodeResult.camSSID;
                } else {
                    camerSSID = curSSID;
                }
                DeviceSearchResponder.INSTANCE.setCameraIP(mQRCodeResult.camIP);
                // The router credentials are chosen with the current scan results, so a code
                // carrying several routers can pick one that is in range.
                final Pair<String, String> ssidAndPwd = mQRCodeResult.getRouterSSIDAndPwd(mWifiUtil.getScanWifiResult());
                Log.i("TAG_COLOROS11", "connect wiif " + mQRCodeResult.hasRouterSSIDAndPwd() + " " + mWifiUtil.isWifiEnable() + " " + ssidAndPwd.first + " " + curSSID);
                // Joins when the code has router credentials and either Wi-Fi is off, or the
                // chosen SSID is not the current one and no server IP is known yet; a known server
                // IP means the current network already works.
                if (mQRCodeResult.hasRouterSSIDAndPwd() && (
                        !mWifiUtil.isWifiEnable() || (!ssidAndPwd.first.contentEquals(curSSID) && MJApi.isEmptyServerIP()))) {
                    Log.i("TAG_COLOROS11", "connect wiif ");
                    final String finalCamerSSID = camerSSID;
                    checkOpenWiFiPermission(new Runnable() {
                        @Override
                        public void run() {
                            ThreadManager.getIO().execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mWifiUtil.isWifiEnable()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            openWiFiSetting();
                                            return;
                                        }

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                                || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                                            mWifiUtil.enableWifi();
                                        }
                                    }

                                    // Marks the client to reconnect before the network changes
                                    // under it.
                                    MJApi.setNeedReconnect();
                                    // The callback reaches connectWifi's Q-and-newer path only;
                                    // there connectWifi returns false unless already on that SSID,
                                    // so on newer releases startUp comes from the callback and on
                                    // older ones from the return value.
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
                                    // Multi-live codes start the client with its second argument
                                    // false; EDU codes pass true.
                                    boolean isMultiLive = mQRCodeResult.isLite
                                            .contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue());
                                    Log.i("TAG_COLOROS11", "connect:" + connected + " MJApi.isEmptyServerIP():" + MJApi.isEmptyServerIP() + " " + mQRCodeResult.isLite);
                                    // Starts the client only if the join reported success, no
                                    // server IP is known yet, and the build is EDU or the code is
                                    // multi-live.
                                    if (connected && MJApi.isEmptyServerIP() && (ETVersion.isEDU() || (mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue())))) {
                                        mjApi.startUp(finalCamerSSID, !isMultiLive);
                                        Log.i("TAG_COLOROS11", "mjApi.startUp(finalCamerSSID);");
                                    } else if (!connected && Rom.isOppo() && ETGlobal.isAboveAndroidR() && ETGlobal.isBelowAndroid13()) {
                                        shouldGoToLive = true;
                                        return;
                                    }
                                    // On Android Q and newer it waits up to 30 s for the server
                                    // IP, otherwise up to 10 s, then opens live view either way.
                                    goToLiveViewWithCheckingConnected(false, ETGlobal.isAboveAndroidQ());
                                }
                            });

                        }
                    });
                } else if (TextUtils.isEmpty(mQRCodeResult.routerSSID) && (mQRCodeResult.routerSSIDMap == null
                        || mQRCodeResult.routerSSIDMap.isEmpty())) {
                    Log.i("TAG_COLOROS11", "should show gps and wifi list");
                    // Reached when the code carries neither a router SSID nor an SSID map, so the
                    // user must choose a network.
                    checkGPSThenShowWiFiList();
                } else {
                    Log.i("TAG_COLOROS11", "in else " + mQRCodeResult.routerSSID + " server ip " + MJApi.mServerIP);
                    boolean isMultiLive = mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue());
                    // Already on the right network: start the client if no server IP is known,
                    // then wait for one off the UI thread.
                    if (MJApi.isEmptyServerIP() && (ETVersion.isEDU() || (isMultiLive))) {
                        mjApi.startUp(camerSSID, !isMultiLive);
                    }
                    // Waiting sleeps, so it runs on the cache pool and returns to the UI thread
                    // itself.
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


    /**
     * Multi-live flow for non-EDU builds. If the device's IP is outside the expected subnet, it
     * joins the router, polls until the SSID matches and the join callback fired, reinitialises
     * the client socket and opens live view. Already in the subnet it goes live at once when the
     * code has router info, otherwise asks for a scan.
     */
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
            // The IPv4 address of this device; an empty value also counts as outside the subnet.
            String ip = WifiUtils.getIPAddress(true);
            Log.i("TAG_WIFI", "ip " + ip);

            // not yet on a 192.168.30.x network: connect to the router first
            if (TextUtils.isEmpty(ip) || !ip.startsWith(ETGlobal.fixedHost("192.168.30."))) {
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

                                // Marks the client to reconnect before the network changes.
                                MJApi.setNeedReconnect();
                                // success[0] becomes true only if connectWifi runs the callback,
                                // which it passes on only on its Android Q and newer path.
                                final Boolean[] success = new Boolean[1];
                                success[0] = false;
                                boolean connected = connectWifi(ssidAndPwd.first, ssidAndPwd.second, new Runnable() {
                                    @Override
                                    public void run() {
                                        success[0] = true;
                                    }
                                });
                                Log.i("TAG_WIFI", "connect:" + connected + " MJApi.isEmptyServerIP():" + MJApi.isEmptyServerIP() + " " + mQRCodeResult.isLite);
                                if (!connected && Rom.isOppo() && ETGlobal.isAboveAndroidR() && ETGlobal.isBelowAndroid13()) {
                                    shouldGoToLive = true;
                                    return;
                                }
                                // Lets the MJ_CONNECT_SUCCESS or MJ_CONNECT_FAIL handler open live
                                // view as well; goToLiveView clears the flag, so only the first
                                // caller acts.
                                shouldGoToLiveViewAfterConnectWIFI = true;
                                String curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                                Log.i("TAG_COLOROS11", "connection success? " + ETGlobal.mIsConnected + " curSSID:" + curSSID);
                                int timeCount = 0;
                                boolean needRefresDialog = false;
                                // Polls every 50 ms until the SSID matches and the callback has
                                // fired, 600 polls (30 s) pass, or the menu is destroyed.
                                while (!((curSSID.contentEquals(ssidAndPwd.first) && success[0]) || timeCount >= 40 * 15 || isDestroyed())) {
                                    try {
                                        Log.i("TAG_COLOROS11", "connection success? in while " + mWifiUtil.isConnectWifi() + " " + success[0]);

                                        Thread.sleep(50);
                                        curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    timeCount++;
                                    // 200 polls is 10 s; past that point the wait counts as slow,
                                    // and live view is not opened at the end on Android Q and
                                    // newer.
                                    if (timeCount == 40 * 5) {
                                        needRefresDialog = true;
                                    }
                                }
                                // Reinitialises the client socket after the wait, whether or not
                                // the join succeeded.
                                mjApi.reInitSocket();
                                Log.i("TAG_WIFI", "mjApi.startUp(finalCamerSSID);");
                                if (!isDestroyed()) {
                                    boolean finalRetryMax = needRefresDialog;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On Android Q and newer a wait that reached 10 s
                                            // skips live view; older releases always go live.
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
                // Already inside the subnet: without router info the user is asked to scan again
                // instead of choosing a network.
                if (TextUtils.isEmpty(mQRCodeResult.routerSSID) && (mQRCodeResult.routerSSIDMap == null
                        || mQRCodeResult.routerSSIDMap.isEmpty())) {
                    Log.i("TAG_WIFI", "should show gps and wifi list");
                    showDialogToScanQRCode();
                } else {
                    Log.i("TAG_WIFI", "in else " + mQRCodeResult.routerSSID + " server ip " + MJApi.mServerIP);
                    // The socket is reinitialised and live view opened on the UI thread without
                    // waiting for a server IP.
                    mjApi.reInitSocket();
                    Log.i("TAG_WIFI", "mjApi.startUp(finalCamerSSID);");
                    goToLiveView(false);
                }
            }
        } else {
            showDialogToScanQRCode();
        }
    }

    /**
     * Opens the photo browser, reusing it if it is already on top. When live view is locked by the
     * teacher and the live button is disabled, the RTSP IP and camera type are passed so the
     * browser can reach the camera.
     */
    private void goToPhotoBrowser() {
        Intent intent = new Intent(this, ShowPhotoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        boolean cameraEnable = findViewById(R.id.mainNavCamera).isEnabled();
        // The camera button is disabled by enableLive(false), so this checks the state set by
        // event 9061 or a lock-live QR code.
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

    /**
     * Sleeps in 100 ms steps until MJApi reports a server IP, the menu is destroyed, or the limit
     * passes: 100 steps is 10 s, 300 steps with mustWait is 30 s. It then calls goToLiveView on
     * the UI thread in every case, so it must run on a background thread.
     */
    private void goToLiveViewWithCheckingConnected(final boolean shouldVibrate, boolean mustWait) {
        // mustWait true allows 30 s instead of 10 s.
        int connectLoopCount = mustWait ? 300 : 100;
        for (int i = 0; i < connectLoopCount && MJApi.isEmptyServerIP() && !isDestroyed(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // goToLiveView may still refuse, for example with no server IP on EDU builds.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG_COLOROS11", "should go to live:" + MainMenu.this);
                goToLiveView(shouldVibrate);
            }
        });

    }

    /**
     * Like the checked variant but with no time limit; only a server IP or the menu's destruction
     * ends the wait, so it too must run off the UI thread.
     */
    private void goToLiveViewWithMustConnected() {
        Log.i("TAG_WIFI", "goToLiveViewWithMustConnected");
        // Ends only when a server IP appears or the menu is destroyed; goToLiveView is posted
        // afterwards in both cases.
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

    /**
     * Starts UcamActivity unless a check refuses: live view already in front, an expired beta, a
     * class in progress, no network on older releases, or no server IP on EDU. The intent gets
     * camera type, stream address and EDU lock states from the QR code, a selected camera or
     * MJApi.
     */
    private void goToLiveView(boolean shouldVibrate) {

        // Logs a stack trace to show which path asked for live view, since many flows call this.
        Log.d("TAG_COLOROS11", android.util.Log.getStackTraceString(new Exception()));
        // The lock is reentrant, so a nested call on the same thread does not block; each return
        // below unlocks before leaving.
        liveViewLock.lock();

        shouldGoToLiveViewAfterConnectWIFI = false;
        //control if jump twice
        if(KoPaApplication.getAppContext().getCurActivity() instanceof  UcamActivity){
            liveViewLock.unlock();
            return;
        }

        // Beta builds record the first open time and refuse live view once more than mBetaTimeout
        // seconds have passed; with mBetaTimeout = 60, an open 90000 ms after the first gives 90 >
        // 60, so it is refused.
        if (ETGlobal.sIsBeta) {
            long first = mSave.getLong(ETVersion.firstOpenDateKey(this), 0);
            Log.i("timestamp", "first " + first + " now:" + System.currentTimeMillis() + " timeout " + ETGlobal.mBetaTimeout);
            if (first == 0) {
                mSave.edit().putLong(ETVersion.firstOpenDateKey(this), System.currentTimeMillis()).apply();
            } else {
                // Milliseconds are divided by 1000 so the comparison is in seconds.
                if ((System.currentTimeMillis() - first) / 1000 > ETGlobal.mBetaTimeout) {
                    MAlertDialog.makeText(this, "版本已过期", "ok");
                    liveViewLock.unlock();
                    return;
                }
            }

        }

        // While a teacher's class is shown, live view must not cover it.
        if (giveClassActivity != null && isGivingClass) {

            liveViewLock.unlock();
            return;
        }
        // mIsConnected is set by the ping in MsgHandler and cleared on failure and in onDestroy.
        // AO builds and Android Q and newer skip this check; multi-live codes fail quietly without
        // a toast.
        if (!ETGlobal.mIsConnected && !ETVersion.isAO() && !ETGlobal.isAboveAndroidQ()) {
            if (mQRCodeResult == null || !mQRCodeResult.isMultiLive()) {
                ToastCompat.makeText(this, R.string.toast_network_no, Toast.LENGTH_LONG).show();

            }
        } else {
            Log.i("MainMenu1", "in goToLiveView server ip " + MJApi.mServerIP);

            // EDU builds other than AO need a server IP before live view; the dialog's button does
            // nothing.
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
            // Camera type comes from a camera picked in a lab search first, then a fixed type for
            // multi-live codes, then the type in the QR code.
            if(CameraSearcher.INSTANCE.getSelectedCamera() != null && ETVersion.isLab() ) {
                Log.i("CameraSearcher","CameraSearcher.INSTANCE.getSelectedCamera():"+CameraSearcher.INSTANCE.getSelectedCamera());
                intent.putExtra("CAMERA_TYPE", CameraSearcher.INSTANCE.getSelectedCamera().getCameraType());
            }else if(mQRCodeResult.isMultiLive()){
                intent.putExtra("CAMERA_TYPE", CameraType.IPC_IMX412_12mp_std);
            }else {
                Log.i("CameraSearcher","mQRCodeResult.camType:"+mQRCodeResult.getCamType());
                intent.putExtra("CAMERA_TYPE", CameraType.Companion.valueOfQrCode(mQRCodeResult.getCamType()));
            }
            // Debug mode replaces the stream address with a full URL and always allows the start.
            if(ETGlobal.isDebugModeOn) {
                intent.putExtra("RTSP_FULL_URL",ETGlobal.debugModeFullUrl);
                bok = true;
            }else if (ETVersion.isEDU()) {
                Log.i("TAG_COLOROS11", "mjApi:" + mjApi + " " + this);

                // EDU builds allow the start only with a known RTSP IP; the server IP, lock states
                // and hands-up state go along for UcamActivity.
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
                // For other builds, an empty, null or "null" stream URL in the code means the
                // address comes from a selected camera, whose type also decides image-quality
                // priority, or else the QR camera IP; otherwise the full URL is passed.
                if (!TextUtils.isEmpty(mQRCodeResult.isLite)) {
                    intent.putExtra("live.type", mQRCodeResult.isLite);
                }
                if (mQRCodeResult.curl == null || TextUtils.isEmpty(mQRCodeResult.curl) || mQRCodeResult.curl.contentEquals("null")) {
                    if (CameraSearcher.INSTANCE.getSelectedCamera() != null) {
                        // The selected camera's preference for the main stream overrides the flag
                        // set from the QR code.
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
                // Non-EDU builds always allow the start, even without any RTSP address.
                bok = true;
                if (mQRCodeResult != null && mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue())) {
                    Log.i("handleData", "mQRCodeResult.isLite:" + mQRCodeResult.isLite);

                    intent.putExtra("HIDE_LEFT_PARAM", true);
                }

            }
            // Without an address the start is refused with a toast only below Android Q on non-AO
            // builds; otherwise UcamActivity is started anyway.
            if (!bok && !ETVersion.isAO() && !ETGlobal.isAboveAndroidQ()) {
                ToastCompat.makeText(this, R.string.toast_network_no, Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }
        }

        liveViewLock.unlock();
    }

    /**
     * Requires at least one user first. The permissions asked depend on the release: with location
     * services on below Android Q, camera, Wi-Fi state and location; on Android 13 and newer,
     * camera, Wi-Fi state and nearby Wi-Fi devices; otherwise camera and Wi-Fi state. The scan
     * result returns through onActivityResult.
     */
    private void goToScanQRCode() {
        if (EduUserInfoList.getShareInstance().size() == 0) {
            showAddUserInfoDialog(true);
            return;
        }
        // Below Android Q with location on, location is requested too because reading the Wi-Fi
        // SSID then needs it.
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
            // Android 13 added NEARBY_WIFI_DEVICES for Wi-Fi scans, so it is asked for instead of
            // location.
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
     * Toggles the media popup: an existing window is only dismissed, and a missing one is built.
     * The offsets are not used by either branch.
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

    /**
     * Throws unconditionally; calling it ends the app with that exception unless a caller catches
     * it.
     */
    public void generateCrash() {
        throw new RuntimeException("This is a crash");
    }

    /**
     * Builds the media popup and dims the window to 50% alpha, which the dismiss listener
     * restores. A touch on the popup's view, or either button, dismisses it and clears
     * popupWindow.
     */
    private void initMorePopup(int vertOff, int horiOff, final String imgPath) {
        View popUpView = getLayoutInflater().inflate(
                R.layout.media_list, null, false);
        popupWindow = newMediaListPopupWindow(popUpView);
        WindowManager.LayoutParams params =
                MainMenu.this.getWindow().getAttributes();
        // Dimming is applied to this activity's own window, so the dismiss listener must restore
        // it or the menu stays dim.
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
        // Returning false lets the touch still reach the buttons after the popup is dismissed.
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
                return false;
            }
        });

        Button bntPhoto = popUpView.findViewById(R.id.bntPhoto);
        bntPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToPhotoBrowser();
                try {

                    popupWindow.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                popupWindow = null;
            }
        });


        Button bntVideo = popUpView.findViewById(R.id.bntVideo);
        bntVideo.setVisibility(View.GONE);
        Button bntHW = popUpView.findViewById(R.id.btn_homework);
        // The homework button appears only on EduFull builds; the video button is always hidden.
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

    /**
     * Tears down everything the menu started. The chat API is finished on the IO pool; EventBus is
     * unregistered; the connected flag is cleared; the announcement ends; the client is closed;
     * receivers, handler tasks, the push service, echo helper, heartbeat, camera search and Wi-Fi
     * lock are stopped. Background loops check isDestroyed and stop waiting.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Finishing the chat API may block, so it runs on the IO pool rather than in onDestroy.
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                EDUChatAPI.getInstance().finish();
            }
        });

        Log.i("TAG_COLOROS11", "ondestory");
        EventBus.getDefault().unregister(this);
        // Later checks in goToLiveView see no connection until a new ping succeeds.
        ETGlobal.mIsConnected = false;
        DeviceSearchResponder.INSTANCE.sendFinish();
        // Pool tasks still running read mjApi and null-check it, so clearing it here stops their
        // later client calls.
        if (mjApi != null) {
            mjApi.close();
            mjApi = null;
            Log.i("TAG_COLOROS11", "onDestroy mjApi = null;" + this);

        }

        cancelBroadcastReceiver();

        // Drops replyRunnable, mRetryRunnable and delayed dialogs so none of them runs against a
        // destroyed activity.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // isPushing and intent_bgd_service are shared with BaseActivity, so the push service stops
        // with the menu.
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


    /**
     * Only on the ROM Rom.isOppo() detects, on Android 11 and newer: the QR code is saved in its
     * encoded form so onRestoreInstanceState can resume a connection that was interrupted when the
     * activity was recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mQRCodeResult may be null after a scan or a deny, in which case nothing is saved.
        if (mQRCodeResult != null && Rom.isOppo() && ETGlobal.isAboveAndroidR()) {
            Log.i("TAG_COLOROS11", "onSaveInstanceState " + this);

            outState.putString("save.state.qrcode", mQRCodeResult.toSimpleFormatAndCaserEncry());
        }
    }

    /**
     * Restores the QR code saved by onSaveInstanceState, only on that ROM on Android 11 and newer.
     * If the router SSID matches the current one, or the SSID cannot be read, it rebuilds the EDU
     * client, starts it, sets the camera name and resumes going live off the UI thread; the key is
     * then removed.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundles without the key, or other devices, restore nothing here.
        if (savedInstanceState.containsKey("save.state.qrcode") && Rom.isOppo() && ETGlobal.isAboveAndroidR()) {
            Log.i("TAG_COLOROS11", "onRestoreInstanceState " + this);
            mQRCodeResult = new QRCodeResult(savedInstanceState.getString("save.state.qrcode"));
            String curSSID = WifiUtils.getCurrentWiFiSSID(this);
            // "<unknown ssid>" is what Android reports when it cannot read the SSID, so an
            // unreadable SSID is treated as a match.
            if (!TextUtils.isEmpty(mQRCodeResult.routerSSID) && (mQRCodeResult.routerSSID.contentEquals(curSSID) ||
                    curSSID.contentEquals("<unknown ssid>"))) {

                if (ETVersion.isEDU()) {
                    ETVersion.isLite = mQRCodeResult.isLite();
                }

                // Only EDU builds create a client here; other builds keep whatever they have.
                if (mjApi == null && ETVersion.isEDU()) {
                    mjApi = ETVersion.isEDU() ? new EDUApi(mWifiUtil, MainMenu.this, mHandler) : new MJApi(mWifiUtil, MainMenu.this, mHandler);
                    Log.i("TAG_COLOROS11", "new mjapi:" + this + " " + mjApi);
                }
                if ((mQRCodeResult.camIP != null) && (mQRCodeResult.camIP.length() > 0) && mjApi != null) {
                    MJApi.mRTSPIP = mQRCodeResult.camIP;
                }

                // The client is started only when the code names a camera SSID; multi-live codes
                // pass false as the second argument.
                if (!TextUtils.isEmpty(mQRCodeResult.camSSID)) {

                    if (mjApi != null) {

                        mjApi.startUp(mQRCodeResult.camSSID, !mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue()));
                    }
                }


                if (mQRCodeResult.camSSID != null && mQRCodeResult.camSSID.length() > 0) {
                    EDUApi.setCameraName(mQRCodeResult.camSSID);
                }


                // Both branches sleep, so they run on the cache pool.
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
                // Removed so a later restore of the same bundle does not resume again.
                savedInstanceState.remove("save.state.qrcode");

            } else {
                Log.i("TAG_COLOROS11", "onRestoreInstanceState routerSSID not match " + mQRCodeResult.routerSSID + " " + curSSID);
            }
        }
    }

    /**
     * Waits for mIsConnected with 50 ms polls, counting only polls taken while not paused, up to
     * 600 counted polls (30 s), or until the menu is destroyed. It then waits one more second,
     * refreshing the firmware info first on HTTP builds, and goes live on the UI thread, clearing
     * shouldGoToLive. It sleeps, so it must run off the UI thread.
     */
    private void checkWiFiAndGoToLive() {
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
            // Paused time is not counted, so a user on the system Wi-Fi panel does not use up the
            // 30 s.
            if (!isPause) {
                count++;
            }

        }

        Log.i("TAG_COLOROS11", "ETGlobal.mIsConnected:" + ETGlobal.mIsConnected + " isPause:" + isPause);
        Log.i("TAG_COLOROS11", "ETVersion.preferHttp" + ETVersion.preferHttp() + " " + WifiUtils.getIPAddress(true));
        // HTTP builds send the firmware request before the one-second pause so its reply can
        // update the HTTP flag first.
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
        // Skipped once destroyed, so shouldGoToLive then stays set.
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
                    goToLiveView(true);
                    shouldGoToLive = false;
                }
            });

        }

    }

    /**
     * Called when the client connects or a phone is allowed. heartBeat sends the student info at
     * once and every 5 s, and it is also sent here directly. EDU clients are then asked for lock
     * states, live state and the ban list, and non-lite builds reinitialise the server socket.
     */
    private void sendInfoAndAskState() {
        // Restarting the heartbeat cancels any timer left from an earlier connection.
        heartBeat();
        sendStudentInfo();
        if (mjApi instanceof EDUApi) {
            ((EDUApi) mjApi).askVideParameterLockState();
            ((EDUApi) mjApi).askHandsUpLockState();
            Log.i("handleResult", "askLiveState for 1");
            // askLiveState is sent twice, about 1 s and about 3 s after this point. An interrupt
            // during the first sleep skips the first ask, but the second one always runs. mjApi is
            // read when the task runs, so it sees any later reassignment; a menu closed meanwhile
            // (onDestroy clears mjApi) asks no more.
            ThreadManager.getIO().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        MJApi api = mjApi;
                        if (api != null) ((EDUApi) api).askLiveState();
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i("handleResult", "askLiveState for 2");
                    MJApi api = mjApi;
                    if (api != null) ((EDUApi) api).askLiveState();
                }
            });
            ((EDUApi) mjApi).getBanList();

            // Lite builds keep their server socket as it is.
            if (!ETVersion.isLite()) {
                ((EDUApi) mjApi).reinitServerSocket();
            }
        }
    }

    /**
     * Starts the blank-screen activity on the current activity, or on the menu when none is
     * current, once while isBlankScreen is false; the check runs on the UI thread so two events
     * cannot both pass it.
     */
    private void showBlankScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("EDUAPI", "showBlankScreen " + isBlankScreen);
                // Set before starting, so a second event arriving before the activity appears is
                // ignored.
                if (!isBlankScreen) {
                    isBlankScreen = true;
                    Activity activity = KoPaApplication.getAppContext().getCurActivity();
                    if (activity == null) {
                        activity = MainMenu.this;
                    }
                    Log.i("EDUAPI", "showBlankScreen " + isBlankScreen + " " + activity);
                    Intent intent = new Intent(activity, BlankScreenActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Called when the client reports the wrong SSID with the right one in the message bundle.
     * Empty values are only logged and the join is still tried. The credentials are saved into the
     * QR code, then the join runs on the IO pool and live view waits with no limit.
     */
    private void connectRightSSID(String ssid, String pwd) {
        Log.e("TAG_WIFI", "connectRightSSID:" + ssid);
        // Nothing stops here on empty values; the log line is the only effect.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(pwd)) {
            Log.e("TAG_WIFI", "connectRightSSID ssid or pwd is null " + ssid + " " + pwd);
        }
        // Saving the corrected credentials means the next start joins the right network.
        if (mQRCodeResult != null) {
            mQRCodeResult.routerSSID = ssid;
            mQRCodeResult.routerPWD = pwd;
            mQRCodeResult.saveToSharePreference(mSave);
        }
        //查看是否需要打开WiFi设置
        checkOpenWiFiPermission(new Runnable() {
            @Override
            public void run() {
                ThreadManager.getIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!mWifiUtil.isWifiEnable()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                //Android Q 跳转至系统WiFi设置页面
                                openWiFiSetting();
                                return;
                            } else {
                                mWifiUtil.enableWifi();
                            }
                        }
                        // Only one of the two triggers applies in a given call: the callback runs
                        // only on connectWifi's Android Q path, where it returns true only when
                        // already on that SSID without passing the callback on.
                        boolean connect = connectWifi(ssid, pwd, new Runnable() {
                            @Override
                            public void run() {
                                goToLiveViewWithMustConnected();
                            }
                        });
                        Log.i("TAG_WIFI", "connect:" + connect + " MJApi.isEmptyServerIP():" + MJApi.isEmptyServerIP());
                        // On older releases the return value is the only signal that the join
                        // started.
                        if (connect) {
                            goToLiveViewWithMustConnected();
                        }
                    }
                });
            }
        });
    }

    /**
     * Used when the client cannot show the class in-app. The payload is split on "#"; if it names
     * any IPv4 address but not this user's camera IP, event 9011 is posted; otherwise an in-class
     * screen is started, or event 9049 is posted when a class is already showing. Exceptions are
     * logged.
     */
    private void showGivingClassText(Message msg) {
        try {
            String dataStringPage = (String) msg.obj;
            if (dataStringPage != null && dataStringPage.length() > 0) {
                // Example: "a#b#<camera IP>" gives three parts; only the part equal to the QR
                // camera IP marks the class as this camera's.
                String[] parts = dataStringPage.split("#");

                String tStr = mQRCodeResult.camIP;
                // Matches a dotted IPv4 address with each octet from 0 to 255, so only address
                // parts are compared with the camera IP.
                Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

                boolean hasIP = false;
                boolean sIPiSMyCamera = false;

                for (String tIP: parts) {
                    if (pattern.matcher(tIP).matches()){
                        hasIP = true;
                        if (tIP.contentEquals(tStr)) {
                            sIPiSMyCamera = true;
                        }
                    }
                }

                // A class aimed at other cameras closes any in-class screen; a payload with no
                // address at all counts as this user's.
                if (hasIP && !sIPiSMyCamera) {
                    Message msgQuit = new Message();
                    msgQuit.what = 9011;
                    EventBus.getDefault().post(msgQuit);
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Checked on the UI thread so only one in-class screen is started per
                            // class.
                            if (!isGivingClass) {
                                isGivingClass = true;

                                Activity activity = KoPaApplication.getAppContext().getCurActivity();

                                // If live view is in front it is finished first and the in-class
                                // screen starts 500 ms later from the menu.
                                if (activity instanceof UcamActivity) {
                                    activity.finish();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(MainMenu.this , InClassActivity.class);
                                            MainMenu.this.startActivity(intent);
                                        }
                                    }, 500);
                                } else {

                                    if (activity == null) {
                                        activity = MainMenu.this;
                                    }

                                    KoPaApplication.getAppContext().finishUcamActivity();

                                    Intent intent = new Intent(activity , InClassActivity.class);
                                    activity.startActivity(intent);
                                }
                            } else {
                                Log.i("MainMenu", "should continue in showGivingClass");
                                // Already in class: event 9049 tells the in-class screen to
                                // continue instead of starting another.
                                Message message = new Message();
                                message.what = 9049;
                                EventBus.getDefault().post(message);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a list of [device IP, device name]; any other size does nothing. The scan guard
     * stays set because the user is not asked; MsgHandler then falls through into newPhoneDeny.
     */
    private void newPhoneAllowAndQuit(Message msg) {
        if (msg.obj instanceof List) {
            List<String> infos = (List<String>) msg.obj;
            // Exactly two entries: IP first, then name.
            if (infos.size() == 2) {
                if (isShowingNewPhoneScan) return;
                isShowingNewPhoneScan = true;
                String deviceIP = infos.get(0);
                String deviceName = infos.get(1);
                sendAllowAndQuit(deviceIP);
            }
        }
    }

    /**
     * Shows the deny message; on OK it stops the heartbeat, forgets the QR code in memory and in
     * preferences, ends the announcement, closes the client and exits the app.
     */
    protected void newPhoneDeny(){
        ETTool.MessageBox(this, getResources().getString(R.string.new_phone_deny), getResources().getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
                if (heartBeatTimer != null) {
                    heartBeatTimer.cancel();
                }
                // Removing the saved QR code means the next start asks for a new scan.
                mSave.edit().remove("com.talranex.qr_code_result").apply();
                mQRCodeResult = null;
                DeviceSearchResponder.INSTANCE.sendFinish();
                MainMenu.this.mjApi.close();
                MainMenu.this.mjApi = null;
                Log.i("TAG_COLOROS11", "newPhoneDeny mjApi = null;");
                KoPaApplication.exitAppList();
            }
        });
    }

    /**
     * The teacher refused this device: the heartbeat and client stop at once and the announcement
     * ends, then a message box is shown whose OK exits the app.
     */
    protected void denyByTeacher(){
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
        }
        if (mjApi != null) {
            mjApi.close();
        }

        mjApi = null;
        Log.i("TAG_COLOROS11", "denyByTeacher mjApi = null;");
        DeviceSearchResponder.INSTANCE.sendFinish();
        Activity activity = KoPaApplication.getAppContext().getCurActivity();
        // When live view is in front, it is finished and the box appears 500 ms later on the menu,
        // so the box is not attached to an activity that is closing.
        if (activity instanceof UcamActivity) {
            activity.finish();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ETTool.MessageBox(MainMenu.this, getResources().getString(R.string.deny_access), getResources().getString(R.string.ok), new Runnable() {
                        @Override
                        public void run() {
                            KoPaApplication.exitAppList();
                        }
                    });
                }
            }, 500);
        } else {

            // With no current activity the box is shown on the menu.
            if (activity == null) {
                activity = MainMenu.this;
            }
            Activity finalActivity = activity;
            ETTool.MessageBox(finalActivity, getResources().getString(R.string.deny_access), getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    KoPaApplication.exitAppList();
                }
            });

        }
    }

    /**
     * On the UI thread: closes the waiting dialog if it is still showing, clears its guard, tells
     * the user access was granted, goes live and starts the heartbeat and state requests.
     */
    protected void newPhoneAllow(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("newPhoneAllow", "in newPhoneAllow going to live");
                // The weak reference may already be cleared; each link is checked before
                // dismissing.
                if (alertDialog != null && alertDialog.get() != null && alertDialog.get().isShowing()) {
                    try {
                        alertDialog.get().dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    alertDialog = null;
                }
                isShowingNewPhoneWait = false;
                ToastCompat.makeText(MainMenu.this, R.string.new_phone_allow, Toast.LENGTH_SHORT).show();
                // Live view is asked for before the heartbeat restarts; goToLiveView may refuse,
                // but the state requests go out either way.
                goToLiveView(false);
                sendInfoAndAskState();
            }
        });
    }

    /**
     * Another phone scanned this device's code. With a [device IP, device name] list and no dialog
     * already open, asks the user on the current activity: yes allows that phone through
     * sendAllowAndQuit, no sends it a deny on the IO pool.
     */
    protected void newPhoneScan(Message msg){
        if (msg.obj instanceof List) {
            List<String> infos = (List<String>) msg.obj;
            if (infos.size() == 2) {
                // Guard set before the dialog so repeated scan messages do not stack dialogs; both
                // buttons clear it.
                if (isShowingNewPhoneScan) return;
                isShowingNewPhoneScan = true;
                String deviceIP = infos.get(0);
                String deviceName = infos.get(1);

                String title = String.format(getResources().getString(R.string.new_phone_scan_tips), deviceName);
                Activity curActivity = ((KoPaApplication) this.getApplication()).getCurActivity();
                curActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shown on the current activity via its own runOnUiThread, so it appears
                        // over live view as well as over the menu.
                        CustomTwoBtnDialog.makeText(curActivity, title, getResources().getString(R.string.yes), getResources().getString(R.string.no), new CustomTwoBtnDialog.OnOk() {
                            @Override
                            public void onOk(){
                                isShowingNewPhoneScan = false;
                                sendAllowAndQuit(deviceIP);
                            }
                        }, new CustomTwoBtnDialog.OnCancel() {
                            @Override
                            public void onCancel() {
                                isShowingNewPhoneScan = false;
                                ThreadManager.getIO().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sent on the IO pool because sendCmd uses the network.
                                        mjApi.sendCmd(MJApi.CMD_NEW_PHONE_DENY, deviceIP, 3);
                                    }
                                });

                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Grants the scanning phone access. Unless multi-live is allowed, the other clients are denied
     * and this device hands over: it forgets its QR code, stops pushing, closes the client after
     * 600 ms and exits after another 600 ms. With no QR code it returns before sending anything.
     */
    private void sendAllowAndQuit(String deviceIP) {
        if (mQRCodeResult == null) {
            return;
        }

        final String camSSID = mQRCodeResult.camSSID;

        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Single-viewer builds stop the heartbeat, end the client's session and deny
                    // every other connected phone, leaving only the new one on the list.
                    if (!ETVersion.allowMultiLive()) {
                        if (heartBeatTimer != null) {
                            heartBeatTimer.cancel();
                        }
                        mjApi.finishAPI(camSSID);

                        // The deny uses MJApi.mServerIP as read when the task runs.
                        for(String otherClient: mConnectedPhoneList){
                            mjApi.sendCmd(MJApi.CMD_NEW_PHONE_DENY, MJApi.mServerIP, otherClient);
                        }
                        mConnectedPhoneList.clear();
                        mConnectedPhoneList.add(deviceIP);
                    }
                    // The allow command goes to the new phone in all cases, after any denies.
                    mjApi.sendCmd(MJApi.CMD_NEW_PHONE_ALLOW, MJApi.mServerIP, deviceIP, 3);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // With multi-live allowed this device keeps running.
        if (ETVersion.allowMultiLive()) {
            return;
        }


        // Cleared at once so nothing else starts live view from this code while the shutdown is
        // pending.
        mQRCodeResult = null;
        mSave.edit().remove("com.talranex.qr_code_result").apply();

        if (isPushing) {
            stopService(intent_bgd_service);
            isPushing = false;
            intent_bgd_service = null;
        }

        // Runs in a separate pool task; the first 600 ms pause comes before the client is closed
        // and the second before the app exits.
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(600);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DeviceSearchResponder.INSTANCE.sendFinish();
                Log.i("handleData", "should close app");
                // mjApi is read when the task runs; another path that already closed and cleared
                // it leaves null here.
                mjApi.close();
                mjApi = null;
                Log.i("TAG_COLOROS11", "sendAllowAndQuit mjApi = null;");

                try {
                    Thread.sleep(600);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                KoPaApplication.exitAppList();
                Log.i("handleData", "close app finish");
            }
        });

    }

    /**
     * Shows "waiting for approval" on the current activity, one at a time. The dialog is kept
     * weakly so newPhoneAllow can close it, and confirming it clears the guard.
     */
    protected void newPhoneWait() {
        Activity curActivity = ((KoPaApplication) this.getApplication()).getCurActivity();
        if (curActivity == null) {
            return;
        }
        // The guard is set before the UI post so a second wait message before the dialog appears
        // is ignored.
        if (isShowingNewPhoneWait) return;
        isShowingNewPhoneWait = true;
        curActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertDialog != null && alertDialog.get() != null && alertDialog.get().isShowing()) {
                    try {
                        alertDialog.get().dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    alertDialog = null;
                }
                MAlertDialog dialog = MAlertDialog.makeText(curActivity, getResources().getString(R.string.new_phone_wait), getResources().getString(R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        isShowingNewPhoneWait = false;
                    }
                });
                alertDialog = new WeakReference<MAlertDialog>(dialog);
            }
        });
    }

    /**
     * Parses a class message: parts split on "#", the first a stream URL, the last a
     * "flag*width*height" full-screen setting, and in longer messages a second URL and device IPs.
     * It either starts or updates the class activity, or closes a running class and may restart
     * the screen push when the audio setting changed.
     */
    private void handleGiveClass(Message message) {
        String dataStringPage = (String) message.obj;
        if (dataStringPage != null && dataStringPage.length() > 0) {
            String[] parts = dataStringPage.split("#");
            // arg1 of 1 means the push should record audio.
            boolean recordAudio = message.arg1 == 1;
            String myIPAddress = WifiUtils.getIPAddress(true);

            Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
            boolean shouldGiveClass = false;

            // shouldGiveClass becomes true when any part equals this device's IPv4 address.
            for (String tIP: parts) {
                if (pattern.matcher(tIP).matches() && tIP.contentEquals(myIPAddress)){
                    shouldGiveClass = true;
                }
            }

            // A second part starting with "rtsp" or "rtmp", in any case, counts only when there
            // are at least three parts.
            boolean containsRTSP = parts.length > 2 && (parts[1].toLowerCase().indexOf("rtsp") == 0 || parts[1].toLowerCase().indexOf("rtmp") == 0);

            GiveClassActivity.GiveClassFullSetting giveClassFullSetting = null;

            // Start (or update) the class stream unless the stream is our own push or addressed to another device
            boolean giveClass = (parts.length == 2 || ((!containsRTSP) && shouldGiveClass))
                    || (parts.length == 3 && (containsRTSP) && !parts[1].contentEquals(EDUApi.pushURLString()))
                    || (parts.length > 3 && containsRTSP && !parts[1].contentEquals(EDUApi.pushURLString()) && shouldGiveClass);

            // Example "S#1*1920*1080": two parts, so giveClass is true; S becomes the stream URL
            // and the last part yields full screen 1920 × 1080.
            if (parts.length > 1) {
                dataStringPage = parts[0];
                // The last part is always read as the setting; other text simply fails the pattern
                // and leaves full screen off with zero size.
                String monitorURL = parts[parts.length - 1];

                // Last part: "<fullscreen flag>*<width>*<height>"
                String ptnString = "^(\\d{1})\\*(\\d+)\\*(\\d+)$";
                // The pattern is anchored, so find matches at most once: one digit for the flag,
                // then width and height.
                Pattern fullSettingPattern = Pattern.compile(ptnString);
                Matcher matcher = fullSettingPattern.matcher(monitorURL);

                boolean isFullScreen = false;
                int fullScreenWidth = 0;
                int fullScreenHeight = 0;
                // An overflowing width or height makes valueOf throw, and that match is skipped
                // with full screen turned back off.
                while (matcher.find()) {
                    if (matcher.groupCount() < 3) {
                        continue;
                    }

                    isFullScreen = matcher.group(1).contentEquals("1");

                    try {
                        fullScreenWidth = Integer.valueOf(matcher.group(2));
                        fullScreenHeight = Integer.valueOf(matcher.group(3));
                    }
                    catch (Exception e) {
                        continue;
                    }

                }


                // A setting is sent only when the flag changed since the last message and both
                // sizes are positive; the stored flag updates even when no setting is sent.
                if (isFullScreen != mLastFullScreen && fullScreenWidth > 0 && fullScreenHeight > 0) {
                    giveClassFullSetting = new GiveClassActivity.GiveClassFullSetting();
                    giveClassFullSetting.isFullScreen = isFullScreen;
                    giveClassFullSetting.width = fullScreenWidth;
                    giveClassFullSetting.height = fullScreenHeight;
                }

                // Updated whenever the message has more than one part, so the next change is
                // measured from this one.
                mLastFullScreen = isFullScreen;
            }

            if (giveClass) {
                // The port is shifted by this device's IP so each device reads a different port.
                String lastUrl = replaceUrl(dataStringPage, WifiUtils.getIPAddress(true));
                GiveClassActivity.GiveClassFullSetting finalGiveClassFullSetting = giveClassFullSetting;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Starts GiveClassActivity once; later messages go to it as events 9012
                        // (new full-screen setting) and 9006 (new URL).
                        if (!isGivingClass) {
                            Activity activity = ((KoPaApplication) MainMenu.this.getApplication()).getCurActivity();
                            if (activity == null) {
                                activity = MainMenu.this;
                            }

                            Intent intent = new Intent(activity , GiveClassActivity.class);
                            intent.putExtra("RTSP_FULL_URL", lastUrl);
                            if (finalGiveClassFullSetting != null) {
                                intent.putExtra("FULL_SCREEN_SETTING", finalGiveClassFullSetting);
                            }
                            activity.startActivity(intent);
                            isGivingClass = true;

                        } else {
                            // The setting event is posted before the URL event, so the class
                            // screen resizes before it switches stream.
                            if (finalGiveClassFullSetting != null) {
                                Message message = new Message();
                                message.what = 9012;
                                message.obj = finalGiveClassFullSetting;
                                EventBus.getDefault().post(message);
                            }

                            Message msg = new Message();
                            msg.what = 9006;
                            msg.obj = lastUrl;
                            EventBus.getDefault().post(msg);
                        }
                    }
                });
                Log.i("MainMenu", "give class " + lastUrl);
            } else {
                // A message not aimed at this device closes a running class with event 9011.
                if (isGivingClass) {
                    Message msgQuit = new Message();
                    msgQuit.what = 9011;
                    EventBus.getDefault().post(msgQuit);
                }

                Log.i("RECORD_AUDIO", "before " + isRecordAudio + " now" + recordAudio);
                // A running push whose audio setting differs from the new one is stopped and
                // restarted through the current activity's pushScreen with the new setting.
                if (isPushing && recordAudio != isRecordAudio) {
                    Log.i("RECORD_AUDIO", "should stop push");
                    stopService(intent_bgd_service);
                    this.isPushing = false;
                    isRecordAudio = recordAudio;
                    allowRecordScreen = false;
                    if (currentActivity != null) {
                        currentActivity.pushScreen();
                    }
                }
            }
        }
    }

    // Shifts the stream port by the last octet of myIP, rounded down to a multiple of 5
    private String replaceUrl(String url, String myIP) {
        // Example: port 8554 and this device's IP ending in .37 gives floor(37 / 5) × 5 = 35, so
        // the port becomes 8589. URLs starting with "rtmp" in any case, with fewer than three ":"
        // parts, without a path after the port, or an IP with fewer than four parts, are returned
        // unchanged.
        String newUrl = url;
        if (url != null && !url.toLowerCase().startsWith("rtmp")) {
            String[] parts = url.split(":");
            if (parts.length < 3) {
                return newUrl;
            }
            String[] parts2 = parts[2].split("/");
            if (parts2.length < 2) {
                return newUrl;
            }
            String port = parts2[0];
            String[] myParts = myIP.split("\\.");
            if (myParts.length < 4) {
                return newUrl;
            }
            // The last octet must be numeric; other text makes valueOf throw to the caller.
            int myIpDigit = Integer.valueOf(myParts[3]);
            // Rounding down to a multiple of 5 puts octets 35 to 39 on the same offset.
            int delta = (int)Math.floor(myIpDigit / 5.0) * 5;
            int deltaPort = Integer.valueOf(port) + delta;
            // String.replace changes every occurrence of the port text in the URL, not only the
            // port field.
            newUrl = url.replace(port, String.valueOf(deltaPort));
        }
        return newUrl;
    }

    /**
     * Wraps the text in single quotes for a shell, turning each embedded quote into '\'' (close,
     * escaped quote, reopen); for example a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Does nothing when no give-class activity is stored, so isGivingClass then stays as it is.
     */
    void stopGiveClass() {
        if (giveClassActivity != null) {
            giveClassActivity.finish();
            giveClassActivity = null;
            isGivingClass = false;
        }
    }

    // Dispatches EventBus messages by their what code
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message res) {
        Log.i("onEventMainThread", "main menu res " + res.what);
        // Event 9001 must carry an EDUDataStruct; only a video-parameter lock command updates the
        // lock flag.
        if (res.what == 9001) {
            if (((EDUApi.EDUDataStruct)res.obj).isLockVideoParamterCMD()) {
                isLockVideoParameter = ((EDUApi.EDUDataStruct) res.obj).isLockVideoParameter();
                Log.i("onEventMainThread", "main menu " + isLockVideoParameter);
            }
        }
         else if (res.what == 9004) {
             // Hands-up starts only when no audio session is active: the microphone is pushed to
             // the EDU audio URL and the stream in the event is played.
             if (!mIsHandsUp && !mIsQuestion) {
                 mIsHandsUp = true;
                 mEchoHelper.startPush(EDUApi.pushAudioURLString());
                 mEchoHelper.startPlay((String)res.obj);
             }
        }
        else if (res.what == 9005) {
            if (mIsHandsUp) {
                mEchoHelper.stopPush();
                mEchoHelper.stopPlay();
                mIsHandsUp = false;
            }
            // Checked separately from hands-up, so one event ends whichever session is active.
            if (mIsQuestion) {
                mIsQuestion = false;
                mEchoHelper.stopPush();
                mEchoHelper.stopPlay();
                Activity curActivity = ((KoPaApplication)getApplication()).getCurActivity();
                if (curActivity != null)
                {
                    Log.i("MainMenu", "end question " + mIsQuestion + " " + mIsHandsUp + " " + curActivity);
                    MAlertDialog.makeText(curActivity, "对话结束", "ok", new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
        else if (res.what == 9002) {
            // A question starts only when neither session is active; the question flag is set even
            // when no activity can show the dialog.
            Log.i("MainMenu", "start question " + mIsQuestion + " " + mIsHandsUp);
            if (!mIsQuestion) {
             if (!mIsHandsUp) {
                 Activity curActivity = ((KoPaApplication)getApplication()).getCurActivity();
                 if (curActivity != null) {
                     Log.i("MainMenu", "start question show dialog " + curActivity);
                     MAlertDialog.makeText(curActivity, getString(R.string.str_start_question), "ok", new Runnable() {
                         @Override
                         public void run() {
                         }
                     });
                 }
                 else {
                     Log.i("MainMenu", "question curactivity is null?");
                 }
                 // Set before audio starts so a second 9002 event is ignored; event 9042 then
                 // tells other screens a question began.
                 mIsQuestion = true;
                 EDUApi.startQuestion(MainMenu.this, true);
                 mEchoHelper.startPush(EDUApi.pushAudioURLString());
                 mEchoHelper.startPlay((String)res.obj);
                 Message message = new Message();
                 message.what = 9042;
                 EventBus.getDefault().post(message);
             }
            }
        }
        else if (res.what == 9003) {
            if (mIsQuestion) {
                mIsQuestion = false;
                mEchoHelper.stopPush();
                mEchoHelper.stopPlay();
                Activity curActivity = ((KoPaApplication)getApplication()).getCurActivity();
                if (curActivity != null)
                {
                    Log.i("MainMenu", "end question " + mIsQuestion + " " + mIsHandsUp + " " + curActivity);
                    MAlertDialog.makeText(curActivity, getString(R.string.str_question_is_over), "ok", new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
        else if (res.what == 9016) {
            // A new camera IP from the server; mQRCodeResult must be set when this arrives. The QR
            // image is redrawn with it.
            mQRCodeResult.camIP = (String) res.obj;
            refreshQRCode();
        }
        else if (res.what == 9015) {
            // A new camera SSID becomes both the QR code's camera SSID and the client's camera
            // name.
            String ssid = (String)res.obj;
            mQRCodeResult.camSSID = ssid;
            EDUApi.setCameraName(ssid);
            refreshQRCode();
        }
        else if (res.what == 9020) {
            // Only a hands-up lock command changes isLockHandsUp.
            if (res.obj instanceof EDUApi.EDUDataStruct) {
                if (((EDUApi.EDUDataStruct)res.obj).isLockHandsUpParamterCMD()) {
                    isLockHandsUp = ((EDUApi.EDUDataStruct)res.obj).isLockHandsUp();
                    Log.i("onEventMainThread", "main menu isLockHandsUp " + isLockHandsUp);
                }
            }
        }
        else if (res.what == 9061) {
            if (res.obj instanceof EDUApi.EDUDataStruct) {
                if (((EDUApi.EDUDataStruct)res.obj).isLockLiveParamterCMD()) {
                    // The live button is enabled or disabled only for camera types that
                    // ETGlobal.lockLive reports as lockable.
                    if (mQRCodeResult != null && ETGlobal.lockLive(mQRCodeResult.camType)) {
                        enableLive(((EDUApi.EDUDataStruct) res.obj).isAllowLive());
                        Log.i("onEventMainThread", "main menu isAllowLive " + isLockHandsUp);
                    }
                }
            }
        }
        else if (res.what == 9054) {
            // Opens the photo browser unless it is already in front, then shows a centred
            // "download started" toast.
            if (!(KoPaApplication.getAppContext().getCurActivity()
                    instanceof ShowPhotoActivity)) {
                goToPhotoBrowser();
            }
            try {
                Toast toast = Toast.makeText(KoPaApplication.getAppContext(), R.string.start_download,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (res.what == 9056){
            // A duration of 0 is passed to the snackbar builder; it is shown on the current
            // activity.
            Snacky.builder()
                    .setActivity(KoPaApplication.getAppContext().getCurActivity())
                    .setText(R.string.all_photos_downloaded_succeed)
                    .setDuration(0)
                    .success()
                    .show();

        }
        else if (res.what == 9058) {
            // Forgets the QR code in memory only; the saved copy stays in preferences.
            mQRCodeResult = null;
        }
        else if (res.what == 9033) {
            final String filePath = (String) res.obj;
            // On RK3399 boards the APK is installed silently with su; the path is shell-quoted so
            // spaces or quotes cannot split the command.
            if (Tools.Companion.isRK3399()) {
                ThreadManager.getFile().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is posted to the main thread because this runs on the file
                        // pool.
                        String path = shellQuote(filePath);
                        Log.i("EDUAPI", "pm install -r " + path);
                        RKapi.execSuCmd("pm install -r " + path);
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(KoPaApplication.getAppContext(), "开始安装:pm install -r " + path,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

            }
            else {
                // Other devices open the system installer on the file.
                File file = new File(filePath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                // On Android 7 and newer a file URI cannot be shared with another app, so a
                // FileProvider content URI with read permission is used; its authority must match
                // a provider declared in the manifest.
                if (Build.VERSION.SDK_INT >= 24) {
                    Uri apkUri = null;
                    //判断版本是否在24及以上
                    apkUri = FileProvider.getUriForFile(this, "com.apk.demo.fileprovider", file);

                    // Without this read grant the installer could not open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (res.what == 9062) {
            // A failed join prompts the user to remove the saved network by hand; OK opens Wi-Fi
            // settings.
            ConfirmDialog.makeText(this, null,
                    getString(R.string.str_connect_wifi_fail_delete_manual, res.obj),
                    getString(R.string.dialog_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
            }, getString(R.string.dialog_cancel), null);
        }
        else if (res.what == 9059) {
            // Purged and nulled so heartBeat creates a fresh timer later.
            if (heartBeatTimer != null) {
                heartBeatTimer.cancel();
                heartBeatTimer.purge();
                heartBeatTimer = null;
            }
        }
        else if (res.what == 9063) {
            // The event is handled by showBlankScreen, which posts to the UI thread itself.
            showBlankScreen();
        }
        else if (res.what == 9066) {
            // Falls back to the menu when no activity is current.
            Activity curActivity = KoPaApplication.getAppContext().getCurActivity();
            if (curActivity == null) {
                curActivity = this;
            }
            // A second low-battery event while the box is up is only logged.
            if (!isShowBatteryLow) {
                isShowBatteryLow = true;
                ETTool.MessageBox(curActivity, getResources().getString(R.string.low_battery_low_warnning),
                        getResources().getString(R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        Log.i("nettyudp", "mBatteryLowDailog = null");
                        Log.i("nettyudp", "mBatteryLowDailog " + (res.obj instanceof DatagramPacket));
                        // Starts resending the attached packet once the user confirms, only when
                        // the event carries one.
                        if (res.obj instanceof DatagramPacket) {
                            replyPacket = (DatagramPacket) res.obj;
                            mHandler.post(replyRunnable);
                        }
                    }
                });
            }
            else {
                Log.i("nettyudp", "mBatteryLowDailog is not null");
            }
        }
        else if (res.what == 9068) {
            Log.i("nettyudp", "receive EVENT_BATTERY_LOW_REPLY");
            // Stops the resend loop and clears its count and the box guard, so the next
            // low-battery event is shown again.
            mHandler.removeCallbacks(replyRunnable);
            isShowBatteryLow = false;
            sendCount = 0;
        }
    }

    /**
     * On loss, stops the heartbeat and, 200 ms later, reports failure unless this class is itself
     * switching networks. On connection, restarts the heartbeat if a server is known and, 200 ms
     * later, sends code 7 then CONNECT_WIFI_SUCCESS.
     */
    @Override
    void OnNetWorkChange(final Boolean isConnected) {
        // The 200 ms delay lets connectWifi set CONNECTING first when the loss comes from our own
        // switch.
        if (!isConnected) {
            Log.v("SocketService", "OnNetWorkChange false in MainMenu");
            if (heartBeatTimer != null) {
                Log.v(SocketService.class.getSimpleName(), "mainmenu cancel heartbeat");
                heartBeatTimer.cancel();
            }

            // The Handler is created on the calling thread's looper, so this callback must arrive
            // on a looper thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A drop during our own switch leaves the label and state unchanged.
                    if (mWifiState != NetworkInfo.State.CONNECTING) {
                        mHandler.sendEmptyMessage(9);
                        mWifiState = NetworkInfo.State.DISCONNECTED;
                    }
                }
            }, 200);
        } else {
            // Without a known server IP there is nothing to send heartbeats to.
            if (!MJApi.isEmptyServerIP()) {
                heartBeat();
            }

            Log.v("TAG_COLOROS11", "OnNetWorkChange true in MainMenu");
            // Code 7 has no case in MsgHandler; CONNECT_WIFI_SUCCESS updates the label and may
            // restart the client.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // mWifiState is set between the two messages, before CONNECT_WIFI_SUCCESS is
                    // handled.
                    mHandler.sendEmptyMessage(7);
                    mWifiState = NetworkInfo.State.CONNECTED;
                    mHandler.sendEmptyMessage(8);
                }
            }, 200);
        }
    }

    /**
     * Clears the pause flag, checks for updates and redraws the QR image on each return to the
     * menu.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        Log.i("TAG_COLOROS11", "onResume");
        // Does nothing after one update request has succeeded.
        checkUpdate();
        refreshQRCode();
    }

    /**
     * Only EDU clients send student info: this device's IPv4 address, the RTSP URL built from the
     * server IP, camera IP and quality flag, and the selected user. The heartbeat timer also calls
     * it on its own thread.
     */
    private void sendStudentInfo() {
        if (mjApi != null && mjApi instanceof EDUApi) {
            ((EDUApi) mjApi).sendStudentAllInfo(WifiUtils.getIPAddress(true), ETVersion.getFullRtspURL(MJApi.mServerIP,
                    EDUApi.mRTSPIP, ETGlobal.isImageQualityPriority),EduUserInfoList.getShareInstance().selectedUser());
        }
    }

    /**
     * Called only from EDU_PUSH_SCREEN; it casts mjApi to EDUApi without checking.
     */
    private void sendStudentRtmp() {
        Log.i("PUSH_SCREEN", "going to send");
        ((EDUApi) mjApi).sendStudentRTMP(WifiUtils.getIPAddress(true), ETVersion.getFullRtspURL(MJApi.mServerIP,
                EDUApi.mRTSPIP, ETGlobal.isImageQualityPriority));
    }

    /**
     * Does nothing without a QR code; otherwise draws the encoded code at 300 × density pixels, so
     * a density of 2 gives 600 × 600.
     */
    private void refreshQRCode() {
        if (mQRCodeResult != null) {
            Log.i("MainMenu", "refreshQRCode");
            // The same encoded form is saved by onSaveInstanceState, so the image and the saved
            // state hold one format.
            Bitmap bitmap = QRCodeUtil.createQRCodeBitmap(mQRCodeResult.toSimpleFormatAndCaserEncry(),
                    (int) (ETGlobal.D * 300),
                    (int) (ETGlobal.D * 300));
            mQRCodeImageView.setImageBitmap(bitmap);
        }
    }

    public String readFileSdcardFile(String fileName){
        try {
            InputStream in = getResources().openRawResource(R.raw.input_0);
            int length = in.available();
            byte [] buffer = new byte[length];
            in.read(buffer);
            EncodingUtils.getString(buffer, "UTF-8");
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The first call fetches the HTTP model and registers a handler; every call then sends the
     * camera parameter request. Code 80 carries the reply and code 10 marks the camera as not
     * HTTP. Always returns an empty string.
     */
    public String getFWVersion() {
        try {
            // Registered only once; a later call reuses the same handler.
            if (mSyshttpModel == null) {
                mSyshttpModel = (SyshttpModel)DomainModel.getInstance().getServiceModel(2);
                mSyshttpModel.register("MainMenu", new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        System.out.println("handleMessage::::::::" + msg.what);
                        // 80 is the reply with the URL, headers and data; 10 clears the HTTP flag.
                        switch(msg.what) {
                            case 80:

                                boolean isHttp = ETGlobal.isHttp();

                                Bundle b = msg.getData();
                                String url = b.getString("url");
                                // The HTTP flag is true only when the Server header equals the
                                // expected string exactly.
                                ETGlobal.setIsHttp("Server: OstecWireless".equals(b.getString("head")));
                                System.out.println("head::::::::"+b.getString("head"));
                                // Only the camera parameter URL updates the firmware version, the
                                // iris flag and the photo settings parsed from the XML.
                                if (HttpProtocol.getCameraParamUrl().equals(url)) {
                                    strFW = b.getString("ver");
                                    String xml = b.getString("data");
                                    ETGlobal.hasIris = xml.indexOf("Iris, Absolute") > 0;
                                    HttpProtocol.exW5PhotoSettingV2(xml);
                                }
                                // A switch from not-HTTP to HTTP refreshes an open live view so it
                                // uses the HTTP controls.
                                if (!isHttp && ETGlobal.isHttp()) {
                                    Activity curActivity = ((KoPaApplication)getApplication()).getCurActivity();
                                    if (curActivity instanceof UcamActivity) {
                                        ((UcamActivity) curActivity).refresh();
                                    }
                                }
                                break;
                            // Code 10 turns the HTTP flag off without refreshing live view.
                            case 10:
                                ETGlobal.setIsHttp(false);
                                break;
                        }
                    }

                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Sent on every call, also when the model was already set up.
        mSyshttpModel.send("MainMenu",HttpProtocol.getCameraParamUrl(),null);
        return "";
    }

    @Override
    public void onSuccess(String url, Bundle bundle) {
        super.onSuccess(url, bundle);
    }

    /**
     * Handles a homework file pushed to this device. If the target file exists, a dialog offers
     * overwrite, keep both or ignore; otherwise the entry is added and saved, the file copied, the
     * user offered to open homework, and event 9065 posted. Null paths are ignored and exceptions
     * logged.
     */
    void receiveNewFile(String filePath) {
        if (filePath == null) return;

        try {
            // The entry computes where the file belongs; that path decides whether it already
            // exists.
            HomeworkList.HomeworkData data = new HomeworkList.HomeworkData(filePath);
            final String toFile = data.getActualFileFullPath();
            File file = new File(toFile);
            Activity current = ((KoPaApplication)getApplication()).getCurActivity();
            final Activity curActivity = current != null ? current : this;
            final String fileName = ETGlobal.getFileNameFromFullPath(filePath);

            // An existing file is never replaced without asking the user.
            if (file.exists()) {
                if (curActivity == null) return;
                final Dialog myPopwindow = new Dialog(curActivity, R.style.customDialog);
                myPopwindow.setContentView(R.layout.media_list);
                TextView textView = (TextView)myPopwindow.findViewById(R.id.media_list_title);
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.format(getString(R.string.str_file_name_already_exists), fileName));
                Button bntPhoto = (Button) myPopwindow
                        .findViewById(R.id.bntPhoto);
                bntPhoto.setText(R.string.str_override_old_file);
                // Overwrite deletes and copies the file without adding a new list entry or posting
                // 9065.
                bntPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        file.delete();
                        ETGlobal.copySdcardFile(filePath, data.getActualFileFullPath());
                        try {
                            myPopwindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                Button bntVideo = (Button) myPopwindow
                        .findViewById(R.id.bntVideo);
                bntVideo.setText(R.string.str_keep_both);
                bntVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Keep both adds a random number from 0 to 99999 before the dot: "hw.pdf"
                        // becomes "hw_4821.pdf"; every dot in the name gets the suffix.
                        int randNum = (int) (Math.random() * 100000);
                        String randName = String.format("_%d.", randNum);
                        // The copy gets its own entry, and 9065 tells homework screens to refresh.
                        HomeworkList.HomeworkData homeworkData = new HomeworkList.HomeworkData(
                                data.getActualFileName().replace(".", randName));
                        ETGlobal.copySdcardFile(filePath, homeworkData.getActualFileFullPath());
                        HomeworkList.getShareInstance(MainMenu.this).add(homeworkData);
                        Message message = new Message();
                        // Event 9065 tells open homework screens to reload.
                        message.what = 9065;
                        EventBus.getDefault().post(message);
                        try {
                            myPopwindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                Button bntCamera = (Button) myPopwindow
                        .findViewById(R.id.btn_homework);
                bntCamera.setText(R.string.str_ignore);
                bntCamera.setVisibility(View.VISIBLE);
                bntCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            myPopwindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The attached-dialog window type keeps it tied to its activity's window.
                myPopwindow.getWindow().setType(
                        WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                myPopwindow.show();
            } else {
                // Saved before copying so the list knows the file even if the copy fails.
                HomeworkList homeworkList = HomeworkList.getShareInstance(this);
                homeworkList.add(data);
                homeworkList.save();
                ETGlobal.copySdcardFile(filePath, data.getActualFileFullPath());
                Log.i("curactivity", "curactivity " + curActivity);
                // The view button does not reopen homework when that screen is already current.
                if (curActivity != null) {
                    CustomTwoBtnDialog.makeText(curActivity, getString(R.string.str_received_new_homework),
                            getString(R.string.str_view),
                            getString(R.string.str_close), new CustomTwoBtnDialog.OnOk() {
                        @Override
                        public void onOk() {
                            if (!(curActivity instanceof ShowHomeworkActivity)) {
                                Intent intent = new Intent(MainMenu.this, ShowHomeworkActivity.class);
                                startActivity(intent);
                            }
                        }
                    }, null);
                }
                Message message = new Message();
                message.what = 9065;
                EventBus.getDefault().post(message);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces English resources on the Optex and iJcam builds by changing the locale of the current
     * resources; other builds keep the system language.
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

    /**
     * Joins a network the user picked from the scan list, EDU builds only. Work runs on the cache
     * pool after the permissions: Wi-Fi is enabled if needed, the join is tried without a
     * password, a reported success starts the AO flow, and live view is opened after waiting up to
     * 10 s for a server IP.
     */
    protected void clickOKToConnectWiFI(final String ssid) {
        // Non-EDU builds ignore the choice.
        if (!ETVersion.isEDU()) return;
        checkOpenWiFiPermission(new Runnable() {
            private void connectWiFI() {
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!mWifiUtil.isWifiEnable()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                openWiFiSetting();
                                return;
                            }

                            if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                                mWifiUtil.enableWifi();
                            }
                        }

                        // With no password, older releases ask for one in a dialog when the
                        // network is not saved, and connectWifi then returns false.
                        if (connectWifi(ssid, null)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initMJAndGoToLiveViewForAO();
                                }
                            });
                        }
                        // Live view is attempted even when the join failed.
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
     * Starts joining ssid and reports whether it may be used at once. On Android Q and newer:
     * already on it returns true; otherwise any saved profile is removed, connectWifiForNoneExist
     * starts with the callback, and false is returned. Older releases: a saved profile is used
     * directly; with none, a password starts a new join, and no password asks for one.
     */
    private boolean connectWifi(final String ssid, final String password, final Runnable runnable) {
        try {
            Log.d("TAG_WIFI", android.util.Log.getStackTraceString(new Exception()));
            WifiConfiguration wifiConf = mWifiUtil.IsExsits(ssid);
            String currentWl = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
            android.util.Log.v("TAG_COLOROS11", "going to connect:" + ssid + " current is " + currentWl + " conf:" + wifiConf);
            // On Android Q and newer this method returns true only when the SSID is already
            // current; a started join reports through runnable.
            if (ETGlobal.isAboveAndroidQ()) {
                if (ssid.equalsIgnoreCase(currentWl)) {
                    return true;
                }
                // Removing the saved profile lets the new join use the QR password.
                if (wifiConf != null) {
                    Log.i("TAG_COLOROS11", "should remove conf");
                    mWifiUtil.removeNetwork(wifiConf);
                }
                // Its result is not returned; execution falls through to the final return false.
                connectWifiForNoneExist(ssid, password, runnable);
            } else {
                // Below Android Q a saved profile is joined without the password.
                if (wifiConf != null) {
                    if (ssid.equalsIgnoreCase(currentWl)) {
                        Log.v("TAG_WIFI", "same with connected ssid");
                        if (ETVersion.isAO()) {
                            mQRCodeResult.routerSSID = ssid;
                            mQRCodeResult.saveToSharePreference(mSave);
                        }
                        return true;
                    }

                    // Marks the client to reconnect, sets CONNECTING so OnNetWorkChange ignores
                    // the drop, and sends the connecting message.
                    needReconnect();
                    mWifiState = NetworkInfo.State.CONNECTING;
                    mHandler.sendEmptyMessage(10);
                    // A false result means the system refused the saved profile, and the state
                    // goes back to UNKNOWN.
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
                    hasChangeNetwork = true;
                    return true;
                }
                // Not saved but with a password: create and join the network; the callback is not
                // passed on here.
                if (password != null) {
                    return connectWifiForNoneExist(ssid, password);
                }
                // Not saved and no password: the prompt needs the UI thread, and this returns
                // false.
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

    /**
     * Creates a cancelable connecting dialog; cancelling it only dismisses it, and the connection
     * attempt continues in the background.
     */
    private LoadingDialog showConnectingDialog() {
        LoadingDialog loadingDialog = new LoadingDialog(MainMenu.this, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    Log.i("LoadingDialog", "onCancel");
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.i("LoadingDialog", e.getLocalizedMessage());
                    e.printStackTrace();

                }
            }
        });


        // Back and outside touches both close it.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);
        return loadingDialog;
    }

    private void showDialogToEnableWifi() {
        showDialogToEnableWifi(null);
    }

    /**
     * Asks before enabling Wi-Fi. Below Android Q it enables Wi-Fi when allowed and then runs
     * runnable on the UI thread; on Android Q and newer it opens the system Wi-Fi panel and
     * runnable is not run.
     */
    private void showDialogToEnableWifi(final Runnable runnable) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.str_enable_wifi_confirm))
                .setCancelable(true).setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Below Android Q Wi-Fi is switched on directly; on 6.0 and newer
                                // only with CHANGE_WIFI_STATE granted, while runnable still runs
                                // without it.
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


    /**
     * Reads scan results on the IO pool, then on the UI thread shows a toast when none are found
     * or a list whose choice goes to clickOKToConnectWiFI.
     */
    private void searchWifiAndShow() {
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                final List<String> ssidList = mWifiUtil.getScanWifiResult();
                Log.i("MainMenu1", ssidList.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty scan gives only a toast; no list is shown.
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
     * Asks for location permission before scanning, since SSIDs are readable only with it, then
     * shows the scan list.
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
        // 19223 is the intro finishing and 1999 the storage request code; the QR parse below still
        // runs for every result.
        if (requestCode == 19223) {
            showDialogToInputInfo();
        } else if (requestCode == 1999) {
            initQRCodeResultForAO();
        }
        // parseActivityResult returns null unless the request code is the scanner's, so other
        // results go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, data);
        // A cancelled scan still gives a non-null result with null contents; handleQRCodeScan
        // checks for that.
        if (result != null) {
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
     * Runs runnable after the Wi-Fi permissions are granted. A release string of exactly "6.0"
     * runs it directly; with location services on below Android Q, location permissions are asked
     * as well.
     */
    private void checkOpenWiFiPermission(final Runnable runnable) {
        // Only an exact "6.0" release string skips the request; "6.0.1" does not.
        if (Build.VERSION.RELEASE.contentEquals("6.0")) {
            runnable.run();
        } else {
            // Location is added only below Android Q and only while location services are on.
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

    /**
     * Enables Wi-Fi when allowed, or opens the Wi-Fi panel on Android Q and newer and stops, so a
     * scanned code is not handled until Wi-Fi is on and the user scans again.
     */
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
     * Settings.Panel.ACTION_WIFI exists from Android Q, and the callers here open it on their
     * Android Q branches.
     */
    private void openWiFiSetting() {
        startActivity(new Intent(Settings.Panel.ACTION_WIFI));
    }

    /**
     * Applies a scanned code. It resets the selected camera and announcements, stops the
     * heartbeat, saves a correctly formatted code, makes sure a suitable client exists, applies
     * camera IP, name, lite and lock settings, requires router credentials, then joins the router
     * and starts the client in one of three flows: EDU, multi-live, or plain.
     */
    protected void handleQRCodeScan(IntentResult result) {
        // A new code invalidates any camera picked in an earlier search.
        CameraSearcher.INSTANCE.setSelectedCamera(null);
        // Null contents means the scan was cancelled; nothing changes.
        if (result.getContents() != null) {
            DeviceSearchResponder.INSTANCE.sendFinish();
            DeviceSearchResponder.INSTANCE.setCameraIP(null);
            // Read before the reconnect mark, so the later wait knows whether a server was known
            // before this scan.
            boolean hasServerIPBefore = !MJApi.isEmptyServerIP();

            // Tells the client to reconnect, since the camera or router may have changed.
            MJApi.setNeedReconnect();
            if (heartBeatTimer != null) {
                heartBeatTimer.cancel();
            }

            // Parsed even when the format is wrong; only a correct format is saved for later
            // starts.
            mQRCodeResult = new QRCodeResult(result.getContents());
            if (mQRCodeResult.correctFormat) {
                mSave.edit().putString("com.talranex.qr_code_result", result
                        .getContents()).apply();
            }
            // Multi-live needs EDUApi, so an existing MJApi is replaced by one.
            boolean multiLive = mQRCodeResult.isLite.contentEquals(QRCodeResult.LiveType.LIVE_TYPE_MULTI.getTypeValue());
            if (mjApi == null) {
                if (!ETVersion.isEDU() && !multiLive) {
                    mjApi = new MJApi(mWifiUtil, this, mHandler);
                } else {
                    mjApi = new EDUApi(mWifiUtil, this, mHandler);
                }
            }

            // A client created earlier as MJApi is swapped for EDUApi when the code turns out to
            // be multi-live.
            if (!(mjApi instanceof EDUApi) && multiLive) {
                mjApi = new EDUApi(mWifiUtil, this, mHandler);
            }

            // A camera IP goes to both the client and the search responder; EDU builds refuse
            // codes without one.
            if (mQRCodeResult.camIP != null && mQRCodeResult.camIP.length() > 0) {
                MJApi.mRTSPIP = mQRCodeResult.camIP;
                DeviceSearchResponder.INSTANCE.setCameraIP(mQRCodeResult.camIP);
            } else {
                // EDU builds stop here with an invalid-code message; other builds continue without
                // a camera IP.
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


            // A USB camera or the 1200W IPC type turns image-quality priority off.
            ETGlobal.isImageQualityPriority = ETGlobal.isImageQualityPriority && !mQRCodeResult.isUSBCamera()
                    && mQRCodeResult.camType != ETGlobal.CAMERA_TYPE_IPC_1200W;

            Log.i("onActivityResult", "ETGlobal.lockLive(mQRCodeResult.camType) " + mQRCodeResult.camType);
            // EDU builds disable the live button for lockable camera types until the teacher
            // allows live view.
            if (ETVersion.isEDU() && ETGlobal.lockLive(mQRCodeResult.camType)) {
                enableLive(false);
            }

            // Codes without router credentials are rejected with a message on every build.
            if (!mQRCodeResult.hasRouterSSIDAndPwd()) {
                MAlertDialog.makeText(this, "" + getString(R.string.qrcode_invalid), "ok");
                return;
            }

            // The router entry is chosen with current scan results, so codes with several routers
            // pick one in range.
            Pair<String, String> routerSSIDAndPwd = mQRCodeResult.getRouterSSIDAndPwd(mWifiUtil.getScanWifiResult());
            String routerSSID = routerSSIDAndPwd.first;
            String routerPwd = routerSSIDAndPwd.second;
            // Whether the current SSID differs from the code's router, as the QR result decides;
            // used by the multi-live flow.
            final boolean needConnectWiFi = mQRCodeResult.needConnectWiFi(WifiUtils.getCurrentWiFiSSID(this));
            Log.i("TAG_WIFI", "roudter ssid: " + routerSSID + " current ssid:" + WifiUtils.getCurrentWiFiSSID(this) + " " + needConnectWiFi);

            // EDU flow on the cache pool after permissions.
            if (ETVersion.isEDU()) {
                checkOpenWiFiPermission(new Runnable() {
                    @Override
                    public void run() {

                        ThreadManager.getCache().execute(new Runnable() {
                            @Override
                            public void run() {
                                // On Android Q and newer with Wi-Fi off, the panel opens and the
                                // flow stops; with Wi-Fi on, the start-up runs directly when
                                // already on the router, otherwise after the join callback.
                                if (ETGlobal.isAboveAndroidQ()) {
                                    if (!mWifiUtil.isWifiEnable()) {
                                        openWiFiSetting();
                                        return;
                                    }

                                    // Starts the client, then opens the photo browser for camera
                                    // types ETGlobal.gotoPhoto selects, or waits for a server IP,
                                    // up to 30 s when one was known before the scan and 10 s
                                    // otherwise.
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("TAG_COLOROS11", "connectWifiForNoneExist runnable" );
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

                                    // Compared ignoring case, like connectWifi does.
                                    if (routerSSID.equalsIgnoreCase(WifiUtils.getCurrentWiFiSSID(MainMenu.this))) {
                                        runnable.run();
                                    } else {
                                        connectWifiForNoneExist(routerSSID, routerPwd, runnable);
                                    }
                                } else {
                                    // Older releases enable Wi-Fi when allowed, join, start the
                                    // client on success and then go to photos or live view
                                    // regardless.
                                    if (!mWifiUtil.isWifiEnable()) {
                                        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                                            mWifiUtil.enableWifi();
                                        }
                                    }
                                    // The client is started only after a reported join; failures
                                    // fall to the ROM check below.
                                    boolean connected = connectWifi(routerSSID, routerPwd);
                                    if (connected && ETVersion.isEDU() && mjApi != null) {
                                        Log.i("TAG_WIFI", "connect wifi success should start up");
                                        mjApi.startUp(mQRCodeResult.camSSID);
                                    } else {
                                        // A failed join on that ROM on Android 11 and 12 sets
                                        // shouldGoToLive, but the flow below still continues.
                                        if (!connected && Rom.isOppo()&&ETGlobal.isAboveAndroidR()&&ETGlobal.isBelowAndroid13()) {
                                            // OPPO on Android 11-12: mark to go to live view later
                                            shouldGoToLive = true;
                                        }
                                        Log.i("TAG_WIFI", "connect wifi fail?");
                                    }
                                    // Runs after success and failure alike; goToLiveView decides
                                    // whether it can start.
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
                                            // Lets the MJ_CONNECT_SUCCESS handler open live view
                                            // too, in case the client connects after this call.
                                            shouldGoToLiveViewAfterConnectWIFI = true;
                                            Log.i("TAG_WIFI", "connectWifiForNoneExist runnable");
                                            if (mjApi != null) {
                                                mjApi.reInitSocket();
                                            }
                                            goToLiveView(false);
                                        }
                                    };
                                    // Already on the router: no join, straight to the socket and
                                    // live view.
                                    if (!needConnectWiFi) {
                                        runnable.run();
                                    } else {
                                        connectWifiForNoneExist(routerSSID, routerPwd, runnable);
                                    }
                                } else {
                                    // Older releases enable Wi-Fi without checking
                                    // CHANGE_WIFI_STATE first.
                                    if (!mWifiUtil.isWifiEnable()) {
                                        mWifiUtil.enableWifi();
                                    }
                                    boolean connected = connectWifi(routerSSID, routerPwd);
                                    Log.i("TAG_WIFI", "connect " + connected + " MJApi:" + mjApi);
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
                // Plain builds: the join is forced, the camera picker is shown when the code lists
                // several cameras, and the QR camera list is used instead of a network search.
                connectWiFiAndGoToLive(true, mQRCodeResult.hasMultiCameras(), true);
            }
        }
    }

    /**
     * Enables or disables the live button with a matching alpha; goToPhotoBrowser reads this
     * state.
     */
    private void enableLive(boolean enable) {
        View liveBtn = findViewById(R.id.mainNavCamera);
        ETTool.setViewEnabelAndAlpha(liveBtn, enable);
    }

    /**
     * Joins the QR router on the cache pool while a connecting dialog shows, waits for the join to
     * take hold, may search for cameras, then on the UI thread either shows a camera picker or
     * goes live. mustConnect forces the join even when cameras were already found; useQRCodeList
     * uses the code's camera list instead of a search.
     */
    private void connectWiFiAndGoToLive(final boolean mustConnect, final boolean showCameraSelectDialog, final boolean useQRCodeList) {
        Log.i("TAG_COLOROS11", "connectWiFiAndGoToLive showCameraSelectDialog :" + showCameraSelectDialog+" useQRCodeList:"+useQRCodeList);
        checkOpenWiFiPermission(new Runnable() {
            @Override
            public void run() {

                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        // On Android Q and newer with Wi-Fi off, the panel opens and the flow
                        // stops before the dialog appears.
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
                                    // The dialog needs the UI thread; failures to show it are
                                    // logged and the join continues.
                                    mLoadingDialog = showConnectingDialog();
                                    Log.i("TAG_COLOROS11", "show dialog " + mLoadingDialog);
                                    mLoadingDialog.show(getResources().getString(R.string.connecting));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Location services decide how success is detected: with them on the SSID
                        // is readable, without them the join callback is used.
                        boolean isGPSOn = GpsUtil.isOPen(MainMenu.this);
                        boolean isConnectWifi = false;
                        // Counted as connected when either Wi-Fi check says so.
                        if (mWifiUtil.isConnectWifi() || mWifiUtil.checkWifiOnAndConnected()) {
                            isConnectWifi = true;
                            //连wifi连了以后，只有GPS开了，才能获取SSID
                        }
                        String curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                        Log.i("TAG_COLOROS11", "ssid " + mQRCodeResult.routerSSID + " curSSID:" + curSSID + " " + CameraSearcher.INSTANCE.getSelectedCamera()+" isGPSOn:"+isGPSOn);
                        Log.i("TAG_COLOROS11", "isConnectWifi:" + isConnectWifi);
                        //GPS打开了，设备不能获取当前SSID，或者当前WiFi不是指定的WiFi，并且指定的WiFi 能搜索到才USE_OSTEC_WIFI_SETTING是true
                        boolean USE_OSTEC_WIFI_SETTING = isGPSOn&&(TextUtils.isEmpty(curSSID)|| curSSID.contentEquals("<unknown ssid>") || (!TextUtils.isEmpty(mQRCodeResult.routerSSID) && !curSSID.contentEquals(mQRCodeResult.routerSSID)&&mWifiUtil.getScanWifiResult().contains(mQRCodeResult.routerSSID)));
                        // Joins only when the code has an SSID and password, the device is not on
                        // Wi-Fi, or on a wrong or unreadable SSID with the router in range, or
                        // location is off, and either the join is forced or no camera was found.
                        // Example: location on, connected to another network, router in scan
                        // results, mustConnect true, so it joins.
                        boolean needConnectWiFi = (mQRCodeResult != null && !TextUtils.isEmpty(mQRCodeResult.routerSSID) &&
                                !TextUtils.isEmpty(mQRCodeResult.routerPWD) &&
                                (!isConnectWifi || USE_OSTEC_WIFI_SETTING||!isGPSOn) &&
                                (mustConnect || CameraSearcher.INSTANCE.isEmpty()));

                        Log.i("TAG_COLOROS11", "needConnectWiFi:" + needConnectWiFi + " CameraSearcher.INSTANCE.isEmpty():" + CameraSearcher.INSTANCE.isEmpty());
                        boolean needReturn = false;
                        if (needConnectWiFi) {
                            // The old IP lets the loop spot when a new address arrives after the
                            // switch.
                            String oldIP = WifiUtils.getIPAddress(true);
                            // Set by the join callback, which connectWifi passes on only on
                            // Android Q and newer.
                            final Boolean[] success = {false};
                            boolean isSuccess = connectWifi(mQRCodeResult.routerSSID, mQRCodeResult.routerPWD, new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("TAG_COLOROS11", "connectWifi runnable success[0] = true");
                                    success[0] = true;
                                }
                            });
                            // Cameras found on the old network are cleared after the join starts.
                            CameraSearcher.INSTANCE.clear();
                            Log.i("TAG_COLOROS11", "try to connection wifi isSuccess:"+isSuccess);
                            // On that ROM a failed join sets shouldGoToLive and clears the
                            // connected flag; only Android 11 and 12 stop here, later releases
                            // keep waiting.
                            if (!isSuccess && Rom.isOppo()) {
                                shouldGoToLive = true;
                                ETGlobal.mIsConnected = false;
                                // Android 11 and 12 on that ROM leave the flow here for the
                                // restore path.
                                if (!isSuccess && Rom.isOppo() && ETGlobal.isAboveAndroidR() && ETGlobal.isBelowAndroid13()) {
                                    Log.i("TAG_COLOROS11", "shouldGoToLive");
                                    return;
                                }
                            }
                            // Read again because the join may already have changed the network.
                            curSSID = WifiUtils.getCurrentWiFiSSID(MainMenu.this);
                            Log.i("TAG_COLOROS11", "connection success? " + ETGlobal.mIsConnected + " curSSID:" + curSSID + " " + mQRCodeResult.routerSSID);
                            // A new IP that differs from the old one is passed to the ETGlobal
                            // address check.
                            String ip = WifiUtils.getIPAddress(true);
                            if(!TextUtils.isEmpty(ip) && (TextUtils.isEmpty(oldIP)||!ip.contentEquals(oldIP))){
                                ETGlobal.isOstecWiFiIP(ip);
                            }
                            // i counts 50 ms polls, up to 200 (10 s). With location on, j counts
                            // polls on the router's SSID and the loop ends after 30 of them (1.5
                            // s); without location it waits for the callback.
                            int i = 0;
                            int j = 0;
                            // Any of 200 polls, the success condition, or the menu's destruction
                            // ends the loop.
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
                                        // After 60 polls (3 s) an unreadable SSID also counts when
                                        // the IP passes the ETGlobal check.
                                        j++;
                                    } else if (j > 0) {
                                        // Losing the router SSID after it was seen is treated as a
                                        // failed join; the loop stops and on Android Q and newer
                                        // live view is skipped.
                                        needReturn = true;
                                        Log.i("TAG_COLOROS11", "j > 0, break");
                                        break;
                                    }
                                    // A new IP accepted by the ETGlobal check after more than 10
                                    // polls (0.5 s) ends the wait early.
                                    boolean isNewOstecIP = !TextUtils.isEmpty(ip)
                                            && (TextUtils.isEmpty(oldIP) || !ip.contentEquals(oldIP))
                                            && ETGlobal.isOstecWiFiIP(ip);
                                    if (isNewOstecIP && i > 10) {
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Reaching 200 polls (10 s) also marks the join as failed.
                                if (++i == 200) { //超过10秒就不等了
                                    Log.i("TAG_COLOROS11", "i == 200, break");
                                    needReturn = true;
                                }
                            }
                            Log.i("TAG_COLOROS11", "connection success? " + ETGlobal.mIsConnected + " curSSID:" + curSSID+" "+j);

                            // After a join, a network search runs unless the QR camera list is
                            // used.
                            if (!useQRCodeList) {
                                CameraSearcher.INSTANCE.search(10000L);
                                Log.i("CameraSearcher", "will search");
                            } else {
                                Log.i("CameraSearcher", "will not search");
                            }
                            // HTTP builds refresh firmware info on the new network.
                            if (ETVersion.preferHttp()) {
                                getFWVersion();
                            }
                            // The two-second pause gives the search and firmware request time to
                            // answer before the picker decides.
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }else{
                            Log.i("CameraSearcher", "useQRCodeList:"+useQRCodeList+" CameraSearcher.INSTANCE.isEmpty():"+CameraSearcher.INSTANCE.isEmpty());
                            // Without a join, a search runs only when no camera is known and no QR
                            // list is used.
                            if (!useQRCodeList && CameraSearcher.INSTANCE.isEmpty()) {
                                CameraSearcher.INSTANCE.search(10000L);
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        // Nothing further happens once the menu is destroyed, and the dialog then
                        // stays with the destroyed window.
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
                                    // Android Q and newer skip live view after a failed or
                                    // timed-out join; older releases continue.
                                    if (ETGlobal.isAboveAndroidQ() && finalNeedReturn) {
                                        Log.i("TAG_COLOROS11", "will not goToLiveView");
                                    } else {
                                        Log.i("TAG_COLOROS11", "goToLiveView");
                                        // Counts cameras the search found.
                                        boolean isMoreThanOneCamera = CameraSearcher.INSTANCE.getCameraCount() > 1;
                                        // The picker appears when asked for, or when several
                                        // cameras were found, none matches the previous selection
                                        // and the code lists no cameras; picking one selects it,
                                        // searches again and goes live.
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
                                                // A single found camera with none selected is
                                                // selected automatically; an empty list throws and
                                                // is only logged.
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

    /**
     * Asks for a Wi-Fi password, pre-filled with "12345678". OK runs the join on the UI thread; on
     * AO builds a reported join starts live view and saves the SSID and password into the QR code.
     */
    public void showDialogToInputWiFiPassword(final String pwd, final String ssid) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_one_input, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        // Pre-filled so a common default needs no typing.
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
                                // The join runs without a callback; only a true result acts.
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

    private boolean connectWifiForNoneExist(String ssid, String pwd) {
        return connectWifiForNoneExist(ssid, pwd, null);
    }

    /**
     * Starts joining a network that may not be saved yet: marks the client to reconnect, sets
     * CONNECTING so OnNetWorkChange ignores the drop, and sends the connecting message; runnable
     * is handed to the helper to run on success. Returns whether the helper accepted the request.
     */
    private boolean connectWifiForNoneExist(final String ssid, final String pwd, final Runnable runnable) {
        // The reconnect mark comes first so the client does not treat the coming drop as a plain
        // failure.
        needReconnect();
        mWifiState = NetworkInfo.State.CONNECTING;
        mHandler.sendEmptyMessage(10);

        // A false result resets the state to UNKNOWN so later network losses are reported again.
        if (!mWifiUtil.connectWifiTest(ssid, pwd, runnable)) {
            Log.v("TAG_WIFI", "connect fail password input is wrong?:" + ssid);
            mWifiState = NetworkInfo.State.UNKNOWN;
            return false;//connect fail
        }
        Log.v("TAG_WIFI", "connectWifiForNoneExist  success");
        // Lets the CONNECT_WIFI_SUCCESS handler restart the client once the new network is up.
        hasChangeNetwork = true;
        return true;

    }

    /**
     * 只执行一次：把图片目录重新加入图库
     */
    private void checkZeroByteImageAndFix() {
        // The flag is read on the calling thread; the folder is rescanned on the file pool only
        // when it is still false.
        final boolean hasFixZeroByteImage = mSave.getBoolean("hasFixZeroByteImage", false);
        ThreadManager.getFile().execute(new Runnable() {
            @Override
            public void run() {
                // The folder is the app's images directory under external storage.
                if (!hasFixZeroByteImage) {
                    String path = Environment.getExternalStorageDirectory() + "/" + ETVersion.getCurrentAppName() + "/images/";
                    ETGlobal.galleryAddPicFolder(MainMenu.this, path);
                    // Set after the rescan, so a crash during the scan repeats it on the next
                    // start.
                    mSave.edit().putBoolean("hasFixZeroByteImage", true).apply();
                }
            }
        });
    }

    /**
     * EDU builds and multi-live codes check for updates until one request succeeds. Two URLs are
     * tried, port 80 and port 8080 on the server, or the global update URL twice when no server IP
     * is known.
     */
    private void checkUpdate() {
        // Other builds never check for updates here.
        if (ETVersion.isEDU() || (mQRCodeResult!=null&& mQRCodeResult.isMultiLive())) {
            if (!hasCheckUpate) {
                ThreadManager.getIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        String url1 =
                                MJApi.isEmptyServerIP() ?
                                        ETGlobal.updateURL :
                                        "http://" + MJApi.mServerIP + "/" + "update_info.html";
                        // The same page on port 8080; both requests run and either success sets
                        // hasCheckUpate.
                        String url2 = MJApi.isEmptyServerIP() ?
                                ETGlobal.updateURL :
                                "http://" + MJApi.mServerIP + ":8080" + "/" + "update_info.html";
                        Log.e("MainMenu", "checkUpdate: " + url1);
                        // Both requests are started together and run asynchronously on OkHttp's
                        // dispatcher.
                        MainMenu.this.requestHttp(url1);
                        MainMenu.this.requestHttp(url2);
                    }
                });

            }
        }
    }

    /**
     * Sends a GET; a success status sets hasCheckUpate and parses "latest" and "download_url" from
     * the JSON body, then hands them with the installed version code to UpdateAppUtils on the UI
     * thread, as an optional update. Failures are only logged.
     */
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
                // Any 2xx status counts, even if the JSON later fails to parse.
                if (response.isSuccessful()) {
                    hasCheckUpate = true;
                    // Reading the body as a string consumes and closes it, so the success branch
                    // needs no close.
                    String content = response.body().string();
                    try {
                        JSONObject object = new JSONObject(content);
                        final int latestVersionCode = object.getInt("latest");
                        final String downloadURL = object.getString("download_url");
                        // The installed versionCode is what UpdateAppUtils compares with the
                        // server's latest code.
                        final int curVersionCode = getPackageManager().getPackageInfo(MainMenu.this.getPackageName(), 0).versionCode;
                        MainMenu.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Called on the UI thread because it may show a dialog; check mode
                                // 1002 and download mode 1004 are passed to the library as they
                                // are.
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
                } else {
                    // Unsuccessful responses are closed to free the connection.
                    response.close();
                }
            }
        });

    }

    /**
     * Returns true when storage access is already granted. Otherwise it requests it with
     * REQUEST_EXTERNAL_STORAGE and returns false, and the answer arrives in
     * onRequestPermissionsResult. Exceptions also return false.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        try {
            // Below Android 13 external storage write is checked.
            if (Build.VERSION.SDK_INT < 33) {
                int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    Log.i("MainMenu1", "requestPermissions");
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                    return false;
                }
            } else {
                // Android 13 replaced storage permissions with media ones, so both images and
                // video must be granted.
                int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
                int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO);
                if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    Log.i("MainMenu1", "requestPermissions "+permission1+" "+permission2);
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_EXTERNAL_STORAGE);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The storage result always runs the AO QR setup, whether or not it was granted. The Bluetooth
     * result uses the adapter name when granted, otherwise the client's device name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs whatever the user answered.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            initQRCodeResultForAO();
        } else if (requestCode == REQUEST_BLUETOOTH_CONNECT) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performBluetoothOperation();
            } else {
                // Falls back to the static device name from the client.
                DeviceSearchResponder.INSTANCE.setDeviceName(MJApi.mDeviceName);
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asks the launcher to add a home-screen shortcut through the legacy INSTALL_SHORTCUT
     * broadcast, named from the AppName metadata with the EDU icon and opening this activity.
     */
    private void addShortcutForEDU() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式名称
        String name = ETGlobal.getAppMetaDataString(this, "AppName");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // Tells the launcher not to add a second shortcut with the same name.
        shortcut.putExtra("duplicate", false); // 不允许重复创建
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(this, getClass().getName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent); // 设置要启动的界面
        // 快捷方式的图标
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon_edu);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut); // 发送给Launcher
    }

    /**
     * Queries the launcher favorites table for an entry titled with the AppName metadata; a null
     * cursor counts as no shortcut.
     */
    private boolean hasShortcut() {
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.android.launcher.settings/favorites?notify=true"), new String[]{"title", "iconResource"}, "title=?", new String[]{ETGlobal.getAppMetaDataString(this,"AppName")}, null);
        // The cursor is closed before returning in every case.
        boolean hasShortcut = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return hasShortcut;
    }

    /**
     * Shows a tooltip below the user logo naming the selected user; it closes on a touch inside or
     * outside or after 20 seconds, shows after 300 ms and becomes touchable after 800 ms.
     */
    private void showTipsToSwitchUser(String userName) {
        String tips = String.format(getString(R.string.str_tips_confirm_switch_user), userName);
        // Id 101 identifies this tooltip to the library.
        Tooltip.make(this, new Tooltip.Builder(101)
                .anchor(mLoginUserLogo, Tooltip.Gravity.BOTTOM)
                .closePolicy(new Tooltip.ClosePolicy()
                        .insidePolicy(true, false)
                        .outsidePolicy(true, false), 20000L)
                .activateDelay(800L)
                .showDelay(300L)
                .text(tips)
                .maxWidth(500)
                .withStyleId(R.style.KPVToolTipOverlayCustomStyle)
                .withArrow(true)
                .withOverlay(true)
                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                .build()).show();
    }


    /**
     * Main-thread handler for the numbered codes the clients and this class send: it updates the
     * Wi-Fi label, connects and restarts the client, routes class, push and second-phone messages,
     * and forwards received files. Being an inner class, it reads the menu's fields directly.
     */
    class MsgHandler extends Handler {
        WeakReference<Activity> mActivity;
        List<TextView> TextViews = new ArrayList<TextView>();

        MsgHandler(Activity activity) {
            this.mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 shows the blocking dialog and, on the cache pool after a one-second
                // pause, sends a GET to the host with 5 s connect and read timeouts. Success sets
                // mIsConnected and sends 5; any failure clears it and sends 4.
                case 1:
                    mConnDialog.show();
                    // ping the host off the UI thread
                    ThreadManager.getCache().execute(new Runnable() {

                        public void run() {
                            DefaultHttpClient httpClient = new DefaultHttpClient();
                            // mHandler is used to report back because this runs on the pool.
                            HttpGet httpGet = new HttpGet(ETGlobal.getmHost());

                            try {
                                // The pause comes before the request.
                                Thread.sleep(1000);
                                HttpParams httpParameters = httpClient.getParams();
                                int timeoutConnection = 5000;
                                HttpConnectionParams.setConnectionTimeout(
                                        httpParameters, timeoutConnection);
                                int soTimeout = 5000;
                                HttpConnectionParams.setSoTimeout(httpParameters,
                                        soTimeout);
                                HttpResponse httpResponse = httpClient
                                        .execute(httpGet);
                                HttpEntity entity = httpResponse.getEntity();

                                InputStream is = entity.getContent();
                                is.close();
                                // Any HTTP answer counts as connected; its status and body are not
                                // checked.
                                ETGlobal.mIsConnected = true;

                                mHandler.sendEmptyMessage(5);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ETGlobal.mIsConnected = false;
                                mHandler.sendEmptyMessage(4);
                            }

                        }
                    });

                    break;
                // 2 and 4 only close the dialog.
                case 2:
                case 4:
                    try {
                        mConnDialog.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 5 closes the dialog and opens live view directly, without goToLiveView's checks.
                case 5:
                    try {
                        mConnDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Started directly, so the lock and refusal checks in goToLiveView do not
                    // apply here.
                    Intent i = new Intent(MainMenu.this, UcamActivity.class);
                    startActivity(i);
                    break;
                case 6:
                    ETTool.MessageBox(MainMenu.this, getResources().getString(R.string.toast_network_no),
                            getResources().getString(R.string.ok));
                    break;
                // Stops the screen push service and disallows recording until the teacher asks
                // again.
                case EDU_STOP_RECORD_SCREEN:
                    if (BaseActivity.isPushing) {
                        stopService(BaseActivity.intent_bgd_service);
                        BaseActivity.isPushing = false;
                    }
                    BaseActivity.allowRecordScreen = false;
                    break;

                // Shows the current SSID. After a network change this class caused, the client is
                // restarted one second later; lab builds also refresh firmware info when the
                // network changed or the camera is not HTTP yet.
                case CONNECT_WIFI_SUCCESS:
                    try {
                        WifiInfo info = MainMenu.this.mWifiUtil.getCurrentWifiInfo();
                        if (info != null) {
                            // mLastWiFiSSID keeps the SSID, quotes included as Android reports
                            // them.
                            mLastWiFiSSID = info.getSSID();
                            Log.v("SocketService", " CONNECT_WIFI_SUCCESS handle message " + info.getSSID());
                            mCurrentWifiTextView.setText(info.getSSID());

                            // Captured now because hasChangeNetwork is cleared at the end of this
                            // case, before the runnable runs.
                            final boolean shouldStartUP = hasChangeNetwork;
                            mRetryRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    Log.v("SocketService", "mRetryRunnable");
                                    if (mjApi != null) {
                                        if (shouldStartUP) {
                                            // Restarts EDU clients, or multi-live clients that
                                            // have no server IP yet; multi-live passes false as
                                            // the second argument.
                                            if (ETVersion.isEDU() || (null != mQRCodeResult && mQRCodeResult.isMultiLive() && MJApi.isEmptyServerIP())) {
                                                mjApi.startUp(mQRCodeResult.camSSID, !mQRCodeResult.isMultiLive());
                                            }
                                        }
                                    } else {
                                        Log.v("SocketService", "mjApi == null");
                                    }
                                }
                            };

                            // Lab builds refresh firmware info after a change or while HTTP is not
                            // confirmed.
                            if (hasChangeNetwork || !ETGlobal.isHttp()) {
                                if (ETVersion.isLab()) {
                                    getFWVersion();
                                }
                            }

                            // The one-second delay lets the new network settle before the client
                            // starts.
                            if (hasChangeNetwork) {
                                mHandler.postDelayed(mRetryRunnable, 1000);
                            } else {
                                Log.v("SocketService", "hasChangeNetwork == false");
                            }
                            // Cleared so later reconnects not caused by this class do not restart
                            // the client.
                            hasChangeNetwork = false;
                        } else {
                            Log.v("SocketService", "info == null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("Check your CHANGE_NETWORK_STATE permission", true);
                    }
                    break;
                case CONNECT_WIFI_FAIL:
                    mCurrentWifiTextView.setText(getResources().getString(R.string.no_connection));
                    break;
                // The bundle carries the SSID and password the client expects; connectRightSSID
                // joins that network.
                case MJ_CONNECT_WRONG_SSID:
                    String ssid = msg.getData().getString("intent.param.right.ssid");
                    String pwd = msg.getData().getString("intent.param.right.ssid.pwd");
                    connectRightSSID(ssid, pwd);
                    break;
                case CONNECT_WIFI_CONNECTING:
                // AO builds show no connecting toast.
                case MJ_CONNECTING:
                    if (!ETVersion.isAO()) {
                        showToast(getString(R.string.connecting), true);
                    }
                    break;
                case MJ_RETRY:
                    // Shown only when ETGlobal.sIsDebugMJ is true.
                    showToast("Didn't receive any respond. Retrying..", ETGlobal.sIsDebugMJ);
                    break;
                // On connect, the success toast shows for non-AO builds with a QR code when
                // auto-play is on; heartbeat and state requests start, and live view opens when a
                // multi-live join asked for it.
                case MJ_CONNECT_SUCCESS:
                    Log.i("handleResult", "MainMenu.MJ_CONNECT_SUCCESS");

                    // AO builds and builds without auto-play stay silent.
                    if (!ETVersion.isAO() && mQRCodeResult != null && ETGlobal.shouldAutoPlay()) {
                        showToast(R.string.str_connect_successfully, true);
                    }

                    // Starts the heartbeat and requests lock states on every successful connect.
                    sendInfoAndAskState();

                    // Set by the multi-live flows; goToLiveView clears it, so it acts once.
                    if (shouldGoToLiveViewAfterConnectWIFI) {
                        goToLiveView(false);
                    }

                    break;
                // A failed connect still opens live view when a multi-live join asked for it.
                case MJ_CONNECT_FAIL:
                    showToast(R.string.str_connect_failed, true);
                    if (shouldGoToLiveViewAfterConnectWIFI) {
                        goToLiveView(false);
                    }
                    break;
                // With H265 on both sides, EDU_GIVE_CLASS_H265 carries the class and this code is
                // ignored.
                case EDU_GIVE_CLASS:
                    Log.i("MainMenu", "EDU_GIVE_CLASS " + EDUApi.teacherSupportH265 + " " + EDUApi.deviceSupportH265 + " ");
                    // both sides support H265: the H265 message handles it
                    if (EDUApi.teacherSupportH265 && EDUApi.deviceSupportH265) {
                        Log.i("MainMenu", "EDU_GIVE_CLASS will break");
                        break;
                    }
                    // If the client can show the class, the stream is handled here; otherwise an
                    // in-class screen is shown.
                    if (MJApi.canShowGiveClass()) {
                        handleGiveClass(msg);
                    } else {
                        showGivingClassText(msg);
                    }
                    break;
                // Acted on only with H265 on both sides; otherwise EDU_GIVE_CLASS handles the
                // class.
                case EDU_GIVE_CLASS_H265:
                    Log.i("MainMenu", "EDU_GIVE_CLASS_H265 " + EDUApi.teacherSupportH265 + " " + EDUApi.deviceSupportH265 + " ");
                    if (EDUApi.teacherSupportH265 && EDUApi.deviceSupportH265) {
                        if (MJApi.canShowGiveClass()) {
                            handleGiveClass(msg);
                        } else {
                            showGivingClassText(msg);
                        }
                        break;
                    }
                    Log.i("MainMenu", "teacherSupportH265 will break");
                    break;

                // Sends the student RTMP info first, then asks the current screen to start
                // pushing.
                case EDU_PUSH_SCREEN:
                    sendStudentRtmp();
                    if (BaseActivity.currentActivity != null) {
                        BaseActivity.currentActivity.pushScreen();
                    }
                    break;
                case EDU_STOP_GIVE_CLASS:
                    stopGiveClass();
                    break;
                case NEW_PHONE_SCAN:
                    newPhoneScan(msg);
                    break;
                case NEW_PHONE_WAIT:
                    newPhoneWait();
                    break;
                case NEW_PHONE_ALLOW:
                    newPhoneAllow();
                    break;
                case NEW_PHONE_ALLOW_AND_QUIT:
                    // After the allow-and-quit, newPhoneDeny also runs and shows its message box,
                    // whose OK closes the client and exits.
                    newPhoneAllowAndQuit(msg);
                    // falls through
                case NEW_PHONE_DENY:
                    newPhoneDeny();
                    break;
                case DENY_BY_TEACHER:
                    denyByTeacher();
                    break;
                // 9010 carries a received file path for receiveNewFile.
                case 9010:
                    String path = (String) msg.obj;
                    receiveNewFile(path);
                    break;
                default:
                    break;
            }
        }

        /**
         * Shows a centred toast only when showAnyways is true; display failures are swallowed.
         */
        void showToast(String msg, boolean showAnyways) {
            if (showAnyways) {
                try {
                    final Toast toast = ToastCompat.makeText(MainMenu.this, msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 50);
                    toast.show();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Same as the text version, taking a string resource id.
         */
        void showToast(int msgID, boolean showAnyways) {
            if (showAnyways) {
                try {
                    final Toast toast = ToastCompat.makeText(MainMenu.this, msgID, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 50);
                    toast.show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Outer toast at the given gravity with no offset.
     */
    void showToast(String msg, int gravity) {
        final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    @Override
    public void finish() {
        super.finish();
    }


    /**
     * Back is ignored while the screen is being pushed, so the menu cannot close during a push.
     */
    @Override
    public void onBackPressed() {
        Log.i("MOUSE", "onBackPressed");

        // isPushing is shared with BaseActivity and the push service.
        if (isPushing) {
            return;
        }
        super.onBackPressed();
    }


    private void addShortcutIfNeeded() {

    }



    private void showCameraListDialog() {

    }

    /**
     * Sends "echo" by UDP from a background thread to find devices and, when more than the default
     * host answers, shows the IPs found; the chosen IP replaces the stored "ip" preference.
     */
    class FindTask extends AsyncTask<String, Void, Void> {


        List<String> ips;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // An empty local IP means no network, and the search is skipped.
            String network_addr = ETTool.getLocalIpAddress(true);

            // Returning early leaves ips null, so onPostExecute does nothing.
            if (network_addr.equals("")) return null;
            String prefix = network_addr.substring(0, network_addr.lastIndexOf("."));


            String outmsg = "echo";
            UDPClient client = new UDPClient(outmsg.getBytes());
            ips = client.search();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing is shown when no device answered.
            if (ips == null || ips.size() == 0) return;

            // A lone answer from the default host needs no choice; onCreate already stores that
            // host as "ip".
            if (ips.size() == 1 && ips.get(0).equals(ETGlobal.fixedHost("10.10.1.1"))) {
                return;
            }


            SearchWifiIpDialog.makeText(MainMenu.this,ips, new SearchWifiIpDialog.OnOk() {

                @Override
                public void onOk(String ip) {
                    if (!TextUtils.isEmpty(ip)) {
                        // commit writes the preference synchronously on the UI thread; an empty
                        // selection keeps the old value.
                        mSave.edit().putString("ip", ip).commit();
                    }
                }
            });

        }

    }



    private void addTestHomework() {
    }
}
