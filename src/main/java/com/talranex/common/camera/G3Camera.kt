/*
 * Describes a camera model for the HTTP camera layer through constant getters: the settings menu
 * keys in display order, a 2592 by 1944 maximum resolution, a top offset and two light source
 * numbers. The class is open, so MC4KCamera reuses the menu and overrides the rest.
 */
package com.talranex.common.camera

import com.talranex.model.HttpProtocol

open class G3Camera : HttpCamera.BaseCamera() {
    override val menuKeys: List<String> get() {
        val keys = ArrayList<String>()
        keys.add(HttpProtocol.Parameter.Gain.getKey())
        keys.add(HttpProtocol.Parameter.AbsoluteExposure.getKey())
        keys.add(HttpProtocol.Parameter.AutoWhiteBalance.getKey())
        keys.add(HttpProtocol.Parameter.WhiteBalanceRed.getKey())
        keys.add(HttpProtocol.Parameter.WhiteBalanceBlue.getKey())
        keys.add(HttpProtocol.Parameter.Contrast.getKey())
        keys.add(HttpProtocol.Parameter.Saturation.getKey())
        keys.add(HttpProtocol.Parameter.Sharpness.getKey())
        // Raw key string rather than one taken from HttpProtocol.Parameter.
        keys.add("Power Line Frequency=")
        return keys
    }

    override val maxResolutionWidth: Int get() {
        return 2592
    }

    override val maxResolutionHeight: Int get() {
        return 1944
    }

    override val topOffset: Int get() {
        return 8
    }

    override val lightSource1: Int get() {
        return 2
    }
    override val lightSource2: Int get() {
        return 3
    }
}
