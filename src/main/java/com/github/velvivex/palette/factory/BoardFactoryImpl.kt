/*
 * Concrete factory handed out by BoardFactory.getFactory; each getController call creates a new
 * ControllerImpl for the supplied context.
 */
package com.github.velvivex.palette.factory

import android.content.Context
import com.github.velvivex.palette.controller.Controller
import com.github.velvivex.palette.controller.ControllerImpl

internal class BoardFactoryImpl : BoardFactory() {

    override fun getController(context: Context): Controller = ControllerImpl(context)

}
