/*
 * Drives an HTTP-connected camera screen. Parameter, orientation, light-source and slice-mode
 * requests are forwarded to an HttpCamera, the stream plays through an HttpPlayer, and results go
 * back to the view reference mView. The player posts messages to MyHandler; on each new image it
 * updates the current stream size for CalibrationDataList and, once connected, resizes the view
 * and tells it the video started. Resolution state lives in the static ETGlobal fields mDips,
 * mVideoW, mVideoH and mVideoI. indexOf selects an entry and recomputes the maximum stream size,
 * changeResolution sends the selected entry to the camera, and startRecord may drop to a smaller
 * resolution that stopRecord restores.
 */
package com.talranex.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cylavik.smartplayer.RGBAExternalRender;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.ETMessageType;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.HttpCamera;
import com.talranex.common.player.HttpPlayer;
import com.talranex.common.tools.ETVersion;
import com.talranex.measure.CalibrationDataList;
import com.talranex.model.HttpProtocol;
import com.talranex.model.data.RightDip;
import com.rendaren.ipc.R;

import java.lang.ref.WeakReference;

import me.drakeet.support.toast.ToastCompat;

public class UcamHttpPresenter extends UcamPresenter {

    public static final String ROTATE_KEY = "Rotate=";

    public final String TAG = "UcamHttpPresenter";

    /**
     * Set by finish(), so isFinished reports true from then on.
     */
    private boolean isFinish = false;

    /**
     * Built during field initialization, before the constructor body, so it already exists when
     * HttpPlayer receives it.
     */
    private MyHandler handler = new MyHandler(this);

    public UcamHttpPresenter(Context context, Intent intent, UcamContract.View view) {
        super(context, intent, view, CameraType.HTTP_5mp_8mp_12mp_std);

        cameraTypeInt = CameraType.HTTP_5mp_8mp_12mp_std;

        String str = intent.getStringExtra("RTSPIP");
        Log.i(UcamHttpPresenter.class.getSimpleName(), "cameraIP is " + str);
        // Without an RTSPIP extra, the address falls back to a fixed default passed through
        // ETGlobal.fixedHost.
        if (str == null) {
            str = ETGlobal.fixedHost("10.10.1.1");
        }
        mCameraIP = str;
        ETGlobal.setIP(mCameraIP);
        // The HTTP flag set here is what changeResolution checks before sending a resolution
        // command.
        ETGlobal.setIsHttp(true);
        httpCamera = new HttpCamera(this);
        mPlayer = new HttpPlayer(handler);
    }

    @Override
    public boolean isFinished() {
        return mView == null || isFinish;
    }

    public void GetData() {
    }

    /**
     * listIndex is the position of the selected entry in ETGlobal.mDips; arrayIndex is the
     * position of its name in ETGlobal.resolution. Each stays 0 when no match is found.
     */
    public static class IndexOf {
        public int listIndex = 0;
        public int arrayIndex = 0;
    }

    private HttpCamera httpCamera;

    /**
     * Name of the resolution last chosen through indexOf; changeResolution compares against it to
     * skip re-sending the current one.
     */
    private String mDip = "";
    private String mDipBk;
    private boolean mEnableDips = true;
    private boolean canShowEnhanceImageQuality = false;
    /**
     * Makes httpFailed act only on the first failure for this presenter.
     */
    private boolean isShowNotFound = false;

    /**
     * Static, and holds the presenter only weakly, so queued player messages do not keep the
     * presenter reachable.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<UcamHttpPresenter> mActivity;
        private boolean isVibrate = false;

        public MyHandler(UcamHttpPresenter fActivity) {
            mActivity = new WeakReference<UcamHttpPresenter>(fActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            UcamHttpPresenter presenter = mActivity.get();
            if (presenter == null) {
                return;
            }
            switch (msg.what) {
                case ETMessageType.UCAM_ACTIVITY_SNAPSHOT_FINISH: {
                    Bundle bundle = msg.getData();
                    // The view may already be gone, so every view callback is guarded.
                    if (presenter.mView.get() != null){
                        presenter.mView.get().snapshotWithDrawing(bundle.getString(ETMessageType.UCAM_ACTIVITY_PARAM_IMAGE_SAVE_PATH));
                    }
                    break;
                }
                // This message code is turned into a connect-failure callback on the view.
                case 9050:
                    if (presenter.mView.get() != null) {
                        Log.v("SNAPSHOT", "handleMessage in http presenter");
                        presenter.mView.get().connectCameraFail();
                    }
                    break;
                case ETMessageType.UCAM_ACTIVITY_RECORD_PROGRESS:
                    if (presenter.mView.get() != null)
                        presenter.mView.get().setRecordProgress(msg.arg1);
                    break;
                case ETMessageType.UCAM_ACTIVITY_RECORD_FINISH:
                    if (presenter.mView.get() != null)
                        presenter.mView.get().setRecordFinish();
                    break;
                case ETMessageType.UCAM_ACTIVITY_NEW_IMAGE_UPDATE:
                    // msg.obj must hold a Boolean connect flag, and arg1 and arg2 carry the frame
                    // width and height.
                    boolean isConnectSuccess = (boolean) msg.obj;
                    // The current stream size is tracked even before connecting; resizing the view
                    // and videoDidStart happen only on success.
                    presenter.updateCurStreamSize(msg.arg1, msg.arg2);
                    if (isConnectSuccess) {
                        presenter.updateVideoSize(msg.arg1, msg.arg2);
                    }
                    if (isConnectSuccess && presenter.mView.get() != null) {
                        presenter.mView.get().videoDidStart();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A zero width or height is ignored. CalibrationDataList is told only when either side
     * changes, so a second 1920x1080 frame after 1920x1080 does nothing.
     */
    void updateCurStreamSize(int w, int h){
        if(w != 0 && h != 0){
            boolean updateWidth = mCurStreamWidth == 0 || mCurStreamWidth != w;
            boolean updateHeight = mCurStreamHeight == 0 || mCurStreamHeight != h;

            if(updateWidth){
                mCurStreamWidth = w;
            }

            if(updateHeight){
                mCurStreamHeight = h;
            }

            if(updateWidth || updateHeight){
                CalibrationDataList.updateCurSteamSize(mCurStreamWidth, mCurStreamHeight);
            }
        }
    }

    @Override
    public void setCameraParam(int type) {
        httpCamera.setCameraParam(type);
    }

    @Override
    public void setAutoWhiteBalance(boolean isCheck) {
        httpCamera.setAutoWhiteBalance(isCheck, true);
        // The parameter view is refreshed after the auto setting changes, since dependent values
        // may change with it.
        refreshVideoParamViewOnMainIn();
    }

    @Override
    public void setAutoExposure(boolean isCheck) {
        httpCamera.setAutoExposure(isCheck);
        refreshVideoParamViewOnMainIn();
    }

    @Override
    public void onPause() {
        // Camera parameters are saved each time the screen pauses.
        httpCamera.saveCameraParams();
    }

    @Override
    public void resetParamDefault() {
        httpCamera.resetParamDefault();
    }

    @Override
    public void flip() {
        httpCamera.flip();
    }

    @Override
    public void mirror() {
        httpCamera.mirror();
    }

    @Override
    public void rotate180() {
        httpCamera.rotate180();
    }

    @Override
    public void getMainStreamResolution() {
        // Order matters: HTTP is initialized first, the view's parameter controls are locked, and
        // then the current parameters are requested.
        httpCamera.initHttp();
        mView.get().setCameraParamLocking(true);
        getCameraParams(false);

    }

    @Override
    public void getCameraParams(Boolean isFirstOn) {
        Log.i("UcamHttpPresenter", "getCameraParams: ");
        httpCamera.getCameraParams();
    }

    /**
     * The current size comes from incoming frames; the maximum size is the largest width and
     * height seen across mDips in indexOf.
     */
    int mCurStreamWidth = 0;
    int mCurStreamHeight = 0;
    int mMaxStreamWidth = 0;
    int mMaxStreamHeight = 0;
    void updateVideoSize(int w, int h) {
        Log.i("CalibrationDataList", "updateVideoSize1: " + w + " " + h);
        // The calibration prefix is set on every update, before any size is pushed.
        CalibrationDataList.calibrationPrefix = "USB_";
        // The maximum size is pushed only after indexOf has computed it.
        if(mMaxStreamWidth > 0 && mMaxStreamHeight > 0){
            CalibrationDataList.updateMaxSteamSize(mMaxStreamWidth, mMaxStreamHeight);
        }

        CalibrationDataList.updateCurSteamSize((float) w, (float) h);

        if (mView.get() != null) {
            mView.get().refreshScaleView();
            mView.get().updateVideoSize(w, h, (float) w / (float) h, true);
        }
    }

    @Override
    void updateVideoSize() {
        // Uses the resolution currently selected in ETGlobal.
        updateVideoSize(ETGlobal.mVideoW, ETGlobal.mVideoH);
    }

    @Override
    public void snapshot() {
        // The saved path comes back later as UCAM_ACTIVITY_SNAPSHOT_FINISH, which MyHandler passes
        // to the view.
        mPlayer.takePhoto();
    }

    @Override
    public void startRecord() {
        try {
            // At width 3840 the recording uses the entry of width 1920, and at width 2592 the
            // entry of width 1024. That entry's index is sent to the camera, and recording starts
            // 100 ms later at its size.
            if (ETGlobal.mVideoW == 3840 || ETGlobal.mVideoW == 2592) {
                findOf();
                RightDip rd = null;
                int size = ETGlobal.mDips.size();
                // Remembers the selected entry's device index so stopRecord can switch back; with
                // several selected entries the last one wins.
                lastResolutionIndex = -1;
                for (int i = 0; i < size; i++) {
                    RightDip rightDip = ETGlobal.mDips.get(i);
                    if (rightDip.mIsRadio) {
                        lastResolutionIndex = rightDip.i;
                    }
                    if (ETGlobal.mVideoW == 3840 && rightDip.w == 1920) {
                        rd = rightDip;
                    }
                    if (ETGlobal.mVideoW == 2592 && rightDip.w == 1024) {
                        rd = rightDip;
                    }
                }
                // If no smaller entry exists, control falls through and records at the current
                // size.
                if (rd != null) {
                    final RightDip finalRd = rd;
                    httpCamera.sendResolutionCmd(rd.i);
                    // The 100 ms delay gives the camera time to apply the resolution command
                    // before recording starts; errors in the delayed start are dropped.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mPlayer.startRecord(finalRd.w, finalRd.h, finalRd.f);
                            }catch (Exception e){
                            }
                        }
                    }, 100);

                    return;
                }
            }
            // Reset so that stopRecord sends no resolution command after a normal recording.
            lastResolutionIndex = -1;
            mPlayer.startRecord(ETGlobal.mVideoW, ETGlobal.mVideoH, ETGlobal.mVideoF);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * -1 means there is no resolution to restore after recording.
     */
    private int lastResolutionIndex = -1;
    @Override
    public void stopRecord() {
        try{
            mPlayer.stopRecord();
            // Restores the resolution that was active before startRecord switched down.
            if(lastResolutionIndex > -1){
                httpCamera.sendResolutionCmd(lastResolutionIndex);
            }
            lastResolutionIndex = -1;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public RightDip indexOf(String ip) {
        mDip = ip;
        RightDip rd = null;

        int lastW = ETGlobal.mVideoW;
        int lastH = ETGlobal.mVideoH;

        int size = ETGlobal.mDips.size();

        for (int i = 0; i < size; ++i) {
            RightDip f = ETGlobal.mDips.get(i);
            if (mDip.contentEquals(f.mName)) {
                ETGlobal.mVideoW = f.w;
                ETGlobal.mVideoH = f.h;
                Log.i("Resolution", "lastW:" + lastW + " lastH:" + lastH + " ETGlobal.mVideoW:" + ETGlobal.mVideoW + " ETGlobal.mVideoH:" + ETGlobal.mVideoH);
                ETGlobal.mVideoI = f.i;
                f.mIsRadio = true;
                rd = f;
            }
            if (mMaxStreamWidth < f.w) {
                mMaxStreamWidth = f.w;
            }
            if (mMaxStreamHeight < f.h) {
                mMaxStreamHeight = f.h;
            }
        }

        // With no name match, the first entry is selected, so null is returned only when mDips is
        // empty.
        if (rd == null && ETGlobal.mDips.size() > 0) {
            RightDip f = ETGlobal.mDips.get(0);
            ETGlobal.mVideoW = f.w;
            ETGlobal.mVideoH = f.h;
            if(mView.get() != null) {
                mView.get().refreshScaleView();
            }
            ETGlobal.mVideoI = f.i;
            f.mIsRadio = true;
            rd = f;
        }

        CalibrationDataList.updateMaxSteamSize(mMaxStreamWidth, mMaxStreamHeight);

        // The video size is refreshed when the selection changed the size, or when the previous
        // width or height was 400.
        if (lastW == 400 || lastH == 400 || lastW != ETGlobal.mVideoW || lastH != ETGlobal.mVideoH) {
            updateVideoSize();
        }
        return rd;
    }

    @Override
    public void httpFailed() {
        Log.i(UcamHttpPresenter.class.getSimpleName(), "http fail");
        // The flag is set even when no toast is shown, so later failures stay silent.
        if (!isShowNotFound) {
            // The toast appears only if a camera is selected and the searcher has not found it.
            if(CameraSearcher.INSTANCE.getSelectedCamera() != null
                    && !CameraSearcher.INSTANCE.isFoundSelectedCamera()
            ) {
                // Toasts must be shown on the main thread, while this callback may arrive
                // elsewhere.
                ETGlobal.runOnMainThreadSure(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat toast = ToastCompat.makeText(mContext, mContext.getString(R.string.cannot_find_camera, CameraSearcher.INSTANCE.getSelectedCamera().getCameraName()), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
            isShowNotFound = true;
        }
    }

    @Override
    public void changeResolution() {
        // Takes the selected entry (index 0 if none is selected) and acts only when it differs
        // from mDip. It reselects that entry through indexOf, refreshes the size, and sends its
        // device index to the camera in HTTP mode.
        IndexOf mIndexOf = findOf();
        RightDip rd = ETGlobal.mDips.get(mIndexOf.listIndex);
        if (!mDip.contentEquals(rd.mName)) {
            indexOf(rd.mName);
            updateVideoSize();
            if (ETGlobal.isHttp()) {
                httpCamera.sendResolutionCmd(rd.i);
            }
        }
    }

    /**
     * Finds the first entry flagged mIsRadio, then looks up its name in ETGlobal.resolution;
     * either index stays 0 when nothing matches.
     */
    private IndexOf findOf() {
        IndexOf mIndexOf = new IndexOf();
        int size = ETGlobal.mDips.size();
        for (int i = 0; i < size; ++i) {
            if (ETGlobal.mDips.get(i).mIsRadio) {
                mIndexOf.listIndex = i;
                break;
            }
        }
        RightDip rd = ETGlobal.mDips.get(mIndexOf.listIndex);
        for (int i = 0, len = ETGlobal.resolution.length; i < len; ++i) {
            if (rd.mName.equals(ETGlobal.resolution[i])) {
                mIndexOf.arrayIndex = i;
                break;
            }
        }
        return mIndexOf;
    }

    @Override
    public void setMicroscopeType(int mType) {
        httpCamera.setMicroscopeType(mType);
    }

    @Override
    public int defaultLightSource(int lightSource) { return httpCamera.defaultLightSource(lightSource); }

    @Override
    public void setLightSource(int type) {
        httpCamera.setLightSourceActual(type);
    }

    @Override
    public void setLightSource1() {
        httpCamera.setLightSource1();
    }

    @Override
    public void setLightSource2() {
        httpCamera.setLightSource2();
    }

    @Override
    public boolean canShowEnhanceImageQuality() {
        return canShowEnhanceImageQuality;
    }

    @Override
    public void setEnhanceImageQuality(boolean isOn) {
        // The flag is recorded globally first, then sent to the camera as 1 or 0.
        ETGlobal.setVideoFrame(isOn);
        httpCamera.setIrisCmdAndPan(15, isOn ? 1 : 0);
    }

    @Override
    public void finish() {
        Log.i("UcamHttpPresenter", "finish presenter");
        // Marked finished first so isFinished is true during shutdown, and parameters are saved
        // before the base class finishes.
        isFinish = true;
        httpCamera.saveCameraParams();
        super.finish();
    }

    @Override
    public void willDismiss() {
        // Stops playback; in work mode -1 the last frame is drawn so the screen is not left blank.
        mPlayer.stop();
        if(httpCamera.getWorkMode() == -1){
            mPlayer.drawLastPhoto();
        }
    }

    @Override
    public int getLightSource() {
        return httpCamera.getLightSource();
    }

    @Override
    public int getSliceMode() {
        return httpCamera.getSliceMode();
    }

    @Override
    public boolean setSliceMode(int mode) {
        boolean isChanged = false;
        if (httpCamera.getSliceMode() != 0) {
            httpCamera.setSliceModeBy(0);
            isChanged = true;
        }
        return isChanged;
    }

    @Override
    public int getWorkMode() {
        return httpCamera.getWorkMode();
    }

    @Override
    public void enableOrDisableSubstream() {
        super.enableOrDisableSubstream();
    }

    @Override
    public boolean canShowSliceModeDF() {
        // The slice-mode option is offered only for work modes listed in
        // HttpProtocol.FL_WORK_MODE_LIST.
        return HttpProtocol.FL_WORK_MODE_LIST.contains(httpCamera.getWorkMode());
    }

    @Override
    public boolean canRecord() {
        return true;
    }

    @Override
    public void setTopOffset(int offset) {
        mPlayer.setTopOffset(offset);
    }

    @Override
    public boolean canShowImageQualityOrSpeed() {
        return false;
    }

    @Override
    public void setCanShowEnhanceImageQuality(boolean canShow) {
        canShowEnhanceImageQuality = canShow;
        if (mView.get() != null) {
            // The view shows the option only when the camera reported it and ETVersion also allows
            // it.
            mView.get().showEnhanceImageQuality(canShowEnhanceImageQuality && ETVersion.shouldShowEnhanceImageQuality());
        }
    }

    @Override
    public void initVideoView(Context context, SurfaceView videoViewTemp, RGBAExternalRender render) {

    }

    @Override
    public void switchImageQuality(boolean checked) {

    }

    @Override
    public void switchPlaybackUrl() {

    }

    @Override
    public void setAntiFog(boolean isCheck) {

    }

    @Override
    public void setBlack(boolean isCheck) {
    }

}
