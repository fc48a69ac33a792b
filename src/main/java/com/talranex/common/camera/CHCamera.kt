/*
 * Drives one networked camera through its CGI endpoints. Getters send a getCGI or iris_cgi read
 * whose callback copies the reply into base-class fields and the matching LeftSetting sliders,
 * then usually calls getVideoParamFinish. Setters push one value to the camera and, while
 * ETGlobal.mSaveCameraParam is on, mirror it into saveData, which setSaveParam later replays as a
 * single allvideoparam_cgi request. getParams spaces out the gain, work-mode and slice-mode reads
 * after the base reads. getAllStreamResolution parses the camera's resolution list into dipList
 * and the shared ETGlobal.mDips, and download fetches a raw NV12 frame with retries before
 * convertYUV turns it into a bitmap.
 */
package com.talranex.common.camera

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.text.InputType

import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.image.NativeImageLoader
import com.talranex.common.tools.ThreadManager
import com.talranex.model.CHCameraParam
import com.talranex.model.HttpProtocol
import com.talranex.model.data.LeftSetting
import com.talranex.model.data.RightDip
import com.talranex.presenter.UcamPresenter
import com.rendaren.ipc.R
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.AbsCallback
import com.lzy.okgo.model.Response

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock

import okhttp3.Call
import okhttp3.Request

import org.json.JSONObject
import org.json.JSONTokener

/**
 * cameraType supplies the exposure maximum, the brightness index mapping, the GOP rule and the
 * resolution-list mode. Reassign it through updateCameraType so that saveData and the exposure
 * slider follow the new type.
 */
open class CHCamera(ip: String?, handler: Handler?, var cameraType: CameraType) : MJCamera(ip, handler) {
    /**
     * A weak reference, so this camera does not keep the delegate alive. Calls through it are
     * skipped when setCamDelegate was never called or the delegate has been collected.
     */
    private var mCamDelegate: WeakReference<HttpCamera.CamDelegate>? = null
    /**
     * Gain and its range. 0 to 255 is only the starting range; getGain replaces both limits with
     * the values the camera reports through iris_cgi.
     */
    var gain = 0
    var minGain = 0
    var maxGain = 255
    /**
     * Both modes hold the Pan value from their iris_cgi reads; setSliceModeToCam also writes
     * sliceMode before the camera has answered.
     */
    var sliceMode = 0
    var workMode = 0
    val hiddenResolution = arrayListOf("1280X720")
    /**
     * Handler() binds to the looper of the thread that constructs this camera, so that thread must
     * have one; getParams posts its delayed reads here.
     */
    val handler = Handler()

    /**
     * Rebuilt from scratch on every successful resolution reply and read only under resolutionLock
     * while it is being filled.
     */
    var dipList: ArrayList<RightDip> = ArrayList()
    private val resolutionLock = ReentrantLock()
    /**
     * Empty until getSN reads the serial number; shouldShowHDMI treats an empty value as "show".
     */
    var sn = ""
    /**
     * Saved per-camera parameters loaded from shared preferences. Setters fill it only while
     * ETGlobal.mSaveCameraParam is true, and setSaveParam replays it.
     */
    var saveData: CHCameraParam

    init {
        Log.i("TAG_CHCAMERA", "init")
        // The preference key comes from the camera type's search code, so each camera type keeps
        // its own saved set.
        saveData = CHCameraParam.readFromSharePreference(cameraType.searchCode.toInt())
    }

    companion object {
        /**
         * Reads system information from a fixed host on port 8196 and only logs the model name.
         * The camera instance and its fields are not touched.
         */
        fun getDeviceInfo2() {
            val request = Request.Builder()
                .url("http://" + ETGlobal.fixedHost("192.168.30.254") + ":8196/vmsysinfo.cgi")
                .build()
            MJCamera.client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("TAG_CHCAMERA", e.toString())
                }

                override fun onResponse(call: Call, response: okhttp3.Response) {
                    // The reply is a script assignment; removing the "var vm_sysinfo = " prefix
                    // leaves JSON text that JSONTokener can parse.
                    val bodyStr = response.body?.string()?.replace("var vm_sysinfo = ", "")!!
                    val info = JSONTokener(bodyStr).nextValue()
                    // Any reply that does not parse to an object is ignored without logging.
                    if (info is JSONObject) {
                        Log.i("TAG_CHCAMERA", "model: " + info.optString("gvModleName"))
                    }
                }
            })
        }

        /**
         * Separates a frame rate from the height in a resolution entry, as in "1920X1080F60".
         */
        val resolutionFrameRateSplit = "F"
        /**
         * Replaces the "F" when an entry is turned into a label, so "1920X1080F60" is shown as
         * "1920X1080  60".
         */
        val resolutionFrameRateShowSplit = "  "
        internal var maxUseableGain = 800
    }

    /**
     * Reloads the saved parameters for the new type's search code. Unsaved values for the old type
     * are not carried over.
     */
    fun updateCameraType(type: CameraType) {
        cameraType = type
        saveData = CHCameraParam.readFromSharePreference(cameraType.searchCode.toInt())
        // exposure must already exist here; newExposure sets the same maximum on sliders created
        // later.
        exposure.mMaxValue = cameraType.maxExposure
    }

    val shouldShowHDMI
        get() = if (sn.isNotEmpty()) {
            !sn.toLowerCase().startsWith("xw60")
        } else {
            true
        }

    override fun updateIP(ip: String?) {
        super.updateIP(ip)
    }

    override fun newExposure(context: Context?): LeftSetting {
        val leftSetting = super.newExposure(context)
        // The base slider's maximum is replaced with the type's maximum exposure.
        leftSetting.mMaxValue = cameraType.maxExposure
        return leftSetting
    }

    fun setCamDelegate(delegate: HttpCamera.CamDelegate) {
        mCamDelegate = WeakReference(delegate)
    }

    /**
     * With refresh false the exposure fields are still updated but getVideoParamFinish is skipped;
     * the runnable runs in both cases, after the fields are read.
     */
    fun getExposureTimeFromCam(runnable: Runnable?, refresh: Boolean) {
        getCGI("expparam_cgi", object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String>?) {
                readExpParams(hashMap)
                if(refresh) {
                    getVideoParamFinish()
                }
                runnable?.run()
            }
        })
    }

    override fun getExposureTimeFromCam(runnable: Runnable?) {
        // The single-argument override always asks for a refresh.
        getExposureTimeFromCam(runnable, true)
    }


    /**
     * Each key is applied only when present, so a partial reply leaves the other fields unchanged.
     */
    private fun readExpParams(hashMap: HashMap<String, String>?) {
        hashMap?.get("AutoExp")?.let {
            // Only the exact string "auto" counts as automatic. Automatic mode enables the
            // brightness slider and disables the gain slider, and manual mode does the reverse.
            val auto = it == "auto"
            autoExposure = auto
            getBrightnessLeftSetting()?.mIsSeekbarEnable = auto
            val gainLeftSetting = getGainLeftSetting()
            gainLeftSetting?.mIsSeekbarEnable = !auto
            Log.i("TAG_CHCAMERA", "readExpParams gain:$gainLeftSetting")
        }
        hashMap?.get("ExpTimeS")?.let {

            exposureTime = stringToInt(it)
            // Every exposure time read back from the camera also re-checks the key frame interval.
            setGOPIfNeeded(exposureTime)
        }
    }

    /**
     * Saving a manual exposure time also records manual mode, so setSaveParam later replays it as
     * AutoExp "manual" with this time.
     */
    override fun setExposureTimeToCam(expTime: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoExposure = false
            saveData.exposureTime = (expTime)
            saveData.saveToSharePreference()
        }
        val map = LinkedHashMap<String, String>()
        map["action"] = "set"
        map["ExpTimeS"] = expTime.toString()
        sendRequest(buildRequest("expparam_cgi", map))
        // The GOP check runs right after the set request is handed off, without waiting for its
        // reply.
        setGOPIfNeeded(expTime)
    }

    // Keeps the key frame interval in step with the exposure time
    private fun setGOPIfNeeded(exposure: Int) {
        // Camera types without shouldAutoUpdateGOP skip the whole check, including the read of
        // videocoding_cgi.
        if (cameraType.shouldAutoUpdateGOP) {
            val neededGOP = cameraType.gop(exposure)
            Log.i("TAG_GOP", "exposure: $exposure neededGOP:$neededGOP")
            // Reads the current key frame interval first, so a write happens only when the value
            // really differs.
            getCGI("videocoding_cgi", object : CameraCallback() {
                override fun handleResult(hashMap: HashMap<String, String>?) {
                    if (hashMap != null) {
                        try {
                            // A missing KeyInterval1 does nothing; a non-numeric one throws inside
                            // the try and is only printed.
                            hashMap["KeyInterval1"]?.toInt()?.let {
                                Log.i("TAG_GOP", "KEY_INTERVAL_PARAM_1:${it}")
                                // Example: if cameraType.gop maps the exposure to 10 and the
                                // camera reports 30, KeyInterval1 is set to 10; if it already
                                // reports 10, nothing is sent.
                                if (it != neededGOP) {
                                    Log.i("TAG_GOP", "it != neededGOP, will set gop to $neededGOP")
                                    setCGI("videocoding_cgi", hashMapOf("KeyInterval1" to neededGOP.toString()), object : CameraCallback() {
                                        override fun handleResult(hashMap: HashMap<String, String>?) {
                                        }
                                    })
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
    }

    override fun getWhiteBalanceFromCam() {
        // After the white-balance fields are read, getVideoParamFinish lets the sliders refresh.
        getCGI("awbparam_cgi", object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String>?) {
                readAWBParams(hashMap)
                getVideoParamFinish()
            }
        })
    }

    private fun readAWBParams(hashMap: HashMap<String, String>?) {
        // Keys are applied one by one; green is read from the camera but never stored in saveData
        // by this class.
        hashMap?.get("AutoAwb")?.let {
            autoWhiteBalance = it == "auto"
        }
        hashMap?.get("AwbRedS")?.let {
            this.whiteBalanceRed = (stringToInt(it))
        }
        hashMap?.get("AwbBlueS")?.let {
            this.whiteBalanceBlue = (stringToInt(it))
        }
        hashMap?.get("AwbGreenS")?.let {
            this.whiteBalanceGreen = (stringToInt(it))
        }
    }

    override fun setAcutance(acutance: Int) {
        // The value is saved before super sends it, so the saved value exists even when the
        // request fails.
        if (ETGlobal.mSaveCameraParam) {
            saveData.sharpness = (acutance)
            saveData.saveToSharePreference()
        }
        super.setAcutance(acutance)
    }

    override fun setAutoWhiteBalance(autoWhiteBalance: Boolean) {
        // Switching to automatic white balance clears the saved red and blue gains, so
        // setSaveParam does not replay stale manual values.
        super.setAutoWhiteBalance(autoWhiteBalance)
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoWhiteBalance = autoWhiteBalance
            if (autoWhiteBalance) {
                saveData.whiteBalanceRed = (null)
                saveData.whiteBalanceBlue = (null)
            }
            saveData.saveToSharePreference()
        }
    }

    override fun setAutoExposure(autoExposure: Boolean) {
        // The saved set keeps only the values that matter in the chosen mode: exposure time and
        // gain in manual, brightness in automatic.
        super.setAutoExposure(autoExposure)
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoExposure = autoExposure
            if (autoExposure) {
                saveData.exposureTime = (null)
                saveData.gain = (null)
            } else {
                saveData.brightness = (null)
            }
            saveData.saveToSharePreference()
        }
    }


    override fun setAwbRedToCam(value: Int) {
        // Setting a red gain implies manual white balance in the saved set.
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoWhiteBalance = false
            saveData.whiteBalanceRed = (value)
            saveData.saveToSharePreference()
        }
        val map = LinkedHashMap<String, String>()
        map["action"] = "set"
        map["AwbRedS"] = value.toString()
        sendRequest("awbparam_cgi", map)
    }

    override fun setAwbBlueToCam(value: Int) {
        // Same as the red setter: a blue gain implies manual white balance when saved.
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoWhiteBalance = false
            saveData.whiteBalanceBlue = (value)
            saveData.saveToSharePreference()
        }
        val map = LinkedHashMap<String, String>()
        map["action"] = "set"
        map["AwbBlueS"] = value.toString()
        sendRequest("awbparam_cgi", map)
    }

    override fun getVideoParameter() {
        // The reply is read into brightness, contrast, chroma, saturation, acutance and gamma
        // before the sliders are refreshed.
        getCGI("videoparameter_cgi", object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String>?) {
                readVideoParameter(hashMap)
                getVideoParamFinish()
            }
        })
    }

    override fun setBrightness(brightness: Int) {
        // brightness is the slider index; it is stored as an index, and realBrightness maps it to
        // the value the camera receives.
        if (ETGlobal.mSaveCameraParam) {
            saveData.brightness = (brightness)
            saveData.saveToSharePreference()
        }
        Log.i("TAG_CHCAMERA", "setBrightness:" + brightness)
        // The mapped value is kept in subjectBrightness, and updateVideoParams maps it back
        // through indexBrightness for the slider.
        subjectBrightness = cameraType.realBrightness(brightness)
        setVideoParameter("SubjectBrightness", subjectBrightness)
    }

    override fun setContract(contract: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.contrast = (contract)
            saveData.saveToSharePreference()
        }
        super.setContract(contract)
    }

    override fun setSaturation(saturation: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.saturation = (saturation)
            saveData.saveToSharePreference()
        }
        super.setSaturation(saturation)
    }

    override fun setChroma(chroma: Int) {
        // The top chroma index is pulled back by one before saving and sending. Example: with five
        // entries in CameraType.chromaList, an index of 4 or more is lowered by one, so 4 becomes
        // 3 and 2 stays 2.
        var newChroma = chroma
        if (newChroma >= CameraType.chromaList.size - 1) {
            newChroma = newChroma - 1
        }
        if (ETGlobal.mSaveCameraParam) {
            saveData.chroma = (newChroma)
            saveData.saveToSharePreference()
        }
        super.setChroma(newChroma)
    }

    override fun setGammma(gammma: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.gamma = (gammma)
            saveData.saveToSharePreference()
        }
        super.setGammma(gammma)
    }

    override fun download(imagePath: String, imageName: String) {
        // Every public download starts a fresh count at attempt zero.
        download(imagePath, imageName, 0)
    }

    // Fetches the raw NV12 frame; gives up after five attempts
    private fun download(imagePath: String, imageName: String, times: Int) {
        // Attempts 0 to 4 make five tries in all; a retry with times 5 goes straight to
        // failToDownload.
        if (times < 5) {
            Log.i(TAG, "download to $imagePath $imageName for $times times")
            val fullPath = imagePath + File.separator + imageName
            // fullPath is the destination handed to convertYUV; the cache paths are computed but
            // the raw bytes are not written there.
            val tempPath = ETGlobal.getCacheDirectory(KoPaApplication.getAppContext(), null)
            val cacheImagePath = tempPath + File.separator + imageName

            val map = LinkedHashMap<String, String>()
            map["channel"] = "0"
            // Requests bmp_cgi for channel 0 with user and password added to the query string.
            val url = attachHttpGetParams(cgiFullUrl("bmp_cgi"), addUserAndPwd(map))
            Log.i(TAG, "request url: $url")
            OkGo.get<ByteArray?>(url)
                .tag(this)
                .execute(object : ByteArrayCallback() {
                    public override fun onSuccess(response: Response<ByteArray?>) {
                        if (response.body() != null) {
                            val tempImagePath = "$tempPath${File.separator}$imageName"
                            val size = response.body()!!.size
                            when (size) {
                                // The body length alone identifies the frame size; any length
                                // outside this list triggers a retry, as an empty body or a
                                // network error does.
                                IMAGE_SIZE_1200W, IMAGE_SIZE_800W, IMAGE_SIZE_200W, IMAGE_SIZE_2000W, IMAGE_SIZE_1500W, IMAGE_SIZE_432W, IMAGE_SIZE_324W, IMAGE_SIZE_70W, IMAGE_SIZE_230W, IMAGE_SIZE_190W, IMAGE_SIZE_600W -> {
                                    convertYUV(response.body()!!, fullPath)
                                }

                                else -> {
                                    Log.i(TAG, "size is wrong:$size will retry")
                                    retryLater(imagePath, imageName, times)
                                }
                            }
                        } else {
                            Log.i(TAG, "response.body().exists()")
                            retryLater(imagePath, imageName, times)
                        }
                    }

                    public override fun onError(response: Response<ByteArray?>) {
                        Log.e(
                            TAG,
                            "download error in CH:" + response.exception.localizedMessage + " " + response.message()
                        )
                        retryLater(imagePath, imageName, times)
                    }
                })
        } else {
            Log.i(TAG, "will not retry")
            failToDownload()
        }
    }


    /**
     * Each retry waits one second on mHander, so five failed tries take about four seconds of
     * waiting before failToDownload.
     */
    private fun retryLater(imagePath: String, imageName: String, times: Int) {
        mHander.postDelayed({
            download(imagePath, imageName, times + 1)
        }, 1000)
    }

    // NV12 frame sizes: width * height * 3 / 2
    private val IMAGE_SIZE_1200W = 4000 * 3000 * 3 / 2
    private val IMAGE_SIZE_800W = 3840 * 2160 * 3 / 2
    private val IMAGE_SIZE_200W = 1920 * 1080 * 3 / 2
    private val IMAGE_SIZE_2000W = 5184 * 3888 * 3 / 2
    private val IMAGE_SIZE_1500W = 5184 * 2916 * 3 / 2
    private val IMAGE_SIZE_432W = 2400 * 1800 * 3 / 2
    private val IMAGE_SIZE_324W = 2400 * 1350 * 3 / 2
    private val IMAGE_SIZE_70W = 1152 * 648 * 3 / 2
    private val IMAGE_SIZE_230W = 1920 * 1200 * 3 / 2
    private val IMAGE_SIZE_190W = 1600 * 1200 * 3 / 2
    private val IMAGE_SIZE_600W = 2880 * 2160 * 3 / 2
    /**
     * Runs the conversion on the cache thread pool and returns at once. The result goes to the
     * bitmap callback from that pool thread, not from the caller's thread.
     */
    fun convertYUV(src: ByteArray, dest: String) {
        ThreadManager.getCache().execute(Runnable {
            var height = 0
            var width = 0
            val size = src.size
            // Repeats the size check from download, so a direct call with any other size ends in
            // failToDownload.
            when (size) {
                IMAGE_SIZE_1200W -> {
                    width = 4000
                    height = 3000
                }
                IMAGE_SIZE_800W -> {
                    width = 3840
                    height = 2160
                }
                IMAGE_SIZE_200W -> {
                    width = 1920
                    height = 1080
                }
                IMAGE_SIZE_2000W -> {
                    width = 5184
                    height = 3888
                }
                IMAGE_SIZE_1500W -> {
                    width = 5184
                    height = 2916
                }
                IMAGE_SIZE_432W -> {
                    width = 2400
                    height = 1800
                }
                IMAGE_SIZE_324W -> {
                    width = 2400
                    height = 1350
                }
                IMAGE_SIZE_70W -> {
                    width = 1152
                    height = 648
                }
                IMAGE_SIZE_230W -> {
                    width = 1920
                    height = 1200
                }
                IMAGE_SIZE_190W -> {
                    width = 1600
                    height = 1200
                }
                IMAGE_SIZE_600W -> {
                    width = 2880
                    height = 2160
                }
            }
            if (width != 0 && height != 0) {
                try {
                    Log.e(TAG, "file size: $size width:$width height: $height")
                    // Allocates a full-size ARGB bitmap, 4 bytes per pixel: a 4000x3000 frame
                    // needs 48,000,000 bytes, and this can throw for large frames, which the broad
                    // catch turns into failToDownload.
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    NativeImageLoader.convertNV12ToARGB(src, bitmap, width, height)
                    val newBitmap: Bitmap? = transformBitmapIfNeeded(bitmap)
                    Log.e(TAG, "after nv12ToBitmap")
                    // If the callback has been collected or never set, the bitmap is dropped and
                    // no failure message is sent.
                    bitmapCallbackWeakReference?.get()?.downloadFinish(newBitmap, dest)
                    Log.e(TAG, "saveBitmap: $dest")
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    failToDownload()
                } catch (e: Exception) {
                    e.printStackTrace()
                    failToDownload()
                }
            } else {
                failToDownload()
            }

        })
    }

    @Throws(IOException::class)
    fun write(data: ByteArray) {
        val path = "/storage/emulated/0/" + ETGlobal.newFileName() + ".yuv"
        Log.i("yuvOpenGlDemo", "path:$path")
        val imageFile = File(path)
        imageFile.createNewFile()
        val fos = FileOutputStream(imageFile)
        fos.write(data)
        fos.close()
    }

    // Scales the reduced 4:3 and 16:9 frames up to full size
    fun transformBitmapIfNeeded(bitmap: Bitmap?): Bitmap? {
        // A null bitmap returns null, and any size other than the two below is returned unchanged.
        var newBitmap = bitmap
        if (bitmap == null) {
            return null
        }
        // 2400x1800 is scaled to 4000x3000 and 2400x1350 to 3840x2160 by ETGlobal.zoomImg.
        if (bitmap.width == 2400 && bitmap.height == 1800) {
            newBitmap = ETGlobal.zoomImg(bitmap, 4000, 3000)
        } else if (bitmap.width == 2400 && bitmap.height == 1350) {
            newBitmap = ETGlobal.zoomImg(bitmap, 3840, 2160)
        }
        return newBitmap
    }

    /**
     * Reports failure as message 15 on mHander; both download and convertYUV send it.
     */
    private fun failToDownload() {
        val message = mHander.obtainMessage()
        message.what = 15
        mHander.sendMessage(message)
    }

    override fun enableSubStream(isEnable: Boolean) {
        // The flag is sent as "1" or "0" to substream_cgi.
        val map = LinkedHashMap<String, String>()
        map["action"] = "set"
        map["enable"] = if (isEnable) "1" else "0"
        sendRequest("substream_cgi", map)
    }

    /**
     * A null resolution is ignored. ChangeResolutionRunnable runs on the IO pool, not on the
     * calling thread.
     */
    override fun changeResolution(res: String?) {
        if (res != null) {
            ThreadManager.getIO().execute {
                ChangeResolutionRunnable(res, this).run()
            }
        }
    }

    override fun getAllStreamResolution() {
        // Sends mainresolution_cgi with no extra parameters; the reply is a comma-separated list
        // whose first entry describes the main stream.
        val request = buildRequest("mainresolution_cgi", LinkedHashMap<String, String>())
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, e.toString())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: okhttp3.Response) {
                // The list is asked for on connecting and again once the video starts: two answers
                // at once would each clear and fill ETGlobal.mDips, leaving every choice twice.
                resolutionLock.lock()
                try {
                    if (response.isSuccessful) {
                        // An empty body returns early, inside the lock; the finally still unlocks,
                        // but getVideoResFinish is not called for it.
                        val string = response.body!!.string()
                        if (string.length <= 0) {
                            return
                        }
                        Log.i(TAG, "request: ${request.url} \nresponse: ${string}")
                        // Both lists are cleared before parsing, so a reply replaces the old
                        // choices instead of adding to them.
                        ETGlobal.mDips.clear()
                        dipList.clear()
                        // The first entry is the main resolution, entries may carry a frame rate after "F"
                        val resList = string.split(",").toTypedArray()
                        for ((i, res) in resList.withIndex()) {
                            // Each entry has its own try, so an entry with a non-numeric part is
                            // skipped and the rest are still parsed.
                            try {
                                val resolution = res.trim()
                                // An entry must split into exactly two parts on the multiplication
                                // sign or an upper or lower X; other shapes are ignored.
                                val list = resolution.split("×", "X", "x", "\\*")
                                Log.i(TAG, "resolution:" + resolution + " list:" + list.size)
                                if (list.size == 2) {
                                    val width = list.get(0).toInt()
                                    // The variable named frameRate holds the number before any
                                    // "F", which is the height. Example: "3840X2160F30" gives
                                    // width 3840 and frameRate 2160, and the 30 after "F" is read
                                    // separately.
                                    val frameRate: Int = if (list[1].contains(resolutionFrameRateSplit)) {
                                        list[1].trim().split(resolutionFrameRateSplit).first().toInt()
                                    } else {
                                        list[1].trim().toInt()
                                    }
                                    // The first entry only sets the main resolution and, where the
                                    // type allows, the FPS; it is never added to dipList.
                                    if (i == 0) {
                                        Log.i(TAG,
                                            "cameraType.shouldAddResolutionAndFrameRate:${cameraType.shouldAddResolutionAndFrameRate} list[1].contains(resolutionFrameRateSplit):${list[1].contains(resolutionFrameRateSplit)} list[1].trim().split(resolutionFrameRateSplit).last().toInt():${
                                                list[1].trim().split(resolutionFrameRateSplit).last()
                                                    .toInt()
                                            }")
                                        mainResolutionWidth = width
                                        mainResolutionHeight = frameRate
                                        if (cameraType.shouldAddResolutionAndFrameRate && list[1].contains(
                                                resolutionFrameRateSplit
                                            )
                                        ) {
                                            // Example: with a first entry of "3840X2160F30" the
                                            // camera type's FPS is updated to 30.
                                            cameraType.updateFPS(list[1].trim().split(resolutionFrameRateSplit).last().toInt())
                                        }
                                    } else {
                                        // Entries larger than 1920x1080 on both axes are always
                                        // listed with their raw text, at 6 fps for width 5184 and
                                        // 30 otherwise.
                                        if (width > 1920 && frameRate > 1080) {
                                            val frameRt = if (width == 5184) 6 else 30
                                            // resList[0] is compared untrimmed with the trimmed
                                            // entry, so a first entry with surrounding spaces
                                            // never marks a later duplicate as first.
                                            val isFirst = (resolution == resList[0])
                                            val newDip = RightDip(
                                                resolution,
                                                isFirst,
                                                true,
                                                width,
                                                frameRate,
                                                frameRt,
                                                i
                                            )
                                            dipList.add(newDip)
                                        } else if (cameraType.shouldAddResolutionAndFrameRate) {
                                            // Smaller entries are listed only in the
                                            // resolution-and-frame-rate mode; an entry without "F"
                                            // gets 30.
                                            val frameRt = if (list[1].contains(resolutionFrameRateSplit)) {
                                                list[1].trim().split(resolutionFrameRateSplit)
                                                    .last().toInt()
                                            } else {
                                                30
                                            }
                                            // Example: "1920X1080F60" becomes the label "1920X1080
                                            // 60" with a frame rate of 60.
                                            val newResolution =
                                                resolution.trim().replace(
                                                    resolutionFrameRateSplit,
                                                    resolutionFrameRateShowSplit
                                                )
                                            Log.i(newResolution, "newResolution: $newResolution resList[0]:${resList[0]} ${resolution == resList[0]}")
                                            val isFirst = (resolution == resList[0])
                                            val newDip = RightDip(
                                                newResolution,
                                                isFirst,
                                                true,
                                                width,
                                                frameRate,
                                                frameRt,
                                                i
                                            )
                                            dipList.add(newDip)
                                        }
                                    }
                                    // The maxima cover every parsed entry, the first included, and
                                    // only grow across replies, because they are never reset here.
                                    if (width > maxResolutionWidth) {
                                        maxResolutionWidth = width
                                    }
                                    if (frameRate > maxResolutionHeight) {
                                        maxResolutionHeight = frameRate
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // dipList is sorted by f; unless UcamPresenter.showFullResolution is set,
                        // dips whose f equals 120 are left out of ETGlobal.mDips.
                        if (cameraType.shouldAddResolutionAndFrameRate) {
                            dipList.sortBy { it.f }
                            ETGlobal.mDips.addAll(dipList.filter { dip ->
                                UcamPresenter.showFullResolution || !(dip.f == 120)
                            })
                        } else {
                            // Outside the resolution-and-frame-rate mode, hidden full resolution
                            // replaces the parsed list with two aspect-ratio choices.
                            if (UcamPresenter.showFullResolution) {
                                ETGlobal.mDips.addAll(dipList)
                            } else {
                                val width43 = cameraType.getResolutionWidthFor43()
                                val height43 = cameraType.getResolutionHeightFor43()
                                // Example: a 4000x3000 main stream gives exactly 12,000,000, which
                                // is not greater, so 4K is used only when ETGlobal.use1080P60HZ is
                                // false.
                                val use4K =
                                    mainResolutionWidth * mainResolutionHeight > 12000000 || !ETGlobal.use1080P60HZ
                                val width16_9 = if (use4K) 3840 else 1920
                                val height16_9 = if (use4K) 2160 else 1080
                                ETGlobal.mDips.add(
                                    RightDip(
                                        "4:3",
                                        mainResolutionWidth / 4 == mainResolutionHeight / 3,
                                        true,
                                        width43,
                                        height43,
                                        30,
                                        0
                                    )
                                )
                                ETGlobal.mDips.add(
                                    RightDip(
                                        "16:9",
                                        mainResolutionWidth / 16 == mainResolutionHeight / 9,
                                        true,
                                        width16_9,
                                        height16_9,
                                        if (ETGlobal.use1080P60HZ) 60 else 30,
                                        0
                                    )
                                )
                            }
                        }
                        Log.i(
                            TAG,
                            String.format(
                                "mainResolutionWidth:%d, mainResolutionHeight:%d, maxResolutionWidth%d, maxResolutionHeight:%d",
                                mainResolutionWidth, mainResolutionHeight, maxResolutionWidth,
                                maxResolutionHeight
                            )
                        )
                        // The message is sent only when the first entry parsed; obj carries the
                        // aspect ratio, for example 3840 / 2160 = 1.777... .
                        if (mainResolutionWidth > 0 && mainResolutionHeight > 0) {
                            val message = mHander.obtainMessage()
                            message.what = GET_MAIN_STREAM_RESOLUTION_FINISH
                            message.arg1 = mainResolutionWidth
                            message.arg2 = mainResolutionHeight
                            message.data.putInt("com.talranex.max.resolution.width", maxResolutionWidth)
                            message.data.putInt("com.talranex.max.resolution.height", maxResolutionHeight)
                            message.obj = mainResolutionWidth.toFloat() / mainResolutionHeight
                            mHander.sendMessage(message)
                        }
                        // Called after every non-empty successful reply, even when no entry could
                        // be parsed.
                        getVideoResFinish()
                    } else {
                        Log.e(TAG, response.toString())
                        response.close()
                    }
                } catch (e: Exception) {
                    // I/O failures go back to OkHttp, anything else is only logged
                    if (e is IOException) {
                        throw e
                    }
                    e.printStackTrace()
                } finally {
                    resolutionLock.unlock()
                }
            }
        })
    }

    override fun getParams() {
        // Base reads run first; the three delayed posts then send the gain, work-mode and
        // slice-mode reads in that order, 50, 200 and 450 ms later.
        super.getParams()
        Log.i("showSliceMode","in getParams")
        handler.postDelayed({
            getGain()
        }, 50)
        handler.postDelayed({
            getWorkModeFromCam()
        }, 200)
        handler.postDelayed({
            Log.i("showSliceMode","before getSliceMode")
            getSliceModeFromCam()
        }, 450)
    }

    override fun minParamValue(): Int {
        return 0
    }

    override fun getCameraPropertyMax() {
        // Each maximum is applied only when present and numeric. The sliders must already exist,
        // which is why addVideoParams calls this again.
        getCGI("propertyinfo_cgi", object : CameraCallback() {

            override fun handleResult(hashMap: HashMap<String, String>?) {
                // The maximum brightness is read but not applied
                hashMap?.get("MaxBrightness")?.toIntOrNull()

                hashMap?.get("MaxContrast")?.toIntOrNull()?.let {
                    constract.mMaxValue = it
                }

                hashMap?.get("MaxSaturation")?.toIntOrNull()?.let {
                    saturationLeftSetting.mMaxValue = it
                }

                hashMap?.get("MaxChroma")?.toIntOrNull()?.let {
                    // The chroma slider gets one step more than the camera's maximum; setChroma
                    // pulls the top index back by one before sending.
                    chromaLeftSetting.mMaxValue = it + 1
                }

                hashMap?.get("MaxAcutance")?.toIntOrNull()?.let {
                    acutanceLeftSetting.mMaxValue = it
                }

                hashMap?.get("MaxGamma")?.toIntOrNull()?.let {
                    gamma.mMaxValue = it

                }

                hashMap?.get("MaxSubjectBrightness")?.toIntOrNull()?.let {
                    getBrightnessLeftSetting()?.mMaxValue = it
                }
            }
        })
    }

    private fun getWorkModeFromCam() {
        // Reads the work mode through iris_cgi and takes the Pan value of the reply; a missing Pan
        // gives -1.
        getPanAndTilt(45314, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                workMode = pan
                Log.i("TAG_CHCAMERA", "getWorkMode: $workMode")
                getVideoParamFinish()
            }
        })
    }

    private fun getSliceModeFromCam() {
        Log.i("showSliceMode","in getSliceMode")
        // The slice-mode toggle is shown only when the mode is in
        // HttpProtocol.SLICE_MODE_SHOWN_LIST and the camera type allows it; getSliceModeDone
        // follows in both cases.
        getPanAndTilt(45317, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                Log.i("showSliceMode","in handlePanAndTilt")
                sliceMode = pan
                mCamDelegate?.get()?.showSliceMode(HttpProtocol.SLICE_MODE_SHOWN_LIST.contains(sliceMode)
                        && cameraType.shouldShowSliceModel)
                mCamDelegate?.get()?.getSliceModeDone()
                getVideoParamFinish()
            }
            
            // A failed read is only logged, so the delegate hears neither showSliceMode nor
            // getSliceModeDone.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("showSliceMode", e.toString())
            }
        })
    }

    fun setSliceModeToCam(mode: Int) {
        // Saved parameters are cleared before switching modes, and the local mode is set before
        // the camera confirms.
        saveData.clear()
        sliceMode = mode
        setPanAndTilt(46085, mode, callback = object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                getVideoParamFinish()
            }
        })
    }

    override fun setGainToCam(mCurrentValue: Int) {
        // The gain is saved, kept locally and written; the empty callback ignores the camera's
        // reply.
        if (ETGlobal.mSaveCameraParam) {
            saveData.gain = (mCurrentValue)
            saveData.saveToSharePreference()
        }
        gain = mCurrentValue
        setPanAndTilt(46083, mCurrentValue, callback = object : IrisCallback() {
        })
    }

    override fun addVideoParams(context: Context) {
        // Sliders are added in this order, with gain straight after exposure; newGain disables the
        // gain slider while auto exposure is on.
        ETGlobal.items.add(newBrightness(context))
        ETGlobal.items.add(newExposure(context))
        ETGlobal.items.add(newGain(context))
        ETGlobal.items.add(newAutoWhiteBalance(context))
        ETGlobal.items.add(newWhiteBalanceRed(context))
        ETGlobal.items.add(newWhiteBalanceGreen(context))
        ETGlobal.items.add(newWhiteBalanceBlue(context))
        ETGlobal.items.add(newConstract(context))
        ETGlobal.items.add(newSaturation(context))
        ETGlobal.items.add(newChroma(context))
        ETGlobal.items.add(newAcutance(context))
        ETGlobal.items.add(newGamma(context))
        ETGlobal.items.add(newStrongLight(context))
        ETGlobal.items.add(newBlack(context))
        ETGlobal.items.add(newAntiFog(context))
        ETGlobal.items.add(newPowerLine(context))
        // the maxima getParams asked for may have come before the sliders existed
        getCameraPropertyMax()
    }

    override fun updateVideoParams(mContext: Context?) {
        // Copies the current fields into the existing sliders; sliders not yet created are skipped
        // through the null checks.
        exposure?.let {

            it.mCurrentValue = getExposureTime()
            it.mIsChecked = isAutoExposure
            // Exposure is edited as a decimal number in milliseconds.
            it.unit = "ms"
            it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        getAutoWhiteBalance()?.let {

            it.mIsChecked = isAutoWhiteBalance
        }
        whiteBalanceRedLeftSetting?.let {

            it.mMinValue = minWhiteBalanceRed
            it.mMaxValue = maxWhiteBalanceRed
            it.mCurrentValue = getWhiteBalanceRed()
        }
        whiteBalanceGreenLeftSetting?.let {
            it.mCurrentValue = getWhiteBalanceGreen()
        }
        whiteBalanceBlueLeftSetting?.let {

            it.mCurrentValue = getWhiteBalanceBlue()
            it.mMinValue = minWhiteBalanceBlue
            it.mMaxValue = maxWhiteBalanceBlue
        }
        getBrightnessLeftSetting()?.let {

            // The slider shows the index form of subjectBrightness, the reverse of realBrightness
            // in setBrightness.
            it.mCurrentValue = cameraType.indexBrightness(subjectBrightness)
        }
        constract?.let {
            it.mCurrentValue = getContract()
        }
        saturationLeftSetting?.let {
            it.mCurrentValue = getSaturation()
        }
        acutanceLeftSetting?.let {
            it.mCurrentValue = getAcutance()
        }
        gamma?.let {
            it.mCurrentValue = getGammma()
        }
        chromaLeftSetting?.let {
            it.mCurrentValue = getChroma()
        }
        getGainLeftSetting()?.let {
            it.mCurrentValue = gain
        }
        getLeftSettingByKey("PowerFrequency")?.let {
            it.mCurrentValue = powerLine
        }
        // The white-balance, saturation and chroma sliders are shown only when the camera type has
        // showColorSettings; the green slider's visibility is not changed here.
        getAutoWhiteBalance()?.let {
            it.mIsShow = cameraType.showColorSettings
        }
        whiteBalanceRedLeftSetting?.let {
            it.mIsShow = cameraType.showColorSettings
        }
        whiteBalanceBlueLeftSetting?.let {
            it.mIsShow = cameraType.showColorSettings
        }
        saturationLeftSetting?.let {
            it.mIsShow = cameraType.showColorSettings
        }
        chromaLeftSetting?.let {
            it.mIsShow = cameraType.showColorSettings
        }
    }

    override fun newBrightness(context: Context): LeftSetting {
        // The brightness slider runs from 0 to the type's maximum subject brightness and starts at
        // the index of the current value.
        return LeftSetting(
            "1019", context.resources.getString(R.string.str_setting_subject_brightness),
            "SubjectBrightness", 0, cameraType.maxSubjectBrightness, cameraType.indexBrightness(
                subjectBrightness
            ), 0, 1, true, false, 1
        )
    }

    override fun getBrightnessLeftSetting(): LeftSetting? {
        return getLeftSettingByKey("SubjectBrightness")
    }

    fun getGainLeftSetting(): LeftSetting? {
        return getLeftSettingByKey("Gain")
    }

    fun newGain(context: Context): LeftSetting {
        return LeftSetting(
            "1018",
            context.resources.getString(R.string.str_setting_gain),
            "Gain",
            minGain,
            maxGain,
            gain,
            0,
            1,
            true,
            false,
            1
        ).apply { mIsSeekbarEnable = !isAutoExposure }
    }

    /**
     * Sends three reads: the current gain, the maximum and the minimum. Each one updates the gain
     * slider only if it exists; otherwise newGain picks up the stored values later.
     */
    private fun getGain(runnable: Runnable? = null) {
        getCurGain(runnable)
        getPanAndTilt(45827, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                maxGain = pan
                getGainLeftSetting()?.let {
                    it.mMaxValue = pan
                }
            }
        })
        getPanAndTilt(45571, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                minGain = pan
                getGainLeftSetting()?.let {
                    it.mMinValue = pan
                }
            }
        })
    }

    fun getHDMIResolution(callback: IrisCallback) {
        // The reply reaches the given callback unchanged; the caller reads the resolution from its
        // Pan value.
        getPanAndTilt(45313, callback)
    }

    fun setHDMIResolution(res: Int, callback: IrisCallback) {
        // Only Pan is sent, because tilt is null.
        setPanAndTilt(46081, res, null, callback)
    }

    /**
     * Updates gain and the slider from the Pan value; refresh decides whether getVideoParamFinish
     * runs, and the runnable runs afterwards.
     */
    internal fun getCurGain(runnable: Runnable?, refresh: Boolean = true) {
        getPanAndTilt(45315, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                gain = pan
                getGainLeftSetting()?.let {
                    it.mCurrentValue = pan
                }
                if(refresh) {
                    getVideoParamFinish()
                }
                runnable?.run()
            }
        })
    }

    fun getPanAndTilt(iris: Int, callback: IrisCallback) {
        // Every iris_cgi read carries only the Iris code; the answer arrives as Pan and Tilt or
        // Tile in the callback.
        val map = HashMap<String, String>()
        map["Iris"] = iris.toString()
        getCGI("iris_cgi", map, callback)
    }

    fun setPanAndTilt(iris: Int, pan: Int? = null, tilt: Int? = null, callback: IrisCallback) {
        val map = HashMap<String, String>()
        map["Iris"] = iris.toString()
        // Optional values are added only when non-null, so a call with neither pan nor tilt sends
        // just the Iris code.
        if (pan != null) {
            map["Pan"] = pan.toString()
        }
        if (tilt != null) {
            map["Tilt"] = pan.toString()
            map["Tile"] = tilt.toString()
        }
        setCGI("iris_cgi", map, callback)
    }

    override fun getExposureAfterSetAuto(auto: Boolean) {
        // Returning to automatic mode re-reads exposure and gain after a one-second pause on the
        // cache pool, but only for types that auto-update the GOP.
        if (auto) {
            if (cameraType.shouldAutoUpdateGOP) {
                Log.i("TAG_GOP", "getExposureAfterSetAuto shouldAutoUpdateGOP")
                // Give the camera time to settle before reading the automatic values
                ThreadManager.getCache().execute(Runnable {
                    Thread.sleep(1000)
                    getExposureTimeFromCam()
                    getCurGain(runnable = null, refresh = true)
                })
            }
            getGainLeftSetting()?.mIsSeekbarEnable = !auto
        } else {
            // Going manual pushes the last known exposure time and gain so the camera leaves
            // automatic mode with those values.
            getGainLeftSetting()?.mIsSeekbarEnable = !auto
            ThreadManager.getCache().execute {
                setExpsureTimeAndGain(exposureTime, gain)
            }
        }
        // Brightness is adjustable only in automatic mode, the opposite of gain.
        getBrightnessLeftSetting()?.mIsSeekbarEnable = auto
    }

    internal fun setExpsureTimeAndGain(exp: Int, gain: Int) {
        // Exposure time, gain and manual mode go in one request so they reach the camera together;
        // the reply is ignored.
        setCGI("allvideoparam_cgi", hashMapOf("ExpTimeS" to exp.toString(), "Gain" to gain.toString(), "AutoExp" to "manual"), object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String>?) {
            }
        })
        setGOPIfNeeded(exp)
    }

    override fun resetParamDefault() {
        // The reset reply carries the new defaults, which are parsed by all three readers before
        // being saved.
        getCGI("resetparam_cgi", object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String>?) {
                readVideoParameter(hashMap)
                readAWBParams(hashMap)
                readExpParams(hashMap)
                if (ETGlobal.mSaveCameraParam) {
                    saveData.contrast = (contract)
                    saveData.chroma = (chroma)
                    saveData.saturation = (saturation)
                    saveData.sharpness = (acutance)
                    saveData.gamma = (gammma)
                    saveData.autoExposure = autoExposure
                    // Uses the same rule as the setters: manual mode keeps exposure time and gain,
                    // automatic mode keeps only the brightness index.
                    saveData.exposureTime = (if (autoExposure) null else exposureTime)
                    saveData.brightness = (if (autoExposure) cameraType.indexBrightness(
                        subjectBrightness
                    ) else null)
                    saveData.gain = (if (autoExposure) null else gain)
                    saveData.autoWhiteBalance = autoWhiteBalance
                    saveData.whiteBalanceRed = (if (autoWhiteBalance) null else whiteBalanceRed)
                    saveData.whiteBalanceBlue = (if (autoWhiteBalance) null else whiteBalanceBlue)
                    saveData.saveToSharePreference()
                }
                getVideoParamFinish()
            }
        })
    }

    private fun readVideoParameter(hashMap: HashMap<String, String>?) {
        // Every key is optional; the plain Brightness key is read but not applied.
        hashMap?.get("SubjectBrightness")?.let {
            subjectBrightness = stringToInt(it)
        }
        // The plain brightness is read but not applied
        hashMap?.get("Brightness")
        hashMap?.get("Contrast")?.let {
            contract = stringToInt(it)
        }
        hashMap?.get("Chroma")?.let {
            chroma = stringToInt(it)
            Log.i("TAG_CHCAMERA", "chroma:$chroma")
        }
        hashMap?.get("Saturation")?.let {
            saturation = stringToInt(it)
        }
        hashMap?.get("Acutance")?.let {
            acutance = stringToInt(it)
        }
        hashMap?.get("Gamma")?.let {
            gammma = stringToInt(it)
        }
    }


    abstract class ByteArrayCallback : AbsCallback<ByteArray?>() {
        @Throws(IOException::class)
        override fun convertResponse(response: okhttp3.Response): ByteArray? {
            var result: ByteArray? = null
            response.body?.let {
                result = it.bytes()
            }
            return result
        }
    }

    open class IrisCallback : MJCamera.CameraCallback() {
        // The camera may answer the tilt value under "Tile"
        override fun handleResult(hashMap: HashMap<String, String>) {
            // A missing Pan or a missing Tilt and Tile is reported as -1; a value that is present
            // but not numeric throws from toInt.
            handlePanAndTilt(hashMap["Pan"]?.toInt() ?: -1, hashMap["Tilt"]?.toInt() ?: hashMap["Tile"]?.toInt() ?: -1)
        }

        open fun handlePanAndTilt(pan: Int, tilt: Int) {

        }
    }

    fun getSN(runnable: Runnable?) {
        // Overrides handleResult directly, because the serial number comes back under SerialNo
        // rather than Pan and Tilt.
        getPanAndTilt(0x10, object : IrisCallback() {
            override fun handleResult(hashMap: HashMap<String, String>) {
                Log.i("SerialNo", hashMap.toString())
                hashMap["SerialNo"]?.let {
                    sn = it
                    Log.i("SerialNo", sn)
                }
                // The runnable runs even when SerialNo is missing, in which case sn keeps its old
                // value.
                runnable?.let {
                    it.run()
                }
            }
        })
    }


    override fun setSaveParam() {
        // Does nothing unless saving is on; otherwise the saved set is replayed on the cache pool.
        if (!ETGlobal.mSaveCameraParam) {
            return
        }

        ThreadManager.getCache().execute {
            val map = HashMap<String, String>()
            Log.i("CHCameraParam", "setSaavePrams: $saveData")

            // Example: saved manual mode with exposure 20 and gain 100 gives AutoExp "manual",
            // ExpTimeS "20" and Gain "100", and the fields and sliders are set to the same values.
            saveData.autoExposure?.let {
                exposure?.mIsChecked = it
                autoExposure = it
                if (it) {
                    map["AutoExp"] = "auto"
                    // Saved brightness is an index; the camera gets realBrightness of it, and the
                    // slider gets the index itself.
                    saveData.brightness?.let { bright ->
                        subjectBrightness = cameraType.realBrightness(bright)
                        map["SubjectBrightness"] =
                            subjectBrightness.toString()
                        getBrightnessLeftSetting()?.let {
                            it.mCurrentValue = bright
                        }
                    }
                } else {
                    map["AutoExp"] = "manual"
                    saveData.exposureTime?.let {
                        map["ExpTimeS"] = "$it"
                        exposureTime = it
                        exposure?.mCurrentValue = it
                    }
                    saveData.gain?.let {
                        map["Gain"] = "$it"
                        gain = it
                        getGainLeftSetting()?.mCurrentValue = gain
                    }
                }
            }
            // With no saved exposure mode, only the saved brightness is replayed and AutoExp is
            // not sent.
            if (saveData.autoExposure == null) {
                saveData.brightness?.let { bright ->
                    subjectBrightness = cameraType.realBrightness(bright)
                    map["SubjectBrightness"] =
                        subjectBrightness.toString()
                    getBrightnessLeftSetting()?.let {
                        it.mCurrentValue = bright
                    }
                }
            }

            saveData.autoWhiteBalance?.let {
                val autoWB = it
                // Manual white balance replays red and blue when they were saved; automatic sends
                // only AutoAwb "auto".
                if (!autoWB) {
                    saveData.whiteBalanceRed?.let {
                        map["AwbRedS"] = "$it"
                        whiteBalanceRedLeftSetting?.mCurrentValue = it
                        whiteBalanceRed = (it)
                    }
                    saveData.whiteBalanceBlue?.let {
                        map["AwbBlueS"] = "$it"
                        whiteBalanceBlueLeftSetting?.mCurrentValue = it
                        whiteBalanceBlue = (it)
                    }
                    map["AutoAwb"] = "manual"
                } else {
                    map["AutoAwb"] = "auto"
                }
                getAutoWhiteBalance()?.let {
                    it.mIsChecked = autoWB
                }
                autoWhiteBalance = autoWB
            }
            saveData.contrast?.let {
                map["Contrast"] = "$it"
                contract = it
                constract?.let {
                    it.mCurrentValue = contract
                }
            }
            saveData.saturation?.let {
                saturation = it
                saturationLeftSetting?.let {
                    it.mCurrentValue = saturation
                }
                map["Saturation"] = "$it"
            }
            saveData.sharpness?.let {
                acutance = it
                acutanceLeftSetting?.let {
                    it.mCurrentValue = acutance
                }
                map["Acutance"] = "$it"
            }
            saveData.gamma?.let {
                gammma = it
                gamma?.let {
                    it.mCurrentValue = gammma
                }
                map["Gamma"] = "$it"
            }
            saveData.chroma?.let {
                chroma = it
                chromaLeftSetting?.let {
                    it.mCurrentValue = chroma
                }
                map["Chroma"] = "$it"
            }
            Log.i("CHCameraParam", "setSaavePrams: $map")
            // Every saved value goes in this single request; keys with no saved value are left
            // out, so the camera keeps its own setting for them.
            setCGI("allvideoparam_cgi", map, object : CameraCallback() {
                override fun handleResult(hashMap: HashMap<String, String>?) {
                }
            })
            // Called right after the request is handed off, without waiting for the camera's
            // reply.
            getVideoParamFinish()
        }
    }

    fun saveCurrentParams() {
        // Takes a snapshot of the sliders as they stand and writes it to preferences, whatever
        // ETGlobal.mSaveCameraParam is set to.
        saveData.contrast = (constract?.mCurrentValue)

        saveData.sharpness = (acutanceLeftSetting?.mCurrentValue)

        saveData.chroma = (chromaLeftSetting?.mCurrentValue)

        saveData.saturation = (saturationLeftSetting?.mCurrentValue)


        saveData.gamma = (gamma?.mCurrentValue)

        // The exposure check box means automatic mode. Only the current mode's fields are written;
        // the other mode's saved values are left as they were.
        if (exposure.mIsChecked) {
            saveData.autoExposure = true
            saveData.brightness = (getBrightnessLeftSetting()?.mCurrentValue)
        } else {
            saveData.autoExposure = false
            saveData.exposureTime = (exposure?.mCurrentValue)
            saveData.gain = (getGainLeftSetting()?.mCurrentValue)
        }

        if (getAutoWhiteBalance().mIsChecked) {
            saveData.autoWhiteBalance = true
        } else {
            saveData.autoWhiteBalance = false
            saveData.whiteBalanceRed = (whiteBalanceRedLeftSetting?.mCurrentValue)
            saveData.whiteBalanceBlue = (whiteBalanceBlueLeftSetting?.mCurrentValue)
        }
        saveData.saveToSharePreference()

    }

    /**
     * These overrides have empty bodies, so the base class versions of these steps never run for
     * this camera.
     */
    override fun getEnableSubStream() {

    }

    override fun initValidate() {

    }

    override fun validateCamera() {

    }
    override fun finishValidate() {

    }
}
