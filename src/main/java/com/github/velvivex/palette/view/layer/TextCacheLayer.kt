package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.text.TextPaint
import android.view.MotionEvent

import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.view.BoardView
import com.github.velvivex.palette.view.model.TextModel

/**
 * Text tool: a tap places the insertion point, the keys typed on the board go into the text shown
 * in the cache, and finish() (a new tap, or the end of TEXT mode) turns it into a TextModel.
 */
class TextCacheLayer(private val view: BoardView, format: Bitmap.Config, width: Int, height: Int) :
        CacheLayer(format, width, height, TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 35f
        }) {

    private var mOnDestroyListener: (() -> Unit)? = null

    private val mText = StringBuilder()

    private var mX = 0f
    private var mY = 0f
    private var mRawPoint = Point()

    /**
     * True from the tap that places the insertion point until finish().
     */
    private var mEditing = false

    fun setOnDestroyListener(listener: () -> Unit) {
        mOnDestroyListener = listener
    }

    /**
     * Changes the text paint (size, colour, typeface) and shows the text being typed with it.
     */
    fun updatePaint(update: Paint.() -> Unit) {
        paint.update()
        drawText()
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        // The insertion point is where the finger is lifted.
        if (event.actionMasked != MotionEvent.ACTION_UP) return
        finish()
        mX = event.x / scale
        mY = event.y / scale
        mRawPoint = Point(event.x.toInt(), event.y.toInt())
        mEditing = true
        isDrawing = true
        mClearRedo()
        view.showSoftInput()
        drawText()
    }

    fun append(text: CharSequence) {
        if (!mEditing) return
        mText.append(text)
        drawText()
    }

    fun deleteLast() {
        if (mText.isNotEmpty()) {
            mText.deleteCharAt(mText.length - 1)
            drawText()
        }
    }

    /**
     * Commits the typed text, if any, as a TextModel whose first line has its top at the tapped
     * point.
     */
    fun finish() {
        if (mEditing && mText.isNotBlank()) {
            mAddHistory(TextModel(CanvasUtil.paintCopy(paint), mText.toString(), mX, mY, -paint.fontMetrics.ascent, mRawPoint))
        }
        mText.setLength(0)
        mEditing = false
        isDrawing = false
        clearCache()
    }

    /**
     * Draws the text as TextModel will, followed by a cursor.
     */
    private fun drawText() {
        clearCache()
        if (!mEditing) return
        val text = mText.toString()
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        val sep = rect.height()
        val lines = text.split(Regex("[\n\r]"))
        val baseline = mY - paint.fontMetrics.ascent
        for ((i, line) in lines.withIndex()) {
            cacheCanvas.drawText(line, mX, baseline + sep * i, paint)
        }
        val cursorX = mX + paint.measureText(lines.last())
        val cursorY = baseline + sep * (lines.size - 1)
        cacheCanvas.drawLine(cursorX, cursorY + paint.fontMetrics.ascent, cursorX, cursorY + paint.fontMetrics.descent, paint)
    }

    override fun onDestroy() {
        mOnDestroyListener?.invoke()
        super.onDestroy()
    }
}
