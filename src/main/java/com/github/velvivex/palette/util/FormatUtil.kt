/*
 * Maps an integer index to a Bitmap.Config, or to null for some indices.
 */
package com.github.velvivex.palette.util

import android.graphics.Bitmap

internal object FormatUtil {

    /**
     * Valid indices run from 0 to 5; indices 0 and 2 hold null.
     */
    private val sConfigs = arrayOf(
            null,
            Bitmap.Config.ALPHA_8,
            null,
            Bitmap.Config.RGB_565,
            Bitmap.Config.ARGB_4444,
            Bitmap.Config.ARGB_8888
    )

    fun getConfig(index: Int): Bitmap.Config? {
        // An index outside 0..5 throws ArrayIndexOutOfBoundsException; index 3 gives RGB_565.
        return sConfigs[index]
    }

}
