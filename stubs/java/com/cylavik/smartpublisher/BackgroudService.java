// Stand-in for the vendor publisher SDK's com.cylavik.smartpublisher.BackgroudService.
// A plain stand-in: a started service that keeps running and does no publishing (no encoder here).
package com.cylavik.smartpublisher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BackgroudService extends Service {
    public static volatile boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
