package com.calravex.hplayer.application;

import android.app.Application;

/**
 * Base application of the player module. It keeps the one application instance, so code without
 * a Context at hand (path helpers) can reach the application's folders.
 */
public class IApplication extends Application {

    private static IApplication sInstance;

    public IApplication() {
        // Set on construction; the instance can be used as a Context once the system has attached
        // it, which happens before any component or onCreate runs.
        sInstance = this;
    }

    /**
     * The running application, or null before it has been created.
     */
    public static IApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
