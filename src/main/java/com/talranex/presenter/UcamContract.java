/*
 * Declares the two sides of the camera screen's model-view-presenter split. View is what a
 * presenter calls to update the screen, and Presenter is what the screen calls to drive the
 * camera. A presenter reports results back through View callbacks such as snapshot completion,
 * record progress, connection failure and video size changes. The screen forwards user actions
 * through Presenter: parameter changes, mirror, flip and rotate, resolution, snapshot, recording,
 * live streaming and lifecycle steps. Both sides must be wired together before either is called.
 */
package com.talranex.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.cylavik.smartplayer.RGBAExternalRender;
import com.talranex.common.camera.CameraType;

public class UcamContract {

    public interface View {
        /**
         * Two snapshot callbacks: one passes the captured bitmap with its save path, the other
         * only the path; the HTTP presenter uses the path-only form.
         */
        void snapshotWithDrawing(final Bitmap bitmap, final String path);

        void snapshotWithDrawing(final String path);

        void failToDecodeSub();

        void failToDecodeMain(boolean isHttp);

        void setRecordProgress(int progress);

        void setRecordFinish();

        /**
         * scale is the aspect ratio; the HTTP presenter passes width divided by height, so
         * 1920x1080 gives about 1.78.
         */
        void updateVideoSize(float w, float h, float scale, boolean isVisibility);

        void videoDidStart();

        void refreshScaleView();

        void refreshVideoParamsView();

        void connectCameraFail();

        void hideMicrotypeAndImageQuality();

        void setRotateButtonTitle(String title);

        void connectStillGoing();

        void showToast(String toast);

        void takePhotoFailed();

        void validateCameraFailed();

        /**
         * Lets a presenter read the screen's stored preferences.
         */
        SharedPreferences getSharePreference();

        void setCameraParamLocking(boolean isLocking);

        /**
         * A temporary lock, kept apart from setCameraParamLocking.
         */
        void setCameraParamLockingTemp(boolean isLocking);

        void setEnhanceImageQuality(boolean isOn);

        void showEnhanceImageQuality(boolean show);

        void setLightSource(int type);

        void setMicroscopeType(int microscopeType);

        void refreshVideoResView();

        void showCalibrationButton(boolean isTCP);

        //振动
        void vibrate();

        void showSliceMode(boolean show);
        void refreshSurfaceView(SurfaceView surfaceView);
    }

    public interface Presenter {
        void getMainStreamResolution();

        /**
         * The HTTP presenter ignores isFirstOn and always fetches the parameters from the camera.
         */
        void getCameraParams(Boolean isFirstOn);

        void onPause();

        void onResume();

        void setOrientation(int orientation);

        void setCameraParam(int index);

        void setAutoExposure(boolean isCheck);

        void setAutoWhiteBalance(boolean isCheck);

        void resetParamDefault();

        void saveCurrentParams();

        void mirror();

        void flip();

        void rotate180();

        void setBlack(boolean isCheck);

        void setAntiFog(boolean isCheck);

        void resetCameraParamToDefault(int type);

        void clearCache();

        void refreshResolutionList();

        void changeResolution();

        void snapshot();

        void startRecord();

        /**
         * Checked by the screen before starting a recording; the HTTP presenter always answers
         * true.
         */
        boolean canRecord();

        void stopRecord();

        void startLive();

        void stopLive();

        void finish();

        void switchIP(String ip, CameraType valueOf);

        void switchPlaybackUrl();

        void setMicroscopeType(int mMicrotypeType);

        /**
         * Returns the light source to use as the default for the given one.
         */
        int defaultLightSource(int lightSource);

        void setLightSource(int type);

        void setEnhanceImageQuality(boolean isOn);

        boolean canShowEnhanceImageQuality();

        int getLightSource();

        void setLightSource2();

        void setLightSource1();

        boolean canShowImageQualityOrSpeed();

        void enableOrDisableSubstream();

        void willDismiss();

        /**
         * Hands the presenter the surface and renderer to draw into; a presenter may leave this
         * empty.
         */
        void initVideoView(final Context context, final SurfaceView videoViewTemp, final RGBAExternalRender render);

        SurfaceView newSurfaceView(Context context);

        //切片
        boolean canShowSliceModeDF();
        int getSliceMode();
        /**
         * Returns whether the slice mode was actually changed, so the screen knows whether to
         * refresh.
         */
        boolean setSliceMode(int mode);
        /**
         * The HTTP presenter compares the work mode with -1 and with
         * HttpProtocol.FL_WORK_MODE_LIST.
         */
        int getWorkMode();
    }

}
