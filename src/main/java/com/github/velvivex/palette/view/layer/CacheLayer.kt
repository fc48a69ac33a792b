package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.view.MotionEvent

import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.view.model.Model

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Base of the layers: each command draws its preview into a cache bitmap of its own, and hands
 * the finished model to the board through mAddHistory.
 */
abstract class CacheLayer(format: Bitmap.Config?, val width: Int, val height: Int, val paint: Paint) {

    /**
     * A view that is not laid out yet has size 0, and createBitmap refuses 0, so the cache is at
     * least 1 x 1.
     */
    private val mCacheBitmap: Bitmap = Bitmap.createBitmap(max(width, 1), max(height, 1), format ?: Bitmap.Config.ARGB_8888)

    val cacheCanvas = Canvas(mCacheBitmap)

    /**
     * Copied from the board when the layer is set; DrawCacheLayer reads it.
     */
    var isMultiTouch = true

    /**
     * True while a stroke or gesture is in progress: the board shows the cache only then.
     */
    var isDrawing = false

    /**
     * The same flag under the name some layers use. Both would get a setDrawing setter, so this
     * one is renamed for the JVM.
     */
    var drawing: Boolean
        get() = isDrawing
        @JvmName("setDrawingFlag")
        set(value) {
            isDrawing = value
        }

    /**
     * Set by the board: drops the redo history when a new drawing starts.
     */
    var mClearRedo: () -> Unit = {}

    /**
     * Set by the board: pushes a finished model onto the undo stack and redraws.
     */
    var mAddHistory: (Model) -> Unit = {}

    private val mTextPaint = TextPaint().apply { textSize = TEXT_SIZE }

    abstract fun onTouchEvent(event: MotionEvent, scale: Float)

    /**
     * The cache is only emptied, not recycled: a worker thread may still be painting it.
     */
    open fun onDestroy() {
        isDrawing = false
        clearCache()
    }

    fun clearCache() {
        CanvasUtil.clear(cacheCanvas)
    }

    /**
     * Paints the cache onto the board's canvas.
     */
    fun drawCache(canvas: Canvas) {
        canvas.drawBitmap(mCacheBitmap, 0f, 0f, null)
    }

    /**
     * Width in pixels of the longest line, at the text size of the measure labels.
     */
    fun getTextLength(text: String): Int {
        return text.split("\n").maxOf { mTextPaint.measureText(it) }.toInt()
    }

    /**
     * Height of a text block: one text size per line.
     */
    fun getTextHeight(text: String, textSize: Float): Float {
        return text.split("\n").size * textSize
    }

    companion object {
        /**
         * Text size of the measure labels (ControllerImpl's text paint).
         */
        private const val TEXT_SIZE = 35f

        fun lengthBetweed(x: Float, y: Float, endX: Float, endY: Float): Float =
                sqrt((x.toDouble() - endX).pow(2.0) + (y.toDouble() - endY).pow(2.0)).toFloat()
    }
}
