/*
 * Shows an RTSP camera stream three ways on the three pages of an intro-style pager: as live
 * video, as a merged image that native OpenCV code builds up frame by frame, or as both side by
 * side, with a drawing layer and a draggable scale bar on top. Frames from RtspClient arrive in
 * onFrame, are cropped, and are left as the only entry of bufferQueue. The draw thread takes the
 * newest frame, publishes it as currentBytes under lock and renders it into the single YuvPlayer.
 * The merge thread reads currentBytes, seeds or updates currentMat, and pushes a bitmap to the
 * single ImageView. resolutionUpdate supplies the preview size that both threads, getVideoSize and
 * the layout code depend on, and onSlideChanged moves the two shared views into whichever page is
 * shown. Snapshots burn the drawing layer and scale bar into the camera download or into a copy of
 * the merged image; startPlayer and startThread run as a pair, and stopPlayerAndStopThread undoes
 * both.
 */
package com.talranex.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.github.paolorotolo.appintro.AppIntro;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CHCamera;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.MJCamera;
import com.talranex.common.tools.DragViewUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.MotorHelper;
import com.talranex.common.tools.RecordScreenHelper;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.VoicePlayManager;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.MeasureScaleView;
import com.talranex.presenter.DrawPresenter;
import com.talranex.tools.OpenCVHelper;
import com.talranex.view.coustomviews.StateImageView;
import com.talranex.view.coustomviews.YuvPlayer;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.rendaren.ipc.R;
import com.quaverel.rtspclient.RtspClient;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Receives stream callbacks from RtspClient (onFrame, resolutionUpdate, decodeWillStop), surface
 * callbacks for the YuvPlayer, drag results from the scale bar through didMove, and touches
 * forwarded from the drawing board.
 */
public class DepthFushionActivity extends AppIntro implements RtspClient.RtspClientData, SurfaceHolder.Callback, MeasureScaleView.MoveListener, BoardViewTouchEvent {

    private OpenCVHelper helper = new OpenCVHelper();
    /**
     * onFrame clears this deque before adding, so it holds at most the newest cropped frame, and
     * drawRunnable blocks on takeLast until one arrives.
     */
    private LinkedBlockingDeque<byte[]> bufferQueue = new LinkedBlockingDeque<byte[]>();
    /**
     * Guards currentBytes and every replacement or copy of currentMat done by the merge thread,
     * the snapshot worker and the refresh button.
     */
    private final Object lock = new Object();
    /**
     * Preview size is the stream size minus the crop, set in resolutionUpdate. It stays 0 until
     * then, and getVideoSize then yields NaN sizes that cast to 0.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;

    private int originWidth = 0;
    private int originHeight = 0;
    private OpenCVHelper openCVHelper = new OpenCVHelper();
    private boolean shouldShowMotorPanel = false;

    private boolean isRecording = false;
    /**
     * Scale bar position as a fraction of the shown video's size rather than in pixels, so it can
     * be placed again after layout changes and drawn into saved images at the same relative spot;
     * for example, 0.05 on a 1920-pixel-wide bitmap puts it at x = 96.
     */
    private float scaleViewTopPercent = 0.05f;
    private float scaleViewLeftPercent = 0.05f;

    /**
     * Selects the stream path in startPlayer: true or a camera that prefers the main stream gives
     * "av0_0", otherwise "av0_1".
     */
    boolean isImageQuality = false;
    boolean isShowingButtons = true;

    /**
     * Merge accumulator owned by the merge thread; null means the next frame is converted afresh
     * and becomes the new base. Snapshot code copies it under lock.
     */
    private Mat currentMat = null;
    /**
     * Decides the quality button's alpha, 1.0 or 0.5; the click handler reads that alpha to choose
     * between switching streams and showing a tooltip.
     */
    private boolean enableImageQuality = true;
    private boolean shouldShowImageQuality = ETVersion.isLab() && ETGlobal.sAllowImageQualityInHighContent;


    /**
     * Passes board touches on to the activity's own onTouchEvent only while drawPresenter reports
     * isDisableCOMMAND.
     */
    public void touchOnBoardViewEvent(MotionEvent paramMotionEvent) {
        if (drawPresenter.isDisableCOMMAND()) {
            onTouchEvent(paramMotionEvent);
        }
    }

    /**
     * Broadcast receiver for a finished screen snapshot; it posts message 9073 over EventBus, and
     * onEventMainThread handles that on the main thread by re-enabling the folder and
     * screen-snapshot buttons.
     */
    public static class SnapshotFinishListener extends BroadcastReceiver {
        public WeakReference<DepthFushionActivity> activityWeakReference;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Message message = new Message();
                message.what = 9073;
                EventBus.getDefault().post(message);
                Log.i("SnapshotFinishListener", "will set enable");
            }catch(Exception e){
                Log.i("SnapshotFinishListener", e.getLocalizedMessage());

                e.printStackTrace();
            }
        }
    }
    /**
     * Blink step for the record button while recording. It swaps the tag between "1" and "0" and
     * the matching drawable, then reposts itself every 800 ms until stopRecodingAnimation removes
     * it from handler.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (recordButton.getTag(R.id.tag_photo_record).toString().equals("1")){
                Log.i("recordButton", "run normal: "+recordButton.getTag(R.id.tag_photo_record));
                recordButton.setTag(R.id.tag_photo_record, "0");
                recordButton.setBackground(ETGlobal.getThemeDrawable(DepthFushionActivity.this,R.attr.depth_fusion_button_record_screen));
            }else{
                Log.i("recordButton", "run selected: "+recordButton.getTag(R.id.tag_photo_record));
                recordButton.setTag(R.id.tag_photo_record, "1");
                recordButton.setBackground(ETGlobal.getThemeDrawable(DepthFushionActivity.this,R.attr.depth_fusion_button_record_screen_selected));
            }
            handler.postDelayed(this, 800);
        }
    };
    private ImageButton calibrationButton;

    /**
     * Always enables the button; only the alpha reflects enableImageQuality, so a half-transparent
     * button still takes clicks but answers with a tooltip.
     */
    private void enableImageQualityButton(){
        imageQualityButton.setEnabled(true);
        imageQualityButton.setAlpha(enableImageQuality? 1.0f: 0.5f);
    }

    /**
     * Posted 3000 ms after start and after every stream switch; resolutionUpdate enables the
     * button earlier and cancels this pending post.
     */
    private Runnable enableImageQualityRunnable = new Runnable() {
        @Override
        public void run() {
            enableImageQualityButton();
        }
    };




    /**
     * Live page fragment that only exposes a container; onSlideChanged moves the shared YuvPlayer
     * or ImageView into it. The arguments bundle is left empty.
     */
    public static class FirstSlide extends Fragment {
        private static final String ARG_LAYOUT_RES_ID = "layoutResId";
        FrameLayout yuvPlayerParent;

        public static FirstSlide newInstance(SharedPreferences save) {
            FirstSlide sampleSlide = new FirstSlide();

            Bundle args = new Bundle();
            sampleSlide.setArguments(args);

            return sampleSlide;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_fragment_video, container, false);

            yuvPlayerParent = (FrameLayout)v.findViewById(R.id.yuv_player_parent);

            return v;
        }
    }

    /**
     * Same layout as FirstSlide and used for the merged-result page. Because it is also a
     * FirstSlide, instanceof checks must test SecondSlide first.
     */
    public static class SecondSlide extends FirstSlide{
        public static SecondSlide newInstance(SharedPreferences save) {
            SecondSlide sampleSlide = new SecondSlide();

            Bundle args = new Bundle();
            sampleSlide.setArguments(args);

            return sampleSlide;
        }
    }

    /**
     * Side-by-side page with one container for the live player and one for the merged image.
     */
    public static class CombineSlide extends Fragment {
        private static final String ARG_LAYOUT_RES_ID = "layoutResId";
        WeakReference<SurfaceHolder.Callback> callback;

        FrameLayout yuvPlayerParent;
        FrameLayout imageViewParent;


        public static CombineSlide newInstance(SharedPreferences save) {
            CombineSlide sampleSlide = new CombineSlide();

            Bundle args = new Bundle();
            sampleSlide.setArguments(args);

            return sampleSlide;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_fragment_video_merge, container, false);

            yuvPlayerParent = (FrameLayout)v.findViewById(R.id.yuv_player_parent);
            imageViewParent = (FrameLayout)v.findViewById(R.id.image_view_parent);

            return v;
        }
    }

    private RelativeLayout toolbar;
    /**
     * Holds the drawing view and is laid out twice the video width, so its left half lies over the
     * live video and its right half over the merged image.
     */
    private ZoomableFrameLayout drawParent;
    /**
     * One player and one image view are shared by all pages and re-parented on each page change.
     */
    private YuvPlayer yuvPlayer;
    private ImageView imageView;
    private StateImageView motorPanelButton;

    private View topBar;
    private RtspClient rtspClient;
    private StateImageView backButton;
    private StateImageView snapshotButton;
    private StateImageView folderButton;
    private StateImageView snapshotScreenButton;
    private ImageButton resumeFusionButton;
    protected SharedPreferences mSave;
    private StateImageView arrowButton;
    private StateImageView imageQualityButton;
    private StateImageView refreshButton;
    private RecordScreenHelper recordScreenHelper;
    private MeasureScaleView scaleView;
    RelativeLayout parent;

    private Button  af1Button;

    private StateImageView recordButton;
    private Button af2Button;
    private ConstraintLayout motorPanel;

    /**
     * Press sends the motor command and release or cancel sends stop, so the motor moves only
     * while the button is held. Returning false leaves the event to the button's other handling.
     */
    private void setMotorButtonAction(int resId, MotorHelper.MotorCMD cmd){
        Button button = findViewById(resId);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    MotorHelper.INSTANCE.send(cmd);
                }else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
                    MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                }
                return false;
            }
        });
    }

    /**
     * Toggles the panel; an alpha of 0.9 on the button marks it as open.
     */
    private void showMotorPanel(){
        if (motorPanel.getVisibility() == View.VISIBLE) {
            motorPanel.setVisibility(View.GONE);
            motorPanelButton.setAlpha(1.0f);
        } else {
            motorPanel.setVisibility(View.VISIBLE);
            motorPanelButton.setAlpha(0.9f);
        }
    }

    /**
     * Shows the string in a modal message box with one OK button.
     */
    private void showToopTip(final View view,int stringId){
        Log.i("SmartPlayerCC", "showToopTip");
        ETTool.MessageBox(this,getString(stringId),getString(R.string.ok));
    }

    @Override
    public void resolutionUpdate(int originWidth, int originHeight, int cropWidth, int cropHeight) {
        ETGlobal.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // A known size makes refresh usable and enables the quality button at once,
                    // cancelling the delayed 3 s enable.
                    refreshButton.setEnableAndAlpha(true);
                    DepthFushionActivity.this.enableImageQualityButton();
                    handler.removeCallbacks(enableImageQualityRunnable);

                    // The merged view starts as a black image the first time a size is known.
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    calibrationButton.setEnabled(true);
                    calibrationButton.setAlpha(1f);
                }catch (Exception e){
                    Log.i("TAG_DepthFushion", "eception:"+e.getMessage());
                    e.printStackTrace();

                }

            }
        });
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.originWidth = originWidth;
        this.originHeight = originHeight;
        previewWidth = originWidth - cropWidth;
        previewHeight = originHeight - cropHeight;
        drawPresenter.updateStreamSize(previewWidth ,previewHeight);


        // A width of 0 marks a player laid out before any size was known: previewWidth and
        // previewHeight of 0 make vRatio NaN, and the resulting NaN width casts to 0. Only then is
        // the layout redone here.
        if (yuvPlayer.getLayoutParams().width == 0){
            // Combined is pager item 1 in both reading directions, so the raw item is compared
            // here.
            final float[] size = getVideoSize(getPager().getCurrentItem() != INDEX_FOR_LIVE_AND_MERGE_RESULT);
            final int newVWidth = (int) size[0];
            final int newVHeight = (int) size[1];
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) yuvPlayer.getLayoutParams();
            params.width = newVWidth;
            params.height = newVHeight;
            Log.i("TAG_DepthFushionDraw", "resolutionUpdate newVWidth: " + newVWidth +" newVHeight:" +newVHeight);
            // The drawing layer spans two video widths, one per half.
            final FrameLayout.LayoutParams lpForZoomable = new FrameLayout.LayoutParams(newVWidth * 2, newVHeight);
            ETGlobal.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    toolbar.setVisibility(View.VISIBLE);

                    yuvPlayer.setLayoutParams(params);
                    scaleView.setScale(size[2]);
                    // The bar's width is read 200 ms later, once layout has run after setScale. It
                    // is then placed 20 px inside the right edge; for example, width 1000 and bar
                    // 180 give (1000 - 180 - 20) / 1000 = 0.8.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scaleViewLeftPercent = (float) (params.width - scaleView.getWidth() - 20) / params.width;
                            refreshScaleView(params.width, params.height);
                        }
                    }, 200);
                    updateDrawLayoutParams(currentPage(),lpForZoomable,newVWidth,newVHeight);

                }
            });
        }


        String logDataStr = "resolutionUpdate " + previewWidth +" " + previewHeight;
        Log.i("TAG_DepthFushion", logDataStr);
    }

    /**
     * Turns the stored percentages into screen margins. On the combined page the offset is half
     * the screen width; otherwise the video is centred. Example: W 2000, H 1000, video 1000x562
     * with percentages 0.05 gives x = 500 + 50 = 550 and y = 219 + 28 = 247.
     */
    private void refreshScaleView(final int width, final int height) {
        Log.i("TAG_DepthFushion", "ETGlobal.W "+ ETGlobal.W +" width " + width +" scaleView.getWidth() " + scaleView.getWidth());
        int offsetViewAndScreenWidth = (pager.getCurrentItem() == INDEX_FOR_LIVE_AND_MERGE_RESULT ?
                (ETGlobal.W / 2) : (ETGlobal.W - width) / 2);
        int offsetViewAndScreenHeight = ((ETGlobal.H - height) / 2);
        int x =  (int)(offsetViewAndScreenWidth + width * scaleViewLeftPercent);
        int y = (int)(offsetViewAndScreenHeight + height * scaleViewTopPercent);

        updateScaleViewLayoutParam(y, x);
    }

    @Override
    public void decodeWillStop() {

    }

    /**
     * Fits the preview aspect ratio into the screen, or into half its width when not full, and
     * returns width, height and the ratio of that size to the full-screen fit. Example: preview
     * 1920x1080, screen 2400x1080, half mode: 1200x675 against a full fit of 1920x1080, so scale =
     * 1200 / 1920 = 0.625.
     */
    private float[] getVideoSize(boolean isFull) {
        int lw = ETGlobal.W;
        if (!isFull) {
            lw = (int) (lw / 2.0f);
        }
        Log.i("TAG_DepthFushionDraw", "getVideoSize lw " + lw + " ETGlobal.W " + ETGlobal.W+ " ETGlobal.H " + ETGlobal.H + " previewWidth " + previewWidth + " previewHeight " + previewHeight+" isFull:"+isFull);
        int lh = ETGlobal.H;

        float newVWidth, newVHeight;

        float vRatio = (float) previewWidth / previewHeight;
        float screenRatio = (float) lw / lh;
        // A wider video than the area is bound by width and letterboxed; otherwise it is bound by
        // height.
        if (vRatio > screenRatio) {
            newVWidth = lw;
            newVHeight = newVWidth / (vRatio);
            Log.i("TAG_DepthFushionDraw", "newVHeight:" + newVHeight + " vRatio:" + vRatio + " screenRatio:" + screenRatio + " newVWidth:" + newVWidth);

        } else {
            newVHeight = lh;
            newVWidth = newVHeight * vRatio;
            Log.i("TAG_DepthFushionDraw", "newVWidth:" + newVWidth + " vRatio:" + vRatio + " screenRatio:" + screenRatio + " newVHeight:" + newVHeight);
        }
        // In full mode the scale stays 1; it is passed to scaleView.setScale.
        float scale = 1;
        if(!isFull) {
            lw = ETGlobal.W;
            float tmpNewVWidth, tmpNewVHeight;
            screenRatio = (float) lw / lh;
            Log.i("TAG_DepthFushionDraw", "newLw:" + lw + " nWidth:" + (float) lw + " nHeight:" + (float) lh + " screenRatio:" + screenRatio + " vRatio:" + vRatio);
            if (vRatio > screenRatio) {
                tmpNewVWidth = lw;
                tmpNewVHeight = tmpNewVWidth / vRatio;
                Log.i("TAG_DepthFushionDraw", "nHeight:" + tmpNewVHeight);

            } else {
                tmpNewVHeight = lh;
                tmpNewVWidth = tmpNewVHeight * vRatio;
                Log.i("TAG_DepthFushionDraw", "nWidth:" + tmpNewVWidth);
            }

            scale = newVWidth / tmpNewVWidth;
            Log.i("TAG_DepthFushionDraw", scale+ " "+ newVHeight/tmpNewVHeight);

            Log.i("TAG_DepthFushionDraw", "newVWidth:" + newVWidth + " nWidth:" + tmpNewVWidth);

        }

        Log.i("TAG_DepthFushionDraw", "result: newVWidth:" + newVWidth + " newVHeight:" + newVHeight+ " scale:" + scale);
        return new float[]{newVWidth, newVHeight, scale};
    }



    // 创建静态内部类（不会持有外部类的引用）
    private static class MyHandler extends Handler {
        // 弱引用，在垃圾回收时，防止内存泄露
        private final WeakReference<DepthFushionActivity> mActivity;
        public MyHandler(DepthFushionActivity activity) {
            mActivity = new WeakReference<DepthFushionActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            DepthFushionActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 15) {
                activity.snapshotButton.setEnableAndAlpha(true);
            }
        }
    }

    /**
     * Also carries the delayed runnables of this screen and is emptied in onDestroy.
     */
    private Handler handler = new MyHandler(this);

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        int curIndex = INDEX_FOR_LIVE;
        if (newFragment instanceof SecondSlide) {
            curIndex = INDEX_FOR_MERGE_RESULT;
        } else if (newFragment instanceof CombineSlide) {
            curIndex = INDEX_FOR_LIVE_AND_MERGE_RESULT;
        }
        CalibrationDataList.updateScreenSize(screenWidth(curIndex), ETGlobal.H);


        // A view can have only one parent, and addView throws if it already has one, so both
        // shared views are detached first.
        if (yuvPlayer.getParent() != null) {
            ((ViewGroup)yuvPlayer.getParent()).removeView(yuvPlayer);
        }

        if (imageView.getParent() != null) {

            ((ViewGroup)imageView.getParent()).removeView(imageView);
        }
        final float[] size = getVideoSize(!(newFragment instanceof CombineSlide));
        final int newVWidth = (int) size[0];
        final int newVHeight = (int) size[1];
        Log.i("TAG_DepthFushionDraw", "onSlideChanged newVWidth: " + newVWidth +" newVHeight:" +newVHeight);

        // False until a stream size is known, because the sizes are 0 then; the drawing layer
        // keeps its old placement.
        final boolean shouldSet = newVWidth > 0 && newVHeight > 0;
        final FrameLayout.LayoutParams lpForZoomable = new FrameLayout.LayoutParams(newVWidth * 2, newVHeight);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newVWidth, newVHeight);
        lp.gravity = Gravity.CENTER;
        scaleView.setScale(size[2]);
        // The bar is re-placed after 200 ms, once its new scale has been laid out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshScaleView(newVWidth, newVHeight);
            }
        }, 200);

        final FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp2.gravity = Gravity.CENTER;
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                try {
                    // SecondSlide is tested before FirstSlide because it is a subclass; the merged
                    // page shows only the image view, and the live page only the player.
                    if (newFragment instanceof SecondSlide) {
                        ((FirstSlide)newFragment).yuvPlayerParent.addView(imageView, lp2);
                        Log.i("TAG_DepthFushionDraw", "SecondSlide "+ lpForZoomable.width+ " shouldSet:"+shouldSet);
                        if (shouldSet)
                            updateDrawLayoutParams(INDEX_FOR_MERGE_RESULT, lpForZoomable, newVWidth,newVHeight);
                    } else if (newFragment instanceof FirstSlide) {
                        ((FirstSlide)newFragment).yuvPlayerParent.addView(yuvPlayer, lp);
                        Log.i("TAG_DepthFushionDraw", "FirstSlide "+ lpForZoomable.width+ " shouldSet:"+shouldSet);
                        if (shouldSet)
                            updateDrawLayoutParams(INDEX_FOR_LIVE, lpForZoomable, newVWidth,newVHeight);

                    } else if (newFragment instanceof CombineSlide) {

                        ((CombineSlide)newFragment).yuvPlayerParent.addView(yuvPlayer, lp);
                        ((CombineSlide)newFragment).imageViewParent.addView(imageView, lp2);
                        Log.i("TAG_DepthFushionDraw", "CombineSlide "+ lpForZoomable.width+ " shouldSet:"+shouldSet);

                        if (shouldSet)
                            updateDrawLayoutParams(INDEX_FOR_LIVE_AND_MERGE_RESULT, lpForZoomable,  newVWidth,newVHeight);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sizes drawParent to two video widths and moves it so the right half aligns with the merged
     * view. Example: W 2000, video 1000 gives x = 500 on live, -500 on merged (right half at
     * 500..1500), and 0 on combined. Any other index only moves it to x 0.
     */
    private void updateDrawLayoutParams(int index, final ViewGroup.LayoutParams lpForCombine, int newVWidth, int newVHeight) {
        float x, y;

        y = (ETGlobal.H - newVHeight) / 2.0f;
        if (index == INDEX_FOR_MERGE_RESULT){
            drawParent.setLayoutParams(lpForCombine);
            x = (ETGlobal.W - newVWidth) / 2.0f - newVWidth;
        }else if(index == INDEX_FOR_LIVE){
            drawParent.setLayoutParams(lpForCombine);
            x = (ETGlobal.W - newVWidth) / 2.0f;
        }else if(index == INDEX_FOR_LIVE_AND_MERGE_RESULT){
            drawParent.setLayoutParams(lpForCombine);
            x = (ETGlobal.W - newVWidth * 2) / 2.0f;
        }else{
            x = 0;
        }
        Log.i("TAG_DepthFushionDraw", "ETGlobalW:"+ ETGlobal.W+" newVWidth:" + newVWidth + " x:" + x + " y:" + y);
        final float finalX = x;
        final float finalY = y;
        // The move waits 100 ms and uses a zero-length animation to set absolute x and y.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawParent.animate().x(finalX).y(finalY).setDuration(0).start();
            }
        }, 100);
    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    /**
     * Compacts the kept rows to the front of the same array, so only the first
     * newWidth*newHeight*3/2 bytes are meaningful afterwards. Rows are skipped by cropHeight only
     * when cropWidth > 0. Example: 8x6 with crop 2x2 copies Y row r from (r + 2) * 8 and chroma
     * row i from 48 + (1 + i) * 8.
     */
    public static void cropYUV420InPlace(byte[] data, int width, int height, int cropWidth, int cropHeight) {
        // 参数验证 - 允许单边裁剪
        if (cropWidth == 0 && cropHeight == 0) {
            return;  // 直接返回,不需要裁剪
        }

        final int newWidth = width - cropWidth;
        final int newHeight = height - cropHeight;

        if (newWidth <= 0 || newHeight <= 0) {
            throw new IllegalArgumentException("Invalid crop dimensions.");
        }

        // 原地处理：直接在 data 数组上操作
        // 注意：由于裁剪后尺寸减小，我们可以原地压缩数据

        // --- 处理 Y 平面（原地） ---
        int dstOffset = 0;  // 目标位置（压缩后）
        for (int row = 0; row < newHeight; row++) {
            if (cropWidth > 0) {
                // arraycopy handles overlapping ranges, and the destination never lies past the
                // source here.
                System.arraycopy(data, (row + cropHeight) * width, data, dstOffset, newWidth);
            } else {
                System.arraycopy(data, row * width, data, dstOffset, newWidth);
            }
            dstOffset += newWidth;
        }

        // --- 处理 UV 平面（原地） ---
        final int srcUvOffset = width * height;  // UV平面的起始位置
        int newUvOffset = newWidth * newHeight;  // 目标位置

        for (int i = 0; i < newHeight / 2; i++) {
            if (cropWidth > 0) {
                System.arraycopy(data, srcUvOffset + (cropHeight/2 + i) * width, data, newUvOffset, newWidth);
            } else {
                System.arraycopy(data, srcUvOffset + i * width, data, newUvOffset, newWidth);
            }
            newUvOffset += newWidth;
        }
    }


    /**
     * Returns the input array itself when nothing is cropped. Otherwise it copies the first
     * newHeight rows and first newWidth columns of Y, then newHeight/2 rows of interleaved chroma,
     * each newWidth bytes. Example: 1920x1088 with cropHeight 8 copies 1080 Y rows, then 540
     * chroma rows starting at offset 2,088,960.
     */
    public static byte[] cropYUV420(byte[] input, int width, int height, int cropWidth, int cropHeight) {
        // 参数验证
        if (cropWidth == 0 && cropHeight == 0) return input;

        final int newWidth = width - cropWidth;
        final int newHeight = height - cropHeight;

        if (newWidth <= 0 || newHeight <= 0) {
            throw new IllegalArgumentException("Crop dimensions too big! Can't go negative here! \uD83D\uDE05");
        }

        // 预计算内存占用（Y平面 + UV平面）
        final int ySize = newWidth * newHeight;
        final int uvSize = newWidth * (newHeight / 2);
        // The output length is ySize plus twice uvSize; the loops write ySize + uvSize bytes from
        // the front, which is where readers take the NV12 frame.
        final byte[] output = new byte[ySize + uvSize * 2];

        // --- 处理 Y 平面 ---
        int dstOffset = 0;
        for (int row = 0; row < newHeight; row++) {
            System.arraycopy(input, row * width, output, dstOffset, newWidth);

            dstOffset += newWidth;
        }

        // --- 处理 UV 平面 ---
        final int uvStart = width * height;  // 原始UV起始位置
        int newUvOffset = ySize;            // 输出缓冲区中的UV起始位置

        for (int i = 0; i < newHeight / 2; i++) {
            System.arraycopy(input, uvStart + i * width, output, newUvOffset, newWidth);

            newUvOffset += newWidth;
        }
        return output;
    }

    @Override
    public void onFrame(byte[] bytes) {
        long startTime = System.currentTimeMillis();

        byte[] validFrame = cropYUV420(bytes, originWidth, originHeight, cropWidth , cropHeight);

        long endTime = System.currentTimeMillis();
        long tickTime = endTime - startTime;
        Log.i("cropYUV420InPlace", tickTime + "ms");

        // Clearing before adding discards any frame the draw thread has not taken yet, so display
        // follows the newest frame.
        bufferQueue.clear();
        bufferQueue.add(validFrame);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_intro_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ETVersion.getThemeID());
        super.onCreate(savedInstanceState);

        // Paired with the disconnect in onDestroy.
        MotorHelper.INSTANCE.connect();

        mSave = getSharedPreferences("UCamInfo", Activity.MODE_PRIVATE);
        ETGlobal.initStatusBar(this);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this,android.R.color.black));
        }
        recordScreenHelper = new RecordScreenHelper(this);

        yuvPlayer = new YuvPlayer(this);
        // The surface callbacks hand the surface to yuvPlayer when it is created and destroy the
        // player when it goes.
        yuvPlayer.getHolder().addCallback(this);
        imageView = new ImageView(this);
        {
            drawPresenter = new DrawPresenter(this,this,mSave);
            drawPresenter.setAllowEditCalibration(false);

            toolbar = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.drawing_buttons,null);

            View contentView = DrawPresenter.Companion.contentView(this);
            if (!ETVersion.showInsertBitmap()) {
                contentView.findViewById(R.id.draw_photo).setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 3;
            if (UcamActivity.isTablet(this)){
                lp.setMarginEnd(10);
                lp.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
                lp.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name: R.id.multi_cameras);
            }
            else{
                lp.setMarginEnd(10);
                lp.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
                lp.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name : R.id.multi_cameras);
            }
            toolbar.addView(contentView,lp);
            // Stays disabled until resolutionUpdate enables it.
            calibrationButton = toolbar.findViewById(R.id.draw_calibration);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout)findViewById(R.id.top_parent)).addView(toolbar, lp2);
            drawPresenter.initDrawButtons(toolbar);
            // Hidden until the first resolutionUpdate that finds the player unsized shows it.
            toolbar.setVisibility(View.GONE);
            FrameLayout drawParentLayout = this.findViewById(R.id.draw_parent);

            drawParent = new ZoomableFrameLayout(this);
            drawParent.disableTouch = true;

            drawParent.addView(drawPresenter.getView());
            drawParentLayout.addView(drawParent);
        }
        // Restores the full-width calibration size before leaving, since this screen set half
        // width for the combined page.
        backButton = (StateImageView)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                CalibrationDataList.updateScreenSize(ETGlobal.W, ETGlobal.H);
                finish();
            }
        });

        motorPanelButton = (StateImageView)findViewById(R.id.motor_panel_button);
        // Shown at once only when the version allows it and the motor link is active; message 9072
        // can show it later.
        if (ETVersion.showMotorPanel() && MotorHelper.INSTANCE.isActive()){
            shouldShowMotorPanel = true;
            motorPanelButton.setVisibility(View.VISIBLE);
        }
        motorPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMotorPanel();
            }
        });

        snapshotButton = findViewById(R.id.photo_button);
        // The button stays disabled until the save finishes: downloadFinish re-enables it when a
        // live image was requested, the merge-only path re-enables it directly, and a failure
        // re-enables it through message 15.
        snapshotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {

                VoicePlayManager.getInstance(DepthFushionActivity.this).playSnapshotSound();
                snapshotButton.setEnableAndAlpha(false);
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        String saveDir = ETGlobal.userImagePath();
                        String imageName = ETGlobal.newFileName();
                        int currentItem = currentPage();
                        // Page 0 saves only the camera download, page 2 only the merged image, and
                        // page 1 both, as <name>_1.jpg and <name>_2.jpg.
                        boolean isLive = currentItem ==0;
                        boolean isCombine = currentItem ==1;
                        isLive = isLive || isCombine;
                        boolean isMerge = currentItem ==2;
                        isMerge = isMerge || isCombine;
                        String livePath = imageName+(isCombine?"_1":"")+".jpg";
                        String mergePath = imageName+(isCombine?"_2":"")+".jpg";
                        try {
                            if (isLive) {
                                chCamera.download(saveDir, livePath);
                            }
                            // The drawing layer covers both halves; the merged image later takes
                            // its right half.
                            Bitmap sourceBitmap = drawPresenter.toPicture();
                            if (isMerge){
                                // currentMat is the merge thread's latest result, copied under the
                                // lock that its replacement takes. The draw layer and scale bar are
                                // burned into the bitmap copy before saving.
                                Bitmap bitmap;
                                synchronized (lock) {
                                    // With no merged image yet, currentMat is null; the exception
                                    // lands in the catch, which sends message 15.
                                    bitmap = Bitmap.createBitmap(currentMat.width(), currentMat.height(), Bitmap.Config.ARGB_8888);
                                    Utils.matToBitmap(currentMat, bitmap);
                                }
                                drawMergeView(bitmap,sourceBitmap);
                                // The on-screen image view width is the reference for scaling the
                                // bar into the saved bitmap.
                                drawScaleView(bitmap, imageView.getWidth());

                                ETGlobal.saveBitmap(saveDir+File.separator+mergePath, bitmap);
                            }
                            if (!isLive) {
                                ETGlobal.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        snapshotButton.setEnableAndAlpha(true);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            handler.sendEmptyMessage(15);
                        }
                    }
                });
            }
        });
        folderButton = findViewById(R.id.folder_button);
        folderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                Intent localIntent = new Intent(DepthFushionActivity.this,ShowPhotoActivity.class);
                localIntent.addFlags(536870912);
                startActivity(localIntent);
            }
        });
        snapshotScreenButton = findViewById(R.id.snapshot_screen_button);
        // Both buttons stay disabled until message 9073 arrives or the capture permission is
        // refused in onActivityResult.
        snapshotScreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                recordScreenHelper.snapshotScreen();
                folderButton.setEnableAndAlpha(false);
                snapshotScreenButton.setEnableAndAlpha(false);
            }
        });

        resumeFusionButton = findViewById(R.id.resume_pause_fusion_button);

        resumeFusionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                // A selected button means paused; only the merge thread checks isPause, while live
                // video keeps running.
                if (resumeFusionButton.isSelected())
                    isPause = false;
                else
                    isPause = true;
                resumeFusionButton.setSelected(!resumeFusionButton.isSelected());
            }
        });

        arrowButton = findViewById(R.id.up_arrow);
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                // Each button's visibility combines this toggle with its own condition: the
                // version flag for record and screen snapshot, shouldShowMotorPanel for the motor
                // button, and showScaleBar for the bar.
                isShowingButtons = !isShowingButtons;
                arrowButton.setImageResource(isShowingButtons?R.drawable.icon_arrow_down:R.drawable.icon_arrow_up);
                int visibility = isShowingButtons? View.VISIBLE: View.GONE;
                int visibility2 = (isShowingButtons&&!ETVersion.hideSnapshotButtons()) ? View.VISIBLE: View.GONE;
                int visibility3 = (isShowingButtons&& shouldShowMotorPanel) ? View.VISIBLE: View.GONE;
                int visibility4 = (ETGlobal.showScaleBar&&isShowingButtons) ? View.VISIBLE: View.GONE;

                folderButton.setVisibility(visibility);
                recordButton.setVisibility(visibility2);
                snapshotButton.setVisibility(visibility);
                snapshotScreenButton.setVisibility(visibility2);
                backButton.setVisibility(visibility);
                motorPanelButton.setVisibility(visibility3);
                toolbar.setVisibility(visibility);
                scaleView.setVisibility(visibility4);
                imageQualityButton.setVisibility(!shouldShowImageQuality||!isShowingButtons? View.GONE: View.VISIBLE);
                if (shouldShowImageQuality)
                    imageQualityButton.setVisibility(visibility);
                refreshButton.setVisibility(visibility);

            }
        });
        refreshButton = findViewById(R.id.refresh_button);

        refreshButton.setEnableAndAlpha(false);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping both under lock makes the merge thread wait for the next frame and then
                // start a new base from it; the view turns black meanwhile.
                synchronized (lock) {
                    currentBytes = null;
                    currentMat = null;
                }
                imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
            }
        });


        imageQualityButton = findViewById(R.id.quality_button);
        imageQualityButton.setEnableAndAlpha(false);
        handler.postDelayed(enableImageQualityRunnable, 3000);
        imageQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full alpha means the alternate stream is supported; the half-alpha state set by
                // enableImageQualityButton only shows a tooltip.
                if (imageQualityButton.getAlpha() == 1.0f) {
                    yuvPlayer.setVisibility(View.INVISIBLE);
                    // The old threads are interrupted and the client shut down before the shared
                    // buffers are cleared and new ones are started.
                    DepthFushionActivity.this.stopPlayerAndStopThread();
                    imageView.setImageDrawable(new ColorDrawable(Color.BLACK));

                    isImageQuality = !isImageQuality;
                    imageQualityButton.setImageResource(isImageQuality ? R.drawable.icon_image_quality : R.drawable.icon_speed_first);

                    currentMat = null;
                    synchronized (lock) {
                        currentBytes = null;
                    }
                    bufferQueue.clear();
                    imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                    imageView.setVisibility(View.INVISIBLE);
                    DepthFushionActivity.this.startPlayer();
                    DepthFushionActivity.this.startThread();
                    yuvPlayer.setVisibility(View.VISIBLE);
                    // Disabled again until resolutionUpdate or 3 s pass, whichever comes first.
                    imageQualityButton.setEnableAndAlpha(false);
                    handler.postDelayed(enableImageQualityRunnable, 3000);
                } else {
                    DepthFushionActivity.this.showToopTip(v, R.string.str_camera_phone_not_support);
                }
            }
        });

        // Starts aligned to the parent's top right with a top margin of 5 % of the screen height;
        // updateScaleViewLayoutParam later swaps these rules for absolute margins.
        scaleView = new MeasureScaleView(this);
        scaleView.setDelegate(this);
        RelativeLayout.LayoutParams scaleLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scaleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        scaleLp.rightMargin = 20;
        scaleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        scaleLp.topMargin = (int)(ETGlobal.H * scaleViewTopPercent);

        parent = (RelativeLayout) findViewById(R.id.parent);
        parent.addView(scaleView, scaleLp);
        if (!ETGlobal.showScaleBar)
            scaleView.setVisibility(View.GONE);
        // The intent must carry this extra. The quality switch is offered only when the camera
        // does not already prefer the main stream and the decoder can handle it.
        CameraType cameraType = (CameraType) getIntent().getSerializableExtra("CAMERA_TYPE");
        enableImageQuality = !cameraType.getPreferMain() && H264Stream.canDecodeMain();
        if (!shouldShowImageQuality) {
            imageQualityButton.setVisibility(View.GONE);
        }
        recordButton = findViewById(R.id.record_button);
        recordButton.setBackground(ETGlobal.getThemeDrawable(this,R.attr.depth_fusion_button_record_screen));
        // The first click disables the button and asks for capture permission; onActivityResult
        // re-enables it and starts the blink. The next click stops recording.
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                if (isRecording) {
                    recordScreenHelper.stopRecordScreen();
                    stopRecodingAnimation();
                }else{
                    recordButton.setEnableAndAlpha(false);
                    recordScreenHelper.startRecordScreen();
                }
                isRecording = !isRecording;
            }
        });
        if (ETVersion.hideSnapshotButtons()) {
            snapshotScreenButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
        }

        liveSlide = FirstSlide.newInstance(this.mSave);
        liveAndResultSlide = CombineSlide.newInstance(this.mSave);
        resultSlide = SecondSlide.newInstance(this.mSave);
        // Slides are added in reverse for right-to-left layouts, so the combined page is pager
        // item 1 either way, and currentPage maps the other two back.
        if (ETGlobal.isRtl()) {
            addSlide(resultSlide);
            addSlide(liveAndResultSlide);
            addSlide(liveSlide);
        }else{
            addSlide(liveSlide);
            addSlide(liveAndResultSlide);
            addSlide(resultSlide);
        }

        // Override bar/separator color.
        showSeparator(false);
        setBarColor(Color.TRANSPARENT);

        showSeparator(true);
        setSeparatorColor(Color.TRANSPARENT);

        // Hide Skip/Done button.
        showSkipButton(false);
        // Hides the pager's progress buttons; paging happens by swiping.
        setProgressButtonEnabled(false);

        setButtonSize(snapshotButton);
        setButtonSize(backButton);
        setButtonSize(imageQualityButton);
        setButtonSize(refreshButton);
        setButtonSize(motorPanelButton);
        setButtonSize(folderButton);
        setButtonSize(snapshotScreenButton);
        setButtonSize(recordButton);
        setVibrate(false);

        // Half width is set up front because the pager is switched to the combined page just
        // below.
        CalibrationDataList.updateScreenSize(screenWidth(1), ETGlobal.H);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getPager().setCurrentItem(INDEX_FOR_LIVE_AND_MERGE_RESULT);
            }
        },100);


        // The camera object receives the handler and reports finished downloads through
        // bitmapCallback.
        chCamera = new CHCamera(getIntent().getStringExtra("RTSPIP"), handler,cameraType);
        chCamera.setBitmapCallback(bitmapCallback);

        // Started last, after every view the callbacks and threads touch has been set up.
        startPlayer();
        startThread();


        setMotorButtonAction(R.id.move_up, MotorHelper.MotorCMD.moveUp);
        setMotorButtonAction(R.id.move_down, MotorHelper.MotorCMD.moveDown);
        setMotorButtonAction(R.id.move_left, MotorHelper.MotorCMD.moveLeft);
        setMotorButtonAction(R.id.move_right, MotorHelper.MotorCMD.moveRight);

        setMotorButtonAction(R.id.move_forward, MotorHelper.MotorCMD.moveForward);
        setMotorButtonAction(R.id.move_backward, MotorHelper.MotorCMD.moveBackward);

        setMotorButtonAction(R.id.move_zoom_plus, MotorHelper.MotorCMD.zoomPlus);
        setMotorButtonAction(R.id.move_zoom_minus, MotorHelper.MotorCMD.zoomMinus);



        setMotorButtonAction(R.id.move_focus_plus, MotorHelper.MotorCMD.plus);
        setMotorButtonAction(R.id.move_focus_minus, MotorHelper.MotorCMD.minus);

        af1Button = findViewById(R.id.move_af);
        // Clears the merged image, disables both AF buttons, then pulses zoomPlus 9 times and
        // zoomMinus 11 times, each 50 ms on and 500 ms off, about 11 s in all. Both buttons come
        // back only when the sequence completes.
        af1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.callOnClick();
                af1Button.setEnabled(false);
                af2Button.setEnabled(false);
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < 9; i++) {
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.zoomPlus);
                                Thread.sleep(50);
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                                Thread.sleep(500);
                            }
                            for (int i = 0; i < 11; i++) {
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.zoomMinus);
                                Thread.sleep(50);

                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                                Thread.sleep(500);
                            }
                            ETGlobal.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    af1Button.setEnabled(true);
                                    af2Button.setEnabled(true);
                                }
                            });
                        }catch(Exception ex){

                        }
                    }
                });
            }
        });

        af2Button = findViewById(R.id.move_af_2);
        // Same sweep with 11 plus and 16 minus pulses, about 14.9 s.
        af2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.callOnClick();
                af1Button.setEnabled(false);
                af2Button.setEnabled(false);
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < 11; i++) {
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.zoomPlus);
                                Thread.sleep(50);
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                                Thread.sleep(500);
                            }
                            for (int i = 0; i < 16; i++) {
                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.zoomMinus);
                                Thread.sleep(50);

                                MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
                                Thread.sleep(500);
                            }

                            ETGlobal.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    af1Button.setEnabled(true);
                                    af2Button.setEnabled(true);
                                }
                            });
                        }catch(Exception ex){

                        }
                    }
                });
            }
        });

        motorPanel = findViewById(R.id.motor_panel);
        if (ETVersion.showMotorPanel() && MotorHelper.INSTANCE.isActive()) {
            motorPanel.setVisibility(View.VISIBLE);
        }
        // After a drag, the centring rules give way to top-left alignment with margins, so the
        // panel stays where it was dropped.
        DragViewUtil.drag(motorPanel, new DragViewUtil.ViewMoveListener() {
            @Override
            public void moveDidFinish(int top, int left) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) motorPanel.getLayoutParams();
                params.removeRule(RelativeLayout.CENTER_VERTICAL);
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.leftMargin = left;
                params.topMargin = top;
                motorPanel.setLayoutParams(params);
            }

            @Override
            public void touchOnView() {

            }
        });

        EventBus.getDefault().register(this);

    }

    /**
     * Width that calibration measures against: half the screen on the combined page, the whole
     * screen otherwise.
     */
    private float screenWidth(int index) {
        if (index == INDEX_FOR_LIVE_AND_MERGE_RESULT)
            return ETGlobal.W / 2.0f;
        return ETGlobal.W;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        MotorHelper.INSTANCE.disconnect();

        stopPlayerAndStopThread();
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }


    /**
     * Skipped on the live page. The bitmap is built on the merge thread, and only the view update
     * runs on the main thread.
     */
    private void showMat(final Mat mat) {
        if (currentPage() ==0){
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        // 将Mat对象转换为图像并显示
        Utils.matToBitmap(mat, bitmap);
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                if (bitmap.getWidth()>0)
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Runs when the camera download completes. The left half of the drawing layer and the scale
     * bar are burned in before saving, and the snapshot button is re-enabled even when the bitmap
     * is null.
     */
    private MJCamera.BitmapCallback bitmapCallback = new MJCamera.BitmapCallback() {
        @Override
        public void downloadFinish(final Bitmap bitmap, String path) {
            if (bitmap!=null){
                Bitmap mBM = drawPresenter.toPicture();
                drawLiveView(bitmap,mBM);
                drawScaleView(bitmap, yuvPlayer.getWidth());
                Log.i("MJCamera", bitmap.toString());
                ETGlobal.saveBitmap(path, bitmap);
            }else{
                Log.i("MJCamera", "bitmap is null");
            }
            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    snapshotButton.setEnableAndAlpha(true);
                }
            });
        }
    };

    /**
     * Takes the right half of the drawing layer, scales it to the merged bitmap's width and draws
     * it at the origin. Example: a 2000-pixel layer gives w = 1000, and a 1920-pixel bitmap gives
     * a scale of 1.92.
     */
    private void drawMergeView(Bitmap liveBitmap, Bitmap measureBitmap){


        float newW = measureBitmap.getWidth() / 2.0f;
        int w = (int) newW;
        float scale = liveBitmap.getWidth() / newW;
        Canvas canvas = new Canvas(liveBitmap);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap sourceBitmap = Bitmap.createBitmap(measureBitmap, w, 0, w,measureBitmap.getHeight(), matrix, true);

        canvas.drawBitmap(sourceBitmap,0,0,null);
        canvas.save();
        canvas.restore();
    }

    /**
     * Same as drawMergeView but with the left half, which lies over the live video.
     */
    private void drawLiveView(Bitmap liveBitmap, Bitmap measureBitmap) {
        float newW = measureBitmap.getWidth() / 2.0f;
        int w = (int) newW;
        float scale = liveBitmap.getWidth() / newW;
        Canvas canvas = new Canvas(liveBitmap);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap sourceBitmap = Bitmap.createBitmap(measureBitmap, 0, 0, w,measureBitmap.getHeight(), matrix, true);

        canvas.drawBitmap(sourceBitmap,0,0,null);
        canvas.save();
        canvas.restore();
    }

    /**
     * Scales the bar by bitmap width over on-screen video width and places it at the stored
     * percentages. Example: bitmap 1920 over view 960 gives scale 2, and a left percentage of 0.8
     * puts it at x = 1536.
     */
    private void drawScaleView(Bitmap bitmap, int videoLayoutWidth){
        if ( ETGlobal.showScaleBar && videoLayoutWidth > 0){
            float scale =  bitmap.getWidth() / (float)videoLayoutWidth;
            Canvas canvas3 = new Canvas(bitmap);
            Bitmap scaleBitmap = scaleView.toBitmap();
            Matrix matrix3 = new Matrix();
            matrix3.postScale(scale, scale);
            canvas3.drawBitmap(Bitmap.createBitmap(scaleBitmap, 0, 0,scaleBitmap.getWidth(),scaleBitmap.getHeight(), matrix3, true),
                    (int)(bitmap.getWidth() * scaleViewLeftPercent), (int)(bitmap.getHeight() * scaleViewTopPercent), null);
            canvas3.save();
            canvas3.restore();
        }
    }

    /**
     * Converts dp to pixels: 54x38 dp on phones and 71x50 dp on tablets; at density 3 a phone
     * button is 162x114 px. The buttons must sit in a ConstraintLayout.
     */
    private void setButtonSize(View button){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = UcamActivity.isTablet(this) ? 71 :54;
        int height = UcamActivity.isTablet(this) ? 50 :38;
        int newWidth = (int)(width * metrics.density);
        int newHeight = (int)(height * metrics.density);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)button.getLayoutParams();
        lp.width = newWidth;
        lp.height = newHeight;
        button.setLayoutParams(lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RecordScreenHelper.REQUEST_MEDIA_PROJECTION_SNAPSHOT_SCREEN){
            if (resultCode != Activity.RESULT_OK) {
                // Refused: the two buttons disabled for the snapshot come back, as 9073 does.
                folderButton.setEnableAndAlpha(true);
                snapshotScreenButton.setEnableAndAlpha(true);
                return;
            }
            // Capture services start 500 ms after permission is granted.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordScreenHelper.startSnapshotService(resultCode, data);
                }
            },500);
        }else if (requestCode == RecordScreenHelper.REQUEST_MEDIA_PROJECTION_RECORD_SCREEN){
            // The button was disabled when recording was requested and returns here on both
            // outcomes.
            recordButton.setEnableAndAlpha(true);
            if (resultCode != Activity.RESULT_OK) {
                // Nothing records, so the next click asks again instead of stopping.
                isRecording = false;
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordScreenHelper.startRecordScreenService(resultCode, data);
                }
            },500);
            startRecodingAnimation();
        }else if (requestCode == UcamActivity.REQUEST_CODE_SELECT_BITMAP){
            if (resultCode != Activity.RESULT_OK)
                return;
            drawPresenter.selectBitmap(data);
        }
    }

    /**
     * Shows the selected drawable at once; the first blink follows after 800 ms.
     */
    private void startRecodingAnimation(){
        recordButton.setTag(R.id.tag_photo_record, "1");
        recordButton.setBackground(ETGlobal.getThemeDrawable(this,R.attr.depth_fusion_button_record_screen_selected));

        handler.postDelayed(runnable,800);
    }

    private void stopRecodingAnimation(){
        recordButton.setTag(R.id.tag_photo_record, "0");
        recordButton.setBackground(ETGlobal.getThemeDrawable(this,R.attr.depth_fusion_button_record_screen));

        handler.removeCallbacks(runnable);
    }

    /**
     * EventBus delivers these on the main thread. A decoder state error re-enables the quality
     * button and explains it, 9013 redraws only while this activity is current, 9072 reveals the
     * motor button, and 9073 ends a screen snapshot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message paramMessage)
    {
        if (paramMessage.what == RtspClient.MSG_DECODER_ILLEGAL_STATE)
        {
            if (!imageQualityButton.isEnabled()) {
                enableImageQualityButton();
            }
            showToopTip(imageQualityButton, R.string.str_mobile_not_support_image_quality);
        }else if (paramMessage.what == 9013)
        {
            Log.i(CalibrationDataList.class.getSimpleName(), "should redraw");
            if (KoPaApplication.getAppContext().getCurActivity() == this) {
                Log.i(CalibrationDataList.class.getSimpleName(), "will redraw");

                drawPresenter.redraw();
            }
        }
        else if (paramMessage.what == 9072){
            if (ETVersion.showMotorPanel()) {
                shouldShowMotorPanel = true;
                motorPanelButton.setVisibility(View.VISIBLE);
            }
        }else if (paramMessage.what == 9073){
            folderButton.setEnableAndAlpha(true);
            snapshotScreenButton.setEnableAndAlpha(true);
        }

    }

    /**
     * Page indices, left to right. The snapshot and draw-thread code use the raw numbers 0, 1 and
     * 2 for these.
     */
    public static final int INDEX_FOR_LIVE = 0;
    public static final int INDEX_FOR_LIVE_AND_MERGE_RESULT = 1;
    public static final int INDEX_FOR_MERGE_RESULT = 2;

    /**
     * The shown page as one of the indices above. Right to left the slides are added in reverse,
     * so there the pager's item 0 is the merge result.
     */
    private int currentPage() {
        int item = getPager().getCurrentItem();
        return ETGlobal.isRtl() ? INDEX_FOR_MERGE_RESULT - item : item;
    }

    /**
     * Snapshot source for live images; its results come back through bitmapCallback.
     */
    private CHCamera chCamera;
    private DrawPresenter drawPresenter;
    private CombineSlide liveAndResultSlide;
    private FirstSlide liveSlide;
    private SecondSlide resultSlide;
    /**
     * Replaced on each startThread and interrupted by stopPlayerAndStopThread.
     */
    private Thread drawThread;
    private Thread mergeThread;


    /**
     * Newest frame handed from the draw thread to the merge thread, guarded by lock; cleared by
     * refresh and by the quality switch.
     */
    private byte[] currentBytes;

    /**
     * Blocks on takeLast for the newest frame, publishes it to the merge thread, and renders it on
     * the live and combined pages. On the merged page it only sleeps 50 ms. An interrupt during
     * takeLast or sleep ends the loop.
     */
    Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] bytes;
            while (!Thread.interrupted()) {

                Log.i("TAG_DepthFushion","" +getPager().getCurrentItem());

                try {
                    bytes = bufferQueue.takeLast();
                    if (bytes == null || bytes.length == 0){
                        Thread.sleep(10);
                        continue;
                    }
                    // Publishing comes before rendering, so the merge thread gets frames on every
                    // page.
                    synchronized (lock) {
                        currentBytes = bytes;
                    }
                    if (currentPage() == 0){
                        yuvPlayer.loadYuv(bytes, bytes.length, previewWidth, previewHeight, yuvPlayer.getWidth(), yuvPlayer.getHeight());
                    }else if (getPager().getCurrentItem() == 1){
                        yuvPlayer.loadYuv(bytes, bytes.length, previewWidth, previewHeight, yuvPlayer.getWidth(), yuvPlayer.getHeight());
                    }else{
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    };

    @Override
    public void didMove(int top, int left) {
        int curIndex = getPager().getCurrentItem();
        boolean isFull = false;
        if (curIndex != INDEX_FOR_LIVE_AND_MERGE_RESULT) {
            isFull = true;
        }
        float[] size = getVideoSize(isFull);

        int newWidth = (int)size[0] * (isFull ? 1 : 2);
        int paddingH = (int)((ETGlobal.H - size[1]) / 2.0f);

        int paddingW = (ETGlobal.W - newWidth) / 2;

        int paddedMaxY = (int)size[1] + paddingH;
        int paddedMaxX = newWidth + paddingW;
        int right = left + scaleView.getWidth();
        int bottom = top +scaleView.getHeight();
        if(top < paddingH){
            top = paddingH;
        }else if(top > paddedMaxY || bottom > paddedMaxY){
            top = paddedMaxY - scaleView.getHeight();
        }

        if(left < paddingW){
            left = paddingW;
        }else if(left > paddedMaxX || right > paddedMaxX){
            left = paddedMaxX - scaleView.getWidth();
        }

        updateScaleViewLayoutParam(top, left);
        int videoHeight = currentPage() == 2 ? imageView.getHeight():yuvPlayer.getHeight();
        // The top percentage is measured from the vertically centred video's top edge.
        scaleViewTopPercent = (float)(top - (ETGlobal.H - videoHeight) / 2) / videoHeight;
        if(getPager().getCurrentItem() == 1){
            // On the combined page a left in the right half is shifted back by half the screen, so
            // the percentage refers to one video width.
            left = left>ETGlobal.W / 2 ? left - ETGlobal.W / 2 : left;
            scaleViewLeftPercent = (float) (left) / yuvPlayer.getWidth();
        }else if(currentPage() == 2){
            scaleViewLeftPercent = (left - (ETGlobal.W - imageView.getWidth()) / 2.0f) / imageView.getWidth();
        }else{
            scaleViewLeftPercent = (left - (ETGlobal.W - yuvPlayer.getWidth()) / 2.0f) / yuvPlayer.getWidth();
        }
    }

    /**
     * Drops the alignment rules so the margins count from the parent's top-left corner.
     */
    private void updateScaleViewLayoutParam(int top, int left) {
        RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams)scaleView.getLayoutParams();
        lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.removeRule(RelativeLayout.BELOW);

        lp.topMargin = top;
        lp.leftMargin = left;
        Log.i("TAG_DepthFushion", "top "+top);
        scaleView.setLayoutParams(lp);
    }

    private boolean isPause = false;

    /**
     * Reads whatever frame is current without waiting for a new one, and sleeps 10 ms when there
     * is none or merging is paused.
     */
    Runnable mergeRunnable = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                try {
                    byte[] bytes;
                    synchronized (lock) {
                        bytes = currentBytes;
                    }
                    if (bytes == null || bytes.length == 0 || isPause) {
                        Thread.sleep(10);
                        Log.i("TAG_DepthFushion", "sleep");
                        continue;
                    }
                    
                    // The first frame becomes the base: NV12 as a single-channel Mat of height*3/2
                    // rows converted to RGB. Example: 1920x1080 gives 1620 rows and 3,110,400
                    // bytes.
                    if (currentMat == null){
                        Mat yuvMat = new Mat(previewHeight * 3 / 2, previewWidth, CvType.CV_8UC1);
                        yuvMat.put(0, 0, bytes, 0, (int) (previewWidth*previewHeight*1.5));
                        Mat rgbMat = new Mat();
                        Imgproc.cvtColor(yuvMat, rgbMat, Imgproc.COLOR_YUV2RGB_NV12);

                        yuvMat.release();
                        currentMat = rgbMat;
                        showMat(currentMat);
                        Log.i("TAG_DepthFushion", "currentMat == null "+previewWidth);

                        continue;
                    }
                    try {
                        Log.i("TAG_DepthFushion", "before merge");

                        // merge returns the native address of a result Mat. The old base is
                        // released and replaced under lock, so a snapshot never copies a released
                        // Mat.
                        long mergeObjAddr = openCVHelper.merge(previewWidth, previewHeight, currentMat.getNativeObjAddr(), bytes);
                        if (currentMat != null){
                            synchronized (lock) {
                                currentMat.release();
                                currentMat = new Mat(mergeObjAddr);
                            }

                            Log.i("TAG_DepthFushion", "after merge " + mergeObjAddr + " " + currentMat.width()+" previewWidth:"+previewWidth);
                            showMat(currentMat);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        currentMat = null;
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    };

    /**
     * Creates fresh threads each time, because a stopped Thread cannot be started again.
     */
    private void startThread(){
        drawThread = new Thread(drawRunnable,"DFDraw");
        drawThread.start();
        mergeThread = new Thread(mergeRunnable,"DFMerge");
        mergeThread.start();
    }

    private void startPlayer(){
        refreshButton.setEnableAndAlpha(false);
        String ip = getIntent().getStringExtra("RTSPIP");
        CameraType cameraType = (CameraType) getIntent().getSerializableExtra("CAMERA_TYPE");

        StringBuilder rtspPath = new StringBuilder();
        rtspPath.append("rtsp://");
        rtspPath.append(ip);
        rtspPath.append("/av0_");
        rtspPath.append((isImageQuality || cameraType.getPreferMain()) ? "0" : "1");

        rtspClient = new RtspClient(rtspPath.toString());
        rtspClient.setDelegate(this);
        rtspClient.needFixLevelID = cameraType.getNeedFixLevelID();
        rtspClient.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        yuvPlayer.initSurface(holder.getSurface());


        Log.i("TAG_DepthFushion", "surfaceCreated");

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("TAG_DepthFushion", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("TAG_DepthFushion", "surfaceDestroyed");
        yuvPlayer.destory();
    }


    /**
     * Expects startThread and startPlayer to have run. Interrupting only signals the threads; each
     * ends at its next blocking call or loop check.
     */
    private void stopPlayerAndStopThread() {
        drawThread.interrupt();
        mergeThread.interrupt();

        rtspClient.shutdown();
    }

}
