/*
 * Shows the shared homework list as a five-column grid of thumbnails and lets the user select,
 * rename, delete, search, open and upload entries. HomeworkList.getShareInstance holds the data.
 * ImageAdapter wraps that list and, when mSearchKeyword is set, a cached filtered copy. mseletList
 * holds selected positions within whatever list the adapter currently returns. imgCache holds
 * thumbnails keyed by each entry's actual file path. Files shared from other apps arrive through
 * receiveActionSend, are copied into the list and are offered for upload. Uploads go through the
 * static uploadFile, which starts a WifiClientTask that reports to the UploadTaskHandler field.
 */
package com.talranex.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.calravex.hplayer.util.FileManager;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.image.ETImage;
import com.talranex.common.image.PhotoView;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.AndroidFileUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETWindow;
import com.talranex.common.tools.FileTransfer;
import com.talranex.common.tools.UploadTaskHandler;
import com.talranex.common.tools.WifiClientTask;
import com.talranex.common.tools.WpsUtil;
import com.talranex.model.HomeworkList;
import com.talranex.view.dialog.ConfirmDialog;
import com.talranex.view.dialog.CustomTwoBtnDialog;
import com.rendaren.ipc.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements WpsUtil.WpsInterface through doRequest and doFinish, and
 * UploadTaskHandler.UploadTaskHandlerActivity through getUploadButton and shouldPostNotification.
 * The gallery, item-selected and item-long-click interfaces are also implemented here, but this
 * class never registers itself as their listener.
 */
public class ShowHomeworkActivity extends BaseActivity implements
        ViewSwitcher.ViewFactory, AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener, WpsUtil.WpsInterface, UploadTaskHandler.UploadTaskHandlerActivity {
    private static final String LOG_TAG = "ShowHomeworkActivity";
    private HomeworkList mHomeworkList;
    /**
     * Holds positions into ImageAdapter.dataList(), not indices into the global HomeworkList. Each
     * new ImageAdapter replaces this list, so every init() from onResume drops the current
     * selection.
     */
    private ArrayList<Integer> mseletList;
    private ImageSwitcher mImgSwitcher;
    private Gallery mGallery;
    protected GridView gridView;
    private ImageAdapter adapter;
    /**
     * Keyed by HomeworkData.getActualFileFullPath(). Any entry whose file is renamed, deleted or
     * re-edited must be removed here, or the grid keeps showing the old bitmap.
     */
    private HashMap<String, Bitmap> imgCache = new HashMap<>();
    private PopupWindow popupWindow = null;
    private HomeworkList.HomeworkData mWillDel = null;
    WpsUtil wpsUtil;
    /**
     * Built with this activity so it can reach getUploadButton and shouldPostNotification. It is
     * passed to every WifiClientTask started from this screen.
     */
    UploadTaskHandler handler = new UploadTaskHandler(this);
    /**
     * Returned unchanged by shouldPostNotification() to the UploadTaskHandler. Nothing in this
     * class changes it.
     */
    public boolean shouldPostNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHomeworkList = HomeworkList.getShareInstance(this);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be inflated before findView(), which looks up every view by id.
        setContentView(R.layout.activity_show_homework);
        findView();
        setListener();
        // Handles the intent that launched the activity. The adapter does not exist yet at this
        // point, because init() only runs in onResume.
        receiveActionSend(getIntent());
        // Paired with the unregister in onDestroy. While registered, onEventMainThread receives
        // posted Message events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Files shared while this activity is already running arrive here instead of through
        // onCreate.
        receiveActionSend(intent);
    }

    protected void setFullWindow() {
        ETWindow.FullWindow(this, 6);
    }

    public void receiveActionSend(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        // Intents without a MIME type are ignored entirely, even when they carry a VIEW or SEND
        // action.
        if (type != null) {
            // a file shared or opened from another app is copied into the homework list
            if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)){
                // ACTION_VIEW carries the file as the intent data. ACTION_SEND usually carries it
                // in EXTRA_STREAM, so that extra is the fallback.
                Uri data = intent.getData();
                if (data == null) {
                    data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                String fileFullPath = WpsUtil.getFileFromUri(this, data);
                // The share is dropped silently when the Uri cannot be resolved to a local path.
                if (TextUtils.isEmpty(fileFullPath)) return;
                // Files inside this app's own data directory are refused, so another app cannot
                // make this screen copy private files into the homework list.
                if (isAppPrivateFile(fileFullPath)) return;
                String fileName = ETGlobal.getFileNameFromFullPath(fileFullPath);
                // The entry is looked up by plain file name. The file is then copied to that
                // entry's own path, so the list works on a copy and never on the sender's file.
                HomeworkList.HomeworkData homework = mHomeworkList.addOrFindHome(fileName);
                ETGlobal.copyFile(fileFullPath, homework.getActualFileFullPath());
                showUploadDialog(homework);
                // Delayed by 100 ms and null-checked because, on the onCreate path, the adapter is
                // only created later in onResume.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter!=null) adapter.notifyDataSetChanged();
                    }
                },100);
                Log.i("WpsCloseListener", "filePath:" + fileFullPath);
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix checks. The cache
     * directory is allowed even though it lies inside the data directory. Example:
     * "<data>/cache/a.pdf" passes the first check and returns false (accepted), while
     * "<data>/files/a.db" returns true (refused).
     */
    private boolean isAppPrivateFile(String fileFullPath) {
        try {
            String path = new File(fileFullPath).getCanonicalPath();
            String cacheDir = getCacheDir().getCanonicalPath();
            // The separator is appended so that a sibling such as "<cache>-old/x" is not taken for
            // a file inside the cache directory.
            if (path.startsWith(cacheDir + File.separator)) return false;
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Matches the data directory itself or anything below it. The trailing separator again
            // keeps a sibling such as "<data>X" from matching.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // When a path cannot be resolved, it is treated as private so the share is ignored.
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onresume " + this);
        // Rebuilds the adapter on every resume so the grid reflects entries added or changed by
        // HomeworkActivity. This also clears the selection.
        init();
        // selectedHomeworkData is set when a non-standard file was opened in another app. On
        // return, the user is offered to upload it, except when ETGlobal.isZoneStorage() is true.
        if(selectedHomeworkData != null && !ETGlobal.isZoneStorage()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    HomeworkList.HomeworkData homework = selectedHomeworkData;
                    showUploadDialog(homework);
                    // Cleared after the dialog is shown so the offer appears only once per
                    // external open.
                    selectedHomeworkData = null;
                }
            },100);
        }
    }

    private void showUploadDialog(final HomeworkList.HomeworkData homework) {
        // The upload starts only from the dialog's OK callback. Dismissing the dialog leaves the
        // file in the list without uploading it.
        CustomTwoBtnDialog.makeText(this, String.format(getString(R.string.str_upload_file_now),
                homework.getActualFileName()),
                getString(R.string.str_yes),
                new CustomTwoBtnDialog.OnOk() {
                    @Override
                    public void onOk() {
                        uploadHomework(homework);
                    }
                });
    }

    @Override
    public void findView() {
        mImgSwitcher = (ImageSwitcher) findViewById(R.id.imgswitcher);
        mGallery = (Gallery) findViewById(R.id.imgallery);
        gridView = (GridView) findViewById(R.id.gridView);
        // The column count here is fixed in code and works together with the item height of a
        // fifth of ETGlobal.H set in getView.
        gridView.setNumColumns(5);
        mLayBottom = (LinearLayout) findViewById(R.id.lay_bottom);
        mLayTop = (RelativeLayout) findViewById(R.id.lay_top_banner);
        mTitle = (TextView) findViewById(R.id.tx_title);
        select = (TextView) findViewById(gdut.bsx.share2.R.id.right);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles selection mode. setSelect also empties mseletList, so leaving and
                // re-entering the mode starts with nothing selected.
                select.setSelected(!select.isSelected());
                if(adapter!=null)adapter.setSelect(select.isSelected());
                if(select.isSelected()){
                    select.setText(getString(R.string.cancel));
                }else{
                    select.setText(getString(R.string.select));
                }
            }
        });
        findViewById(R.id.add_homework).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened without a "homework.index" extra, unlike touchOnPhoto, so
                // HomeworkActivity gets no existing entry.
                Intent intent = new Intent(ShowHomeworkActivity.this, HomeworkActivity.class);
                startActivity(intent);
            }
        });
        mClear = (TextView) findViewById(R.id.btn_clear);
        mClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null keyword is handled the same as an empty one: dataList() drops the filter
                // and search() restores the plain title.
                mSearchKeyword = null;
                search();
            }
        });
        // The tag is what clickListenerBottom switches on. CLICK_ALBUM there simply finishes this
        // activity.
        findViewById(R.id.btn_album).setTag(CLICK_ALBUM);
        findViewById(R.id.btn_album).setOnClickListener(clickListenerBottom);
        initBottomView();
    }

    @Override
    public void init() {
        // A new adapter is built around the shared list on each call. Its constructor also
        // replaces mseletList.
        adapter =
                new ImageAdapter(HomeworkList.getShareInstance(this).data());
        gridView.setAdapter(adapter);
    }

    @Override
    public void setListener() {
    }

    private void adjustBannerVisible() {
        // Both bars are shown or hidden together, and the bottom bar's visibility decides which
        // way they flip.
        if (mLayBottom.getVisibility() == View.GONE) {
            mLayBottom.setVisibility(View.VISIBLE);
            mLayTop.setVisibility(View.VISIBLE);
        } else {
            mLayBottom.setVisibility(View.GONE);
            mLayTop.setVisibility(View.GONE);
        }
    }

    //相册浏览
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        boolean isselect = false;
        private int mGalleryBackground;
        private List<HomeworkList.HomeworkData> mArrayList;

        /**
         * mArrayList is the list passed in, here HomeworkList's data(). The constructor replaces
         * the activity's selection list, so selections never carry over between adapters.
         */
        public ImageAdapter(List<HomeworkList.HomeworkData> list) {
            mContext = ShowHomeworkActivity.this;
            mArrayList = list;
            mseletList = new ArrayList<Integer>();
        }
        /**
         * Lazily built filtered copy of mArrayList. It stays cached until clearSearch(), so any
         * change to the keyword or the list must call clearSearch() before the next dataList().
         */
        private ArrayList<HomeworkList.HomeworkData> mFilterList;

        @Override
        public int getCount() {
            // Counts the filtered list while a search is active, so all positions handed to
            // getView and the click handlers refer to that list.
            return dataList().size();
        }

        public List<HomeworkList.HomeworkData> dataList() {
            // Without a keyword, the cached filter is discarded on every call and the full list is
            // returned.
            if (mSearchKeyword == null || mSearchKeyword.isEmpty()) {
                clearSearch();
                return mArrayList;
            }
            // The filter is built once per keyword. Later calls return the same list object until
            // clearSearch() runs.
            if(mFilterList == null) {
                mFilterList = new ArrayList<>();
                for (HomeworkList.HomeworkData data : mArrayList) {
                    String fileFullName = data.getActualFileName();
                    int dot = fileFullName.lastIndexOf(".");
                    // Only the text after the last dot is stripped. Example: "Essay.final.docx"
                    // becomes "Essay.final", so keyword "FINAL" matches it but "docx" does not.
                    String fileNoExt = dot >= 0 ? fileFullName.substring(0, dot) : fileFullName;
                    Log.i(LOG_TAG, (String.format("keyword:%s,full:%s,ext:%s,name:%s",
                            mSearchKeyword, data, data.getActualFileName(), fileNoExt)));
                    // Both sides are lower-cased, so the match is a case-insensitive substring
                    // test.
                    if (fileNoExt.toLowerCase().contains(mSearchKeyword.toLowerCase())) {
                        mFilterList.add(data);
                        Log.i(LOG_TAG, "contanss " + fileNoExt);
                    }
                }

            }
            return mFilterList;
        }

        /**
         * Entering or leaving selection mode always starts from an empty selection, then redraws
         * so the check marks appear or vanish.
         */
        public void setSelect(boolean se){
            isselect = se;
            mseletList.clear();
            notifyDataSetChanged();
        }
        /**
         * Callers follow this with notifyDataSetChanged, so the next dataList() rebuilds the
         * filter from the current list and keyword.
         */
        protected void clearSearch() {
            if(mFilterList != null)
                mFilterList.clear();
            mFilterList = null;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the HomeworkData. Callers go through
            // dataList().get(position) instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int paramInt, View paramView, ViewGroup paramViewGroup) {
            ViewHolder holder;
            // Standard holder pattern: views are looked up and sized only when a cell is first
            // inflated. Recycled cells reuse the holder stored in the tag.
            if (paramView == null) {
                paramView = LayoutInflater.from(mContext).inflate(R.layout.album_item, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) paramView.findViewById(R.id.item);
                holder.imageview = (ImageView) paramView.findViewById(R.id.thumbnail);
                holder.info = (TextView) paramView.findViewById(androidx.media.R.id.info);
                holder.select = (ImageView) paramView.findViewById(R.id.select);
                paramView.setTag(holder);
                // Each cell is a fifth of ETGlobal.H tall. The thumbnail fills the cell and is
                // scaled down inside it.
                holder.item.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, ETGlobal.H / 5
                ));
                holder.imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageview.setLayoutParams(
                        new RelativeLayout.LayoutParams
                                (RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            else {
                holder = (ViewHolder) paramView.getTag();
            }
            // paramInt indexes the possibly filtered list, matching getCount().
            final HomeworkList.HomeworkData homework = dataList().get(paramInt);
            final String url = homework.getActualFileFullPath();
            final File file = new File(url);

            if(file!=null&&file.exists()) {
                holder.info.setText(file.getName() +"\n" +FileManager.sizeAddUnit(file.length())) ;
            } else {
                holder.info.setText("");
            }
            holder.info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The rename dialog strips everything from the first dot, unlike the search,
                    // which strips only after the last one. Example: "a.b.pdf" is offered as "a",
                    // and the extension is re-added from the path later.
                    String name = file.getName();
                    int index = name.indexOf(".");
                    if(index>0){
                        name = name.subSequence(0, index).toString() ;
                    }
                    final ConfirmDialog mConfirmDialog = new ConfirmDialog(ShowHomeworkActivity.this);
                    mConfirmDialog.toggleInput(true);
                    final String finalFileName = name;
                    mConfirmDialog.config(getString(R.string.rename),String.format(getString(R.string.rename_tip),name), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = mConfirmDialog.getInput();
                            // An empty new name is rejected with a toast, and the dialog stays
                            // open.
                            if(TextUtils.isEmpty(newName)){
                                ToastCompat.makeText(ShowHomeworkActivity.this, getString(R.string.name_empty), Toast.LENGTH_LONG).show();
                                return;
                            }
                            new File(url);
                            // The new name is compared with the shortened base name computed when
                            // the dialog was opened, not with the full file name.
                            if(finalFileName.equals(newName)){
                                ToastCompat.makeText(ShowHomeworkActivity.this, getString(R.string.name_same), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The extension comes from the current path. Example: renaming
                            // "essay.docx" to "draft" gives "draft.docx".
                            String fileName = newName + "." + ETGlobal.getFileExtFromFileName(url);
                            String newFullPath =
                                    HomeworkList.HomeworkData.actualFullPath(fileName);
                            // An existing file at the target path blocks the rename, so no entry's
                            // file is overwritten.
                            if (new File(newFullPath).exists()) {
                                ToastCompat.makeText(ShowHomeworkActivity.this, getString(R.string.name_exists), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The list entry is updated first, then the album record moves from
                            // the old path to the new one.
                            rename(paramInt, newFullPath, fileName);
                            AlbumContentUtil.getUtil().renamePhotoRecord(url, newFullPath);
                            ToastCompat.makeText(ShowHomeworkActivity.this, getString(R.string.modify_success), Toast.LENGTH_LONG).show();
                            // The thumbnail was cached under the old path, so it is removed here.
                            // The next bind reloads it under the new path.
                            imgCache.remove(url);
                            notifyDataSetChanged();
                            mConfirmDialog.dismiss();
                        }
                    });
                    mConfirmDialog.show();
                }
            });
            // The path doubles as the cache key, so each file is decoded at most once while it
            // stays cached.
            Bitmap bitmap = imgCache.get(url);
            if (bitmap == null){
                try {
                    String originPicURL = homework.getPreviewImageFullPath();
                    if (originPicURL != null) {
                        // When a preview image exists, it is decoded at reduced size, bounded by a
                        // fifth of ETGlobal.W and ETGlobal.H. Otherwise the entry's bundled
                        // resource is used.
                        bitmap = ETImage.readBitmap(originPicURL, ETGlobal.W / 5, ETGlobal.H / 5);
                    } else {
                        bitmap = BitmapFactory.decodeResource(getResources(),
                                homework.getPreviewImageResID());
                    }
                    // A null bitmap can be stored here. The cache lookup then returns null again,
                    // and decoding is retried on the next bind.
                    imgCache.put(url, bitmap);
                    Log.v("getView", paramInt + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(isselect){
                holder.select.setVisibility(View.VISIBLE);
                // The check mark reflects whether this filtered-list position is currently in
                // mseletList.
                holder.select.setSelected(mseletList.contains(paramInt));
            }else{
                holder.select.setVisibility(View.GONE);
            }
            holder.imageview.setImageBitmap(bitmap);
            paramView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    System.out.println("onLongClick");
                    // A long press enters selection mode and selects the item. Pressing an item
                    // that is already selected changes nothing.
                    if(!mseletList.contains(paramInt)){
                        isselect = true;
                        mseletList.add(paramInt);
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });
            paramView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(isselect) {
                        if (mseletList.contains(paramInt)) {
                            // The cast makes this call ArrayList.remove(Object), which removes the
                            // value. Without it, remove(int) would remove whatever element sits at
                            // index paramInt.
                            mseletList.remove((Integer) paramInt);
                        } else {
                            mseletList.add(paramInt);
                        }
                        notifyDataSetChanged();
                    } else {
                        touchOnPhoto(paramInt);
                    }
                }
            });
            return paramView;
        }

        private void rename(int paramInt, String newFullPath, String fileName){
            // Converts the filtered-list position to the item's index in the global list, which
            // updatePreviewFileName expects.
            mHomeworkList.updatePreviewFileName(mHomeworkList.data().indexOf(dataList().get(paramInt)), fileName);
        }

    }
    private View.OnClickListener clickListenerBottom = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is one of the CLICK_* constants set on the buttons in findView and
            // initBottomView.
            int index = (int) v.getTag();
            switch (index) {
                case CLICK_ALBUM:
                    finish();
                    break;
                case CLICK_DELETE:
                    deletePhoto();
                    break;
                case CLICK_UPLOAD:
                    uploadHomework();
                    break;
                case CLICK_SEARCH:
                    showSearchDialog();
                    break;
            }
        }
    };
    protected void touchOnPhoto(final int paramInt) {
        // The position refers to the adapter's current list. globalIndex locates the same object
        // in the shared list, which is what HomeworkActivity receives.
        HomeworkList.HomeworkData homework = adapter.dataList().get(paramInt);
        int globalIndex = HomeworkList.getShareInstance(this).data().indexOf(homework);
        // Standard entries open in HomeworkActivity. Every other type is handed to an outside app.
        if (homework.homeworkType == HomeworkList.HomeworkType.STANDARD) {
            Intent intent = new Intent(this, HomeworkActivity.class);
            intent.putExtra("homework.index", globalIndex);
            // SINGLE_TOP reuses a HomeworkActivity already on top of the stack instead of stacking
            // a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 19224);
        } else {
            File file = new File(homework.getActualFileFullPath());
            Log.i(LOG_TAG, homework.getActualFileFullPath());
            try {
                // Created on first use and kept, so doFinish can later call appBack on the same
                // instance.
                if (wpsUtil == null) wpsUtil = new WpsUtil(this, "", "", true, this);
                if (wpsUtil.checkWps()) {
                    // The position is stored on wpsUtil before openDocument is called.
                    wpsUtil.param = paramInt;
                    wpsUtil.openDocument(file);
                    // Marks the entry so that onResume offers to upload it once the user returns
                    // from editing.
                    selectedHomeworkData = homework;
                } else {
                    // no WPS installed: let the user pick an app to open the file
                    Uri uri = ETGlobal.getUriFromFilePath(this, homework.getActualFileFullPath());
                    // The chooser lists any app that handles the intent built by AndroidFileUtil
                    // for this file.
                    startActivity(Intent.createChooser(AndroidFileUtil.getExcelFileIntent(homework.getActualFileFullPath(), uri), getString(R.string.str_share)));
                    selectedHomeworkData = homework;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 19224:
                // A result without data cannot identify the entry, so it is ignored.
                if (data == null) return;
                int index = data.getIntExtra("homework.index", -1);
                // The index is range-checked against the shared list, because the list may have
                // changed while HomeworkActivity was open.
                if (index < 0 || index >= HomeworkList.getShareInstance(this).data().size()) break;
                HomeworkList.HomeworkData homeworkData = HomeworkList.getShareInstance(this).data().get(index);
                String key = homeworkData.getActualFileFullPath();
                // The edited entry's preview may have changed, so its cached thumbnail is recycled
                // and evicted. The grid then redraws it from disk.
                if (imgCache.containsKey(key)) {
                    imgCache.get(key).recycle();
                    imgCache.remove(key);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Caches one grid cell's child views. It is stored as the cell's tag in getView.
     */
    class ViewHolder {
        RelativeLayout item;
        ImageView imageview;
        public ImageView select;
        TextView info;
    }

    @Override
    public View makeView() {
        // Supplies each child view the ImageSwitcher creates: a zoomable PhotoView that fills its
        // frame and fits the whole image.
        final PhotoView zoomingImageView = new PhotoView(this);

        zoomingImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        zoomingImageView.setLayoutParams(layoutParams);
        return zoomingImageView;
    }

    /**
     * Tag values for the bottom and album buttons, dispatched in clickListenerBottom.
     */
    private final static int CLICK_CLOSE = 1;
    private final static int CLICK_DELETE = 5;
    private final static int CLICK_ALBUM = 6;
    private final static int CLICK_SEARCH = 7;
    private final static int CLICK_UPLOAD = 8;
    protected LinearLayout mLayBottom;
    private RelativeLayout mLayTop;
    protected TextView mTitle;
    /**
     * Static, so the value is shared by every instance of this activity. deletePhoto resets it
     * before each batch.
     */
    private static boolean deleteHappen = false;
    Button mUploadButton;

    private void initBottomView() {
        // A Drawable alpha of 200 out of 255 makes the top banner partly see-through.
        findViewById(R.id.lay_top_banner).getBackground().setAlpha(200);
        // Every bottom button is 20 dp square. The same params object, with its right margin, is
        // reused for all three buttons.
        int px = ETTool.dip2px(getApplicationContext(), 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
        float distab = 2 * 2 * (60 * ETGlobal.D);
        // The margin is (ETGlobal.W - 4 * 60 * ETGlobal.D - 20) / 4, computed in floats and
        // truncated to an int.
        params.rightMargin = (int) (ETGlobal.W - distab - 2 * 10) / 4;
        // Kept in a field because uploads disable it, and getUploadButton exposes it to the
        // UploadTaskHandler.
        mUploadButton = new Button(this);
        mUploadButton.setBackgroundResource(R.drawable.ic_upload);
        mUploadButton.setTag(CLICK_UPLOAD);
        mUploadButton.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(mUploadButton, params);

        Button deleteButton = new Button(this);
        deleteButton.setBackgroundResource(R.drawable.ic_delete);
        deleteButton.setTag(CLICK_DELETE);
        deleteButton.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(deleteButton, params);

        Button searchButton = new Button(this);
        searchButton.setBackgroundResource(R.drawable.ic_search);
        searchButton.setTag(CLICK_SEARCH);
        searchButton.setOnClickListener(clickListenerBottom);
        mLayBottom.addView(searchButton, params);
    }
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void releaseBitmap() {
        int first = mGallery.getFirstVisiblePosition();
        int last = mGallery.getLastVisiblePosition();
        if (first > 0) {
            return;
        }
        for (int i = last + 1; i < imgCache.size(); i++) {
            Bitmap btm = imgCache.get(i);
            if (btm != null) {
                imgCache.remove(i);
                btm.recycle();
            }
        }
        Bitmap bitmap = imgCache.get(0);
        if (bitmap != null) {
            imgCache.remove(0);
            bitmap.recycle();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseBitmap();
        // Unregistering stops EventBus from delivering further Message events to this destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        imgCache.clear();
        // The cache is nulled after clearing, so it must not be used once onDestroy has run.
        imgCache = null;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
                                   long id) {
        // The target comes from the current, possibly filtered, list.
        mWillDel = adapter.dataList().get(pos);
        getMorePopup(ETWindow.GetWindowWidth(this),
                ETWindow.GetWindowHeight(this));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        return false;
    }

    private void getMorePopup(int width, int height) {
        // Any popup still showing is dismissed before a new one is shown.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

    }

    protected TextView mClear;

    /**
     * Updates the title for the current search keyword and refreshes the filtered list.
     */
    private void search() {
        // An empty or null keyword restores the plain title and hides the clear button. Otherwise
        // the title shows the keyword and the clear button appears.
        if (mSearchKeyword == null || mSearchKeyword.isEmpty()) {
            mTitle.setText(R.string.homework);
            mClear.setVisibility(View.GONE);
        } else {
            mTitle.setText(getText(R.string.str_searching_for) + mSearchKeyword);
            mClear.setVisibility(View.VISIBLE);
        }
        // Selected positions point into the old list, so they are dropped whenever the search
        // changes.
        mseletList.clear();
        // Drops the cached filter so the next dataList() filters again with the new keyword.
        adapter.clearSearch();
        adapter.notifyDataSetChanged();
    }

    protected TextView select;
    /**
     * Starts empty, which dataList() and search() treat the same as null: no filter.
     */
    private String mSearchKeyword = "";

    private void showSearchDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.dialog_one_input, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText userInput = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        userInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // An existing keyword is pre-filled, with the cursor placed after it.
        if (mSearchKeyword != null && !mSearchKeyword.isEmpty()) {
            userInput.setText(mSearchKeyword);
            userInput.setSelection(mSearchKeyword.length());
        }
        ((TextView) promptView.findViewById(R.id.textViewInDialog)).setText(R.string.search);

        // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
        // only OK or Cancel closes it.
        alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // OK with an empty field clears the search, because search() treats an empty
                // keyword as no filter.
                mSearchKeyword = userInput.getText().toString();
                search();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                userInput.setFocusable(true);
                userInput.setFocusableInTouchMode(true);
                userInput.requestFocus();
                // Forces the soft keyboard open once the dialog is shown so the user can type
                // straight away.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, 0);
            }
        });
        alertDialog.show();
    }

    private void deletePhoto() {
        // Nothing happens when no item is selected.
        if (mseletList != null && mseletList.size() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.show_photo_delete))
                    .setCancelable(true)
                    .setPositiveButton(R.string.show_photo_delete_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Set to true once any selected item is processed, which gates
                                    // the toast and the list refresh below.
                                    deleteHappen = false;
                                    if (mseletList != null&&mseletList.size()>0) {
                                        // delete from the highest index down so earlier indices stay valid
                                        Collections.sort(mseletList, Collections.reverseOrder());
                                        for (Integer selected : mseletList) {
                                            // Entries are read from adapter.dataList(). With a
                                            // filter active, that is the cached filtered copy,
                                            // which deleting from HomeworkList does not shrink, so
                                            // the positions still point at the same entries.
                                            String fileNameURL = adapter.dataList().get(selected).getPreviewImageFullPath();
                                            mWillDel = adapter.dataList().get(selected);
                                            final String mPhotoPath = adapter.dataList().get(selected).getActualFileFullPath();
                                            final File delFile = new File(mPhotoPath);
                                            // Converts the entry into its index in the shared
                                            // list, which mHomeworkList.delete expects.
                                            int index = HomeworkList.getShareInstance(ShowHomeworkActivity.this).data().indexOf(mWillDel);
                                            // The album record is removed only when the file is
                                            // still on disk.
                                            if (delFile.exists()) {
                                                AlbumContentUtil.getUtil().deletePhotoRecord(mPhotoPath);
                                            }
                                            deleteHappen = true;
                                            // The thumbnail is recycled and evicted, so no bitmap
                                            // stays cached for a file that is being deleted.
                                            if (imgCache.containsKey(mPhotoPath)) {
                                                imgCache.get(mPhotoPath).recycle();
                                                imgCache.remove(mPhotoPath);
                                            }
                                            // Removes the entry at its global index. Working from
                                            // the highest position down keeps the remaining
                                            // positions in place when there is no filter.
                                            mHomeworkList.delete(index);
                                        }
                                        if (deleteHappen) {
                                            ToastCompat.makeText(ShowHomeworkActivity.this, getString(R.string.show_photo_delete_success),
                                                    Toast.LENGTH_SHORT).show();
                                            mseletList.clear();
                                            // Dropping the filter makes the next dataList()
                                            // rebuild it without the deleted entries.
                                            adapter.clearSearch();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    private void uploadHomework() {
        // Uploads run only when exactly one item is selected. Zero or several selections only show
        // a toast.
        if (mseletList != null && mseletList.size() == 1) {
            for (Integer selected : mseletList) {
                HomeworkList.HomeworkData homework = adapter.dataList().get(selected);
                uploadHomework(homework);
            }
        } else {
            ToastCompat.makeText(this, R.string.str_you_can_upload_one_file_only, Toast.LENGTH_LONG).show();
        }
    }

    HomeworkList.HomeworkData selectedHomeworkData = null;

    private void uploadHomework(final HomeworkList.HomeworkData homework) {
        File file = new File(homework.getActualFileFullPath());
        // A missing file is skipped without any message, and the button stays enabled.
        if (file.exists()) {
            // The upload button is disabled and dimmed on the UI thread before the transfer
            // starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUploadButton.setEnabled(false);
                    mUploadButton.setAlpha(0.5F);
                }
            });
            // The homework type's code chooses the WifiClientTask.FileNameSuffix, and the
            // activity's UploadTaskHandler receives the task's messages.
            uploadFile(this, homework.getActualFileFullPath(), homework.homeworkType.getCode(), handler);
        }
    }

    /**
     * Static, so callers outside this activity can send a file with their own handler. It does
     * nothing when the file does not exist.
     */
    public static void uploadFile(
            Context context, String fileFullPath, WifiClientTask.FileNameSuffix type, final Handler handler) {
        File file = new File(fileFullPath);
        if (file.exists()) {
            String serverIP = MJApi.mServerIP;
            String clientName = ETGlobal.getFileNameFromFullPath(fileFullPath);
            String deviceName = MJApi.mDeviceName;
            String clientIP = WifiUtils.getIPAddress(true);
            // The transfer name joins three parts with '#': the file name, MJApi.mDeviceName and
            // this device's address, for example "essay.docx#<device>#<ip>".
            String clientNameWithIP = String.format("%s#%s#%s", clientName, deviceName, clientIP);
            FileTransfer transfer = new FileTransfer(clientNameWithIP, file.getPath(), file.length());
            // Runs on AsyncTask's thread pool, so several uploads can run in parallel instead of
            // queueing on the serial executor.
            new WifiClientTask(context, transfer, serverIP, type, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void doRequest(String newFile, String oldFile, int type) {
        Log.i("Homewordk", "new path " + newFile);
        Log.i("Homewordk", "old path " + oldFile);
        // The new content is first copied next to the old file under a ".tmp" suffix. The old file
        // is replaced only after that copy succeeds.
        File desFile = new File(oldFile + ".tmp");
        int i = 0;
        // Nothing is done when the edited file is already at the original path.
        if (!oldFile.contentEquals(newFile)) {
            i = ETGlobal.copySdcardFile(newFile, oldFile + ".tmp");
            // A return value of 0 from copySdcardFile is treated as success. Any other value
            // leaves the original file untouched.
            if (i == 0) {
                ETGlobal.deleteFile(oldFile);
                // The old file is deleted first, and the temporary copy is then renamed to the
                // original path.
                desFile.renameTo(new File(oldFile));
            }
            Log.i("Homewordk", "copy finish " + i);
        }
    }

    @Override
    public void doFinish() {
        // Relies on wpsUtil, which touchOnPhoto creates before any document is opened.
        wpsUtil.appBack();
        // After 300 ms, this activity is finished unless the application reports it as the current
        // activity, so the user is not left on a background copy of it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity1 = KoPaApplication.getAppContext().getCurActivity();
                if (activity1 != ShowHomeworkActivity.this) {
                    ShowHomeworkActivity.this.finish();
                }
            }
        }, 300);
    }

    @Override
    public Button getUploadButton() {
        // Lets the UploadTaskHandler reach the same button that uploadHomework disabled.
        return mUploadButton;
    }

    @Override
    public boolean shouldPostNotification() {
        return shouldPostNotification;
    }

    /**
     * Delivered on the main thread because the handler touches the adapter. The subscription is
     * active between onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {
        switch (msg.what) {
            // Only this message code refreshes the grid. All other codes are ignored.
            case 9065:
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}
