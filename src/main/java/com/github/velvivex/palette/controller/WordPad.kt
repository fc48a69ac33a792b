package com.github.velvivex.palette.controller

import android.graphics.PathEffect
import android.graphics.Typeface

/**
 * Settings of the text tool. The pad keeps them and applies them to the text being typed.
 */
interface WordPad {

    fun setLineType(lineType: LineType)

    fun setFontSize(size: Int)

    fun setFont(font: Font, fontType: FontType)

    fun setFontColor(color: Int)

    /**
     * Font family.
     */
    enum class Font(val typeface: Typeface) {
        黑体(Typeface.SANS_SERIF),
    }

    /**
     * Typeface style.
     */
    enum class FontType(val style: Int) {
        NORMAL(Typeface.NORMAL),
    }

    /**
     * Path effect of the strokes drawn with the text paint; SOLID has none.
     */
    enum class LineType(val pathEffect: PathEffect?) {
        SOLID(null),
    }
}
