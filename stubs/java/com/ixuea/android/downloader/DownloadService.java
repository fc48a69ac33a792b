// Stand-in for the ixuea downloader's DownloadService, which is not served: a small replacement
// whose manager downloads each DownloadInfo through okhttp3 on two worker threads into its path,
// reporting to the listener on the main thread.
package com.ixuea.android.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixuea.android.downloader.callback.DownloadListener;
import com.ixuea.android.downloader.callback.DownloadManager;
import com.ixuea.android.downloader.domain.DownloadInfo;
import com.ixuea.android.downloader.exception.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadService {
    private static DownloadManager downloadManager;

    /**
     * The context argument is ignored and no Android service is started, unlike the library's
     * DownloadService, which is a Service and builds its manager from the context.
     */
    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new Manager();
        }
        return downloadManager;
    }

    private static final class Manager implements DownloadManager {
        private final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        private final ExecutorService executor = Executors.newFixedThreadPool(2);
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<DownloadInfo> downloading = new ArrayList<>();

        @Override
        public void download(final DownloadInfo info) {
            synchronized (downloading) {
                info.setStatus(DownloadInfo.STATUS_WAIT);
                downloading.add(info);
            }
            post(info, new Call() {
                public void on(DownloadListener l) {
                    l.onWaited();
                }
            });
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetch(info);
                }
            });
        }

        @Override
        public List<DownloadInfo> findAllDownloading() {
            synchronized (downloading) {
                return new ArrayList<>(downloading);
            }
        }

        private void fetch(final DownloadInfo info) {
            info.setStatus(DownloadInfo.STATUS_DOWNLOADING);
            post(info, new Call() {
                public void on(DownloadListener l) {
                    l.onStart();
                }
            });
            File file = new File(info.getPath());
            try {
                Response response = client.newCall(new Request.Builder().url(info.getUrl()).build()).execute();
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    final long size = body.contentLength();
                    info.setSize(size);
                    File dir = file.getParentFile();
                    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    InputStream in = body.byteStream();
                    // The file is always written from byte zero, unlike the library, which can
                    // resume a partly downloaded file.
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[16384];
                        long done = 0;
                        long lastReport = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            info.setProgress(done);
                            if (done - lastReport >= 256 * 1024) {
                                lastReport = done;
                                final long progress = done;
                                post(info, new Call() {
                                    public void on(DownloadListener l) {
                                        l.onDownloading(progress, size);
                                    }
                                });
                            }
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    response.close();
                }
                finish(info, DownloadInfo.STATUS_COMPLETED, null);
            } catch (IOException e) {
                file.delete();
                finish(info, DownloadInfo.STATUS_ERROR, new DownloadException(e.getMessage(), e));
            }
        }

        private void finish(DownloadInfo info, int status, final DownloadException error) {
            synchronized (downloading) {
                info.setStatus(status);
                downloading.remove(info);
            }
            post(info, new Call() {
                public void on(DownloadListener l) {
                    if (error == null) {
                        l.onDownloadSuccess();
                    } else {
                        l.onDownloadFailed(error);
                    }
                }
            });
        }

        /**
         * Only onWaited, onStart, onDownloading and the success or failure calls are made in this
         * stub; onPaused and onRemoved never fire, unlike in the library, which calls them when a
         * download is paused or removed.
         */
        private interface Call {
            void on(DownloadListener listener);
        }

        private void post(final DownloadInfo info, final Call call) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    DownloadListener listener = info.getDownloadListener();
                    if (listener != null) {
                        call.on(listener);
                    }
                }
            });
        }
    }
}
