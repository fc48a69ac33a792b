/*
 * Lazily created singleton that queues ModelWorker tasks on a fixed pool of six threads. Each
 * worker gets the handler that BaseModel's getHandler returns for the given key.
 */
package com.talranex.model;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SysSetModel extends BaseModel {
    private static SysSetModel mSysSetModel = null;

    private static final int POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 6;
    private static final int KEEP_ALIVE_TIME = 4;
    private ModelWorker mModelWorker;
    private ExecutorService executorService = Executors.newFixedThreadPool(MAX_POOL_SIZE);

    public static synchronized SysSetModel getInstance() {
        if (mSysSetModel == null) {
            mSysSetModel = new SysSetModel();
        }
        return mSysSetModel;
    }

    private SysSetModel() {
    }
    public void send(String which, W5Data data, ModelWorker.AsyncWorker task) {
        ModelWorker worker = new ModelWorker(data, getHandler(which), task);
        // Only the latest worker is kept here; earlier ones keep running in the pool.
        mModelWorker = worker;
        executorService.execute(worker);
    }

    /**
     * After shutdown the executor rejects further send calls, and getInstance still returns this
     * same instance.
     */
    public void closeAllService() {
        executorService.shutdown();
    }
}
