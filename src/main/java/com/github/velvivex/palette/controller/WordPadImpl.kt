/*
 * Each setter stores its value and calls apply, which writes all four settings into the layer's
 * paint together. Before setLayer there is no layer, so the settings are only stored. setLayer
 * then pushes the stored state, which starts as size 35, white, 黑体, NORMAL and SOLID.
 */
package com.github.velvivex.palette.controller

import android.graphics.Color
import android.graphics.Typeface

import com.github.velvivex.palette.view.layer.TextCacheLayer

/**
 * Keeps the text settings and pushes them to the text layer, at once when the layer exists and
 * again when setLayer hands over a new one.
 */
class WordPadImpl : WordPad {

    private var mLayer: TextCacheLayer? = null
    private var mFontSize = 35f
    private var mFontColor = Color.WHITE
    private var mFont = WordPad.Font.黑体
    private var mFontType = WordPad.FontType.NORMAL
    private var mLineType = WordPad.LineType.SOLID

    fun setLayer(layer: TextCacheLayer) {
        mLayer = layer
        apply()
    }

    override fun setLineType(lineType: WordPad.LineType) {
        mLineType = lineType
        apply()
    }

    override fun setFontSize(size: Int) {
        // The Int size is passed on as a Float; for example, 24 becomes 24f.
        setFontSize(size.toFloat())
    }

    fun setFontSize(size: Float) {
        mFontSize = size
        apply()
    }

    override fun setFont(font: WordPad.Font, fontType: WordPad.FontType) {
        mFont = font
        mFontType = fontType
        apply()
    }

    override fun setFontColor(color: Int) {
        mFontColor = color
        apply()
    }

    private fun apply() {
        mLayer?.updatePaint {
            textSize = mFontSize
            color = mFontColor
            // Typeface.create combines the font's family with the style of the chosen FontType.
            typeface = Typeface.create(mFont.typeface, mFontType.style)
            // SOLID's null clears any path effect set earlier.
            pathEffect = mLineType.pathEffect
        }
    }
}
