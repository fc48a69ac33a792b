/*
 * Holds a file-private "px" unit constant for this package.
 */
@file:JvmName("CalibrationCacheLayerKt")

package com.github.velvivex.palette.view.layer

private const val PixelConstant = "px"
