/*
 * Drives a networked camera's parameter panel over HTTP. It fetches a JSON parameter list, turns
 * it into LeftSetting rows in ETGlobal.items and the local mSetting list, and sends edited values
 * back. Most reads use a handshake: a command code is written to the "Iris, Absolute=" control,
 * and after a short delay the answer is read back from the pan and tilt controls of the next
 * parameter fetch. checkNewHttpCMD dispatches each parsed response on the echoed iris value,
 * records the answer and issues the next command, so a first connection walks a fixed chain from
 * serial number through modes, light source, exposure and white balance. initHttp must run before
 * any command can be sent. The object must be created on a thread with a Looper because mHandler
 * uses the no-argument Handler constructor.
 */
package com.talranex.common.camera

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.tools.ThreadManager
import com.talranex.model.DomainModel
import com.talranex.model.HttpProtocol
import com.talranex.model.SyshttpModel
import com.talranex.model.data.LeftSetting
import com.talranex.model.data.RightDip
import com.talranex.presenter.UcamHttpPresenter
import com.rendaren.ipc.R
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Dictionary
import java.util.Hashtable
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

/**
 * Keeps camera state between responses and runs the read chain. The delegate is held only through
 * a WeakReference, so every callback goes through get() and is skipped once the screen is gone.
 */
class HttpCamera(camDelegate: CamDelegate) {
    private val TAG: String = "HttpCamera"
    /**
     * Posts to the Looper of the thread that built this object. All delayed reads, and the pan or
     * tilt half of each two-step write, run there.
     */
    private val mHandler: Handler = Handler()
    /**
     * Parameter keys copied, in this order, from each parsed list into mSetting. The "Rotate="
     * entry found this way is the one that flip, mirror, rotate180 and setMicroscopeTypeActual
     * edit.
     */
    var keys: ArrayList<String> = ArrayList()
    /**
     * Keys of the rows placed in ETGlobal.items, in display order. It is replaced by the current
     * BaseCamera's menuKeys whenever getCameraResolution detects a different maximum resolution.
     */
    var menukeys: ArrayList<String> = ArrayList()
    /**
     * Rows for keys found in the last parse; before the first parse it holds only the placeholder
     * auto-exposure row added in initMenus.
     */
    private val mSetting: ArrayList<LeftSetting> = ArrayList()
    /**
     * Last light source, taken from the pan answer to command 32778 or chosen in
     * handleMicroscopeType. updateViewLightSource maps 0 or 3 to one view id and every other value
     * to the other.
     */
    var lightSource = 0
    /**
     * Built from two pan/tilt answers (commands 16 and 17) and empty until then. It prefixes every
     * preference key, so microscope type, light source and saved parameters are stored per camera.
     * While it is empty, any full (non-get) response restarts the serial read.
     */
    private var sn: String = ""
    /**
     * Raw body of the last camera-parameter response, kept after parsing.
     */
    private var json: String = ""
    /**
     * Defaults remembered by row name across rebuilds, because each parse creates fresh
     * LeftSetting objects. It is filled when current values are taken as defaults, and by the
     * exposure and white-balance reads.
     */
    private val defaultValue: Hashtable<String?, Int?> = Hashtable<String?, Int?>()
    /**
     * Set once the stored microscope type has been applied. While false, every microscope-type
     * answer (32777) applies it again.
     */
    private var isSetInitialMicroscopeType: Boolean = false
    /**
     * Both firmware strings stay empty until getFWVersion finds them in the system-info response.
     */
    var wifiFWVersion = ""
    var cameraFWVersion = ""
    /**
     * -1 means off. setMicroscopeTypeActual stores the new type (0 or more) here, so the next
     * parse whose iris echo is 32783, 10 or 9 copies each row's current value into its default.
     * After that parse it is reset to -1.
     */
    private var shouldReadCurrentAsDefault = -1
    /**
     * Chosen from the serial in validateSN2; it decides which Rotate value a microscope-type
     * change writes.
     */
    private var cameraType = CameraRotateType.DEFAULTCAMERA
    /**
     * -1 until command 45314 answers or setWorkModeBy runs. It is compared with sliceMode to
     * decide whether the UVC default chain starting at 49409 is needed.
     */
    var workMode = -1
        private set
    /**
     * -1 until command 45317 answers or setSliceModeBy runs. The value 8 turns the auto
     * white-balance row into an R/B channel row with no checkbox.
     */
    var sliceMode = -1
        private set
    /**
     * Base wait between writing a command and reading its answer; other waits are multiples of it.
     * For example getFrame waits 200 ms, and light-source writes wait 300 ms.
     */
    private val GET_PARAM_DELAY_MILLIS: Long = 100
    private val DEFAULT_MICROSCOPE_TYPE: Int = 1

    /**
     * User-changed values keyed by parameter key. It is null until getData or saveData creates it,
     * and is loaded from and written to preferences under getCameraParamsKeys(), so each serial
     * and microscope type has its own set.
     */
    private var mSaveValue: Hashtable<String, Int>? = null
    /**
     * pan, tilt and iris are looked up afresh in every parse. iris carries the command code, while
     * pan and tilt carry the answer or argument scaled by their mStep.
     */
    private var pan: LeftSetting? = null
    private var tilt: LeftSetting? = null
    private var iris: LeftSetting? = null
    /**
     * Local exposure row that stands in for the parsed AbsoluteExposure row in ETGlobal.items. It
     * borrows that row's id and group, while its minimum, maximum, current and default come from
     * the iris reads 36872, 40968 and 32776.
     */
    private var exposure: LeftSetting? = null
    /**
     * The red and blue rows are added to ETGlobal.items only when the parsed list lacks their
     * keys. Their values and limits come from the pan (red) and tilt (blue) answers to reads
     * 32772, 36868 and 40964.
     */
    private var whiteBalanceR: LeftSetting? = null
    private var whiteBalanceB: LeftSetting? = null
    /**
     * Used only when the parsed list lacks UVCGain. Its maximum comes from read 45827 and its
     * value from 45315, and writes go out as iris command 46083 with the value on pan.
     */
    private var uvcGain: LeftSetting? = null

    /**
     * Part of the saved-parameters key, so switching type switches which saved set getData loads.
     */
    private var microscopeType: Int = 0

    /**
     * Set by setMicroscopeType. The next parse then copies a few current values into saveData and
     * clears this flag.
     */
    private var isSaveParamsAfterSetMicroscopeType: Boolean = false

    /**
     * Model profile chosen by the largest resolution in each response. It starts as the factory
     * default until the first non-empty resolution list arrives.
     */
    private var camera: BaseCamera = BaseCameraFactory.defaultCamera()

    private var mCamDelegate: WeakReference<CamDelegate>?
    private var mSyshttpModel: SyshttpModel? = null

    /**
     * initMenus uses only the application context, so it can run before the delegate is stored.
     */
    init {
        initMenus()
        mCamDelegate = WeakReference(camDelegate)
    }

    private fun initMenus() {
        val context = KoPaApplication.getAppContext()
        // These keys decide both the contents and the order of mSetting after each parse.
        keys.add("Focus, Auto=")
        keys.add("Zoom, Absolute=")
        keys.add(HttpProtocol.Parameter.AutoExposure.getKey())
        keys.add("Focus (absolute)=")
        keys.add("Rotate=")

        // Placeholder row so that setAutoExposure finds an entry before the first parse. The first
        // successful parse clears mSetting and refills it from keys.
        mSetting.add(
            LeftSetting(
                "10094849",
                context.resources.getString(R.string.str_setting_auto_exposure),
                HttpProtocol.Parameter.AutoExposure.getKey(),
                0,
                2,
                3,
                3,
                1,
                true,
                false,
                1
            )
        )
        exposure = LeftSetting(
            "10094850",
            context.getString(R.string.str_setting_auto_exposure),
            HttpProtocol.Parameter.AbsoluteExposure.getKey(),
            0,
            255,
            156,
            156,
            1,
            false,
            false,
            false,
            1
        )

        uvcGain = LeftSetting(
            "1001111",
            context.getString(R.string.str_setting_gain),
            HttpProtocol.Parameter.UVCGain.getKey(),
            0,
            6,
            1,
            1,
            1,
            true,
            false,
            true,
            1
        )

        whiteBalanceR = LeftSetting(
            "9963803",
            context.resources.getString(R.string.str_setting_white_balances_red),
            HttpProtocol.Parameter.WhiteBalanceRed.getKey(),
            0,
            255,
            1,
            128,
            1,
            true,
            false,
            true,
            1
        )
        // The red and blue rows differ only in label, key and text colour; they share the same id.
        whiteBalanceR?.mTextColor = Color.RED

        whiteBalanceB = LeftSetting(
            "9963803",
            context.resources.getString(R.string.str_setting_white_balances_blue),
            HttpProtocol.Parameter.WhiteBalanceBlue.getKey(),
            0,
            255,
            1,
            128,
            1,
            true,
            false,
            true,
            1
        )
        whiteBalanceB?.mTextColor = Color.BLUE

        // Seeds menukeys from the default camera. getCameraResolution replaces them when a
        // different model is detected.
        menukeys.addAll(camera.menuKeys);

    }

    /**
     * Hands the request to the registered SyshttpModel under UcamHttpPresenter's class name, which
     * is the same name HttpHandler is registered under. While mSyshttpModel is null the safe call
     * does nothing.
     */
    internal fun sendCmd(url: String, httpparams: List<NameValuePair>?) {
        mSyshttpModel?.send(UcamHttpPresenter::class.java.getName(), url, httpparams)
    }

    /**
     * Service model 2 is cast to SyshttpModel and HttpHandler is registered on it. Any exception,
     * including a failed cast, is only printed and leaves mSyshttpModel null, so later sendCmd
     * calls have no effect.
     */
    fun initHttp() {
        try {
            mSyshttpModel = DomainModel.getInstance()
                .getServiceModel(2) as SyshttpModel
            mSyshttpModel?.register(UcamHttpPresenter::class.java.getName(), HttpHandler(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 網路失敗
     */
    fun onFail() {
        // Failures are only logged. No next read is scheduled, so a failure in the middle of the
        // read chain stops it.
        Log.i(UcamHttpPresenter::class.java.getSimpleName(), "http fail")
    }

    /**
     * 網路訊息成功
     */
    fun onSuccess(url: String, b: Bundle) {
        getHttpParamSuccess(url, b)


    }

    /**
     * Handles only responses from the camera-parameter URL; answers to writes sent to the host URL
     * end here without effect. Resolution is parsed before parameters because it may replace
     * camera and menukeys, which getCameraParameters then uses to build ETGlobal.items.
     */
    fun getHttpParamSuccess(url: String, b: Bundle) {
        var back = mCamDelegate
        var v = back?.get();
        // Stops the whole chain once the delegate is collected or reports itself finished, because
        // no further reads are issued.
        if (v == null || v.isFinished()) {
            return
        }
        if (HttpProtocol.getCameraParamUrl() == url) {
            var jsonString: String? = b.getString("data")
            if (jsonString == null) {
                jsonString = ""
            }
            json = jsonString
            val params = b.getString("params")
            val justGet: Boolean
            // A response counts as a single read when its "params" entry contains get=true, which
            // getCameraParams(true) adds. In that case several branches of checkNewHttpCMD update
            // values without advancing the chain.
            if (params != null) {
                justGet = params.contains("get=true")
            } else
                justGet = false

            // Captured before parsing, so getParamsDone fires when a parse finds the iris control
            // after it was null; the first such response is that case.
            val nullParams = iris == null

            getCameraResolution(json)
            getCameraParameters(json)
            checkNewHttpCMD(justGet)

            if (nullParams && iris != null) {
                Log.i(TAG, "getParamsDone")
                mCamDelegate?.get()?.getParamsDone()
            }

            // The parameter and resolution views are refreshed after every camera-parameter
            // response, whether or not the chain advanced.
            mCamDelegate?.get()?.refreshVideoParamViewOnMain()
            mCamDelegate?.get()?.refreshVideoResViewOnMain()
        }
    }

    /**
     * Rebuilds ETGlobal.items and mSetting from the JSON while holding the HttpCamera monitor.
     * setSaveCameraParams takes the same monitor per row, so a saved value is not applied while
     * the list is being rebuilt.
     */
    internal fun getCameraParameters(jsonString: String) {
        synchronized(this@HttpCamera) {
            val paramList =
                HttpProtocol.parsetoLeftSetting(KoPaApplication.getAppContext(), jsonString)

            // An empty or unparsable list returns early, leaving the previous rows, pan, tilt and
            // iris in place.
            if (null == paramList || 0 == paramList.size) {
                Log.i(TAG, "null param list??")
                return
            }

            try {
                // These controls are looked up in every parse, so delayed writes that read pan or
                // tilt at run time use the newest id and group.
                pan = getLeftSettingItem(
                    paramList,
                    "Pan (Absolute)="
                )
                tilt = getLeftSettingItem(
                    paramList,
                    "Tilt (Absolute)="
                )
                iris = getLeftSettingItem(
                    paramList,
                    "Iris, Absolute="
                )

                // The shared list is emptied and refilled in menukeys order; row indexes used by
                // setCameraParam refer to this order.
                ETGlobal.items.clear()
                // Example: setMicroscopeType(2) stores 2 and writes iris 9, so the next parse
                // echoes 9. If camera.shouldReadDefault is true, every current value then becomes
                // the default for type 2.
                val shouldReadDefault =
                    shouldReadCurrentAsDefault >= 0 && camera.shouldReadDefault && (iris?.mCurrentValue == 32783 || iris?.mCurrentValue == 10 || iris?.mCurrentValue == 9)
                Log.i(
                    "TAG_DEFAULT_CONSTRAST",
                    "getCameraParameters done " + shouldReadCurrentAsDefault + " iris: " + iris?.mCurrentValue + " pan:" + (pan?.mCurrentValue
                        ?: 3600) / (pan?.mStep ?: 3600) + " shouldReadDefault:" + shouldReadDefault
                )
                for (key in this.menukeys) {
                    val itemLeftSetting = getLeftSettingItem(paramList, key)
                    if (itemLeftSetting != null) {
                        if (shouldReadDefault) {
                            Log.i(
                                "TAG_DEFAULT_CONSTRAST",
                                "shouldReadDefault " + itemLeftSetting.mKey + " " + itemLeftSetting.mCurrentValue
                            )
                            // The default is stored by row name as well, so later parses that do
                            // not read defaults can restore it on their fresh objects.
                            itemLeftSetting.mDefaultValue = itemLeftSetting.mCurrentValue
                            defaultValue.put(itemLeftSetting.mName, itemLeftSetting.mCurrentValue)
                        } else {
                            // Without a default read, a default remembered under this name
                            // overrides whatever default the parser produced.
                            defaultValue.get(itemLeftSetting.mName)?.let {
                                itemLeftSetting.mDefaultValue = it
                            }

                        }
                        // The parsed exposure row is swapped for the local exposure row, keeping
                        // its id and group, so exposure limits and defaults come from the iris
                        // reads rather than from the JSON.
                        if (key.contentEquals(HttpProtocol.Parameter.AbsoluteExposure.getKey())) {
                            exposure?.id = itemLeftSetting.id
                            exposure?.group = itemLeftSetting.group
                            ETGlobal.items.add(exposure)
                        } else
                            ETGlobal.items.add(itemLeftSetting)
                    } else {
                        // Keys missing from the camera's list are filled only for white-balance
                        // red, white-balance blue and UVC gain; any other missing key is left out
                        // of ETGlobal.items.
                        if (key.contentEquals(HttpProtocol.Parameter.WhiteBalanceRed.getKey())) {
                            ETGlobal.items.add(whiteBalanceR)
                        }
                        else if (key.contentEquals(HttpProtocol.Parameter.WhiteBalanceBlue.getKey())) {
                            ETGlobal.items.add(whiteBalanceB)
                        }
                        else if (key.contentEquals(HttpProtocol.Parameter.UVCGain.getKey())) {
                            ETGlobal.items.add(uvcGain)
                        }
                    }
                    // Forces a floor of 1: a current 0 becomes 1, and both the minimum and the
                    // default become 1.
                    if (key.contentEquals(HttpProtocol.Parameter.PowerLineFrequency.getKey())) {
                        if (itemLeftSetting != null) {
                            itemLeftSetting.mMinValue = 1
                            itemLeftSetting.mDefaultValue = 1
                            itemLeftSetting.mCurrentValue =
                                Math.max(1, itemLeftSetting.mCurrentValue)
                        }
                    }
                }
                // mSetting holds only the keys from the fixed keys list that the camera reported,
                // in that list's order.
                mSetting.clear()
                for (key in this.keys) {
                    val leftSetting = getLeftSettingItem(paramList, key)

                    if (leftSetting != null) {
                        mSetting.add(leftSetting)
                    }
                }

                val autoExposure = getLeftSettingItem(
                    paramList,
                    HttpProtocol.Parameter.AutoExposure.getKey()
                )
                val exposureValue = getLeftSettingItem(
                    ETGlobal.items,
                    HttpProtocol.Parameter.AbsoluteExposure.getKey()
                )
                if (autoExposure != null && exposureValue != null) {
                    exposureValue.mIsHideCheckBox = false
                    // Value 3 counts as auto, matching the 3 or 1 that setAutoExposure writes.
                    // With 3, the checkbox is on, the exposure slider is off, the Gain slider is
                    // on and the UVC gain slider is off; with 1, the opposite.
                    exposureValue.mIsChecked = (autoExposure.mCurrentValue == 3)
                    exposureValue.mIsSeekbarEnable = !exposureValue.mIsChecked
                    val gain = getLeftSettingItem(
                        ETGlobal.items,
                        HttpProtocol.Parameter.Gain.getKey()
                    )

                    gain?.mIsSeekbarEnable = exposureValue.mIsChecked
                    uvcGain?.mIsSeekbarEnable = !exposureValue.mIsChecked
                }
                val whiteBalance = getLeftSettingItem(
                    ETGlobal.items,
                    HttpProtocol.Parameter.AutoWhiteBalance.getKey()
                )
                if (whiteBalance != null) {
                    // In slice mode 8 the row is relabelled as an R/B channel row, its checkbox is
                    // hidden and it is never checked. Otherwise it is checked when the camera
                    // reports 1.
                    val isSlice8 = sliceMode == 8
                    whiteBalance.mName =
                        if (isSlice8) KoPaApplication.getAppContext().getString(R.string.str_r_b_channel) else KoPaApplication.getAppContext()
                            .getString(R.string.str_setting_auto_white_balances)
                    whiteBalance.mIsHideCheckBox = isSlice8
                    whiteBalance.mIsChecked = (whiteBalance.mCurrentValue == 1 && !isSlice8)
                    whiteBalance.mDefaultChecked = !isSlice8

                    val wbr = getLeftSettingItem(
                        ETGlobal.items,
                        HttpProtocol.Parameter.WhiteBalanceRed.getKey()
                    )
                    // The red and blue sliders are enabled only while automatic white balance is
                    // off.
                    wbr?.mIsSeekbarEnable = !whiteBalance.mIsChecked

                    val wbb = getLeftSettingItem(
                        ETGlobal.items,
                        HttpProtocol.Parameter.WhiteBalanceBlue.getKey()
                    )
                    wbb?.mIsSeekbarEnable = !whiteBalance.mIsChecked
                }
                // Default reading lasts for one parse, so later responses keep the defaults just
                // captured.
                if (shouldReadDefault)
                    shouldReadCurrentAsDefault = -1

                // Runs after the defaults have possibly been read from current values, so the
                // saved set for a newly chosen type starts from what the camera now reports.
                if (isSaveParamsAfterSetMicroscopeType) {
                    saveParamsAfterSetMicroscopeType()
                    isSaveParamsAfterSetMicroscopeType = false
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Writes the resolution id to control "0" in group "2" on the host URL. The new resolution
     * list appears only with the next parameter read.
     */
    fun sendResolutionCmd(resolutionID: Int) {
        sendCmd(
            ETGlobal.getmHost(),
            HttpProtocol.getCameraSettingParam("0", "2", "" + resolutionID.toString())
        )
    }

    /**
     * Copies the current Sharpness, Contrast, Saturation and Gain values into saveData. Rows
     * missing from ETGlobal.items are skipped, and nothing is written to preferences here;
     * saveCameraParams does that.
     */
    private fun saveParamsAfterSetMicroscopeType() {
        val shouldSaveKeys = arrayOf(
            HttpProtocol.Parameter.Sharpness.getKey(),
            HttpProtocol.Parameter.Contrast.getKey(),
            HttpProtocol.Parameter.Saturation.getKey(),
            HttpProtocol.Parameter.Gain.getKey()
        )

        for (key in shouldSaveKeys) {
            getLeftSettingItem(ETGlobal.items, key)?.let {
                Log.i(
                    "TAG_DEFAULT_CONSTRAST",
                    "save " + it.mKey + " value:" + it.mCurrentValue
                )
                saveCameraParamValue(it.mKey, it.mCurrentValue)
            }
        }
    }

    /**
     * Replaces ETGlobal.mDips with the parsed resolutions and picks the camera profile from the
     * largest of them. An empty or null list returns early, leaving camera, menukeys and the views
     * untouched.
     */
    private fun getCameraResolution(jsonString: String) {
        val resolutions = HttpProtocol.exW5PhotoSettingV2(jsonString) ?: return
        if (0 == resolutions.size)
            return
        if (ETGlobal.mDips != null)
            ETGlobal.mDips.clear()
        else
            ETGlobal.mDips = ArrayList<RightDip>()
        ETGlobal.mDips.addAll(resolutions)

        // Keeps the entry with the largest width and takes its height; ties keep the first. For
        // example, 1920x1080, 4000x3000 and 640x480 give 4000x3000, which the factory maps to
        // XW66Camera.
        var maxWidth = 0;
        var maxHeight = 0;
        for (d in ETGlobal.mDips) {
            if (maxWidth == 0 || maxWidth < d.w) {
                maxWidth = d.w;
                maxHeight = d.h;
            }
        }
        // The camera and menukeys are rebuilt only when the maximum changes, so repeated responses
        // keep the same profile instance.
        if (camera.maxResolutionWidth != maxWidth || camera.maxResolutionHeight != maxHeight) {
            camera = BaseCameraFactory.create(maxWidth, maxHeight)

            menukeys.clear()
            menukeys.addAll(camera.menuKeys)
        }
        // The exposure-time table is published into shared HttpProtocol state on every response,
        // not only when the model changes.
        HttpProtocol.Parameter.exposureTimeList=camera.exposureTimeList
        mCamDelegate?.get()
            ?.setTopOffset(camera.topOffset)

        if (!camera.shouldShowMicrotype)
            mCamDelegate?.get()?.hideMicrotypeAndImageQuality()
        // The looked-up RightDip is not used here.
        mCamDelegate?.get()?.indexOf(ETGlobal.mDip)
    }

    /**
     * 檢查返回的包含命令
     *
     * @param justGet
     */
    private fun checkNewHttpCMD(
        justGet: Boolean
    ) {
        // Each branch handles the answer to one command code echoed in iris. A full connect runs
        // 16, 17, then either 45314, 45317, 45827, 45315 (XW66Camera) or 32777, optionally 32778,
        // 32783, 36872, 40968. Both paths then run 32776, 36868, 40964 and 32772, and possibly the
        // default chain from 49409. Exceptions are printed and end the chain.
        try {
            // Without iris or pan there is no handshake channel, so nothing is read or sent.
            if (iris == null || pan == null) {
                Log.i("UcamHttpPresenter", "checkNewHttpCMD should finish")
                return;
            }
            var back = mCamDelegate
            val v = back?.get();
            if (v == null || v.isFinished()) {
                Log.i("UcamHttpPresenter", "checkNewHttpCMD should finish")

                return
            }
            val iris = iris!!
            val pan = pan!!
            // Pan and tilt hold the answer scaled by mStep, so dividing recovers it: with mStep
            // 100, a pan of 4200 reads as 42. tiltValue is 0 when the camera has no tilt control.
            val panValue = pan.mCurrentValue / pan.mStep

            val tiltValue = tilt?.mCurrentValue?.div(tilt!!.mStep) ?: 0

            // A full response with no serial yet, and not already answering command 16, starts the
            // serial read and skips the rest of the dispatch.
            if (sn.isEmpty() && iris.mCurrentValue != 16 && !justGet) {
                getSN()
                return
            }
            Log.i(TAG, "iris!!.mCurrentValue:" + iris.mCurrentValue + " panValue:" + panValue)
            when (iris.mCurrentValue) {

                // First half of the serial; then request the second half.
                16 -> {
                    validateSN(panValue, tiltValue)
                    sendIrisCMDAndReadParam(17)
                }

                // After the serial is complete, XW66Camera continues with work mode, and every
                // other model with microscope type.
                17 -> {
                    validateSN2(panValue, tiltValue)
                    if (camera is XW66Camera)
                        getWorkModeFromCam(false)
                    else
                        getMicroscopeType()
                }

                32777 -> {
                    handleMicroscopeType(panValue)
                }

                // Pan 1 shows the enhanced-image-quality option and turns on the video-frame flag;
                // the chain then moves on to the minimum exposure.
                32783 -> {
                    Log.i(TAG, "GET_CURRENT_FRAME pan " + pan.mCurrentValue + " step  " + pan.mStep+ " pan:" + panValue);
                    val isShow = panValue == 1;
                    mCamDelegate?.get()?.setEnhanceImageQualityToView(isShow);
                    ETGlobal.setVideoFrame(isShow);
                    getMinExposureTime();
                }

                // Records the light source, updates the view and reads the frame setting 200 ms
                // later.
                32778 -> {
                    lightSource = panValue
                    updateViewLightSource()
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            getFrame()
                        }
                    }, GET_PARAM_DELAY_MILLIS * 2)
                }

                // Pan is the red value and tilt the blue value.
                32772 -> {
                    Log.i(TAG, " white blanace " + panValue + " " + tiltValue)
                    whiteBalanceR?.mCurrentValue = panValue
                    whiteBalanceB?.mCurrentValue = tiltValue
                    // A single read, such as the one setAutoWhiteBalance posts, only updates
                    // current values and the view, and leaves defaults and saved values alone.
                    if (justGet) {
                        mCamDelegate?.get()?.refreshVideoParamViewOnMain()
                        return
                    }

                    // Values read during a full chain become the white-balance defaults,
                    // remembered by row name.
                    whiteBalanceR?.mDefaultValue = panValue
                    whiteBalanceB?.mDefaultValue = tiltValue
                    defaultValue.put(whiteBalanceR?.mName, whiteBalanceR?.mDefaultValue)
                    defaultValue.put(whiteBalanceB?.mName, whiteBalanceB?.mDefaultValue)

                    // With saved values, they are re-applied in the background, which also unlocks
                    // the panel afterwards; without them, the panel is refreshed and unlocked now.
                    if ((mSaveValue?.size ?: 0) > 0) {
                        Log.i("TAG_DEFAULT_CONSTRAST", "setSaveCameraParams")
                        setSaveCameraParams()
                    } else {
                        mCamDelegate?.get()?.refreshVideoParamViewOnMain()
                        mCamDelegate?.get()?.setCameraParamLocking(false)
                    }
                    // When work and slice modes differ on a model that reads defaults from UVC,
                    // the default chain starts at 49409.
                    if (workMode != sliceMode && camera.shouldReadDefaultFromUVC)
                        sendIrisCMDAndReadParam(49409)
                }

                // Minimum red and blue, then read the maxima.
                36868 -> {
                    Log.i(TAG, "min blanace " + panValue + " " + tiltValue)
                    whiteBalanceR?.mMinValue = panValue
                    whiteBalanceB?.mMinValue = tiltValue
                    getMaxWhiteBalance()
                }

                // Maximum red and blue, then read the current values as a full chain step.
                40964 -> {
                    Log.i(TAG, "max white blanace " + panValue + " " + tiltValue)
                    whiteBalanceR?.mMaxValue = panValue
                    whiteBalanceB?.mMaxValue = tiltValue
                    getWhiteBalance(false)

                }

                // Exposure current value; in a full chain it also becomes the default.
                32776 -> {
                    if (exposure != null) {
                        exposure?.mCurrentValue = panValue
                        if (!justGet) {
                            exposure?.mDefaultValue = panValue
                            defaultValue.put(exposure?.mName, exposure?.mDefaultValue)
                        }
                    }
                    Log.i(TAG, " exposure " + panValue)
                    // A single read, such as the one setAutoExposure posts one second after
                    // switching to manual, stops here with a view refresh.
                    if (justGet) {
                        mCamDelegate?.get()?.refreshVideoParamViewOnMain()
                        return
                    } else {
                        getMinWhiteBalance()
                    }
                }

                36872 -> {
                    exposure?.mMinValue = panValue
                    Log.i(TAG, "min exposure " + panValue)
                    getMaxExposureTime()
                }

                40968 -> {
                    exposure?.mMaxValue = panValue
                    Log.i(TAG, "max exposure " + panValue)
                    getExposureTime(false)

                }

                // getWorkModeDone is called for both single and full reads; only a full read
                // continues to slice mode.
                45314 -> {
                    workMode = panValue
                    Log.i(TAG, "work mode:" + panValue)

                    if (!justGet) {
                        getSliceModeFromCam(false)
                    }
                    mCamDelegate?.get()?.getWorkModeDone()
                }

                // Slice mode 8 relabels the white-balance row at once, without waiting for the
                // next parse.
                45317 -> {
                    sliceMode = panValue
                    val is8K = panValue == 8
                    val wb = getLeftSettingItem(
                        ETGlobal.items,
                        HttpProtocol.Parameter.AutoWhiteBalance.getKey()
                    )
                    wb?.mName =
                        if (is8K) KoPaApplication.getAppContext().getString(R.string.str_r_b_channel) else KoPaApplication.getAppContext()
                            .getString(R.string.str_setting_auto_white_balances)
                    wb?.mIsHideCheckBox = is8K
                    wb?.mDefaultChecked = !is8K

                    Log.i(TAG, "sliceMode:" + sliceMode)

                    // A full read continues to the UVC gain maximum.
                    if (!justGet)
                        getMaxUVCGain();
                    // The slice-mode control is shown only when the model allows it and the mode
                    // is listed in HttpProtocol.SLICE_MODE_SHOWN_LIST.
                    mCamDelegate?.get()
                        ?.showSliceMode(camera.shouldShowSliceMode && HttpProtocol.SLICE_MODE_SHOWN_LIST.contains(
                            sliceMode
                        ))

                    mCamDelegate?.get()?.getSliceModeDone()
                }

                // A full read continues to exposure; a single read ends here without a view
                // refresh.
                45315 -> {
                    uvcGain?.mCurrentValue = panValue
                    Log.i(TAG, "uvcGain:" + panValue)

                    if (!justGet) {
                        getExposureTime(false)
                        Log.i(TAG, "will get frame")
                        return
                    }
                    Log.i(TAG, "will not get frame")
                    return
                }

                // Maximum UVC gain, then the current UVC gain.
                45827 -> {
                    uvcGain?.mMaxValue = panValue
                    Log.i(TAG, "mMaxValue:" + panValue)
                    getUVCGain()
                }

                else ->
                    readDefault(iris.mCurrentValue, panValue)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Walks the UVC default chain: each answer becomes a row's default and requests the next code,
     * 49409 through 49414, then 49419, 49420 and 49421, where it ends. Codes not listed here, such
     * as the 9 or 10 echoed after type or light-source writes, do nothing.
     */
    private fun readDefault(command: Int, panValue: Int) {
        when (command) {
            49409 -> {
                Log.i("TAG_DEFAULT_CONSTRAST", "GET_DEFAULT_CONSTRAST:" + panValue)
                // A missing row just skips the assignment; the chain still advances.
                getLeftSettingItem(ETGlobal.items, HttpProtocol.Parameter.Contrast.getKey())
                    ?.mDefaultValue =
                    panValue
                sendIrisCMDAndReadParam(49410)
            }

            49410 -> {
                Log.i(TAG, "GET_DEFAULT_HUE:" + panValue)
                getLeftSettingItem(ETGlobal.items, HttpProtocol.Parameter.Hue.getKey())
                    ?.mDefaultValue =
                    panValue
                sendIrisCMDAndReadParam(49411)
            }

            49411 -> {
                Log.i(TAG, "GET_DEFAULT_SATURATION:" + panValue)
                getLeftSettingItem(ETGlobal.items, HttpProtocol.Parameter.Saturation.getKey())
                    ?.mDefaultValue =
                    panValue
                sendIrisCMDAndReadParam(49412)
            }

            49412 -> {
                Log.i(TAG, "GET_DEFAULT_SHARPNESS:" + panValue)
                getLeftSettingItem(ETGlobal.items, HttpProtocol.Parameter.Sharpness.getKey())
                    ?.mDefaultValue =
                    panValue
                sendIrisCMDAndReadParam(49413)
            }

            49413 -> {
                Log.i(TAG, "GET_DEFAULT_GAMMA:" + panValue)
                getLeftSettingItem(ETGlobal.items, HttpProtocol.Parameter.Gamma.getKey())
                    ?.mDefaultValue =
                    panValue
                sendIrisCMDAndReadParam(49414)
            }

            49414 -> {
                Log.i(TAG, "GET_DEFAULT_GAIN:" + panValue)
                // The answer goes into the Brightness row's default.
                getLeftSettingItem(ETGlobal.items, HttpProtocol.Parameter.Brightness.getKey())
                    ?.mDefaultValue =
                    panValue
                sendIrisCMDAndReadParam(49419)
            }

            49419 -> {
                Log.i(TAG, "GET_DEFAULT_AUTO_WHITEBALANCE:" + panValue)
                // Pan 1 makes the white-balance checkbox default to on.
                getLeftSettingItem(
                    ETGlobal.items,
                    HttpProtocol.Parameter.AutoWhiteBalance.getKey()
                )?.mDefaultChecked = panValue == 1
                sendIrisCMDAndReadParam(49420)
            }

            49420 -> {
                Log.i(TAG, "GET_DEFAULT_WHITEBALANCE_RED:" + panValue)
                whiteBalanceR?.mDefaultValue = panValue
                sendIrisCMDAndReadParam(49421)
            }

            49421 -> {
                Log.i(TAG, "GET_DEFAULT_WHITEBALANCE_BLUE:" + panValue)
                // Last step: nothing further is requested.
                whiteBalanceB?.mDefaultValue = panValue
            }
        }
    }

    /**
     * Handles the microscope-type answer. The first type ever reported for this serial is stored
     * as its default, the cached light source is checked against it, and on the first pass the
     * stored type and a light source are written to the camera before the frame or light-source
     * read.
     */
    private fun handleMicroscopeType(panValue: Int) {
        var defaultType = mCamDelegate?.get()?.sharePreference()?.getInt(
            getPreferenceConstantDefaultMicroscopeTypeKey(),
            -1
        ) ?:-1
        // A negative stored value means none yet, so the reported type is stored and used from now
        // on.
        if (defaultType < 0) {
            defaultType = panValue;
            mCamDelegate?.get()?.sharePreference()
                ?.edit()
                ?.putInt(getPreferenceConstantDefaultMicroscopeTypeKey(), defaultType)
                ?.apply();
            Log.i("Ucam2Activity", "defaultType = panValue; " + defaultType);
        } else {
            Log.i("Ucam2Activity", "defaultType = cacheType; " + defaultType);
        }

        var cacheType = mCamDelegate?.get()?.sharePreference()?.getInt(
            getPreferenceConstantLightSourceKey(),
            -1
        ) ?:-1

        // A missing or invalid cached light source is replaced by the model's default for the
        // default type and stored.
        if (cacheType < 0 || !isValidLightSource(defaultType, cacheType) ) {
            cacheType = defaultLightSource(defaultType);
            mCamDelegate?.get()?.sharePreference()
                ?.edit()
                ?.putInt(getPreferenceConstantLightSourceKey(), cacheType)
                ?.apply();
        }

        var isSetMicroType = false
        Log.i(TAG,"IRIS_CMD.GET_MICROSCOPE_TYPE isSetInitialMicroscopeType "+ isSetInitialMicroscopeType )
        // Runs until setInitMicroscopeType finds preferences. Without them it returns defaultType
        // and leaves the flag false, so the next 32777 answer tries again.
        if (!isSetInitialMicroscopeType) {
            val setType=setInitMicroscopeType(defaultType);
            // For type 1 the cached light source is kept; other types use the model default. For
            // example, with setType 0 the result is camera.defaultOtherLightSource.
            val finalType =
                if (setType == 1) cacheType else defaultLightSource(
                    setType
                );
            Log.i(
                TAG,
                "setLightSource defaultType :" + setType + " HttpProtocol.MICROSCOPE_TYPE_BIOLOGICAL 1"
            );
            val finalCacheType = cacheType;
            // Waits 300 ms on an IO thread before writing the light source, longer than the 100 ms
            // after which the type's pan half is sent.
            ThreadManager.getIO().execute(object :Runnable{
                override fun run() {
                    try {
                        Log.i(
                            TAG,
                            "setLightSource cache: " + finalCacheType + " final:" + finalType + " defaultType ==  HttpProtocol.MICROSCOPE_TYPE_BIOLOGICAL:" + (setType == 1));
                        Thread.sleep(GET_PARAM_DELAY_MILLIS * 3);
                    } catch (e: InterruptedException) {
                        e.printStackTrace();
                    }
                    setLightSourceActual(finalType);
                }

            })
            // The local value and view are updated right away, before the camera confirms.
            lightSource = finalType;
            updateViewLightSource()
            isSetMicroType = true;
        }

        val finalIsSetMicroType = isSetMicroType;
        // Waits 700 ms after writing a type, otherwise 200 ms.
        val millis=if(isSetMicroType) 7 else 2;
        mHandler.postDelayed(object:Runnable{
            override fun run() {
                // If a type was just written, or the reported type is not 1, the next read is the
                // frame setting; otherwise the light source is read first.
                if (finalIsSetMicroType || panValue != 1) {
                    Log.i(TAG,"getFrame");
                    getFrame();
                } else {
                    Log.i(TAG,"getCurrentLightSource");
                    getCurrentLightSource();
                }
            }

        },GET_PARAM_DELAY_MILLIS * millis)

        Log.i(TAG,"should getFrame");
    }

    /**
     * Values 0 and 3 select light_source_2, and every other value selects light_source_1; for
     * example, 2 shows light_source_1.
     */
    private fun updateViewLightSource(){
        val lightSource=lightSource
        val stringId = if ((lightSource == 0 || lightSource ==3)) R.id.light_source_2 else R.id.light_source_1
        mCamDelegate?.get()?.setLightSourceToView(stringId)
    }

    /**
     * Source 2 is valid for any type. For type 1, MC4KCamera also accepts 0 or 5 and other models
     * accept 3. For example, type 0 with source 3 is invalid and is replaced by the model default.
     */
    private fun isValidLightSource(microscopeType: Int, lightSource: Int):Boolean{
        return microscopeType==1 && camera is MC4KCamera && (lightSource==0||lightSource==5)
            || microscopeType==1 && camera !is MC4KCamera && (lightSource==3||lightSource==2)
            || lightSource==2

    }

    /**
     * Applies the type stored for this serial (or defaultType if none is stored) without a
     * follow-up read and keeps a saved rotation. It returns the applied type; without preferences
     * it returns defaultType and changes nothing.
     */
    private fun setInitMicroscopeType(defaultType: Int):Int {
        val sharedPreferences = mCamDelegate?.get()?.sharePreference()
        return (if (sharedPreferences != null) {
            val type = sharedPreferences.getInt(getPreferenceConstantMicroscopeTypeKey(), defaultType)
            isSetInitialMicroscopeType = true

            setMicroscopeTypeActual(type, shouldRead = false, checkRotate = true)
            Log.i("TAG_DEFAULT_CONSTRAST", "setInitMicroscopeType type:" + type+" defaultType: "+defaultType)
            mCamDelegate?.get()?.setMicroscopeTypeToView(type)
            type
        } else
            defaultType)
    }

    /**
     * Preference keys are the serial followed by a fixed suffix, so before the serial is known
     * they are the bare suffix.
     */
    private fun getPreferenceConstantMicroscopeTypeKey(): String {
        return sn + "com.talranex.microscope.type"
    }

    fun getPreferenceConstantLightSourceKey(): String {
        return sn + "com.talranex.light.source"
    }

    private fun getPreferenceConstantDefaultMicroscopeTypeKey(): String {
        return sn + "com.talranex.default.microscope.type"
    }

    /**
     * Each helper below writes one read command to iris and schedules a parameter fetch. The
     * matching branch of checkNewHttpCMD handles the answer.
     */
    private fun getCurrentLightSource() {
        sendIrisCMDAndReadParam(32778)
    }

    private fun getExposureTime(justGet: Boolean) {
        sendIrisCMDAndReadParam(32776, justGet)
    }

    private fun getMinExposureTime() {
        sendIrisCMDAndReadParam(36872)
    }

    private fun getMaxExposureTime() {
        sendIrisCMDAndReadParam(40968)
    }

    /**
     * The frame read waits 200 ms instead of 100 ms before fetching.
     */
    private fun getFrame() {
        sendIrisCMDAndReadParam(32783, GET_PARAM_DELAY_MILLIS*2)
    }

    private fun getMicroscopeType() {
        sendIrisCMDAndReadParam(32777)
    }

    fun getWorkModeFromCam(justGet: Boolean) {
        Log.i(TAG, "getWorkModeFromCam")
        sendIrisCMDAndReadParam(45314, justGet);
    }

    fun getSliceModeFromCam(justGet: Boolean) {
        sendIrisCMDAndReadParam(45317, justGet);
    }

    private fun getUVCGain() {
        sendIrisCMDAndReadParam(45315);
    }

    private fun getMaxUVCGain() {

        sendIrisCMDAndReadParam(45827);
    }

    private fun getWhiteBalance(justGet: Boolean) {
        sendIrisCMDAndReadParam(32772, justGet);
    }

    private fun getMinWhiteBalance() {
        sendIrisCMDAndReadParam(36868);
    }

    private fun getMaxWhiteBalance() {
        sendIrisCMDAndReadParam(40964);
    }


    /**
     * Starts the serial from the first pair of answers. A tilt of 13056 or more allows the
     * enhanced-image-quality option when the model supports it.
     */
    private fun validateSN(panValue: Int, tiltValue: Int) {
        sn = byteAsciiToChar(panValue) + byteAsciiToChar(tiltValue);
        val canshowVideoFrame = tiltValue >= 13056 && camera.canShowEnhanceImageQuality;
        mCamDelegate?.get()?.setCanShowEnhanceImageQuality(canshowVideoFrame);
        Log.i("UcamHttpPresenter", "sn:" + sn + " " + panValue + " " + tiltValue);
    }

    /**
     * Appends the second pair and derives cameraType from the lower-cased serial.
     */
    private fun validateSN2(panValue: Int, tiltValue: Int) {
        sn += byteAsciiToChar(panValue) + byteAsciiToChar(tiltValue)
        Log.i("UcamHttpPresenter", "sn: " + sn);
        cameraType = CameraRotateType.valueOfString(sn.toLowerCase())

        // Rejects the camera unless the lower-cased serial starts with "xw" and the low byte of
        // this pan answer is below 53.
        if (sn.toLowerCase().indexOf("xw") != 0 || panValue % 256 >= 53) {
            Log.i("UcamHttpPresenter", "stop play sn:" + sn + " " + panValue + " " + tiltValue);
            mCamDelegate?.get()?.validateCameraFailed()
        }

    }

    private fun getSN() {
        sendIrisCMDAndReadParam(16);
    }

    /**
     * The overloads fill in a 100 ms delay and a full (non-get) read.
     */
    private fun sendIrisCMDAndReadParam(cmd: Int) {
        sendIrisCMDAndReadParam(cmd, false)
    }

    private fun sendIrisCMDAndReadParam(cmd: Int, justGet: Boolean) {
        sendIrisCMDAndReadParam(cmd, GET_PARAM_DELAY_MILLIS,justGet)
    }

    private fun sendIrisCMDAndReadParam(cmd: Int, delay: Long) {
        sendIrisCMDAndReadParam(cmd, delay,false)
    }

    /**
     * Writes cmd to iris on the host URL, then fetches parameters after delay, a single read when
     * justGet is set. Before the first parse has found iris, nothing is sent.
     */
    private fun sendIrisCMDAndReadParam(cmd: Int, delay: Long,justGet: Boolean) {
        if (iris == null) {
            Log.i(TAG, "sendIrisCMDAndReadParam but return: " + cmd)
            return;
        }
        Log.i(TAG, "sendIrisCMDAndReadParam: " + cmd)

        sendCmd(
            ETGlobal.getmHost(),
            HttpProtocol.getCameraSettingParam(iris!!.id, iris!!.group, "" + cmd.toString())
        )
        try {
            getCameraParamDelay(delay,justGet)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Writes cmd into iris.mCurrentValue and sends it straight to the host with OkHttp, bypassing
     * SyshttpModel. completion runs on OkHttp's callback thread once a response arrives; it does
     * not run on failure, and no parameter fetch follows.
     */
    internal fun readParam(cmd: Int, completion: () -> Unit) {
        val iris = iris ?: return
        iris.mCurrentValue = cmd
        request(setParamUrl(iris)) {

            completion.invoke()
        }
    }

    /**
     * completion gets the body text, or "" without a body, on OkHttp's callback thread. Failures
     * are only printed, and completion is not called.
     */
    fun request(url: String, completion: ((String) -> Unit)) {
        val request = Request.Builder()
            .url(url)
            .build()
        MJCamera.client.newCall(request).enqueue(object : okhttp3.Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                completion(response.body?.string() ?: "")
            }


        })
    }

    /**
     * 转换为字符
     *
     * @param b
     * @return
     */
    private fun byteAsciiToChar(b: Int): String {
        // Splits the value into base-256 digits, low first, and reverses them, so each byte
        // becomes one character. For example, 16706 gives 66 then 65, which reverses to "AB"; 0
        // gives a single character 0.
        var chars = StringBuffer();
        var k = b;

        do {
            chars = chars.append((k % 256).toChar());
            k /= 256;
        } while (k > 0);
        return chars.reverse().toString();

    }

    /**
     * 获取item
     *
     * @param items
     * @param mKey
     * @return
     */
    internal fun getLeftSettingItem(items: List<LeftSetting>?, mKey: String): LeftSetting? {
        // Linear search returning the first row whose mKey equals the key; a null list gives null.
        // Callers pass keys with the trailing "=", such as "Rotate=".
        if (items == null) {
            return null
        }
        for (i in items) {
            if (mKey == i.mKey) {
                return i
            }
        }

        return null
    }


    /**
     * 设置显微镜类型
     */
    fun setMicroscopeTypeActual(type: Int) {
        // The user-facing form reads parameters 200 ms afterwards and always rewrites rotation.
        setMicroscopeTypeActual(type, true, false)
    }

    /**
     * 设置显微镜类型
     */
    fun setMicroscopeTypeActual(type: Int, shouldRead: Boolean, checkRotate: Boolean) {
        // Loads the saved set for the new type, arms default reading, optionally rewrites
        // rotation, stores the type and writes it to the camera as iris 9 with the type on pan.
        microscopeType = type
        getData()
        shouldReadCurrentAsDefault=type
        // Types 0 and 2 use cameraType's industrial rotation, and all other types its biology
        // rotation.
        val useZhuganRotation = (type == 0 || type == 2)
        // With checkRotate, a rotation already in the saved set is kept and not overwritten.
        if (!checkRotate || saveData.get("Rotate=") == null) {
            if (camera.shouldSetRotateWhileSetMicroscopeType) {
                val rotate = getLeftSettingItem(mSetting, "Rotate=")
                val rotateInt =
                    if (useZhuganRotation) cameraType.industrialRotate() else cameraType.biologyRotate()
                if (rotate != null) {
                    rotate.mCurrentValue = rotateInt
                    sendCmd(
                        ETGlobal.getmHost(),
                        HttpProtocol.getCameraSettingParam(
                            rotate.id,
                            rotate.group,
                            "" + rotateInt.toString()
                        )
                    )
                }
            }
        }

        // The type is stored under the serial-prefixed key whether or not the camera write
        // succeeds.
        mCamDelegate?.get()?.sharePreference()?.edit()?.putInt(
            getPreferenceConstantMicroscopeTypeKey(),
            type
        )?.apply();
        setIrisCmdAndPan(9, type);
        if (shouldRead)
            getCameraParamDelay(GET_PARAM_DELAY_MILLIS * 2)
    }

    /**
     * 设置iris参数
     *
     * @param cmd
     * @param panValue
     */
    fun setIrisCmdAndPan(cmd: Int, panValue: Int) {
        setIrisCmdAndPan(cmd, panValue, GET_PARAM_DELAY_MILLIS)
    }

    /**
     * Two-step write: the code goes to iris now, and the argument goes to pan after delay,
     * multiplied by pan.mStep. For example, cmd 10, value 2 and mStep 100 send iris 10, then pan
     * 200. Before iris and pan are known, nothing is sent.
     */
    fun setIrisCmdAndPan(cmd: Int, panValue: Int, delay: Long) {
        if (iris == null || pan == null)
            return;
        Log.i("TAG_DEFAULT_CONSTRAST", "iris " + cmd)
        sendCmd(
            ETGlobal.getmHost(),
            HttpProtocol.getCameraSettingParam(
                iris!!.id,
                iris!!.group,
                "" + cmd.toString()
            )
        )
        try {
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    // pan is read when the Runnable runs, so a parse in between supplies the
                    // current control.
                    sendCmd(
                        ETGlobal.getmHost(),
                        HttpProtocol.getCameraSettingParam(
                            pan!!.id,
                            pan!!.group,
                            "" + (panValue * pan!!.mStep).toString()
                        )
                    )
                }
            }, delay)

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 设置iris参数
     *
     * @param iris_mode
     * @param divide_tilt
     */
    internal fun setIrisCmdAndTilt(iris_mode: Int, divide_tilt: Int) {
        // Same two-step write as setIrisCmdAndPan, but the argument goes to tilt after 100 ms,
        // scaled by tilt.mStep.
        if (iris == null || tilt == null)
            return;
        sendCmd(
            ETGlobal.getmHost(),
            HttpProtocol.getCameraSettingParam(iris!!.id, iris!!.group, "" + iris_mode.toString())
        )
        try {
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    sendCmd(
                        ETGlobal.getmHost(),
                        HttpProtocol.getCameraSettingParam(
                            tilt!!.id,
                            tilt!!.group,
                            "" + (divide_tilt * tilt!!.mStep).toString()
                        )
                    )
                }
            }, GET_PARAM_DELAY_MILLIS)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 设置自动曝光
     *
     * @param isAuto
     */
    fun setAutoExposure(isAuto: Boolean) {
        // Writes auto exposure as 3 (auto) or 1 (manual) and stores it through the Boolean
        // overload as 1 or 0. It updates the Gain and UVC gain sliders to match, and returns early
        // if the row is not in mSetting.
        val ae = getLeftSettingItem(
            mSetting,
            HttpProtocol.Parameter.AutoExposure.getKey()
        )

        if (ae == null) {

            Log.i(TAG, "AutoExposure  not found")
            return
        }
        ae.mCurrentValue = if (isAuto) 3 else 1
        sendCmd(
            ETGlobal.getmHost(),
            HttpProtocol.getCameraSettingParam(ae.id, ae.group, "" + ae.mCurrentValue.toString())
        )
        saveCameraParamValue(HttpProtocol.Parameter.AutoExposure.getKey(), isAuto)
        val gain = getLeftSettingItem(
            ETGlobal.items,
            HttpProtocol.Parameter.Gain.getKey()
        )
        gain?.mIsSeekbarEnable = isAuto
        uvcGain?.mIsSeekbarEnable = !isAuto
        // Switching to manual locks the exposure and UVC gain sliders, then re-reads exposure as a
        // single read after one second.
        if (!isAuto){
            ae.mIsSeekbarEnable = false
            exposure?.mIsSeekbarEnable = false
            uvcGain?.mIsSeekbarEnable = false
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    getExposureTime(true)
                }
            }, 1000)
        }
    }

    /**
     * 获取相机参数
     */
    fun getCameraParams() {
        getCameraParams(false)
    }

    /**
     * A single read adds the pair get=true, which getHttpParamSuccess later recognises.
     */
    fun getCameraParams(justGet: Boolean) {
        sendCmd(
            HttpProtocol.getCameraParamUrl(),
            if (justGet) arrayListOf<NameValuePair>(BasicNameValuePair("get", "true")) else null
        )
    }

    private fun getCameraParamDelay(msec: Long) {
        getCameraParamDelay(msec, false)
    }

    /**
     * Fetches on mHandler's thread after msec.
     */
    private fun getCameraParamDelay(msec: Long, justGet: Boolean) {
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                getCameraParams(justGet)
            }
        }, msec)
    }

    /**
     * flip, mirror and rotate180 each map the current Rotate value through their table, store it
     * in saveData, then write it. Each table swaps pairs, so calling the same one twice restores
     * the start value.
     */
    fun flip() {
        val rotate = getLeftSettingItem(mSetting, "Rotate=")
        if (rotate != null) {
            rotate.mCurrentValue = getRotate(rotate.mCurrentValue)
            saveCameraParamValue(rotate.mKey, rotate.mCurrentValue)
            sendCmd(
                ETGlobal.getmHost(),
                HttpProtocol.getCameraSettingParam(
                    rotate.id,
                    rotate.group,
                    "" + rotate.mCurrentValue.toString()
                )
            )

        }

    }

    fun mirror() {
        val rotate = getLeftSettingItem(mSetting, "Rotate=")
        if (rotate != null) {
            rotate.mCurrentValue = getImage(rotate.mCurrentValue)
            saveCameraParamValue(rotate.mKey, rotate.mCurrentValue)
            sendCmd(
                ETGlobal.getmHost(),
                HttpProtocol.getCameraSettingParam(
                    rotate.id,
                    rotate.group,
                    "" + rotate.mCurrentValue.toString()
                )
            )
        }
    }

    fun rotate180() {
        val rotate = getLeftSettingItem(mSetting, "Rotate=")
        if (rotate != null) {
            rotate.mCurrentValue = get180(rotate.mCurrentValue)
            saveCameraParamValue(rotate.mKey, rotate.mCurrentValue)
            sendCmd(
                ETGlobal.getmHost(),
                HttpProtocol.getCameraSettingParam(
                    rotate.id,
                    rotate.group,
                    "" + rotate.mCurrentValue.toString()
                )
            )

        }
    }


    /**
     * Creates the table on first use, so callers never see null.
     */
    internal val saveData: Dictionary<String, Int>
        get() {
            if (mSaveValue == null)
                mSaveValue = Hashtable<String, Int>()
            return mSaveValue!!
        }

    /**
     * 保存相机参数
     *
     * @param key
     * @param value
     */
    private fun saveCameraParamValue(key: String, value: Int) {
        Log.i("UcamHttpPresenter", "microtype " + microscopeType + " save key:" + key + " value :" + value)
        // Only updates the in-memory table; saveCameraParams writes it to preferences.
        saveData.put(key, value)
    }

    /**
     * 保存相机参数
     *
     * @param key
     * @param value
     */
    private fun saveCameraParamValue(key: String, value: Boolean) {
        // Booleans are stored as 1 for true and 0 for false.
        saveData.put(key, if (value) 1 else 0)
    }

    /**
     * 设置相机参数
     *
     * @param index
     */
    fun setCameraParam(index: Int) {
        // Sends the row at index in ETGlobal.items to the camera by the path its key needs, then
        // stores its value. An index at or past the end, or a null row, is ignored.
        if (index >= ETGlobal.items.size)
            return;
        val item = ETGlobal.items.get(index);

        if (item == null) {
            return;
        }
        if (item.mKey.contentEquals(HttpProtocol.Parameter.Gain.getKey())) {
            // On models where 1 is the lowest Gain, 0 is sent and saved as 1, and the general path
            // is skipped.
            if (camera.oneAsMinBrightness && item.mCurrentValue == 0) {
                sendCmd(
                    ETGlobal.getmHost(),
                    HttpProtocol.getCameraSettingParam(item.id, item.group, "1")
                )
                saveCameraParamValue(item.mKey, 1)
                return
            }
        }
        if (item.mKey.contentEquals(HttpProtocol.Parameter.AbsoluteExposure.getKey())) {
            setExposureTime(item)
        } else if (item.mKey.contentEquals(HttpProtocol.Parameter.WhiteBalanceRed.getKey())) {
            // Red goes to pan and blue to tilt, both after iris command 4; UVC gain goes to pan
            // after iris command 46083.
            setIrisCmdAndPan(4, item.mCurrentValue)

        } else if (item.mKey.contentEquals(HttpProtocol.Parameter.WhiteBalanceBlue.getKey())) {
            setIrisCmdAndTilt(4, item.mCurrentValue)

        } else if (item.mKey.contentEquals(HttpProtocol.Parameter.UVCGain.getKey())) {
            setIrisCmdAndPan(46083, item.mCurrentValue)
        } else {
            sendCmd(
                ETGlobal.getmHost(),
                HttpProtocol.getCameraSettingParam(
                    item.id,
                    item.group,
                    "" + item.mCurrentValue.toString()
                )
            )
        }
        // Every path except the Gain special case stores the row's current value under its key.
        saveCameraParamValue(item.mKey, item.mCurrentValue)
    }

    /**
     * Locks the panel while a new exposure settles. The wait is ten times the larger of the old
     * and new exposureTimeList entries, and stays 100 ms when either index is out of range; in
     * that case no lock is taken, but the unlock still runs.
     */
    private fun setExposureTime(left: LeftSetting) {
        var delay=GET_PARAM_DELAY_MILLIS;
        // Example: entries 50 for the old index and 200 for the new give max(500, 2000) = 2000 ms.
        if(camera.exposureTimeList.size>left.mCurrentValue&& camera.exposureTimeList.size>left.mBeforeValue) {
	        delay=Math.max((camera.exposureTimeList[left.mBeforeValue] * 10).toLong(),
	                (camera.exposureTimeList[left.mCurrentValue] * 10).toLong());
	        mCamDelegate?.get()?.setCameraParamLockingTemp(true);
        }
        // XW66Camera takes the value through a direct URL. The unlock runs at once on failure, or
        // after delay once the response arrives.
        if(camera is XW66Camera){
            val url=setParamUrl(left);
            Log.i("HttpCamera", "requesting url: "+url);
            val request = Request.Builder()
                    .url(url)
                    .build()
            MJCamera.client.newCall(request).enqueue(object : okhttp3.Callback {

                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    mHandler.post(object : Runnable {
                        override fun run() {
                            mCamDelegate?.get()?.setCameraParamLockingTemp(false)
                        }
                    })
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    // Unlock the parameters once the exposure has had time to settle
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            mCamDelegate?.get()?.setCameraParamLockingTemp(false)
                        }
                    }, delay)
                }


            })

        }else{
            // Other models use the iris 8 plus pan handshake, with pan sent after delay, so the
            // unlock waits twice the delay.
            setIrisCmdAndPan(8, left.mCurrentValue,delay);
            // The pan value goes out after delay, then the exposure needs delay to settle
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    mCamDelegate?.get()?.setCameraParamLockingTemp(false)
                }
            }, delay * 2)
        }
    }

    /**
     * Builds a direct command URL from the row's id, group and current value.
     */
    private fun setParamUrl(left: LeftSetting): String {
        return  (ETGlobal.getmHost() + "/?action=command_ng&dest=0&plugin=0&id=" + left.id + "&group=" + left.group + "&value=" + left.mCurrentValue)
    }

    /**
     * 设置自动白平衡
     *
     * @param isAuto
     */
    fun setAutoWhiteBalance(isAuto: Boolean, shouldGetAfterRead: Boolean = true) {
        // Writes 1 or 0 to the auto white-balance row in ETGlobal.items and stores it. Turning
        // auto off re-reads the red and blue values as a single read after 200 ms when
        // shouldGetAfterRead is true. The call returns early if the row is missing.
        val ae = getLeftSettingItem(
            ETGlobal.items,
            HttpProtocol.Parameter.AutoWhiteBalance.getKey()
        )

        if (ae == null) {

            Log.i(TAG, "whiteBalance  not found")
            return
        }
        ae.mCurrentValue = if (isAuto) 1 else 0
        sendCmd(
            ETGlobal.getmHost(),
            HttpProtocol.getCameraSettingParam(
                ae.id,
                ae.group,
                "" + ae.mCurrentValue.toString()
            )
        )
        // Only switching to auto touches the red and blue sliders here. Turning auto off leaves
        // their flags until the next parse recomputes them.
        if (isAuto) {
            val r = getLeftSettingItem(
                ETGlobal.items,
                HttpProtocol.Parameter.WhiteBalanceRed.getKey()
            )
            r?.mIsSeekbarEnable = !isAuto;

            val b = getLeftSettingItem(
                ETGlobal.items,
                HttpProtocol.Parameter.WhiteBalanceBlue.getKey()
            )
            b?.mIsSeekbarEnable = !isAuto;
        }
        saveCameraParamValue(
            HttpProtocol.Parameter.AutoWhiteBalance.getKey(),
            isAuto
        )
        if (shouldGetAfterRead && !isAuto) {
            val task = object : Runnable {
                override fun run() {
                    getWhiteBalance(true)
                }

            };
            mHandler.postDelayed(task, 200);
        }


    }

    /**
     * Callbacks into the screen that owns the camera view. isFinished stops the chain, and
     * sharePreference supplies the store for every persisted value; when it returns null, nothing
     * is loaded or stored.
     */
    interface CamDelegate {
        fun getSliceModeDone()
        fun getWorkModeDone()
        fun getFWVersionDone()
        fun getParamsDone()
        fun hideMicrotypeAndImageQuality()
        fun httpFailed()
        fun validateCameraFailed()
        fun refreshVideoParamViewOnMain()
        fun refreshVideoResViewOnMain()
        fun indexOf(dip: String): RightDip?
        fun isFinished(): Boolean
        fun sharePreference(): SharedPreferences?
        fun setCameraParamLocking(lock:Boolean)
        fun setCameraParamLockingTemp(lock:Boolean)
        fun setLightSourceToView(light: Int)
        fun setMicroscopeTypeToView(type: Int)

        fun setCanShowEnhanceImageQuality(canShow: Boolean)
        fun setEnhanceImageQualityToView(isEnhance: Boolean)
        fun showSliceMode(isShow: Boolean)
        fun setTopOffset(offset: Int)
    }

    /**
     * Swaps Rotate with Mirror and Original with MirrorAndRotate; an unknown value gives Original.
     */
    private fun get180(id: Int): Int {
        when (RotateState.valueOf(id)) {
            RotateState.Rotate -> return RotateState.Mirror.value;

            RotateState.Mirror -> return RotateState.Rotate.value;

            RotateState.MirrorAndRotate -> return RotateState.Original.value;

            RotateState.Original -> return RotateState.MirrorAndRotate.value;
            else -> return RotateState.Original.value;
        }

    }

    /**
     * Swaps Original with Rotate and Mirror with MirrorAndRotate; an unknown value gives Original.
     */
    private fun getRotate(id: Int): Int {
        when (RotateState.valueOf(id)) {
            RotateState.Rotate -> return RotateState.Original.value;

            RotateState.Mirror -> return RotateState.MirrorAndRotate.value;

            RotateState.MirrorAndRotate -> return RotateState.Mirror.value;

            RotateState.Original -> return RotateState.Rotate.value;
            else -> {}
        }

        return RotateState.Original.value;
    }

    /**
     * Swaps Original with Mirror and Rotate with MirrorAndRotate; an unknown value gives Original.
     */
    private fun getImage(id: Int): Int {
        when (RotateState.valueOf(id)) {
            RotateState.Rotate -> return RotateState.MirrorAndRotate.value;

            RotateState.Mirror -> return RotateState.Original.value;

            RotateState.MirrorAndRotate -> return RotateState.Rotate.value;

            RotateState.Original -> return RotateState.Mirror.value;
            else -> {}
        }

        return RotateState.Original.value;
    }

    /**
     * value is the number written to the camera's Rotate control.
     */
    enum class RotateState(var value: Int) {

        Rotate(3),

        Original(0),

        Mirror(2),

        MirrorAndRotate(1);

        companion object {


            /**
             * Maps 0 to 3 back to a state, and anything else to null.
             */
            fun valueOf(value: Int): RotateState? {

                when (value) {
                    0 -> return Original
                    1 -> return MirrorAndRotate
                    2 -> return Mirror
                    3 -> return Rotate

                }
                return null
            }
        }


    }

    /**
     * Serialises mSaveValue as JSON with Gson under the key for the current serial and microscope
     * type. It does nothing while mSaveValue is null or no preferences are available, and
     * exceptions are only logged.
     */
    fun saveCameraParams() {
        try {
            if (mSaveValue == null || mSaveValue!!.size < 0)
                return
            val sp = mCamDelegate?.get()?.sharePreference()
            if (sp != null) {
                val gson = Gson()
                val mParamString = gson.toJson(mSaveValue)

                val editor = sp.edit()
                editor.putString(getCameraParamsKeys(), mParamString)
                editor.apply()
                Log.i(TAG, "saveCameraParams保存数据成功")
            }

        } catch (e: Exception) {
            Log.i(TAG, "saveCameraParams excpetion")
        }

    }

    /**
     * Re-applies saved values to the camera on an IO thread, row by row, then refreshes the view
     * and unlocks the panel.
     */
    private fun setSaveCameraParams() {

        // Re-applies the saved parameters to the camera
        ThreadManager.getIO().execute(object : Runnable {
            override fun run() {
                val saveValue = mSaveValue ?: return
                try {
                    for (index in 0 until ETGlobal.items.size) {
                        // The monitor is held per row, so a parse can rebuild the list between
                        // rows; getOrNull handles a list that got shorter.
                        val applied = synchronized(this@HttpCamera) {
                            val item = ETGlobal.items.getOrNull(index)
                            val value = if (item != null) saveValue[item.mKey] else null
                            if (item != null && value != null) {
                                item.mCurrentValue = value
                                setCameraParam(index)
                                true
                            } else
                                false
                        }
                        // The 100 ms pause follows only rows that were actually sent, so rows
                        // without a saved value cost no time.
                        if (applied)
                            Thread.sleep(GET_PARAM_DELAY_MILLIS)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                mCamDelegate?.get()?.refreshVideoParamViewOnMain()
                mCamDelegate?.get()?.setCameraParamLocking(false)
            }
        });
    }

    /**
     * Loads the saved set for the current serial and type. A missing entry gives an empty table;
     * without preferences mSaveValue keeps its old contents.
     */
    private fun getData() {

        //读取相机参数
        val sharedPreferences = mCamDelegate?.get()?.sharePreference()
        if (sharedPreferences != null) {
            // The literal "null" stands for no stored entry, and a stored "null" is treated the
            // same way.
            val jsonString = sharedPreferences.getString(getCameraParamsKeys(), "null")
            val gson = Gson()
            if (!jsonString!!.contentEquals("null")) {
                mSaveValue = gson.fromJson<Any>(
                    jsonString,
                    object : TypeToken<Hashtable<String, Int>>() {}.getType()
                ) as Hashtable<String, Int>

                Log.i(
                    "UcamHttpPresenter", "getCameraParamsKeys() " + getCameraParamsKeys() + " mSaveValue:" + mSaveValue
                )
            } else
                mSaveValue = Hashtable<String, Int>()
        }
    }

    /**
     * Example: serial "AB12" with microscope type 1 gives "AB12_camera_params_1".
     */
    private fun getCameraParamsKeys(): String {
        val s = sn + "_camera_params_" + microscopeType
        Log.i(TAG, "getCameraParamsKeys " + s)
        return s
    }

    /**
     * Writes every row's default back to the camera on an IO thread, with 10 ms between rows and
     * an extra 200 ms after each white-balance write, then refreshes the view.
     */
    fun resetParamDefault() {

        ThreadManager.getIO().execute(object : Runnable {
            override fun run() {

                try {
                    for (paramItem in ETGlobal.items) {
                        if (paramItem?.mKey?.contentEquals(HttpProtocol.Parameter.AutoWhiteBalance.getKey()) == true) {
                            // Both arguments are the same flag, so the 200 ms re-read in
                            // setAutoWhiteBalance does not run from here.
                            setAutoWhiteBalance(paramItem.mDefaultChecked, paramItem.mDefaultChecked)
                            paramItem.mIsChecked = paramItem.mDefaultChecked
                            saveCameraParamValue(paramItem.mKey, paramItem.mDefaultChecked)
                        } else if (paramItem?.mKey?.contentEquals(HttpProtocol.Parameter.AbsoluteExposure.getKey()) == true) {
                            // The exposure row sets auto exposure from its default check state and
                            // stores both the auto flag and the default exposure value; the
                            // exposure value itself is not sent here.
                            setAutoExposure(paramItem.mDefaultChecked)
                            paramItem.mIsChecked = paramItem.mDefaultChecked
                            paramItem.mCurrentValue = paramItem.mDefaultValue
                            saveCameraParamValue(
                                HttpProtocol.Parameter.AutoExposure.getKey(),
                                paramItem.mDefaultChecked
                            )
                            saveCameraParamValue(
                                HttpProtocol.Parameter.AbsoluteExposure.getKey(),
                                paramItem.mDefaultValue
                            )
                        } else if (paramItem?.mKey?.contentEquals(HttpProtocol.Parameter.WhiteBalanceRed.getKey()) == true) {
                            // Red and blue defaults go out through the iris 4 handshake; these two
                            // rows are not stored in saveData.
                            paramItem.mCurrentValue = paramItem.mDefaultValue
                            setIrisCmdAndPan(4, paramItem.mDefaultValue)
                            Thread.sleep(GET_PARAM_DELAY_MILLIS * 2)
                        } else if (paramItem?.mKey?.contentEquals(HttpProtocol.Parameter.WhiteBalanceBlue.getKey()) == true) {
                            paramItem.mCurrentValue = paramItem.mDefaultValue
                            setIrisCmdAndTilt(4, paramItem.mDefaultValue)
                            Thread.sleep(GET_PARAM_DELAY_MILLIS * 2)
                        } else {

                            // Every other row gets its default sent directly and stored.
                            sendCmd(
                                ETGlobal.getmHost(),
                                HttpProtocol.getCameraSettingParam(
                                    paramItem.id,
                                    paramItem.group,
                                    "" + paramItem.mDefaultValue.toString()
                                )
                            )
                            paramItem.mCurrentValue = paramItem.mDefaultValue

                            saveCameraParamValue(paramItem.mKey, paramItem.mDefaultValue)
                        }
                        Thread.sleep(10)
                    }

                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                mCamDelegate?.get()?.refreshVideoParamViewOnMain()
            }
        })
    }

    /**
     * Marks the next parse to save a few values, writes the type and reads back, then writes the
     * model's default light source for this type 300 ms later on a cached-pool thread.
     */
    fun setMicroscopeType(type: Int) {
        isSaveParamsAfterSetMicroscopeType = true
        setMicroscopeTypeActual(type)
        ThreadManager.getCache().execute(object : Runnable {
            override fun run() {

                try {
                    Thread.sleep(GET_PARAM_DELAY_MILLIS*3)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                setLightSourceActual( defaultLightSource(type))

            }

        })
    }

    /**
     * Type 1 uses the model's biological default, and every other type its other default; both are
     * 2 in BaseCamera.
     */
    fun defaultLightSource(microtype: Int): Int {
        return if (microtype == 1) camera.defaultBiologicalLightSource else camera.defaultOtherLightSource
    }

    /**
     * Negative values are ignored. Otherwise the value is written as iris 10 with pan and stored
     * under the serial's light-source key.
     */
    fun setLightSourceActual(type: Int ) {
        if (type < 0)
            return
        setIrisCmdAndPan(10, type)
        val pre: SharedPreferences? =
            mCamDelegate?.get()?.sharePreference()
        val editor = pre?.edit()
        editor?.putInt(getPreferenceConstantLightSourceKey(), type)
        editor?.apply()
    }
    /**
     * BaseCamera sets lightSource1 and lightSource2 to -1, so these are no-ops for models that
     * keep that value.
     */
    fun setLightSource1( ){
        setLightSourceActual(camera.lightSource1);
    }
    fun setLightSource2( ){
        setLightSourceActual(camera.lightSource2);
    }

    /**
     * Writes the slice mode as iris 46085 with pan. On models that read defaults from UVC,
     * parameters are fetched now if slice and work mode match; otherwise the default chain starts
     * after 6000 ms.
     */
    fun setSliceModeBy(slice: Int){
        sliceMode=slice;
        setIrisCmdAndPan(46085, slice);
        if(camera.shouldReadDefaultFromUVC){
            if(sliceMode== workMode){
                getCameraParams();
            }
            else {
                // 3000 * 2 gives a 6000 ms wait before reading defaults.
                mHandler.postDelayed(object : Runnable {
                    override fun run() {
                        sendIrisCMDAndReadParam(49409);
                    }

                }, 3000 * 2);
            }
        }
    }
    /**
     * Stores the work mode locally and writes it as iris 46082 with pan; nothing is read back.
     */
    fun setWorkModeBy(work: Int){
        Log.i(TAG, "setWorkModeBy")
        workMode=work;
        setIrisCmdAndPan(46082, work);
    }

    /**
     * Slice mode is offered only when the detected profile is XW66Camera.
     */
    fun hasSliceMode():Boolean{
        return camera is XW66Camera;
    }

    /**
     * Receives SyshttpModel results on its Looper and forwards them to HttpCamera through a
     * WeakReference, so a collected camera is ignored.
     */
    private class HttpHandler : Handler {

        private val activity: WeakReference<HttpCamera>

        constructor(presenter: HttpCamera) {
            activity = WeakReference<HttpCamera>(presenter)
        }

        override fun handleMessage(msg: Message) {

            super.handleMessage(msg)
            // what 80 carries a Bundle with the request URL and response; what 10 reports a
            // failure. Other codes are ignored.
            when (msg.what) {
                80 -> {


                    val b = msg.data

                    // A missing URL becomes "", which never equals the camera-parameter URL, so
                    // the response is ignored.
                    var url = b.getString("url")
                    if (url == null) {
                        url = ""
                    }
                    val weakPresenter = activity
                    val p = weakPresenter.get()
                    p?.onSuccess(url, b)


                }
                10 -> {
                    val weakPresenter = activity
                    val p = weakPresenter.get()
                    p?.onFail()

                }
            }
        }

    }

    /**
     * 获取版本信息
     */
    fun getFWVersion() {

        // Reads system info with a direct OkHttp call and extracts both firmware versions from the
        // body.
        val request = Request.Builder()
            .url(HttpProtocol.getSysInfoUrl())
            .build()
        MJCamera.client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.i("httpmodel", "response faile " + e.localizedMessage);

            }

            override fun onResponse(call: Call, response: Response) {
                // A failed response is closed, and only a successful one is read.
                if (!response.isSuccessful) {
                    response.close()
                }
                if (response.isSuccessful) {
                    val body = response.body;
                    if (body != null) {
                        val result = body.string();
                        if (result != null) {
                            Log.i("httpmodel", "response done" + result);
                            // Each version is the quoted text after its key; a missing key leaves
                            // the previous value. For example, "fwver":"1.2" sets cameraFWVersion
                            // to 1.2.
                            val patternWIFI = Pattern.compile("\"firmware_ver\":\"([^\"]*)\"");
                            val matcherWIFI = patternWIFI.matcher(result);
                            if (matcherWIFI.find())
                                wifiFWVersion = matcherWIFI.group(1) ?: "";

                            val patternCamera = Pattern.compile("\"fwver\":\"([^\"]*)\"");
                            val matcherCamera = patternCamera.matcher(result);
                            if (matcherCamera.find())
                                cameraFWVersion = matcherCamera.group(1) ?: "";
                            // Runs on OkHttp's callback thread, even when neither version was
                            // found.
                            mCamDelegate?.get()?.getFWVersionDone()
                            Log.i(
                                "httpmodel",
                                "wifiFWVersion:" + wifiFWVersion + " cameraFWVersion:" + cameraFWVersion
                            );
                        }
                    }


                }
            }

        })
    }

    /**
     * Chooses which Rotate value a microscope-type change writes.
     */
    enum class CameraRotateType(private val fwVersion: String) {
        CA800("xw420000"),
        DEFAULTCAMERA("");

        /**
         * CA800 uses Rotate (3) for both rotations. Other cameras use MirrorAndRotate (1) for
         * biology and Original (0) for industrial.
         */
        fun biologyRotate(): Int {
            return when (this) {
                CA800 -> RotateState.Rotate.value
                else -> RotateState.MirrorAndRotate.value
            }
        }

        fun industrialRotate(): Int {
            return when (this) {
                CA800 ->  RotateState.Rotate.value
                else ->   RotateState.Original.value
            }
        }

        companion object {
            /**
             * Four listed serial strings map to CA800; anything else, including null, maps to
             * DEFAULTCAMERA.
             */
            fun valueOfString(fw: String?): CameraRotateType {
                if (fw != null) {
                    when (fw) {
                        "xw420000" -> return CA800
                        "xw420400" -> return CA800
                        "xw421000" -> return CA800
                        "xw421400" -> return CA800
                    }
                }
                return DEFAULTCAMERA
            }
        }
    }

    /**
     * Per-model switches and tables with defaults that subclasses override, read throughout the
     * chain. For example, shouldReadDefaultFromUVC gates the 49409 chain and exposureTimeList
     * sizes the exposure settle wait.
     */
    abstract class BaseCamera{
        open val defaultBiologicalLightSource =2;
        open val defaultOtherLightSource =2;
        open val lightSource1 =-1;
        open val lightSource2 =-1;
        open val topOffset =0;
        open val canShowEnhanceImageQuality=false;
        open val maxResolutionWidth =0;
        open val maxResolutionHeight=0;
        open val shouldReadDefault=true;
        open val shouldShowMicrotype=true;
        open val shouldReadDefaultFromUVC=false;
        open val oneAsMinBrightness=false;
        open val shouldSetRotateWhileSetMicroscopeType=true;
        open val shouldShowSliceMode=false;
        open val menuKeys: List<String> = ArrayList<String>();
        open val exposureTimeList: List<Float> = ArrayList<Float>();




    }

    /**
     * Maps the largest resolution to a model: exactly 4000x3000 gives XW66Camera, exactly
     * 3840x2160 gives MC4KCamera, and any other size, such as 1920x1080, gives G3Camera.
     */
    class BaseCameraFactory{
        companion object{
            fun create(maxWidth:Int, maxHeight:Int):BaseCamera{
                if(maxWidth==4000 && maxHeight==3000){
                    return XW66Camera();
                }
                else if(maxWidth==3840 && maxHeight==2160) {
                    return MC4KCamera();
                }
                else{
                    return G3Camera();

                }

            }

            /**
             * Used before any resolution has been seen.
             */
            fun defaultCamera():BaseCamera{
                return G3Camera()
            }
        }
    }
}
