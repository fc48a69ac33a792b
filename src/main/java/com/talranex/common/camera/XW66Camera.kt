package com.talranex.common.camera

import com.talranex.model.HttpProtocol

/**
 * Both Gain and UVCGain appear in the menu.
 */
class XW66Camera : HttpCamera.BaseCamera() {
    override fun getMenuKeys(): List<String> {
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

    /**
     * 4000 x 3000 is 12 MP at 4:3.
     */
    override fun getMaxResolutionWidth(): Int {
        return 4000
    }

    override fun getOneAsMinBrightness(): Boolean {
        return true
    }

    /**
     * Defaults are read from UVC, and the regular default read is turned off.
     */
    override fun getShouldReadDefaultFromUVC(): Boolean {
        return true
    }

    override fun getShouldReadDefault(): Boolean {
        return false
    }

    override fun getMaxResolutionHeight(): Int {
        return 3000
    }

    override fun getShouldShowSliceMode(): Boolean {
        return true
    }

    override fun getShouldShowMicrotype(): Boolean {
        return false
    }

    override fun getShouldSetRotateWhileSetMicroscopeType(): Boolean {
        return false
    }


    /**
     * Shares its exposure table with CameraType.IPC_IMX412_12mp_std, so changing that list changes
     * this camera too.
     */
    override fun getExposureTimeList(): List<Float> {
        return CameraType.IPC_IMX412_12mp_std.getExposureTimeList()
    }
}
