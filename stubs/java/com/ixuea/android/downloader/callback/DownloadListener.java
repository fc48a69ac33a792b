// Stand-in for the ixuea downloader's DownloadListener, which is not served. Called on the main
// thread.
package com.ixuea.android.downloader.callback;

import com.ixuea.android.downloader.exception.DownloadException;

public interface DownloadListener {
    void onStart();

    void onWaited();

    void onPaused();

    void onDownloading(long progress, long size);

    void onRemoved();

    void onDownloadSuccess();

    void onDownloadFailed(DownloadException e);
}
