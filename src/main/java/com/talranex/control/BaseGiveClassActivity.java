package com.talranex.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.calravex.hplayer.util.Log;
import com.talranex.common.tools.RecordScreenHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the screens that show the teacher's class. It keeps the screen on, ends on message 9011,
 * and closes by itself when no sign of the class (9049, or a subclass calling
 * restartFinishRunnable) arrives within FINISH_TIMEOUT. It also offers screen snapshots and screen
 * recording through RecordScreenHelper.
 */
public class BaseGiveClassActivity extends Activity {
    private static final String TAG = "BaseGiveClassActivity";
    /**
     * How long the class may go without a sign of life before shouldFinish is asked.
     */
    public static final long FINISH_TIMEOUT = 30000;

    protected RecordScreenHelper recordScreenHelper;
    protected boolean isRecordingScreen = false;

    private final Handler mFinishHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "no sign of the class for " + FINISH_TIMEOUT + " ms");
            shouldFinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        recordScreenHelper = new RecordScreenHelper(this);
        EventBus.getDefault().register(this);
        restartFinishRunnable();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message message) {
        if (message.what == 9011) {
            finish();
        } else if (message.what == 9049) {
            restartFinishRunnable();
        }
    }

    /**
     * Starts the finish timer again from now.
     */
    protected void restartFinishRunnable() {
        mFinishHandler.removeCallbacks(mFinishRunnable);
        mFinishHandler.postDelayed(mFinishRunnable, FINISH_TIMEOUT);
    }

    /**
     * Called when the finish timer runs out; subclasses may keep the class open instead.
     */
    protected void shouldFinish() {
        finish();
    }

    /**
     * Asks for the screen-capture consent; recording starts in onActivityResult (code 1001).
     */
    protected void startRecordScreen() {
        recordScreenHelper.startRecordScreen();
    }

    protected void stopRecordScreen() {
        recordScreenHelper.stopRecordScreen();
    }

    /**
     * Takes one screen snapshot with the consent result of code 1000.
     */
    protected void startSnapshotService(int resultCode, Intent data) {
        recordScreenHelper.startSnapshotService(resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RecordScreenHelper.REQUEST_MEDIA_PROJECTION_SNAPSHOT_SCREEN) {
            if (resultCode == Activity.RESULT_OK) {
                startSnapshotService(resultCode, data);
            }
        } else if (requestCode == RecordScreenHelper.REQUEST_MEDIA_PROJECTION_RECORD_SCREEN) {
            if (resultCode == Activity.RESULT_OK) {
                // The consent dialog is given time to close, so it is not in the recording.
                isRecordingScreen = true;
                mFinishHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recordScreenHelper.startRecordScreenService(resultCode, data);
                    }
                }, 500);
            }
        }
    }

    @Override
    public void finish() {
        MainMenu.giveClassActivity = null;
        MainMenu.isGivingClass = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the finish timer and a recording start still waiting for the consent dialog.
        mFinishHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
