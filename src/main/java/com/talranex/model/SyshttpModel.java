/*
 * Lazily created singleton that queues an HttpModelWorker for each URL and parameter list on a
 * fixed pool of six threads. The result goes to the handler BaseModel's getHandler returns for the
 * key.
 */
package com.talranex.model;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

public class SyshttpModel extends BaseModel {
    private static SyshttpModel mSysSetModel = null;

    private static final int POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 6;
    private static final int KEEP_ALIVE_TIME = 4;
    private HttpModelWorker mModelWorker;
    private ExecutorService executorService = Executors.newFixedThreadPool(MAX_POOL_SIZE);

    public static synchronized SyshttpModel getInstance() {
        if (mSysSetModel == null) {
            mSysSetModel = new SyshttpModel();
        }
        return mSysSetModel;
    }

    private SyshttpModel() {
    }
    public void send(String which, String url, List<NameValuePair> nvps) {
        HttpModelWorker worker = new HttpModelWorker(url, nvps, getHandler(which));
        // Only the latest worker is kept here; earlier ones keep running in the pool.
        mModelWorker = worker;
        executorService.execute(worker);
    }

    /**
     * After shutdown the executor rejects further send calls, since getInstance keeps returning
     * this instance.
     */
    public void closeAllService() {
        executorService.shutdown();
    }
}
