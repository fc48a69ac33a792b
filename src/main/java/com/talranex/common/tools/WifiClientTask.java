/*
 * Sends one file to a server over a TCP socket in the background while a horizontal progress
 * dialog shows the percentage sent. The stream carries a 10-digit zero-padded name length, then
 * the UTF-8 name with a type suffix appended, then a 10-digit file length and then the raw bytes.
 * Success and failure are reported by toasts posted to the UI thread. On every outcome a
 * UPLOAD_FINISH message carrying the part of the file name before its first '#' is posted to the
 * handler one second later.
 */
package com.talranex.common.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.calravex.hplayer.util.Log;
import com.talranex.model.HomeworkList;
import com.rendaren.ipc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import me.drakeet.support.toast.ToastCompat;

public class WifiClientTask extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "HOMEWORK";

    private Context context;

    private FileTransfer fileTransfer;

    private String mServerIP;

    private Handler mHandler;

    private ProgressDialog progressDialog;

    public static final int UPLOAD_FINISH = 10001;
    private HomeworkList.HomeworkType homeworkType;
    private String fileNameSuffiex;

    private static final int IMAGE_PORT = 8089;
    private static final int FILE_PORT = 5159;

    public static final int ENABLE_BUTTON_DELAY = 1000;

    /**
     * Tag appended to the sent file name. HOMEWORK_FILE falls to the default branch and adds
     * nothing, while "a.jpg" sent as HOMEWORK_PICTURE goes out as "a.jpg#Picture".
     */
    public enum FileNameSuffix {
        HOMEWORK_PICTURE, HOMEWORK_FILE,MESSAGE_PICTURE;

        public String getCode() {
            switch (this) {
                case HOMEWORK_PICTURE:
                    return "#Picture";
                case MESSAGE_PICTURE:
                    return "#OstecPicture";
                default:
                    return "";
            }
        }
    }

    public WifiClientTask(Context context, FileTransfer fileTransfer, String ip, FileNameSuffix fileNameSuffix, Handler handler) {
        this.fileTransfer = fileTransfer;
        this.context = context;
        this.mServerIP = ip;
        this.mHandler = handler;
        // With a null context no dialog is built and no toasts are shown. A non-null context must
        // be an Activity, since the toasts are posted through a cast to Activity.
        if (context != null) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条dialog风格
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("正在发送文件");
            progressDialog.setMax(100);
        }
        fileNameSuffiex = fileNameSuffix.getCode();
    }

    @Override
    protected void onPreExecute() {
        // Any failure to show the dialog is swallowed so the transfer still runs.
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
        Log.e(TAG, "onPreExecute");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Socket clientSocket = null;
        OutputStream os = null;
        InputStream is = null;
        int port = FILE_PORT;

        try {
            fileTransfer.setMd5("");

            // A null server address skips the transfer, shows the not-connected toast and returns
            // false.
            if (mServerIP != null) {
                // 创建一个客户端连接
                clientSocket = new Socket();
                // Binding to null picks an ephemeral local port and any local address; connect
                // then waits up to 10000 ms before failing into the catch block.
                clientSocket.bind(null);
                clientSocket.connect(new InetSocketAddress(mServerIP, port), 10000);
                os = clientSocket.getOutputStream();

                long length = fileTransfer.getFileLength();
                // 写入文件名长度及文件名
                byte[] fileNameBytes = (fileTransfer.getFileName() + fileNameSuffiex).getBytes(Charset.forName("utf8"));
                String sNameLength = getFormatedLengthString(fileNameBytes.length);
                Log.i("WifiClientTask", "name :" + fileTransfer.getFileName() + " length:" + sNameLength);
                os.write(sNameLength.getBytes());
                os.flush();
                os.write(fileNameBytes);
                os.flush();
                // 写入文件长度
                os.write(getFormatedLengthString((int) length).getBytes());
                os.flush();

                // 读文件
                File file = new File(fileTransfer.getFilePath());
                is = new FileInputStream(file);
                byte[] buf = new byte[512];
                int len = 0;
                long total = 0;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                    total += len;
                    // Percentage of the announced length sent so far: a 1536-byte file read in
                    // 512-byte chunks reports 33, 66 and 100. An empty file never enters the loop,
                    // so a length of 0 is never divided by.
                    int progress = (int) (total * 100 / length);
                    publishProgress(progress);
                }
                os.flush();
                os.close();
                is.close();
                clientSocket.close();
                // Nulling the references after closing keeps the finally block from closing them a
                // second time.
                clientSocket = null;
                os = null;
                is = null;

                if (context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastCompat.makeText(context, R.string.str_send_success, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return true;
            } else if (context != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(context, R.string.str_not_connect_to_upload_server, Toast.LENGTH_SHORT).show();
                    }
                });

                return false;
            }

            return false;
        } catch (Exception e) {
            // Any failure while connecting, writing or reading the file lands here and returns
            // false after the same not-connected toast.
            e.printStackTrace();
            if (context != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(context, R.string.str_not_connect_to_upload_server, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            Log.e(TAG, "文件发送异常 Exception: " + e.getMessage());

            return false;
        } finally {
            // 流的关闭
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on every outcome, including a null server address, so a non-null handler learns
            // the upload ended after ENABLE_BUTTON_DELAY, 1000 ms.
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(UPLOAD_FINISH);
                // Splits the name without the suffix, so "a#b.jpg" yields "a". A name made only of
                // '#' characters splits into an empty array, and msg.obj then stays unset.
                String[] temp = fileTransfer.getFileName().split("#");
                if (temp.length > 0) {
                    msg.obj = temp[0];
                }
                mHandler.sendMessageDelayed(msg, ENABLE_BUTTON_DELAY);
            }
        }

    }

    /**
     * Left-pads with zeros to 10 characters, so 42 becomes "0000000042". Strings of ten or more
     * characters are returned unchanged, and any non-negative int fits in 10 digits.
     */
    private String getFormatedLengthString(int length) {
        String lengthString = String.valueOf(length);
        if (lengthString.length() >= 10) {
            return lengthString;
        }
        int appendCount = 10 - lengthString.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < appendCount; i++) {
            builder.append("0");
        }
        builder.append(lengthString);
        return builder.toString();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.e(TAG, "onProgressUpdate " + values[0]);
        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Closes the dialog once the task ends; exceptions are logged, not rethrown.
        try {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
