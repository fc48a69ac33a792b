/*
 * Logs video coding CGI results under TAG_GOP: the message plus stack trace on failure, or the
 * full response body as text on success.
 */
package com.talranex.common.camera

import com.calravex.hplayer.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class VideoCodingCallback : MJCamera.CameraCallback() {
    override fun onFailure(call: Call, e: IOException) {
        Log.i("TAG_GOP","VIDEOCODING_CGI:${e.localizedMessage}")
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        Log.i("TAG_GOP","VIDEOCODING_CGI:${response.body?.string()}")
    }
}
