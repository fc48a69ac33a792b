package com.talranex.common.tools;

import com.calravex.hplayer.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A small FTP client (commons-net) for the files the teacher's PC serves: connect and log in,
 * download one file in binary passive mode with progress, log out and disconnect.
 */
public class EasyFTP {

    private static final String TAG = "EasyFTP";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int DATA_TIMEOUT = 30 * 1000;

    /**
     * Reports a download. Only the progress is reported from here; the caller (FTPDownloadTask)
     * reports the finish, the retries and the final failure.
     */
    public interface EasyFTPDownloadListener {
        /** Progress in percent (0 to 100) of the remote file's size. */
        void downloadProgressUpdate(float rate);

        void downloadFinish(String path);

        /** A failed attempt; the argument is a string resource id telling what follows. */
        void downloadException(int resId);

        void downloadFailed();
    }

    private final FTPClient mFtpClient = new FTPClient();
    private EasyFTPDownloadListener mListener;

    public EasyFTP() {
        mFtpClient.setControlEncoding("UTF-8");
        mFtpClient.setConnectTimeout(CONNECT_TIMEOUT);
        mFtpClient.setDataTimeout(DATA_TIMEOUT);
    }

    public void setCopyStreamListener(EasyFTPDownloadListener listener) {
        mListener = listener;
    }

    /**
     * Connects to host:port and logs in, then switches to passive binary transfers.
     *
     * @throws IOException when the server refuses the connection or the login
     */
    public void connect(String host, int port, String userName, String password) throws Exception {
        mFtpClient.connect(host, port);
        if (!FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
            String reply = mFtpClient.getReplyString();
            mFtpClient.disconnect();
            throw new IOException("FTP server refused connection: " + reply);
        }
        if (!mFtpClient.login(userName, password)) {
            String reply = mFtpClient.getReplyString();
            mFtpClient.disconnect();
            throw new IOException("FTP login failed: " + reply);
        }
        mFtpClient.enterLocalPassiveMode();
        mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /**
     * Downloads remoteFile into localFile (its folder is created). A failed transfer leaves no
     * partial file behind.
     *
     * @return whether the server sent the whole file
     */
    public boolean downloadFile(String remoteFile, String localFile) throws Exception {
        final long size = remoteSize(remoteFile);
        File file = new File(localFile);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        mFtpClient.setCopyStreamListener(new CopyStreamAdapter() {
            @Override
            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                if (mListener != null && size > 0) {
                    mListener.downloadProgressUpdate(Math.min(100f, totalBytesTransferred * 100f / size));
                }
            }
        });
        boolean success = false;
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            success = mFtpClient.retrieveFile(remoteFile, out);
        } finally {
            out.close();
            mFtpClient.setCopyStreamListener(null);
            if (!success) {
                file.delete();
            }
        }
        Log.i(TAG, "download " + remoteFile + " to " + localFile + " " + success + " " + mFtpClient.getReplyString());
        if (success && mListener != null && size == 0) {
            mListener.downloadProgressUpdate(100f);
        }
        return success;
    }

    /** The remote file's size from the SIZE command, or -1 when the server does not tell it. */
    private long remoteSize(String remoteFile) {
        try {
            String size = mFtpClient.getSize(remoteFile);
            if (size != null) {
                return Long.parseLong(size.trim());
            }
        } catch (IOException | NumberFormatException e) {
            Log.i(TAG, "no size for " + remoteFile + ": " + e.getMessage());
        }
        return -1;
    }

    public void logout() throws IOException {
        if (mFtpClient.isConnected()) {
            mFtpClient.logout();
        }
    }

    public void disconnect() throws IOException {
        if (mFtpClient.isConnected()) {
            mFtpClient.disconnect();
        }
    }
}
