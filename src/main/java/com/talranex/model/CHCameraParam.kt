/*
 * Holds one camera's image settings, each nullable, and stores them as Gson JSON in the app's
 * shared preferences under a key built from the camera type. readFromSharePreference returns the
 * stored settings, or a blank instance if none exist, and sets cameraType on it.
 * saveToSharePreference and clear then write and remove under that same key, so cameraType must be
 * set before either is called.
 */
package com.talranex.model

import com.google.gson.Gson
import com.calravex.hplayer.util.Log
import com.talranex.app.KoPaApplication

data class CHCameraParam(
        var brightness: Int? = null,
        var autoExposure: Boolean? = null,
        var exposureTime: Int? = null,
        var gain: Int? = null,

        var autoWhiteBalance: Boolean? = null,
        var whiteBalanceRed: Int? = null,
        var whiteBalanceBlue: Int? = null,

        var contrast: Int? = null,
        var saturation: Int? = null,
        var sharpness: Int? = null,
        var chroma: Int? = null,
        var gamma: Int? = null
) {
    /**
     * Declared outside the constructor, so it takes no part in equals, hashCode, copy or toString,
     * though Gson still writes it to the JSON.
     */
    var cameraType: Int? = null

    fun saveToSharePreference() {
        val sp = KoPaApplication.getAppContext().getSharePreference()
        val editor = sp.edit()
        // With Gson's default settings, null fields are left out, so unset settings are absent
        // from the stored JSON.
        val jsonNames = Gson().toJson(this)
        Log.i("CHCameraParam", "saveToSharePreference: ${jsonNames}")
        editor.putString(key(cameraType), jsonNames)
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure.
        editor.apply()
    }

    /**
     * 清空所有值
     * 恢复默认值
     */
    fun clear() {
        brightness = null
        autoExposure = null
        exposureTime = null
        gain = null
        autoWhiteBalance = null
        whiteBalanceRed = null
        whiteBalanceBlue = null
        contrast = null
        saturation = null
        sharpness = null
        chroma = null
        gamma = null
        // Fields are nulled in memory as well as removed from storage, so a later read of this
        // type gives a blank instance.
        val sp = KoPaApplication.getAppContext().getSharePreference()
        val editor = sp.edit()
        editor.remove(key(cameraType))
        editor.apply()
    }

    companion object {
        fun key(type: Int?): String {
            // Type 3 gives "com.talranex.chcamera.params.save.key.3"; a null type gives the suffix
            // "null".
            return "com.talranex.chcamera.params.save.key.${type}"
        }
        fun readFromSharePreference(cameraType: Int?) : CHCameraParam {
            val sp = KoPaApplication.getAppContext().getSharePreference()
            val jsonNames = sp.getString(key(cameraType), null)
            val response = if (jsonNames != null) {
                // Fields missing from the JSON keep their default of null; a malformed string
                // makes fromJson throw, and nothing here catches it.
                Gson().fromJson(jsonNames, CHCameraParam::class.java)
            } else {
                CHCameraParam()
            }
            // Overwrites any type stored in the JSON, so the instance always matches the key it
            // was read from.
            response.cameraType = cameraType
            return response
        }
    }
}
