/*
 * Abstract factory whose companion returns the internal implementation, which builds Controllers
 * for a given Android Context.
 */
package com.github.velvivex.palette.factory

import android.content.Context
import com.github.velvivex.palette.controller.Controller

@Suppress("unused")
abstract class BoardFactory {

    abstract fun getController(context: Context): Controller

    companion object {
        fun getFactory(): BoardFactory = BoardFactoryImpl()
    }
}
