/*
 * Places a bitmap on the canvas by dragging a rectangle, and lets the user move or resize bitmaps
 * placed earlier. Each touch clears the cache canvas and draws a preview on it. On release, the
 * drag either adds a new history entry from the rectangle or saves the moved model and pushes it
 * back onto the undo stack. getTop takes the touched model off the undo stack while it is being
 * edited. onCreate must run before touches so that the history is set.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent

import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.model.BitmapModel
import com.github.velvivex.palette.view.model.Model

import java.util.Stack

class BitmapCacheLayer(private val mBitmap: BitmapContainer, format: Bitmap.Config, width: Int, height: Int) : CacheLayer(format, width, height, Paint()) {

    private var mModel: BitmapModel? = null
    private var startX = 0f
    private var startY = 0f
    private var bounds = RectF()
    private var mHistory: HistoryUtil? = null

    fun onCreate(history: HistoryUtil) {
        mHistory = history
        Model.explode = true
        mHistory?.redrawCanvas()
    }

    override fun onDestroy() {
        mHistory?.redrawCanvas()
        Model.explode = false
        super.onDestroy()
    }


    /**
     * Dividing by scale turns view coordinates into canvas coordinates: a touch at 200 with scale
     * 2 maps to 100.
     */
    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val x = event.x / scale
        val y = event.y / scale
        // Clearing on every event keeps only the current frame's preview.
        clearCache()
        if (mBitmap.bitmap == null)
            return
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (mModel == null) {
                    // The rectangle is normalised for any drag direction: start (50,80) and
                    // current (20,100) give left 20, right 50, top 80, bottom 100.
                    bounds.top = if (startY < y) startY else y
                    bounds.bottom = if (startY < y) y else startY
                    bounds.left = if (startX < x) startX else x
                    bounds.right = if (startX < x) x else startX
                    cacheCanvas.drawBitmap(mBitmap.bitmap!!, null, bounds, paint)
                } else {
                    mModel?.moveTo(x, y)
                    mModel?.draw(cacheCanvas)
                }
            }
            MotionEvent.ACTION_DOWN -> {
                val model = getTop(x, y)
                drawing = true
                if (model == null) {
                    startX = x
                    startY = y
                    mClearRedo()
                } else {
                    // A hit on the bottom-right handle restarts the rectangle from the model's
                    // start point, which resizes it. getTop has already removed the model from the
                    // undo stack, and mModel stays null, so ACTION_UP adds it as a new entry.
                    if (model.dispatcherBitmapRightBottom(x, y)) {
                        startX = model.oriStartPoint().first
                        startY = model.oriStartPoint().second
                        mClearRedo()
                        mModel = null
                        // Redrawing from history drops the removed model from the canvas.
                        mHistory?.redrawCanvas()
                        bounds.top = if (startY < y) startY else y
                        bounds.bottom = if (startY < y) y else startY
                        bounds.left = if (startX < x) startX else x
                        bounds.right = if (startX < x) x else startX
                        cacheCanvas.drawBitmap(mBitmap.bitmap!!, null, bounds, paint)
                        return
                    }
                    // Any other hit on a model moves it, and getTop has already taken it off the
                    // undo stack.
                    mModel = model
                    mHistory?.redrawCanvas()
                    mModel?.startTo(x, y)
                    mModel?.draw(cacheCanvas)
                }
            }
            MotionEvent.ACTION_UP -> {
                drawing = false
                if (mModel == null) {
                    bounds.top = if (startY < y) startY else y
                    bounds.bottom = if (startY < y) y else startY
                    bounds.left = if (startX < x) startX else x
                    bounds.right = if (startX < x) x else startX
                    mAddHistory(HistoryUtil.toHistory(mBitmap.bitmap!!, RectF(bounds)))
                } else {
                    // Saving commits the new position, and the push makes the model the top
                    // history entry again.
                    mModel?.save()
                    mHistory?.mUndoStack?.push(mModel)
                    mHistory?.redrawCanvas()
                    mModel = null
                }
            }
        }
    }

    fun drawBitmap() {
        if (mBitmap.bitmap == null)
            return
        // The bitmap is centred at half the canvas height, keeping its aspect ratio in integer
        // math. A 800x1000 canvas and a 400x200 bitmap give height 500 and width 1000, so the
        // bounds run left -100, right 900, top 250, bottom 750.
        val cx = width / 2
        val cy = height / 2
        val bitmapHeight = height / 2
        val bitmapWidth = mBitmap.bitmap!!.width * bitmapHeight / mBitmap.bitmap!!.height
        bounds.top = (cy - bitmapHeight / 2).toFloat()
        bounds.bottom = (cy + bitmapHeight / 2).toFloat()
        bounds.left = (cx - bitmapWidth / 2).toFloat()
        bounds.right = (cx + bitmapWidth / 2).toFloat()
        mAddHistory(HistoryUtil.toHistory(mBitmap.bitmap!!, RectF(bounds)))
    }

    private fun getTop(x: Float, y: Float): BitmapModel? {
        if (mHistory == null) {
            return null
        }
        val temp = Stack<Model>()
        var model: BitmapModel? = null
        // Pops entries until the topmost BitmapModel under the point is found. That model is not
        // pushed back, and temp restores the others in their original order.
        while (mHistory != null && !mHistory!!.mUndoStack.isEmpty()) {
            val top = mHistory!!.mUndoStack.pop()
            Log.i("DRAW", "it $top")
            if (top is BitmapModel && top.dispatcherBitmap(x, y)) {
                Log.i("DRAW", "find it $top")
                model = top
                break
            }
            temp.push(top)
        }
        while (!temp.isEmpty()) {
            mHistory?.mUndoStack?.push(temp.pop())
        }
        return model
    }

    /**
     * A mutable holder, so the bitmap can be set or changed after the layer is built.
     */
    class BitmapContainer {
        var bitmap: Bitmap? = null
    }

}
