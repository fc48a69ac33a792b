/*
 * Only logs the request's failure message or its full response body under the CHCameraParam tag;
 * nothing else acts on the result.
 */
package com.talranex.common.camera

import com.calravex.hplayer.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class SetSaveParamCallback : MJCamera.CameraCallback() {
    override fun onFailure(call: Call, e: IOException) {
        Log.i("CHCameraParam","setExpsureTimeAndGain onFailure ${e.localizedMessage}")
    }

    override fun onResponse(call: Call, response: Response) {
        Log.i("CHCameraParam","setExpsureTimeAndGain response ${response.body?.string()}")
    }
}
