package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.view.MotionEvent

import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.util.SelectionUtil
import com.github.velvivex.palette.view.model.Model

import java.util.Stack

/**
 * Moves, rotates and scales the topmost model under the finger: one finger drags it, two fingers
 * scale it by their change of distance and rotate it by their change of angle. The model becomes
 * the selection, and each gesture is saved in the model's own history.
 */
class ExplodeCacheLayer(format: Bitmap.Config, width: Int, height: Int) : CacheLayer(format, width, height, Paint()) {

    private var mModel: Model? = null

    private var mHistory: HistoryUtil? = null
    private var mSelection: SelectionUtil? = null

    /**
     * Distance and angle (degrees) of the two fingers when the second one went down.
     */
    private var mStartLength = 0f
    private var mStartAngle = 0f
    private var mTwoFingers = false

    fun onCreate(history: HistoryUtil, selection: SelectionUtil) {
        mHistory = history
        mSelection = selection
        history.mRedoStack.clear()
        Model.explode = true
        history.redrawCanvas()
    }

    override fun onDestroy() {
        // A gesture cut short still returns its model to the history.
        mModel?.let {
            it.save()
            mHistory?.mUndoStack?.push(it)
            mModel = null
        }
        Model.explode = false
        mHistory?.redrawCanvas()
        super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val history = mHistory ?: return
        clearCache()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x / scale
                val y = event.y / scale
                mModel = getTop(history, x, y)
                mModel?.let {
                    drawing = true
                    mClearRedo()
                    mSelection?.deselectAll()
                    mSelection?.selectObject(it)
                    it.startTo(x, y)
                    history.redrawCanvas()
                    it.draw(cacheCanvas)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val model = mModel ?: return
                if (event.pointerCount == 2) {
                    // Rotation and scale pivot on the centre of the model as it is now.
                    model.setCenter()
                    mStartLength = fingerLength(event, scale)
                    mStartAngle = fingerAngle(event)
                    mTwoFingers = true
                }
                model.draw(cacheCanvas)
            }
            MotionEvent.ACTION_MOVE -> {
                val model = mModel ?: return
                if (mTwoFingers && event.pointerCount >= 2) {
                    if (mStartLength > 0) {
                        model.scale(fingerLength(event, scale) / mStartLength)
                    }
                    model.rotate(fingerAngle(event) - mStartAngle)
                } else if (!mTwoFingers) {
                    model.moveTo(event.x / scale, event.y / scale)
                    // moveTo puts the pivot under the finger; a rotated or scaled model keeps its
                    // own centre.
                    model.setCenter()
                }
                model.draw(cacheCanvas)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val model = mModel ?: return
                if (mTwoFingers) {
                    // The twist ends: it is saved, and the finger left on the board drags on from
                    // where it is.
                    model.save()
                    mTwoFingers = false
                    val index = if (event.actionIndex == 0) 1 else 0
                    model.startTo(event.getX(index) / scale, event.getY(index) / scale)
                }
                model.draw(cacheCanvas)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mModel?.let {
                    it.save()
                    history.mUndoStack.push(it)
                }
                mModel = null
                mTwoFingers = false
                drawing = false
                history.redrawCanvas()
                mSelection?.redrawAllSelected()
            }
        }
    }

    private fun fingerLength(event: MotionEvent, scale: Float): Float =
            CacheLayer.lengthBetweed(event.getX(0) / scale, event.getY(0) / scale, event.getX(1) / scale, event.getY(1) / scale)

    private fun fingerAngle(event: MotionEvent): Float =
            Math.toDegrees(Math.atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())).toFloat()

    /**
     * Pops the topmost model under the point off the undo stack; the others go back in their order.
     */
    private fun getTop(history: HistoryUtil, x: Float, y: Float): Model? {
        var top: Model? = null
        val tmp = Stack<Model>()
        while (!history.mUndoStack.isEmpty()) {
            val model = history.mUndoStack.pop()
            if (model.dispatcher(x, y)) {
                top = model
                break
            }
            tmp.push(model)
        }
        while (!tmp.isEmpty()) {
            history.mUndoStack.push(tmp.pop())
        }
        return top
    }
}
