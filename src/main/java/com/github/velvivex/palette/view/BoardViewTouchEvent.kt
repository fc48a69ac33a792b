/*
 * Interface through which a board view's touch events are passed on.
 */
package com.github.velvivex.palette.view

import android.view.MotionEvent

interface BoardViewTouchEvent {
    fun touchOnBoardViewEvent(event: MotionEvent)
}
