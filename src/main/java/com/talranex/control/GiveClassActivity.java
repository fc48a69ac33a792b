/*
 * Shows a player screen with draggable floating snapshot and record buttons laid over the content.
 * A full-screen setting can arrive either as the "FULL_SCREEN_SETTING" intent extra or later as a
 * 9012 message, and getVideoSize uses it to widen the surface view before the superclass sizes the
 * video. Taking a snapshot plays a shutter sound from a SoundPool that is created in onCreate and
 * released in onDestroy. It hides the floating buttons around the capture, and recording is
 * stopped when the screen finishes.
 */
package com.talranex.control;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cylavik.smartplayer.SmartPlayer;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.tools.DragViewUtil;
import com.talranex.view.coustomviews.StateImageView;
import com.rendaren.ipc.R;

import java.io.Serializable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GiveClassActivity extends SmartPlayer {

	/**
	 * Carries the full-screen flag and a width and height that are only compared as a ratio;
	 * getVideoSize uses them only when both are above zero.
	 */
	public static class GiveClassFullSetting implements Serializable {
		public boolean isFullScreen;
		public int width;
		public int height;
	}

	/**
	 * Created in onCreate and released and nulled in onDestroy; mMusic holds the sound ID that
	 * load returns for the shutter sound.
	 */
	private SoundPool mSoundPool;
	private int mMusic;

	RelativeLayout linearLayout;
	StateImageView snapshotButton;
	StateImageView recordScreenButton;
	private GiveClassFullSetting fullSetting;

	public void setFullSetting(GiveClassFullSetting fullSetting) {
		this.fullSetting = fullSetting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Allows up to 10 streams at once on the system audio stream.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		mMusic = mSoundPool.load(this, R.raw.photo, 1);


		// A missing extra, or one of another type, leaves fullSetting null, so getVideoSize goes
		// straight to the superclass sizing.
		Serializable data = getIntent().getSerializableExtra("FULL_SCREEN_SETTING");
		if (data instanceof GiveClassFullSetting) {
			setFullSetting((GiveClassFullSetting) data);
		}


	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Message message) {
		// Only 9012 messages that carry a GiveClassFullSetting are handled here; every other
		// message goes to the superclass handler.
		if (message.what == 9012 && message.obj instanceof GiveClassFullSetting) {
			GiveClassFullSetting tmp = (GiveClassFullSetting) message.obj;
			// A setting equal in all three fields to the current one returns early, so repeated
			// messages do not redo the layout.
			if (fullSetting != null && fullSetting.isFullScreen == tmp.isFullScreen && fullSetting.width == tmp.width && fullSetting.height == tmp.height) {
				return;
			}
			setFullSetting(tmp);
			getVideoSize();
		} else {
			super.onEventMainThread(message);
		}

	}

	@Override
	protected void inflateLayout(int resId) {
		// The buttons are added after the superclass has inflated its layout, so addContentView
		// places them over that content.
		super.inflateLayout(resId);
		addRecordFloatWindow();
	}

	private void addRecordFloatWindow() {
		// Inflating with a null parent drops the root's XML layout params, which is why
		// MATCH_PARENT params are given to addContentView.
		linearLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.give_class_float_buttons, null);

		snapshotButton = linearLayout.findViewById(R.id.capture_screen_button);
		snapshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordScreenHelper.snapshotScreen();
			}
		});

		recordScreenButton = linearLayout.findViewById(R.id.record_screen_button);
		recordScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startOrStopRecordScreen();
			}
		});

		FrameLayout.LayoutParams linearLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		addContentView(linearLayout, linearLayoutParam);

		LinearLayout dragLayout = linearLayout.findViewById(R.id.parent_linear);
		// Only the inner parent_linear view is made draggable, not the full-screen root.
		DragViewUtil.drag(dragLayout);


	}

	private void startOrStopRecordScreen() {
		// Toggles on the superclass's isRecordingScreen flag.
		if (!isRecordingScreen) {
			startRecordScreen();
		} else {
			stopRecordScreen();
		}

	}

	@Override
	protected void stopRecordScreen() {
		super.stopRecordScreen();
		// The flag is cleared after the superclass stop, so the next tap starts a new recording.
		isRecordingScreen = false;
	}

	@Override
	protected void startSnapshotService(int resultCode, Intent data) {
		Log.i("ScreenRecordService", "giveclass startSnapshotService");
		// Plays the shutter sound at full left and right volume, priority 0, no loop, normal rate.
		mSoundPool.play(mMusic, 1, 1, 0, 0, 1);
		// The buttons stay hidden for 2000 ms, and the real capture starts after 500 ms, so the
		// capture runs while they are hidden.
		linearLayout.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				linearLayout.setVisibility(View.VISIBLE);
			}
		}, 2000);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				GiveClassActivity.super.startSnapshotService(resultCode, data);
			}
		}, 500);

	}

	@Override
	protected void getVideoSize() {
		// Widening needs the full-screen flag and positive sizes for both the setting and the
		// stream. Example: a 1920x800 stream has a ratio of 2.4, a 2000x1000 screen 2.0 and a
		// 1600x900 setting about 1.78. Since 2.4 is above both, the surface becomes 2400x1000.
		if (fullSetting != null && fullSetting.isFullScreen && fullSetting.width > 0 && fullSetting.height > 0 && mStreamWidth > 0 && mStreamHeight > 0) {
			float videoRatio = (float) mStreamWidth / mStreamHeight;
			int screenWidth = ETGlobal.W;
			float screenHeight = ETGlobal.H;

			float settingRatio = (float) fullSetting.width / fullSetting.height;

			// screenHeight is a float, so screenWidth / screenHeight is a float division, not an
			// integer one.
			if (videoRatio > screenWidth / screenHeight && videoRatio > settingRatio) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sSurfaceView.getLayoutParams();
				lp.width = (int) (videoRatio * screenHeight);
				lp.height = (int) screenHeight;
				sSurfaceView.setLayoutParams(lp);
			}
		}
		// Always runs, whether or not the surface was widened above.
		super.getVideoSize();
	}

	@Override
	protected void shouldFinish() {
		// While connected, the finish timer is restarted instead of finishing.
		if (isConnected) {
			restartFinishRunnable();
		} else {
			super.shouldFinish();
		}

	}

	@Override
	public void finish() {
		super.finish();
		// Recording is checked and stopped after super.finish, on every finish path.
		if (isRecordingScreen) {
			stopRecordScreen();
		}
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy and nulled so it is not released twice.
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		super.onDestroy();
	}
}
