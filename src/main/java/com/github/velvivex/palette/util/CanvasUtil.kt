/*
 * Canvas helpers that wipe a canvas to transparency with one shared paint and make independent
 * copies of Paint and Path objects.
 */
package com.github.velvivex.palette.util

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

internal object CanvasUtil {

    /**
     * The CLEAR transfer mode zeroes every pixel it covers, so the paint's colour never matters.
     */
    private val CLEAR_PAINT = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    fun clear(canvas: Canvas) {
        canvas.drawPaint(CLEAR_PAINT)
    }

    @SuppressLint("Recycle")
    fun paintCopy(paint: Paint): Paint {
        return Paint().apply { set(paint) }
    }

    @SuppressLint("Recycle")
    fun pathCopy(path: Path): Path {
        return Path().apply { set(path) }
    }
}
