/*
 * Downloads one file over FTP on the IO thread pool from ThreadManager, retrying a failed transfer
 * after a two second pause. Progress, retries and final failure are reported through an
 * EasyFTP.EasyFTPDownloadListener. A static list of file names marks downloads under way, so a
 * fresh request for the same name is dropped. On success the saved path is posted on the default
 * EventBus in an android.os.Message whose what is the caller's msgType.
 */
package com.talranex.common.tools;

import android.os.Message;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.rendaren.ipc.R;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public final class FTPDownloadTask {
    //共享下载列表
    public static ArrayList<String> downloadList = new ArrayList<>();

    /**
     * Returns at once. Callers start with retryCount 0 and the method requeues itself with higher
     * counts; the remote fetch uses only the file name of filePath, while the local file is path +
     * separator + realFileName.
     */
    public static void downloadFile(final String serverIP, final String filePath, final String realFileName, final String path, final int msgType, final EasyFTP.EasyFTPDownloadListener listener, final int retryCount){

        Runnable task = new Runnable() {
            @Override
            public void run() {

                EasyFTP ftp = null;
                boolean success = false;
                String fileName = ETGlobal.getFileNameFromFullPath(filePath);
                String destination = path + File.separator + realFileName;
                boolean skip;
                synchronized (downloadList) {
                    // A listed name blocks only a first attempt (retryCount 0 or below), because a
                    // failed attempt leaves its name in the list for its retries; check and add
                    // share one lock so two first requests can't both pass.
                    skip = downloadList.contains(fileName) && retryCount <= 0;
                    if (!skip && !downloadList.contains(fileName)) {
                        downloadList.add(fileName);
                    }
                }
                if (skip) {
                    Log.i("EDUAPI", "file exists , won't download");
                } else {
                    Log.i("EDUAPI", "download from " + serverIP + " " + filePath + " to " + path + " retry for " + retryCount);
                    Log.i("EDUAPI", "download to " + destination);

                    //重试次数未超过最大允许值时进行下载
                    if (retryCount < 3) {
                        // Counts 0, 1 and 2 try the transfer, so a file gets at most three
                        // attempts; the task with count 3 only clears the name and reports
                        // failure.
                        ftp = new EasyFTP();
                        try {

                            ftp.setCopyStreamListener(listener);
                            ftp.connect(serverIP, 2356, "admin", "admin");
                            Log.i("EDUAPI", "connect success?");
                            // Any exception from connect or download is caught below and leaves
                            // success false, so it is handled like a failed transfer.
                            success = ftp.downloadFile(fileName, destination);
                            if (success) {
                                Log.i("EDUAPI", "down load success");
                                Message msg = new Message();
                                msg.what = msgType;
                                msg.obj = destination;
                                EventBus.getDefault().post(msg);
                                if (listener != null) {
                                    listener.downloadFinish(destination);
                                }
                                Log.i("EDUAPI", "post message " + msg.what + " " + destination);
                            } else {
                                Log.i("EDUAPI", "down load fail");
                            }

                        } catch (Exception e) {
                            Log.i("EDUAPI", "downloadFile Failure?  " + e.getLocalizedMessage());
                            e.printStackTrace();
                            String strError = "Failure : " + e.getLocalizedMessage();
                        }
                       // The session is closed whether or not the transfer worked; errors here are
                       // only logged.
                       try{
                           ftp.logout();
                           ftp.disconnect();
                       }catch (Exception e){
                           Log.i("EDUAPI" , "logout and disconnect exception " + e.getLocalizedMessage());
                       }

                        if (success) {
                            synchronized (downloadList) {
                                downloadList.remove(fileName);
                            }
                        } else {
                            //失败等两秒再试
                            try {
                                Thread.sleep(2 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // downloadException gets the R.string.str_retry resource id, then a
                            // fresh task with retryCount + 1 is queued and this one ends.
                            if (listener != null) {
                                listener.downloadException(R.string.str_retry);
                            }
                            //如果失败
                            downloadFile(serverIP, filePath, realFileName, path, msgType, listener, retryCount + 1);
                            Log.i("EDUAPI", "going to retry for " + (retryCount + 1));
                        }
                    } else {
                        //重试次数超过最大允许值,通知下载失败
                        Log.i("EDUAPI" , "retry exceed max count");
                        synchronized (downloadList) {
                            downloadList.remove(fileName);
                        }
                        Log.i("EDUAPI" , "download fialed");
                        if (listener != null) {
                            listener.downloadFailed();
                        }
                    }
                }
            }
        };
        ThreadManager.getIO().execute(task);
    }
}
