/*
 * Hands display, photos and recording to an ETVideoView. newSurfaceView builds that view with the
 * handler and, when one was given, the URL. Recording, photos, the top offset, drawing the last
 * photo and stop all act on that view, so newSurfaceView must run first. finish stops the worker,
 * finishes the view and drops it, so a second finish does nothing. URL switching, play,
 * initVideoView, orientation and path-based recording do nothing.
 */
package com.talranex.common.player;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceView;

import com.cylavik.smartplayer.RGBAExternalRender;
import com.talranex.view.coustomviews.ETVideoView;

public class HttpPlayer implements VideoPlayer {
	
	private ETVideoView mVideoView;
	private Handler myHandler;
	/**
	 * Null selects the view constructor without a URL.
	 */
	private String mUrl = null;
	
	public HttpPlayer(Handler myHandler) {
		super();
		this.myHandler = myHandler;
	}
	
	public HttpPlayer(Handler myHandler, String mUrl) {
		super();
		this.myHandler = myHandler;
		this.mUrl = mUrl;
	}

	@Override
	public void stop() {
		mVideoView.stopWorker();
	}

	@Override
	public void finish() {
		if(mVideoView != null) {
			mVideoView.stopWorker();
			mVideoView.finish();
			mVideoView = null;
		}
	}

	@Override
	public void switchPlaybackUrl(String url) {

	}

	@Override
	public void startRecord(int recordType, int filesize, int fileDuration) {
		// Passing true starts recording with the given type and limits. Any exception is printed
		// and swallowed.
		try {
			mVideoView.takeRecord(true, recordType, filesize, fileDuration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startRecord(String filePath) {
		
	}

	@Override
	public void stopRecord() {
		try {
			// Passing false with zero limits ends the recording. Exceptions are printed, not
			// thrown.
			mVideoView.takeRecord(false, 0, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public SurfaceView newSurfaceView(Context context) {
		if (mUrl == null) {
			mVideoView = new ETVideoView(context, myHandler);
		} else {
			mVideoView = new ETVideoView(context, mUrl, myHandler);
		}
		return mVideoView;
	}

	@Override
	public void drawLastPhoto() {
		mVideoView.drawLastPhoto();
	}

	@Override
	public void setTopOffset(int topOffset) {
		// Writes the field on the view directly.
		mVideoView.topOffset = topOffset;
	}

	@Override
	public void takePhoto() {
		mVideoView.takePhoto();
	}

	@Override
	public void initVideoView(Context context, SurfaceView videoView,
			RGBAExternalRender externalRender) {

	}

	@Override
	public void play() {

	}

	@Override
	public boolean isStopped() {
		// Returns false whatever the view state.
		return false;
	}

	@Override
	public void setOrientation(int orientation) {

	}
}
