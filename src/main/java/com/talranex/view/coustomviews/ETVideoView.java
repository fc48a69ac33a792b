/*
 * Shows a live MJPEG camera stream on a SurfaceView and can save a still photo or record the
 * stream into a video file. A background ImageThread reads the HTTP stream in 1500-byte chunks,
 * cuts out each JPEG between its FF D8 and FF D9 markers, and hands it to showBitmap. showBitmap
 * passes the frame to setBitmap, reports its size to the handler and, depending on mState, caches
 * it, saves a photo through ETAVI, or queues a copy in ETGlobal.mImages. While recording, a Timer
 * moves queued frames into waitingRecordList at the target rate, and RecordThread drains that list
 * into MJPEGGenerator until it is interrupted and the list is empty. Streaming starts in
 * surfaceCreated and stops in surfaceDestroyed; a failed stream reconnects only while mMedia
 * exists and the network flag is set.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.calravex.hplayer.util.FileManager;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.ETMessageType;

import et.song.jni.media.ETAVI;
import et.song.jni.media.MJPEGGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ETVideoView extends MySurfaceView {

	private Paint mPaint = null;
	private BitmapFactory.Options mOptions = null;

	/**
	 * Held weakly; every send checks get() first, so messages are dropped once the handler has
	 * been collected.
	 */
	private WeakReference<Handler> mhandler = null;
	/**
	 * Replaced by takeRecord on the caller's thread and used by RecordThread through addImage and
	 * finishRecorder.
	 */
	MJPEGGenerator generator;

	private SurfaceHolder mHold;
	private ETAVI mMedia;
	private Canvas mCanvas;

	private Timer mTimer;

	private static final String CHARSET = "UTF-8";
	/**
	 * Static, so all instances share it; each Init replaces it, and each ImageThread takes
	 * whichever manager is current when the thread is built.
	 */
	private static ThreadSafeClientConnManager connManager = null;
	private HttpParams params;
	private final String TAG = "ETVideoView";
	private final int STATE_NORMAL = 0;
	private final int STATE_PHOTO = 1;
	private final int STATE_RECORD = 2;

	/**
	 * One of STATE_NORMAL, STATE_PHOTO or STATE_RECORD; showBitmap reads it on the stream thread
	 * for every decoded frame.
	 */
	private int mState;
	public boolean mIsDraw = false;
	private long startMills;
	private boolean useFFMPEG = false;
	private RecordThread recordThread;
	/**
	 * A stopped RecordThread that may still be draining frames; the next recording start joins it.
	 */
	private RecordThread finishingRecordThread;
	/**
	 * Guards ETGlobal.mImages, which the stream thread adds to, the timer takes from, and the stop
	 * path locks against.
	 */
	private ReadWriteLock rwlock = new ReentrantReadWriteLock();

	private ImageThread mImageThread;

	public ETVideoView(Context context, Handler handler) {
		super(context);
		this.mUrl = ETGlobal.getmHost() + "/?action=stream";
		mhandler = new WeakReference<Handler>(handler);
		Init();
	}

	/**
	 * Sets no URL; ImageThread.run returns at once for a null or empty URL.
	 */
	public ETVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public ETVideoView(Context context, String url, Handler handler) {
		super(context);
		this.mUrl = url;
		mhandler = new WeakReference<Handler>(handler);
		Init();
	}

	public void setHandler(Handler handler) {
		mhandler = new WeakReference<Handler>(handler);
		// Init runs here only if it has not run yet, which is what a null mPaint means.
		if (mPaint == null)
			Init();
	}

	private void Init() {
		this.setFocusable(false);
		setFocusableInTouchMode(false);
		setKeepScreenOn(true);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);

		mOptions = new BitmapFactory.Options();
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		updateBitmapOptionSampleSize();
		mOptions.inPurgeable = true;
		mOptions.inInputShareable = true;
		mOptions.inDither = false;
		mOptions.inJustDecodeBounds = false;

		mHold = this.getHolder();
		mHold.addCallback(this);

		params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, CHARSET);

		// 设置整个连接池最大连接数
		ConnManagerParams.setMaxTotalConnections(params, 60);

		// 设置每路由最大连接数，每个路由实际最大连接数来自于maxTotal和maxPerRoute这两个的最小值
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// 8196 is the port HttpClient uses for http URLs that give none.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 8196));

		connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	}

	@Override
	protected void onDraw(Canvas cas) {
		super.onDraw(cas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick() {
		super.onClick();
		if (mhandler != null && mhandler.get() != null) {
			// Posts message code 11000, but only while the handler is still alive.
			mhandler.get().obtainMessage(11000)
					.sendToTarget();
		}
	}

	double nLenStart;
	double scale;
	private static float defaultScale = 1.0f;
	private long mBeginMills = 0;
	/**
	 * ImageThread resets mBeginMills and mTotalFrame at each connection attempt, and showBitmap
	 * counts mTotalFrame; takeRecord divides the two to estimate the real frame rate.
	 */
	private long mTotalFrame = 0;

	/**
	 * 缓存视频
	 */
	public byte[] mCacheByteArray = new byte[1500 * 3000];
	
	/**
	 * Length of the frame held in mCacheByteArray; the array matches ImageThread's cache size, so
	 * any assembled frame fits. Zero means nothing is cached yet.
	 */
	public long mCacheByteArrayLength = 0;
	public long cacheCount = 0;
	/**
	 * Cancels and forgets every earlier worker before starting a fresh ImageThread on mUrl, so on
	 * return mThreadList holds only the new thread. It also runs on the worker thread when
	 * connectAgain calls it.
	 */
	public void connect() {
		updateBitmapOptionSampleSize();
		stopWorker();
		mImageThread = new ImageThread(this, mUrl);
		try {
			mImageThread.start();
		} catch (Exception e) {

		}
		synchronized (mThreadList) {
			if (!mThreadList.contains(mImageThread))
				mThreadList.add(mImageThread);
		}
	}

	public int topOffset = 0;
	/**
	 * Guarded by its own monitor; only connect adds to it, and only ImageThreads, which lets
	 * stopWorker cast.
	 */
	private List<Thread> mThreadList = new ArrayList<Thread>();
	private int totalFrame = 0;
	/**
	 * Frames the timer has released for RecordThread to write, oldest first; guarded by its own
	 * monitor.
	 */
	private ArrayList<byte[]> waitingRecordList = new ArrayList<byte[]>();
	private int width = 0;
	private int height = 0;

	/**
	 * 根据数据量多少,进行展示处理
	 */
	private void updateBitmapOptionSampleSize() {

		// Every branch sets 1, so frames decode at full size whatever ETGlobal.mVideoH is;
		// calcRect divides by this value.
		if (ETGlobal.mVideoH >= 1944) {
			mOptions.inSampleSize = 1;
		} else if (ETGlobal.mVideoH >= 1080) {
			mOptions.inSampleSize = 1;
		} else if (ETGlobal.mVideoH >= 720) {
			mOptions.inSampleSize = 1;
		} else if (ETGlobal.mVideoH >= 600) {
			mOptions.inSampleSize = 1;
		} else {
			mOptions.inSampleSize = 1;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		super.surfaceChanged(arg0, arg1, arg2, arg3);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		// Snapshot of the network flag that connectAgain checks before reconnecting.
		mNetWorkStatu = ETGlobal.mIsConnected;
		try {
			// On failure mMedia stays null, which blocks connectAgain and makes a photo request
			// throw.
			mMedia = new ETAVI();
		} catch (Exception e) {

		}
		connect();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		// Clearing mMedia before stopping the workers keeps a failing worker's connectAgain from
		// starting a new stream after the surface is gone.
		mMedia = null;
		stopWorker();
	}

	public void stopWorker() {
		synchronized (mThreadList) {
			if (mThreadList.size() > 0) {
				for (Thread worker : mThreadList) {
					if (worker == null)
						continue;
					ImageThread worker1 = (ImageThread) worker;
					// cancel clears isRun and closes the stream so a blocked read returns;
					// interrupt wakes the thread from its 500 ms sleep.
					worker1.cancel();
					worker.interrupt();
				}
				mThreadList.clear();
			}
		}
	}

	public void drawLastPhoto() {
		try {
			// The cache is refreshed every 30th frame, so the image can be up to 29 frames old;
			// for example, at cacheCount 59 it holds frame 30.
			if (mCacheByteArray != null && mCacheByteArrayLength > 0) {
				Bitmap b = BitmapFactory.decodeByteArray(
						mCacheByteArray, 0, (int)mCacheByteArrayLength, mOptions);
				setBitmap(b);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 设置提供拍照
	 */
	public void takePhoto() {
		mState = STATE_PHOTO;
		Log.v("SNAPSHOT", "takePhoto ");
	}

	/**
	 * 录像
	 */
	public int takeRecord(boolean isStart, int h, int v, int fps)
			throws Exception {
		String u;
		if (isStart) {
			if (finishingRecordThread != null) {
				// The previous RecordThread may still be writing through generator, so it must
				// finish before generator is replaced.
				finishingRecordThread.join();
				finishingRecordThread = null;
			}
			startMills = System.currentTimeMillis();
			// Frames counted since the stream was last opened, divided by whole seconds elapsed
			// (at least one).
			// The result is capped at the requested fps and never goes below 5. For example, 300
			// frames in 20 s gives 15; with fps 30 the rate is 15 and mDelay is 66 ms.
			long recordSeconds = Math.max(1, (startMills - mBeginMills) / 1000);
			int recordFps = (int) (mTotalFrame / recordSeconds);
			int tempFPS = Math.min(recordFps, fps);
			int clampedFps = Math.max(5, tempFPS);
			ETGlobal.mDelay = 1000 / clampedFps;
			String fileName = ETGlobal.newFileName();
			Log.i(TAG, "fps " + recordFps + " " + fps + " " + clampedFps
					+ " delay " + ETGlobal.mDelay);
			try {

				// Cleared first, so generator is non-null only when storage was mounted and
				// initRecorder succeeded.
				generator = null;
				u = ETGlobal.userVideoPath();
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					File dirFile = new File(u);
					if (!dirFile.exists()) {
						dirFile.mkdirs();
					}

					String videoFileName = fileName + ".mp4";
					initRecorder(u + File.separator + videoFileName, h, v, clampedFps);
					Log.i(TAG, "record start " + h + " " + v + " " + clampedFps);
				}
			} catch (Exception e2) {
				Log.i(TAG, "record exception");
				e2.printStackTrace();
			}

			mState = STATE_RECORD;
			// Cleared so the timer emits nothing until a new frame arrives from the stream.
			ETGlobal.mImageBk = null;
			ETGlobal.mLastBitmap = null;
			ETGlobal.mImageList.clear();
			if (recordThread != null && !recordThread.isInterrupted())
				recordThread.interrupt();

			recordThread = new RecordThread();
			recordThread.start();
			if (null != mTimer)
				try {
					mTimer.cancel();
				} catch (Exception e1) {

				}
			// The non-daemon Timer runs the task at once and then with a fixed delay of
			// ETGlobal.mDelay ms between runs.
			mTimer = new Timer(false);
			final String newFileName = fileName;
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						rwlock.readLock().lock();
						// A ReentrantReadWriteLock cannot upgrade a held read lock, so the read
						// lock is released before the write lock is taken. It is then re-taken so
						// the unlock in finally stays balanced.
						if (ETGlobal.mImages.size() > 0) {
							rwlock.readLock().unlock();
							rwlock.writeLock().lock();
							ETGlobal.mImageBk = ETGlobal.mImages.remove(0);
							rwlock.writeLock().unlock();
							rwlock.readLock().lock();
						}

						// When no new frame arrived, the last one is queued again, so every tick
						// adds exactly one frame once recording has its first. At 15 fps that is
						// about 30 frames in 2 s, even if the camera sent fewer.
						if (ETGlobal.mImageBk != null) {

							/**
							 * 首次保存视屏的缩略图
							 */
							synchronized (waitingRecordList) {
								waitingRecordList.add(ETGlobal.mImageBk);
							}
							// Only the first queued frame is scaled with 380.0f and saved as the
							// thumbnail named after the video file.
							if (totalFrame == 0) {
								Bitmap bitmap = FileManager.scaleImage(
										ETGlobal.mImageBk, 380.0f);
								FileManager.saveBitmap(
										ETGlobal.userVideoThumbnailPath()
												+ File.separator + newFileName
												+ ".jpg", bitmap);
							}
							totalFrame++;

							Log.i(TAG, "add new frame");
						}
					} catch (Exception e) {
						Log.i(TAG, "excption");
						e.printStackTrace();
					} finally {
						try {
							rwlock.readLock().unlock();
						} catch (Exception e1) {

						}
					}
				}
			}, 0, ETGlobal.mDelay);
			return 0;
		} else {
			try {
				// Waits until a timer tick holding the read lock has released it before the record
				// state is torn down.
				rwlock.writeLock().lock();
				Log.i("Images = 0","finish total frame " + totalFrame);
				mState = STATE_NORMAL;
				mTimer.cancel();
				mTimer = null;
				// The interrupt does not stop RecordThread at once: it keeps writing the queued
				// frames, reports progress, then closes the file.
				recordThread.interrupt();

				finishingRecordThread = recordThread;
				recordThread = null;
				Log.i(TAG,
						"record lasting "
								+ (System.currentTimeMillis() - startMills)
								/ 1000 + " totalframe " + totalFrame);
				// Reset so the next recording saves a new thumbnail from its first frame.
				totalFrame = 0;
			} catch (Exception e) {

			} finally {
				try {
					rwlock.writeLock().unlock();
				} catch (Exception e) {

				}
			}
		}
		return 0;
	}

	private void initRecorder(String path, int h, int v, int fps)
			throws Exception {
		// The MJPEG generator is created only while useFFMPEG is false.
		if (!useFFMPEG)
			generator = new MJPEGGenerator(new File(path), h, v, fps, 0x113);
	}

	private void addImage(byte[] b) throws Exception {
		if (!useFFMPEG) {
			// A null frame repeats the last one written; a non-null frame also becomes that last
			// frame.
			if (b != null) {
				generator.addImage(b);
				ETGlobal.mImageBk = b;
			} else {
				if (ETGlobal.mImageBk != null)
					generator.addImage(ETGlobal.mImageBk);
			}
		}
	}

	private void finishRecorder() throws Exception {
		if (!useFFMPEG) {
			generator.finishAVI();
			// The finished file is passed on to moveToZoneStorageIfNeeded.
			ETGlobal.moveToZoneStorageIfNeeded(generator.aviFile);
		}
	}

	private void onlockCanvas() {
		// Runs after each assembled frame from fix's finally block, and posts only if a canvas is
		// held.
		if (mCanvas != null)
			mHold.unlockCanvasAndPost(mCanvas);
	}

	private void showBitmap(final byte[] b, final int length) throws Exception {
		int[] frameInfo = setBitmap(b, length, topOffset);
		// 首帧或尺寸变化时需要刷新界面
		boolean needRefreshViews = !(mTotalFrame != 0 && width != 0 && height != 0
				&& width == frameInfo[1] && height == frameInfo[2]);
		// True for the first frame after each connection, because mTotalFrame was reset, and
		// whenever the size changes. For example, 640x480 followed by 640x480 gives false; a
		// change to 1280x720 gives true.
		sendImageMessage(needRefreshViews, frameInfo[1], frameInfo[2]);
		width = frameInfo[1];
		height = frameInfo[2];
		mTotalFrame++;
		// Caching, photo and recording only happen when setBitmap reports 0 in frameInfo[0]. frameInfo[1]
		// and frameInfo[2] are passed on as width and height.
		if (frameInfo[0] == 0) {
			cacheLastFrame(b, length);
			takePhotoIfNeeded(b, length);
			recordVideoIfNeeded(b, length);
		}
	}

	protected void connectAgain() {
		// Reconnects only while the surface exists, since surfaceDestroyed nulls mMedia, and while
		// the network flag is set.
		if (mMedia != null && mNetWorkStatu)
			connect();
	}

	void sendMessage(int what) {
		Handler handler;
		if (mhandler != null && (handler = mhandler.get()) != null) {
			handler.obtainMessage(what).sendToTarget();
		}
	}

	private void cacheLastFrame(byte[] b, int length) {
		cacheCount++;
		// Copies only frames 30, 60, 90 and so on, to keep the copy cost low.
		if ((cacheCount % 30) == 0) {
			// 缓存视频流
			System.arraycopy(b, 0, mCacheByteArray, 0, length);
			mCacheByteArrayLength = length;
		}
	}

	private void recordVideoIfNeeded(byte[] b, int length) {
		if (mState == STATE_RECORD) {
			// A private copy is needed because fix zeroes and reuses the shared cache as soon as
			// showBitmap returns.
			byte[] b1 = new byte[length];
			System.arraycopy(b, 0, b1, 0, length);
			try {

				rwlock.writeLock().lock();
				ETGlobal.mImages.add(b1);
			} catch (Exception e) {

			} finally {
				rwlock.writeLock().unlock();
			}
			mIsDraw = true;
		}
	}

	private void sendImageMessage(boolean needRefreshViews, int w, int h) {
		Handler handler;
		if (mhandler != null && (handler = mhandler.get()) != null) {
			Message m1 = handler
					.obtainMessage(ETMessageType.UCAM_ACTIVITY_NEW_IMAGE_UPDATE);
			m1.arg1 = w;
			m1.arg2 = h;
			m1.obj = needRefreshViews;
			m1.sendToTarget();
		}
	}

	private void takePhotoIfNeeded(byte[] b, int length) throws Exception {
		if (mState == STATE_PHOTO) {
			Log.v("SNAPSHOT", "ETVideoView.this.mState == STATE_PHOTO ");
			// If this throws, for instance with mMedia null, mState stays STATE_PHOTO and the next
			// frame tries again; fix prints the exception.
			String saveFile = mMedia.takePhoto(b, length);
			Log.v("SNAPSHOT", "" + saveFile);
			mState = STATE_NORMAL;
			Handler handler;
			if (mhandler != null && (handler = mhandler.get()) != null) {
				Message m2 = handler
						.obtainMessage(ETMessageType.UCAM_ACTIVITY_SNAPSHOT_FINISH);
				Bundle data = new Bundle();
				data.putString(ETMessageType.UCAM_ACTIVITY_PARAM_IMAGE_SAVE_PATH, saveFile);
				m2.setData(data);
				mhandler.get().sendMessage(m2);
			}
		}
	}

	private static class ImageThread extends Thread {

		/**
		 * buffer takes one read of up to 1500 bytes; cache assembles the current frame, with
		 * cachePos as its fill length.
		 */
		private byte[] buffer = new byte[1500];
		private byte[] cache = new byte[1500 * 3000];
		private int cachePos;
		private int pHead;

		private InputStream mIn = null;

		private DefaultHttpClient mHttpClient;

		private WeakReference<ETVideoView> mVideoView;
		private int pTail;
		/**
		 * True while searching for a start marker; false while appending to a started frame.
		 */
		private boolean isFindHead = true;
		private String strURL = null;

		private boolean isRun = false;

		public ImageThread(ETVideoView view, String url) {
			super();
			Arrays.fill(buffer, 0, buffer.length, (byte) 0);
			Arrays.fill(cache, 0, cache.length, (byte) 0);
			isRun = true;
			strURL = url;
			mVideoView = new WeakReference<ETVideoView>(view);
			Log.i("TAG_TEST_FINISH", "strURL:" + strURL);
			// Copying the params lets run set per-thread timeouts without changing the view's
			// shared params.
			mHttpClient = new DefaultHttpClient(connManager, view.params.copy());
		}

		public void cleanCache() {
			if (cache != null) {
				Arrays.fill(cache, (byte) 0);
			}

			if (buffer != null) {
				Arrays.fill(buffer, (byte) 0);
			}
			buffer = null;
			Log.i("TAG_TEST_FINISH", "cleanCache ");
			cache = null;
			System.gc();
		}

		/**
		 * Takes the destination first, unlike System.arraycopy.
		 */
		private void Copy(byte[] dst, int dstStart, byte[] src, int srcStart,
				int length) {
			System.arraycopy(src, srcStart, dst, dstStart, length);
		}

		private byte[] CopyOfRange(byte[] original, int start, int end) {
			int originalLength = end - start;
			byte[] copy = new byte[originalLength];
			try {
				// On a bad range the exception is printed and a zero-filled array of end - start
				// bytes is returned.
				System.arraycopy(original, start, copy, 0, originalLength);
			} catch (Exception e) {

				e.printStackTrace();
			}
			return copy;
		}

		// 查找JPEG起始标记 FF D8
		private int FilterHead(byte[] b) {

			// -1 and -40 are the signed byte values of FF and D8. The guard stops before b[i+1]
			// would pass the end. The whole array is scanned, not just the bytes read, which is
			// why run zero-fills buffer before each read.
			int count = b.length;
			for (int i = 0; i < count; i++) {
				if (i >= count - 1)
					return -1;
				if (b[i] == -1 && b[i + 1] == -40)
					return i;
			}
			return -1;
		}

		// 查找JPEG结束标记 FF D9，返回D9所在位置
		private int FilterTail(byte[] b) {

			int count = b.length;
			for (int i = 0; i < count; i++) {
				if (i >= count - 1)
					return -1;
				if (b[i] == -1 && b[i + 1] == -39) {
					// Returns the index of D9, never 0; for example, FF at index 10 gives 11.
					return ++i;
				}
			}
			return -1;
		}

		public void cancel() {
			Log.i("TAG_TEST_FINISH", "cancel image thread");
			isRun = false;
			try {
				// Closing the stream makes a blocked read fail, so run leaves its read loop.
				if (null != mIn)
					mIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			cleanCache();
		}

		@Override
		public void run() {
			Log.i("EETVIDEOVIEW", "in run");

			if (strURL == null || strURL.length() == 0)
				return;

			while (true) {
				if (null != mVideoView && mVideoView.get() != null) {
					// Resetting per connection makes takeRecord's frame-rate estimate cover only
					// the current stream.
					mVideoView.get().mBeginMills = System.currentTimeMillis();
					mVideoView.get().mTotalFrame = 0;
				}

				if (!isRun)
					break;

				Log.i("EETVIDEOVIEW", "in while " + strURL);
				HttpGet request = new HttpGet(strURL);

				HttpConnectionParams.setConnectionTimeout(
						mHttpClient.getParams(), 5000);
				HttpConnectionParams.setSoTimeout(mHttpClient.getParams(),
						5000);

				try {
					// An interrupt during this pause lands in the InterruptedException branch,
					// which ends the thread without reconnecting.
					sleep(500);
					mIn = mHttpClient.execute(request).getEntity().getContent();
				} catch (ClientProtocolException e) {
					Log.i("EETVIDEOVIEW", "ClientProtocolException");
					// Read before isRun is cleared, so a failure caused by cancel() does not start
					// a new connection.
					boolean cancelled = !isRun;
					isRun = false;
					if (!cancelled && null != mVideoView && mVideoView.get() != null) {
						mVideoView.get().connectAgain();
					}
					interrupt();
					return;
				} catch (IOException e) {
					boolean cancelled = !isRun;
					Log.i("EETVIDEOVIEW", "IOException");
					if (null != mVideoView && mVideoView.get() != null) {
						// Code 9050 is sent only when opening the stream fails with an
						// IOException.
						mVideoView.get().sendMessage(9050);
					}
					isRun = false;
					if (!cancelled && null != mVideoView && mVideoView.get() != null) {
						mVideoView.get().connectAgain();
					}
					interrupt();
					return;
				} catch (InterruptedException e) {
					Log.i("EETVIDEOVIEW", "InterruptedException");
					try {
						if (null != mIn)
							mIn.close();
					} catch (IOException e1) {

					}
					cleanCache();
					// After this break, destoryMem runs only if isRun was already false.
					break;
				}

				if (null != mVideoView && mVideoView.get() != null) {
					// Code 100 is sent once the stream has opened.
					mVideoView.get().sendMessage(100);
				}

				try {
					while (isRun) {

						Arrays.fill(buffer, 0, buffer.length, (byte) 0);
						int read = mIn.read(buffer);
						// End of stream is handled like any read error: the thread closes and,
						// unless cancelled, reconnects.
						if (read < 0) throw new IOException("stream ended");
						if (read > 0) {
							if (!isFindHead) {
								fix(read);
								continue;
							}
							cachePos = 0;
							pHead = FilterHead(buffer);
							if (pHead < 0)
								continue;
							// The frame starts at the marker; the bytes before it are dropped.
							Copy(cache, 0, buffer, pHead, read - pHead);
							cachePos += read - pHead;
							isFindHead = false;
						}
					}

				} catch (Exception e) {
					boolean cancelled = !isRun;
					try {
						if (null != mIn)
							mIn.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					isRun = false;
					if (!cancelled && null != mVideoView && mVideoView.get() != null) {
						mVideoView.get().connectAgain();
					}
					interrupt();
					cleanCache();
					return;
				}
			}

			// Reached after a cancel ends the read loop without an exception, through the outer
			// loop's break.
			if (!isRun) {
				if (null != mVideoView && mVideoView.get() != null) {
					mVideoView.get().destoryMem();
				}
			}

			return;
		}

		private boolean fix(int read) {
			// Only the current chunk is searched for the end marker.
			pTail = FilterTail(buffer);
			if (pTail <= 0) {
				// A frame that would overflow cache is dropped and the search restarts at the next
				// start marker; for example, cachePos 4,499,000 plus a 1500-byte read passes the
				// 4,500,000-byte limit.
				if ((cachePos + read) > cache.length) {
					isFindHead = true;
				} else {
					Copy(cache, cachePos, buffer, 0, read);
					cachePos += read;
				}
				return false;
			} else {
				// Copies up to and including D9; with pTail 999 that is 1000 bytes.
				Copy(cache, cachePos, buffer, 0, pTail + 1);
				cachePos += pTail + 1;
			}
			try {

				System.currentTimeMillis();
				try {
					if (mVideoView != null && mVideoView.get() != null)
						mVideoView.get().showBitmap(cache, cachePos);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Zeroes only the used part before the cache is reused.
				Arrays.fill(cache, 0, cachePos, (byte) 0);
				cachePos = 0;

				// Bytes after the end marker may begin the next frame; with read 1500 and pTail
				// 999, the last 500 bytes are searched for FF D8.
				if (pTail != read - 1) {
					byte[] temp = CopyOfRange(buffer, pTail + 1, read);

					if (temp.length > 0) {
						pHead = FilterHead(temp);
						if (pHead >= 0) {
							Copy(cache, 0, temp, pHead, temp.length - pHead);
							cachePos += temp.length - pHead;
							isFindHead = false;
						}
					}
				}
			} catch (Exception e) {
				boolean cancelled = !isRun;
				try {
					if (null != mIn)
						mIn.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				isRun = false;
				if (!cancelled && null != mVideoView && mVideoView.get() != null) {
					mVideoView.get().connectAgain();
				}
				interrupt();
			} finally {
				if (mVideoView != null && mVideoView.get() != null) {
					mVideoView.get().onlockCanvas();
				}
				// If no next frame was started, the next read searches for a start marker again.
				if (cachePos == 0)
					isFindHead = true;
			}
			return true;
		}

	}

	/**
	 * 旋转45度并压缩为PNG
	 */
	public static byte[] resized1(byte[] b) {

		
	    // Rotating through createBitmap enlarges the result so it encloses the rotated image; PNG
	    // is lossless, so the quality value of 100 has no effect.
	    Bitmap source = BitmapFactory. decodeByteArray(b, 0, b.length);
	    Matrix matrix = new Matrix();
	    matrix.postRotate(45);
	    Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	private boolean mNetWorkStatu = false;
	private String mUrl;

	/**
	 * Going offline only interrupts the worker; going online starts one unless a live worker
	 * exists.
	 */
	public void setNetWorkStatu(boolean isConnected) {
		mNetWorkStatu = isConnected;
		if (!isConnected) {
			if (mImageThread != null) {
				mImageThread.interrupt();
			}
		} else {
			if (mImageThread == null || !mImageThread.isAlive()) {
				connect();
			}
		}
	}

	/**
	 * The interrupt is followed by connect, which also cancels the worker through stopWorker and
	 * starts a new one on mUrl.
	 */
	public void onHostChange() {
		if (mImageThread != null)
			mImageThread.interrupt();
		connect();
	}

	private class RecordThread extends Thread {

		@Override
		public void run() {
			Log.i(TAG, "开始 " + waitingRecordList.size());
			int before = -1;
			int percent = 0;
			int oldPercent = 0;
			// Keeps running after an interrupt until every queued frame has been written.
			while (!isInterrupted() || waitingRecordList.size() > 0) {
				int s;
				synchronized (waitingRecordList) {
					s = waitingRecordList.size();
				}
				// Progress is reported only after recording stops; before holds the queue size
				// seen at the first check after the interrupt.
				if (isInterrupted()) {
					if (before < 0) {
						before = s;
					}
					if (before > 0) {
						// For example, with before 40 and s 10, percent is 75.
						percent = (int) (((float) (before - s) / before) * 100);
						if ((percent != oldPercent)
								|| (percent == 0 && oldPercent == 0)) {
							if (mhandler != null && mhandler.get() != null) {
								Message message = mhandler.get().obtainMessage(
										ETMessageType.UCAM_ACTIVITY_RECORD_PROGRESS);
								message.arg1 = percent;
								mhandler.get().sendMessage(message);
							}
						}
						oldPercent = percent;
					}
				}
				if (s > 0) {
					byte[] buffer;
					synchronized (waitingRecordList) {
						buffer = waitingRecordList.remove(0);
					}
					try {
						addImage(buffer);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Clears the shared frame state once the file is complete.
			ETGlobal.mImageBk = null;
			ETGlobal.mImages.clear();
			ETGlobal.mLastFrameLength = 0;
			try {
				finishRecorder();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (mhandler != null && mhandler.get() != null) {
				mhandler.get().sendEmptyMessage(ETMessageType.UCAM_ACTIVITY_RECORD_FINISH);
			}
		}
	}

	@Override
	public void calcRect() {
		super.calcRect();
		// With a sample size of 1 the top is 8.
		mRectSrc.top = 8 / mOptions.inSampleSize;
	}

	/**
	 * 释放必要内存资源
	 */
	public void destoryMem() {
		// ImageThread calls this after a cancel has ended its loop.
		loader.destoryMem();
	}

	public void finish(){
		Log.i("TAG_TEST_FINISH", "ETVideoView finish");
		// After this, drawLastPhoto skips drawing because the array is null.
		mCacheByteArray = null;
		System.gc();
	}
	
}
