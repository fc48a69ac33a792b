/*
 * Finds cameras on the local network by broadcasting two UDP probes and turning the replies into
 * Camera entries held in a LiveData list. search() opens the shared socket through initSocket(),
 * which starts the receive thread, and then broadcasts both probes once a second until its timeout
 * runs out. receiving() builds a Camera from each reply, sometimes after HTTP queries
 * (checkHttpCameraIsValid, getCameraName) that fill in its name, and passes it to
 * addNewCameraIfNeeded. The receive thread, the HTTP callbacks and the main thread share the list,
 * the in-flight IP lists and the alternateUsbCamera/alternateHttpCamera pair. The chosen camera is
 * saved to shared preferences on each assignment and restored in init.
 */
package com.talranex.common.camera

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Message
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.network.wifi.WifiUtils
import com.talranex.common.service.Udpserver
import com.talranex.common.tools.ETVersion
import com.talranex.common.tools.GpsUtil
import com.talranex.common.tools.ThreadManager
import com.talranex.kopawifieduforao.command.NetWorkStateReceiver
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

object CameraSearcher : NetWorkStateReceiver.NetWorkStateListener {
    private const val TAG = "CameraSearcher"

    /**
     * The binary probe goes to IPC_PORT and the text probe to HTTP_PORT; the HTTP queries below
     * use the same number as HTTP_PORT, written into their URLs.
     */
    val IPC_PORT = 59123
    val HTTP_PORT = 8196

    /**
     * Byte offsets into the fixed-length binary reply parsed in receiving(). The name is read as 4
     * or 32 bytes, and only 3 bytes are read at the SSID and MAC offsets.
     */
    val INDEX_CAMERA_TYPE = 64 // 1 byte
    val INDEX_CAMERA_NAME = 68
    val INDEX_SSID = 584
    val INDEX_MAC = 139
    val INDEX_SN = 600 // 32 byte
    val INDEX_VERSION = 676 // 24 byte
    val INDEX_FW_VERSION = 700 // 24 byte

    /**
     * IPs with a name query in flight. Each access is synchronized on the list itself, so a camera
     * that keeps replying gets at most one query at a time.
     */
    private val cameraListGettingList = arrayListOf<String>()
    /**
     * IPs with a validity check in flight, guarded the same way as cameraListGettingList and
     * cleared in the HTTP callback.
     */
    private val checkingNameList = arrayListOf<String>()
    val netWorkStateReceiver = NetWorkStateReceiver()

    /**
     * The broadcast socket shared by the search and receive threads; initSocket() replaces it once
     * it is closed.
     */
    var socket: DatagramSocket? = null

    private val indivudal1200W = CameraType.IPC_IMX412_12mp_std.searchCode
    private val embed1200W = CameraType.EBD_Android_uvc_12mp_std.searchCode

    class Camera {
        var cameraName: String = ""
        var cameraType: CameraType = CameraType.IPC_JULONG_ipc_std
        var cameraIP = ""
        var ssid = ""
        var cameraSN = ""
        var mac = ""
        var cameraFWVersion = ""
        /**
         * addNewCameraIfNeeded selects a camera with this flag when nothing is selected yet.
         */
        val shouldAutoSelect:Boolean get(){
            return cameraType == CameraType.HTTP_5mp_8mp_12mp_std
        }
        /**
         * Two entries are equal only when both IP and type match, so contains() treats the same IP
         * with another type as a new camera, while containsIP() ignores type.
         */
        override fun equals(other: Any?): Boolean {
            return other is Camera && other.cameraIP.contentEquals(cameraIP) && other.cameraType == cameraType
        }
    }

    /**
     * Only ipIsChange() takes this lock, and it uses tryLock, so a restart requested while another
     * is running is dropped, not queued.
     */
    val lock = ReentrantLock()
    // broadcast payload sent to the IPC port to discover cameras
    private var mStartUpData = byteArrayOf(0x67,0x45,0,0,0x05,0,0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0, 0x14,0,0,0,0x67,0x45,0,0,0x14,0,0,0,0x0a,0,0,0,0xea.toByte(),0xc8.toByte(),0xc8.toByte(),0xc8.toByte(),0xf4.toByte(),0xe6.toByte(),0,0)
    var shouldReceive = true
    /**
     * On the main thread, copies the current list, adds to the copy and assigns it, so a list being
     * iterated elsewhere is never changed.
     */
    operator fun <T> MutableLiveData<ArrayList<T>>.plusAssign(values: T) {
        ETGlobal.runOnMainThreadSure {
            val value = ArrayList(this.value ?: arrayListOf<T>())
            value.add(values)
            this.value = value
        }

    }

    /**
     * Unlike the single-item version, this appends to the list instance already held and only the
     * assignment runs on the main thread.
     */
    operator fun <T> MutableLiveData<ArrayList<T>>.plusAssign(values: List<T>) {
        val value = this.value ?: arrayListOf()
        value.addAll(values)
        ETGlobal.runOnMainThreadSure {
            this.value = value
        }
    }

    /**
     * Shape of the first JSON object in the old-API status reply; only ssid is read.
     */
    data class ApState(var ap:String? = null,var ssid:String? = null,var channel:String? = null)
    /**
     * Every write in this file assigns a new list, so observers see each change as a new value.
     */
    val cameraListLiveData  = MutableLiveData<ArrayList<Camera>>()

    /**
     * A USB camera found without DHCP and the HTTP name query to the fixed host can finish in
     * either order. Whichever comes second merges the HTTP name with the USB camera's IP and type,
     * then clears both fields.
     */
    var alternateHttpCamera:Camera? = null

    var alternateUsbCamera:Camera? = null

    /**
     * A list that was never set counts as empty.
     */
    fun isEmpty():Boolean {
        return cameraListLiveData.value?.isEmpty() ?: true
    }

    var selectedCamera:Camera? = null
        set(value) {
            // Every assignment, including null, is written as Gson JSON and announced by an
            // EventBus Message. A null value is stored as the text "null", which init skips.
            field = value
            val prefs = KoPaApplication.getAppContext().getSharePreference()
            val editor = prefs.edit()
            val gson = Gson().toJson(value)
            Log.i(TAG, "save camera: $gson")
            val msg: Message = Message()
            msg.what = 9051
            EventBus.getDefault().post(msg)
            Log.i(TAG, "post msg")

            editor.putString("selected.camera", gson)
            editor.apply()
            if(ETVersion.isLab() && value != null) {
                Log.i(TAG, "DeviceSearchResponder.cameraIP ${value.cameraIP}")
            }
        }



    /**
     * Listens for Wi-Fi state changes; init sets this object as the receiver's listener. From
     * Android 13 a context-registered receiver must be given an export flag, so the newer overload
     * is used there.
     */
    fun registerReceiver(context: Context) {
        val filter = IntentFilter().apply {
            addAction("android.net.wifi.STATE_CHANGE")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(netWorkStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)

        } else {
            context.registerReceiver(netWorkStateReceiver, filter)
        }
    }

    /**
     * Must follow registerReceiver; Android throws IllegalArgumentException for a receiver that is
     * not registered.
     */
    fun unregisterReceiver(context: Context) {
        context.unregisterReceiver(netWorkStateReceiver)
    }


    /**
     * A new search thread replaces the old one on each search(), and a new receive thread is
     * started for each new socket.
     */
    var searchThread: Thread? = null
    var receiveThread: Thread? = null

    // Synchronized, and nothing to do while the socket is open: the first use and a search may both
    // call it.
    @Synchronized
    private fun initSocket() {
        // A null socket gives null here, not false, so it is created.
        if (socket?.isClosed == false) return
        Log.i(TAG, "initSocket")

        shouldReceive = true
        // Up to 100 attempts 600 ms apart, about a minute at most. If all fail, the socket stays
        // as it was, and the new receive thread exits at once because its loop needs an open
        // socket.
        var i = 0
        while (i < 100) {
            try {
                // Broadcast must be enabled for sends to the broadcast address to work.
                socket = DatagramSocket(null).apply {
                    this.broadcast = true
                }
                Log.i(TAG, "initSocket socket done")
                break

            } catch (e: Exception) {
                TimeUnit.MILLISECONDS.sleep(600)
            }
            ++i
        }
        if (i >= 100) {
            Log.i(TAG, "init socket failed?")
        }
        // The previous receive thread ends on its own once its socket is closed.
        receiveThread = Thread({ receiving() }, "receiveThread").apply {
            start()
        }
        Log.i(TAG, "initSocket done")
    }

    private fun receiving() {
        // Datagrams longer than 1000 bytes are cut off; the 844-byte binary reply fits. The packet
        // is reused for every receive.
        val dataIn = ByteArray(1000)
        val packet = DatagramPacket(dataIn, dataIn.size)
        // close() makes a blocked receive throw; the catch below swallows it and this check then
        // ends the loop.
        while (!Thread.interrupted() && socket?.isClosed == false) {
            try {
                Log.i(TAG, "receiving")
                socket?.receive(packet)
                Log.i(TAG, "received length ${packet.length}")
                // Each camera records the phone's current Wi-Fi SSID at the time of its reply.
                val ssid = WifiUtils.getCurrentWiFiSSIDFromAppContext(KoPaApplication.getAppContext())
                val data = packet.data.copyOfRange(0, packet.length)

                val dataStr = String(data, Charsets.UTF_8)
                val ip = packet.address.hostAddress
                // An exact text match marks an HTTP camera, which is added only after
                // checkHttpCameraIsValid and getCameraName succeed.
                if (dataStr.contentEquals("ostec")) {
                    // reply from an HTTP camera
                    val newCamera = Camera()
                    newCamera.cameraIP = ip
                    newCamera.cameraType = CameraType.HTTP_5mp_8mp_12mp_std
                    newCamera.ssid = ssid
                    if(!containsIP(newCamera))
                    {
                        // The check and the add run as one step under the lock, so two replies
                        // from one IP start one check; the callback removes the IP again.
                        val isNewProbe = synchronized(checkingNameList) { !checkingNameList.contains(ip!!) && checkingNameList.add(ip) }
                        if(isNewProbe) {
                            checkHttpCameraIsValid(newCamera)
                        }
                    }

                    // A reply from this fixed host switches the app into HTTP mode, whether or not
                    // the camera was already listed.
                    if(ip.contentEquals(ETGlobal.fixedHost("10.10.1.1"))) {
                        ETGlobal.setIsHttp(true)
                    }

                } else if(packet.length == 844) {
                    val cameraType = data[INDEX_CAMERA_TYPE]
                    // Ignorable characters such as NUL padding are stripped first. A reply whose
                    // version starts with this prefix is skipped entirely.
                    val version = String(data, INDEX_VERSION, 24, Charsets.UTF_8).filterTo(StringBuilder()) { !Character.isIdentifierIgnorable(it) }.toString()
                    if(version.startsWith("6.1.147.200_ASC_3.9")) {
                        continue
                    }

                    val newCamera = Camera()
                    // Provisional name from 4 bytes; most branches below overwrite it.
                    newCamera.cameraName = String(data, INDEX_CAMERA_NAME, 4, Charsets.UTF_8)
                    newCamera.cameraIP = ip
                    newCamera.cameraType = CameraType.valueOfSearchCode(cameraType)
                    Log.i(TAG, "found camera type: ${data[INDEX_CAMERA_TYPE]} $cameraType")
                    newCamera.ssid = ssid
                    val s0 = data[INDEX_SSID]
                    val s1 = data[INDEX_SSID + 1]
                    val s2 = data[INDEX_SSID + 2]
                    val ms0 = data[INDEX_MAC]
                    val ms1 = data[INDEX_MAC + 1]
                    val ms2 = data[INDEX_MAC + 2]
                    // DHCP mode means at least one of the three SSID bytes is non-zero.
                    val dhcpMode = !((s0 == 0.toByte()) && (s1 == 0.toByte()) && (s2 == 0.toByte()))
                    var ssidHex = byteToHexString(s0) + byteToHexString(s1) + byteToHexString(s2)
                    val macHex = byteToHexString(ms0) + byteToHexString(ms1) + byteToHexString(ms2)
                    if (newCamera.cameraType.isUSBCameraOriginal) {
                        if(dhcpMode) {

                            val ssidDiffersFromMac = !ssidHex.contentEquals(macHex)
                            // Name is the prefix plus six hex digits, upper-case only when the
                            // SSID bytes differ from the MAC bytes. SSID 0a1b2c with MAC 0a1b2d
                            // gives prefix+0A1B2C; equal bytes keep lower case.
                            newCamera.cameraName = ETVersion.cameraNamePrefix() + (if (ssidDiffersFromMac) ssidHex.uppercase() else ssidHex)
                            Log.i(TAG, "newCamera.cameraName: ${ssidHex} ${macHex} ${newCamera.cameraName} ${newCamera.cameraType}")
                            addNewCameraIfNeeded(newCamera)
                        } else {
                            // Without DHCP the camera waits as alternateUsbCamera. If an HTTP name
                            // already arrived, a merged camera is added; otherwise it is added
                            // under its MAC name unless all three MAC bytes are zero.
                            newCamera.cameraName = ETVersion.cameraNamePrefix() + macHex
                            alternateUsbCamera = newCamera
                            alternateHttpCamera?.let {
                                val cam = Camera()
                                cam.cameraIP = newCamera.cameraIP
                                cam.cameraName = it.cameraName
                                cam.cameraType = newCamera.cameraType
                                addNewCameraIfNeeded(cam)
                                alternateHttpCamera = null
                                alternateUsbCamera = null
                            } ?: run {
                                if (!((ms0 == 0.toByte()) && (ms1 == 0.toByte()) && (ms2 == 0.toByte()))) {
                                    addNewCameraIfNeeded(newCamera)
                                }
                            }
                        }

                    } else if (newCamera.cameraType.needGetCameraName) {
                        // MAC-derived hex name, used as the fallback name for embedded Android
                        // cameras outside DHCP mode.
                        val s0 = data[INDEX_MAC]
                        val s1 = data[INDEX_MAC + 1]
                        val s2 = data[INDEX_MAC + 2]
                        val byte2StringS0 = byteToHexString(s0)
                        val byte2StringS1 = byteToHexString(s1)
                        val byte2StringS2 = byteToHexString(s2)
                        val macName = "${byte2StringS0}${byte2StringS1}${byte2StringS2}"
                        newCamera.mac = macName
                        newCamera.cameraSN = String(data, INDEX_SN, 32, Charsets.UTF_8)
                        // A serial starting with "android-" reclassifies the camera as the
                        // embedded Android type, which changes the branch chosen below.
                        if(newCamera.cameraSN.startsWith("android-")) {
                            newCamera.cameraType = CameraType.EBD_Android_ipc_12mp_std
                        }
                        newCamera.cameraFWVersion = String(data, INDEX_FW_VERSION, 24, Charsets.UTF_8).filterTo(StringBuilder()) { !Character.isIdentifierIgnorable(it) }.toString()
                        newCamera.cameraName = ETGlobal.filterCode(String(data, INDEX_CAMERA_NAME, 32, Charsets.UTF_8))
                        Log.i(TAG, "newCamera.cameraName:${newCamera.cameraName} cameraFWVersion:${newCamera.cameraFWVersion} ${newCamera.cameraType}")
                        Log.i(TAG, "newCamera.cameraType.isIndividualCHIPCCamera ${newCamera.cameraType.isIndividualCHIPCCamera()} isValidCameraName(newCamera.cameraName) ${isValidCameraName(newCamera.cameraName)}")
                        // Three cases. An individual-CH camera with an invalid name gets an HTTP
                        // query to a fixed host that adds it even on failure. An embedded Android
                        // camera with an invalid name takes the phone's SSID if allowed, else
                        // prefix plus hex. Any other camera is added directly.
                        if (newCamera.cameraType.isIndividualCHIPCCamera() && !isValidCameraName(newCamera.cameraName)) {
                            getCameraName(ETGlobal.fixedHost("192.168.30.254"), newCamera,false, true)
                        } else if(newCamera.cameraType == CameraType.EBD_Android_ipc_12mp_std && !isValidCameraName(newCamera.cameraName)) {
                            getCameraNameIfGPSOpen()?.let {
                                newCamera.cameraName = it
                            }
                            if (!isValidCameraName(newCamera.cameraName)) {
                                newCamera.cameraName = ETVersion.cameraNamePrefix() +  (if (dhcpMode) ssidHex else macName)
                            }
                            addNewCameraIfNeeded(newCamera)
                        } else {
                            if(newCamera.cameraName.startsWith("BF_") || newCamera.cameraName.startsWith("FL_")) {
                                // Keeps the first segment and appends the type's suffix:
                                // "BF_abc_x" becomes "BF_" followed by cameraNameSuffix.
                                newCamera.cameraName = "${newCamera.cameraName.split("_").first()}_${newCamera.cameraType.cameraNameSuffix}"
                            }
                            addNewCameraIfNeeded(newCamera)
                        }
                    } else {
                        addNewCameraIfNeeded(newCamera)

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
        Log.i(TAG, "receiving done $shouldReceive ${socket?.isClosed}")

    }

    /**
     * Returns the phone's current SSID only when location is on, both location permissions are
     * held and the SSID passes isValidCameraName; otherwise null. The permission state is logged
     * on the null path.
     */
    private fun getCameraNameIfGPSOpen() : String? {
        if(GpsUtil.isOPen(KoPaApplication.getAppContext()) && !ETGlobal.lacksPermissions(KoPaApplication.getAppContext(), arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).toTypedArray())) {
            val name = WifiUtils.getCurrentWiFiSSIDFromAppContext(KoPaApplication.getAppContext())
            Log.i(TAG, "getCameraNameIfGPSOpen $name")
            if(name != null && isValidCameraName(name))
                return name
        }
        Log.i(TAG, "getCameraNameIfGPSOpen ${GpsUtil.isOPen(KoPaApplication.getAppContext())} ${ETGlobal.lacksPermissions(KoPaApplication.getAppContext(), arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).toTypedArray())}")
        return null
    }

    private fun isValidCameraName(name:String):Boolean {
        // Accepts a fixed set of prefixes, or "C" followed by one to three digits: "C7" and "C123"
        // match, "C1234" does not.
        val p: Pattern = Pattern.compile("^C[0-9]{1,3}\$")
        val m: Matcher = p.matcher(name)
        return name.startsWith("KoPa5_") || name.startsWith("KoPa6_") || name.startsWith("KoPaM") || name.startsWith("BF_") || name.startsWith("FL_") || name.startsWith("WiFi5Camera_") || name.startsWith("WiFi6Camera_") || name.startsWith("WiFiCamera_5G_") || name.startsWith("WiFi5") || m.matches()
    }
    private fun byteToHexString(byte: Byte): String {
        // For a Byte, %x prints the unsigned value, so -1 gives "ff" and 10 gives "a", which is
        // padded to "0a"; the result is always two digits.
        val hexString = String.format("%x", byte)
        return if(hexString.length <= 1) "0$hexString" else hexString
    }

    /**
     * Duplicates are rejected by contains(), which compares IP and type.
     */
    private fun addNewCameraIfNeeded(newCamera: Camera) {
        if (!contains(newCamera)) {
            cameraListLiveData += newCamera
            if(newCamera.cameraType == CameraType.IPC_IMX412_12mp_std) {
                MJCamera.getAllStreamResolution(newCamera.cameraIP, object: MJCamera.AllStreamResolutionHandler {
                    override fun getCurRes(res_w: Int, res_h: Int, w: Int, h: Int) {
                        // mustUseMain is set on the CameraType value itself, so every camera
                        // holding that value shares it.
                        newCamera.cameraType.mustUseMain = res_w == 1920 && res_h == 1080
                    }
                })
            }
            Log.i(TAG, "found new ipc camera ${newCamera.cameraIP} ${newCamera.cameraType} newCamera.shouldAutoSelect:${newCamera.shouldAutoSelect}")
            ETGlobal.runOnMainThreadSure {
                Log.i(TAG, "found new ipc camera ${ETVersion.preferHttpOEM()} ${cameraListLiveData.value?.size} $selectedCamera")
                // Auto-selects an HTTP camera, or the camera at a fixed host when it is the only
                // one listed. An existing selection is never replaced.
                if(newCamera.shouldAutoSelect || (newCamera.cameraIP.contentEquals(ETGlobal.fixedHost("192.168.30.10")) && cameraListLiveData.value?.size == 1)) {
                    selectedCamera?.apply {

                    } ?: run {
                        selectedCamera = newCamera
                        Log.i(TAG, "auto select http camera")

                    }
                }
            }
        }
    }

    /**
     * useOldApi picks the status path. A failure retries up to three more times, four attempts in
     * all. After the last failure the camera gets the phone's SSID or a "_camera" fallback name,
     * and is added only when addNewCamIfFail is set.
     */
    private fun getCameraName(ip: String, newCamera: Camera, useOldApi:Boolean, addNewCamIfFail:Boolean, tryCount:Int = 0) {
        // Keyed by the camera's IP, not by the queried host, so checking and adding happen as one
        // step.
        val isNewQuery = synchronized(cameraListGettingList) { !cameraListGettingList.contains(newCamera.cameraIP) && cameraListGettingList.add(newCamera.cameraIP) }
        if (!isNewQuery) {
            Log.i(TAG, "will not getCameraName")
            return
        }
        Log.i(TAG, "getCameraName ${newCamera.cameraIP} ${newCamera.cameraType} ${newCamera.cameraName}")
        "http://$ip:8196/${if(useOldApi) "getstatus.cgi" else "vmwificfg.cgi?action=get"}".httpGet()
            .timeout(3000).responseString { request, response, result ->
                synchronized(cameraListGettingList) { cameraListGettingList.remove(newCamera.cameraIP) }
                // The IP was removed just before, so a retry passes the duplicate check again.
                when (result) {
                    is Result.Failure -> {
                        if(tryCount < 3) {
                            getCameraName(ip, newCamera,useOldApi,addNewCamIfFail,tryCount + 1)
                        }
                        else {
                            val ex = result.getException()
                            newCamera.cameraName = getCameraNameIfGPSOpen() ?: newCamera.cameraName
                            Log.i(TAG, "http fail ${request.url} ${ex.localizedMessage} ${getCameraNameIfGPSOpen()}")
                            if (!isValidCameraName(newCamera.cameraName)) {
                                newCamera.cameraName = "${ETVersion.cameraNamePrefix()}_camera"
                            }
                            if(addNewCamIfFail) {
                                addNewCameraIfNeeded(newCamera)
                            }
                        }
                    }
                    is Result.Success -> {
                        val data = result.get()
                        Log.i(TAG, "http success ${request.url} $data from ${newCamera.cameraIP}")
                        var needTryNewMethod = true
                        // Old format: the text is split on "}," and the first piece plus "}" is
                        // parsed, so {"ssid":"X"},{...} yields ssid X. A reply with one piece goes
                        // straight to the new format.
                        val strings = data.split("},")
                        if(strings.size > 1) {
                            try {
                                val serverResponse = Gson().fromJson(strings[0] + "}", ApState::class.java)
                                newCamera.cameraName = serverResponse.ssid ?: ""

                                // A reply from the fixed host only pairs with alternateUsbCamera:
                                // it renames the single listed camera, or adds a merged camera
                                // when the list is empty. newCamera itself is never added, and
                                // alternateHttpCamera stays set unless the merge ran.
                                if (newCamera.cameraIP == ETGlobal.fixedHost("192.168.30.254")) {
                                    alternateHttpCamera = newCamera
                                    alternateUsbCamera?.apply {
                                        if (cameraListLiveData.value?.isNotEmpty() == true) {
                                            if (cameraListLiveData.value?.size == 1) {
                                                cameraListLiveData.value?.get(0)?.cameraName = newCamera.cameraName
                                            }
                                        } else {
                                            val cam = Camera()
                                            cam.cameraIP = this.cameraIP
                                            cam.cameraName = newCamera.cameraName
                                            cam.cameraType = this.cameraType
                                            addNewCameraIfNeeded(cam)
                                            alternateHttpCamera = null
                                            alternateUsbCamera = null
                                        }
                                    }
                                    return@responseString
                                }

                                if (!isValidCameraName(newCamera.cameraName)) {
                                    getCameraNameIfGPSOpen()?. let {
                                        newCamera.cameraName = it
                                    }
                                }

                                addNewCameraIfNeeded(newCamera)
                                // Set to false only after the old-format path added the camera;
                                // any parse error falls through to the new format.
                                needTryNewMethod = false

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        if (needTryNewMethod) {
                            try {
                                // New format: the ssid of the first entry in the "ap1" array. On a
                                // parse error the name stays as it was.
                                val cameraName =
                                    JSONObject(data).getJSONArray("ap1").getJSONObject(0)
                                        .getString("ssid")
                                newCamera.cameraName = cameraName
                            } catch (e: Exception) {
                                e.printStackTrace()

                            }

                            if (!isValidCameraName(newCamera.cameraName)) {
                                getCameraNameIfGPSOpen()?. let {
                                    newCamera.cameraName = it
                                }
                            }

                            // The camera is added even when its name is still invalid.
                            addNewCameraIfNeeded(newCamera)
                        }
                    }
                }
            }
    }

    /**
     * True for any syntactically valid JSON, whatever its shape.
     */
    fun isJSONValid(jsonInString: String?): Boolean {
        return try {
            Gson().fromJson(jsonInString, Any::class.java)
            true
        } catch (ex: JsonSyntaxException) {
            false
        }
    }

    /**
     * A reply of valid JSON leads to an old-API name query at the camera's own IP, which does not
     * add the camera on failure. A failed or non-JSON reply is only logged.
     */
    private fun checkHttpCameraIsValid(newCamera:Camera) {
        "http://${newCamera.cameraIP}:8196/input_0.json".
            httpGet().timeout(15000).responseString { request, response, result ->
                synchronized(checkingNameList) { checkingNameList.remove(newCamera.cameraIP) }
                when (result) {
                    is Result.Failure -> {
                        val ex = result.getException()
                        println(ex)
                        Log.i(TAG, "checkHttpCameraIsValid fail ${ex.localizedMessage}")
                    }
                    is Result.Success -> {
                        val data = result.get()
                        if(isJSONValid(data)) {
                            getCameraName(newCamera.cameraIP, newCamera,true, false)

                            Log.i(TAG, "is valid camera $data")
                        } else {
                            Log.i(TAG, "is not valid camera")
                        }
                    }
                }
            }
    }

    /**
     * Linear scan using Camera.equals.
     */
    fun contains(camera: Camera):Boolean {
        cameraListLiveData.value?.forEach {
            if (it == camera) {
                return true
            }
        }
        return false
    }

    fun containsIP(camera: Camera):Boolean {
        cameraListLiveData.value?.forEach {
            if (it.cameraIP == camera.cameraIP) {
                return true
            }
        }
        return false
    }

    /**
     * False when nothing is selected or the selected camera is not in the current list.
     */
    fun isFoundSelectedCamera():Boolean {
        return selectedCamera?.let {
            contains(it)
        } ?: return false
    }

    /**
     * Same result as the list size, with 0 for an empty or unset list.
     */
    fun getCameraCount(): Int {
        return if (isEmpty()) {
            0
        } else {
            cameraListLiveData.value?.size ?: 0
        }
    }

    /**
     * Interrupts any running search and starts a thread that sends both probes every second. The
     * default 10000 ms gives 10 rounds; a timeout of zero or less opens the socket but sends
     * nothing.
     */
    fun search(timeout:Long = 10000) {
        searchThread?.interrupt()
        searchThread = null
        searchThread = Thread {
            // A socket closed by stop() (the main menu's onDestroy, a lost Wi-Fi) or never made is
            // made again, with its receiving.
            initSocket()
            var time = timeout

            val ipAdd = InetAddress.getByName(ETGlobal.fixedHost("255.255.255.255"))

            val packet = DatagramPacket(mStartUpData, mStartUpData.size, ipAdd, IPC_PORT)
            val testData = "echo"
            val packet1 = DatagramPacket(testData.toByteArray(), testData.toByteArray().size, ipAdd, HTTP_PORT)
            try {
                while (time > 0 && !Thread.interrupted()) {
                    try {
                        Log.i(TAG, "search")

                        socket?.send(packet)
                        socket?.send(packet1)
                    } catch (e: Exception) {
                    }
                    // An interrupt during this sleep throws, and the outer catch ends the thread.
                    Thread.sleep(1000)
                    time -= 1000
                }
            } catch (e: Exception) {
            }
        }
        searchThread?.start()

    }

    /**
     * Resets the list and the pairing fields on the main thread, then starts a new search from
     * there.
     */
    fun refresh() {
        ETGlobal.runOnMainThreadSure {
            alternateUsbCamera = null
            alternateHttpCamera = null
            cameraListLiveData.value = ArrayList()
            Log.i(TAG, "refresh ${cameraListLiveData.value}")
            search()

        }
    }

    /**
     * Same reset as refresh(), without a new search.
     */
    fun clear() {
        ETGlobal.runOnMainThreadSure {
            alternateUsbCamera = null
            alternateHttpCamera = null

            cameraListLiveData.value = ArrayList()
            Log.i(TAG, "refresh ${cameraListLiveData.value}")
        }
    }

    /**
     * The flag is cleared before the socket is closed. The next search() opens it again.
     */
    fun stop() {
        // Both threads are interrupted before the socket closes; closing is what unblocks a
        // receive already waiting.
        try {
            shouldReceive = false
            Log.i(TAG, "stop $shouldReceive")
            receiveThread?.interrupt()
            searchThread?.interrupt()
            socket?.close()



        } catch (e: Exception) {
            e.printStackTrace()
        }
    }






    /**
     * Called by the network receiver: stops the search and empties the list, but keeps the
     * selected camera.
     */
    override fun wifiIsLose() {
        Log.i(TAG, "wifiIsLose")
        stop()
        clear()
    }

    /**
     * Runs on first access to this object. It posts an empty list, opens the socket in the
     * background, attaches the listener, restores the saved selection and then calls
     * Udpserver.init().
     */
    init {
        cameraListLiveData.postValue(arrayListOf())
        ThreadManager.getCache().execute {
            initSocket()

        }
        netWorkStateReceiver.listener = this
        val prefs = KoPaApplication.getAppContext().getSharePreference()
        prefs.getString("selected.camera",null)?.let { gson ->
            if(!TextUtils.isEmpty(gson) && !gson.contentEquals("null")){
                Log.i("KopaKopa", "gson:"+gson)
                try {
                    // Assigning through the setter saves the same JSON again and posts the
                    // EventBus message.
                    selectedCamera = Gson().fromJson(gson, Camera::class.java)
                } catch (ex: Exception) {

                }
            }

        }

        Udpserver.init()
    }

    /**
     * Lab builds only. The sequence is stop, a 500 ms wait, a new socket, a new search, then a
     * cleared selection, which also saves null.
     */
    override fun ipIsChange() {
        if (ETVersion.isLab()) {
            ThreadManager.getCache().execute {
                Log.i("TAG_COLOROS11", "ipIsChange")
                if (lock.tryLock()) {
                    stop()
                    Thread.sleep(500)
                    initSocket()
                    refresh()
                    selectedCamera = null
                    lock.unlock()
                }
            }
        }
    }
}
