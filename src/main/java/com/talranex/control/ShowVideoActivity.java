/*
 * Shows the user's recorded videos in a grid and lets the user play, rename, export, delete and
 * search them. On the first resume, init creates the shared mImgPathList and an empty
 * ImageAdapter. initVideoList then fills that list in one of two ways: from ETGlobal on a worker
 * thread when zone storage is on, or through a MediaQueryTask. Either way the list is sorted by
 * name and the grid is rebound. ImageAdapter reads mImgPathList directly, and while mSearchKeyword
 * is set it also reads a cached filtered copy, which must be dropped with clearSearch whenever the
 * list or the keyword changes. The selection lives in mseletList and feeds the bottom bar's export
 * and delete actions, and deletions that need media store consent wait in shouldDeleteList until
 * onActivityResult.
 */
package com.talranex.control;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calravex.hplayer.entity.MediaInfo;
import com.calravex.hplayer.localvideofilter.MediaQueryTask;
import com.calravex.hplayer.ui.activity.PlayerActivity;
import com.calravex.hplayer.util.FileManager;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.image.PhotoView;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ETWindow;
import com.talranex.common.tools.ThreadManager;
import com.talranex.view.dialog.ConfirmDialog;
import com.talranex.view.dialog.LoadingDialog;
import com.rendaren.ipc.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

/**
 * Activity that holds the grid, the bottom action bar and the search, rename, export and delete
 * flows; makeView supplies a full-size PhotoView for an ImageSwitcher.
 */
public class ShowVideoActivity extends BaseActivity implements ViewSwitcher.ViewFactory, AdapterView.OnItemSelectedListener,
        AdapterView.OnItemLongClickListener {
    private static final String LOG_TAG = ShowVideoActivity.class.getSimpleName();
    /**
     * Tags stored on the bottom-bar buttons and read back by clickListenerBottom, which parses the
     * tag's string form to an int to pick the action.
     */
    private static final int CLICK_EXPORT = 4;
    private static final int CLICK_DELETE = 5;
    private static final int CLICK_BACK = 6;
    private static final int CLICK_SEARCH = 7;
    /**
     * Request code for the system delete-consent screen; onActivityResult acts only on results
     * that carry this code.
     */
    private static final int REQUEST_PERM_DELETE = 100;
    private static boolean deleteHappen = false;

    private ImageSwitcher mImgSwitcher;
    private GridView gridView;
    /**
     * Backing list for the grid. It is created once in init, and later loads clear and refill it
     * instead of replacing it. The adapter holds this same list object, so it sees every change
     * after notifyDataSetChanged.
     */
    private ArrayList<MediaInfo> mImgPathList;

    private ImageAdapter adapter;
    private String mSdcardPath;

    private HashMap<String, Bitmap> imgCache = new HashMap<String, Bitmap>();
    private PopupWindow popupWindow = null;
    /**
     * Item currently being deleted. The delete loop overwrites it for each selected item, so after
     * the loop it refers to the last one processed.
     */
    MediaInfo mWillDel = null;

    private LinearLayout mLayBottom;
    private RelativeLayout mLayTop;

    private TextView select;
    /**
     * Items the user has selected. Each ImageAdapter constructor replaces it with a new empty
     * list, so rebinding the grid after a load drops any selection. Membership tests use
     * MediaInfo's equals.
     */
    private ArrayList<MediaInfo> mseletList;
    /**
     * Set only on the MediaQueryTask load path. onStop cancels it and, if it had not finished,
     * forces a reload on the next resume.
     */
    private MediaQueryTask mediaQueryTask;

    protected TextView mTitle;
    protected TextView mClear;

    /**
     * Items whose media store entries were handed to the consent screen; their files and grid
     * entries are removed only once onActivityResult sees RESULT_OK.
     */
    private ArrayList<MediaInfo> shouldDeleteList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_show_photo);

        // Views must be looked up here, before onResume, because init and initVideoList use
        // gridView; findView also builds the bottom bar.
        findView();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is loaded only on the first onResume. Returning to the screen later keeps the
        // list already shown, unless a media query was stopped before it finished.
        if (!isinit) {
            isinit = true;
            init();
            initVideoList();
        }
    }


    /**
     * Loads the video list by one of two routes. With zone storage, the list comes from ETGlobal
     * on the file thread pool and thumbnails are extracted afterwards. Otherwise a MediaQueryTask
     * searches the user video folder and reports results through its listener, with a loading
     * dialog shown until the final batch. Both routes sort by name and bind a new ImageAdapter
     * over mImgPathList.
     */
    private void initVideoList() {
        if (ETGlobal.isZoneStorage()) {
            ThreadManager.getFile().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaInfo> videoList = ETGlobal.getVideoPathList(ShowVideoActivity.this);
                    HashMap<String, String> thumnailList = new HashMap<>();
                    for (MediaInfo i : videoList) {
                        // Each video's thumbnail is expected in the user thumbnail folder, named
                        // after the video's name passed through getFileNameWithoutExtFromFullPath
                        // plus a .jpg extension. The path is stored on the item now, so the grid
                        // can try it even before extraction has run.
                        String thumbnailPath = ETGlobal.userVideoThumbnailPath() + File.separator
                                + ETGlobal.getFileNameWithoutExtFromFullPath(i.getName()) + ".jpg";
                        // Keyed by video path, so the extraction loop below knows both the source
                        // and the target file.
                        thumnailList.put(i.getPath(), thumbnailPath);
                        i.setThumbnailPath(thumbnailPath);
                    }
                    if (videoList != null) {
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                            mLoadingDialog = null;
                        }
                        System.out.println("MediaInfo:::::" + videoList.size());
                        // Names are compared with String.compareTo, which is case-sensitive and
                        // goes by character code. For "a.mp4" and "b.mp4", the reverse order shows
                        // b first and the normal order shows a first.
                        if (ETVersion.reverseMediaOrder()) {
                            Collections.sort(videoList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return rhs.getName().compareTo(lhs.getName());
                                }
                            });
                        } else {
                            Collections.sort(videoList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                        }
                        // The list is sorted on the worker thread, but the shown list and the
                        // adapter must be updated on the main thread.
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                mImgPathList.clear();
                                mImgPathList.addAll(videoList);
                                adapter = new ImageAdapter(mImgPathList);
                                gridView.setAdapter(adapter);
                            }
                        });
                    }
                    // Generate thumbnails in the background, then refresh the grid
                    for (Map.Entry<String, String> entry : thumnailList.entrySet()) {
                        // Extraction stops early once the activity is finishing or destroyed, and
                        // any later thumbnails are left unextracted.
                        if (isFinishing() || isDestroyed()) {
                            break;
                        }
                        String src = entry.getKey();
                        String dest = entry.getValue();
                        MediaQueryTask.extractThumnail(src, dest);
                        // Picasso may have cached a failed or older load for this path;
                        // invalidating it makes the next bind read the newly written file.
                        Picasso.get().invalidate(dest);
                    }
                    try {
                        // After a one-second pause the grid is refreshed on the main thread, so
                        // every row rebinds and reloads its thumbnail.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ETGlobal.runOnMainThreadSure(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } else {
            // Without zone storage, a MediaQueryTask scans the user video folder and writes
            // thumbnails into the thumbnail folder. Only this route sets the grid to five columns.
            mediaQueryTask = new MediaQueryTask();
            mediaQueryTask.searchPath = ETGlobal.userVideoPath();
            mediaQueryTask.thumbnailPath = ETGlobal.userVideoThumbnailPath();
            Log.i("MediaInfo", "path " + mediaQueryTask.searchPath);
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.show("Data loading...");
            gridView.setNumColumns(5);
            mediaQueryTask.setQueryListener(new MediaQueryTask.QueryListener() {
                @Override
                public void onResult(List<MediaInfo> value, boolean complete) {
                    if (value != null) {
                        if (complete) {
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                                mLoadingDialog = null;
                            }
                        }
                        mImgPathList.clear();
                        System.out.println("MediaInfo:::::" + value.size());
                        mImgPathList.addAll(value);
                        if (ETVersion.reverseMediaOrder()) {
                            Collections.sort(mImgPathList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return rhs.getName().compareTo(lhs.getName());
                                }
                            });
                        } else {
                            Collections.sort(mImgPathList, new Comparator<MediaInfo>() {
                                @Override
                                public int compare(MediaInfo lhs, MediaInfo rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                        }
                        // Binding a new adapter also resets mseletList through the adapter
                        // constructor.
                        adapter = new ImageAdapter(mImgPathList);
                        gridView.setAdapter(adapter);
                    }
                }
            });
            // The activity is passed as the task's argument. The thread pool executor lets the
            // task run alongside other AsyncTasks instead of queuing behind them.
            mediaQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaQueryTask != null) {
            // A task stopped before finishing has delivered at most a partial list, so isinit is
            // cleared and onResume will run init and the load again.
            if (mediaQueryTask.getStatus() != AsyncTask.Status.FINISHED) {
                isinit = false;
            }
            mediaQueryTask.cancel(true);
        }
        // The dialog is dropped here so it is not left attached to a window that is no longer
        // visible.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

    }

    @Override
    public void findView() {
        mImgSwitcher = (ImageSwitcher) this.findViewById(R.id.imgswitcher);
        gridView = (GridView) this.findViewById(R.id.gridView);
        mLayBottom = (LinearLayout) this.findViewById(R.id.lay_bottom);
        mLayTop = (RelativeLayout) this.findViewById(R.id.lay_top_banner);
        mTitle = (TextView) this.findViewById(R.id.tx_title);
        select = (TextView) this.findViewById(R.id.right);
        mTitle.setText(R.string.video);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling calls setSelect, which also empties the current selection, and the
                // label swaps between cancel and select to match.
                select.setSelected(!select.isSelected());
                if (adapter != null) {
                    adapter.setSelect(select.isSelected());
                }
                if (select.isSelected()) {
                    select.setText(getString(R.string.cancel));
                } else {
                    select.setText(getString(R.string.select));
                }
            }
        });

        mClear = (TextView) findViewById(R.id.btn_clear);
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // search treats a null keyword the same as an empty one: the title returns to the
                // video label and the full list is shown.
                mSearchKeyword = null;
                search();
            }
        });

        // The album button shares clickListenerBottom, and its CLICK_BACK tag makes it close the
        // activity.
        findViewById(R.id.btn_album).setTag(CLICK_BACK);
        findViewById(R.id.btn_album).setOnClickListener(clickListenerBottom);

        initBottomView();
    }

    @Override
    public void setListener() {
    }

    /**
     * Guards onResume so that init and the load run once per completed load; onStop clears it when
     * a query was cut short.
     */
    boolean isinit = false;

    @Override
    public void init() {
        mImgPathList = new ArrayList<MediaInfo>();
        mSdcardPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "media/";
        adapter = new ImageAdapter(mImgPathList);
        gridView.setAdapter(adapter);
    }

    private View.OnClickListener clickListenerBottom = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every view using this listener must carry an integer tag. The tag is turned into
            // text and parsed back to pick the action, and unknown values do nothing.
            int getId = Integer.parseInt(v.getTag().toString());
            switch (getId) {
                case CLICK_DELETE:
                    deletePhoto();
                    break;
                case CLICK_EXPORT:
                    exportPhoto();
                    break;
                case CLICK_SEARCH:
                    showSearchDialog();
                    break;
                case CLICK_BACK:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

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
     * Builds the bottom bar with export, delete and search buttons in that order. Each button is
     * 20 dp square, and all three share one LayoutParams object and one click listener.
     */
    private void initBottomView() {
        // Alpha 200 out of 255 leaves the top banner background slightly see-through.
        this.findViewById(R.id.lay_top_banner).getBackground().setAlpha(200);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ETTool.dip2px(getApplicationContext(), 20),
                ETTool.dip2px(getApplicationContext(), 20));
        // The cast applies before the division, so the division by 4 is integer division. With W =
        // 1920 and D = 3, 1920 − 720 − 20 = 1180, and 1180 / 4 gives a margin of 295 pixels.
        params.rightMargin = (int) ((ETGlobal.W) - (ETGlobal.D * 60f * 4f) - 20f) / 4;

        Button btnExport = new Button(this);
        btnExport.setBackgroundResource(R.drawable.ic_export);
        btnExport.setTag(CLICK_EXPORT);
        btnExport.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnExport, params);

        Button btnDel = new Button(this);
        btnDel.setBackgroundResource(R.drawable.ic_delete);
        btnDel.setTag(CLICK_DELETE);
        btnDel.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnDel, params);

        Button btnSearch = new Button(this);
        btnSearch.setBackgroundResource(R.drawable.ic_search);
        btnSearch.setTag(CLICK_SEARCH);
        btnSearch.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(btnSearch, params);
    }

    /**
     * Opens the player for one file, passing its path as playUrl along with its display name; when
     * ETVersion.isAO() is true, nothing happens. SINGLE_TOP reuses a player already on top of the
     * task instead of stacking another.
     */
    private void goPlayer(String playUrl, String name) {
        if (!ETVersion.isAO()) {
            Intent intent_video = new Intent(ShowVideoActivity.this, PlayerActivity.class);
            intent_video.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent_video.putExtra("playUrl", playUrl);
            intent_video.putExtra("name", name);
            startActivity(intent_video);
        }

    }

    @Override
    public View makeView() {
        PhotoView imgView = new PhotoView(this);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imgView;
    }

    /**
     * Caches a grid row's child views in the row's tag, so recycled rows skip the lookups.
     */
    class ViewHolder {
        RelativeLayout item;
        ImageView imageview;
        public ImageView select;
        TextView info;
    }

    /**
     * Grid adapter over mImgPathList. getCount and getView both go through dataList, so while a
     * search is active, positions always index the filtered list. isselect switches rows between
     * play-on-tap and select-on-tap.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private int mGalleryBackground;
        private ArrayList<MediaInfo> mArrayList;
        private ArrayList<MediaInfo> mFilterList;
        boolean isselect = false;

        /**
         * Without a keyword, it drops any cached filter and returns the full list. With a keyword,
         * the filter is built only on the first call and reused until clearSearch. Matching is
         * case-insensitive on the file name: keyword "Cam" keeps "front_cam.mp4" and drops
         * "door.mp4". The filtered list holds the same MediaInfo objects as the full list.
         */
        public List<MediaInfo> dataList() {
            if (mSearchKeyword == null || mSearchKeyword.isEmpty()) {
                clearSearch();
                return mArrayList;
            } else {
                if (mFilterList == null) {
                    mFilterList = new ArrayList<>();
                    for (MediaInfo info : mArrayList) {
                        String m = info.getName();
                        Log.i(LOG_TAG, String.format("keyword:%s,full:%s,name:%s", mSearchKeyword, info.getPath(), m));
                        if (m.toLowerCase().contains(mSearchKeyword.toLowerCase())) {
                            mFilterList.add(info);
                            Log.i(LOG_TAG, "contanss " + m);
                        }
                    }
                }
                return mFilterList;
            }
        }

        /**
         * mArrayList is bound to the activity's mImgPathList field, and mseletList is replaced
         * with a new empty list, so any earlier selection is dropped.
         */
        public ImageAdapter(ArrayList<MediaInfo> mArrayList) {
            this.mContext = ShowVideoActivity.this;
            this.mArrayList = ShowVideoActivity.this.mImgPathList;
            mseletList = new ArrayList<>();

        }

        /**
         * Switching mode in either direction starts from an empty selection and redraws every row.
         */
        public void setSelect(boolean isSel) {
            isselect = isSel;
            mseletList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList().size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHolder = null;
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.video_item, null);
                viewHolder = new ViewHolder();
                viewHolder.item = (RelativeLayout) view.findViewById(R.id.item);
                viewHolder.imageview = (ImageView) view.findViewById(R.id.thumbnail);
                viewHolder.select = (ImageView) view.findViewById(R.id.select);
                viewHolder.info = view.findViewById(R.id.info);
                view.setTag(viewHolder);

                // Row height is an integer seventh of ETGlobal.W; for W = 1920 that is 274 pixels.
                RelativeLayout.LayoutParams itemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ETGlobal.W / 7);
                viewHolder.item.setLayoutParams(itemp);
                viewHolder.imageview.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                viewHolder.imageview.setLayoutParams(p);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }
            MediaInfo it = dataList().get(position);
            viewHolder.info.setText(it.getName() + "\n" + FileManager.sizeAddUnit(it.getSize()));
            // Tapping the text opens a rename dialog for this item.
            viewHolder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog mConfirmDialog = new ConfirmDialog(ShowVideoActivity.this);
                    mConfirmDialog.toggleInput(true);
                    // The prompt shows the name up to its first dot, so "clip.part1.mp4" appears
                    // as "clip".
                    mConfirmDialog.config(
                            getString(R.string.rename),
                            String.format(getString(R.string.rename_tip), it.getName().substring(0, it.getName().indexOf("."))),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String name = mConfirmDialog.getInput();
                                    // Empty input is refused with a toast, and the dialog stays
                                    // open.
                                    if (TextUtils.isEmpty(name)) {
                                        ToastCompat.makeText(ShowVideoActivity.this,
                                                getString(R.string.name_empty),
                                                ToastCompat.LENGTH_LONG).show();
                                        return;
                                    }
                                    MediaInfo info = dataList().get(position);
                                    // The same first-dot rule is used for the comparison, so
                                    // entering the current base name is refused as unchanged.
                                    if (info.getName().substring(0, info.getName().indexOf(".")).equals(name)) {
                                        ToastCompat.makeText(ShowVideoActivity.this,
                                                getString(R.string.name_same),
                                                ToastCompat.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The extension from the current path is kept and the file
                                    // stays in its folder. If the helpers give folder /v and
                                    // extension mp4, renaming to "trip" targets /v/trip.mp4.
                                    String ext = "." + ETGlobal.getFileExtFromFileName(info.getPath());
                                    String newPath = ETGlobal.getFolderFromFullPath(info.getPath()) + File.separator + name + ext;
                                    File newFile = new File(newPath);
                                    // An existing file at the target is never overwritten; the
                                    // user is told and can enter another name.
                                    if (newFile.exists()) {
                                        ToastCompat.makeText(ShowVideoActivity.this,
                                                getString(R.string.name_exists),
                                                ToastCompat.LENGTH_LONG).show();
                                        return;
                                    }
                                    File oldFile = new File(info.getPath());
                                    boolean renameResult = oldFile.renameTo(newFile);
                                    Log.i("VideoActivity", info.getPath() + " rename to " + newPath + " " + renameResult);
                                    // When the rename fails, the dialog stays open with no
                                    // message, and the item keeps its old name and path.
                                    if (!renameResult) {
                                        return;
                                    }
                                    // The item is updated in place, so both the full list and any
                                    // filtered list show the new name. Its thumbnail path is left
                                    // as it was.
                                    info.setName(name + ext);
                                    info.setPath(newPath);
                                    ToastCompat.makeText(ShowVideoActivity.this, getString(R.string.modify_success), ToastCompat.LENGTH_LONG).show();
                                    notifyDataSetChanged();
                                    mConfirmDialog.dismiss();

                                }
                            });
                    mConfirmDialog.show();
                }
            });
            // The thumbnail is loaded from the file with Picasso, which falls back to the default
            // image when the file cannot be read. Items with no thumbnail path get the default
            // image directly.
            if (it.getThumbnailPath() != null) {
                Log.i("ShowVideo", it.getThumbnailPath() + " is exists: " + new File(it.getThumbnailPath()).exists());
                Picasso.get().load("file://" + it.getThumbnailPath()).error(R.drawable.image_default_bg).into(viewHolder.imageview);
            } else {
                viewHolder.imageview.setImageResource(R.drawable.image_default_bg);
            }
            // The mark appears only in select mode, and it is shown as selected when the item is
            // in mseletList.
            if (isselect) {
                viewHolder.select.setVisibility(View.VISIBLE);
                viewHolder.select.setSelected(mseletList.contains(it));
            } else {
                viewHolder.select.setVisibility(View.GONE);
            }
            // A long press turns on select mode and adds the item if it is not already selected.
            // Returning true consumes the press, so the tap handler does not also fire.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MediaInfo id = dataList().get(position);
                    if (!mseletList.contains(id)) {
                        isselect = true;
                        mseletList.add(id);
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaInfo id = dataList().get(position);
                    // In select mode, a tap toggles the item in mseletList; otherwise it opens the
                    // player.
                    if (isselect) {
                        if (mseletList.contains(id)) {
                            mseletList.remove(id);
                        } else {
                            mseletList.add(id);
                        }
                        notifyDataSetChanged();
                    } else {
                        goPlayer(id.getPath(), id.getName());
                    }
                }
            });
            return view;
        }

        /**
         * Empties and drops the cached filter, so the next dataList call rebuilds it from the
         * current list and keyword.
         */
        protected void clearSearch() {
            if (mFilterList != null) {
                mFilterList.clear();
            }
            mFilterList = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImgPathList.clear();
        imgCache.clear();
        imgCache = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mWillDel = mImgPathList.get(position);
        getMorePopup(ETWindow.GetWindowWidth(this), ETWindow.GetWindowHeight(this));
        popupWindow.showAtLocation(view, Gravity.CENTER | Gravity.CENTER_VERTICAL, 0, 0);
        return false;
    }

    private void getMorePopup(int width, int height) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Does nothing without a selection. After confirmation, a worker thread copies each selected
     * file that still exists into the DCIM media folder under a new name and asks the media
     * scanner to index it. It reports through mHandler: 0 before copying, 2 if at least one copy
     * call returned, and 1 at the end, even when an exception cut the loop short.
     */
    private void exportPhoto() {
        if (null != mseletList && mseletList.size() > 0) {
            new AlertDialog.Builder(ShowVideoActivity.this).setMessage(getResources().getString(R.string.show_photo_export))
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            System.out.println("LoadingDialog");
                            ThreadManager.getFile().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        boolean isSuccess = false;
                                        mHandler.obtainMessage(0).sendToTarget();
                                        for (MediaInfo info : mseletList) {
                                            // 导出逻辑
                                            String videoName = System.currentTimeMillis() + ".mp4";
                                            String videoFullname = info.getPath();
                                            File sourceFile = new File(videoFullname);
                                            boolean mExist = sourceFile.exists();
                                            if (mExist) {
                                                File dir = new File(mSdcardPath);
                                                if (!dir.exists()) {
                                                    dir.mkdirs();
                                                }
                                                // Missing source files are skipped without a
                                                // message, and isSuccess is set once a copy call
                                                // returns.
                                                ETGlobal.copyFile(videoFullname, mSdcardPath + videoName);
                                                isSuccess = true;
                                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                        Uri.parse("file://" + mSdcardPath + videoName));
                                                sendBroadcast(intent);
                                            }
                                        }
                                        if (isSuccess) {
                                            // After the loop, the whole export folder is scanned
                                            // as well, and then the success message is posted.
                                            MediaScannerConnection.scanFile(ShowVideoActivity.this, new String[]{mSdcardPath}, null, null);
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
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    }).show();
        }
    }

    LoadingDialog mLoadingDialog;

    /**
     * Created with the no-argument Handler constructor while the activity is being constructed, so
     * messages from the export thread are handled on the main thread. Message 0 shows the
     * exporting dialog, 1 dismisses it, and 2 shows a success toast, clears the selection and
     * redraws the grid.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mLoadingDialog = new LoadingDialog(ShowVideoActivity.this);
                    mLoadingDialog.show("Data exporting...");
                    break;
                case 1:
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    break;
                case 2:
                    ToastCompat.makeText(ShowVideoActivity.this, getString(R.string.show_photo_export_success), ToastCompat.LENGTH_SHORT).show();
                    mseletList.clear();
                    adapter.notifyDataSetChanged();
                    break;


                default:
                    break;
            }
        }
    };

    private String getFilePathByContentResolver(Context context, String uri) {
        if (null == uri) {
            return null;
        }
        String filePath = null;
        Cursor c = context.getContentResolver().query(
                Uri.parse(uri), null, null, null, null);
        if (null == c) {
            throw new IllegalArgumentException(
                    "Query on " + uri + " returns null result.");
        }
        try {
            if ((c.getCount() == 1) && c.moveToFirst()) {
                filePath = c.getString(
                        c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }

    /**
     * Does nothing without a selection. After confirmation, each selected file that still exists
     * is passed to AlbumContentUtil.deleteMovie. A returned Uri marks an item that needs the
     * user's consent, and these are collected for one system request. A null result means the
     * file, its thumbnail and its grid entry are removed at once.
     */
    private void deletePhoto() {
        final ArrayList<MediaInfo> arrayList = mseletList;
        if (null != arrayList && arrayList.size() > 0) {

            new AlertDialog.Builder(ShowVideoActivity.this).setMessage(getResources().getString(R.string.show_photo_delete))
                    .setCancelable(true)
                    .setPositiveButton(R.string.show_photo_delete_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();

                            // Pending items from an earlier attempt are forgotten, so only this
                            // round's items are acted on when consent returns.
                            shouldDeleteList.clear();
                            if (mseletList == null || mseletList.size() <= 0) {
                                return;
                            }
                            ArrayList<Uri> imageUris = new ArrayList<>();
                            boolean isDeleted = false;
                            for (MediaInfo info : mseletList) {
                                try {
                                    mWillDel = info;
                                    String videoFullname = info.getPath();
                                    File sourceFile = new File(videoFullname);
                                    Log.i("TestDel", "will del " + videoFullname);
                                    boolean isExist = sourceFile.exists();
                                    if (isExist) {
                                        Uri imgUri = AlbumContentUtil.deleteMovie(videoFullname, ShowVideoActivity.this);
                                        // The item stays in the grid for now; onActivityResult
                                        // removes it once consent is given.
                                        if (imgUri != null) {
                                            imageUris.add(imgUri);
                                            shouldDeleteList.add(mWillDel);
                                        } else {
                                            Log.i("TestDel", "del " + videoFullname + " res:" + sourceFile.delete());
                                            isDeleted = true;
                                            ETGlobal.deleteThumbnail(videoFullname);
                                            // Items removed here leave the backing list, but the
                                            // selection and the cached filter still hold them
                                            // until they are cleared below.
                                            mImgPathList.remove(mWillDel);
                                            isDeleted = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Media store entries need the user's consent before they can be deleted
                            if (imageUris.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // Portrait is forced while the consent screen is shown. Landscape
                                // is set again in onActivityResult when the consent screen returns.
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                // One request covers every collected Uri, so the user confirms
                                // them all together; the answer arrives in onActivityResult under
                                // REQUEST_PERM_DELETE.
                                PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), imageUris);
                                try {
                                    startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PERM_DELETE, null, 0, 0, 0);
                                } catch (IntentSender.SendIntentException e) {
                                }
                            }
                            // The toast and refresh run only when at least one file was removed
                            // directly; rounds that only need consent leave the selection for
                            // onActivityResult to clear.
                            if (isDeleted) {
                                ToastCompat.makeText(ShowVideoActivity.this, getString(R.string.show_photo_delete_success), ToastCompat.LENGTH_SHORT).show();
                                if (imgCache.containsKey(mWillDel)) {
                                    Bitmap tmpBitmap = imgCache.get(mWillDel);
                                    tmpBitmap.recycle();
                                    imgCache.remove(mWillDel);
                                }

                                mseletList.clear();
                                // The cached filter may still hold removed items, so it is dropped
                                // before redrawing.
                                adapter.clearSearch();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * An empty or null keyword means no search; search and dataList treat both the same way.
     */
    private String mSearchKeyword = "";

    /**
     * Asks for a keyword in a dialog prefilled with the current one, with the cursor at its end.
     * The dialog cannot be dismissed by back or outside taps. OK applies the text, and an empty
     * entry clears the search.
     */
    private void showSearchDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_one_input, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        userInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if (mSearchKeyword != null && !mSearchKeyword.isEmpty()) {
            userInput.setText(mSearchKeyword);
            userInput.setSelection(mSearchKeyword.length());
        }
        TextView textHint = promptsView.findViewById(R.id.textViewInDialog);
        textHint.setText(R.string.search);

        alertDialogBuilder.setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mSearchKeyword = userInput.getText().toString();
                        search();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Once the dialog is visible, the field takes focus and the keyboard is forced open; the
        // activity window's soft input mode is set to always visible.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                userInput.setFocusable(true);
                userInput.setFocusableInTouchMode(true);
                userInput.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, 0);
            }
        });
        alertDialog.show();
    }

    /**
     * Updates the title to show the active keyword and shows the clear button only while a search
     * is active. It then drops the cached filter so the grid rebuilds with the new keyword. With
     * keyword "cam", the title reads the searching-for text followed by "cam".
     */
    private void search() {
        if (mSearchKeyword == null || mSearchKeyword.isEmpty()) {
            mTitle.setText(R.string.video);
            mClear.setVisibility(View.GONE);
        } else {
            mTitle.setText(getText(R.string.str_searching_for) + mSearchKeyword);
            mClear.setVisibility(View.VISIBLE);
        }
        adapter.clearSearch();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Consent was given, so the pending items are gone from the media store. Their files,
        // thumbnails and grid entries are removed, and the selection is cleared.
        if (requestCode == REQUEST_PERM_DELETE) {
            if (resultCode == RESULT_OK) {
                for (MediaInfo del : shouldDeleteList) {
                    new File(del.getPath()).delete();
                    ETGlobal.deleteThumbnail(del.getThumbnailPath());
                    mImgPathList.remove(del);
                }
                mseletList.clear();
                shouldDeleteList.clear();
                adapter.clearSearch();
                adapter.notifyDataSetChanged();
            }
            // Landscape is restored for any result on this request, including a declined one. When
            // consent is declined, the pending files stay and the selection is kept.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
