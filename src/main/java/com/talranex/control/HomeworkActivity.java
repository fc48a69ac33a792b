/*
 * Edits one homework record inside a bundled HTML form shown in a WebView. The record comes from
 * HomeworkList when a "homework.index" extra is given; otherwise it is created for the selected
 * user, or empty. When the page finishes loading, the record's fields are pushed into it through
 * setInitValue. The toolbar buttons call the page's saveHomework with a save type, and the page
 * reaches back through the "homework" JavaScript interface. That callback stores the values in the
 * record, adds the record to HomeworkList, and writes a full-page JPEG snapshot to the preview
 * path. It then shares or uploads that file, with UploadTaskHandler re-enabling the upload button
 * once the upload finishes.
 */
package com.talranex.control;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.FileTransfer;
import com.talranex.common.tools.WifiClientTask;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.HomeworkList;
import com.rendaren.ipc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

public class HomeworkActivity extends AppCompatActivity {
  /**
   * Same value as the literal 10 that showPhotoSelect and onActivityResult use for the photo
   * picker.
   */
  public static final int REQUEST_CODE_SELECT_IMAGE = 10;
  /**
   * Save-type codes sent to the page's saveHomework and received back as the first argument of the
   * Java saveHomework. "1" saves and shows a toast, "2" saves then shares, "3" saves then uploads.
   */
  public static final String SAVE_TYPE_SAVE = "1";
  public static final String SAVE_TYPE_SHARE = "2";
  public static final String SAVE_TYPE_UPLOAD = "3";
  private static final int REQUEST_CODE_CHOOSE = 1;
    /**
     * The record being edited; the Java saveHomework overwrites its fields and adds it to
     * HomeworkList.
     */
    private HomeworkList.HomeworkData mHomeworkData;
    ImageButton saveButton;
    ImageButton uploadButton;

    ProgressBar mProgressBar;
    WebView mWebView;
    Toolbar mToolbar;
    private String savePath;
    /**
     * IDs of the page elements from the last showPhotoSelect call; they stay empty until then and
     * are echoed back to setImage when a photo is picked.
     */
    private String mImageID = "";
    private String mSelectTextID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any WebView is created in the process; it lets draw() render the whole
        // document, which getFullWebViewSnapshot relies on.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.activity_homework);

        // -1 means no existing item, so a new record is built from the selected user, or an empty
        // one when there is none.
        final int index = getIntent().getIntExtra("homework.index", -1);
        if (index >= 0) {
            mHomeworkData = HomeworkList.getShareInstance(this).itemOfIndex(index);
        } else {
            EduUserInfo selectedUser = EduUserInfoList.getShareInstance().selectedUser();
            if (selectedUser != null) {
                mHomeworkData = new HomeworkList.HomeworkData(selectedUser);
            } else {
                mHomeworkData = new HomeworkList.HomeworkData();
            }

        }

        mToolbar = (Toolbar) findViewById(R.id.homework_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an existing record's index is returned with RESULT_OK; a new record
                // finishes without setting a result.
                int index = getIntent().getIntExtra("homework.index", -1);;
                if (index >= 0) {
                   Intent returnIntent = new Intent();
                   returnIntent.putExtra("homework.index", index);
                   setResult(RESULT_OK,returnIntent);
                }
                HomeworkActivity.this.finish();
            }
        });

        saveButton = findViewById(R.id.homework_toolbar_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Java saveHomework is exposed to the page as homework.saveHomework and takes
                // this save type as its first argument.
                mWebView.loadUrl("javascript:saveHomework('" + SAVE_TYPE_SAVE + "')");
            }
        });
        findViewById(R.id.homework_toolbar_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("javascript:saveHomework('" + SAVE_TYPE_SHARE + "')");
            }
        });
        uploadButton = findViewById(R.id.homework_toolbar_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("javascript:saveHomework('" + SAVE_TYPE_UPLOAD + "')");
            }
        });
        mProgressBar = findViewById(R.id.fragment_photo_page_progress_bar);
        mProgressBar.setMax(100);

        mWebView = findViewById(R.id.fragment_photo_page_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 counts as fully loaded, and the form is filled only then. Each
                // value is escaped because it sits inside single quotes, and the image path list
                // goes in as one JSON array string.
                if (newProgress == 100) {
                    // 网页加载完成
                    mProgressBar.setVisibility(View.GONE);
                    String init = String.format("setInitValue('%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                            escapeJs(mHomeworkData.name),
                            escapeJs(mHomeworkData.school),
                            escapeJs(mHomeworkData.department),
                            escapeJs(mHomeworkData.grade),
                            escapeJs(mHomeworkData.nation),
                            escapeJs(mHomeworkData.number),
                            escapeJs(gson.toJson(mHomeworkData.imagePathList)),
                            escapeJs(mHomeworkData.whatYouSee),
                            escapeJs(mHomeworkData.whatYouLearn));
                    Log.i("homework", init);
                    mWebView.evaluateJavascript(init, null);
                    // The page's logo is hidden on every build where isKopa is false.
                    if (!ETVersion.isKopa()) {
                        mWebView.loadUrl("javascript:hideLogo('true')");
                    }
                } else {
                    // 加载中
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);

                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                AppCompatActivity currentActivity = HomeworkActivity.this;
                if (currentActivity.getSupportActionBar() != null) {
                    currentActivity.getSupportActionBar().setSubtitle(title);
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false makes the WebView load every link itself instead of handing it
                // to another app.
                return false;
            }
        });
        // Makes this activity's @JavascriptInterface methods, saveHomework and showPhotoSelect,
        // callable from the page as the global object homework.
        mWebView.addJavascriptInterface(this,"homework");

        // Only the exact language "en" gets the English page; any other value gets the default
        // page.
        if (ETGlobal.getLanguageEnv().contentEquals("en")) {
            mWebView.loadUrl("file:///android_asset/homework_en.html");
        } else {
            mWebView.loadUrl("file:///android_asset/homework.html");
        }
        ETGlobal.initStatusBar(this);
    }



    /**
     * Shared by the setInitValue serialization and the parsing of the image list in saveHomework.
     */
    Gson gson = new Gson();

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        // Null passes through unchanged, and String.format then writes it as the text null inside
        // the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. Example: It's becomes It\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

/**
 * JavaScript interface calls arrive on a WebView background thread, not the UI thread. The record
 * is updated here, but toasts, snapshots, sharing and uploading are posted through runOnUiThread.
 */
@JavascriptInterface
public void saveHomework(String saveType,String name,String school,String nation,String department,String grade,String number,String imagePathList,String whatYouSee,String whatYouLearn) {
        Log.i("HomeWorkActivity","name:" + name);
        Log.i("HomeWorkActivity","school:" + school);
        Log.i("HomeWorkActivity","nation:" + nation);
        Log.i("HomeWorkActivity","department:" + department);
        Log.i("HomeWorkActivity","grade:" + grade);
        Log.i("HomeWorkActivity","number:" + number);
        Log.i("HomeWorkActivity","imagePathList:" + imagePathList);
        Log.i("HomeWorkActivity","whatYouSee:" + whatYouSee);
        Log.i("HomeWorkActivity","whatYouLearn:" + whatYouLearn);
        mHomeworkData.name = name;
        mHomeworkData.school = school;
        mHomeworkData.nation = nation;
        mHomeworkData.department = department;
        mHomeworkData.grade = grade;
        mHomeworkData.number = number;

        // imagePathList is a JSON array of strings; the TypeToken supplies the generic
        // ArrayList<String> type that Gson needs.
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        List<String> l = gson.fromJson(imagePathList,type);
        // The list is rebuilt from scratch, so paths removed in the page are dropped from the
        // record.
        mHomeworkData.imagePathList.clear();

    for (String path: l)
    {
      // The form page's own two asset URLs are skipped, so they are never stored as image paths.
      if (path.contentEquals("file:///android_asset/homework.html") || path.contentEquals("file:///android_asset/homework_en.html")) {
        continue;
      }
      mHomeworkData.imagePathList.add(path);
    }

        mHomeworkData.whatYouSee=whatYouSee;
        mHomeworkData.whatYouLearn=whatYouLearn;

        HomeworkList.getShareInstance(HomeworkActivity.this).add(mHomeworkData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Only the plain save shows a toast, but all three types write the snapshot first,
              // because sharing and uploading both read that preview file.
              if (saveType.contentEquals(SAVE_TYPE_SAVE)) {
                ToastCompat.makeText(HomeworkActivity.this,
                R.string.str_save, Toast.LENGTH_LONG)
                .show();
              }
                saveSnapshot(mHomeworkData.getPreviewImageFullPath());
                if (saveType.contentEquals(SAVE_TYPE_SHARE)) {
                    shareHomework();
                } else if (saveType.contentEquals(SAVE_TYPE_UPLOAD)) {
                    uploadHomework();
                }
            }
        });
    }

@JavascriptInterface
public void showPhotoSelect(String id, String defaultText) {
  {
    // The element IDs are kept in fields because the picked path comes back later in
    // onActivityResult.
    Intent intent = new Intent(this, SelectPhotoActivity.class);
    startActivityForResult(intent, 10);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    mImageID = id;
    mSelectTextID = defaultText;
    Log.i("homework",mImageID + " " + mSelectTextID);

  }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10 is handled. On RESULT_OK the "image_path" extra goes to the page's
        // setImage with the element IDs saved by showPhotoSelect; a cancel leaves the page
        // unchanged.
        switch (requestCode) {
            case 10:
                if (resultCode == RESULT_OK) {
                  String url = data.getStringExtra("image_path");
                  String init = String.format("javascript:setImage('%s','%s','%s')",escapeJs(url), escapeJs(mImageID), escapeJs(mSelectTextID));
                  Log.i("homework",init);
                  mWebView.evaluateJavascript(init, null);
                }
                break;
        }

    }


    private void shareHomework() {
        try {
            // The preview file is turned into a Uri for EXTRA_STREAM; any failure is only printed,
            // and no chooser appears.
            Uri uri = ETGlobal.getUriFromFilePath(this, mHomeworkData.getPreviewImageFullPath());

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.str_share)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The upload button is disabled here and re-enabled only when the handler receives
     * UPLOAD_FINISH. A missing file or any exception sends that message directly, so the button
     * never stays disabled on those paths.
     */
    private void uploadHomework() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadButton.setEnabled(false);
                    uploadButton.setAlpha(0.5f);
                }
            });

            File file = new File(mHomeworkData.getPreviewImageFullPath());
            if (file.exists()) {
                // The metadata joins three fields with '#': the actual file's name, the device
                // name and the local IP, for example hw1.jpg#Cam#192.168.1.5. The bytes sent come
                // from the preview file.
                String meta = String.format("%s#%s#%s", ETGlobal.getFileNameFromFullPath(mHomeworkData.getActualFileFullPath()), MJApi.mDeviceName, WifiUtils.getIPAddress(true));
                FileTransfer transfer = new FileTransfer(meta, file.getPath(), file.length());

                // Runs on the shared thread pool rather than the serial AsyncTask executor, and
                // the handler is passed so the task can post back to this screen.
                WifiClientTask clientTask = new WifiClientTask(this, transfer, MJApi.mServerIP, mHomeworkData.homeworkType.getCode(), handler);
                clientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            } else {
                handler.sendEmptyMessage(WifiClientTask.UPLOAD_FINISH);
            }

        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(WifiClientTask.UPLOAD_FINISH);
        }



    }
    /**
     * Returns false without storage permission, with a null path or on any exception, and true
     * once the JPEG is written. The returned value is ignored in saveHomework.
     */
    private boolean saveSnapshot(String filePath) {
        /*
         * Takes a bitmap snapshot of the whole webView and saves it as a JPEG
         * to the given path
         */

        if (!MainMenu.verifyStoragePermissions(this)) {
            return false;
        }
        try {

            // Lays the WebView out at full content size for this capture.
            Bitmap thumb = getFullWebViewSnapshot(mWebView);


            if (filePath != null) {
                File imageFile = new File(filePath);
                    final FileOutputStream fos2;

                    fos2 = new FileOutputStream(imageFile);
                    try {
                        // Written at JPEG quality 80; the finally block closes the stream even
                        // when compress or flush throws.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 80, fos2);

                        fos2.flush();
                    } finally {
                        fos2.close();
                    }


                return true;

            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * Return bitmap containing image of the full WebView screen
     * params:
     *  view - the WebView to snapshot
     */
    public Bitmap getFullWebViewSnapshot(WebView view) {

        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is dismissed before measuring; a null service is tolerated.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The current bounds are saved because the view is re-laid out at its full content size
        // below and must be put back afterward.
        final int oLeft = view.getLeft();
        final int oTop = view.getTop();
        final int oRight = view.getRight();
        final int oBottom = view.getBottom();

            // UNSPECIFIED specs let the WebView measure to its whole content instead of the
            // screen. A 1080-wide page 5000 px tall gives a 1080x5000 bitmap.
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            // ARGB_8888 takes 4 bytes per pixel, so a 1080x5000 capture needs about 21.6 MB.
            Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
                    Paint paint = new Paint();
                    c.drawBitmap(b, 0, view.getMeasuredHeight(), paint);
                    view.draw(c);

            // The original layout is restored, so the on-screen WebView returns to its normal size
            // after the capture.
            view.layout(oLeft, oTop, oRight, oBottom);
            return b;
    }

    /**
     * Holds the activity through a WeakReference, so pending upload messages do not keep a closed
     * activity alive.
     */
    static class UploadTaskHandler extends Handler {

        private final WeakReference<HomeworkActivity> mActivity;

        public UploadTaskHandler(HomeworkActivity activity) {
            mActivity = new WeakReference(activity);
        }


        @Override
        public void handleMessage(final Message msg) {
            try {
                Log.i("UploadTaskHandler","paramAnonymousMessage.what " + msg.what);
                final HomeworkActivity activity = mActivity.get();
                Log.i("UploadTaskHandler","activity.isFinishing " + activity.isFinishing());
                // Only UPLOAD_FINISH re-enables the upload button at full alpha, and only while
                // the activity is not finishing; exceptions are printed and swallowed.
                if (msg.what == WifiClientTask.UPLOAD_FINISH && !activity.isFinishing())
                {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try
                            {
                                Log.i("UploadTaskHandler","set upload button enable");
                                activity.uploadButton.setEnabled(true);
                                activity.uploadButton.setAlpha(1.0f);
                            }
                            catch (Exception localException)
                            {
                                localException.printStackTrace();
                            }
                        }
                    });
                }
            }

            catch (Exception localException)
            {
                localException.printStackTrace();
            }
        }
    }

    /**
     * Created as a field initializer, so it exists before onCreate, and it binds to the looper of
     * the thread that constructs the activity.
     */
    UploadTaskHandler handler = new UploadTaskHandler(this);

}
