/*
 * Connects a camera-control object from the MJCamera family to a video player (DNPlayer,
 * SmartPlayer or HttpPlayer) and to a view held only by a weak reference. The constructor picks
 * the camera class from the live type and camera type, takes the camera IP from intent extras,
 * builds the play URL and then the player, and registers on the default EventBus. Results arrive
 * asynchronously through MyHandler (camera), RtspHandler (SmartPlayer), DNEventHandler (DNPlayer
 * callback), MyHttpHandler (HttpPlayer) and EventBus messages. Most of them write the shared
 * stream-size fields, which updateVideoSize turns into calibration sizes and view layout. finish
 * is the only place that closes the camera and player and unregisters from EventBus.
 */
package com.talranex.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cylavik.smartplayer.RGBAExternalRender;
import com.eventhandle.NTSmartEventCallbackV2;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.ETMessageType;
import com.talranex.common.camera.CHCamera;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.HttpCamera;
import com.talranex.common.camera.MJCamera;
import com.talranex.common.camera.PCCamera;
import com.talranex.common.camera.SimpleCamera;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.player.DNPlayer;
import com.talranex.common.player.HttpPlayer;
import com.talranex.common.player.SmartPlayer;
import com.talranex.common.player.VideoPlayer;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.measure.CalibrationDataList;
import com.talranex.model.HttpProtocol;
import com.talranex.model.QRCodeResult;
import com.talranex.model.data.LeftSetting;
import com.talranex.model.data.RightDip;
import com.rendaren.ipc.R;
import com.quaverel.rtspclient.RtspClient;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UcamPresenter extends BasePresenter<UcamContract.View> implements UcamContract.Presenter, SurfaceHolder.Callback, MJCamera.BitmapCallback, HttpCamera.CamDelegate {
    static {
        // Runs once when the class is initialised, before any instance exists; if the native
        // library cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("SmartPlayer");
    }

    public static final int INDEX_FOR_ANTIFOG = 12;
    public static final int INDEX_FOR_BLC = 10;
    private static final String TAG = "UcamPresenter";
    /**
     * getCameraLiveUrl rebuilds this URL, switchImageQuality compares against it, and
     * switchPlaybackUrl and DNEventHandler's messages read it.
     */
    public String mPlayUrl;
    protected VideoPlayer mPlayer;
    protected WeakReference<UcamContract.View> mView;
    protected Context mContext;
    private MJCamera mjCamera;
    /**
     * Width divided by height of the main stream; 0 means not known yet, which makes
     * getCameraParams request the resolution and keeps updateVideoSize from updating calibration.
     */
    private float mainStreamRatio = 0;
    /**
     * Current size comes from whichever source reported last (EventBus, MyHandler, MyHttpHandler
     * or DNEventHandler); the max size is set only from the GET_MAIN_STREAM_RESOLUTION_FINISH
     * bundle; 0 means unknown.
     */
    private int currentStreamWidth = 0, currentStreamHeight = 0, maxStreamWidth = 0, maxStreamHeight = 0;
    private boolean isPlaying = false;
    /**
     * Makes getCameraParams send setSaveParam at most once per camera; switchIP clears it so the
     * new camera gets it too.
     */
    private boolean hasSetSaveParams = false;
    protected String mCameraIP;
    /**
     * Drives player choice, URL choice and most stream fixes below; the constructor replaces
     * UNKNOWN with IPC_JULONG_ipc_std.
     */
    CameraType cameraTypeInt = CameraType.IPC_JULONG_ipc_std;
    private WeakReference<SurfaceView> sSurfaceView = null;
    private String mServerIP, mDebugFullUrl;
    QRCodeResult.LiveType liveType = QRCodeResult.LiveType.LIVE_TYPE_FULL;
    /**
     * Passed into each SmartPlayer that getPlayer builds; its retry counter is reset whenever
     * video starts.
     */
    private RtspHandler rtspHandler = new RtspHandler(this);
    /**
     * Static, so it is shared by all presenters; this class only sets it to true (in
     * updatePlayerIfNeeded), and changeResolution reads it to decide whether to re-evaluate the
     * player.
     */
    public static boolean showFullResolution = false;
    public UcamPresenter(Context context, Intent intent, UcamContract.View view, CameraType camType) {
        mContext = context;
        mView = new WeakReference<>(view);
        String liveTypeStr = intent.getStringExtra("live.type");

        // The multi-view live type is the only case that builds a SimpleCamera, and it also gets
        // the bitmap callback.
        liveType = QRCodeResult.LiveType.newFromString(liveTypeStr);
        if (liveType == QRCodeResult.LiveType.LIVE_TYPE_MULTI) {
            mjCamera = new SimpleCamera(cameraIP(intent), new MyHandler(this), camType);
            mjCamera.setBitmapCallback(this);
        }
        CameraType cameraType = camType;
        Log.i("CameraSearcher", "camera type is " + cameraType);
        if (mjCamera instanceof SimpleCamera) {
            // The multi-view camera created above is kept.
        } else if (camType.isCHIPCCamera()) {
            // CH IPC cameras also get this presenter as CamDelegate, and their exposure-time list
            // is copied into the static HttpProtocol.Parameter, where every later reader sees it.
            mjCamera = new CHCamera(cameraIP(intent), new MyHandler(this), camType);
            ((CHCamera)mjCamera).setCameraType(camType);
            mjCamera.setBitmapCallback(this);
            ((CHCamera)mjCamera).setCamDelegate(this);
            HttpProtocol.Parameter.exposureTimeList = camType.getExposureTimeList();
        } else if (camType == CameraType.EBD_PC_uvc_5mp_8mp_std){
            // Unlike the SimpleCamera and CHCamera branches, the PCCamera and plain MJCamera
            // branches set no bitmap callback, so downloadFinish is not wired for them here.
            mjCamera = new PCCamera(cameraIP(intent), new MyHandler(this));
        } else {
            mjCamera = new MJCamera(cameraIP(intent), new MyHandler(this));
        }
        // When present, this full URL overrides the built RTSP URL, feeds cameraIP parsing and, if
        // it starts with rtmp, forces DNPlayer.
        mDebugFullUrl = intent.getStringExtra("RTSP_FULL_URL");
        mServerIP = intent.getStringExtra("SERVER_IP");
        cameraTypeInt = camType;
        // Falls back to a concrete type because the flag getters used throughout are called on
        // cameraTypeInt.
        if (cameraTypeInt == CameraType.UNKNOWN) {
            cameraTypeInt = CameraType.IPC_JULONG_ipc_std;
        }
        // Order matters: the IP, server IP, debug URL and type must be set before the URL is
        // built, and mPlayUrl must exist before getPlayer hands it to the player.
        mCameraIP = cameraIP(intent);
        mPlayUrl = getCameraLiveUrl();
        mPlayer = getPlayer();

        // Needed for onEventMainThread to receive Messages.
        EventBus.getDefault().register(this);
    }

    public String getCameraIP() {
        return mCameraIP;
    }

    private VideoPlayer getPlayer() {
        VideoPlayer localPlayer;
        if (ETGlobal.sUseDNPlayer || (!TextUtils.isEmpty(mDebugFullUrl) && mDebugFullUrl.toLowerCase().startsWith("rtmp")) || cameraTypeInt.getPreferDaniuPlayer()) {
            localPlayer = new DNPlayer(mPlayUrl, new DNEventHandler(mContext, this));
        } else {
            localPlayer = new SmartPlayer(mPlayUrl, rtspHandler, cameraTypeInt.getNeedToFixSPS601(), cameraTypeInt.getShouldDropFrame(), cameraTypeInt.getNeedFixLevelID(), cameraTypeInt.getFixedLevelID());
        }
        return localPlayer;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)  // 回调在主线程
    public void onEventMainThread(Message msg) {
        // Handles Messages posted on the default EventBus, including the 9057 messages that
        // DNEventHandler posts with a snapshot path in obj.
        switch (msg.what) {
            case RtspClient.MSG_VIDEO_STARTED:
                // For the IPC_JULONG type the message arguments are taken as the stream size;
                // other types ask the camera for all resolutions instead of trusting them.
                if (cameraTypeInt == CameraType.IPC_JULONG_ipc_std) {
                    currentStreamWidth = msg.arg1;
                    currentStreamHeight = msg.arg2;
                    updateVideoSize();
                } else {
                    mjCamera.getAllStreamResolution();
                }
                if (mView.get() != null) {
                    mView.get().videoDidStart();
                }
                // Only a started video resets RtspHandler's failure count, so failures must be
                // consecutive to reach the limit.
                rtspHandler.retryCount = 0;
                break;
            case 9057:
                String name = (String) msg.obj;
                if (mView.get() != null) {
                    mView.get().snapshotWithDrawing(name);
                }
                break;
            case RtspClient.MSG_DECODER_ILLEGAL_STATE:
                Log.e("SmartPlayerCC", "receive EVENT_H264_ILLEGAL_STATE_EXCEPTION in UcamPresenter");
                // Reconnects with the same mPlayUrl, but only if the player was not stopped on
                // purpose.
                if (!mPlayer.isStopped())
                    switchPlaybackUrl();
                break;

            default:
                break;
        }
    }

    @Override
    public void setCameraParam(int index) {
        mjCamera.setCameraParam(index);
    }

    @Override
    public void resetCameraParamToDefault(int index) {
        try {
            LeftSetting setting = ETGlobal.items.get(index);
            if (setting.mDefaultValue > 0) {
                Log.i("TAG_DEFAULT_CONSTRAST", "resetCameraParamToDefault:" + setting.mCurrentValue + " default:" + setting.mDefaultValue);
                setCameraParam(index);
            } else {
                mjCamera.setCameraDefualtValue(setting);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setAutoWhiteBalance(boolean isAutoWhiteBalance) {
        mjCamera.setAutoWhiteBalance(isAutoWhiteBalance);
        if (!isAutoWhiteBalance) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mjCamera.getWhiteBalanceFromCam();
                }
            }, 300);
        } else {
            initVideoParams();
        }
    }

    @Override
    public void setAutoExposure(boolean isAutoExposure) {
        mjCamera.setAutoExposure(isAutoExposure);
        mjCamera.getExposureAfterSetAuto(isAutoExposure);
        refreshVideoParamViewOnMainIn();
    }

    @Override
    public void setAntiFog(boolean input) {
        mjCamera.setClairvoyanceFog(input);
    }

    @Override
    public void setBlack(boolean input) {
        mjCamera.setBlack(input);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
    }

    @Override
    public void resetParamDefault() {
        mjCamera.resetParamDefault();
    }

    private void initVideoParams() {
        // With no cached settings, the camera creates them. Otherwise each slider is enabled only
        // when its auto mode is off, and a missing setting just skips the rest of that block. Both
        // paths then load values and post a view refresh. MyHandler calls this when
        // MJ_GET_VIDEO_PARAM_FINISH arrives.
        Log.i("TAG_CHCAMERA", "initVideoParams:" + ETGlobal.items.size());
        if (ETGlobal.items.size() == 0) {
            mjCamera.addVideoParams(mContext);
        }else {
            try {
                mjCamera.getExposure().mIsSeekbarEnable = !mjCamera.isAutoExposure();
                mjCamera.getWhiteBalanceGreenLeftSetting().mIsSeekbarEnable = !mjCamera.isAutoWhiteBalance();
                mjCamera.getWhiteBalanceRedLeftSetting().mIsSeekbarEnable = !mjCamera.isAutoWhiteBalance();
                mjCamera.getWhiteBalanceBlueLeftSetting().mIsSeekbarEnable = !mjCamera.isAutoWhiteBalance();
            }catch (Exception e) {

            }
        }
        mjCamera.updateVideoParams(mContext);
        refreshVideoParamViewOnMainIn();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void snapshot() {
        String userImagePath = ETGlobal.userImagePath();
        if (userImagePath != null) {
            Log.i("TAG_CHCAMERA", "going to download");
            snapshotView(userImagePath, ETGlobal.newImageFileName());
        }

    }

    @Override
    public void flip() {
        mjCamera.flip();
    }

    /**
     * The label names the rotation a tap would switch to: "0°" while rotated, "180°" otherwise;
     * nothing happens if the view is gone.
     */
    protected void updateRotateButtonTitle() {
        if (mjCamera.isRotate180()) {
            if (mView.get() != null)
                mView.get().setRotateButtonTitle("0\u00b0");
        }else {
            if (mView.get() != null)
                mView.get().setRotateButtonTitle("180\u00b0");
        }
    }

    @Override
    public void mirror() {
        mjCamera.mirror();
    }

    @Override
    public void rotate180() {
        // Must run before the title update, because updateRotateButtonTitle reads isRotate180
        // after the change.
        mjCamera.rotate180();
        updateRotateButtonTitle();
    }

    @Override
    public void getMainStreamResolution() {
        if (cameraTypeInt.getSupportAllResolutionAPI()) {
            mjCamera.getAllStreamResolution();
        }else {
            mjCamera.getMainStreamResolution();
        }
    }

    @Override
    public void getCameraParams(Boolean isUserTrigger) {
        if (ETGlobal.items.size() == 0 || isUserTrigger) {
            Log.i("showSliceMode", "in getCameraParams");
            mjCamera.getParams();
        }
        if ((mainStreamRatio == 0 || isUserTrigger)) {
            getMainStreamResolution();
        }
        boolean canSave = ETGlobal.mSaveCameraParam;
        if (canSave && !hasSetSaveParams){
            hasSetSaveParams = true;
            mjCamera.setSaveParam();
        }
    }

    @Override
    public void switchPlaybackUrl() {
        mPlayer.switchPlaybackUrl(mPlayUrl);
    }

    @Override
    public void startRecord() {
        if (mPlayer instanceof HttpPlayer) {
            for (RightDip dip: ETGlobal.mDips) {
                if (dip.mIsRadio) {
                    ((HttpPlayer)mPlayer).startRecord(dip.w, dip.h, dip.f);
                    break;
                }
            }
        }else {
            String videoPath = ETGlobal.userVideoPath();
            mPlayer.startRecord(videoPath);
        }
    }

    @Override
    public void stopRecord() {
        mPlayer.stopRecord();
    }

    void refreshScaleView() {
        // Does not check the view itself; updateVideoSize calls it only after confirming the view
        // is present.
        mView.get().refreshScaleView();
    }

    @Override
    public SurfaceView newSurfaceView(Context context) {
        return mPlayer.newSurfaceView(context);
    }

    @Override
    public void initVideoView(Context context, SurfaceView surfaceView, RGBAExternalRender render) {
        mPlayer.initVideoView(context, surfaceView, render);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged..");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed..");
    }

    @Override
    public void finish() {
        EDUApi.stopCameraPush();
        mjCamera.close();
        mPlayer.finish();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void startLive() {
        // The camera push starts before playback, and stopLive stops it again before stopping the
        // player.
        EDUApi.startCameraPush();
        mPlayer.play();
    }

    @Override
    public void stopLive() {
        EDUApi.stopCameraPush();
        mPlayer.stop();
    }

    void snapshotView(String dir, String fileName) {
        mjCamera.download(dir, fileName);
    }

    @Override
    public void setOrientation(int orientation) {
        mPlayer.setOrientation(orientation);
    }

    @Override
    public boolean canRecord() {
        return cameraTypeInt.getCanRecord() || ETGlobal.isImageQualityPriority || ETVersion.isLite() || mjCamera instanceof CHCamera;
    }

    void updateVideoSize() {
        // Recomputes the ratio from the current size only for types that need no main-ratio fix
        // (these also switch the calibration prefix to "USB_") and for SimpleCamera or the PC
        // type; other types keep the ratio that MyHandler stored. With height 0 the float division
        // gives Infinity or NaN, which the guard below rejects.
        boolean shouldResizeUI = true;
        Log.i("updateVideoSize", "mainStreamRatio " + mainStreamRatio);
        Log.i("updateVideoSize", "updateVideoSize currentStreamWidth " + currentStreamWidth);
        Log.i("updateVideoSize", "updateVideoSize currentStreamHeight " + currentStreamHeight);
        if (currentStreamHeight > 0)
            Log.i("updateVideoSize", "(float) currentStreamWidth / currentStreamHeight " + (float) currentStreamWidth / currentStreamHeight);
        Log.i("updateVideoSize", "cameraTypeInt:" + cameraTypeInt);
        Log.i("updateVideoSize", "mjCamera instanceof SimpleCamera:" + (mjCamera instanceof SimpleCamera));
        if (cameraTypeInt.getNoNeedFixMainRatio()) {
            mainStreamRatio = (float) currentStreamWidth / currentStreamHeight;
            CalibrationDataList.calibrationPrefix = "USB_";
        }else if (mjCamera instanceof SimpleCamera || cameraTypeInt == CameraType.EBD_PC_uvc_5mp_8mp_std) {
            mainStreamRatio = (float) currentStreamWidth / currentStreamHeight;
        }
        // shouldResizeUI is always true here, so only the size and ratio decide whether
        // calibration runs.
        if (currentStreamWidth > 0 && currentStreamHeight > 0 && mainStreamRatio > 0 && shouldResizeUI) {
            // if width / height do not equal with main / sub stream ratio
            // we change height base on the ratio value
            if (!ETGlobal.sUseDNPlayer) {
                // Replaces the height with the camera's known main or sub height when the width
                // matches. For example, a reported 1920x1088 with a 1920x1080 main stream becomes
                // 1080. A ratio computed from the reported size is not recomputed after this.
                if (currentStreamWidth == mjCamera.mainResolutionWidth && currentStreamHeight != mjCamera.mainResolutionHeight) {
                    currentStreamHeight = mjCamera.mainResolutionHeight;
                }else if (currentStreamWidth == mjCamera.subResolutionWidth && currentStreamHeight != mjCamera.subResolutionHeight) {
                    currentStreamHeight = mjCamera.subResolutionHeight;
                }
            }
            if (maxStreamWidth > 0 && maxStreamHeight > 0)
                CalibrationDataList.updateMaxSteamSize(maxStreamWidth, maxStreamHeight);
            // Calibration width is ratio times height; for example, 1.7778 × 1080 gives 1920.
            CalibrationDataList.updateCurSteamSize(mainStreamRatio * currentStreamHeight, currentStreamHeight);
        }

        if (mView.get() != null) {
            refreshScaleView();
            mView.get().updateVideoSize(currentStreamWidth, currentStreamHeight, mainStreamRatio, shouldResizeUI);
        }
        // Runs only once the main resolution is known. If main cannot be decoded, the view hears
        // failToDecodeMain when sub can be decoded, otherwise failToDecodeSub.
        if (mjCamera.mainResolutionWidth > 0 && mjCamera.mainResolutionHeight > 0) {
            boolean canDecodeMain = H264Stream.canDecode(mjCamera.mainResolutionWidth, mjCamera.mainResolutionHeight);
            boolean canDecodeSub = H264Stream.canDecode(mjCamera.subResolutionWidth, mjCamera.subResolutionHeight);
            Log.i(TAG, "canDecodeMain:" + canDecodeMain + " mjCamera.mainResolutionWidth:" + mjCamera.mainResolutionWidth);
            Log.i(TAG, "canDecodeSub:" + canDecodeSub + " mjCamera.subResolutionWidth:" + mjCamera.subResolutionWidth);
            if (!canDecodeMain && mView.get() != null) {
                if (canDecodeSub) {
                    mView.get().failToDecodeMain(isMain());
                }else {
                    mView.get().failToDecodeSub();
                }
            }
        }
    }

    private boolean isMain() {
        // Main stream is used when the type prefers it, or when image quality has priority and the
        // type allows switching.
        return cameraTypeInt.getPreferMain() || (ETGlobal.isImageQualityPriority && cameraTypeInt.getAllowSwtichImageQualityAndSpeed());
    }

    private String getCameraLiveUrl() {
        return getCameraLiveUrl(isMain());
    }

    public void switchImageQuality(boolean toImageQuality) {
        switchImageQuality(toImageQuality, false);
    }

    public void switchImageQuality(boolean toImageQuality, boolean forceToSwitch) {
        // Does nothing when the URL would not change unless forced. With a debug URL set the URL
        // never changes, so only forced calls reconnect.
        String newUrl = getCameraLiveUrl(toImageQuality);
        if (newUrl.contentEquals(mPlayUrl) && !forceToSwitch) {
            Log.i("RtspClient", "should not change url: " + mPlayUrl);
            return;
        }
        mPlayUrl = newUrl;
        switchPlaybackUrl();
        Log.i("RtspClient", "should change url: " + newUrl);
    }

    private String getHttpCameraLiveUrl() {
        // Used only when updatePlayerIfNeeded switches to HttpPlayer.
        return "http://" + mCameraIP + ":18080";
    }

    private String getCameraLiveUrl(boolean isMain) {
        // The debug URL wins unless it is null, empty or the literal text "null"; otherwise
        // ETVersion builds the RTSP URL from server IP, camera IP and the main/sub choice.
        if (mDebugFullUrl != null && !TextUtils.isEmpty(mDebugFullUrl) && !mDebugFullUrl.contentEquals("null")) {
            Log.i("CAMERAIP", "return mDebugFullUrl;?" + mDebugFullUrl);
            return mDebugFullUrl;
        }
        Log.i("CAMERAIP", "rtsp: " + ETGlobal.isImageQualityPriority + " " + cameraTypeInt + " " + isMain);
        return ETVersion.getFullRtspURL(mServerIP, mCameraIP, isMain);
    }

    private String cameraIP(Intent intent) {
        // Priority: the RTSPIP extra; else parsed from RTSP_FULL_URL; with neither, only lab
        // builds get a default IP and all others get null.
        String ip = intent.getStringExtra("RTSPIP");
        if (ip != null) {
            return ip;
        }
        String fullString = intent.getStringExtra("RTSP_FULL_URL");
        if (fullString == null) {
            if (ETVersion.isLab()) {
                ip = ETGlobal.getDefaultCameraIP();
            }
            Log.i("TAG_COLOROS11", "cameraIP " + ip);
        }else {
            // For a URL containing "ip" plus digits, the first three-octet prefix with its
            // trailing dot is joined to the text after the last "ip"; for example, a host a.b.c.d
            // with a path ending "ip23" gives a.b.c.23. Without that marker, the first full dotted
            // quad is used; no match leaves ip null.
            Pattern pattern = Pattern.compile("ip\\d{1,3}");
            Matcher m = pattern.matcher(fullString);
            if (m.find()) {
                pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.");
                m = pattern.matcher(fullString);
                boolean hasIpPrefix = m.find();
                String[] ipParts = fullString.split("ip");
                if (hasIpPrefix && ipParts.length > 0) {
                    ip = m.group() + ipParts[ipParts.length - 1];
                    Log.i("CAMERAIP", "full string " + fullString + " camera ip:" + ip);
                }
            }else {
                pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
                m = pattern.matcher(fullString);
                if (m.find()) {
                    ip = m.group();
                    Log.i("CAMERAIP", "av0_0 full string " + fullString + " camera ip:" + ip);
                }
            }
        }
        return ip;
    }

    private void getCameraSettingFinish() {
        // Camera-setting results may arrive off the main thread, so the view refresh and rotate
        // title are posted to it.
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                if (mView.get() != null) {
                    mView.get().refreshVideoParamsView();
                }
                updateRotateButtonTitle();
            }
        });
    }

    /**
     * The constructor creates these handlers, so they bind to the constructing thread's Looper.
     * The weak reference means queued camera messages neither keep the presenter alive nor run
     * after it is collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<UcamPresenter> mActivity;

        public MyHandler(UcamPresenter activity) {
            mActivity = new WeakReference<UcamPresenter>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UcamPresenter activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MJCamera.MJ_GET_VIDEO_PARAM_FINISH:
                    activity.initVideoParams();
                    break;
                case MJCamera.MJ_DOWNLOAD_FINISH:
                    String imagePath = (String) msg.obj;
                    if (activity.mView.get() != null)
                        activity.mView.get().snapshotWithDrawing(imagePath);
                    break;
                case MJCamera.MJ_CAMERA_SETTING_FINISH:
                    activity.getCameraSettingFinish();
                    break;
                case MJCamera.GET_MAIN_STREAM_RESOLUTION_FINISH:
                    if (msg.obj != null) {
                        // obj is unboxed as a float ratio, so it must be a Float. For types that
                        // prefer DNPlayer only the ratio is stored, and DNEventHandler's
                        // resolution event supplies their size.
                        activity.mainStreamRatio = (float) msg.obj;
                        if (!activity.cameraTypeInt.getPreferDaniuPlayer()) {
                            activity.currentStreamWidth = msg.arg1;
                            activity.currentStreamHeight = msg.arg2;
                            activity.maxStreamWidth = msg.getData().getInt("com.talranex.max.resolution.width");
                            activity.maxStreamHeight = msg.getData().getInt("com.talranex.max.resolution.height");
                        }
                        activity.updateVideoSize();
                    }
                    // This check runs even when obj is null. For individual CH IPC cameras that
                    // allow switching, a reported 1920x1080 forces global image-quality priority,
                    // marks the type as main-only, and switches to the main URL.
                    if (activity.cameraTypeInt.isIndividualCHIPCCamera() && activity.cameraTypeInt.getAllowSwtichImageQualityAndSpeed()) {
                        if (msg.arg1 == 1920 && msg.arg2 == 1080) {
                            ETGlobal.isImageQualityPriority = true;
                            activity.cameraTypeInt.setMustUseMain(true);
                            activity.switchImageQuality(ETGlobal.isImageQualityPriority);
                        }
                    }
                    break;
                case 150002:
                    // Stops playback and the camera push before telling the view that validation
                    // failed.
                    activity.mPlayer.stop();
                    EDUApi.stopCameraPush();
                    if (activity.mView.get() != null) {
                        activity.mView.get().validateCameraFailed();
                    }
                    break;
                case MJCamera.MJ_GET_VIDEO_RES_FINISH:
                    activity.refreshVideoResViewOnMainIn();
                    break;
                case MJCamera.MJ_DOWNLOAD_FAIL:
                    if (activity.mView.get() != null) {
                        activity.mView.get().takePhotoFailed();
                        Log.i("MJCamera", "MJCamera.MJ_DOWNLOAD_FAIL " + activity.mView.get());
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Handler given to HttpPlayer by updatePlayerIfNeeded; it binds to the main Looper because it
     * is constructed inside a main-thread runnable.
     */
    private static class MyHttpHandler extends Handler {
        private final WeakReference<UcamPresenter> mActivity;
        private boolean isVibrate = false;

        public MyHttpHandler(UcamPresenter activity) {
            mActivity = new WeakReference<UcamPresenter>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UcamPresenter activity = mActivity.get();

            switch (msg.what) {
                case ETMessageType.UCAM_ACTIVITY_NEW_IMAGE_UPDATE:
                    // obj must be a Boolean; every new image updates the size, but only a
                    // main-stream image tells the view that video started.
                    boolean isMain = (boolean)msg.obj;
                    activity.currentStreamWidth = msg.arg1;
                    activity.currentStreamHeight = msg.arg2;
                    activity.updateVideoSize();
                    if (isMain && activity.mView.get() != null) {
                        activity.mView.get().videoDidStart();
                    }
                    break;
                case 9050:
                    if (activity.mView.get() != null) {
                        Log.v("SNAPSHOT", "handleMessage in http presenter");
                        activity.mView.get().connectCameraFail();
                    }
                    break;
                case ETMessageType.UCAM_ACTIVITY_RECORD_PROGRESS:
                    if (activity.mView.get() != null) {
                        activity.mView.get().setRecordProgress(msg.arg1);
                    }
                    break;
                case ETMessageType.UCAM_ACTIVITY_RECORD_FINISH:
                    if (activity.mView.get() != null) {
                        activity.mView.get().setRecordFinish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts connect failures from SmartPlayer. The counter goes 1 to 5 silently; the sixth in a
     * row reports failure to the view and restarts the count. Message 9060 triggers a parameter
     * fetch that is not user-triggered.
     */
    public static class RtspHandler extends Handler {
        WeakReference<UcamPresenter> mWeakActivity;
        public int retryCount = 0;
        public RtspHandler(UcamPresenter presenterActivity) {
            mWeakActivity = new WeakReference<UcamPresenter>(presenterActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UcamPresenter activity = mWeakActivity.get();
            if (activity != null) {
                if (msg.what == RtspClient.MSG_CONNECT_FAILED) {
                    if (++retryCount > 5) {
                        retryCount = 0;
                        activity.mView.get().connectCameraFail();
                    }
                }else if (msg.what == 9060) {
                    activity.getCameraParams(false);
                }
            }
        }
    }

    /**
     * Receives DNPlayer events as raw integer ids; most are only logged. Connection success
     * fetches camera parameters, the resolution event updates the stream size, the URL-switch
     * event resizes after a delay, the snapshot event forwards the path, and the
     * finished-recording event moves the file.
     */
    public static class DNEventHandler implements NTSmartEventCallbackV2 {
        final String TAG = "DNEventHandler";
        private boolean isVibrate = false;
        private WeakReference<UcamPresenter> presenterWeakReference;

        @Override
        public void onNTSmartEventCallbackV2(long handle, int id, long param1, long param2, String param3, String param4, Object param5) {
            Log.i(TAG, "EventHandeV2: handle=" + handle + " id:" + id);

            if (presenterWeakReference == null || presenterWeakReference.get() == null) {
                return;
            }
            switch(id) {
                case 16777218:
                    Log.i(TAG, "连接中。。");
                    showToast("大牛: 连接中" + presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777219:
                    Log.w(TAG, "连接失败。。");
                    showToast("大牛: 连接失败" + presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777220:
                    Log.i(TAG, "连接成功。。");
                    showToast("大牛: 连接成功" + presenterWeakReference.get().mPlayUrl);
                    presenterWeakReference.get().getCameraParams(false);
                    break;
                case 16777221:
                    Log.w(TAG, "连接断开。。");
                    showToast("大牛: 连接断开" + presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777222:
                    Log.w(TAG, "停止播放。。");
                    showToast("大牛: 停止播放");
                    break;
                case 16777217:
                    Log.i(TAG, "开始。。");
                    showToast("大牛: 播放开始" + presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777223:
                    Log.i(TAG, "分辨率信息: width: " + param1 + ", height: " + param2);
                    showToast(("分辨率信息: width: " + param1 + ", height: " + param2));

                    // Skipped for types that need no main-ratio fix unless they prefer main, so
                    // their size keeps coming from the other sources.
                    if (presenterWeakReference.get().cameraTypeInt.getNoNeedFixMainRatio() && !presenterWeakReference.get().cameraTypeInt.getPreferMain()) {
                        break;
                    }
                    Log.i("updateVideoSize", "分辨率信息: width: " + param1 + ", height: " + param2);
                    Log.i("updateVideoSize", "presenterWeakReference.get().cameraTypeInt:" + presenterWeakReference.get().cameraTypeInt);
                    Log.i("updateVideoSize", "presenterWeakReference.get().mjCamera:" + presenterWeakReference.get().mjCamera);
                    presenterWeakReference.get().currentStreamWidth = (int) param1;
                    presenterWeakReference.get().currentStreamHeight = (int)param2;
                    presenterWeakReference.get().updateVideoSize();
                    break;
                case 16777224:
                    Log.e(TAG, "收不到媒体数据，可能是url错误。。");
                    showToast("大牛: 收不到媒体数据，可能是url错误。。" + this.presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777225:
                    Log.i(TAG, "切换播放URL。。");
                    // Waits 1 s on a pooled thread, then resizes on the main thread.
                    ThreadManager.getCache().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            final UcamPresenter presenter = presenterWeakReference.get();
                            if (presenter != null) {
                                ETGlobal.runOnMainThreadSure(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.updateVideoSize();
                                    }
                                });
                            }
                        }
                    });
                    showToast("大牛: 切换播放URL。。");
                    break;
                case 16777226:
                    long nRet = param1;
                    Log.i(TAG, "快照: " + nRet + " 路径：" + param3);
                    // Only a zero result with a non-empty path is forwarded, as EventBus message
                    // 9057, which onEventMainThread hands to the view on the main thread.
                    if (nRet == 0 && param3 != null && !param3.isEmpty()) {
                        Message m = new Message();
                        m.what = 9057;
                        m.obj = param3;
                        EventBus.getDefault().post(m);
                        Log.i(TAG, "截取快照成功。.");
                    }else {
                        Log.i(TAG, "截取快照失败。.");
                    }
                    break;
                case 16777361:
                    long downloadBytePS = param1;
                    // Example: 250000 bytes per second logs 2000 kbps (8 × 250000 / 1000) and 244
                    // KB/s (integer division by 1024).
                    Log.i(TAG, "download_speed:" + downloadBytePS + "Byte/s, "
                            + ((8 * downloadBytePS) / 1000) + "kbps, "
                            + (downloadBytePS / 1024) + "KB/s");
                    break;
                case 16777249:
                    Log.i(TAG, "[record]开始一个新的录像文件 : " + param3);
                    break;
                case 16777250:
                    // 已生成一个录像文件，移到视频目录
                    Log.i(TAG, "[record]已生成一个录像文件 : " + param3);
                    // If the helper returns ab-cd-e1, removing hyphens gives abcde1, and dropping
                    // the last character gives abcde, so the file becomes abcde.mp4 in the user
                    // video folder before the zone move.
                    String fileWithoutExt = ETGlobal.getFileNameWithoutExtFromFullPath(param3);
                    fileWithoutExt = fileWithoutExt.replaceAll("-", "");
                    fileWithoutExt = fileWithoutExt.substring(0, fileWithoutExt.length() - 1);
                    String newPath = ETGlobal.userVideoPath() + "" + File.separator + fileWithoutExt + ".mp4";
                    try {
                        File fromFile = new File(newPath);
                        File sourceFile = new File(param3);
                        sourceFile.renameTo(fromFile);
                        ETGlobal.moveToZoneStorageIfNeeded(fromFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                // 开始缓冲
                case 16777345:
                    Log.i(TAG, "Start_Buffering");
                    break;

                // 缓冲中
                case 16777346:
                    Log.i(TAG, "Buffering:" + param1 + "%");
                    break;

                // 结束缓冲
                case 16777347:
                    Log.i(TAG, "Stop_Buffering");
                    break;

                default:
                    break;
            }
        }

        /**
         * Held weakly so the callback does not keep an Activity alive.
         */
        private WeakReference<Context> mContext;
        DNEventHandler(Context context, UcamPresenter presenter) {
            mContext = new WeakReference<>(context);
            presenterWeakReference = new WeakReference<>(presenter);
        }

        void showToast(final String text) {
            showToast(text, false);
        }

        void showToast(final String text, boolean isShowToast) {
            // A toast appears only when asked for explicitly, the context is still alive and it is
            // an Activity; it is posted to that Activity's UI thread.
            if (isShowToast && mContext != null && mContext.get() != null) {
                if (mContext.get() instanceof Activity) {
                    ((Activity) mContext.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastCompat.makeText(mContext.get(),text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void downloadFinish(final Bitmap bitmap, final String timeStamp) {
        if (mView.get() != null) {
            mView.get().snapshotWithDrawing(bitmap, timeStamp);
        }
    }

    @Override
    public void changeResolution() {
        stopLive();
        String tmpRes = "";
        for (RightDip dip:ETGlobal.mDips){
            if (dip.mIsRadio) {
                tmpRes = dip.w + "*" + dip.h;
                if (cameraTypeInt.getShouldAddResolutionAndFrameRate()) {
                    tmpRes += CHCamera.Companion.getResolutionFrameRateSplit() +dip.f;
                }
            }
        }
        String finalRes = tmpRes;
        // On a pooled thread: wait 1 s, change resolution, possibly swap players, wait 6 s, then
        // force a URL switch to main only for 1920*1080 or 1920*1200; for example, "1920*1080"
        // plus split plus 30 still matches. These calls run off the main thread.
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mjCamera.changeResolution(finalRes);
                if (showFullResolution) {
                    updatePlayerIfNeeded();
                }
                try {
                    Thread.sleep(1000 * 6);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("RtspClient", "switchImageQuality after changeResolution");
                switchImageQuality(finalRes.startsWith("1920*1080") || finalRes.startsWith("1920*1200"), true);
            }
        });
    }

    @Override
    public boolean setSliceMode(int modeId) {
        if (mjCamera instanceof CHCamera) {
            int mode = 9;
            if (modeId == R.id.bf_gd) {
                int mWordMode = ((CHCamera) mjCamera).getWorkMode();
                mode = mWordMode == 9 ? mWordMode : Math.min(mWordMode, 6);
            } else if (modeId == R.id.bf_gn){
                mode = 7;
            } else {
                mode = 8;
            }
            ((CHCamera) mjCamera).setSliceModeToCam(mode);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getSliceMode() {
        // Non-CH cameras report slice mode 0, and getWorkMode below does the same.
        if (mjCamera instanceof CHCamera) {
            return  ((CHCamera) mjCamera).getSliceMode();
        } else {
            return 0;
        }
    }

    @Override
    public int getWorkMode() {
        if (mjCamera instanceof CHCamera) {
            return  ((CHCamera) mjCamera).getWorkMode();
        } else {
            return 0;
        }
    }

    @Override
    public boolean canShowSliceModeDF() {
        // True only for a CHCamera whose work mode is in HttpProtocol.FL_WORK_MODE_LIST.
        return mjCamera instanceof CHCamera && HttpProtocol.FL_WORK_MODE_LIST.contains(((CHCamera) mjCamera).getWorkMode());
    }

    @Override
    public boolean canShowImageQualityOrSpeed() {
        Log.i(TAG, "cameraTypeInt:" + cameraTypeInt + " ETVersion.sOEM:" + ETVersion.sOEM + " ETVersion.isLite:" + ETVersion.isLite);
        // Hidden for types that cannot switch, one OEM build, lite builds and multi-view
        // SimpleCamera.
        return cameraTypeInt.getCanShowSwtichImageQualityAndSpeed() && ETVersion.sOEM != ETVersion.OEM.kopa_wifi_edu_ao && !ETVersion.isLite() && !(mjCamera instanceof SimpleCamera);
    }

    @Override
    public void enableOrDisableSubstream() {
        // Flips the flag, sends it to the camera, then posts message 9052 with arg1 1 or 0; this
        // class's own subscriber falls through its default case for 9052.
        mjCamera.isSubStreamEnable = !mjCamera.isSubStreamEnable;
        mjCamera.enableSubStream(mjCamera.isSubStreamEnable);
        Message msg = new Message();
        msg.what = 9052;
        msg.arg1 = mjCamera.isSubStreamEnable ? 1 : 0;
        EventBus.getDefault().post(msg);
    }

    @Override
    public void refreshVideoParamViewOnMain() {
        refreshVideoParamViewOnMainIn();
    }

    @Override
    public void refreshVideoResViewOnMain() {
        refreshVideoResViewOnMainIn();
    }

    @Override
    public void refreshResolutionList() {
        // Only CHCamera supplies a resolution list; it replaces the global dip list, so the player
        // choice is re-evaluated against it.
        if (mjCamera instanceof CHCamera) {
            ETGlobal.mDips.clear();
            ETGlobal.mDips.addAll(((CHCamera)mjCamera).getDipList());
            updatePlayerIfNeeded();
        }
    }

    private void updatePlayerIfNeeded() {
        // Decides by the last selected dip: width 5184 or more uses HttpPlayer, narrower uses RTSP
        // (3840 gives RTSP), and no selection counts as HTTP.
        showFullResolution = true;
        boolean useRtsp = false;
        for (RightDip dip: ETGlobal.mDips) {
            if (dip.mIsRadio) {
                if (dip.w >= 5184){
                    useRtsp = false;
                }else{
                    useRtsp = true;
                }
            }
        }
        Log.i("TAG_2000W", "useRtsp " + useRtsp);
        if (useRtsp) {
            // The RTSP path always uses the main-stream URL; from HttpPlayer it finishes the old
            // player, waits 4 s on a pooled thread, then builds the new player and surface on the
            // main thread.
            mPlayUrl = getCameraLiveUrl(true);
            Log.i("TAG_2000W", "mPlayUrl " + mPlayUrl);
            if (mPlayer instanceof HttpPlayer) {
                mPlayer.finish();
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(4 * 1000);
                            ETGlobal.runOnMainThreadSure(new Runnable() {
                                @Override
                                public void run() {
                                    mPlayer = getPlayer();
                                    Log.i("TAG_2000W", "should change to rtsp");
                                    // An interrupt during the sleep skips this runnable, leaving
                                    // the finished player assigned to mPlayer.
                                    if (mView != null && mView.get() != null)
                                        mView.get().refreshSurfaceView(mPlayer.newSurfaceView(mContext));
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else if (mPlayUrl.endsWith("1")) {
                Log.i("TAG_2000W", "switchPlaybackUrl");
                switchPlaybackUrl();
            }
        }else {
            // mPlayUrl is left unchanged on the HTTP path; the HttpPlayer uses
            // getHttpCameraLiveUrl and is built after the same 4 s wait.
            if (mPlayer instanceof DNPlayer || mPlayer instanceof SmartPlayer) {
                Log.i("TAG_2000W", "should change to http player");
                mPlayer.finish();
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(4 * 1000);
                            ETGlobal.runOnMainThreadSure(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("TAG_2000W", "new HttpPlayer");
                                    mPlayer = new HttpPlayer(new MyHttpHandler(UcamPresenter.this), getHttpCameraLiveUrl());
                                    if (mView != null && mView.get() != null)
                                        mView.get().refreshSurfaceView(mPlayer.newSurfaceView(mContext));
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public SharedPreferences sharePreference() {
        if (mView.get() != null) {
            return mView.get().getSharePreference();
        }
        return null;
    }

    @Override
    public void validateCameraFailed() {
        if (mView.get() != null)
            mView.get().validateCameraFailed();
    }

    @Override
    public void showSliceMode(boolean visible) {
        if (mView != null && mView.get() != null) {
            // The view is looked up again inside the posted runnable, on the main thread.
            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    mView.get().showSliceMode(visible);
                }
            });
        }
    }

    /**
     * The contract methods from here through indexOf are no-ops or return fixed values: false, 0
     * or null.
     */
    @Override
    public void setTopOffset(int value) {
    }

    @Override
    public void setCameraParamLocking(boolean locking) {
        if (mView.get() != null)
            mView.get().setCameraParamLocking(locking);
    }

    @Override
    public void setCameraParamLockingTemp(boolean locking) {
        if (mView.get() != null)
            mView.get().setCameraParamLockingTemp(locking);
    }

    @Override
    public void setMicroscopeTypeToView(int type) {
        if (mView.get() != null) {
            mView.get().setMicroscopeType(type);
        }
    }

    @Override
    public void setMicroscopeType(int type) {
    }

    @Override
    public boolean canShowEnhanceImageQuality() {
        return false;
    }

    @Override
    public void setCanShowEnhanceImageQuality(boolean canShow) {
    }

    @Override
    public void setEnhanceImageQuality(boolean show) {
    }

    @Override
    public int defaultLightSource(int mCurrentMicroscopeType) {
        return 0;
    }

    @Override
    public int getLightSource() {
        return 0;
    }

    @Override
    public void setLightSource(int index) {
    }

    @Override
    public void hideMicrotypeAndImageQuality() {
        if (mView.get() != null)
            mView.get().hideMicrotypeAndImageQuality();
    }

    @Override
    public void setLightSourceToView(int index) {
        if (mView.get() != null) {
            mView.get().setLightSource(index);
        }
    }

    @Override
    public void setEnhanceImageQualityToView(boolean enhance) {
        if (mView.get() != null) {
            mView.get().setEnhanceImageQuality(enhance);
        }
    }

    @Override
    public void setLightSource1() {

    }

    @Override
    public void update() {
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void willDismiss() {

    }

    @Override
    public void setLightSource2() {

    }

    /**
     * HttpCamera.CamDelegate callbacks are accepted and ignored in this class.
     */
    @Override
    public void getSliceModeDone() {

    }

    @Override
    public void getWorkModeDone() {

    }

    @Override
    public void getFWVersionDone() {

    }

    @Override
    public void getParamsDone() {

    }

    @Override
    public void httpFailed() {

    }

    @Override
    public RightDip indexOf(String item) {
        return null;
    }

    protected void refreshVideoResViewOnMainIn() {
        // A new main-Looper handler is created on each call, so this can be called from any
        // thread; exceptions thrown by the view are swallowed.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mView.get() != null) {
                        mView.get().refreshVideoResView();
                    }
                }catch (Exception e) {}
            }
        });
    }

    protected void refreshVideoParamViewOnMainIn() {
        // Same posting pattern as refreshVideoResViewOnMainIn, but refreshes the parameter view.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mView.get() != null) {
                        mView.get().refreshVideoParamsView();
                    }
                }catch (Exception e) {}
            }
        });
    }

    @Override
    public void switchIP(String newIP, CameraType newCamType) {
        Log.i("showSliceMode", "in switchIP");
        if (cameraTypeInt.isCHIPCCamera() != newCamType.isCHIPCCamera()) {
            Log.i("showSliceMode", "cameraTypeInt.isCHIPCCamera() != newCamType.isCHIPCCamera()");
            Log.e("TAG_DUAL_CAMERA", "error no support for switching defferent camera");
            return;
        }
        Log.e("TAG_DUAL_CAMERA", "switch camera from " + mCameraIP + " to " + newIP);
        mCameraIP = newIP;
        cameraTypeInt = newCamType;

        if (mjCamera instanceof CHCamera) {
            ((CHCamera) mjCamera).updateCameraType(newCamType);
        }

        mjCamera.updateIP(newIP);
        if (mPlayer instanceof SmartPlayer) {
            ((SmartPlayer) mPlayer).mShouldDropFrame = cameraTypeInt.getShouldDropFrame();
            ((SmartPlayer) mPlayer).mNeedToFixSPS601 = cameraTypeInt.getNeedToFixSPS601();
            ((SmartPlayer) mPlayer).mFixedLevelID = cameraTypeInt.getFixedLevelID();
            ((SmartPlayer) mPlayer).mNeedFixLevelID = cameraTypeInt.getNeedFixLevelID();
        }
        mPlayUrl = getCameraLiveUrl();
        mPlayer.switchPlaybackUrl(mPlayUrl);
        hasSetSaveParams = false;
        Log.i("showSliceMode", "before getCameraParams");
        getCameraParams(true);

    }

    @Override
    public void clearCache() {
        // Only a CHCamera keeps saved data; for other cameras this and saveCurrentParams do
        // nothing.
        if (mjCamera instanceof CHCamera) {
            ((CHCamera) mjCamera).getSaveData().clear();
        }
    }

    @Override
    public void saveCurrentParams() {
        if (mjCamera instanceof CHCamera) {
            ((CHCamera) mjCamera).saveCurrentParams();
        }
    }
}
