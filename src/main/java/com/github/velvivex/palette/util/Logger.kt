/*
 * Thin wrapper over android.util.Log that fixes one tag per instance and forwards any value,
 * turned into text, at the chosen level.
 */
package com.github.velvivex.palette.util

import android.util.Log

internal class Logger {

    private val tag: String

    /**
     * The tag is the runtime class name of the given object, so Logger(this) tags with the
     * caller's class.
     */
    constructor(any: Any) : this(any::class.java)

    constructor(tag: String) {
        this.tag = tag
    }

    constructor(clazz: Class<*>) : this(clazz.name)

    fun e(any: Any?) {
        // A null argument is logged as the text null instead of throwing.
        Log.e(tag, "$any")
    }

    fun d(any: Any?) {
        Log.d(tag, "$any")
    }

    fun i(any: Any?) {
        Log.i(tag, "$any")
    }

    fun v(any: Any?) {
        Log.v(tag, "$any")
    }

    fun w(any: Any?) {
        Log.w(tag, "$any")
    }

}
