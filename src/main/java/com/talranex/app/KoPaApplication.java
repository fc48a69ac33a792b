/*
 * Sets up app-wide services when the process starts: it applies a saved or system locale, opens
 * private preferences, installs the crash handler and the OkGo HTTP client, holds a Wi-Fi
 * multicast lock, and registers the camera and device search receivers. A lifecycle callback keeps
 * a static list of live activities and the current one, which finishUcamActivity and exitAppList
 * use to close screens. onTerminate unregisters the receivers and releases the lock. The static
 * instance is set in onCreate, so getAppContext returns null before that.
 */
package com.talranex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.calravex.hplayer.application.IApplication;
import com.calravex.hplayer.util.Log;
import com.calravex.hplayer.util.PathUtil;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.CrashHandler;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.Tools;
import com.talranex.common.tools.VoicePlayManager;
import com.talranex.control.MainMenu;
import com.talranex.control.UcamActivity;
import com.rendaren.ipc.R;
import com.liulishuo.filedownloader.FileDownloader;
import com.lzy.okgo.OkGo;
import com.dortenia.rkapi.RKapi;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class KoPaApplication extends IApplication {

    /**
     * Assigned at the start of onCreate; getAppResources returns null while it is unset.
     */
    private static KoPaApplication instance;
    private SharedPreferences mSave;
    WifiManager.MulticastLock lock;
    WifiManager wm = null;
    /**
     * Shared by the lifecycle callbacks and the static methods; contains checks keep each activity
     * in it once, in the order it was first added.
     */
    static LinkedList<Activity> activityLinkedList = new LinkedList<>();

    public static KoPaApplication getAppContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }


    public SharedPreferences getSharePreference() {
        return mSave;
    }

    @Override
    public void onCreate() {
        // Setup runs in one try block, so an exception stops every later step and is only printed.
        try {
            // Set before any other setup so that helpers called during onCreate can already reach
            // getAppContext.
            instance = this;
            AlbumContentUtil.init(this);
            PathUtil.setAppName(ETVersion.getCurrentAppName());

            super.onCreate();
            FileDownloader.setupOnApplicationOnCreate(this);


            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
            String locale = shared.getString("set_locale", "");
            Locale lo;
            // An empty stored value means no language was chosen; English is forced only when the
            // system locale also has no language.
            if (locale == null || locale.equals("")) {
                lo = Locale.getDefault();
                String language = lo.getLanguage();
                if (language == null || language.equals("")) {
                    lo = Locale.ENGLISH;
                    Locale.setDefault(lo);
                    Configuration config = new Configuration();
                    config.locale = lo;
                    getBaseContext().getResources().updateConfiguration(config,
                            getBaseContext().getResources().getDisplayMetrics());
                }
            } else {
                // "zh-TW" is checked before the "zh" prefix, so it maps to Taiwan while "zh-HK" or
                // "zh" maps to China.
                if (locale.equals("zh-TW")) {
                    lo = Locale.TAIWAN;
                } else if (locale.startsWith("zh")) {
                    lo = Locale.CHINA;
                } else if (locale.equals("pt-BR")) {
                    lo = new Locale("pt", "BR");
                } else if (locale.equals("bn-IN") || locale.startsWith("bn")) {
                    lo = new Locale("bn", "IN");
                } else {
                    // Other tags keep only the language part, so "de-AT" becomes "de" and the
                    // region is dropped.
                    if (locale.contains("-")) {
                        locale = locale.substring(0, locale.indexOf('-'));
                    }
                    lo = new Locale(locale);
                }
                Locale.setDefault(lo);
                Configuration config = new Configuration();
                config.locale = lo;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            }


            // A separate private file from the default preferences that hold "set_locale";
            // getSharePreference returns it.
            mSave = getSharedPreferences("KopaApp", Context.MODE_PRIVATE);

            CrashHandler crashHandler = CrashHandler.getInstance();
            //Note that the first parameter is the context Context
            crashHandler.init(this);

            // Each OkGo request is retried up to 3 times.
            OkGo.getInstance().init(this)
                    .setRetryCount(3);

            registerActivityLifecycleCallbacks(new SwitchBackgroundCallbacks());

            if (wm == null)
                wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // The lock is created once and is reference counted, so each acquire needs a matching
            // release. The isHeld check keeps onCreate from adding a second reference.
            if (lock == null) {
                lock = wm.createMulticastLock("com.rendaren.kopa_wifi_edu");
                lock.setReferenceCounted(true);
                Log.i("handleResult", "createMulticastLock");
            }

            // While the lock is held, the Wi-Fi interface passes multicast packets to the app
            // instead of filtering them out.
            if (lock != null && !lock.isHeld()) {
                Log.i("handleResult", "acquire");
                lock.acquire();
            }

            if (Tools.Companion.isRK3399()) {
                RKapi.InitApi(this);
            }

            // These registrations are undone in onTerminate.
            CameraSearcher.INSTANCE.registerReceiver(this);
            DeviceSearchResponder.INSTANCE.registerReceiver(this);

            VoicePlayManager.getInstance(this).initSound(R.raw.photo2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        CameraSearcher.INSTANCE.unregisterReceiver(this);
        DeviceSearchResponder.INSTANCE.unregisterReceiver(this);
        stopWiFiLock();
    }

    /**
     * Releases one reference, and only if the lock is currently held.
     */
    public void stopWiFiLock() {
        Log.i("handleResult", "stopWiFiLock");
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }

    /**
     * Returns the activity last reported as started or resumed; nothing in this class resets it.
     */
    public Activity getCurActivity() {
        return curActivity;
    }

    /**
     * Finishes every tracked UcamActivity. Each one is removed from the list later, in
     * onActivityDestroyed.
     */
    public void finishUcamActivity(){
        for(Activity activity:activityLinkedList){
            if(activity instanceof UcamActivity){
                activity.finish();
            }
        }
    }

    private class SwitchBackgroundCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i("SwitchBackground", "onActivityCreated" + activity);
            // onActivityResumed adds activities too, so both paths check contains to avoid
            // duplicates.
            if (!activityLinkedList.contains(activity)) {
                activityLinkedList.add(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            curActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            curActivity = activity;
            if (!activityLinkedList.contains(activity)) {
                activityLinkedList.add(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Keeps the list limited to activities that have not been destroyed.
            activityLinkedList.remove(activity);
            Log.i("SwitchBackground", "onActivityDestroyed" + activity + " " + activityLinkedList.size());
            if (activity instanceof MainMenu) {
            }
        }
    }

    private Activity curActivity;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Lets callers track an activity by hand; an activity already in the list is ignored.
     */
    public static void addActivity(Activity activity) {
        if (!activityLinkedList.contains(activity)) {
            activityLinkedList.add(activity);
        }
    }

    public static void exitAppList() {
        // Works on a copy, so calls to finish cannot change the list being walked. pollLast
        // finishes the most recently added activity first; for example, with [MainMenu,
        // UcamActivity] the UcamActivity is finished before MainMenu.
        LinkedList<Activity> activityLinkedList = new LinkedList<>(KoPaApplication.activityLinkedList);
        Log.i("handleData", "total size " + activityLinkedList.size());
        while (true) {
            Activity activity = activityLinkedList.pollLast();
            if (activity == null) {
                break;
            }
            Log.i("handleData", "finish " + activity);
            activity.finish();
        }
        // The shared list is emptied after all activities are finished; the app's tasks are then
        // removed from recents before the process exits.
        KoPaApplication.activityLinkedList.clear();
        ActivityManager am = (ActivityManager) KoPaApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (ActivityManager.AppTask at : tasks) {
            at.finishAndRemoveTask();
        }

        System.exit(0);
    }

}
