/*
 * Contract through which callers pass pixel measurements and get formatted text or converted pixel
 * values back, plus a callback for calibration pixel updates.
 */
package com.github.velvivex.palette.util

interface CalibrationDelegate{
    fun getString(res: Int): String
    fun getRealLengthFormattedString(pixel: Float): String
    fun getRealCircleAreaFormattedString(radiusPixelsInScreen: Float): String
    fun getRealRectAreaFormattedString(widthPixelsInScreen: Float, heightPixelsInScreen: Float):String
    fun calibrationPixelDidUpdate(pixel: Float)
    fun getStreamPixelFromScreenPixel(screenPixel: Float): Float
}
