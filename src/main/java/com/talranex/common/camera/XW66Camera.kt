/*
 * Describes a camera model for the HTTP camera layer through constant getters. It lists eleven
 * menu keys, including UVC gain, hue and gamma, reports a 4000 by 3000 maximum resolution, and
 * sets flags for minimum brightness, default reading, slice mode and microscope type handling. Its
 * exposure times come from the IPC_IMX412_12mp_std camera type rather than being defined here.
 */
package com.talranex.common.camera

import com.talranex.model.HttpProtocol

class XW66Camera : HttpCamera.BaseCamera() {
    override val menuKeys: List<String> get() {
        val keys = ArrayList<String>()
        keys.add(HttpProtocol.Parameter.Gain.getKey())
        keys.add(HttpProtocol.Parameter.AbsoluteExposure.getKey())
        keys.add(HttpProtocol.Parameter.UVCGain.getKey())
        keys.add(HttpProtocol.Parameter.AutoWhiteBalance.getKey())
        keys.add(HttpProtocol.Parameter.WhiteBalanceRed.getKey())
        keys.add(HttpProtocol.Parameter.WhiteBalanceBlue.getKey())
        keys.add(HttpProtocol.Parameter.Contrast.getKey())
        keys.add(HttpProtocol.Parameter.Hue.getKey())
        keys.add(HttpProtocol.Parameter.Saturation.getKey())
        keys.add(HttpProtocol.Parameter.Sharpness.getKey())
        keys.add(HttpProtocol.Parameter.Gamma.getKey())
        return keys
    }

    override val maxResolutionWidth: Int get() {
        return 4000
    }

    override val oneAsMinBrightness: Boolean get() {
        return true
    }

    /**
     * Defaults are read from the UVC source instead of the regular default read, which the next
     * getter turns off for this type.
     */
    override val shouldReadDefaultFromUVC: Boolean get() {
        return true
    }

    override val shouldReadDefault: Boolean get() {
        return false
    }

    override val maxResolutionHeight: Int get() {
        return 3000
    }

    override val shouldShowSliceMode: Boolean get() {
        return true
    }

    override val shouldShowMicrotype: Boolean get() {
        return false
    }

    override val shouldSetRotateWhileSetMicroscopeType: Boolean get() {
        return false
    }


    override val exposureTimeList: List<Float> get() {
        return CameraType.IPC_IMX412_12mp_std.exposureTimeList
    }
}
