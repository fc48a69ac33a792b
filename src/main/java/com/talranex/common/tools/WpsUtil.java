/*
 * Opens a document in an external editor app, identified by the package in CN_WPS_MOFFICE_ENG, by
 * sending its launch intent with extras. The extras select the open mode and ask the app to
 * broadcast save, close and key events. A receiver registered by openDocument turns those
 * broadcasts into WpsInterface callbacks and unregisters itself once the document is closed.
 * appBack brings this app's task forward again. The static helpers turn a Uri into a file path,
 * copying content-provider data into the external cache directory when no direct path is
 * available.
 */
package com.talranex.common.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.talranex.app.ETGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WpsUtil {
    private Activity mActivity;
    public static final String CN_WPS_MOFFICE_ENG = "cn.wps.moffice_eng";
    /**
     * Receives the save and close callbacks, so it must be non-null before a broadcast arrives.
     */
    public WpsInterface wpsInterface = null;
    private String fileName;
    private String fileUrl;
    /**
     * Caller-set value passed unchanged to doRequest.
     */
    public int param;
    /**
     * The receiver currently registered with mActivity, or null when none is registered.
     */
    private WpsCloseListener wpsCloseListener = null;
    /**
     * True opens the document for editing in openDocFile and lets save broadcasts reach doRequest;
     * false opens it read-only.
     */
    private Boolean canWrite = false;

    public WpsUtil(WpsInterface wpsInterface, String fileName, String fileUrl, Boolean canWrite, Activity context) {
        this.wpsInterface = wpsInterface;
        this.canWrite = canWrite;
        this.mActivity = context;
        this.fileName = fileName;
        this.fileUrl = fileUrl;

    }

    //检查是否安装wps
    public boolean checkWps() {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        PackageManager pm = mActivity.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(CN_WPS_MOFFICE_ENG);
        if (intent == null)
            return false;
        return true;
    }

    //打开文档
    public void openDocument() {
        openDocument(null);
    }

    /**
     * A non-null simpleFile is opened from local storage; null opens fileUrl instead. Exceptions
     * from either path are logged and swallowed.
     */
    public void openDocument(File simpleFile) {
        try {
            if(!ETGlobal.isZoneStorage()) {
                // An earlier receiver is unregistered before a new one is registered. Otherwise it
                // is unregistered on a close broadcast or a back-key broadcast.
                if (wpsCloseListener != null) {
                    mActivity.unregisterReceiver(wpsCloseListener);
                    wpsCloseListener = null;
                }
                wpsCloseListener = new WpsCloseListener();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.kingsoft.writer.back.key.down");
                intentFilter.addAction("com.kingsoft.writer.home.key.down");
                intentFilter.addAction("cn.wps.moffice.file.save");
                intentFilter.addAction("cn.wps.moffice.file.close");
                // From Android 13 runtime receivers need an export flag; RECEIVER_EXPORTED lets
                // broadcasts sent by the other app reach this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mActivity.registerReceiver(wpsCloseListener, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    mActivity.registerReceiver(wpsCloseListener, intentFilter);
                }
            }

            if (simpleFile != null){
                openDocWithSimple(simpleFile);
            }else {
                openDocFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openDocWithSimple(File localFile) {
        try {
            // fileUrl is overwritten so the path later passed to doRequest is this local file.
            fileUrl = localFile.getAbsolutePath();
            PackageManager pm = mActivity.getPackageManager();
            // This intent is null if the editor is not installed, and the calls below then throw
            // into this method's catch; checkWps tests for this beforehand.
            Intent intent = pm.getLaunchIntentForPackage(CN_WPS_MOFFICE_ENG);
            Bundle bundle = new Bundle();
            bundle.putString("OpenMode", "Normal");
            bundle.putBoolean("EnterReviseMode",true);
            bundle.putBoolean("SendSaveBroad", true);
            bundle.putBoolean("SendCloseBroad", true);            // 开启打开关闭广播
            bundle.putBoolean("HomeKeyDown", true);               //开启按下Home键广播
            bundle.putBoolean("BackKeyDown", true);               //开启按下返回键关闭的广播
            bundle.putBoolean("EnterReviseMode",true);            //进入修订模式
            bundle.putBoolean("IsShowView", false);
            bundle.putBoolean("AutoJump", true);
            bundle.putString("ThirdPackage", mActivity.getPackageName()); // 第三方软件的包名,
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = ETGlobal.getUriFromFile(mActivity,localFile);
                mActivity.grantUriPermission("com.rendaren.kopa_wifi_edu",uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // setFlags replaces the flags just added, so the intent carries only the two grant
                // flags.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(uri,"*/*");
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(localFile),"*/*");
            }
            intent.putExtras(bundle);
            mActivity.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once the activity is started and false if no activity handles the intent; the
     * data Uri is parsed directly from fileUrl.
     */
    boolean openDocFile() {

        try {
            PackageManager pm = mActivity.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(CN_WPS_MOFFICE_ENG);
            Bundle bundle = new Bundle();
            if (canWrite) {
                // 设置为批阅模式,否则为只读模式
                bundle.putString("OpenMode", "Normal");
                bundle.putBoolean("EnterReviseMode",true);
            } else {

                bundle.putString("OpenMode", "ReadOnly");
            }

            bundle.putBoolean("SendSaveBroad", true);             //开启保存广播
            bundle.putBoolean("SendCloseBroad", true);            // 开启打开关闭广播
            bundle.putBoolean("HomeKeyDown", true);               //开启按下Home键广播
            bundle.putBoolean("BackKeyDown", true);               //开启按下返回键关闭的广播
            bundle.putBoolean("EnterReviseMode",true);            //进入修订模式
            bundle.putBoolean("IsShowView", false);
            bundle.putBoolean("AutoJump", true);
            bundle.putString("ThirdPackage", mActivity.getPackageName()); // 第三方软件的包名,

            intent.setAction(Intent.ACTION_VIEW);                     //执行的动作
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);           //设置标记
            intent.setData(Uri.parse(fileUrl));                      //文件路径
            intent.putExtras(bundle);
            mActivity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 将本应用的任务切回前台
    public void appBack() {
        // Walks up to 100 running tasks and restarts the top activity of the first task belonging
        // to this package, which brings that task to the front; nothing happens if no task
        // matches.
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo taskInfo : activityManager.getRunningTasks(100)) {
            if (taskInfo.topActivity.getPackageName().equals(mActivity.getPackageName())) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(mActivity.getPackageName(), taskInfo.topActivity.getClassName()));
                mActivity.startActivity(intent);
                break;
            }
        }
    }


    /**
     * Callbacks from the receiver, invoked on the main thread because it is registered without a
     * handler.
     */
    public interface WpsInterface {
        void doFinish();//WPS关闭时回调

        void doRequest(String saveFileUrl, String fileUrl, int param); //文件保存后回调
    }

    /**
     * An inner class so it can read canWrite, fileUrl and param and clear the outer
     * wpsCloseListener.
     */
    private class WpsCloseListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.i("WpsCloseListener", "intent.getAction:" + intent.getAction());
                // Save broadcasts carry the saved file path in the SavePath extra and are
                // forwarded only when canWrite is true.
                if (intent.getAction().equals("cn.wps.moffice.file.save")) {
                    Bundle bundle = intent.getExtras();
                    String fileSavePath = bundle.getString("SavePath");
                    Log.i("WpsCloseListener", "fileSavePath:" + fileSavePath);
                    if (canWrite) {
                        wpsInterface.doRequest(fileSavePath, fileUrl, param);
                    }
                } else if (intent.getAction().equals("cn.wps.moffice.file.close") || intent.getAction().equals("com.kingsoft.writer.back.key.down")) {
                    // File close and back-key broadcasts end the session and unregister the
                    // receiver. Home-key broadcasts match no branch, so the receiver stays
                    // registered after them.
                    wpsInterface.doFinish();
                    if (wpsCloseListener != null) {
                        mActivity.unregisterReceiver(wpsCloseListener);
                        wpsCloseListener = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A Uri without a scheme is treated as a file path, content Uris go through the content
     * resolver, and any other scheme falls through to its path part. For example, "/sdcard/a.doc"
     * parsed as a Uri has no scheme and returns that same path.
     */
    public static String getFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        switch (uri.getScheme() == null ? "file" : uri.getScheme()) {
            case "content":
                return getFilePathFromContentUri(context, uri);
            case "file":
            default:
                return new File(uri.getPath()).getAbsolutePath();
        }
    }

    private static String getFilePathFromContentUri(Context context, Uri uri) {
        String path = null;
        if (uri == null) {
            return null;
        }
        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
        // Only the first row is read; null is returned when the query yields no cursor or no rows.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the provider lacks the DATA column; the file is
                // then copied out under its display name instead.
                if (columnIndex > -1) {
                    path = cursor.getString(columnIndex);
                } else {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    path = getPathFromInputStreamUri(context, uri, displayName);
                }
            }
            cursor.close();
        }
        return path;
    }

    private static String getPathFromInputStreamUri(Context context, Uri uri, String displayName) {
        String path = null;
        String uriAuthority = uri.getAuthority();
        // A Uri without an authority yields null. Any error while opening or copying the stream is
        // ignored and also yields null.
        if (uriAuthority != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(context, inputStream, displayName);
                path = file.getPath();
            } catch (Exception e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return path;
    }

    private static File createTemporalFileFrom(Context context,
                                               InputStream inputStream, String fileName) throws IOException {

        if (inputStream != null) {
            int read;
            byte[] buffers = new byte[8192];

            // Only the last path element of the display name is kept, and names that are empty,
            // "." or ".." are rejected. The copy therefore stays directly in the external cache
            // directory, so "../docs/a.doc" becomes "a.doc".
            String name = new File(fileName).getName();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            File targetFile = new File(context.getExternalCacheDir(), name);
            // An existing file of the same name is deleted first, so a later copy replaces an
            // earlier one.
            if (targetFile.exists()) targetFile.delete();
            OutputStream outputStream = new FileOutputStream(targetFile);
            try {
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }

                outputStream.flush();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return targetFile;
        } else {
            return null;
        }
    }
}
