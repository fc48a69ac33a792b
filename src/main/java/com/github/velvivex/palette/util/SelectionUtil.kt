/*
 * Keeps a list of selected models taken from a supplier of all models and redraws each selected
 * one onto the canvas given at construction. selectAll calls the supplier again each time, so it
 * sees the current models.
 */
package com.github.velvivex.palette.util

import android.graphics.Canvas
import com.github.velvivex.palette.view.model.Model
import java.util.ArrayList
import java.util.LinkedList

class SelectionUtil(private val getAllObject: () -> LinkedList<Model>,
                             private val canvas: Canvas) {

    var selectedObject: ArrayList<Model> = arrayListOf()

    fun selectObject(obj: Model?) {
        obj?.let {
            // contains compares with equals, so a model equal to one already selected is not added
            // twice; null input is ignored.
            if (isObjectSelected(obj).not()) {
                selectedObject.add(it)
            }
        }
    }

    fun deselectObject(obj: Model?) {
        obj?.let {
            // remove drops only the first equal entry.
            selectedObject.remove(obj)
        }
    }

    fun selectAll() {
        getAllObject().forEach {
            selectObject(it)
        }
    }

    fun deselectAll() {
        selectedObject.clear()
    }

    fun isObjectSelected(obj: Model): Boolean {
        return selectedObject.contains(obj)
    }

    fun redrawAllSelected() {
        // Frames are drawn in the order the models were selected.
        selectedObject.forEach { it.drawFrame(canvas) }
    }
}
