// Stand-in for the ixuea downloader's DownloadException, which is not served.
package com.ixuea.android.downloader.exception;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
