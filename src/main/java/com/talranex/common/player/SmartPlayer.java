/*
 * Plays an RTSP stream into a SurfaceView it creates, through one RtspClient at a time. The client
 * is created, replaced or shut down from three places: surfaceCreated on the surface callback
 * thread, and the switch and stop tasks on the ThreadManager pool. The lock orders those changes,
 * and the object monitor guards mStops. stop increments mStops so that a switch requested earlier
 * starts no client afterwards. surfaceCreated only configures a client and sends a handler
 * message, while play or a switch starts it. Recording writes MP4 through the current client to a
 * file path or, with zone storage, to a content URI descriptor.
 */
package com.talranex.common.player;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylavik.smartplayer.RGBAExternalRender;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.ThreadManager;
import com.talranex.presenter.UcamPresenter;
import com.quaverel.rtspclient.RtspClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmartPlayer implements VideoPlayer,
        SurfaceHolder.Callback {

    /**
     * Null means stopped for isStopped. play, startRecord and stopRecord read it without the lock.
     */
    RtspClient mRtspClient = null;

    SurfaceView mSurfaceView = null;

    UcamPresenter.RtspHandler mHandler;

    /**
     * These four values are copied into each newly created client.
     */
    public boolean mNeedToFixSPS601;
    public boolean mShouldDropFrame;
    public boolean mNeedFixLevelID;
    public int mFixedLevelID;

    /**
     * Serialises creation and replacement of mRtspClient between surfaceCreated, the
     * switchPlaybackUrl task and the shutdown task of stop.
     */
    Lock lock = new ReentrantLock();

    /** Counts the stops: a switch asked for before a stop starts no client after it. */
    private volatile int mStops = 0;

    /** Value of mStops when the current client was created. */
    private int mClientStops = 0;

    /**
     * Set on every client creation. The switch task shuts down an existing client only when this
     * is non-null.
     */
    String mLastPlayUrl = null;

    /**
     * surfaceCreated connects to this URL. A switch updates it, so a recreated surface reconnects
     * to the last switched URL.
     */
    String mPlayUrl;

    public SmartPlayer(String playurl,
                       UcamPresenter.RtspHandler handler,
                       boolean needToFixSPS601,
                       boolean shoudDropFrame,
                       boolean needFixLevelID,
                       int fixedID) {
        mPlayUrl = playurl;
        mHandler = handler;
        mNeedToFixSPS601 = needToFixSPS601;
        mShouldDropFrame = shoudDropFrame;
        mNeedFixLevelID = needFixLevelID;
        mFixedLevelID = fixedID;
    }

    @Override
    public synchronized void stop() {
        // Synchronized so that incrementing mStops cannot interleave with the switch task's check
        // of mStops and creation of a client.
        mHandler.retryCount = 0;
        mStops++;
        // Captured so the task shuts down this client only, not one created after the stop.
        final RtspClient client = mRtspClient;

        if (client != null) {

            Log.i("SmartPlayerCC", "stop play " + mRtspClient);
            // Shutdown runs on a pooled thread and stop returns at once. mRtspClient stays set
            // until that task runs, so the next log line still shows the old client and isStopped
            // can still be false. The task waits for a camera switch in progress (the lock); the
            // switch starts no client once the player is stopped.
            ThreadManager.getCache().execute(new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        // A switch, or a surface created meanwhile, has already shut the client down.
                        if (mRtspClient == client) {
                            mRtspClient.shutdown();
                            mRtspClient = null;
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            });
            Log.i("SmartPlayerCC", "after stop play " + mRtspClient);
        }
    }

    @Override
    public void finish() {
        // Also asynchronous: it returns before the client is shut down.
        stop();
    }


    @Override
    public void switchPlaybackUrl(final String url) {

        // Without a view there is nowhere to render, so newSurfaceView must be called first.
        if (mSurfaceView == null) {
            Log.i("SmartPlayerCC", "mSurfaceView == null");
            return;
        }

        // Example: mStops is 3 when the switch is requested, and stop runs before the task,
        // raising it to 4. The task then sees 3 != 4 and returns without creating a client.
        final int stops = mStops;
        ThreadManager.getCache().execute(new Runnable() {

            @Override
            public void run() {
                lock.lock();
                if (mRtspClient != null && mLastPlayUrl != null) {

                    Log.i("SmartPlayerCC", "stop play");
                    // The old client is shut down before the stop check, so even a switch that is
                    // abandoned still closes it. The retry count restarts for the new URL.
                    mRtspClient.shutdown(false);
                    mRtspClient = null;

                    mHandler.retryCount = 0;
                }
                // mStops is compared and the new client installed under the same monitor that stop
                // holds.
                synchronized (SmartPlayer.this) {
                    if (stops != mStops) {
                        // The player was stopped since the switch was asked for: it stays stopped.
                        lock.unlock();
                        return;
                    }

                    if (mRtspClient == null) {
                        Log.i("SmartPlayerCC", "switchPlaybackUrl play " + url);
                        mRtspClient = new RtspClient(url);
                        mPlayUrl = url;
                        mRtspClient.setHandler(mHandler);
                        mRtspClient.needToFixSPS601 = mNeedToFixSPS601;
                        mRtspClient.shouldDropFrame = mShouldDropFrame;
                        mRtspClient.needFixLevelID = mNeedFixLevelID;
                        mRtspClient.fixedLevelID = mFixedLevelID;
                        mLastPlayUrl = url;
                        // Tags the client with the stop count so surfaceCreated can tell it
                        // predates no stop.
                        mClientStops = stops;
                    }
                }

                // Binding and starting happen while the lock is still held, so stop's shutdown
                // task cannot run in between.
                mRtspClient.setSurfaceView(mSurfaceView);
                mRtspClient.start();

                lock.unlock();
            }
        });
    }

    /**
     * Paints the surface opaque black with one frame. It builds its own EGL display connection,
     * context and window surface, then destroys and terminates all of them, leaving nothing
     * current afterwards.
     */
    private void clearSurface(Surface surface) {
        // Create a new EGL context and surface
        EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);

        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is requested, from an RGBA 8-bit, ES2-renderable
        // attribute list.
        EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, configs.length, numConfigs, 0);
        EGLConfig eglConfig = configs[0];

        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        EGLContext eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        // Clear the surface
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);

        // Clean up
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglTerminate(eglDisplay);
    }

    @Override
    public void startRecord(String filePath) {

        // With zone storage the joined path is not used: the same file name is opened "rw" through
        // the content resolver. Without a client nothing happens. A FileNotFoundException is
        // printed and recording does not start.
        String name = ETGlobal.newVideoFileName();
        String path = filePath + File.separator + name;

        if (mRtspClient != null) {
            if (ETGlobal.isZoneStorage()) {
                try {
                    ParcelFileDescriptor pfd = KoPaApplication.getAppContext().getContentResolver()
                            .openFileDescriptor(ETGlobal.getVideoUriAboveQ(name), "rw");
                    mRtspClient.startRecordMP4(pfd);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                mRtspClient.startRecordMP4(path);
            }
        }
    }

    @Override
    public void startRecord(int recordType, int filesize, int fileDuration) {

    }

    @Override
    public void play() {
        Log.i("SmartPlayerCC", "play() " + mRtspClient);
        // Starts only the current client; it creates none.
        if (mRtspClient != null) {
            mRtspClient.start();

        }
    }

    @Override
    public void stopRecord() {
        // Does nothing without a client.
        if (mRtspClient != null) {
            mRtspClient.stopRecordMP4();
        }
    }

    @Override
    public void drawLastPhoto() {

    }

    @Override
    public void takePhoto() {

    }

    @Override
    public void initVideoView(Context context, SurfaceView videoView, RGBAExternalRender externalRender) {

    }

    @Override
    public void setOrientation(int orientation) {

    }

    @Override
    public void setTopOffset(int topOffset) {

    }

    @Override
    public SurfaceView newSurfaceView(Context context) {
        // The previous view is unregistered so its surface events no longer reach this player.
        // Both surfaceCreated and the switch task render into the new view.
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
        }
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);

        return mSurfaceView;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("SmartPlayerCC", "onSurfaceCreated " + mPlayUrl);

        lock.lock();
        // A client that already exists and was not stopped is kept and nothing is sent. A new
        // client is configured here but not started.
        if (mRtspClient != null && mClientStops != mStops) {
            // Example: a client is created at mStops 2, and stop raises the count to 3 before its
            // task runs. The client is shut down here, and the stop task later finds a different
            // client and leaves it alone.
            mRtspClient.shutdown();
            mRtspClient = null;
        }
        if (mRtspClient == null) {

            mRtspClient = new RtspClient(mPlayUrl);
            mRtspClient.setHandler(mHandler);
            mRtspClient.needToFixSPS601 = mNeedToFixSPS601;
            mRtspClient.shouldDropFrame = mShouldDropFrame;
            mRtspClient.needFixLevelID = mNeedFixLevelID;
            mRtspClient.fixedLevelID = mFixedLevelID;
            mLastPlayUrl = mPlayUrl;
            // Ties the new client to the current stop count.
            mClientStops = mStops;
            Log.i("SmartPlayerCC", "start play " + mPlayUrl);

            mRtspClient.setSurfaceView(mSurfaceView);

            // asks the handler to start the RTSP client
            mHandler.sendEmptyMessage(9060);
        }

        lock.unlock();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("SocketService", "surfaceDestroyed");
        // stop returns before shutdown, so a surfaceCreated that follows soon after can see the
        // old client and replace it itself.
        stop();
    }

    @Override
    public boolean isStopped() {
        // Stays false after stop until the pooled shutdown task has cleared the client.
        return mRtspClient == null;
    }

}
