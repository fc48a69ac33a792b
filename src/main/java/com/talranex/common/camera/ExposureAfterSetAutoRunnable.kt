/*
 * Runs after auto exposure is switched: it waits briefly, then reads the camera's exposure and
 * gain back through nested callbacks. For camera types that need it, long exposures have their
 * gain moved to the maximum usable level, and the exposure is rescaled to keep brightness about
 * the same. Every branch calls getVideoParamFinish and re-enables the gain seek bar on the main
 * thread. The camera's exposureTime and gain fields hold list indexes, not raw values, and are
 * changed in place.
 */
package com.talranex.common.camera

import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal

internal class ExposureAfterSetAutoRunnable(private val camera: CHCamera) : Runnable{

    override fun run() {
        // Blocks this thread for 500 ms before reading, so it must not run on the main thread.
        Thread.sleep(500)
        // The gain read is nested inside the exposure read's callback, so both indexes are current
        // when the block below runs.
        camera.getExposureTimeFromCam(Runnable {
            camera.getCurGain(Runnable {
                val exposureValue = camera.cameraType.exposureTimeList[camera.exposureTime].toFloat()
                Log.i("TAG_GOP", "getExposureAfterSetAuto getExposureTimeFromCam1 ${camera.exposureTime} $exposureValue")
                // Only exposures of 80 or more, on types that need it, get the gain change; all
                // others fall through to a plain refresh.
                if (camera.cameraType.needSetGainAndExposureForManualExp && exposureValue >= 80) {
                    val originalGain = camera.cameraType.gainList[camera.gain]
                    camera.gain = camera.cameraType.gainList.indexOf(CHCamera.maxUseableGain)
                    // Scale the exposure so that gain times exposure stays about the same at the new gain
                    val newExposure = exposureValue * originalGain / CHCamera.maxUseableGain * camera.cameraType.exposureRatio()
                    Log.i("TAG_GOP", "getExposureAfterSetAuto getExposureTimeFromCam2 ${camera.gain} $originalGain $newExposure")
                    // Example: 100 at gain 4, moved to a max gain of 8 with ratio 1, gives 50.
                    // Without an exact match, the first entry at or above 50 is picked, or the
                    // last index when every entry is smaller.
                    if (camera.cameraType.exposureTimeList.indexOf(newExposure) < 0) {
                        for (expTimeIndex in camera.cameraType.exposureTimeList.indices) {
                            if (camera.cameraType.exposureTimeList[expTimeIndex].toFloat() >= newExposure) {
                                camera.exposureTime = expTimeIndex
                                Log.i("TAG_GOP", "getExposureAfterSetAuto exposureTime2 ${camera.exposureTime}")
                                break
                            } else if (expTimeIndex == camera.cameraType.exposureTimeList.size - 1) {
                                camera.exposureTime = expTimeIndex
                                Log.i("TAG_GOP", "getExposureAfterSetAuto exposureTime3 ${camera.exposureTime}")
                            }
                        }
                    } else {
                        camera.exposureTime = camera.cameraType.exposureTimeList.indexOf(newExposure)
                        Log.i("TAG_GOP", "getExposureAfterSetAuto exposureTime1 ${camera.exposureTime}")
                    }
                    Log.i("TAG_GOP", "getExposureAfterSetAuto setExposureTime ${camera.exposureTime} ${camera.cameraType.exposureTimeList[camera.exposureTime].toFloat()}")
                    camera.setExpsureTimeAndGain(camera.exposureTime, camera.gain)
                    Log.i("TAG_GOP", "getExposureAfterSetAuto setGainToCam ${camera.gain}")
                    camera.getVideoParamFinish()
                    ETGlobal.runOnMainThread(Runnable{
                        camera.getGainLeftSetting()?.mIsSeekbarEnable = true
                    })
                } else {
                    Log.i("TAG_GOP", "should refresh gain")
                    camera.getVideoParamFinish()
                    ETGlobal.runOnMainThreadSure(Runnable{
                        camera.getGainLeftSetting()?.apply {
                            Log.i("TAG_GOP", "refresh gain")
                            mIsSeekbarEnable = true
                        }
                    })
                }
            }, false)
        }, false)
    }
}
