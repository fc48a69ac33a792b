/*
 * Applies a chosen resolution off the caller's thread. It first marks the matching entry in the
 * camera's resolution list, then sends the value to the video coding CGI as a synchronous GET and
 * only logs the reply. Any exception is printed and swallowed.
 */
package com.talranex.common.camera

import com.calravex.hplayer.util.Log

internal class ChangeResolutionRunnable(private val res: String, private val outer: CHCamera) : Runnable {

    override fun run() {
        try {
            val map = LinkedHashMap<String, String>()
            if (outer.cameraType.shouldAddResolutionAndFrameRate) {
                for (dip in outer.dipList) {
                    dip.mIsRadio =
                            res.contentEquals(dip.mName.replace(CHCamera.resolutionFrameRateSplit, CHCamera.resolutionFrameRateShowSplit))
                }
            } else {
                for (dip in outer.dipList) {
                    // Without the combined name format, an entry is selected when both its width
                    // and its height digits appear anywhere in res.
                    dip.mIsRadio = res.contains(dip.w.toString()) && res.contains(dip.h.toString())
                }
            }
            map["Resolution1"] = res
            map["action"] = "set"
            val s = MJCamera.attachHttpGetParams(outer.cgiFullUrl("videocoding_cgi"), outer.addUserAndPwd(map))
            Log.i(outer.TAG, "request: $s")
            val result = outer.syncRequest(s)
            Log.i(outer.TAG,"request: $s result: $result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
