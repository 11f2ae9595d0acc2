/*
 * Applies a typeface from the app's assets to a TextView, chosen by the integer custom_font
 * attribute. setFontFromAttributeSet reads the CustomView styled attributes and keeps the last
 * custom_font value it finds. It then passes that value to setFont, which maps it to a Font entry
 * through getFontFromId and loads that entry's file. Errors are printed instead of thrown, so on
 * failure the view keeps whatever typeface it had.
 */
package com.lorvolia.base.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.lorvolia.base.R

object FontManager {

    private enum class Font(val fileName: String) {
        HelveticaNeueThin("fonts/HelveticaNeue-Thin.ttf"),
        HelveticaNeueUltraLight("fonts/HelveticaNeueUltra-Light.ttf"),
        HelveticaNeueLight("fonts/HelveticaNeue-Light.ttf"),
        HelveticaNeueReg("fonts/HelveticaNeue-Reg.ttf"),
        HelveticaNeueBold("fonts/HelveticaNeue-Bold.ttf"),
        HelveticaNeueHeavy("fonts/HelveticaNeue-Heavy.ttf")
    }

    private fun setFont(tv: TextView, fontId: Int) {
        try {
            // An id outside 0..5 gives null, so the !! throws; the catch below takes it and the
            // typeface is left unchanged.
            val font: Font = getFontFromId(fontId)!!
            tv.typeface = Typeface.createFromAsset(tv.getContext().assets, font.fileName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getFontFromId(fontId: Int): Font? {
        // Ids follow the enum order; for example, 3 selects the regular weight file.
        return when (fontId) {
            0 -> Font.HelveticaNeueThin
            1 -> Font.HelveticaNeueUltraLight
            2 -> Font.HelveticaNeueLight
            3 -> Font.HelveticaNeueReg
            4 -> Font.HelveticaNeueBold
            5 -> Font.HelveticaNeueHeavy
            else -> null
        }
    }

    fun setFontFromAttributeSet(
        context: Context,
        attrs: AttributeSet,
        tv: TextView
    ) {
        try {
            val array: TypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.CustomView)
            if (array.length() > 0) {
                val count = array.length()
                // -1 means not set. It is also the default given to getInt, so an attribute
                // without a value counts as absent.
                var customFont = -1
                for (i in 0 until count) {
                    val index = array.getIndex(i)
                    when (index) {
                        // If this index turns up more than once, the last value read wins.
                        R.styleable.CustomView_custom_font -> customFont =
                            array.getInt(index, -1)
                    }
                }
                if (customFont != -1) {
                    FontManager.setFont(tv, customFont)
                }
            }
            array.recycle()
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }
}
