/*
 * MJCamera variant that appends eleven LeftSetting sliders to the shared ETGlobal.items list,
 * resets through resetAllParamDefault, and uses 0 as the lowest parameter value. addVideoParams
 * needs a non-null context, or the first !! throws. It only appends and never clears, so each call
 * adds another full set.
 */
package com.talranex.common.camera

import android.content.Context
import android.os.Handler
import com.talranex.app.ETGlobal
import com.talranex.model.data.LeftSetting
import com.rendaren.ipc.R

class PCCamera(ip: String?, handler: Handler?) : MJCamera(ip, handler) {
    override fun addVideoParams(context: Context?) {
        ETGlobal.items.add(newBrightness(context!!))
        ETGlobal.items.add(newExposure(context))
        ETGlobal.items.add(newAutoWhiteBalance(context))
        ETGlobal.items.add(newWhiteBalanceRed(context))
        ETGlobal.items.add(newWhiteBalanceBlue(context))
        ETGlobal.items.add(newWhiteBalanceGreen(context))
        ETGlobal.items.add(newConstract(context))
        ETGlobal.items.add(newChroma(context))
        ETGlobal.items.add(newSaturation(context))
        ETGlobal.items.add(newAcutance(context))
        ETGlobal.items.add(newGamma(context))
    }

    override fun resetParamDefault() {
        resetAllParamDefault()
    }

    override fun minParamValue(): Int {
        return 0
    }

    /**
     * The brightness slider runs from minParamValue() to 255 and starts at the camera's current
     * brightness; the remaining constructor arguments are passed through as written.
     */
    override fun newBrightness(context: Context): LeftSetting {
        return LeftSetting(
            "1001",
            context.getResources().getString(R.string.str_setting_subject_brightness),
            "Brightness",
            minParamValue(),
            255,
            brightness,
            0,
            minParamValue(),
            true,
            false,
            1
        )
    }

}
