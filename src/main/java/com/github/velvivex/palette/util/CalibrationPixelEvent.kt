/*
 * Immutable event carrying a single pixel value.
 */
package com.github.velvivex.palette.util

@Suppress("unused")
class CalibrationPixelEvent(val pixel: Float) {
    /**
     * Returns pixel unchanged.
     */
    val pixels: Float
        get() = pixel
}
