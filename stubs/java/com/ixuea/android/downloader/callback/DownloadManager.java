// Stand-in for the ixuea downloader's DownloadManager, which is not served.
package com.ixuea.android.downloader.callback;

import com.ixuea.android.downloader.domain.DownloadInfo;

import java.util.List;

public interface DownloadManager {
    /** Queues the download; its listener hears onWaited, onStart, onDownloading, then success or failure. */
    void download(DownloadInfo downloadInfo);

    /** The downloads still waiting or running. */
    List<DownloadInfo> findAllDownloading();
}
