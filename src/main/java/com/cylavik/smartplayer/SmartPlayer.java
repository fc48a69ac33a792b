/*
 * Runs a full-screen live-stream player activity on a native player reached through
 * SmartPlayerJniV2. onCreate builds a renderer SurfaceView and places it in a layout. If the
 * intent carries a URL, it opens a native handle, configures it and starts playback, setting
 * isPlaying. Native events arrive through EventHandeV2 and update connection state and stream
 * size; a size change resizes the surface on the UI thread. Orientation changes rebuild the layout
 * and forward the orientation, EventBus message 9006 switches the URL, and onDestroy stops and
 * closes the handle. playerHandle and isPlaying gate every native call made after opening.
 */
package com.cylavik.smartplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eventhandle.NTSmartEventCallbackV2;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.control.BaseGiveClassActivity;
import com.talranex.control.MainMenu;
import com.videoengine.NTRenderer;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmartPlayer extends BaseGiveClassActivity implements SurfaceHolder.Callback{
	private final static String TAG				= "SmartPlayer";
	
	protected SurfaceView       sSurfaceView    = null;
	/**
	 * Native player handle; 0 means not opened or already closed, and onDestroy resets it to 0
	 * after closing.
	 */
	private long                playerHandle    = 0;
	
	private SmartPlayerJniV2    libPlayer       = null;
	private int                 currentOrigentation = 1; //1：竖屏  2：横屏
	private final static int    PORTRAIT = 1;
	private final static int    LANDSCAPE = 2;
	
	private SharedPreferences   mSave;
	private String				imageSavePath = null;
	
	private Context             myContext = null;
	
	private ImageButton         mBackButton	      		= null;
	
	private String playbackUrl 			= null;
	private boolean isMute 				= false;
	private boolean isHardwareDecoder	= false;
	private int playBuffer				= 200;
	private boolean isLowLatency		= true;
	private boolean isFastStartup		= true;
	
	private boolean isEnableHardwareRenderMode = true;
	
	private int rotate_degrees          = 0;
	private boolean   switchUrlFlag     = false;
	private String switchURL = "rtmp://" + ETGlobal.fixedHost("live.hkstv.hk.lxdns.com") + "/live/hks";
	
	private String recDir			= "/sdcard/cylavik/playrec";
	private boolean isPlaying = false;
	private boolean isRecording = false;
	
	/**
	 * Written by the resolution event and read by getVideoSize to fit the surface to the stream.
	 */
	protected int mStreamWidth 			= 0;
	protected int mStreamHeight 		= 0;
	/**
	 * Cleared by connect-failed, disconnected and stopped events, and set again when a resolution
	 * event arrives.
	 */
	protected boolean isConnected 		= true;

	public final static long HIDE_BACK_BUTTON_TIMEOUT = 5000;
	public final static int HIDE_BACK_BUTTON = 1;
	
	static {
		
		System.loadLibrary("SmartPlayer");
	}
	
	LinearLayout lLayout = null;
	FrameLayout fFrameLayout = null;

	Handler handler = new MyHandler(this);
	/**
	 * Holds the activity only through a weak reference, so queued messages do not keep a destroyed
	 * activity reachable; a collected activity makes handleMessage return at once.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<SmartPlayer> mActivity;
		public MyHandler(SmartPlayer activity) {
			mActivity = new WeakReference<SmartPlayer>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final SmartPlayer activity = mActivity.get();
			if(activity == null)
				return;
			switch (msg.what){
				case HIDE_BACK_BUTTON:
					break;
				default:

					break;
			}
		}
	};



	/**
	 * Posts HIDE_BACK_BUTTON to the handler when run.
	 */
	private Runnable mHideBackButtonRunnable = new Runnable() {
		public void run() {
			handler.sendEmptyMessage(HIDE_BACK_BUTTON);
		}
	};


	@Override
    protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getIsFullScreen();
		MainMenu.giveClassActivity = this;
		
		Log.i(TAG, "Run into OnCreate++");
		
		libPlayer = new SmartPlayerJniV2();

		myContext = this.getApplicationContext();
      
		// The view must exist before inflateLayout, which places sSurfaceView into the layout.
		boolean bRet = CreateView();
		if (bRet) {
			inflateLayout(LinearLayout.HORIZONTAL);
		}
		// Playback starts only when the intent carries this extra; otherwise the activity shows
		// the empty surface and no native handle is opened.
		String url = getIntent().getStringExtra("RTSP_FULL_URL");
		if (null!=url){
			playbackUrl = url;
			InitAndSetConfig();
		}
	}

	protected boolean getIsFullScreen(){
		return  false;
	}
	protected void inflateLayout(int i) {
		// A null lLayout, as left by onConfigurationChanged, gets a new LinearLayout; otherwise
		// the existing one is reused.
		if (lLayout == null) {
			lLayout = new LinearLayout(this);
		}
		// init the layout for this activity
		addContentView(lLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lLayout.setOrientation(i);
		fFrameLayout = new FrameLayout(this);

		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		fFrameLayout.setLayoutParams(lparam);

		Log.i(TAG, "++inflateLayout..");

		FrameLayout.LayoutParams lparam2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lparam2.gravity = Gravity.CENTER;
		sSurfaceView.setLayoutParams(lparam2);
		// The surface goes in at index 0 so it sits beneath anything later added to the frame.
		fFrameLayout.addView(sSurfaceView, 0);
		lLayout.addView(fFrameLayout, 0);



		RelativeLayout r = new RelativeLayout(this);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int margin = 10;
		param.bottomMargin = margin;
		param.leftMargin = margin;


		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// Adds an empty RelativeLayout that fills the window above the video layout.
		addContentView(r, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The native side is told about the surface change only in hardware render mode and only
		// after playback has started.
		if (isEnableHardwareRenderMode && isPlaying) {
			Log.i(TAG, "UpdateHWRenderSurface..");
			libPlayer.SmartPlayerUpdateHWRenderSurface(playerHandle);
		}
	}

	protected void getVideoSize() {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				int screenWidth 			= ETGlobal.W;
				int screenHeight 			= ETGlobal.H;

				float streamRatio = 0;
				// Example: stream 1920x1080 on a 1080x1920 screen gives a = max(1.777, 0.5625) =
				// 1.777, so the surface becomes 1080 x ceil(607.5) = 608, keeping the aspect ratio
				// inside the screen. Equal ratios leave the layout at MATCH_PARENT.
				streamRatio = 1f * mStreamWidth / mStreamHeight;

				float screenRatio = 1f * screenWidth / screenHeight;

				if (streamRatio != screenRatio) {
					float a = Math.max(1f * mStreamWidth / screenWidth, 1f * mStreamHeight / screenHeight);
					int changeW = (int)(Math.ceil(mStreamWidth / a));
					int changeH = (int)(Math.ceil(mStreamHeight/ a));

					FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams)sSurfaceView.getLayoutParams();

					lparam.width = changeW;
					lparam.height = changeH;
					Log.i(TAG, "should change to "+changeW+" and " + changeH);
					sSurfaceView.setLayoutParams(lparam);
				}
			}
		});
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	private boolean CreateView() {
		if (sSurfaceView == null) {
			// The surface view is created only once and then reused across layout rebuilds.
			sSurfaceView = NTRenderer.CreateRenderer(this, false);
		}

		if (sSurfaceView == null) {
			Log.i(TAG, "Create render failed..");
			return false;
		}

		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "Run into onConfigurationChanged++");

		if (fFrameLayout != null){
			// Removing the children detaches sSurfaceView from its old FrameLayout, which must
			// happen before inflateLayout can add it to a new parent.
			fFrameLayout.removeAllViews();
			fFrameLayout = null;
		}
		if (lLayout != null) {
			lLayout.removeAllViews();
			lLayout = null;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i(TAG, "onConfigurationChanged, with LANDSCAPE。。");
			inflateLayout(LinearLayout.HORIZONTAL);
			// Values 2 and 1 match LANDSCAPE and PORTRAIT and are what the native player receives.
			currentOrigentation = 2; //横屏;
		} else {
			Log.i(TAG, "onConfigurationChanged, with PORTRAIT。。");
			inflateLayout(LinearLayout.VERTICAL);
			currentOrigentation = 1; //竖屏;
		}
		
		// Before playback starts there is no open player to tell about the orientation.
		if (isPlaying == false){
			return;
		}
		libPlayer.SmartPlayerSetOrientation(playerHandle, currentOrigentation);
		Log.i(TAG, "Run out of onConfigurationChanged--");
    }
	
	protected void onResume() {
		Log.i(TAG, "Run into activity onResume++");
		// Reapplies the stored orientation after a resume, only while a handle is open and
		// playing.
		if(isPlaying && playerHandle != 0){
			libPlayer.SmartPlayerSetOrientation(playerHandle, currentOrigentation);
		}
		super.onResume();
	}
	
	protected void onDestroy() 
	{		
		Log.i(TAG, "Run into activity destory++");
		// Stops playback and recording before closing the handle; zeroing it afterwards stops
		// later code from calling into a closed player.
		if (playerHandle != 0) {
			if (isPlaying) {
				libPlayer.SmartPlayerStopPlay(playerHandle);
			}

			if (isRecording) {
				libPlayer.SmartPlayerStopRecorder(playerHandle);
			}
			
			libPlayer.SmartPlayerClose(playerHandle);

			playerHandle = 0;
		}
		super.onDestroy();
	}
	
	/**
	 * when first time start
	 */
	private void InitAndSetConfig() {
	    // Failure leaves playerHandle at 0 and isPlaying false, so surfaceChanged,
	    // onConfigurationChanged and onResume make no native calls.
	    playerHandle = libPlayer.SmartPlayerOpen(myContext);
		
		if (playerHandle == 0) {
			Log.e(TAG, "surfaceHandle with nil..");
			return;
		}
		// Notice: use second version of the event callback
		libPlayer.SetSmartPlayerEventCallbackV2(playerHandle, new EventHandeV2());
		// Registers this activity for surface callbacks so surfaceChanged can refresh the hardware
		// render surface.
		sSurfaceView.getHolder().addCallback(this);

		//禁止业务buffer
		libPlayer.SmartPlayerSetBuffer(playerHandle, 0);
		
		//faststartup (0:slow startup  1:fast startup)
		libPlayer.SmartPlayerSetFastStartup(playerHandle, isFastStartup ? 1 : 0);
		
		libPlayer.SmartPlayerSaveImageFlag(playerHandle, 0);
		
		// The surface and the settings above are set before the URL check, so a missing URL leaves
		// an opened, configured handle that is not playing.
		libPlayer.SmartPlayerSetSurface(playerHandle, sSurfaceView);
		if (playbackUrl == null)
		{
			Log.e(TAG, "playback URL with NULL...");
			return;
		}
        libPlayer.SmartPlayerSetUrl(playerHandle,playbackUrl);
        
        libPlayer.SmartPlayerSetHWRenderMode(playerHandle, isEnableHardwareRenderMode ? 1 : 0);
        
        // H.264 hardware decoding is always requested, while HEVC hardware decoding follows the
        // render-mode flag.
        libPlayer.SetSmartPlayerVideoHWDecoder(playerHandle, 1);
        libPlayer.SetSmartPlayerVideoHevcHWDecoder(playerHandle, isEnableHardwareRenderMode ? 1 : 0);
        
        libPlayer.SmartPlayerSetLowLatencyMode(playerHandle, 1);
		
        libPlayer.SmartPlayerStartPlay(playerHandle);
		// Set only after start is requested, which enables surfaceChanged and the orientation
		// updates.
		isPlaying = true;
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Message message) {
		if (message.what == 9006) {
			// Runs for every 9006 message, whether or not the URL changes.
			restartFinishRunnable();
			Log.i(TAG, "收到新的播放url:" + message.obj);
		}
		// A switch needs a String that differs from the current URL; a 9006 message with the same
		// URL, or with a non-string, falls through to the base handler instead.
		if (message.what == 9006
				&& message.obj != null
				&& message.obj instanceof String
				&& !((String)message.obj).equals(playbackUrl)) {
			
			// With no open handle the message is dropped without reaching the base handler.
			if (playerHandle == 0) {
				Log.e(TAG, "surfaceHandle with nil..");
				return;
			}
		
			Log.i(TAG, "收到新的播放url:" + message.obj);
			
			libPlayer.SmartPlayerSwitchPlaybackUrl(playerHandle, (String) message.obj);
			// Saving the new URL makes a repeat of the same URL skip the switch.
			playbackUrl = (String) message.obj;
		}
		else{
			super.onEventMainThread(message);
		}

	}
	private void showOrHideBackButton() {
	}

	// 事件回调V2
	class EventHandeV2 implements NTSmartEventCallbackV2 {		
		@Override		
			public void onNTSmartEventCallbackV2(long handle, int id, long param1, long param2, String param3, String param4, Object param5) {
			// Each case logs the event, and the connection and resolution cases also update
			// isConnected and the stream size.
			switch (id) {

            case 0x1000091: // download speed
				long download_bitrate_bps = param1;

				// param1 is bytes per second, e.g. 250000 gives 2000 kbps and 244 KB/s, using 1000
				// for kilobits and 1024 for kilobytes.
				long download_bitrate_kbps = download_bitrate_bps * 8 / 1000 ;

				long download_bitrate_kB = download_bitrate_bps / 1024 ;	

				Log.i(TAG, "download_speed:" + download_bitrate_bps + "Byte/s, "
						+ download_bitrate_kbps + "kbps, "
						+ download_bitrate_kB + "KB/s");
				break;

            case 0x1000001: // started
				Log.i(TAG, "开始。。");
				break;

            case 0x1000002: // connecting
				Log.i(TAG, "连接中。。");
				break;
			
			case 0x1000003: // connect failed
				Log.i(TAG, "连接失败。。");
				isConnected = false;
				break;

			case 0x1000004: // connected
				Log.i(TAG, "连接成功。。");	
                break;
				
			case 0x1000005: // disconnected
				Log.i(TAG, "连接断开。。");
				isConnected = false;
                break;					
			
			case 0x1000006: // stopped
				Log.i(TAG, "停止播放。。");
			
				isConnected = false;
				break;	
						
			case 0x1000007: // stream resolution
				Log.i(TAG, "分辨率信息: width: " + param1 + ", height: " + param2);
				// Casting to int is safe for frame sizes; getVideoSize then posts the resize to
				// the UI thread.
				mStreamWidth = (int)param1;
				mStreamHeight = (int)param2;
				getVideoSize();
				isConnected = true;
				break;

			case 0x1000008: // no media data received
				Log.i(TAG, "收不到媒体数据，可能是url错误。。");
				break;
			
			case 0x1000009: // playback url switched
				Log.i(TAG, "切换播放URL。。");
				break;	
				
			case 0x100000A: // snapshot
				Log.i(TAG, "快照: " + param1 + " 路径：" + param3);
				// param1 of 0 is logged as success, and any other value as failure; param3 holds
				// the path.
				if (param1 == 0)
					Log.i(TAG, "截取快照成功。.");
				else
					Log.i(TAG, "截取快照失败。.");
					
				break;

        	case 0x1000021: // recorder started a new file
				Log.i(TAG, "[record]开始一个新的录像文件 : " + param3);
				break;
        	case 0x1000022: // recorder finished a file
				Log.i(TAG, "[record]已生成一个录像文件 : " + param3);
				break;

				// 缓冲事件
            case 0x1000081:
				Log.i(TAG, "Start_Buffering");

                break;
			case 0x1000082:
				Log.i(TAG, "Buffering:" + param1 + "%");

                break;
			case 0x1000083:
				Log.i(TAG, "Stop_Buffering");

                break;
				
			}
		}
	}
}
