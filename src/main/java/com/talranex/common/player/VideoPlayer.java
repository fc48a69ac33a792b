/*
 * Operations every player implementation offers: create the render view with newSurfaceView,
 * control playback with play, stop, finish and URL switching, and record or capture. An
 * implementation may leave any operation empty.
 */
package com.talranex.common.player;

import android.content.Context;
import android.view.SurfaceView;

import com.cylavik.smartplayer.RGBAExternalRender;

public interface VideoPlayer {

    void stop();

    void finish();

    void switchPlaybackUrl(String url);

    void play();

    void startRecord(int recordType, int filesize, int fileDuration);

    void startRecord(String fileName);

    void stopRecord();

    void drawLastPhoto();

    void takePhoto();

    void initVideoView(Context context, SurfaceView videoView, RGBAExternalRender externalRender);

    void setOrientation(int orientation);

    void setTopOffset(int topOffset);

    SurfaceView newSurfaceView(Context context);

    boolean isStopped();
}
