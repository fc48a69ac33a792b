/*
 * Plays one video file in a VideoView with standard controls. onCreate and onNewIntent both go
 * through play, which checks the path, sets the title and starts playback. A bad path or a player
 * error leads to cannotPlay, which shows a message and closes the screen. mPosition carries the
 * place from onPause to onResume, and play resets it for each file.
 */
package com.calravex.hplayer.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.calravex.hplayer.R;
import com.calravex.hplayer.base.BaseActivity;
import com.calravex.hplayer.util.Log;

import java.io.File;

/**
 * Plays one local video file: the path comes in the extra "playUrl", the title shown above the
 * picture in "name". Started SINGLE_TOP, so a new intent replaces the file being played.
 */
public class PlayerActivity extends BaseActivity
{
    private static final String TAG = "PlayerActivity";
    public static final String EXTRA_PLAY_URL = "playUrl";
    public static final String EXTRA_NAME = "name";

    private VideoView mVideoView;
    private TextView mTitle;
    /** Where playback stood when the screen was left, to go on from there. */
    private int mPosition = 0;

    @Override
    protected int getContentViewId()
    {
        return R.layout.activity_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mVideoView = (VideoView) findViewById(R.id.player_video_view);
        mTitle = (TextView) findViewById(R.id.player_title);

        MediaController controller = new MediaController(mContext);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // The intent is read when the error happens, so after onNewIntent it names the
                // file now playing.
                Log.e(TAG, "cannot play " + getIntent().getStringExtra(EXTRA_PLAY_URL) + " " + what + "/" + extra);
                cannotPlay();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        play(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        play(intent);
    }

    private void play(Intent intent)
    {
        String path = intent.getStringExtra(EXTRA_PLAY_URL);
        String name = intent.getStringExtra(EXTRA_NAME);
        // Reset so that a position saved for the previous file is not applied to this one on
        // resume.
        mPosition = 0;
        if (TextUtils.isEmpty(path) || !new File(path).isFile())
        {
            Log.e(TAG, "no video file at " + path);
            cannotPlay();
            return;
        }
        // Without a name, the file name is shown; for example, a path ending in clip.mp4 shows
        // "clip.mp4".
        mTitle.setText(TextUtils.isEmpty(name) ? new File(path).getName() : name);
        Log.i(TAG, "play " + path);
        mVideoView.setVideoPath(path);
        mVideoView.start();
    }

    private void cannotPlay()
    {
        Toast.makeText(mContext, R.string.player_cannot_play, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved only while playing. If the video was already paused or finished, mPosition keeps
        // its earlier value.
        if (mVideoView.isPlaying())
        {
            mPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Zero means there is nothing to resume, as on the first resume after onCreate, where play
        // has already started the video.
        if (mPosition > 0)
        {
            mVideoView.seekTo(mPosition);
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mVideoView.stopPlayback();
    }
}
