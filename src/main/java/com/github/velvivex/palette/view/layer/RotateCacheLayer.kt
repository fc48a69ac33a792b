/*
 * Rotates one shape about its center by finger drag. onCreate must come first: it supplies the
 * history, empties its redo stack and sets Model.explode until onDestroy clears it. DOWN lifts the
 * touched shape out of the undo stack and notes the finger's angle, MOVE rotates by the angle's
 * change and draws into the cache, and UP saves the shape and pushes it back on top.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Log
import android.view.MotionEvent

import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.model.Model

import java.util.Stack

class RotateCacheLayer(format: Bitmap.Config, width: Int, height: Int) : CacheLayer(format, width, height, Paint()) {

    private var mModel: Model? = null
    private var preLength: Float = 0f
    private var preAngle: Float = 0f
    private var p1x: Float = 0f
    private var p1y: Float = 0f

    private lateinit var mHistory: HistoryUtil

    fun onCreate(history: HistoryUtil) {
        mHistory = history
        mHistory.mRedoStack.clear()
        Model.explode = true
        mHistory.redrawCanvas()
    }

    override fun onDestroy() {
        Model.explode = false
        mHistory.redrawCanvas()
        super.onDestroy()
    }

    /**
     * Each event clears the cache first; dividing by scale maps view pixels to canvas units, e.g.
     * 300 at scale 2 becomes 150.
     */
    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        clearCache()
        when (event.action) {
        //按下鼠标时, 确定模型， 保存模型前次状态， 绘制缓存图像
            MotionEvent.ACTION_DOWN -> {
                drawing = true
                //获取当前手指坐标
                p1x = event.x / scale
                p1y = event.y / scale

                //选择一个模型
                mModel = getTop(p1x, p1y)
                mModel?.apply {
                    mHistory.redrawCanvas()
                    //保存模型按下时的位置
                    startTo(p1x, p1y)
                    //计算图形相对于中心点的角度
                    val cx = centerPoint().first.toFloat()
                    setCenter()
                    val cy = centerPoint().second.toFloat()
                    // Degrees from -180 to 180: a finger right of the center gives 0, one straight
                    // below it gives 90.
                    preAngle = Math.toDegrees(Math.atan2((p1y - cy).toDouble(), (p1x - cx).toDouble())).toFloat()

                    Log.i("DRAW", "down centerx:$cx cneterY:$cy x:$p1x, y: $p1y angle: $preAngle")

                    //绘制缓存
                    draw(cacheCanvas)
                }
            }
        //拖动鼠标时, 绘制模型的缓存图像, 最后一个运动坐标点视为鼠标当前的位置
            MotionEvent.ACTION_MOVE -> {
                mModel?.apply {
                    //获取中心点
                    val cx = centerPoint().first.toFloat()
                    val cy = centerPoint().second.toFloat()

                    val x = event.x / scale
                    val y = event.y / scale

                    //计算图形相对于中心点的角度
                    val newAngle = Math.toDegrees(Math.atan2((y - cy).toDouble(), (x - cx).toDouble())).toFloat()

                    Log.i("DRAW", "move centerx:$cx cneterY:$cy x:$x, y: $y angle:$newAngle")

                    //绘制缓存
                    rotate(newAngle - preAngle)
                    draw(cacheCanvas)
                }
            }
        //抬起鼠标时, 记录模型新状态为保存状态, 将模型压入撤销栈, 重绘画布
            MotionEvent.ACTION_UP -> {
                mModel?.save()
                mModel?.let {
                    // On top, it is tested first by the next getTop.
                    mHistory.mUndoStack.push(it)
                    mHistory.redrawCanvas()
                }
                drawing = false
            }
        }
    }

    /**
     * Takes the first shape, from the top of the undo stack, whose dispatcher accepts the point;
     * the ones above it go back in order. No hit returns null with the stack intact.
     */
    private fun getTop(x: Float, y: Float): Model? {
        var top: Model? = null
        val tmp = Stack<Model>()
        while (!mHistory.mUndoStack.isEmpty()) {
            top = mHistory.mUndoStack.pop()
            if (top.dispatcher(x, y))
                break
            else
                tmp.push(top)
            top = null
        }
        while (!tmp.isEmpty()) {
            mHistory.mUndoStack.push(tmp.pop())
        }
        return top
    }
}
