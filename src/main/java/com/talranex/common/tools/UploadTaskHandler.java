/*
 * Handles upload-finished messages for a weakly held activity and re-enables its upload button on
 * the UI thread. When the activity asks for it, a String payload is forwarded as a new message
 * with what 9043 on the default EventBus. Any class with the four interface methods can serve as
 * the activity. Every exception is swallowed, so a failure just drops the message.
 */
package com.talranex.common.tools;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class UploadTaskHandler extends Handler {
    private final WeakReference<UploadTaskHandlerActivity> mActivity;

    public UploadTaskHandler(UploadTaskHandlerActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // If the activity has been collected, get() returns null, and the isFinishing call
            // below throws; the outer catch absorbs that, so the message is dropped.
            UploadTaskHandlerActivity activity = mActivity.get();
            switch (msg.what) {
                case WifiClientTask.UPLOAD_FINISH: {
                    // A finishing activity gets neither the button update nor the event post.
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.getUploadButton().setEnabled(true);
                                    activity.getUploadButton().setAlpha(1);
                                    if (activity.shouldPostNotification()) {
                                        //EventBus
                                        if (msg.obj instanceof String) {
                                            Message message = new Message();
                                            message.what = 9043;
                                            message.obj = msg.obj;
                                            EventBus.getDefault().post(message);
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public interface UploadTaskHandlerActivity {
        boolean isFinishing();

        void runOnUiThread(Runnable action);

        Button getUploadButton();

        boolean shouldPostNotification();
    }
}
