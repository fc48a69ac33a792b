/*
 * Shows the user's captured photos and recorded videos in one grid, switching between an image
 * adapter and a video adapter through a tab bar, and lets the user select items to share, export
 * to the public gallery, delete, rename, search by name or upload. Lists are filled on background
 * threads and published on the main thread. Both adapters read the activity's list objects in
 * place, so updates clear and refill those lists rather than replace them, and mImgPathList is
 * guarded by a ReentrantLock. When started with a camera type and RTSP address in an education
 * build, a camera and player are created before the bottom bar is built, which adds snapshot and
 * record buttons. New files reported through MyHandler or an EventBus message are added by
 * addAndRefresh, and deletions that need user consent finish in onActivityResult.
 */
package com.talranex.control;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cylavik.smartplayer.RGBAExternalRender;
import com.eventhandle.NTSmartEventCallbackV2;
import com.google.android.material.tabs.TabLayout;
import com.calravex.hplayer.entity.MediaInfo;
import com.calravex.hplayer.localvideofilter.MediaQueryTask;
import com.calravex.hplayer.ui.activity.PlayerActivity;
import com.calravex.hplayer.util.FileManager;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.MJCamera;
import com.talranex.common.camera.PCCamera;
import com.talranex.common.image.PhotoView;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.player.DNPlayer;
import com.talranex.common.player.VideoPlayer;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ETWindow;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.UploadTaskHandler;
import com.talranex.common.tools.WifiClientTask;
import com.talranex.view.dialog.ConfirmDialog;
import com.talranex.view.dialog.LoadingDialog;
import com.rendaren.ipc.R;
import com.squareup.picasso.Picasso;
import com.yanzhenjie.permission.Action;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import me.drakeet.support.toast.ToastCompat;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ViewFactory so the image switcher gets its views from makeView, and implements
 * UploadTaskHandlerActivity so the upload handler built with this activity can reach the upload
 * button through getUploadButton.
 */
public class ShowPhotoActivity extends BaseActivity implements
        ViewSwitcher.ViewFactory, AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener, UploadTaskHandler.UploadTaskHandlerActivity {
    private static final String LOG_TAG = "ImageViewer";
    /**
     * Request code used when a photo is opened full screen in touchOnPhoto; when onActivityResult
     * sees it, the image list is cleared and rescanned, so any changes made on that screen appear
     * in the grid.
     */
    static final public int REQUEST_CODE_SELECT_IMAGE = 102;

    /**
     * Integer tags set on the bottom-bar buttons with setTag; clickListenerBottom switches on the
     * tag value, so each tag must stay distinct from the others.
     */
    private static final int CLICK_CLOSE = 1;
    private static final int CLICK_PREVIOUS = 2;
    private static final int CLICK_NEXT = 3;
    private static final int CLICK_EXPORT = 4;
    private static final int CLICK_DELETE = 5;
    private static final int CLICK_ALBUM = 6;
    private static final int CLICK_SHARE = 7;
    private static final int CLICK_SEARCH = 8;
    private static final int CLICK_TAKE_PHOTO = 9;
    private static final int CLICK_RECORD = 10;
    private static final int CLICK_TAKE_PHOTO_PHONE = 11;
    private static final int CLICK_UPLOAD = 12;

    /**
     * Request codes passed to startIntentSenderForResult with a MediaStore delete request;
     * onActivityResult uses them to tell whether the confirmed deletion was for photos or for
     * videos.
     */
    static final private int REQUEST_PERM_DELETE = 100;
    static final private int REQUEST_PERM_DELETE_VIDEO = 101;

    private ImageSwitcher mImgSwitcher;
    private Gallery mGallery;
    private RelativeLayout mLayTop;
    protected LinearLayout mLayBottom;
    protected TextView mTitle;
    private RelativeLayout mTitleParent;
    /**
     * Tab indexes in mTabLayout; the photo tab puts ImageAdapter in the grid and the other tab
     * puts VideoAdapter there. record and takePhoto select tabs by the raw indexes 1 and 0, which
     * must match these values.
     */
    public static final int TAB_POSITION_PHOTO = 0;
    public static final int TAB_POSITION_VIDEO = 1;
    private TabLayout mTabLayout;
    /**
     * Query running in non-zone storage mode; it is cancelled before a replacement starts, so two
     * scans never write the video list at once.
     */
    private MediaQueryTask mediaQueryTask;
    /**
     * Created once in initVideoList and reused by refreshVideoList, so refreshVideoList in
     * non-zone mode depends on initVideoList having run first.
     */
    private MediaQueryTask.QueryListener videoQueryListener;

    private ImageAdapter adapter;
    protected GridView gridView;

    /**
     * Keyed by full file path; the delete paths recycle a bitmap before removing its entry so its
     * memory is released.
     */
    private HashMap<String, Bitmap> imgCache = new HashMap<>(); //cache picture
    private PopupWindow popupWindow = null;
    /**
     * Path of the last photo handled by the delete loop or the long-press handler; after a delete
     * it is the key looked up in imgCache.
     */
    private String mWillDel = "";
    /**
     * Last video visited by the video delete loop; it is the entry added to shouldDeleteVideoList
     * or removed from mVideoPathList.
     */
    private MediaInfo mWillDelVideo = null;
    /**
     * the sdcard path
     */
    private String mSdcardPath;
    /**
     * Export target for videos under the public DCIM directory; it ends with a slash, so the
     * export code appends a file name to it directly.
     */
    private String mSdcardVideoPath;
    /**
     * the photo path list resource
     */
    private ArrayList<String> mImgPathList;
    /**
     * Created in init and never reassigned afterwards; VideoAdapter keeps this same object as its
     * source, so updates must clear and refill it.
     */
    private ArrayList<MediaInfo> mVideoPathList;

    /**
     * Set only in initPlayer for the PC camera type; when it stays null, no record button is added
     * and record does nothing.
     */
    private VideoPlayer player;
    /**
     * Set in initPlayer; when it is non-null, initBottomView adds the snapshot button that calls
     * takePhoto.
     */
    private MJCamera camera;

    /**
     * Guards mImgPathList between the main-thread swap in refreshImageList and the background
     * update in addAndRefresh.
     */
    private ReentrantLock lock = new ReentrantLock();
    private VideoAdapter videoAdapter;
    /**
     * Videos whose deletion needs user consent through a MediaStore delete request;
     * onActivityResult deletes them once the request returns RESULT_OK.
     */
    private ArrayList<MediaInfo> shouldDeleteVideoList = new ArrayList<>();
    /**
     * Makes onResume run init and initVideoList only on the first resume, so coming back from the
     * full-photo or player screen does not rebuild the lists and adapters.
     */
    boolean isinit = false;

    /**
     * Passed to PCCamera in initPlayer and used by record to delay the video refresh; it holds the
     * activity weakly.
     */
    private final MyHandler myHandler = new MyHandler(this);
    /**
     * Callback given to DNPlayer; it renames finished recordings into the video folder.
     */
    private final MyDNHandler myDNHandler = new MyDNHandler();
    /**
     * Handler for uploads to the teacher computer, built with this activity so it can call
     * getUploadButton.
     */
    private final UploadTaskHandler myHWHandler = new UploadTaskHandler(this);

    /**
     * Set by record when recording starts and cleared when it stops; onDestroy checks it to stop a
     * recording still running.
     */
    private boolean isRecording = false;

    /**
     * Photos whose deletion needs user consent; onActivityResult deletes them when
     * REQUEST_PERM_DELETE returns RESULT_OK and clears the list whatever the result.
     */
    private ArrayList<String> shouldDeleteList = new ArrayList<>();

    private static boolean deleteHappen;

    /**
     * Absolute path of the temporary file handed to the phone camera in takePhotoPhone; it is read
     * back when request code 103 returns.
     */
    private String imagePath;

    /**
     * Created with the activity on the main thread, so these messages run there. The video export
     * worker sends 0 to show the loading dialog, 2 after a successful copy to toast and clear the
     * video selection, and 1 at the end to dismiss the dialog.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    mLoadingDialog = new LoadingDialog(ShowPhotoActivity.this);
                    mLoadingDialog.show("Data exporting...");
                    break;
                case 1:
                    if (mLoadingDialog != null)
                        mLoadingDialog.dismiss();
                    break;
                case 2:
                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.show_photo_export_success), Toast.LENGTH_SHORT).show();
                    mseletVideoList.clear();
                    // Rebinding the grid hides the check marks of the cleared selection.
                    videoAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Blinks the record button while recording by flipping its selected state and reposting itself
     * every 800 ms; the loop only stops when record or onDestroy removes it from mHandler.
     */
    private Runnable recordAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            btnRecord.setSelected(!btnRecord.isSelected());
            mHandler.postDelayed(recordAnimationRunnable, 800);
        }
    };

    /**
     * Shared by every bottom-bar button; the action is chosen from the Integer tag set on the
     * button in initBottomView or findView, so the cast in the switch relies on that tag being
     * present.
     */
    private View.OnClickListener clickListenerBottom = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch ((int) v.getTag()) {
                // The album button closes this screen and returns to the previous one.
                case CLICK_ALBUM:
                    finish();
                    break;
                // Export and delete are passed to whichever adapter the grid currently holds, so
                // the same buttons act on photos or on videos depending on the selected tab.
                case CLICK_EXPORT:
                    ((BaseMediaAdapter) gridView.getAdapter()).exportPhoto();
                    break;
                case CLICK_DELETE:
                    ((BaseMediaAdapter) gridView.getAdapter()).deletePhoto();
                    break;
                case CLICK_SHARE:
                    sharePhoto();
                    break;
                case CLICK_SEARCH:
                    showSearchDialog();
                    break;
                case CLICK_TAKE_PHOTO:
                    takePhoto();
                    break;
                case CLICK_TAKE_PHOTO_PHONE:
                    takePhotoPhone();
                    break;
                case CLICK_RECORD:
                    record();
                    break;
                case CLICK_UPLOAD:
                    upload(v);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Name filter shared by both adapters through dataList; null or empty means no filter. It is
     * kept across tab switches, so the new tab is filtered with the same keyword.
     */
    private String mSearchKeyword = "";
    private LoadingDialog mLoadingDialog;
    protected TextView mClear;
    Button mUploadButton;
    Button btnSnapshot;
    Button btnRecord;
    Button btnSnapshotPhone;
    Button btnShare;
    protected TextView select;
    protected TextView selectAll;
    /**
     * Full paths of the selected photos; it is assigned only by the ImageAdapter constructor, so a
     * new ImageAdapter starts with an empty selection.
     */
    private ArrayList<String> mseletList;
    /**
     * Selected videos, compared by MediaInfo object; VideoAdapter's constructor replaces it with
     * an empty list.
     */
    private ArrayList<MediaInfo> mseletVideoList = new ArrayList<>();

    /**
     * Returns null outside education builds, because initBottomView creates the upload button only
     * for them.
     */
    @Override
    public Button getUploadButton() {
        return mUploadButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from dimming while this activity is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//keep screen on
        setContentView(R.layout.activity_show_photo);
        // initPlayer must run before findView, because initBottomView, reached through findView,
        // checks camera and player to decide whether to add the snapshot and record buttons.
        initPlayer();
        findView();
        setListener();
        // Registration is needed for onEventMainThread to receive messages; onDestroy unregisters
        // it.
        EventBus.getDefault().register(this);
    }

    private void initPlayer() {
        // A missing CAMERA_TYPE extra gives -1, which leaves both camera and player null.
        int cameraType = getIntent().getIntExtra("CAMERA_TYPE", -1);
        String ip = getIntent().getStringExtra("RTSPIP");
        // A camera is created only when a camera type was passed, an RTSP address is present and
        // the build is an education build.
        if (cameraType > -1 && !TextUtils.isEmpty(ip) && ETVersion.isEDU()) {
            camera = new PCCamera(ip, myHandler);
            // Only the PC camera type also gets a player for recording; other camera types get a
            // snapshot button but no record button.
            if (cameraType == ETGlobal.CAMERA_TYPE_PC) {
                player = new DNPlayer(ETVersion.getFullRtspURL(null, ip, false), myDNHandler);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before init runs, so a second onResume skips this block even if init
        // fails part way.
        if (!isinit) {
            isinit = true;
            init();
            // initVideoList must follow init, because VideoAdapter keeps the mVideoPathList object
            // that init creates.
            initVideoList();
        }
    }

    /**
     * Builds the video adapter and fills mVideoPathList. In zone storage mode the list is read on
     * a file thread, sorted, published and then given thumbnails; otherwise a MediaQueryTask scans
     * the user video folder and reports results to a listener that sorts and publishes them.
     */
    private void initVideoList() {
        if (ETGlobal.isZoneStorage()) {
            videoAdapter = new VideoAdapter(mVideoPathList);
            ThreadManager.getFile().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaInfo> mediaInfos = ETGlobal.getVideoPathList(ShowPhotoActivity.this);
                    Map<String, String> mMap = new HashMap<>();
                    for (MediaInfo m : mediaInfos) {
                        // Thumbnail path is the thumbnail directory, the name returned by
                        // getFileNameWithoutExtFromFullPath for the video name, and .jpg; it is
                        // stored on the MediaInfo before the list is shown so rows can load it
                        // later.
                        String path = ETGlobal.userVideoThumbnailPath() + File.separator + ETGlobal.getFileNameWithoutExtFromFullPath(m.getName()) + ".jpg";

                        // Maps each video path to its thumbnail path so the loop below can extract
                        // thumbnails after the list is already on screen.
                        mMap.put(m.getPath(), path);
                        m.setThumbnailPath(path);

                    }
                    if (mediaInfos != null) {
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                            mLoadingDialog = null;
                        }
                        System.out.println("MediaInfo:::::" + mediaInfos.size());
                        // Sorts by file name, descending when reverseMediaOrder is set and
                        // ascending otherwise; String.compareTo is case-sensitive, so ascending
                        // order puts B.mp4 before a.mp4 because uppercase letters have lower code
                        // points.
                        if (ETVersion.reverseMediaOrder()) {
                            Collections.sort(mediaInfos, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo o1, MediaInfo o2) {
                                    return o2.getName().compareTo(o1.getName());
                                }
                            });
                        } else {
                            Collections.sort(mediaInfos, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo o1, MediaInfo o2) {
                                    return o1.getName().compareTo(o2.getName());
                                }
                            });
                        }
                        // Clearing and refilling on the main thread keeps the list object the
                        // adapter holds and avoids changing it while the grid reads it.
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                mVideoPathList.clear();
                                mVideoPathList.addAll(mediaInfos);
                                videoAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Extracts thumbnails one at a time on this background thread and stops as
                    // soon as the activity is finishing or destroyed, so work is not done for a
                    // screen that is gone.
                    for (Map.Entry<String, String> p : mMap.entrySet()) {
                        if (isFinishing() || isDestroyed()) {
                            break;
                        }
                        MediaQueryTask.extractThumnail(p.getKey(), p.getValue());
                        // Clear cache to reload the image.
                        Picasso.get().invalidate(p.getValue());
                    }
                    try {
                        // Waits one second and then notifies the adapter again, so rows rebind and
                        // Picasso reloads the thumbnails whose cache entries were invalidated
                        // above.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ETGlobal.runOnMainThreadSure(new Runnable() {
                        @Override
                        public void run() {
                            videoAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } else {
            // Cancels a running scan before starting another so only one task writes
            // mVideoPathList.
            if (mediaQueryTask != null)
                mediaQueryTask.cancel(true);
            mediaQueryTask = new MediaQueryTask();
            mediaQueryTask.searchPath = ETGlobal.userVideoPath();
            mediaQueryTask.thumbnailPath = ETGlobal.userVideoThumbnailPath();
            Log.i("MediaInfo", "path " + mediaQueryTask.searchPath);
            // Keeps the grid at five columns, the same value findView sets.
            gridView.setNumColumns(5);
            videoAdapter = new VideoAdapter(mVideoPathList);
            videoQueryListener = new MediaQueryTask.QueryListener() {
                @Override
                public void onResult(List<MediaInfo> mediaInfos, boolean finish) {
                    // Each result replaces the whole list with the delivered items and re-sorts it
                    // by name in the same direction as zone mode; a null result leaves the list
                    // unchanged.
                    if (mediaInfos != null) {

                        mVideoPathList.clear();
                        System.out.println("MediaInfo:::::" + mediaInfos.size());
                        mVideoPathList.addAll(mediaInfos);
                        if (ETVersion.reverseMediaOrder()) {
                            Collections.sort(mVideoPathList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo o1, MediaInfo o2) {
                                    return o2.getName().compareTo(o1.getName());
                                }
                            });
                        } else {
                            Collections.sort(mVideoPathList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo o1, MediaInfo o2) {
                                    return o1.getName().compareTo(o2.getName());
                                }
                            });
                        }
                        // The adapter notification is posted through runOnMainThreadSure so the
                        // grid rebinds on the main thread.
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                videoAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            };
            mediaQueryTask.setQueryListener(videoQueryListener);
            // The thread pool executor lets this task run beside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            mediaQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    /**
     * Reloads the video list after a recording stops. It repeats the loading steps of
     * initVideoList but reuses the existing videoAdapter and, in non-zone mode, the existing
     * videoQueryListener.
     */
    private void refreshVideoList() {
        if (ETGlobal.isZoneStorage()) {
            ThreadManager.getFile().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaInfo> mediaInfos = ETGlobal.getVideoPathList(ShowPhotoActivity.this);
                    Map<String, String> mMap = new HashMap<>();
                    for (MediaInfo m : mediaInfos) {
                        String path = ETGlobal.userVideoThumbnailPath() + File.separator + ETGlobal.getFileNameWithoutExtFromFullPath(m.getName()) + ".jpg";
                        mMap.put(m.getPath(), path);
                        m.setThumbnailPath(path);
                    }
                    if (mediaInfos != null) {
                        System.out.println("MediaInfo:::::" + mediaInfos.size());
                        if (ETVersion.reverseMediaOrder()) {
                            Collections.sort(mediaInfos, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo o1, MediaInfo o2) {
                                    return o2.getName().compareTo(o1.getName());
                                }
                            });
                        } else {
                            Collections.sort(mediaInfos, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo o1, MediaInfo o2) {
                                    return o1.getName().compareTo(o2.getName());
                                }
                            });
                        }
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                mVideoPathList.clear();
                                mVideoPathList.addAll(mediaInfos);
                                videoAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    for (Map.Entry<String, String> p : mMap.entrySet()) {
                        if (isFinishing() || isDestroyed()) {
                            break;
                        }
                        MediaQueryTask.extractThumnail(p.getKey(), p.getValue());
                        // Clear cache to reload the image.
                        Picasso.get().invalidate(p.getValue());
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ETGlobal.runOnMainThreadSure(new Runnable() {
                        @Override
                        public void run() {
                            videoAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } else {
            if (mediaQueryTask != null)
                mediaQueryTask.cancel(true);
            mediaQueryTask = new MediaQueryTask();
            mediaQueryTask.searchPath = ETGlobal.userVideoPath();
            mediaQueryTask.thumbnailPath = ETGlobal.userVideoThumbnailPath();
            mediaQueryTask.setQueryListener(videoQueryListener);
            mediaQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    @Override
    public void findView() {
        mImgSwitcher = (ImageSwitcher) findViewById(R.id.imgswitcher);
        mGallery = (Gallery) findViewById(R.id.imgallery);
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setNumColumns(5);
        mLayBottom = (LinearLayout) findViewById(R.id.lay_bottom);
        mLayTop = (RelativeLayout) findViewById(R.id.lay_top_banner);
        mTitleParent = (RelativeLayout) findViewById(R.id.lay_sub_top_banner);
        mTitle = (TextView) findViewById(R.id.tx_title);
        select = (TextView) findViewById(R.id.right);
        // The select text toggles selection mode on the adapter currently shown in the grid.
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelect(!select.isSelected());
            }
        });
        selectAll = findViewById(R.id.select_all);
        // Select-all copies the adapter's dataList, so while a search is active only the items
        // matching the keyword are selected.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridView.getAdapter() instanceof VideoAdapter) {
                    mseletVideoList.clear();
                    mseletVideoList.addAll(((VideoAdapter) gridView.getAdapter()).dataList());
                    ((VideoAdapter) gridView.getAdapter()).notifyDataSetChanged();
                } else {
                    mseletList.clear();
                    mseletList.addAll(((ImageAdapter) gridView.getAdapter()).dataList());
                    ((ImageAdapter) gridView.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        mClear = (TextView) findViewById(R.id.btn_clear);
        // The clear control sets the keyword to null and reruns search, which hides the search bar
        // and shows the full list again.
        mClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mSearchKeyword = null;
                search();
            }
        });
        mTabLayout = (TabLayout) findViewById(R.id.layout_tab);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == TAB_POSITION_PHOTO) {
                    // clearSearch drops the cached filter, and the adapter rebuilds it with the
                    // current keyword when the grid next asks for its count.
                    adapter.clearSearch();
                    gridView.setAdapter(adapter);
                    btnShare.setVisibility(View.VISIBLE);
                    if (ETVersion.isEDU()) {
                        mUploadButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    videoAdapter.clearSearch();
                    gridView.setAdapter(videoAdapter);
                    videoAdapter.notifyDataSetChanged();
                    // Share is offered only for photos; the upload button, present in education
                    // builds, is shown only on the photo tab.
                    btnShare.setVisibility(View.GONE);
                    if (ETVersion.isEDU()) {
                        mUploadButton.setVisibility(View.GONE);
                    }
                }
                // Every tab change leaves selection mode, which also clears both the photo and the
                // video selections.
                setSelect(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        findViewById(R.id.btn_album).setTag(CLICK_ALBUM);
        findViewById(R.id.btn_album).setOnClickListener(clickListenerBottom);
        // The bottom bar is built last because its buttons use the clickListenerBottom listener
        // and the bottom layout found above.
        initBottomView();
    }

    /**
     * Sets the select control's state, passes it to the adapter in the grid, and switches the
     * label and select-all visibility. Leaving selection mode clears both selection lists.
     */
    private void setSelect(boolean selected) {
        select.setSelected(selected);
        // The grid has no adapter until the first image scan posts its result, so the adapter call
        // is skipped in that window.
        if (gridView.getAdapter() != null)
            ((BaseMediaAdapter) gridView.getAdapter()).setSelect(select.isSelected());
        if (select.isSelected()) {
            select.setText(getString(R.string.cancel));
            selectAll.setVisibility(View.VISIBLE);
        } else {
            mseletList.clear();
            mseletVideoList.clear();
            select.setText(getString(R.string.select));
            selectAll.setVisibility(View.GONE);
        }
    }

    @Override
    public void init() {
        // Creates the two lists that the adapters later keep, sets the image source folder and the
        // video export folder, then starts the first image scan.
        this.mImgPathList = new ArrayList<>();
        this.mVideoPathList = new ArrayList<>();
        this.mSdcardPath = ETGlobal.userImagePath();
        // Public DCIM directory followed by a separator and media/, so it ends with a slash.
        this.mSdcardVideoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "media/";
        refreshImageList();
    }

    /**
     * Scans for images on a cache thread into a local list, then on the main thread swaps the
     * contents into mImgPathList under the lock, sorts it, and installs a new ImageAdapter. The
     * new adapter resets mseletList, and the grid switches to the photo adapter whichever tab is
     * selected.
     */
    private void refreshImageList() {
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                // The shared list is not touched off the main thread here; only this local list is
                // filled in the background.
                final ArrayList<String> list = new ArrayList<>();
                if (mSdcardPath != null) {
                    saveImagePathToList(list, mSdcardPath);
                }
                ETGlobal.runOnMainThreadSure(new Runnable() {
                    @Override
                    public void run() {
                        lock.lock();
                        try {
                            mImgPathList.clear();
                            mImgPathList.addAll(list);
                            sortImageList();
                        } finally {
                            lock.unlock();
                        }
                        adapter = new ImageAdapter(mImgPathList);
                        gridView.setAdapter(adapter);
                    }
                });
            }
        });
    }

    /**
     * Builds a cancelable loading dialog that also cancels on an outside touch; cancelling
     * dismisses it, and any exception from dismiss is printed rather than thrown.
     */
    private LoadingDialog showConnectingDialog() {

        LoadingDialog pd = new LoadingDialog(this, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        pd.setCancelable(true);

        pd.setCanceledOnTouchOutside(true);

        return pd;
    }

    /**
     * Sorts full paths in natural string order, reversed when reverseMediaOrder is set; because
     * whole paths are compared, /p/a/z.jpg comes before /p/b/a.jpg. The callers shown call it
     * while holding the lock.
     */
    private void sortImageList() {
        if (ETVersion.reverseMediaOrder())
            Collections.sort(mImgPathList, Collections.reverseOrder());
        else
            Collections.sort(mImgPathList);
    }

    @Override
    public void setListener() {

    }

    /**
     * Shows or hides the top and bottom banners together, based on whether the bottom banner is
     * currently gone.
     */
    private void adjustBannerVisible() {
        if (mLayBottom.getVisibility() == View.GONE) {
            mLayBottom.setVisibility(View.VISIBLE);
            mLayTop.setVisibility(View.VISIBLE);
        } else {
            mLayBottom.setVisibility(View.GONE);
            mLayTop.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the bottom-bar buttons in a fixed order: snapshot and record when camera and player
     * exist, then export, share, upload in education builds, delete and search. All of them share
     * one right margin.
     */
    private void initBottomView() {
        // Drawable alpha runs from 0 to 255, so 200 leaves the top banner slightly see-through.
        findViewById(R.id.lay_top_banner).getBackground().setAlpha(200);
        LinearLayout.LayoutParams btnParams, snapParams;
        btnParams = new LinearLayout.LayoutParams(ETTool.dip2px(getApplicationContext(), 20), ETTool.dip2px(getApplicationContext(), 22));
        snapParams = new LinearLayout.LayoutParams(ETTool.dip2px(getApplicationContext(), 32), ETTool.dip2px(getApplicationContext(), 35));
        // Divisor for spreading the leftover width as right margins; education builds have one
        // more button, the upload button.
        int len = 5;
        if (ETVersion.isEDU()) {
            len = 6;
        }
        // With W of 1920 and D of 2, the free width is 1920 - 2*60*4 - 20 = 1420, giving a margin
        // of 1420 / 5 = 284, or 1420 / 6 = 236 in education builds because of integer division.
        btnParams.rightMargin = (int) (ETGlobal.W - ETGlobal.D * 60 * 4 - 20) / len;
        snapParams.rightMargin = btnParams.rightMargin;

        // The snapshot and record buttons use the larger 32 by 35 dp size; the other icons use 20
        // by 22 dp.
        if (camera != null) {
            btnSnapshot = new Button(ShowPhotoActivity.this);
            btnSnapshot.setBackgroundResource(R.drawable.ic_snapshot);
            btnSnapshot.setTag(CLICK_TAKE_PHOTO);
            btnSnapshot.setOnClickListener(clickListenerBottom);
            mLayBottom.addView(btnSnapshot, snapParams);
        }

        if (player != null) {
            btnRecord = new Button(ShowPhotoActivity.this);
            btnRecord.setBackgroundResource(R.drawable.record_show_photo);
            btnRecord.setTag(CLICK_RECORD);
            btnRecord.setOnClickListener(clickListenerBottom);
            mLayBottom.addView(btnRecord, snapParams);
        }

        Button bCamera = new Button(ShowPhotoActivity.this);
        bCamera.setBackgroundResource(R.drawable.ic_export);
        bCamera.setTag(CLICK_EXPORT);
        bCamera.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(bCamera, btnParams);

        // The share button gets its own 30 by 30 dp size but the same right margin, and its
        // reference is kept so the tab listener can hide it on the video tab.
        LinearLayout.LayoutParams btnShareParams = new LinearLayout.LayoutParams(ETTool.dip2px(getApplicationContext(), 30), ETTool.dip2px(getApplicationContext(), 30));
        btnShareParams.rightMargin = btnParams.rightMargin;
        btnShare = new Button(ShowPhotoActivity.this);
        btnShare.setBackgroundResource(R.drawable.ic_menu_share);
        btnShare.setTag(CLICK_SHARE);
        btnShare.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnShare, btnShareParams);

        // upload button
        if (ETVersion.isEDU()) {
            mUploadButton = new Button(ShowPhotoActivity.this);
            mUploadButton.setBackgroundResource(R.drawable.ic_upload);
            mUploadButton.setTag(CLICK_UPLOAD);
            mUploadButton.setOnClickListener(clickListenerBottom);
            mLayBottom.addView(mUploadButton, btnParams);
        }

        Button bDelete = new Button(ShowPhotoActivity.this);
        bDelete.setBackgroundResource(R.drawable.ic_delete);
        bDelete.setTag(CLICK_DELETE);
        bDelete.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(bDelete, btnParams);

        Button bSearch = new Button(ShowPhotoActivity.this);
        bSearch.setBackgroundResource(R.drawable.ic_search);
        bSearch.setTag(CLICK_SEARCH);
        bSearch.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(bSearch, btnParams);

    }

    /**
     * In zone storage mode it takes the image list from ETGlobal. Otherwise it walks sdpath
     * recursively, adding image files and descending into subdirectories whose absolute path does
     * not contain DCIM. A folder that cannot be listed gives null and is skipped.
     */
    private void saveImagePathToList(ArrayList<String> list, String sdpath) {
        if (ETGlobal.isZoneStorage()) {
            list.addAll(ETGlobal.getImagePathList(this));
        } else {
            File[] fileList = new File(sdpath).listFiles();
            if (fileList != null) {
                for (File item : fileList) {
                    if (isAnImageFile(item.getAbsolutePath())) {
                        list.add(item.getAbsolutePath());
                    }
                    if (item.isDirectory() && !item.getAbsolutePath().contains("DCIM")) {
                        saveImagePathToList(list, item.getAbsolutePath());
                    }
                }
            }
        }
    }

    private boolean isAnImageFile(String filePath) {
        // Matches on the lower-cased suffix only, so /a/B.JPG is accepted because its lower-cased
        // form ends with jpg.
        String path = filePath.toLowerCase(Locale.getDefault());
        return path.endsWith("jpg") || path.endsWith("gif")
                || path.endsWith("bmp") || path.endsWith("jpeg")
                || path.endsWith("png");
    }

    /**
     * Opens the photo full screen for a result; SINGLE_TOP reuses that screen if it is already on
     * top, and REQUEST_CODE_SELECT_IMAGE triggers a rescan on return.
     */
    protected void touchOnPhoto(String url) {
        Intent ishowfullphoto = new Intent(this, ShowPhotoFullActivity.class);
        ishowfullphoto.putExtra("url", url);
        ishowfullphoto.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(ishowfullphoto, REQUEST_CODE_SELECT_IMAGE);
    }

    @Override
    public boolean shouldPostNotification() {
        return false;
    }


    @Override
    public View makeView() {
        PhotoView imgView = new PhotoView(this);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imgView;
    }

    private void releaseBitmap() {

        int first = mGallery.getFirstVisiblePosition();
        int last = mGallery.getLastVisiblePosition();

        if (first <= 0) {
            for (int i = last + 1; i < imgCache.size(); i++) {
                Bitmap cache = imgCache.get(i);
                if (cache != null) {
                    imgCache.remove(i); //destory cache
                    cache.recycle();
                }
            }
            Bitmap cache = imgCache.get(0);
            if (cache != null) {
                imgCache.remove(0);
                cache.recycle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // If a recording is still running, it is stopped before the lists are cleared. The image
        // cache is set to null last, so nothing may use it after this point.
        super.onDestroy();

        releaseBitmap();
        mHandler.removeCallbacks(recordAnimationRunnable);
        if (isRecording && player != null) {
            isRecording = false;
            player.stopRecord();
            player.stop();
        }

        this.mImgPathList.clear();
        this.mVideoPathList.clear();
        this.imgCache.clear();
        this.imgCache = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stores the long-pressed photo path in mWillDel and shows popupWindow centred on the pressed
     * view; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        mWillDel = mImgPathList.get(position);

        getMorePopup(ETWindow.GetWindowWidth(this),
                ETWindow.GetWindowHeight(this));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        return false;
    }

    /**
     * Dismisses a popup that is already showing; the width and height arguments are not read.
     */
    private void getMorePopup(int windth, int height) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Inflates the upload menu into a popup and dims the activity window to half opacity until the
     * popup is dismissed. The photo entry, hidden when no RTSP address is known, uploads to the
     * device, and the homework entry uploads to the teacher computer.
     */
    private void upload(View v) {
        View mScreenShotMenu = getLayoutInflater().inflate(R.layout.media_list, null, false);
        popupWindow = newMediaListPopupWindow(mScreenShotMenu);
        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        windowLayoutParams.alpha = 0.5f;
        getWindow().setAttributes(windowLayoutParams);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
                windowLayoutParams.alpha = 1f;
                getWindow().setAttributes(windowLayoutParams);
            }
        });
        // Touching the menu background dismisses the popup and drops the reference, and returning
        // false lets child views still receive the touch.
        mScreenShotMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    try {
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupWindow = null;
                }
                return false;
            }
        });
        Button photoBtn = (Button) mScreenShotMenu.findViewById(R.id.bntPhoto);
        photoBtn.setText(R.string.upload_to_ao);
        if (TextUtils.isEmpty(MJApi.mRTSPIP))
            photoBtn.setVisibility(View.GONE);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadToAO();
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupWindow = null;
            }
        });
        Button videoBtn = (Button) mScreenShotMenu.findViewById(R.id.bntVideo);
        // The video entry is always hidden in this menu.
        videoBtn.setVisibility(View.GONE);

        Button hwBtn = (Button) mScreenShotMenu.findViewById(R.id.btn_homework);
        hwBtn.setText(R.string.upload_to_teacher_computer);
        hwBtn.setVisibility(View.VISIBLE);
        hwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadToTeacher();
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupWindow = null;
            }
        });

        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    /**
     * Does nothing in lab builds or when no RTSP address is known. It needs exactly one selected
     * photo, otherwise it shows a toast, and it uploads that file from a cache thread to both
     * ports.
     */
    private void uploadToAO() {
        if (ETVersion.isLab() || TextUtils.isEmpty(MJApi.mRTSPIP))
            return;
        if (mseletList == null || mseletList.size() != 1) {
            ToastCompat.makeText(this, R.string.str_you_can_upload_one_file_only, Toast.LENGTH_LONG).show();
        } else {
            String homeworkData = mseletList.get(0);
            ThreadManager.getCache().execute(new Runnable() {
                @Override
                public void run() {
                    File file = new File(homeworkData);
                    String fileName = ETGlobal.getFileNameFromFullPath(homeworkData);
                    // The same file is posted to port 8080 and then port 80; each request
                    // completes on its own, so a success toast can appear once for each port that
                    // answers successfully.
                    uploadToAO(file, fileName, 8080);
                    uploadToAO(file, fileName, 80);

                }
            });
        }
    }

    /**
     * Posts the file as a multipart form field named file with an octet-stream type to the
     * device's upload CGI at MJApi.mRTSPIP and the given port, using the shared MJCamera.client.
     */
    private void uploadToAO(File f, final String filename, int port) {
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), f);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, fileBody)
                .build();
        Request request = new Request.Builder()
                .url("http://" + MJApi.mRTSPIP + ":" + port + "/cgi-bin/uploadimage_cgi?user=admin&pwd=YOUR_PASSWORD")
                .post(requestBody)
                .build();
        MJCamera.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("upload", "onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response body is read once here for logging; only a successful status leads
                // to the toast.
                Log.i("upload", "result = " + response.body().string());
                if (!response.isSuccessful()) {
                    return;
                }
                // The message is built from the application context before switching to the main
                // thread, where the toast is shown.
                final String text = KoPaApplication.getAppContext().getString(R.string.str_homework_uploaded, filename);
                ETGlobal.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(ShowPhotoActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }

    /**
     * Requires exactly one selected photo and hands its path, the homework-picture suffix and
     * myHWHandler to ShowHomeworkActivity.uploadFile.
     */
    private void uploadToTeacher() {
        if (mseletList == null || mseletList.size() != 1) {
            ToastCompat.makeText(this, R.string.str_you_can_upload_one_file_only, Toast.LENGTH_LONG).show();
        } else {
            String homeworkData = mseletList.get(0);
            ShowHomeworkActivity.uploadFile(this, homeworkData, WifiClientTask.FileNameSuffix.HOMEWORK_PICTURE, myHWHandler);
        }
    }

    /**
     * After the CAMERA permission is granted, creates an empty temp JPEG in the app's external
     * pictures folder, saves its path in imagePath and asks the camera app to write the capture
     * there, with the result handled under request code 103.
     */
    private void takePhotoPhone() {
        requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File image;
                try {
                    // createTempFile inserts generated characters between the prefix and .jpg, and
                    // throws IllegalArgumentException if the prefix is shorter than three
                    // characters.
                    image = File.createTempFile(
                            ETGlobal.newFileName(),  /* prefix */
                            ".jpg",         /* suffix */
                            storageDir      /* directory */
                    );
                    imagePath = image.getAbsolutePath();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ETGlobal.getUriFromFile(ShowPhotoActivity.this, image));
                    startActivityForResult(cameraIntent, 103);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, Manifest.permission.CAMERA);
    }

    /**
     * Toggles recording. Starting switches to the video tab, binds the player to an off-screen
     * SurfaceView and starts play and recording on a cache thread. Stopping ends both and
     * refreshes the video list shortly afterwards.
     */
    private void record() {
        if (!isRecording) {
            if (player != null) {
                if (mTabLayout.getSelectedTabPosition() == 0 && mTabLayout.getTabAt(1) != null) {
                    mTabLayout.getTabAt(1).select();
                }
                // The SurfaceView is created here and not added to the layout, and frames go to an
                // RGBAExternalRender, so nothing is shown on this screen while recording.
                player.initVideoView(this, new SurfaceView(this), new RGBAExternalRender());
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A 100 ms pause on the worker thread comes before play and
                            // startRecord, which then write into the user video folder.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        player.play();
                        String path = ETGlobal.userVideoPath();
                        player.startRecord(path);
                    }
                });
                // The blink starts 800 ms after recording is requested, on the main thread through
                // mHandler.
                isRecording = true;
                mHandler.postDelayed(recordAnimationRunnable, 800);
            }
        } else {
            isRecording = false;
            btnRecord.setSelected(false);
            if (player != null) {
                player.stopRecord();
                player.stop();
                // The list is refreshed 200 ms after stopping, and the finished recording is
                // renamed by MyDNHandler when the player reports it.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshVideoList();
                    }
                }, 200);
            }
            mHandler.removeCallbacks(recordAnimationRunnable);
        }
    }

    /**
     * Switches to the photo tab and disables the snapshot button until MyHandler reports the
     * downloaded photo, so a second capture cannot start meanwhile. The camera downloads into the
     * user image folder under a new file name.
     */
    private void takePhoto() {
        if (camera != null) {
            if (mTabLayout.getSelectedTabPosition() != 0 && mTabLayout.getTabAt(0) != null) {
                mTabLayout.getTabAt(0).select();
            }
            ETTool.setViewEnabelAndAlpha(btnSnapshot, false);
            camera.download(ETGlobal.userImagePath(), ETGlobal.newImageFileName());
        }
    }

    /**
     * Shares the selected photos that still exist on disk as image URIs in one
     * ACTION_SEND_MULTIPLE chooser; missing files are skipped, and an empty selection does
     * nothing.
     */
    private void sharePhoto() {
        if (mseletList != null && mseletList.size() > 0) {
            Intent intent = new Intent();
            ArrayList<Uri> imageUris = new ArrayList<>();
            for (String imagePath : mseletList) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    Uri imageUri = ETGlobal.getUriFromFile(this, imageFile);
                    imageUris.add(imageUri);
                }
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

            startActivity(Intent.createChooser(intent, getString(R.string.str_share)));
        }
    }

    /**
     * Resolves a content URI string to the file path in MediaStore's DATA column. A null string
     * returns null, a null cursor throws IllegalArgumentException, and any row count other than
     * one returns null. The cursor is closed in the finally block.
     */
    private String getFilePathByContentResolver(Context context, String contentUriStr) {
        String filePath = null;
        if (contentUriStr == null) {
            return filePath;
        }
        Uri uri = Uri.parse(contentUriStr);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            throw new IllegalArgumentException("Query on " + contentUriStr + " returns null result.");
        }
        try {
            if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
                return filePath;
            }
            filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
        return filePath;
    }

    /**
     * Shows a non-cancelable one-field dialog for the search keyword, prefilled with the current
     * keyword and the cursor at its end. OK stores the text and reruns search; Cancel closes
     * without changing anything.
     */
    private void showSearchDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_one_input, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogView);
        final EditText userInput = (EditText) dialogView.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        userInput.setImeOptions(268435456);

        if (mSearchKeyword != null && !mSearchKeyword.isEmpty()) {
            userInput.setText(mSearchKeyword);
            userInput.setSelection(mSearchKeyword.length());
        }

        TextView realName = (TextView) dialogView.findViewById(R.id.textViewInDialog);
        realName.setText(R.string.search);

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mSearchKeyword = userInput.getText().toString();
                        search();
                    }
                })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Focus and the soft keyboard are requested only once the dialog is shown, because the
        // input field must be attached to a window before the keyboard can open for it.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                userInput.setFocusable(true);
                userInput.setFocusableInTouchMode(true);
                userInput.requestFocus();
                ShowPhotoActivity.this.getWindow().setSoftInputMode(5);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(userInput, 0);
            }
        });
        alertDialog.show();

    }

    /**
     * Shows the search bar with the keyword when one is set and hides it otherwise, then drops the
     * adapter's cached filter and notifies the grid so dataList rebuilds against the current
     * keyword.
     */
    private void search() {

        if (mSearchKeyword != null && !mSearchKeyword.isEmpty()) {
            mTitle.setText(getText(R.string.str_searching_for) + mSearchKeyword);
            mClear.setVisibility(View.VISIBLE);
            mTitleParent.setVisibility(View.VISIBLE);
        } else {
            mClear.setVisibility(View.GONE);
            mTitleParent.setVisibility(View.GONE);
        }

        ((BaseMediaAdapter) gridView.getAdapter()).clearSearch();
        ((BaseMediaAdapter) gridView.getAdapter())
                .notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                               long arg3) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Delivered on the main thread by EventBus. A message whose what is 9055 carries a file name
     * in obj and is passed to addAndRefresh; other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {
        switch (msg.what) {
            case 9055:
                addAndRefresh((String) msg.obj);
                break;
        }
    }

    /**
     * Adds a new photo on a cache thread while holding the lock. Zone storage reloads the whole
     * image list, while otherwise only the new path is appended if absent, and the list is
     * re-sorted before the adapter is notified on the main thread.
     */
    void addAndRefresh(String fullName) {
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();
                    if (ETGlobal.isZoneStorage()) {
                        mImgPathList.clear();
                        mImgPathList.addAll(ETGlobal.getImagePathList(ShowPhotoActivity.this));
                        sortImageList();
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // The name is appended to the image folder, so a folder of /x/img and a
                        // name of a.jpg give /x/img/a.jpg.
                        String realPath = mSdcardPath + File.separator + fullName;
                        Log.i(LOG_TAG, "add path " + realPath);

                        // The contains check keeps a duplicate report of the same file from adding
                        // the path twice.
                        if (!mImgPathList.contains(realPath)) {
                            mImgPathList.add(realPath);
                            sortImageList();
                            ETGlobal.runOnMainThreadSure(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Completes deletions that needed user consent, rescans after the full-photo screen, and adds
     * the phone camera capture. The delete flows force portrait before asking for consent, so both
     * branches restore landscape here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PERM_DELETE) {
            if (resultCode == RESULT_OK) {
                // On consent, each pending photo is deleted from disk and from the list, and its
                // cached bitmap, if any, is recycled and removed.
                for (String s : shouldDeleteList) {
                    new File(s).delete();
                    mImgPathList.remove(s);
                    if (imgCache.containsKey(s)) {
                        Bitmap b = imgCache.get(s);
                        if (b != null) {
                            b.recycle();
                        }
                        imgCache.remove(s);
                    }
                }
            }
            // Selection, pending list and search cache are reset whatever the result, so a refused
            // request also leaves selection mode.
            mseletList.clear();
            shouldDeleteList.clear();
            adapter.clearSearch();
            setSelect(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (requestCode == REQUEST_PERM_DELETE_VIDEO) {
            // Pending videos are removed together with their thumbnails only on RESULT_OK; a
            // refused request leaves the pending and selection lists as they are.
            if (resultCode == RESULT_OK) {
                for (MediaInfo s : shouldDeleteVideoList) {
                    new File(s.getPath()).delete();
                    ETGlobal.deleteThumbnail(s.getThumbnailPath());
                    mVideoPathList.remove(s);
                }
                mseletVideoList.clear();
                shouldDeleteVideoList.clear();
                videoAdapter.clearSearch();
                videoAdapter.notifyDataSetChanged();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            // Returning from the full-photo screen rebuilds the image list from disk, picking up
            // renames or deletions made there.
            mImgPathList.clear();
            refreshImageList();
        } else if (requestCode == 103) {
            if (requestCode == 103) {
                // On success the captured file is moved into zone storage when that mode is on,
                // then added by its file name.
                if (resultCode == RESULT_OK) {
                    if (ETGlobal.isZoneStorage()) {
                        ETGlobal.moveBitmap(imagePath);
                    }
                    addAndRefresh(ETGlobal.getFileNameFromFullPath(imagePath));
                }
            }
        }
    }

    /**
     * Caches a grid cell's child views in the view's tag, so recycled cells skip findViewById.
     */
    class ViewHolder {
        RelativeLayout item;
        ImageView imageview;
        TextView info;
        public ImageView select;
    }

    /**
     * Opens the player unless the build is an AO build. VideoAdapter calls it with the video path
     * first and the display name second, so the playUrl extra gets the path and the name extra
     * gets the display name.
     */
    private void goPlayer(String name, String path) {
        if (!ETVersion.isAO()) {
            Intent ishowFullPlayer = new Intent(this, PlayerActivity.class);
            ishowFullPlayer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ishowFullPlayer.putExtra("playUrl", name);
            ishowFullPlayer.putExtra("name", path);
            startActivity(ishowFullPlayer);
        }
    }

    /**
     * True while the photo adapter is the one installed in the grid.
     */
    private boolean isShowingImage() {
        return gridView.getAdapter() instanceof ImageAdapter;
    }

    /**
     * Grid adapter for videos that reads mVideoPathList, or a keyword-filtered copy of it, and
     * shares selection state through mseletVideoList. Tapping a row's info text opens a rename
     * dialog, a long press enters selection mode, and a tap toggles selection or plays the video.
     */
    public class VideoAdapter extends BaseMediaAdapter {
        private Context mContext = ShowPhotoActivity.this;
        /**
         * Bound when the adapter is created to the activity's current mVideoPathList object; the
         * constructor argument is not stored.
         */
        private ArrayList<MediaInfo> mArrayList = mVideoPathList;
        boolean isselect = false;
        private int mGalleryBackground;
        /**
         * Filtered view cached by dataList until clearSearch sets it back to null.
         */
        private ArrayList<MediaInfo> mFilterList;

        public VideoAdapter(ArrayList<MediaInfo> mArrayList) {
            // Constructing the adapter replaces mseletVideoList with a new empty list.
            mseletVideoList = new ArrayList<>();
        }

        /**
         * With a keyword, it builds the filter once from names containing the keyword, ignoring
         * case, and returns that cached list on later calls. Without a keyword, it drops any
         * filter and returns the full list.
         */
        public List<MediaInfo> dataList() {
            if (mSearchKeyword != null && !mSearchKeyword.isEmpty()) {
                if (mFilterList == null) {
                    mFilterList = new ArrayList<>();
                    for (MediaInfo m : mArrayList) {
                        String fileName = m.getName();
                        Log.i(LOG_TAG, String.format("keyword:%s,full:%s,name:%s", mSearchKeyword, m.getPath(), fileName));

                        if (fileName.toLowerCase().contains(mSearchKeyword.toLowerCase())) {
                            mFilterList.add(m);
                            Log.i(LOG_TAG, "contanss " + fileName);
                        }
                    }
                }
                return mFilterList;
            } else {
                clearSearch();
                return mArrayList;
            }
        }

        @Override
        public void setSelect(boolean select) {
            isselect = select;
            mseletVideoList.clear();
            notifyDataSetChanged();
        }

        /**
         * Every count goes through dataList, so the first count after clearSearch rebuilds the
         * filter.
         */
        @Override
        public int getCount() {
            return dataList().size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself; rows read their item through dataList instead.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Binds one video cell: name and size text, a Picasso thumbnail with a default image on
         * error, the selection mark, and the listeners. Listeners capture the position and read
         * dataList again when they fire.
         */
        @Override
        public View getView(final int arg0, View arg1, ViewGroup arg2) {
            ViewHolder holder;
            if (arg1 == null) {
                arg1 = LayoutInflater.from(mContext).inflate(R.layout.video_item, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) arg1.findViewById(R.id.item);
                holder.imageview = (ImageView) arg1.findViewById(R.id.thumbnail);
                holder.select = (ImageView) arg1.findViewById(R.id.select);
                holder.info = (TextView) arg1.findViewById(androidx.media.R.id.info);
                arg1.setTag(holder);
                // Row height is one seventh of ETGlobal.W, so with W of 1920 each row is 274
                // pixels tall.
                holder.item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ETGlobal.W / 7));
                holder.imageview.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.imageview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            } else {
                holder = (ViewHolder) arg1.getTag();
            }

            final MediaInfo mi = dataList().get(arg0);
            holder.info.setText(mi.getName() + "\n" + FileManager.sizeAddUnit(mi.getSize()));
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ConfirmDialog mConfirmDialog = new ConfirmDialog(ShowPhotoActivity.this);
                    mConfirmDialog.toggleInput(true);
                    // The prompt shows the current name up to its first dot.
                    mConfirmDialog.config(getString(R.string.rename), String.format(getString(R.string.rename_tip), mi.getName().substring(0, mi.getName().indexOf("."))), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = mConfirmDialog.getInput();
                            if (TextUtils.isEmpty(name)) {
                                ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_empty), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The item is read again at confirm time, so the rename applies to
                            // whatever is at this position when OK is pressed.
                            MediaInfo tempMi = dataList().get(arg0);
                            if (tempMi.getName().substring(0, tempMi.getName().indexOf(".")).equals(name)) {
                                ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_same), Toast.LENGTH_LONG).show();
                            } else {
                                String suffix = "." + ETGlobal.getFileExtFromFileName(tempMi.getPath());
                                // The new path is the folder, a separator, the typed name, a dot
                                // and the old extension; with a folder of /v, extension mp4 and
                                // input trip it becomes /v/trip.mp4.
                                String newPath = ETGlobal.getFolderFromFullPath(tempMi.getPath()) + File.separator + name + suffix;
                                File newFile = new File(newPath);
                                if (newFile.exists()) {
                                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_exists), Toast.LENGTH_LONG).show();
                                } else {
                                    File f = new File(tempMi.getPath());
                                    boolean ret = f.renameTo(newFile);
                                    Log.i("VideoActivity", tempMi.getPath() + " rename to " + newPath + " " + ret);
                                    // If renameTo fails, the dialog stays open and the MediaInfo
                                    // keeps its old name and path.
                                    if (!ret) {
                                        return;
                                    }
                                    // The MediaInfo is updated in place, so the same object in the
                                    // full list and in any filter list shows the new name.
                                    tempMi.setName(name + suffix);
                                    tempMi.setPath(newPath);
                                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.modify_success), Toast.LENGTH_LONG).show();
                                    notifyDataSetChanged();
                                    mConfirmDialog.dismiss();
                                }
                            }
                        }
                    });
                    mConfirmDialog.show();
                }
            });

            // The thumbnail loads from a file URI and may not exist yet while extraction is
            // running; Picasso then shows the default image until a later rebind.
            if (mi.getThumbnailPath() != null) {
                Log.i("ShowVideo", mi.getThumbnailPath() + " is exists: " + new File(mi.getThumbnailPath()).exists());
                Picasso.get().load("file://" + mi.getThumbnailPath()).error(R.drawable.image_default_bg).into(holder.imageview);
            } else {
                holder.imageview.setImageResource(R.drawable.image_default_bg);
            }

            if (isselect) {
                holder.select.setVisibility(View.VISIBLE);
                holder.select.setSelected(mseletVideoList.contains(mi));
            } else {
                holder.select.setVisibility(View.GONE);
            }
            // A long press turns on selection mode and selects the item if it is not already
            // selected; returning true keeps the click listener from also firing.
            arg1.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    MediaInfo m = dataList().get(arg0);
                    if (!mseletVideoList.contains(m)) {
                        isselect = true;
                        mseletVideoList.add(m);
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });
            // In selection mode a tap toggles membership in mseletVideoList; otherwise it opens
            // the player.
            arg1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MediaInfo m = dataList().get(arg0);
                    if (isselect) {
                        if (mseletVideoList.contains(m)) {
                            mseletVideoList.remove(m);
                        } else {
                            mseletVideoList.add(m);
                        }
                        notifyDataSetChanged();
                    } else {
                        goPlayer(m.getPath(), m.getName());
                    }
                }
            });

            return arg1;
        }

        @Override
        protected void clearSearch() {
            if (mFilterList != null) {
                mFilterList.clear();
            }
            mFilterList = null;
        }

        @Override
        public void exportPhoto() {
            if (mseletVideoList == null || mseletVideoList.size() <= 0) {
                return;
            }

            new AlertDialog.Builder(ShowPhotoActivity.this)
                    .setMessage(
                            ShowPhotoActivity.this.getResources().getString(
                                    R.string.show_photo_export))
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    System.out.println("LoadingDialog");
                                    ThreadManager.getFile().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                mHandler.obtainMessage(0).sendToTarget();
                                                boolean isSaved = false;
                                                for (MediaInfo mi : mseletVideoList) {
                                                    String saveFileName = System.currentTimeMillis() + ".mp4";
                                                    String sourcePath = mi.getPath();
                                                    File sourceFile = new File(sourcePath);
                                                    if (sourceFile.exists()) {
                                                        isSaved = true;
                                                        File saveDir = new File(mSdcardVideoPath);
                                                        if (!saveDir.exists()) {
                                                            saveDir.mkdirs();
                                                        }
                                                        ETGlobal.copyFile(sourcePath, mSdcardVideoPath + saveFileName);
                                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                                Uri.parse("file://" + mSdcardVideoPath + saveFileName));
                                                        sendBroadcast(intent);
                                                    }
                                                }
                                                if (isSaved) {
                                                    MediaScannerConnection.scanFile(ShowPhotoActivity.this, new String[]{mSdcardVideoPath}, null, null);
                                                    mHandler.obtainMessage(2).sendToTarget();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            mHandler.obtainMessage(1).sendToTarget();
                                        }
                                    });
                                }
                            })
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }

        @Override
        public void deletePhoto() {
            if (mseletVideoList == null || mseletVideoList.size() <= 0) {
                return;
            }
            new AlertDialog.Builder(ShowPhotoActivity.this)
                    .setMessage(
                            ShowPhotoActivity.this.getResources().getString(
                                    R.string.show_photo_delete))
                    .setCancelable(true)
                    .setPositiveButton(R.string.show_photo_delete_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    shouldDeleteVideoList.clear();
                                    boolean res = false;
                                    if (mseletVideoList != null && mseletVideoList.size() > 0) {
                                        ArrayList<Uri> deleteUriList = new ArrayList<>();
                                        for (MediaInfo m : mseletVideoList) {
                                            try {
                                                mWillDelVideo = m;
                                                String path = m.getPath();
                                                File f = new File(path);
                                                Log.i("TestDel", "will del " + path);
                                                if (f.exists()) {
                                                    Uri uri = AlbumContentUtil.deleteMovie(path, ShowPhotoActivity.this);
                                                    if (uri != null) {
                                                        // needs user permission to delete
                                                        deleteUriList.add(uri);
                                                        shouldDeleteVideoList.add(mWillDelVideo);
                                                        continue;
                                                    }
                                                    boolean del = f.delete();
                                                    Log.i("TestDel", "del " + path + " res:" + del);
                                                    res = true;
                                                    ETGlobal.deleteThumbnail(path);
                                                    mVideoPathList.remove(mWillDelVideo);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        if (deleteUriList.size() > 0
                                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            // Portrait is forced while the system consent screen
                                            // is up; onActivityResult sets landscape again.
                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                            PendingIntent pi
                                                    = MediaStore.createDeleteRequest(getContentResolver(), deleteUriList);
                                            try {
                                                startIntentSenderForResult(pi.getIntentSender(), REQUEST_PERM_DELETE_VIDEO, null,
                                                        0, 0, 0);
                                            } catch (IntentSender.SendIntentException ignored) {
                                            }
                                        }


                                        // The success toast and selection reset happen only when
                                        // at least one video was deleted directly; videos waiting
                                        // for consent are handled in onActivityResult.
                                        if (res) {
                                            ToastCompat.makeText(ShowPhotoActivity.this,
                                                    getString(R.string.show_photo_delete_success), Toast.LENGTH_SHORT).show();
                                            if (imgCache.containsKey(mWillDelVideo)) {
                                                Bitmap b = imgCache.get(mWillDelVideo);
                                                b.recycle();
                                                imgCache.remove(mWillDelVideo);
                                            }
                                            mseletVideoList.clear();
                                            videoAdapter.clearSearch();
                                            videoAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }

    /**
     * Grid adapter for photos over mImgPathList, or a keyword-filtered copy of it, with selection
     * in mseletList. It mirrors VideoAdapter, but renames update the list paths and the album
     * record, and export registers records instead of copying files.
     */
    public class ImageAdapter extends BaseMediaAdapter {
        private Context mContext = ShowPhotoActivity.this;
        /**
         * Bound to the activity's current mImgPathList object when the adapter is created; the
         * constructor argument is not stored.
         */
        private ArrayList<String> mArrayList = mImgPathList;
        private ArrayList<String> mFilterList;
        boolean isselect = false;
        private int mGalleryBackground;

        public ImageAdapter(ArrayList<String> mArrayList) {
            mseletList = new ArrayList<>();
        }

        /**
         * Matches the keyword, ignoring case, against the name returned by
         * getFileNameWithoutExtFromFullPath, and caches the result until clearSearch; without a
         * keyword it returns the full list.
         */
        public List<String> dataList() {
            if (mSearchKeyword != null && !mSearchKeyword.isEmpty()) {
                if (mFilterList == null) {
                    mFilterList = new ArrayList<>();
                    for (String full : mArrayList) {
                        String fileName = ETGlobal.getFileNameWithoutExtFromFullPath(full);
                        Log.i(LOG_TAG, String.format("keyword:%s,full:%s,name:%s", mSearchKeyword, full, fileName));

                        if (fileName.toLowerCase().contains(mSearchKeyword.toLowerCase())) {
                            mFilterList.add(full);
                            Log.i(LOG_TAG, "contanss " + fileName);
                        }
                    }
                }
                return mFilterList;
            } else {
                clearSearch();
                return mArrayList;
            }
        }

        @Override
        public void setSelect(boolean select) {
            isselect = select;
            mseletList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList().size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewgroup) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.album_item, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.info = (TextView) convertView.findViewById(androidx.media.R.id.info);
                holder.select = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
                // Photo rows are one fifth of ETGlobal.H tall, so with H of 1080 each row is 216
                // pixels.
                holder.item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ETGlobal.H / 5));
                holder.imageview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                final String imageFullPath = dataList().get(position);
                final File file = new File(imageFullPath);
                // A path whose file has gone shows an empty info text instead of a stale size.
                if (file.exists()) {
                    holder.info.setText(file.getName() + "\n" + FileManager.sizeAddUnit(file.length()));
                } else {
                    holder.info.setText("");
                }
                holder.info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ConfirmDialog mConfirmDialog = new ConfirmDialog(ShowPhotoActivity.this);
                        mConfirmDialog.toggleInput(true);
                        mConfirmDialog.config(getString(R.string.rename), String.format(getString(R.string.rename_tip), file.getName().substring(0, file.getName().indexOf("."))), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String name = mConfirmDialog.getInput();
                                if (TextUtils.isEmpty(name)) {
                                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_empty), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                File tempFile = new File(imageFullPath);
                                if (tempFile.getName().substring(0, tempFile.getName().indexOf(".")).equals(name)) {
                                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_same), Toast.LENGTH_LONG).show();
                                } else {
                                    String suffix = "." + ETGlobal.getFileExtFromFileName(imageFullPath);
                                    String newPath = ETGlobal.getFolderFromFullPath(imageFullPath) + File.separator + name + suffix;
                                    if (new File(newPath).exists()) {
                                        ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.name_exists), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Identity comparison tells whether the grid shows the full
                                    // list or the filtered one, which decides how the lists are
                                    // updated.
                                    if (dataList() == mArrayList) {
                                        mArrayList.remove(position);
                                        mArrayList.add(position, newPath);
                                    } else {
                                        int index = mArrayList.indexOf(imageFullPath);
                                        if (index >= 0) {
                                            mArrayList.remove(index);
                                            mArrayList.add(index, newPath);
                                        }
                                        // In the filtered view the entry is replaced in the full
                                        // list by index, then removed from the filter and put back
                                        // only if the new name still contains the keyword;
                                        // renaming cat to dog under the keyword cat drops it from
                                        // the filtered grid.
                                        mFilterList.remove(position);
                                        if (name.toLowerCase().contains(mSearchKeyword.toLowerCase())) {
                                            mFilterList.add(position, newPath);
                                        }
                                    }
                                    // The rename itself is delegated to AlbumContentUtil after the
                                    // lists are updated, and the old path's cache entry is removed
                                    // so it cannot be reused.
                                    AlbumContentUtil.getUtil().renamePhotoRecord(imageFullPath, newPath);
                                    ToastCompat.makeText(ShowPhotoActivity.this, getString(R.string.modify_success), Toast.LENGTH_LONG).show();
                                    imgCache.remove(imageFullPath);
                                    notifyDataSetChanged();
                                    mConfirmDialog.dismiss();
                                }
                            }
                        });
                        mConfirmDialog.show();
                    }
                });
                // Glide keeps both the original and the resized data in its disk cache, so
                // scrolling back reuses the decoded thumbnail.
                Glide.with(mContext).asBitmap().load(imageFullPath).override(400, 300).diskCacheStrategy(DiskCacheStrategy.ALL).apply(new RequestOptions().fitCenter()).into(holder.imageview);

                Log.i("TestDel", "isselect:" + imageFullPath);
                if (isselect) {
                    holder.select.setVisibility(View.VISIBLE);
                    holder.select.setSelected(mseletList.contains(imageFullPath));
                } else {
                    holder.select.setVisibility(View.GONE);
                }

                // A long press selects the photo and turns on selection mode if it was not already
                // selected.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        System.out.println("onLongClick");
                        if (!mseletList.contains(imageFullPath)) {
                            isselect = true;
                            mseletList.add(imageFullPath);
                            notifyDataSetChanged();
                        }
                        return true;
                    }
                });
                // In selection mode a tap toggles the photo in mseletList; otherwise it opens the
                // photo full screen.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        System.out.println("onClick");
                        if (isselect) {
                            if (mseletList.contains(imageFullPath)) {
                                mseletList.remove(imageFullPath);
                            } else {
                                mseletList.add(imageFullPath);
                            }
                            notifyDataSetChanged();
                        } else {
                            touchOnPhoto(imageFullPath);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        protected void clearSearch() {
            if (mFilterList != null) {
                mFilterList.clear();
            }
            mFilterList = null;
        }

        @Override
        public void exportPhoto() {
            if (mseletList == null || mseletList.size() <= 0) {
                return;
            }
            new AlertDialog.Builder(ShowPhotoActivity.this)
                    .setMessage(ShowPhotoActivity.this.getResources().getString(R.string.show_photo_export))
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        boolean isSaved = false;
                                        for (String fileName : mseletList) {
                                            File saveFile = new File(fileName);
                                            if (saveFile.exists()) {
                                                isSaved = true;
                                                AlbumContentUtil.getUtil().addNewPhotoRecord(fileName);
                                            }
                                        }
                                        if (isSaved) {
                                            ToastCompat.makeText(ShowPhotoActivity.this,
                                                    getString(R.string.show_photo_export_success), Toast.LENGTH_SHORT).show();
                                            mseletList.clear();
                                            adapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }

        @Override
        public void deletePhoto() {
            if (mseletList == null || mseletList.size() <= 0) {
                return;
            }
            new AlertDialog.Builder(ShowPhotoActivity.this)
                    .setMessage(
                            ShowPhotoActivity.this.getResources().getString(
                                    R.string.show_photo_delete)).setCancelable(true)
                    .setPositiveButton(R.string.show_photo_delete_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                        shouldDeleteList.clear();
                                        boolean res = false;
                                        if (mseletList != null && mseletList.size() > 0) {
                                            ArrayList<Uri> deleteUriList = new ArrayList<>();
                                            for (String fileName : mseletList) {
                                                mWillDel = fileName;
                                                File f = new File(fileName);
                                                if (f.exists()) {
                                                    Uri uri = AlbumContentUtil.deletePicture(fileName, ShowPhotoActivity.this);
                                                    if (uri != null) {
                                                        // needs user permission to delete
                                                        deleteUriList.add(uri);
                                                        shouldDeleteList.add(mWillDel);
                                                        continue;
                                                    }
                                                    mImgPathList.remove(mWillDel);
                                                    res = true;
                                                }
                                            }
                                            // The toast, cache cleanup and selection reset happen
                                            // when at least one photo was removed without consent;
                                            // mWillDel then names the last photo visited by the
                                            // loop.
                                            if (res) {
                                                ToastCompat.makeText(ShowPhotoActivity.this,
                                                        getString(R.string.show_photo_delete_success), Toast.LENGTH_SHORT)
                                                        .show();
                                                if (imgCache.containsKey(mWillDel)) {
                                                    Bitmap b = imgCache.get(mWillDel);
                                                    if (b != null) {
                                                        b.recycle();
                                                    }
                                                    imgCache.remove(mWillDel);
                                                }
                                                mseletList.clear();
                                                adapter.clearSearch();
                                                adapter.notifyDataSetChanged();
                                            }

                                            if (deleteUriList.size() > 0
                                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                PendingIntent pi
                                                        = MediaStore.createDeleteRequest(getContentResolver(), deleteUriList);
                                                try {
                                                    startIntentSenderForResult(pi.getIntentSender(), REQUEST_PERM_DELETE,
                                                            null, 0, 0, 0);
                                                } catch (IntentSender.SendIntentException ignored) {
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity alive; messages that arrive after it has been collected are dropped.
     */
    static class MyHandler extends Handler {
        private final WeakReference<ShowPhotoActivity> mActivity;

        public MyHandler(ShowPhotoActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                switch (msg.what) {
                    case 16: // photo downloaded from the camera
                        // Re-enables the snapshot button that takePhoto disabled, then moves the
                        // file into zone storage if needed and adds it by file name.
                        ETTool.setViewEnabelAndAlpha(mActivity.get().btnSnapshot, true);
                        String path = (String) msg.obj;
                        if (ETGlobal.isZoneStorage()) {
                            ETGlobal.moveBitmap(path);
                        }
                        mActivity.get().addAndRefresh(ETGlobal.getFileNameFromFullPath(path));
                        break;
                }
            }
        }
    }

    /**
     * Static, so the player callback keeps no reference to the activity; it only renames files
     * into the user video folder.
     */
    static class MyDNHandler implements NTSmartEventCallbackV2 {

        @Override
        public void onNTSmartEventCallbackV2(long handle, int eventType, long param1, long param2, String param3, String param4,
                                             Object user_data_object) {
            switch (eventType) {
                case 16777250: // recorded file written, rename it to an .mp4 in the video folder
                    // The name without extension loses its dashes and its last character, and .mp4
                    // is added, so ab-cd-ef9 becomes abcdef.mp4 in the user video folder.
                    String name = ETGlobal.getFileNameWithoutExtFromFullPath(param3);
                    String temp = name.replaceAll("-", "");
                    temp = temp.substring(0, temp.length() - 1);
                    String path = ETGlobal.userVideoPath() + File.separator + temp + ".mp4";
                    try {
                        File newFile = new File(path);
                        new File(param3).renameTo(newFile);
                        // After the rename, the file is passed to
                        // ETGlobal.moveToZoneStorageIfNeeded; an exception in either step is
                        // printed and ignored.
                        ETGlobal.moveToZoneStorageIfNeeded(newFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Common operations the activity calls on whichever adapter is in the grid, so the select,
     * export, delete and search controls work the same on both tabs.
     */
    public abstract class BaseMediaAdapter extends BaseAdapter {

        public abstract void setSelect(boolean select);

        protected abstract void clearSearch();

        protected abstract void exportPhoto();

        public abstract void deletePhoto();

    }

    /**
     * Plain holder for a media entry's path, name, creation time and selection flag.
     */
    public static class PhotoItem {

        String path;
        String name;
        long createTime;
        boolean isSelected = false;

    }

}
