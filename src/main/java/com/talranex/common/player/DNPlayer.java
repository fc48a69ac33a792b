/*
 * Plays a stream through a native player handle obtained from SmartPlayerJniV2. initVideoView
 * opens the handle and applies every setting: event callback, buffer, RTSP mode, fast startup,
 * surface, external render, URL, hardware render and decoding, and low latency. play then starts
 * the stream, and stop or finish stop and close the handle and reset it to 0. Most methods check
 * for a nonzero handle and do nothing without one. In hardware render mode the class is also the
 * surface's callback. A recreated surface is rebound while playing, and a destroyed surface closes
 * the player, so initVideoView must run again before play.
 */
package com.talranex.common.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylavik.smartplayer.RGBAExternalRender;
import com.cylavik.smartplayer.SmartPlayerJniV2;
import com.eventhandle.NTSmartEventCallbackV2;
import com.calravex.hplayer.util.Log;

public class DNPlayer implements VideoPlayer, SurfaceHolder.Callback {
	private static final String TAG = "UcamPresenter";

	protected Context mContext;

	private SmartPlayerJniV2 mPlayer = null;

	/**
	 * Zero means no open native player. initVideoView sets it, and stop and finish reset it.
	 */
	private long mPlayHandle = 0;

	private NTSmartEventCallbackV2 mHandler;

	private boolean needTransformResolution = false;

	/**
	 * Private and never reassigned, so it stays true. It decides whether surface callbacks are
	 * registered and whether the hardware flags are sent as 1 or 0.
	 */
	private boolean isEnableHardwareRenderMode = true;

	/**
	 * Set only after a successful start. surfaceCreated reads it to decide whether to rebind the
	 * render surface.
	 */
	private boolean isPlaying = false;

	private String mPlayUrl = "";

	public DNPlayer(String iPlayUrl,
                    NTSmartEventCallbackV2 handler) {
		mPlayUrl = iPlayUrl;
		this.mPlayer = new SmartPlayerJniV2();
		this.mHandler = handler;
	}

	@Override
	public void stop() {
		// The guard makes repeated calls harmless. For example, surfaceDestroyed can call stop
		// after an explicit stop, and the second call finds the handle at 0 and does nothing.
		if (mPlayHandle != 0) {
			Log.i(TAG, "PAUSE DANIU PLAYER");
			mPlayer.SmartPlayerStopPlay(mPlayHandle);

			mPlayer.SmartPlayerClose(mPlayHandle);
			mPlayHandle = 0;
			isPlaying = false;
		}
	}

	@Override
	public void switchPlaybackUrl(String url) {
		// Without an open handle the new URL is dropped; it is not stored for a later
		// initVideoView.
		if (mPlayHandle != 0) {
			mPlayer.SmartPlayerSwitchPlaybackUrl(mPlayHandle, url);
		}
	}

	@Override
	public void takePhoto() {

	}

	@Override
	public void startRecord(String filePath) {
		if (null != filePath) {
			// Sets the recorder directory on the current handle before the recorder starts.
			configRecorderFuntion(filePath);
			int ret = mPlayer.SmartPlayerStartRecorder(mPlayHandle);
			if (0 != ret) {
				Log.e(TAG, "Failed to start recorder.");
				return;
			}
		}
	}

	@Override
	public void startRecord(int recordType, int filesize, int fileDuration) {

	}

	/**
	 * Steps run in order: create the directory, set it as the recorder directory, then set the
	 * maximum file size to 200. Each step runs only if the one before returned 0. A null player or
	 * a null or empty path does nothing.
	 */
	void configRecorderFuntion(String recPath) {

		if (null != mPlayer && null != recPath && !recPath.isEmpty()) {

			int ret = mPlayer.SmartPlayerCreateFileDirectory(recPath);

			if (0 == ret) {

				ret = mPlayer.SmartPlayerSetRecorderDirectory(mPlayHandle, recPath);
				if (0 != ret) {
					Log.e(TAG, "Set recoder dir failed , path:" + recPath);
					return;
				}
			} else {

				Log.e(TAG, "Create recoder dir failed, path:" + recPath);

				return;
			}
			ret = mPlayer.SmartPlayerSetRecorderFileMaxSize(mPlayHandle, 200);

			if (0 != ret) {
				Log.e(TAG, "SmartPublisherSetRecoderFileMaxSize failed.");
				return;
			}

		}
	}

	@Override
	public void stopRecord() {
		// A nonzero result is only logged; no state in this class changes.
		int ret = mPlayer.SmartPlayerStopRecorder(mPlayHandle);

		if (0 != ret) {
			Log.e(TAG, "SmartPlayerStopRecorder strem failed..");
		}
	}

	@Override
	public void drawLastPhoto() {

	}

	@Override
	public void initVideoView(Context context, SurfaceView glSurfaceView, RGBAExternalRender rgbaExternalRender) {
		// A result of 0 means opening failed, and every later configuration step is skipped.
		mPlayHandle = mPlayer.SmartPlayerOpen(context);

		// The callback is added before the failure check. If opening fails, surface events still
		// arrive, and surfaceDestroyed's stop finds a 0 handle and does nothing.
		if (isEnableHardwareRenderMode) {
			glSurfaceView.getHolder().addCallback(this);
		}

		if (0 == this.mPlayHandle) {
			Log.e(TAG, "surfaceHandle with nil..");
			return;
		}

		// These settings are applied before play, so the stream starts with them and with the URL
		// given to the constructor.
		mPlayer.SetSmartPlayerEventCallbackV2(this.mPlayHandle, mHandler);

		mPlayer.SmartPlayerSetBuffer(this.mPlayHandle, 0);

		mPlayer.SmartPlayerSetRTSPTcpMode(this.mPlayHandle, 0);

		mPlayer.SmartPlayerSetFastStartup(this.mPlayHandle, 1);

		mPlayer.SmartPlayerSaveImageFlag(this.mPlayHandle, 0);

		mPlayer.SmartPlayerSetSurface(this.mPlayHandle, glSurfaceView);

		mPlayer.SmartPlayerSetExternalRender(this.mPlayHandle, rgbaExternalRender);

		mPlayer.SmartPlayerSetUrl(this.mPlayHandle, mPlayUrl);

		// One flag drives three calls: render mode, video decoder and HEVC decoder all get 1
		// together or 0 together.
		mPlayer.SmartPlayerSetHWRenderMode(this.mPlayHandle, isEnableHardwareRenderMode ? 1 : 0);

		mPlayer.SetSmartPlayerVideoHWDecoder(this.mPlayHandle, isEnableHardwareRenderMode ? 1 : 0);

		mPlayer.SetSmartPlayerVideoHevcHWDecoder(this.mPlayHandle, isEnableHardwareRenderMode ? 1 : 0);

		mPlayer.SmartPlayerSetLowLatencyMode(mPlayHandle, 1);

	}

	@Override
	public void setOrientation(int orientation) {
		// Does nothing until initVideoView has opened a handle.
		if (mPlayer != null && mPlayHandle != 0) {
			mPlayer.SmartPlayerSetOrientation(mPlayHandle, orientation);
		}
	}

	@Override
	public void setTopOffset(int topOffset) {

	}

	@Override
	public SurfaceView newSurfaceView(Context context) {
		// The view is not registered here; initVideoView adds the surface callback.
		return new SurfaceView(context);
	}

	@Override
	public void play() {
		// A missing handle or player falls through to the same error log. A failed start also
		// returns early and leaves isPlaying false.
		if (mPlayHandle != 0) {
			if (mPlayer != null) {
				int ret = mPlayer.SmartPlayerStartPlay(mPlayHandle);
				if (0 != ret) {
					Log.e(TAG, "StartPlayback strem failed..");
					return;
				}

				isPlaying = true;
				return;
			}
		}
		Log.e(TAG, "surfaceHandle with nil..");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.i(TAG, "surfaceCreated..");
		if (!isEnableHardwareRenderMode) {
			return;
		}

		// The native player is rebound only while playing; before play, the surface passed in
		// initVideoView is used.
		if (isPlaying) {
			Log.i(TAG, "UpdateHWRenderSurface..");
			mPlayer.SmartPlayerUpdateHWRenderSurface(mPlayHandle);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Closes the handle outright, so a surface created later does not resume playback by
		// itself.
		stop();
	}

	@Override
	public boolean isStopped() {
		// Returns false whatever the handle state.
		return false;
	}

	@Override
	public void finish() {
		// Same steps as stop; only the log text differs.
		if (mPlayHandle != 0) {
			Log.i(TAG, "STOP DANIU PLAYER");
			mPlayer.SmartPlayerStopPlay(mPlayHandle);

			mPlayer.SmartPlayerClose(mPlayHandle);
			mPlayHandle = 0;
			isPlaying = false;
		}
	}

}
