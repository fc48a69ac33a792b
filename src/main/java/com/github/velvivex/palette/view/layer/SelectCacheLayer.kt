/*
 * Selects, drags and rubber-band selects shapes, working on the history's undo stack and a
 * selection set supplied by onCreate, which must run first. DOWN lifts the touched shape out of
 * the undo stack via getTop; if it is one of several selected shapes they all move together,
 * otherwise it alone becomes selected, and a miss clears the selection. MOVE shifts the selection
 * and draws the held shape into the cache, or, with no shape held, draws a dashed box and
 * reselects the shapes inside it. UP saves moved shapes and pushes the held one back on top.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent

import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.util.SelectionUtil
import com.github.velvivex.palette.view.model.Model

import java.util.Stack

class SelectCacheLayer(format: Bitmap.Config, width: Int, height: Int) : CacheLayer(format, width, height, Paint()) {

    private val mFramePaint: Paint
    private val mFramePath: Path

    private lateinit var mSelection: SelectionUtil
    private var mModel: Model? = null

    private var preLength: Float = 0f
    private var preAngle: Float = 0f

    private var p1x: Float = 0f
    private var p2x: Float = 0f
    private var p1y: Float = 0f
    private var p2y: Float = 0f

    /**
     * Canvas the rubber-band outline is drawn on, not the cache.
     */
    private lateinit var mCanvas: Canvas

    /**
     * Set only on a DOWN that hits a shape already among several selected; UP resets it.
     */
    private var moveMultiObject = false

    private lateinit var mHistory: HistoryUtil

    fun onCreate(history: HistoryUtil, selection: SelectionUtil, canvas: Canvas) {
        mHistory = history
        mHistory.mRedoStack.clear()
        mHistory.redrawCanvas()
        mSelection = selection
        mCanvas = canvas
    }

    init {
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        framePaint.apply {
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = 2f * 1
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            // Dash pattern: 1 unit on, 1 off, 3 on, 3 off, repeating from offset 0.
            pathEffect = DashPathEffect(floatArrayOf(1f, 1f, 3f, 3f), 0f)
        }
        mFramePaint = framePaint
        mFramePath = Path()
    }

    override fun onDestroy() {
        mHistory.redrawCanvas()
        super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        clearCache()
        // Masking strips the pointer index, so extra fingers give POINTER_DOWN or POINTER_UP codes
        // that match no branch; the cache is still cleared.
        when (event.action and MotionEvent.ACTION_MASK) {
        //按下鼠标时, 确定模型, 保存模型前次状态, 绘制缓存图像
            MotionEvent.ACTION_DOWN -> {
                drawing = true
                //获取当前手指坐标
                p1x = event.x / scale
                p1y = event.y / scale

                //选择一个模型
                mModel = getTop(p1x, p1y)

                run select@{
                    //如果已经选择了多个图形, 并且触摸点在图形范围内
                    if (mSelection.selectedObject.size > 1 && mModel != null) {
                        //一起移动
                        if (mSelection.isObjectSelected(mModel!!)) {
                            moveMultiObject = true
                            mHistory.redrawCanvas()
                            //绘制选择的模型的缓存
                            mModel?.drawWithFrame(cacheCanvas)
                            //保存所有选定图形的位置
                            for (m in mSelection.selectedObject) {
                                // Every selected shape records the same DOWN point as its start.
                                m.startTo(p1x, p1y)
                            }
                            return@select
                        }
                    }
                    //一个一个移动
                    if (mModel != null) {
                        Log.i("SelectCacheLayer", "touch down one model")
                        //清空所有选定
                        mSelection.deselectAll()
                        //标记
                        mSelection.selectObject(mModel!!)
                        //保存模型按下时的位置
                        mModel?.startTo(p1x, p1y)
                        //绘制缓存
                        mHistory.redrawCanvas()
                        mModel?.drawWithFrame(cacheCanvas)
                    } else {
                        mSelection.deselectAll()
                        mHistory.redrawCanvas()
                    }
                }
                Log.i("SelectCacheLayer", "actiondown $mModel")
            }
        //拖动鼠标时, 绘制模型的缓存图像, 最后一个运动坐标点视为鼠标当前的位置
            MotionEvent.ACTION_MOVE -> {
                p2x = event.x / scale
                p2y = event.y / scale
                mFramePath.reset()
                //一起拖动
                if (moveMultiObject) {
                    Log.i("SelectCacheLayer", "move multi model")
                    for (m in mSelection.selectedObject) {
                        m.moveTo(p2x, p2y)
                    }
                    mHistory.redrawCanvas()
                    // Only the held shape goes to the cache; the other selected ones are still in
                    // the undo stack.
                    mModel?.draw(cacheCanvas)
                    mSelection.redrawAllSelected()
                } else {
                    //一个一个拖动
                    if (mModel != null) {
                        Log.i("SelectCacheLayer", "move one model")
                        mModel?.moveTo(p2x, p2y)
                        mHistory.redrawCanvas()
                        mModel?.draw(cacheCanvas)
                        mSelection.redrawAllSelected()
                    } else {
                        Log.i("SelectCacheLayer", "move selct model")
                        //进行橡皮筋操作, 计算路径
                        mFramePath.moveTo(p1x, p1y)
                        mFramePath.quadTo(p1x, p1y, p2x, p1y)
                        mFramePath.quadTo(p2x, p1y, p2x, p2y)
                        mFramePath.quadTo(p2x, p2y, p1x, p2y)
                        mFramePath.quadTo(p1x, p2y, p1x, p1y)

                        //计算橡皮筋框
                        val x1 = Math.min(p1x, p2x)
                        val x2 = Math.max(p1x, p2x)
                        val y1 = Math.min(p1y, p2y)
                        val y2 = Math.max(p1y, p2y)
                        //选择在这个框中的图形
                        val select = RectF(x1, y1, x2, y2)
                        // Each shape is selected or deselected on every move, so shrinking the box
                        // drops shapes it no longer covers.
                        for (m in mHistory.mUndoStack) {
                            if (m.dispatcher(select))
                                mSelection.selectObject(m)
                            else
                                mSelection.deselectObject(m)
                        }
                        //绘制画布, 并在选框中重绘选中对象
                        mHistory.redrawCanvas()
                        mSelection.redrawAllSelected()
                        mCanvas.drawPath(mFramePath, mFramePaint)
                    }
                }
            }
        //抬起鼠标时, 记录模型新状态为保存状态, 将模型压入撤销栈, 重绘画布
            MotionEvent.ACTION_UP -> {
                if (moveMultiObject) {
                    Log.i("SelectCacheLayer", "touch up multi model")
                    for (m in mSelection.selectedObject)
                        m.save()
                    // moveMultiObject is set only when mModel was non-null at DOWN; only this
                    // shape returns to the top, the rest keep their places.
                    mHistory.mUndoStack.push(mModel!!)
                } else {
                    if (mModel != null) {
                        Log.i("SelectCacheLayer", "touch up one model")
                        mModel?.save()
                        mHistory.mUndoStack.push(mModel!!)
                    }
                }
                mHistory.redrawCanvas()
                mSelection.redrawAllSelected()
                // Clearing the held shape means a MOVE without a new DOWN falls to the rubber-band
                // branch.
                mModel = null
                drawing = false
                moveMultiObject = false
            }
        }
    }

    /**
     * Pops from the top until a shape's dispatcher accepts the point; that shape stays out of the
     * undo stack, the others are pushed back in order, and a miss returns null.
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
