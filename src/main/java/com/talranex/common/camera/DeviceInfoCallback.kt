/*
 * OkHttp callback for the device info request that reports the firmware version. On a successful,
 * non-empty body it takes the first "ver" string value with a regex and posts it on the default
 * EventBus as an Android Message. Failures, missing matches and parse errors are dropped silently.
 */
package com.talranex.common.camera

import android.os.Message
import java.io.IOException
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class DeviceInfoCallback: Callback {
    override fun onFailure(call: Call, e: IOException) {

    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                val s = response.body!!.string()
                if (s.isEmpty()) {
                    return
                }

                // Pick the "ver" value out of the response and post it as message 150003
                val p = Pattern.compile("\"ver\":\"([^\"]*)\"")
                val m = p.matcher(s)
                if (m.find()) {
                    val deviceInfoVer = m.group(1)
                    val msg = Message()
                    msg.what = MJCamera.MJ_CAMERA_GET_DEVICE_INFO
                    msg.obj = deviceInfoVer
                    EventBus.getDefault().post(msg)
                }
            }
        } catch (e: Exception) {
        } finally {
            // Closing in finally releases the response on every path, including the early return
            // on an empty body.
            response.close()
        }
    }
}
