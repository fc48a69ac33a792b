/*
 * CHCamera subclass that overrides each of its listed query, reset and restart hooks with an empty
 * body, so those calls send nothing to the device. getExposureTimeFromCam also never runs the
 * runnable passed to it.
 */
package com.talranex.common.camera

import android.os.Handler

class SimpleCamera constructor(
    ip: String?,
    handler: Handler,
    cameraType: CameraType
) : CHCamera(
    ip,
    handler,
    cameraType
) {

    override fun getAllStreamResolution() {

    }
    override fun getMainStreamResolution() {

    }

    override fun resetParamDefault() {

    }

    override fun restart() {
    }

    override fun getParams() {

    }

    override fun getDeviceInfo() {
    }

    override fun getWhiteBalanceFromCam() {
    }

    override fun getExposureTimeFromCam(runnable: Runnable?) {
    }

    override fun getVideoParameter() {
    }

    override fun validateCamera() {

    }

    override fun getExposureAfterSetAuto(setAuto: Boolean) {

    }

}
