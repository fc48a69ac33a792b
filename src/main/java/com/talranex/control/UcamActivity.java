/*
 * Runs the live view of one camera. onCreate reads the launch extras, builds the views, then makes
 * the presenter, wires the listeners and calls init. init adds the presenter's SurfaceView, and
 * playback begins in surfaceCreated. The presenter reports back through the UcamContract.View
 * methods, some of them from worker threads, so most of those hand their work to the main thread
 * through ETGlobal.runOnMainThreadSure. The parameter and resolution lists, the screen size and
 * several flags live in ETGlobal and are shared with the adapters. EventBus messages from the
 * class rename the camera, reread parameters or close the screen.
 */
package com.talranex.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavik.smartplayer.RGBAExternalRender;
import com.github.velvivex.palette.view.BoardViewTouchEvent;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.VoicePlayManager;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.MeasureScaleView;
import com.talranex.model.HttpProtocol;
import com.talranex.model.SyshttpModel;
import com.talranex.model.data.LeftSetting;
import com.talranex.model.data.RightDip;
import com.talranex.presenter.DrawPresenter;
import com.talranex.presenter.UcamContract;
import com.talranex.presenter.UcamHttpPresenter;
import com.talranex.presenter.UcamPresenter;
import com.talranex.view.adapter.AdapterListLeft;
import com.talranex.view.adapter.AdapterListRight;
import com.talranex.view.coustomviews.UcamContainer;
import com.talranex.view.coustomviews.ZoomableFrameLayout;
import com.talranex.view.dialog.SearchCameraDialog;
import com.rendaren.ipc.R;

import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The live view of one camera. The presenter (UcamHttpPresenter for an HTTP camera, UcamPresenter
 * otherwise) drives the camera and the player; this screen hosts the player's video view, the
 * drawing board with its toolbar, the scale bar, the parameter and resolution lists and the camera
 * controls, and shows what the presenter reports through UcamContract.View.
 */
public class UcamActivity extends BaseActivity implements UcamContract.View, SurfaceHolder.Callback,
        MeasureScaleView.MoveListener, BoardViewTouchEvent {

    private static final String TAG = "UcamActivity";
    /**
     * Request code matched in onActivityResult, which passes a picture chosen for the drawing
     * board to DrawPresenter.selectBitmap.
     */
    public static final int REQUEST_CODE_SELECT_BITMAP = 9000;

    /**
     * Holds either a UcamHttpPresenter or a UcamPresenter, chosen in onCreate from mIsHttp. Every
     * camera and player action on this screen goes through it.
     */
    private UcamPresenter mPresenter;
    /**
     * Preferences file "UCamInfo". It is shared with DrawPresenter and handed to the presenter
     * through getSharePreference.
     */
    private SharedPreferences mSave;
    /**
     * Never null once readExtras has run: when the extra is absent it becomes the standard HTTP
     * type.
     */
    private CameraType mCameraType;
    private boolean mIsHttp = false;

    // extras of MainMenu.goToLiveView
    private boolean mShouldVibrate = false;
    /**
     * Keeps the vibration to one per screen even if videoDidStart is reported more than once.
     */
    private boolean mHasVibrated = false;
    /**
     * The teacher's lock from the launch extras. applyParamLock ORs it with the presenter's two
     * locks below.
     */
    private boolean mLockVideoParam = false;
    private boolean mLockHandsUp = false;
    /**
     * Whether a hand is raised now. The hands-up button flips it and message 9042 clears it.
     */
    private boolean mIsHandsUp = false;
    private boolean mHideLeftParam = false;

    /**
     * Set through setCameraParamLocking by the presenter.
     */
    private boolean mParamLocking = false;
    /**
     * Set through setCameraParamLockingTemp. Either lock alone is enough to disable the lists.
     */
    private boolean mParamLockingTemp = false;
    private boolean mIsRecording = false;
    /**
     * Wall-clock start of the recording, in milliseconds, from which mRecordTimeRunnable computes
     * the elapsed time.
     */
    private long mRecordStartTime = 0;
    /**
     * Once hideMicrotypeAndImageQuality sets it, it stays set. From then on,
     * updateLightSourceVisibility and showEnhanceImageQuality keep their views hidden whatever
     * they are asked.
     */
    private boolean mMicrotypeHidden = false;
    /**
     * Set while the views are changed from code, so the check listeners do not send the change
     * back to the camera.
     */
    private boolean mUpdatingViews = false;

    /**
     * Picture width divided by height. It is 0 until updateVideoSize reports a ratio, and
     * layoutVideo does nothing while it is 0.
     */
    private float mVideoRatio = 0;
    /**
     * Top of the scale bar as a fraction: of the screen height for the first placement in
     * findView, and of the video height after a drag. drawOverlay uses it for snapshots.
     */
    private float mScaleViewTopPercent = 0.05f;
    /**
     * -1 means the bar has not been dragged. It then stays right-aligned, layoutVideo leaves it in
     * place, and drawOverlay derives the left fraction from where the bar currently is.
     */
    private float mScaleViewLeftPercent = -1;

    private RelativeLayout mParent;
    /**
     * Holds the video view at child index 1. layoutVideo sizes it to the picture's ratio and
     * centres it.
     */
    private UcamContainer mVideoContainer;
    private SurfaceView mVideoView;
    /**
     * Holds the drawing board. layoutVideo gives it the same size and centre as the video so
     * strokes line up with the picture.
     */
    private ZoomableFrameLayout mDrawParent;
    private RelativeLayout mToolbar;
    private ImageButton mCalibrationButton;
    private TextView mCameraNameView;
    private MeasureScaleView mScaleView;
    private DrawPresenter mDrawPresenter;

    private View mLoadingView;
    private LinearLayout mLeftPanel;
    private ListView mLeftList;
    private AdapterListLeft mLeftAdapter;
    private List<LeftSetting> mLeftItems;
    private Button mResetParamButton;
    private Button mSaveParamButton;
    private LinearLayout mRightPanel;
    private ListView mRightList;
    private AdapterListRight mRightAdapter;
    private List<RightDip> mRightItems;

    private Button mFlipButton;
    private Button mMirrorButton;
    private Button mRotateButton;
    private LinearLayout mMicroscopeTypeLayout;
    private RadioGroup mMicroscopeTypeGroup;
    private LinearLayout mLightSourceLayout;
    private RadioGroup mLightSourceGroup;
    private LinearLayout mSliceModeLayout;
    private RadioGroup mSliceModeGroup;
    private CheckBox mEnhanceImageQuality;

    private ImageButton mParamsButton;
    private ImageButton mSnapshotButton;
    private ImageButton mRecordButton;
    private ImageButton mAlbumButton;
    private ImageButton mResolutionButton;
    private ImageButton mImageQualityButton;
    private ImageButton mSubstreamButton;
    private ImageButton mHandsUpButton;
    private ImageButton mDepthFusionButton;
    private TextView mRecordTime;
    private TextView mRecordProgress;

    /**
     * Bound to the main looper and used only for the record clock. onDestroy drops everything
     * still queued on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Updates the elapsed time once a second and reposts itself until stopRecording or onDestroy
     * removes it. For example, 125 s shows "REC 02:05" (125 / 60 = 2, 125 % 60 = 5).
     */
    private final Runnable mRecordTimeRunnable = new Runnable() {
        @Override
        public void run() {
            long seconds = (System.currentTimeMillis() - mRecordStartTime) / 1000;
            mRecordTime.setText(String.format("REC %02d:%02d", seconds / 60, seconds % 60));
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the inflated layout uses it.
        setTheme(ETVersion.getThemeID());
        super.onCreate(savedInstanceState);
        // The screen stays on for as long as the live view is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ucam);
        mSave = getSharedPreferences("UCamInfo", Activity.MODE_PRIVATE);
        // The window size is taken here, ahead of the calibration data and the views that later
        // read ETGlobal.W and ETGlobal.H.
        ETGlobal.GetWindowWidth(this);
        ETGlobal.GetWindowHeight(this);
        CalibrationDataList.updateScreenSize(ETGlobal.W, ETGlobal.H);

        // Must run first: mIsHttp and mCameraType choose the presenter below and decide which
        // controls init shows.
        readExtras(getIntent());
        findView();
        // The presenter reports to the views, so it is made once they exist.
        if (mIsHttp) {
            mPresenter = new UcamHttpPresenter(this, getIntent(), this);
        } else {
            mPresenter = new UcamPresenter(this, getIntent(), this, mCameraType);
        }
        // setListener and init both call the presenter, so they follow its creation. EventBus
        // registration comes last, once every view a message handler touches exists.
        setListener();
        init();
        EventBus.getDefault().register(this);
    }

    /**
     * Without CAMERA_TYPE (MainMenu's message 5 after reaching the HTTP host) the camera is an
     * HTTP camera.
     */
    private void readExtras(Intent intent) {
        // The extra may be absent. A null type counts as HTTP and is then replaced, so later calls
        // such as isCHIPCCamera never receive null.
        mCameraType = (CameraType) intent.getSerializableExtra("CAMERA_TYPE");
        mIsHttp = mCameraType == null || mCameraType.isHttpCamera();
        if (mCameraType == null) {
            mCameraType = CameraType.HTTP_5mp_8mp_12mp_std;
        }
        // Extras of MainMenu.goToLiveView, each false when absent.
        mShouldVibrate = intent.getBooleanExtra("SHOULD_VIBRATE", false);
        mLockVideoParam = intent.getBooleanExtra("LOCK_VIDEO_PARAM", false);
        mLockHandsUp = intent.getBooleanExtra("LOCK_HANDS_UP", false);
        mIsHandsUp = intent.getBooleanExtra("HANDS_UP_STATE", false);
        mHideLeftParam = intent.getBooleanExtra("HIDE_LEFT_PARAM", false);
        Log.i(TAG, "camera type " + mCameraType + " http " + mIsHttp + " RTSPIP " + intent.getStringExtra("RTSPIP")
                + " RTSP_FULL_URL " + intent.getStringExtra("RTSP_FULL_URL") + " live.type " + intent.getStringExtra("live.type"));
    }

    @Override
    public void findView() {
        mParent = (RelativeLayout) findViewById(R.id.parent);
        mVideoContainer = (UcamContainer) findViewById(R.id.video_container);
        mLoadingView = findViewById(R.id.loading);
        mLeftPanel = (LinearLayout) findViewById(R.id.left_panel);
        mLeftList = (ListView) findViewById(R.id.left_list);
        mResetParamButton = (Button) findViewById(R.id.btn_reset_param);
        mSaveParamButton = (Button) findViewById(R.id.btn_save_param);
        mRightPanel = (LinearLayout) findViewById(R.id.right_panel);
        mRightList = (ListView) findViewById(R.id.right_list);
        mFlipButton = (Button) findViewById(R.id.btn_flip);
        mMirrorButton = (Button) findViewById(R.id.btn_mirror);
        mRotateButton = (Button) findViewById(R.id.btn_rotate);
        mMicroscopeTypeLayout = (LinearLayout) findViewById(R.id.microscope_type_layout);
        mMicroscopeTypeGroup = (RadioGroup) findViewById(R.id.microscope_type_group);
        mLightSourceLayout = (LinearLayout) findViewById(R.id.light_source_layout);
        mLightSourceGroup = (RadioGroup) findViewById(R.id.light_source_group);
        mSliceModeLayout = (LinearLayout) findViewById(R.id.slice_mode_layout);
        mSliceModeGroup = (RadioGroup) findViewById(R.id.slice_mode_group);
        mEnhanceImageQuality = (CheckBox) findViewById(R.id.enhance_image_quality);
        mParamsButton = (ImageButton) findViewById(R.id.btn_params);
        mSnapshotButton = (ImageButton) findViewById(R.id.btn_snapshot);
        mRecordButton = (ImageButton) findViewById(R.id.btn_record);
        mAlbumButton = (ImageButton) findViewById(R.id.btn_album);
        mResolutionButton = (ImageButton) findViewById(R.id.btn_resolution);
        mImageQualityButton = (ImageButton) findViewById(R.id.btn_image_quality);
        mSubstreamButton = (ImageButton) findViewById(R.id.btn_substream);
        mHandsUpButton = (ImageButton) findViewById(R.id.btn_hands_up);
        mDepthFusionButton = (ImageButton) findViewById(R.id.btn_depth_fusion);
        mRecordTime = (TextView) findViewById(R.id.record_time);
        mRecordProgress = (TextView) findViewById(R.id.record_progress);

        // The drawing board and its toolbar, hosted as DepthFushionActivity does.
        mDrawPresenter = new DrawPresenter(this, this, mSave);
        // Inflated without a parent. It receives its layout params when it is added to top_parent
        // below.
        mToolbar = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.drawing_buttons, null);
        View contentView = DrawPresenter.Companion.contentView(this);
        // The insert-picture tool is hidden in builds where ETVersion.showInsertBitmap() is false.
        if (!ETVersion.showInsertBitmap()) {
            contentView.findViewById(R.id.draw_photo).setVisibility(View.GONE);
        }
        // The tool row stretches between the calibration button and the camera name in EDU builds,
        // or the multi-camera button in other builds, with a 3 px top margin and 10 px at its end.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 3;
        lp.setMarginEnd(10);
        lp.addRule(RelativeLayout.START_OF, R.id.draw_calibration);
        lp.addRule(RelativeLayout.END_OF, ETVersion.isEDU() ? R.id.draw_camera_name : R.id.multi_cameras);
        mToolbar.addView(contentView, lp);
        mCalibrationButton = (ImageButton) mToolbar.findViewById(R.id.draw_calibration);
        mCameraNameView = (TextView) mToolbar.findViewById(R.id.draw_camera_name);
        // EDU builds show the camera name the teacher gives; the tool row covers its place in the
        // others.
        mCameraNameView.setVisibility(ETVersion.isEDU() ? View.VISIBLE : View.GONE);
        ((RelativeLayout) findViewById(R.id.top_parent)).addView(mToolbar, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The buttons are wired only after the toolbar, with the tool row inside it, is complete.
        mDrawPresenter.initDrawButtons(mToolbar);

        FrameLayout drawParentLayout = (FrameLayout) findViewById(R.id.draw_parent);
        mDrawParent = new ZoomableFrameLayout(this);
        // The frame is created with disableTouch set. Zooming and dragging the picture are handled
        // by the video view, which receives the board's unused touches in touchOnBoardViewEvent.
        mDrawParent.disableTouch = true;
        // A null board view leaves the frame empty, but the screen still works.
        if (mDrawPresenter.getView() != null) {
            mDrawParent.addView(mDrawPresenter.getView());
        }
        drawParentLayout.addView(mDrawParent);

        // The scale bar starts right-aligned, 20 px from the right edge, with its top at
        // mScaleViewTopPercent of ETGlobal.H. For example, a 1080 px screen gives a 54 px top
        // margin.
        mScaleView = new MeasureScaleView(this);
        mScaleView.setDelegate(this);
        RelativeLayout.LayoutParams scaleLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scaleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        scaleLp.rightMargin = 20;
        scaleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        scaleLp.topMargin = (int) (ETGlobal.H * mScaleViewTopPercent);
        mParent.addView(mScaleView, scaleLp);
        // The bar is still created and added when hidden, so didMove and drawOverlay always have a
        // view. drawOverlay also skips it while it is not visible.
        if (!ETGlobal.showScaleBar) {
            mScaleView.setVisibility(View.GONE);
        }
        // The calibration view goes onto the root layout, above the video and the board.
        mDrawPresenter.addCalibrationView(mParent);
    }

    @Override
    public void setListener() {
        // Leaves through finish, which also stops a running recording and tells the presenter the
        // screen is going.
        mToolbar.findViewById(R.id.back_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.findViewById(R.id.multi_cameras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCameraList();
            }
        });
        mParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the parameter panel. Its rows are redrawn only when it opens, so hidden
                // updates cost nothing.
                boolean show = mLeftPanel.getVisibility() != View.VISIBLE;
                mLeftPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                mParamsButton.setSelected(show);
                if (show) {
                    refreshVideoParamsView();
                }
            }
        });
        mResolutionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = mRightPanel.getVisibility() != View.VISIBLE;
                mRightPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                mResolutionButton.setSelected(show);
                if (show) {
                    // The presenter rebuilds the list first, then the panel redraws from
                    // ETGlobal.mDips. refreshVideoResView picks up a replaced list as well as a
                    // changed one.
                    mPresenter.refreshResolutionList();
                    refreshVideoResView();
                }
            }
        });
        mResetParamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter's cache is cleared before the defaults are applied, in that order.
                mPresenter.clearCache();
                mPresenter.resetParamDefault();
            }
        });
        mSaveParamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast follows the call at once and does not wait for any answer from the
                // camera.
                mPresenter.saveCurrentParams();
                showToast(getString(R.string.str_params_saved));
            }
        });
        mFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.flip();
            }
        });
        mMirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.mirror();
            }
        });
        mRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.rotate180();
            }
        });
        mMicroscopeTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // NO_ID arrives when the group is cleared. Checks made from code set
                // mUpdatingViews and are skipped, so they are not sent back to the camera.
                if (mUpdatingViews || checkedId == View.NO_ID) {
                    return;
                }
                // Any id other than biological or metallographic maps to industrial.
                int type = microscopeTypeOfId(checkedId);
                mPresenter.setMicroscopeType(type);
                // The light-source row follows the type just picked; only biological shows it.
                updateLightSourceVisibility(type);
            }
        });
        mLightSourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mUpdatingViews) {
                    return;
                }
                // Ids other than the two light-source buttons are ignored, including NO_ID when
                // the group is cleared.
                if (checkedId == R.id.light_source_1) {
                    mPresenter.setLightSource1();
                } else if (checkedId == R.id.light_source_2) {
                    mPresenter.setLightSource2();
                }
            }
        });
        mSliceModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mUpdatingViews || checkedId == View.NO_ID) {
                    return;
                }
                // The CH camera takes the chosen mode at once; the HTTP presenter only resets the
                // mode to 0. The buttons then show the mode the presenter holds.
                mPresenter.setSliceMode(checkedId);
                // Resets the buttons to the mode the presenter holds. mUpdatingViews keeps that
                // reset from calling this listener again.
                checkSliceMode();
            }
        });
        mEnhanceImageQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mUpdatingViews) {
                    mPresenter.setEnhanceImageQuality(isChecked);
                }
            }
        });
        mSnapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until snapshotDidFinish or takePhotoFailed enables it
                // again, so a second press cannot start another snapshot in the meantime.
                VoicePlayManager.getInstance(UcamActivity.this).playSnapshotSound();
                setSnapshotEnabled(false);
                mPresenter.snapshot();
            }
        });
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecord();
            }
        });
        mAlbumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UcamActivity.this, ShowPhotoActivity.class);
                // SINGLE_TOP reuses the album screen if it is already on top instead of stacking
                // another.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        mImageQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is global, so other screens and the presenter see the new choice. The
                // icon is updated before the stream is switched.
                ETGlobal.isImageQualityPriority = !ETGlobal.isImageQualityPriority;
                updateImageQualityButton();
                mPresenter.switchImageQuality(ETGlobal.isImageQualityPriority);
            }
        });
        mSubstreamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.enableOrDisableSubstream();
            }
        });
        mHandsUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A raised hand is taken back by the same button.
                EDUApi.handsUP(UcamActivity.this, mIsHandsUp);
                // The state flips after the request with the old value, so the call says which way
                // the hand goes.
                mIsHandsUp = !mIsHandsUp;
                mHandsUpButton.setSelected(mIsHandsUp);
            }
        });
        mDepthFusionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UcamActivity.this, DepthFushionActivity.class);
                // The depth-fusion screen receives the camera's current IP from the presenter,
                // which can differ from the launch extra after a switch in the camera list.
                intent.putExtra("RTSPIP", mPresenter.getCameraIP());
                intent.putExtra("CAMERA_TYPE", mCameraType);
                startActivity(intent);
            }
        });
    }

    @Override
    public void init() {
        // The teacher can hide the parameter button through HIDE_LEFT_PARAM.
        mParamsButton.setVisibility(mHideLeftParam ? View.GONE : View.VISIBLE);
        // The adapters show ETGlobal's lists by reference, not as copies. refreshVideoParamsView
        // and refreshVideoResView later detect when ETGlobal holds a new list.
        mLeftItems = ETGlobal.items;
        mLeftAdapter = new AdapterListLeft(this, SyshttpModel.getInstance(), mLeftItems);
        mLeftList.setAdapter(mLeftAdapter);
        mRightItems = ETGlobal.mDips;
        mRightAdapter = new AdapterListRight(this, mRightItems);
        mRightList.setAdapter(mRightAdapter);
        // Needs both adapters, so it comes after they are set.
        applyParamLock();

        // Microscope type and light source are HTTP camera commands.
        mMicroscopeTypeLayout.setVisibility(mIsHttp ? View.VISIBLE : View.GONE);
        // These rows start hidden. The presenter shows them through setMicroscopeType,
        // showSliceMode and showEnhanceImageQuality.
        mLightSourceLayout.setVisibility(View.GONE);
        mSliceModeLayout.setVisibility(View.GONE);
        mEnhanceImageQuality.setVisibility(View.GONE);
        // The presenter decides whether this camera can switch between image quality and speed.
        mImageQualityButton.setVisibility(mPresenter.canShowImageQualityOrSpeed() ? View.VISIBLE : View.GONE);
        updateImageQualityButton();
        // Substream and depth fusion need a CH IP camera (RTSP, iris and substream cgi).
        boolean isCH = !mIsHttp && mCameraType.isCHIPCCamera();
        mSubstreamButton.setVisibility(isCH ? View.VISIBLE : View.GONE);
        mDepthFusionButton.setVisibility(isCH ? View.VISIBLE : View.GONE);
        mHandsUpButton.setVisibility(ETVersion.isEDU() ? View.VISIBLE : View.GONE);
        // A locked hands-up button stays visible but disabled and half transparent.
        mHandsUpButton.setEnabled(!mLockHandsUp);
        mHandsUpButton.setAlpha(mLockHandsUp ? 0.5f : 1f);
        mHandsUpButton.setSelected(mIsHandsUp);
        updateCameraName();

        // The presenter creates the view that suits its player. refreshSurfaceView swaps in a new
        // one later if the player changes.
        SurfaceView surfaceView = mPresenter.newSurfaceView(this);
        addVideoView(surfaceView);
        if (mIsHttp) {
            // Starts the HTTP camera's parameter chain; the other presenters start it once the
            // stream connects.
            mPresenter.getMainStreamResolution();
        }
    }

    /**
     * The video view becomes the container's second child, the one UcamContainer measures. Playback
     * starts in surfaceCreated, after the player's own callback has seen the surface.
     */
    private void addVideoView(SurfaceView surfaceView) {
        mVideoView = surfaceView;
        // Inserting at index 1 needs at least one child already in the container. With none,
        // ViewGroup.addView throws IndexOutOfBoundsException.
        mVideoContainer.addView(surfaceView, 1, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
        mPresenter.initVideoView(this, surfaceView, new RGBAExternalRender());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // Called again whenever the surface is recreated, for example on returning to the screen,
        // so the stream restarts on the new surface.
        mPresenter.startLive();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The presenter follows the screen's lifecycle: it is told after the screen resumes and
        // after it pauses.
        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    public void finish() {
        // Every way out of this screen passes through here: the back button, message 9049 and a
        // failed validation. An open recording is always stopped first.
        if (mIsRecording) {
            stopRecording();
        }
        if (mPresenter != null) {
            // willDismiss runs before the screen closes. The presenter is released later, in
            // onDestroy.
            mPresenter.willDismiss();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the record clock so it cannot run against views that are being destroyed.
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        if (mPresenter != null) {
            // Null only if onCreate failed before the presenter was made.
            mPresenter.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick is ignored.
        if (requestCode == REQUEST_CODE_SELECT_BITMAP && resultCode == Activity.RESULT_OK && data != null) {
            mDrawPresenter.selectBitmap(data);
        }
    }

    // ---- members others call ----

    /**
     * MainMenu calls this when the camera turns out to be an HTTP camera and its parameters and
     * resolutions were read again.
     */
    public void refresh() {
        refreshVideoParamsView();
        refreshVideoResView();
    }

    /**
     * The row's new value is already in ETGlobal.items; AdapterListLeft calls this also from its
     * press-and-hold thread.
     */
    public void setLetfData(int index) {
        // Passes the call straight through, on whatever thread it arrives on.
        mPresenter.setCameraParam(index);
    }

    public void resetLetfDataToDefault(int index) {
        mPresenter.resetCameraParamToDefault(index);
    }

    public void setAutoWhiteBalance(boolean isCheck) {
        mPresenter.setAutoWhiteBalance(isCheck);
    }

    public void setAutoExposure(boolean isCheck) {
        mPresenter.setAutoExposure(isCheck);
    }

    public void setAntiFog(boolean isCheck) {
        mPresenter.setAntiFog(isCheck);
    }

    public void setBlack(boolean isCheck) {
        mPresenter.setBlack(isCheck);
    }

    /**
     * AdapterListRight has flagged the chosen entry of ETGlobal.mDips.
     */
    public void changeResolution() {
        mPresenter.changeResolution();
    }

    // ---- EventBus ----

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {
        switch (msg.what) {
            case 9007:
                // the teacher named the camera
                updateCameraName();
                break;
            case 9013:
                // Only the screen currently in front redraws the board, so a live view that is
                // covered by another screen does not redraw.
                if (KoPaApplication.getAppContext().getCurActivity() == this) {
                    mDrawPresenter.redraw();
                }
                break;
            case 9014:
                // a parameter's default was read from the camera
                refreshVideoParamsView();
                break;
            case 9017:
                // the scale bar changed the line width
                mDrawPresenter.setStrokeWidth(ETGlobal.mDrawLineWidth);
                break;
            case 9042:
                // a question started: a raised hand is over
                mIsHandsUp = false;
                mHandsUpButton.setSelected(false);
                break;
            case 9043:
                if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                break;
            case 9047:
                // the teacher changed the camera's parameters: read them again
                mPresenter.getCameraParams(true);
                break;
            case 9049:
                // the class goes on: the live view gives way to the class screen
                finish();
                break;
            case 9052:
                // arg1 1 marks the substream as on; any other value marks it as off.
                mSubstreamButton.setSelected(msg.arg1 == 1);
                break;
            default:
                break;
        }
    }

    // ---- drawing board and scale bar ----

    /**
     * Drawing gestures stay with the board. While no tool is chosen the touch goes to the video
     * view, which zooms and drags the picture.
     */
    @Override
    public void touchOnBoardViewEvent(MotionEvent event) {
        // mVideoView stays null until init adds the presenter's view, so earlier touches go
        // nowhere.
        if (mDrawPresenter.isDisableCOMMAND() && mVideoView != null) {
            mVideoView.dispatchTouchEvent(event);
        }
    }

    /**
     * Keeps the dragged scale bar inside the video and remembers its place as fractions of the
     * video size, so it is drawn at the same place into snapshots.
     */
    @Override
    public void didMove(int top, int left) {
        int videoLeft = mVideoContainer.getLeft();
        int videoTop = mVideoContainer.getTop();
        int videoWidth = mVideoContainer.getWidth();
        int videoHeight = mVideoContainer.getHeight();
        // Before the container is laid out there is nothing to clamp against, so the drag is
        // ignored and the bar stays where it was.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // Clamps the bar inside the video. For example, with the container at left 100, width 800
        // and a 200 px bar, left is limited to 100..700. A drag to 750 becomes 700, and the stored
        // fraction is (700 - 100) / 800 = 0.75.
        top = Math.max(videoTop, Math.min(top, videoTop + videoHeight - mScaleView.getHeight()));
        left = Math.max(videoLeft, Math.min(left, videoLeft + videoWidth - mScaleView.getWidth()));
        updateScaleViewLayoutParam(top, left);
        mScaleViewTopPercent = (float) (top - videoTop) / videoHeight;
        mScaleViewLeftPercent = (float) (left - videoLeft) / videoWidth;
    }

    private void updateScaleViewLayoutParam(int top, int left) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mScaleView.getLayoutParams();
        // The alignment rules would override the margins, so they are dropped and the margins
        // place the bar from the parent's top-left corner.
        lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.topMargin = top;
        lp.leftMargin = left;
        mScaleView.setLayoutParams(lp);
    }

    /**
     * Burns the drawing board and the scale bar into a camera picture, both scaled from the
     * on-screen video size to the picture size.
     */
    private Bitmap drawOverlay(Bitmap bitmap) {
        if (!bitmap.isMutable()) {
            // Canvas needs a mutable bitmap, so an immutable picture is replaced by an ARGB_8888
            // copy, and the copy is what gets returned.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(bitmap);
        Bitmap board = mDrawPresenter.toPicture();
        if (board != null && board.getWidth() > 0 && board.getHeight() > 0) {
            Matrix matrix = new Matrix();
            // The board is stretched separately in x and y to the picture. For example, a 960x540
            // board on a 1920x1080 picture scales by 2 in both directions.
            matrix.postScale(bitmap.getWidth() / (float) board.getWidth(), bitmap.getHeight() / (float) board.getHeight());
            canvas.drawBitmap(board, matrix, null);
        }
        int videoWidth = mVideoContainer.getWidth();
        if (ETGlobal.showScaleBar && mScaleView.getVisibility() == View.VISIBLE && videoWidth > 0) {
            // The bar keeps its proportions and is scaled by picture width / video width. For
            // example, 1920 / 960 = 2. With a left fraction of 0.75 and a top of 0.05 on a 1080 px
            // picture, it lands at x 1440, y 54.
            float scale = bitmap.getWidth() / (float) videoWidth;
            Bitmap scaleBitmap = mScaleView.toBitmap();
            // Before any drag, the fraction comes from the bar's present offset against the
            // container.
            float leftPercent = mScaleViewLeftPercent >= 0 ? mScaleViewLeftPercent
                    : (float) (mScaleView.getLeft() - mVideoContainer.getLeft()) / videoWidth;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // A right-aligned bar can sit left of the video when the video is narrower than the
            // screen; Math.max pins it to the picture's left edge.
            matrix.postTranslate(bitmap.getWidth() * Math.max(0, leftPercent), bitmap.getHeight() * mScaleViewTopPercent);
            canvas.drawBitmap(scaleBitmap, matrix, null);
        }
        return bitmap;
    }

    private void snapshotDidFinish(final String path) {
        // Called from worker threads, so the button and the toast are handled on the main thread.
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                setSnapshotEnabled(true);
                Log.i(TAG, "snapshot saved to " + path);
                showToast(getString(R.string.str_snapshot_saved));
            }
        });
    }

    private void setSnapshotEnabled(boolean enabled) {
        mSnapshotButton.setEnabled(enabled);
        mSnapshotButton.setAlpha(enabled ? 1f : 0.5f);
    }

    // ---- recording ----

    private void toggleRecord() {
        if (mIsRecording) {
            stopRecording();
            return;
        }
        // The state changes only after this check, so an unsupported camera leaves the button and
        // clock untouched.
        if (!mPresenter.canRecord()) {
            showToast(getString(R.string.str_record_not_supported));
            return;
        }
        mPresenter.startRecord();
        mIsRecording = true;
        mRecordButton.setSelected(true);
        mRecordStartTime = System.currentTimeMillis();
        mRecordTime.setVisibility(View.VISIBLE);
        // Posted at once, so "REC 00:00" shows without waiting a second.
        mHandler.post(mRecordTimeRunnable);
    }

    /**
     * The HTTP player writes its queue after the stop and reports progress and the end; the other
     * players close the file at once.
     */
    private void stopRecording() {
        mPresenter.stopRecord();
        mIsRecording = false;
        mRecordButton.setSelected(false);
        mHandler.removeCallbacks(mRecordTimeRunnable);
        mRecordTime.setVisibility(View.GONE);
        if (mIsHttp) {
            // The button stays disabled until setRecordFinish, so no new recording starts while
            // the HTTP player is still writing. Progress starts at 0.
            mRecordButton.setEnabled(false);
            setRecordProgress(0);
        } else {
            setRecordFinish();
        }
    }

    // ---- helpers ----

    private void showCameraList() {
        CameraSearcher.Camera selected = CameraSearcher.INSTANCE.getSelectedCamera();
        // The dialog opens with the current camera's name, or null when none is selected,
        // alongside the latest search results.
        SearchCameraDialog.Companion.makeText(this, selected != null ? selected.getCameraName() : null,
                CameraSearcher.INSTANCE.getCameraListLiveData().getValue(), new SearchCameraDialog.OnOk() {
                    @Override
                    public void onOk(CameraSearcher.Camera camera) {
                        // A null pick changes nothing.
                        if (camera == null) {
                            return;
                        }
                        CameraSearcher.INSTANCE.setSelectedCamera(camera);
                        // The selection is stored before the presenter switches, so
                        // updateCameraName reads the new camera.
                        mPresenter.switchIP(camera.getCameraIP(), camera.getCameraType());
                        updateCameraName();
                    }
                });
    }

    private void updateCameraName() {
        // The teacher's name comes first, then the selected camera's own name. When both are
        // absent the label shows empty text.
        String name = EDUApi.getCameraName();
        if ((name == null || name.isEmpty()) && CameraSearcher.INSTANCE.getSelectedCamera() != null) {
            name = CameraSearcher.INSTANCE.getSelectedCamera().getCameraName();
        }
        mCameraNameView.setText(name);
    }

    private void updateImageQualityButton() {
        mImageQualityButton.setImageDrawable(ETGlobal.getThemeDrawable(this, ETVersion.getImageQualityResourceId()));
    }

    /**
     * The teacher's lock, the presenter's lock and its temporary lock each disable the lists.
     */
    private void applyParamLock() {
        // Any one lock disables both lists and the reset and save buttons. All three must be off
        // to enable them.
        boolean locked = mLockVideoParam || mParamLocking || mParamLockingTemp;
        mLeftAdapter.mIsSliderEnable = !locked;
        mLeftAdapter.notifyDataSetChanged();
        mRightAdapter.isEnable = !locked;
        mRightAdapter.notifyDataSetChanged();
        mResetParamButton.setEnabled(!locked);
        mSaveParamButton.setEnabled(!locked);
    }

    private int microscopeTypeOfId(int id) {
        if (id == R.id.microscope_biological) {
            return HttpProtocol.MICROSCOPE_TYPE_BIOLOGICAL;
        } else if (id == R.id.microscope_metallographic) {
            return HttpProtocol.MICROSCOPE_TYPE_METALLOGRAPHIC;
        }
        return HttpProtocol.MICROSCOPE_TYPE_INDUSTRIAL;
    }

    /**
     * The reverse of microScopeTypeOfId, with the same fallback to industrial, so any type
     * round-trips to a button.
     */
    private int idOfMicroscopeType(int type) {
        if (type == HttpProtocol.MICROSCOPE_TYPE_BIOLOGICAL) {
            return R.id.microscope_biological;
        } else if (type == HttpProtocol.MICROSCOPE_TYPE_METALLOGRAPHIC) {
            return R.id.microscope_metallographic;
        }
        return R.id.microscope_industrial;
    }

    /**
     * Only a biological microscope lets the user pick the light source.
     */
    private void updateLightSourceVisibility(int microscopeType) {
        // Shown only for HTTP cameras, when the row has not been hidden, and with a biological
        // microscope.
        boolean show = mIsHttp && !mMicrotypeHidden && microscopeType == HttpProtocol.MICROSCOPE_TYPE_BIOLOGICAL;
        mLightSourceLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Work mode 7 is BF GN, 8 is DF, and every other mode is shown as BF GD.
     */
    private void checkSliceMode() {
        int mode = mPresenter.getSliceMode();
        int id = mode == HttpProtocol.SLICE_BF_GN ? R.id.bf_gn : (mode == HttpProtocol.SLICE_DF ? R.id.slice_df : R.id.bf_gd);
        // Guards the check so the slice-mode listener does not send the mode back to the camera.
        mUpdatingViews = true;
        mSliceModeGroup.check(id);
        mUpdatingViews = false;
    }

    /**
     * Fits a picture of the given width to height ratio into the screen and centres the video and
     * the drawing board on it.
     */
    private void layoutVideo() {
        // Falls back to the screen size while the root layout has not been measured yet.
        int lw = mParent.getWidth() > 0 ? mParent.getWidth() : ETGlobal.W;
        int lh = mParent.getHeight() > 0 ? mParent.getHeight() : ETGlobal.H;
        if (mVideoRatio <= 0 || lw <= 0 || lh <= 0) {
            return;
        }
        int newWidth, newHeight;
        // A picture wider than the screen fills the width, otherwise the height. For example, a
        // 16:9 ratio (1.778) on 2000x1200 (1.667) gives 2000x1125, centred 37.5 px down.
        if (mVideoRatio > (float) lw / lh) {
            newWidth = lw;
            newHeight = (int) (lw / mVideoRatio);
        } else {
            newHeight = lh;
            newWidth = (int) (lh * mVideoRatio);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newWidth, newHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoContainer.setLayoutParams(lp);
        // The board's parent is a FrameLayout with no centring rule, so the board is sized the
        // same and moved by x and y to the video's place.
        mDrawParent.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight));
        mDrawParent.setX((lw - newWidth) / 2.0f);
        mDrawParent.setY((lh - newHeight) / 2.0f);
        // A dragged bar is placed again from its fractions. For example, 0.05 of a 1125 px height
        // is 56, plus the 37 px offset, gives a top of 93.
        if (mScaleViewLeftPercent >= 0) {
            updateScaleViewLayoutParam((lh - newHeight) / 2 + (int) (newHeight * mScaleViewTopPercent),
                    (lw - newWidth) / 2 + (int) (newWidth * mScaleViewLeftPercent));
        }
    }

    // ---- UcamContract.View ----

    @Override
    public void snapshotWithDrawing(final Bitmap bitmap, final String path) {
        // A null bitmap is reported as a failed snapshot, which also enables the button again.
        if (bitmap == null) {
            takePhotoFailed();
            return;
        }
        // Called on the camera's worker thread.
        try {
            // The picture with the overlay is saved to path. An exception anywhere in this step
            // counts as a failure.
            ETGlobal.saveBitmap(path, drawOverlay(bitmap));
            snapshotDidFinish(path);
        } catch (Exception e) {
            e.printStackTrace();
            takePhotoFailed();
        }
    }

    @Override
    public void snapshotWithDrawing(final String path) {
        // Decoding and saving run on the io pool. The file at path is read, the overlay is burned
        // in, and the result is written back to the same path.
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
                    if (bitmap == null) {
                        takePhotoFailed();
                        return;
                    }
                    ETGlobal.saveBitmap(path, drawOverlay(bitmap));
                    snapshotDidFinish(path);
                } catch (Exception e) {
                    e.printStackTrace();
                    takePhotoFailed();
                }
            }
        });
    }

    @Override
    public void failToDecodeSub() {
        showToast(getString(R.string.str_phone_cannot_decode));
    }

    /**
     * The sub stream can be decoded: leave the main stream for it.
     */
    @Override
    public void failToDecodeMain(boolean isMain) {
        showToast(getString(R.string.str_phone_cannot_decode_main));
        // Only a failure of the main stream lowers the quality choice. In the other case only the
        // toast is shown.
        if (isMain) {
            ETGlobal.isImageQualityPriority = false;
            updateImageQualityButton();
            mPresenter.switchImageQuality(false);
        }
    }

    @Override
    public void setRecordProgress(final int progress) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mRecordProgress.setVisibility(View.VISIBLE);
                // The progress number is inserted into the "saving" text as a string.
                mRecordProgress.setText(getString(R.string.str_record_saving, String.valueOf(progress)));
            }
        });
    }

    @Override
    public void setRecordFinish() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mRecordProgress.setVisibility(View.GONE);
                // The record button is enabled again here, after stopRecording disabled it for
                // HTTP cameras.
                mRecordButton.setEnabled(true);
                showToast(getString(R.string.str_record_saved));
            }
        });
    }

    @Override
    public void updateVideoSize(final float w, final float h, final float scale, final boolean isVisibility) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "updateVideoSize " + w + "x" + h + " scale " + scale + " " + isVisibility);
                if (w > 0 && h > 0) {
                    mDrawPresenter.updateStreamSize(w, h);
                }
                if (!isVisibility) {
                    return;
                }
                float ratio = scale;
                // A scale that is zero, negative, NaN or infinite is replaced by w / h. For
                // example, scale 0 with 1920x1080 gives 1.778. When neither gives a ratio, the
                // layout is left as it is.
                if (!(ratio > 0) || Float.isInfinite(ratio)) {
                    ratio = (w > 0 && h > 0) ? w / h : 0;
                }
                if (ratio > 0) {
                    mVideoRatio = ratio;
                    layoutVideo();
                }
            }
        });
    }

    @Override
    public void videoDidStart() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setVisibility(View.GONE);
                // A started stream enables the calibration button.
                showCalibrationButton(true);
                if (mShouldVibrate && !mHasVibrated) {
                    mHasVibrated = true;
                    vibrate();
                }
            }
        });
    }

    @Override
    public void refreshScaleView() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mScaleView.refreshUI(true);
            }
        });
    }

    /**
     * ETGlobal.items may have been replaced by a new list, so the adapter follows it.
     */
    @Override
    public void refreshVideoParamsView() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // Compares references. A replaced list gets a new adapter that keeps the enabled
                // state applyParamLock gave the old one.
                if (mLeftItems != ETGlobal.items) {
                    mLeftItems = ETGlobal.items;
                    boolean enabled = mLeftAdapter.mIsSliderEnable;
                    mLeftAdapter = new AdapterListLeft(UcamActivity.this, SyshttpModel.getInstance(), mLeftItems);
                    mLeftAdapter.mIsSliderEnable = enabled;
                    mLeftList.setAdapter(mLeftAdapter);
                } else {
                    mLeftAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void refreshVideoResView() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // Same approach as the parameter list, for ETGlobal.mDips and
                // AdapterListRight.isEnable.
                if (mRightItems != ETGlobal.mDips) {
                    mRightItems = ETGlobal.mDips;
                    boolean enabled = mRightAdapter.isEnable;
                    mRightAdapter = new AdapterListRight(UcamActivity.this, mRightItems);
                    mRightAdapter.isEnable = enabled;
                    mRightList.setAdapter(mRightAdapter);
                } else {
                    mRightAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void connectCameraFail() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // The spinner is removed so the screen does not keep showing it after a failure.
                mLoadingView.setVisibility(View.GONE);
                showToast(getString(R.string.str_connect_camera_fail));
            }
        });
    }

    @Override
    public void connectStillGoing() {
        // No thread hop is needed here, because showToast(String) already posts to the main
        // thread.
        showToast(getString(R.string.str_connecting_camera));
    }

    /**
     * A camera that fails the validation is not shown: the screen closes after the message.
     */
    @Override
    public void validateCameraFailed() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // No dialog is shown on a screen that is already closing.
                if (isFinishing()) {
                    return;
                }
                ETTool.MessageBox(UcamActivity.this, getString(R.string.str_camera_validate_failed),
                        getString(android.R.string.ok), new Runnable() {
                            @Override
                            public void run() {
                                // The screen closes only after the user acknowledges the message.
                                finish();
                            }
                        });
            }
        });
    }

    @Override
    public void takePhotoFailed() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                setSnapshotEnabled(true);
                showToast(getString(R.string.str_snapshot_failed));
            }
        });
    }

    @Override
    public void hideMicrotypeAndImageQuality() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // Set before the views are hidden, so later calls to showEnhanceImageQuality and
                // updateLightSourceVisibility keep them hidden.
                mMicrotypeHidden = true;
                mMicroscopeTypeLayout.setVisibility(View.GONE);
                mLightSourceLayout.setVisibility(View.GONE);
                mEnhanceImageQuality.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setRotateButtonTitle(final String title) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mRotateButton.setText(title);
            }
        });
    }

    @Override
    public void showToast(final String toast) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                ToastCompat.makeText(UcamActivity.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public SharedPreferences getSharePreference() {
        // The same preferences file the drawing board uses.
        return mSave;
    }

    @Override
    public void setCameraParamLocking(final boolean isLocking) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mParamLocking = isLocking;
                applyParamLock();
            }
        });
    }

    @Override
    public void setCameraParamLockingTemp(final boolean isLocking) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mParamLockingTemp = isLocking;
                applyParamLock();
            }
        });
    }

    @Override
    public void setEnhanceImageQuality(final boolean isOn) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // The guard keeps the check listener from sending this value back to the camera.
                mUpdatingViews = true;
                mEnhanceImageQuality.setChecked(isOn);
                mUpdatingViews = false;
            }
        });
    }

    @Override
    public void showEnhanceImageQuality(final boolean show) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // mMicrotypeHidden wins over a request to show the box.
                mEnhanceImageQuality.setVisibility(show && !mMicrotypeHidden ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * type is the id of the button to check, R.id.light_source_1 or R.id.light_source_2.
     */
    @Override
    public void setLightSource(final int type) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mUpdatingViews = true;
                // The check is made under the guard, so the light-source listener does not resend
                // the choice.
                mLightSourceGroup.check(type);
                mUpdatingViews = false;
            }
        });
    }

    @Override
    public void setMicroscopeType(final int microscopeType) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mUpdatingViews = true;
                // The light-source row is updated after the guard is lifted; it changes only
                // visibility, not the camera.
                mMicroscopeTypeGroup.check(idOfMicroscopeType(microscopeType));
                mUpdatingViews = false;
                updateLightSourceVisibility(microscopeType);
            }
        });
    }

    @Override
    public void showCalibrationButton(final boolean isTCP) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // Disabled buttons are drawn half transparent. videoDidStart always passes true.
                mCalibrationButton.setEnabled(isTCP);
                mCalibrationButton.setAlpha(isTCP ? 1f : 0.5f);
            }
        });
    }

    @Override
    public void vibrate() {
        try {
            // A 200 ms buzz. Devices without a vibrator are skipped, and any exception is only
            // logged.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSliceMode(final boolean show) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                mSliceModeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                // The buttons are synced to the presenter's mode each time the row appears.
                if (show) {
                    checkSliceMode();
                }
            }
        });
    }

    /**
     * The presenter changed its player: the new video view takes the place of the old one.
     */
    @Override
    public void refreshSurfaceView(final SurfaceView surfaceView) {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                // The old view's callback is removed first, so its surface events no longer start
                // playback here. Removing the view also frees index 1 for the new one.
                if (mVideoView != null) {
                    mVideoView.getHolder().removeCallback(UcamActivity.this);
                    mVideoContainer.removeView(mVideoView);
                }
                addVideoView(surfaceView);
            }
        });
    }
}
