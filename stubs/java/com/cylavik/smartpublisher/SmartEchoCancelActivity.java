/*
 * Stand-in for the vendor publisher SDK's com.cylavik.smartpublisher.SmartEchoCancelActivity (an
 * echo-cancelling audio helper that pushes the microphone to an RTMP URL and plays the teacher's
 * audio stream). A plain stand-in: there is no audio device or RTMP peer on this host, so it only
 * keeps which URL is being pushed and played; only the members the project calls.
 */
package com.cylavik.smartpublisher;

import android.content.Context;
import android.util.Log;

public class SmartEchoCancelActivity {
    private static final String TAG = "SmartEchoCancel";

    private Context mContext;
    private String mPushUrl;
    private String mPlayUrl;

    /** Binds the helper to the application; it is a plain object, not a screen. */
    public void onCreate(Context context) {
        mContext = context.getApplicationContext();
        Log.i(TAG, "created");
    }

    /** Starts pushing the microphone to url, replacing a push already running. */
    public void startPush(String url) {
        if (mContext == null || url == null || url.isEmpty()) {
            Log.i(TAG, "startPush ignored: " + url);
            return;
        }
        mPushUrl = url;
        Log.i(TAG, "push to " + url);
    }

    /** Starts playing the audio stream at url, replacing a playback already running. */
    public void startPlay(String url) {
        if (mContext == null || url == null || url.isEmpty()) {
            Log.i(TAG, "startPlay ignored: " + url);
            return;
        }
        mPlayUrl = url;
        Log.i(TAG, "play " + url);
    }

    public void stopPush() {
        Log.i(TAG, "stop push " + mPushUrl);
        mPushUrl = null;
    }

    public void stopPlay() {
        Log.i(TAG, "stop play " + mPlayUrl);
        mPlayUrl = null;
    }

    /** Stops both directions and releases the context. */
    public void finish() {
        stopPush();
        stopPlay();
        mContext = null;
    }

    /** The URL being pushed, or null when idle. */
    public String getPushUrl() {
        return mPushUrl;
    }

    /** The URL being played, or null when idle. */
    public String getPlayUrl() {
        return mPlayUrl;
    }
}
