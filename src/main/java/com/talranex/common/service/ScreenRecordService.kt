/*
 * Captures the screen through a media projection, either as one still image or as an H.264 MP4
 * video, depending on the extras of the start intent. onCreate prepares overlay window parameters
 * and, from Android O on, makes the service a foreground service with a minimal notification.
 * onStartCommand reads the projection grant and screen size, then builds a virtual display that
 * mirrors the screen into an ImageReader surface or a MediaRecorder surface. For images, each
 * frame callback queues startCapture on a worker thread, which saves one frame, broadcasts the
 * path and stops the service. onDestroy releases everything, finalizes a video file and broadcasts
 * the finish action; startCapture and onDestroy lock the service instance around their use of
 * imageReader.
 */
package com.talranex.common.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager

import com.calravex.hplayer.ui.activity.MainActivity
import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.common.tools.ThreadManager
import com.talranex.control.DepthFushionActivity

import java.io.File

class ScreenRecordService : Service() {
    private var context: Context? = null
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Shared between the frame worker thread and onDestroy; both touch it only while holding the
     * service's monitor.
     */
    var imageReader: ImageReader? = null
    var hasAddWindow = false
    private var resultCode = 0
    private var resultData: Intent? = null
    private var mScreenWidth = 0
    private var mScreenHeight = 0
    private var mScreenDensity = 0
    /**
     * Set from the "recordType" extra on each start command; any value other than recordTypeImage
     * takes the video path.
     */
    private var recordType = recordTypeImage
    /**
     * Final destination path. Video is written to this path plus tempFileSuffix and only renamed
     * in onDestroy; in image mode it is cleared after the one saved frame.
     */
    var filePath: String = ""
    val tempFileSuffix = ".tmp"

    companion object {
        val recordTypeImage = 0
        var recordTypeVideo = 1
            private set
        var showMenu = 3
            private set
        var isStarted = false
        var showMaskParam = "showmask"
            private set
    }

    private var mWindowManager: WindowManager? = null //窗口管理类，用于动态添加、更新和移除视图
    private var wmParams: WindowManager.LayoutParams? = null //窗口参数
    private var wmMaskParams: WindowManager.LayoutParams? = null //窗口参数
    private var inflater: LayoutInflater? = null //视图渲染管理类
    /**
     * Builds parameters for a non-focusable overlay sized to its content, anchored top-left and
     * shifted right by ETGlobal.W minus 350 pixels.
     */
    private fun getParams_2(): WindowManager.LayoutParams {
        wmParams = WindowManager.LayoutParams()
        // From Android O, TYPE_APPLICATION_OVERLAY is the only overlay type apps may use; older
        // releases take TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            wmParams!!.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        wmParams!!.format = 1
        //焦点获取设置:不能获得按键输入焦点,可以让该系统的窗口延续使用（不能点击）
        wmParams!!.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        //窗口的宽和高
        wmParams!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
        wmParams!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
        //窗口的起始位置
        wmParams!!.gravity = Gravity.START or Gravity.TOP
        wmParams!!.x = ETGlobal.W - 350
        wmParams!!.y = 0
        return wmParams!!
    }

    /**
     * Same overlay settings as getParams_2, but the window is full height and sits at the origin.
     */
    private fun getParamsMask(): WindowManager.LayoutParams {
        wmMaskParams = WindowManager.LayoutParams()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmMaskParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            wmMaskParams!!.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        wmMaskParams!!.format = 1
        //焦点获取设置:不能获得按键输入焦点,可以让该系统的窗口延续使用（不能点击）
        wmMaskParams!!.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        //窗口的宽和高
        wmMaskParams!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
        wmMaskParams!!.height = ViewGroup.LayoutParams.MATCH_PARENT
        //窗口的起始位置
        wmMaskParams!!.gravity = Gravity.START or Gravity.TOP
        wmMaskParams!!.x = 0
        wmMaskParams!!.y = 0
        return wmMaskParams!!
    }

    override fun onCreate() {
        super.onCreate()
        initWindow()

        // Below Android O no channel or foreground promotion is done and the service runs as a
        // plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationIntent = android.content.Intent(this, MainActivity::class.java)
            // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added there.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getActivity(this, 0, notificationIntent, 0)
            }
            val build = Notification.Builder(applicationContext)
                .setContentIntent(pendingIntent)
                .setContentText("")
                .setWhen(System.currentTimeMillis())

            // Minimum importance, no lights, no badge and secret lock-screen visibility keep the
            // required notification as unobtrusive as the platform allows.
            val notificationChannel = NotificationChannel(
                "CHANNEL_ONE_ID",
                "CHANNEL_ONE_NAME",
                NotificationManager.IMPORTANCE_MIN
            )
            notificationChannel.enableLights(false)
            notificationChannel.setShowBadge(false)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            manager.createNotificationChannel(notificationChannel)
            build.setChannelId("CHANNEL_ONE_ID")
            val mNotification = build.build()
            mNotification.defaults = Notification.DEFAULT_SOUND
            // Promotes the service to foreground in onCreate, so this is done before
            // onStartCommand creates the media projection.
            startForeground(1, mNotification)
        }
    }

    private fun initWindow() {
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager?

        //设置Window Type(系统提示窗口)
        wmParams = getParams_2()
        wmMaskParams = getParamsMask()
        //设置LayoutParams(全局变量）相关参数

        inflater = LayoutInflater.from(applicationContext)
    }

    /**
     * Every failure during setup is only logged, leaving the service running with whatever was
     * created. START_NOT_STICKY keeps the system from restarting it without the projection grant.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            recordType = intent.getIntExtra("recordType", recordTypeImage)
            resultCode = intent.getIntExtra("resultCode", Activity.RESULT_OK)
            resultData = intent.getParcelableExtra("resultData")
            mScreenWidth = intent.getIntExtra("mScreenWidth", 0)
            mScreenHeight = intent.getIntExtra("mScreenHeight", 0)
            mScreenDensity = intent.getIntExtra("mScreenDensity", 0)
            filePath = intent.getStringExtra("filePath") ?: ""
            Log.i(
                "ScreenRecordService",
                "resultCode $resultCode resultData $resultData filePath $filePath"
            )
            // Throws if the "resultData" extra is missing, because createMediaProjection asserts
            // it is non-null; the catch below absorbs that.
            mediaProjection = createMediaProjection()
            mediaProjection?.registerCallback(
                object : MediaProjection.Callback() {
                    override fun onStop() {
                        super.onStop()
                        Log.i("ScreenRecordService", "MediaProjection onStop")
                    }
                }, null
            )
            // The listener fires once per new frame, and each firing queues its own startCapture
            // task, so several tasks can be pending at once.
            if (recordType == ScreenRecordService.recordTypeImage) {
                createVirtualDisplayForImage()
                imageReader?.setOnImageAvailableListener(
                    ImageReader.OnImageAvailableListener {
                        startCapture()
                    }, null
                )
            } else {
                // The recorder must be prepared before the virtual display is created, since the
                // display renders into the recorder's input surface; start is called only after
                // that.
                mediaRecorder = createMediaRecorder()
                virtualDisplay = createVirtualDisplayForVideo()
                mediaRecorder?.start()
            }
        } catch (e: Exception) {
            Log.i("ScreenRecordService", e.toString());
            e.printStackTrace()
        }
        return START_NOT_STICKY
    }

    fun createMediaProjection(): MediaProjection {
        val mMediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager?
        return mMediaProjectionManager!!.getMediaProjection(resultCode, resultData!!)
    }

    private fun createMediaRecorder(): MediaRecorder {
        val mediaRecorder = MediaRecorder()
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        // Bit rate is two bits per pixel per second, e.g. 1080 x 1920 x 2 = 4,147,200 bps.
        mediaRecorder.setVideoEncodingBitRate(mScreenWidth * mScreenHeight * 2)
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        // Example: a width of 1081 is encoded as 1082, while the virtual display still uses the
        // unrounded 1081.
        mediaRecorder.setVideoSize(evenOrOdd(mScreenWidth), evenOrOdd(mScreenHeight))
        mediaRecorder.setVideoFrameRate(15)
        // Errors from setting the output or preparing are swallowed; the later start call then
        // throws, and onStartCommand catches it.
        try{
            mediaRecorder.setOutputFile(filePath + tempFileSuffix)
            mediaRecorder.prepare()
        }catch (e:Exception){
            e.printStackTrace()
        }
        return mediaRecorder
    }

    // Rounds odd sizes up to the next even value for the encoder
    private fun evenOrOdd(num: Int) = if (num % 2 != 0) num + 1 else num

    /**
     * Throws a NullPointerException if there is no projection, because of the non-null assertion.
     */
    private fun createVirtualDisplayForVideo(): VirtualDisplay {
        return mediaProjection?.createVirtualDisplay(
            "mediaProjection", mScreenWidth, mScreenHeight, mScreenDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder?.surface,
            null, null
        )!!
    }

    /**
     * Counts frame callbacks handled so far, including those that yielded no image; it is never
     * reset.
     */
    var imageCount: Int = 0
    private fun createVirtualDisplayForImage() {
        // RGBA_8888 gives four bytes per pixel, matching the ARGB_8888 bitmap the frame is copied
        // into. Up to six frames can be held at once before the reader stalls.
        imageReader = ImageReader.newInstance(
            mScreenWidth, mScreenHeight,
            PixelFormat.RGBA_8888, 6
        )

        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "ScreenShout", mScreenWidth, mScreenHeight,
            mScreenDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader?.surface, null, null
        )
        Log.i(
            "ScreenRecordService",
            "createVirtualDisplayForImage $mediaProjection $imageReader"
        )
    }

    /**
     * Each call waits 200 ms on a pooled thread, then takes the latest frame under the service's
     * monitor, the same lock onDestroy holds while closing the reader.
     */
    fun startCapture() {
        Log.i("ScreenRecordService","in")
        ThreadManager.getCache().execute(Runnable {
            Thread.sleep(200)
            synchronized(this) {
            var img: Image? = null
            try {
                img = imageReader?.acquireLatestImage()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Counting before the null check means the fifth task to run may save, even if earlier
            // tasks found no image.
            imageCount++
            // Skip the first frames and only save once a path is set
            if (img != null && !TextUtils.isEmpty(filePath) && imageCount >= 5) {
                //用位图提取处理图片
                val width = img.width
                val height = img.height
                val planes = img.planes
                val buffer = planes[0].buffer
                val pixelStride = planes[0].pixelStride
                val rowStride = planes[0].rowStride
                // Rows may be padded. Example: width 1080, pixelStride 4, rowStride 4352 gives 32
                // padding bytes, so the padded bitmap is 1088 pixels wide and the extra columns,
                // which hold padding, are cropped off.
                val rowPadding = rowStride - pixelStride * width
                val paddedBitmap = Bitmap.createBitmap(
                    width + rowPadding / pixelStride
                    , height, Bitmap.Config.ARGB_8888
                )
                paddedBitmap.copyPixelsFromBuffer(buffer)
                // When no padding exists the crop covers the whole bitmap and may return the same
                // object, so the source is recycled only if it differs.
                val bitmap = Bitmap.createBitmap(paddedBitmap, 0, 0, width, height)
                if (bitmap !== paddedBitmap) paddedBitmap.recycle()

                // Closing returns the buffer to the reader's pool of six.
                img.close()

                if (bitmap != null) {
                    ETGlobal.saveBitmap(filePath, bitmap)
                    Log.i(
                        "ScreenRecordService",
                        "save bitmap $filePath $bitmap"
                    )
                    ETGlobal.galleryAddPic(this, filePath)
                    val snapshotFinishListener =
                        Intent(this, DepthFushionActivity.SnapshotFinishListener::class.java)
                    // Explicit broadcast to DepthFushionActivity.SnapshotFinishListener carrying
                    // the saved path.
                    snapshotFinishListener.action = ("com.talranex.app.snapshot.screen.finish")
                    snapshotFinishListener.putExtra(
                        "record.screen.file.path",
                        filePath
                    )
                    sendBroadcast(snapshotFinishListener)
                }
                // Clearing the path makes every later queued task take the else branch, so at most
                // one frame is saved.
                filePath = ""
                bitmap.recycle()
                Log.i(
                    "ScreenRecordService",
                    "startCapture $bitmap"
                )
                // stopSelf is posted to the main thread, which leads to onDestroy tearing down the
                // projection and reader.
                ETGlobal.runOnMainThread(Runnable {
                    stopSelf();
                })
            } else {
                Log.i("ScreenRecordService","will return")
                img?.close()
            }
            }
        })
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Tears down in order: the display first so no more frames are produced, then the recorder and
     * its file, then the projection, then the reader under the lock.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (virtualDisplay != null) {
            virtualDisplay!!.release()
            virtualDisplay = null
        }
        try {
            if (mediaRecorder != null) {
                try {
                    // stop throws if no frames were recorded; finally still releases the recorder,
                    // but the exception skips the rename and is logged by the outer catch.
                    mediaRecorder!!.stop()
                } finally {
                    mediaRecorder!!.release()
                    mediaRecorder = null
                }
                // The temporary recording becomes the final file only here, after the recorder has
                // stopped writing.
                var file = File(filePath + tempFileSuffix)
                var destFile = File(filePath)
                file.renameTo(destFile)
                ETGlobal.moveToZoneStorageIfNeeded(destFile)
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }
        if (mediaProjection != null) {
            mediaProjection!!.stop()
            mediaProjection = null
        }
        synchronized(this) {
            if (imageReader != null) {
                imageReader?.close()
                imageReader = null
            }
        }
        // In image mode filePath was already cleared after saving, so this broadcast then carries
        // an empty path; in video mode it carries the finished file's path.
        val finishIntent = Intent("com.talranex.app.record.screen.finish").apply {
            putExtra("record.screen.file.path", filePath)
        }
        sendBroadcast(finishIntent)
        Log.i(
            "ScreenRecordService",
            "BACKUP service destory $filePath ${finishIntent.extras}"
        )
    }
}
