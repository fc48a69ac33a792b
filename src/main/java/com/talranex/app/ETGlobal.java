package com.talranex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.calravex.hplayer.application.IApplication;
import com.calravex.hplayer.entity.FileInfo;
import com.calravex.hplayer.entity.MediaInfo;
import com.calravex.hplayer.util.FileManager;
import com.calravex.hplayer.util.Log;
import com.calravex.hplayer.util.PathUtil;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.data.LeftSetting;
import com.talranex.model.data.RightDip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared state and helpers: settings loaded from the "UCamInfo" preferences, screen
 * size, the current camera's stream values, storage folders and file names, threads, URIs.
 *
 * Storage: below Android Q ("zone storage" off) the app folder is <external storage>/<app name>;
 * from Android Q it is the app's own external files folder, and exported photos and videos are
 * copied into the system gallery. Each student (EDU) has a folder <app folder>/<name>_<guid>
 * holding Photo, Video, .thumbnail and Homework; without a student the app folder holds them.
 */
public class ETGlobal {

    private static final String TAG = "ETGlobal";

    // ---- fixed addresses -------------------------------------------------------------------

    /**
     * When set (system property "kopa.fixed.host", or assigned by a test or the start script),
     * every fixed address the code names is replaced by this host, e.g. 127.0.0.1.
     */
    public static String sFixedHost = System.getProperty("kopa.fixed.host");

    /**
     * sFixedHost when it is set, else address.
     */
    public static String fixedHost(String address) {
        return TextUtils.isEmpty(sFixedHost) ? address : sFixedHost;
    }

    // ---- camera types (the "ct" code of the class QR code) ------------------------------------

    public static final int CAMERA_TYPE_UNDEFINED = -1;
    public static final int CAMERA_TYPE_IPC = 0;
    public static final int CAMERA_TYPE_USB = 1;
    public static final int CAMERA_TYPE_PC = 2;
    public static final int CAMERA_TYPE_HTTP = 3;
    public static final int CAMERA_TYPE_IPC_1200W = 4;
    public static final int CAMERA_TYPE_IPC_1200W_Android = 5;

    // ---- build switches --------------------------------------------------------------------

    /** Verbose protocol logging. */
    public static boolean sIsDebug = false;
    /** Shows the MJ connection retry toasts. */
    public static boolean sIsDebugMJ = false;
    /** A beta build stops working mBetaTimeout seconds after its first start; this is a release. */
    public static boolean sIsBeta = false;
    public static long mBetaTimeout = 30L * 24 * 60 * 60;
    /** The phone is on the camera's own access point (not a classroom router). */
    public static boolean sIsDirectCamera = false;
    public static boolean sIsShowWhiteBalanceGreen = false;
    /** Always play through the native (vendor) player. */
    public static boolean sUseDNPlayer = false;
    /** Taiwan HTTP cameras answer in the alternative format. */
    public static boolean isTW = false;
    /** Camera parameters are saved on the camera when changed. */
    public static boolean mSaveCameraParam = true;
    /** The teacher may lock the live view of PC cameras. */
    public static boolean enableLockLive = true;
    /** Port of the embedded RTSP server that pushes this device's screen. */
    public static int mEmbedRTSPPort = 8554;

    // ---- settings (initValues, MoreActivity) ------------------------------------------------

    public static boolean isPicToPhoto = false;
    public static boolean sIsShowHelp = false;
    public static boolean showScaleBar = true;
    public static boolean sIsClearDataWhenExit = false;
    public static boolean sAllowImageQualityInHighContent = false;
    public static boolean isImageQualityPriority = true;
    public static boolean isHWDecode = true;
    public static boolean isHWEncode = true;
    public static boolean isHightRecordScreen = false;
    public static boolean isDebugModeOn = false;
    public static boolean use1080P60HZ = false;
    public static String debugModeFullUrl = "";
    public static String debugServerIP = "";
    public static String updateURL = "";
    /** Screen push encoder: bit rate (kbit/s), frames per second, key-frame interval, software speed. */
    public static int bitRate = 1000;
    public static int fpsRate = 15;
    public static int gopInterval = 30;
    public static int swEncodeSpeed = 3;

    // ---- run-time state ------------------------------------------------------------------

    /** Wi-Fi is connected (set by the network receivers). */
    public static volatile boolean mIsConnected = false;
    /** The teacher allows the live view (MJApi). */
    public static boolean enableLive = true;
    /** The HTTP camera reports an iris control. */
    public static boolean hasIris = false;
    /** Target of the battery UDP request; cleared when a request fails. */
    public static String ip = "";
    /** Stroke width of drawings and of the scale bar. */
    public static float mDrawLineWidth = 4.0f;

    /** Screen width and height in pixels and the density (dp to px factor). */
    public static int W;
    public static int H;
    public static float D;

    static {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        W = dm.widthPixels;
        H = dm.heightPixels;
        D = dm.density;
    }

    /** The camera's parameter rows (left panel) and resolution choices (right panel). */
    public static List<LeftSetting> items = new ArrayList<LeftSetting>();
    public static List<RightDip> mDips = new ArrayList<RightDip>();
    /** HTTP camera resolution names, in the camera's index order. */
    public static String[] resolution = {"640x480", "800x600", "1024x768", "1280x720", "1280x960", "1920x1080", "2592x1944", "3840x2160"};
    /** The HTTP camera's current resolution name, size, frame rate and resolution index. */
    public static String mDip = "";
    public static int mVideoW = 1920;
    public static int mVideoH = 1080;
    public static int mVideoF = 30;
    public static int mVideoI = 0;

    /** MJPEG recording: frame delay (ms), the frame queue, the last frame and its state. */
    public static int mDelay = 40;
    public static List<byte[]> mImages = new ArrayList<byte[]>();
    public static List<byte[]> mImageList = new ArrayList<byte[]>();
    public static byte[] mImageBk;
    public static Bitmap mLastBitmap;
    public static int mLastFrameLength = 0;

    private static boolean sIsHttp = false;
    private static boolean sShowVideoFrame = false;
    private static String sHost;
    private static Context sContext;
    private static Handler sMainHandler;

    /**
     * Calibration list screens implement this to enable their edit buttons.
     */
    public interface MyDelegate {
        void setEditButtonEnable(boolean enable);
    }

    /**
     * Loads every stored setting from prefs (the "UCamInfo" preferences) and the screen size.
     */
    public static void initValues(Context context, SharedPreferences prefs) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            W = dm.widthPixels;
            H = dm.heightPixels;
            D = dm.density;
        }
        if (prefs == null) {
            return;
        }
        isPicToPhoto = prefs.getBoolean("isPicToPhoto", isPicToPhoto);
        sIsShowHelp = prefs.getBoolean("com.talranex.show.help", sIsShowHelp);
        showScaleBar = prefs.getBoolean("com.talranex.show.scale.bar", showScaleBar);
        sIsClearDataWhenExit = prefs.getBoolean("com.talranex.clear.data.when.exit", sIsClearDataWhenExit);
        sAllowImageQualityInHighContent = prefs.getBoolean("com.talranex.allow.quality.in.high.content", sAllowImageQualityInHighContent);
        isImageQualityPriority = prefs.getBoolean("ImageQualityPriority", isImageQualityPriority);
        isHWDecode = prefs.getBoolean("HardwareDecode", isHWDecode);
        isHWEncode = prefs.getBoolean("com.talranex.hardware_encode", isHWEncode);
        isHightRecordScreen = prefs.getBoolean("HighScreenRecord", isHightRecordScreen);
        isDebugModeOn = prefs.getBoolean("IsDebugModeOn", false);
        use1080P60HZ = prefs.getBoolean("com.talranex.1080p.60hz", use1080P60HZ);
        debugModeFullUrl = prefs.getString("DebugModeFullUrl", "rtsp://" + fixedHost("192.168.30.") + "/av0_1");
        debugServerIP = prefs.getString("DebugModeServerIP", fixedHost("192.168.30.251"));
        updateURL = prefs.getString("DebugUpdateURL", "http://" + fixedHost("192.168.30.249") + "/update_info.html");
        bitRate = prefs.getInt("com.talranex.bitrate", bitRate);
        fpsRate = prefs.getInt("com.talranex.fps", fpsRate);
        gopInterval = prefs.getInt("com.talranex.gop", gopInterval);
        swEncodeSpeed = prefs.getInt("com.talranex.sw_encode_speed", swEncodeSpeed);
    }

    // ---- screen ----------------------------------------------------------------------------

    public static int GetWindowWidth(Activity activity) {
        DisplayMetrics dm = windowMetrics(activity);
        W = dm.widthPixels;
        D = dm.density;
        return W;
    }

    public static int GetWindowHeight(Activity activity) {
        H = windowMetrics(activity).heightPixels;
        return H;
    }

    /**
     * The dp-to-px factor of the activity's display.
     */
    public static float GetWindowDensityDpi(Activity activity) {
        return windowMetrics(activity).density;
    }

    private static DisplayMetrics windowMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * A black status bar drawn by the app, for full-screen screens.
     */
    public static void initStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.BLACK);
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The drawable a theme attribute (R.attr.*) of the context's theme points to, or null.
     */
    public static Drawable getThemeDrawable(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true) || value.resourceId == 0) {
            return null;
        }
        return ContextCompat.getDrawable(context, value.resourceId);
    }

    // ---- language and system ---------------------------------------------------------------

    /**
     * The UI language: "zh-CN" or "zh-TW" for Chinese, "pt-BR" / "bn-IN" style for Portuguese and
     * Bengali with a region, else the plain language code ("en", "ja", ...).
     */
    public static String getLanguageEnv() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry();
        if ("zh".equals(language)) {
            boolean traditional = "TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                    || "Hant".equals(l.getScript());
            return traditional ? "zh-TW" : "zh-CN";
        }
        if (("pt".equals(language) || "bn".equals(language)) && !country.isEmpty()) {
            return language + "-" + country;
        }
        return language;
    }

    public static boolean getIsEnglishLanguage() {
        return !"zh".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isAboveAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAboveAndroidR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isBelowAndroid13() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Scoped ("zone") storage: from Android Q apps keep their files in their own folder and
     * publish them through the gallery.
     */
    public static boolean isZoneStorage() {
        return isAboveAndroidQ();
    }

    /**
     * The manifest <meta-data> value of key, "" when there is none.
     */
    public static String getAppMetaDataString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True when any of the permissions is not granted.
     */
    public static boolean lacksPermissions(Context context, String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * registerReceiver, marked as exported from Android 13 (which requires the choice).
     */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // ---- threads ---------------------------------------------------------------------------

    private static synchronized Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Queues r on the main thread, even when called from it.
     */
    public static void runOnMainThread(Runnable r) {
        mainHandler().post(r);
    }

    /**
     * Runs r now when called on the main thread, else queues it there.
     */
    public static void runOnMainThreadSure(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler().post(r);
        }
    }

    // ---- camera ----------------------------------------------------------------------------

    public static boolean isHttp() {
        return sIsHttp;
    }

    public static void setIsHttp(boolean isHttp) {
        sIsHttp = isHttp;
    }

    /**
     * Sets the HTTP camera's address (getmHost).
     */
    public static void setIP(String ip) {
        sHost = ip;
    }

    /**
     * The HTTP camera's base URL, "http://<ip>:8196"; its address is 10.10.1.1 until setIP.
     */
    public static String getmHost() {
        String host = TextUtils.isEmpty(sHost) ? fixedHost("10.10.1.1") : sHost;
        return "http://" + host + ":8196";
    }

    /**
     * Whether the HTTP camera draws its frame overlay.
     */
    public static void setVideoFrame(boolean show) {
        sShowVideoFrame = show;
        Log.i(TAG, "video frame " + sShowVideoFrame);
    }

    /**
     * The address of a camera on its own access point.
     */
    public static String getDefaultCameraIP() {
        return fixedHost("192.168.30.10");
    }

    /**
     * True for addresses on a camera's access point network (192.168.30.x for IP cameras,
     * 10.10.1.x for HTTP cameras).
     */
    public static boolean isOstecWiFiIP(String ip) {
        return ip != null && (ip.startsWith("192.168.30.") || ip.startsWith("10.10.1."));
    }

    /**
     * Camera types whose live view the teacher may lock: PC cameras, whose pictures are then
     * taken from the photo browser.
     */
    public static boolean lockLive(int camType) {
        return enableLockLive && camType == CAMERA_TYPE_PC;
    }

    /**
     * The photo browser, not the live view, opens for this camera type: a PC camera while the
     * teacher has the live view locked.
     */
    public static boolean gotoPhoto(int camType) {
        return lockLive(camType) && !enableLive;
    }

    /**
     * The live view may start by itself after connecting: not while the teacher locks it.
     */
    public static boolean shouldAutoPlay() {
        return !enableLockLive || enableLive;
    }

    /**
     * A device name as received: cut at the first NUL, without control or replacement
     * characters, trimmed.
     */
    public static String filterCode(String s) {
        if (s == null) {
            return "";
        }
        int nul = s.indexOf('\0');
        if (nul >= 0) {
            s = s.substring(0, nul);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isISOControl(c) && c != '\uFFFD') {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Upper-case hex of the bytes, e.g. {0x0a, 0xff} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] digits = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(digits[(b >> 4) & 0x0f]).append(digits[b & 0x0f]);
        }
        return sb.toString();
    }

    // ---- numbers ---------------------------------------------------------------------------

    /**
     * The value with no decimals, e.g. 12.6 gives "13".
     */
    public static String getFormatWidthString(float v) {
        return getFormatWidthString(v, 0);
    }

    /**
     * The value rounded half-up to the given decimal places, e.g. (1.005, 2) gives "1.01".
     */
    public static String getFormatWidthString(float v, int decimals) {
        return new BigDecimal(Float.toString(v)).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * As getFormatWidthString(v, decimals), with fewer decimals while the text is longer than
     * maxLength characters (an integer part longer than that is kept whole).
     */
    public static String getFormatWidthString(float v, int decimals, int maxLength) {
        int d = Math.max(decimals, 0);
        String s = getFormatWidthString(v, d);
        while (s.length() > maxLength && d > 0) {
            d--;
            s = getFormatWidthString(v, d);
        }
        return s;
    }

    // ---- file names ------------------------------------------------------------------------

    /**
     * A new base name from the current time, e.g. "20240131_142501_123".
     */
    public static String newFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static String newImageFileName() {
        return newFileName() + ".jpg";
    }

    public static String newVideoFileName() {
        return newFileName() + ".mp4";
    }

    /**
     * "/a/b/c.jpg" gives "c.jpg".
     */
    public static String getFileNameFromFullPath(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * "/a/b/c.jpg" gives "c".
     */
    public static String getFileNameWithoutExtFromFullPath(String path) {
        String name = getFileNameFromFullPath(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * "c.jpg" or "/a/b/c.jpg" gives "jpg"; "" without an extension.
     */
    public static String getFileExtFromFileName(String name) {
        String file = getFileNameFromFullPath(name);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? "" : file.substring(dot + 1);
    }

    /**
     * "/a/b/c.jpg" gives "/a/b".
     */
    public static String getFolderFromFullPath(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * True for picture files (jpg, jpeg, png, gif, bmp, webp) by extension.
     */
    public static boolean isImage(String name) {
        return name != null && FileInfo.typeOfName(getFileNameFromFullPath(name)) == FileInfo.TYPE_IMAGE;
    }

    // ---- folders ---------------------------------------------------------------------------

    private static Context appContext() {
        Context app = IApplication.getInstance();
        return app != null ? app : sContext;
    }

    private static String mkdirs(String path) {
        if (path != null) {
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        return path;
    }

    /**
     * The app's folder, or null when storage is not available.
     */
    public static String appPath() {
        if (isZoneStorage()) {
            Context context = appContext();
            if (context == null) {
                return null;
            }
            File dir = context.getExternalFilesDir(null);
            return dir == null ? null : mkdirs(dir.getAbsolutePath());
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String app = PathUtil.getAppName();
        return mkdirs(app.isEmpty() ? root : root + File.separator + app);
    }

    /**
     * The current student's folder (EDU), or the app folder; the app's internal folder when there
     * is no storage.
     */
    private static String userRootPath() {
        EduUserInfo user = EduUserInfoList.getShareInstance().selectedUser();
        String root = user != null ? user.userFolder() : appPath();
        if (root == null) {
            Context context = appContext();
            root = context == null ? null : context.getFilesDir().getAbsolutePath();
        }
        return root;
    }

    public static String userImagePath() {
        return mkdirs(userRootPath() + File.separator + "Photo");
    }

    public static String userVideoPath() {
        return mkdirs(userRootPath() + File.separator + "Video");
    }

    /**
     * Video thumbnails, <video name without extension>.jpg; kept apart from the photos so the
     * album does not list them.
     */
    public static String userVideoThumbnailPath() {
        return mkdirs(userRootPath() + File.separator + ".thumbnail");
    }

    public static String userHomeworkPath() {
        return mkdirs(userRootPath() + File.separator + "Homework");
    }

    /**
     * Downloads in progress and other temporary files.
     */
    public static String tempPath() {
        String app = appPath();
        if (app == null) {
            Context context = appContext();
            app = context == null ? null : context.getCacheDir().getAbsolutePath();
        }
        return mkdirs(app + File.separator + "temp");
    }

    /**
     * The cache folder (external when available), or its sub-folder sub when sub is not null.
     */
    public static String getCacheDirectory(Context context, String sub) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        String path = dir.getAbsolutePath();
        if (!TextUtils.isEmpty(sub)) {
            path = path + File.separator + sub;
        }
        return mkdirs(path);
    }

    /**
     * Where an exported copy of path goes: the public DCIM/<app name> folder, or <app folder>/DCIM
     * with zone storage (the copy is then published to the gallery).
     */
    public static String getSDcardDCIMFile(String path) {
        String dir;
        if (isZoneStorage()) {
            String app = appPath();
            dir = (app == null ? tempPath() : app) + File.separator + "DCIM";
        } else {
            String app = PathUtil.getAppName();
            File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            dir = app.isEmpty() ? dcim.getAbsolutePath() : dcim.getAbsolutePath() + File.separator + app;
        }
        mkdirs(dir);
        return dir + File.separator + getFileNameFromFullPath(path);
    }

    // ---- album lists -----------------------------------------------------------------------

    /**
     * The current user's photos (every picture under userImagePath(), folders named DCIM left
     * out), sorted by path.
     */
    public static ArrayList<String> getImagePathList(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        collectImages(new File(userImagePath()), list);
        Collections.sort(list);
        return list;
    }

    private static void collectImages(File dir, List<String> list) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (!f.getAbsolutePath().contains("DCIM")) {
                    collectImages(f, list);
                }
            } else if (isImage(f.getName())) {
                list.add(f.getAbsolutePath());
            }
        }
    }

    /**
     * The current user's videos (the video files in userVideoPath()); thumbnails are left to the
     * caller.
     */
    public static ArrayList<MediaInfo> getVideoPathList(Context context) {
        ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();
        List<FileInfo> files = FileManager.getFilesList(userVideoPath());
        if (files == null) {
            return list;
        }
        for (FileInfo f : files) {
            if (f.getType() != FileInfo.TYPE_VIDEO || !f.getName().contains(".")) {
                continue;
            }
            MediaInfo m = new MediaInfo();
            m.setPath(f.getPath());
            m.setName(f.getName());
            m.setSize(f.getLength());
            m.setTitle(f.getName());
            m.setTime(f.getLastModified());
            m.setMimeType(String.valueOf(f.getType()));
            m.setMediaID(String.valueOf(f.getName().hashCode()));
            list.add(m);
        }
        return list;
    }

    /**
     * With zone storage, a photo of that name exists in the current user's album.
     */
    public static boolean exists(Context context, String name) {
        return new File(userImagePath(), name).exists();
    }

    // ---- files -----------------------------------------------------------------------------

    /**
     * Copies src to dst (replacing it). False when src cannot be read or dst written.
     */
    public static boolean copyFile(String src, String dst) {
        return copySdcardFile(src, dst) == 0;
    }

    /**
     * Copies src to dst (replacing it), creating dst's folder. Returns 0 on success, -1 on
     * failure.
     */
    public static int copySdcardFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = new File(dst).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return 0;
        } catch (IOException e) {
            Log.w(TAG, "copy " + src + " -> " + dst + ": " + e);
            return -1;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            deleteRecursive(new File(path));
        }
    }

    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        if (f.exists() && !f.delete()) {
            Log.w(TAG, "could not delete " + f);
        }
    }

    /**
     * Deletes the thumbnail of a video, given the video's path or the thumbnail's own path.
     */
    public static void deleteThumbnail(String mediaPath) {
        if (mediaPath == null) {
            return;
        }
        File thumb = new File(userVideoThumbnailPath(), getFileNameWithoutExtFromFullPath(mediaPath) + ".jpg");
        if (thumb.exists()) {
            thumb.delete();
        }
    }

    /**
     * Deletes a student's folder with all of its photos, videos and homework.
     */
    public static void deleteUserRootPath(EduUserInfo user) {
        if (user == null || appPath() == null) {
            return;
        }
        String folder = user.userFolder();
        if (folder != null) {
            deleteRecursive(new File(folder));
        }
    }

    /**
     * Removes the current user's photos, videos and thumbnails (the "clear data when exit"
     * setting); the folders stay.
     */
    public static void clearUserData(Context context) {
        for (String dir : new String[]{userImagePath(), userVideoPath(), userVideoThumbnailPath()}) {
            File[] files = new File(dir).listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursive(f);
                }
            }
        }
    }

    /**
     * Writes the bitmap to path (PNG for ".png", else JPEG).
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        FileManager.saveBitmap(path, bitmap);
    }

    /**
     * The bitmap scaled to exactly width x height.
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    // ---- gallery and URIs ------------------------------------------------------------------

    /**
     * Makes one file appear in the system gallery: a gallery copy with zone storage, a media scan
     * otherwise.
     */
    public static void galleryAddPic(Context context, String path) {
        if (path == null || !new File(path).isFile()) {
            return;
        }
        if (isZoneStorage()) {
            if (isImage(path)) {
                AlbumContentUtil.getUtil().addNewPhotoRecord(path);
            } else {
                AlbumContentUtil.getUtil().addNewVideoRecord(path);
            }
        } else {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    /**
     * Has every file under dir scanned again by the media scanner.
     */
    public static void galleryAddPicFolder(Context context, String dir) {
        List<String> paths = new ArrayList<String>();
        collectFiles(new File(dir), paths);
        if (!paths.isEmpty()) {
            MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
        }
    }

    private static void collectFiles(File dir, List<String> list) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collectFiles(f, list);
            } else {
                list.add(f.getAbsolutePath());
            }
        }
    }

    /**
     * With zone storage, copies a new photo or video into the system gallery (the album keeps the
     * file).
     */
    public static void moveToZoneStorageIfNeeded(File file) {
        if (file == null || !isZoneStorage()) {
            return;
        }
        if (isImage(file.getName())) {
            AlbumContentUtil.getUtil().addNewPhotoRecord(file.getAbsolutePath());
        } else {
            AlbumContentUtil.getUtil().addNewVideoRecord(file.getAbsolutePath());
        }
    }

    /**
     * Moves a downloaded or captured picture into the current user's album (when it is elsewhere)
     * and publishes it to the gallery.
     */
    public static void moveBitmap(String path) {
        File src = new File(path);
        if (!src.isFile()) {
            return;
        }
        File album = new File(userImagePath());
        File dst = new File(album, src.getName());
        if (!album.equals(src.getParentFile())) {
            if (!src.renameTo(dst)) {
                if (copySdcardFile(src.getAbsolutePath(), dst.getAbsolutePath()) != 0) {
                    return;
                }
                src.delete();
            }
        }
        AlbumContentUtil.getUtil().addNewPhotoRecord(dst.getAbsolutePath());
    }

    /**
     * A content Uri (through the app's FileProvider) other apps may be given for file.
     */
    public static Uri getUriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static Uri getUriFromFilePath(Context context, String path) {
        return getUriFromFile(context, new File(path));
    }

    /**
     * A writable Uri for a new video named name in the current user's video folder (recorders
     * open it with "rw").
     */
    public static Uri getVideoUriAboveQ(String name) {
        return getUriFromFile(appContext(), new File(userVideoPath(), name));
    }
}
