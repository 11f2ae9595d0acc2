package com.lorvolia.base.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/** A AutoCompleteTextView that takes its font from the custom_font attribute (FontManager). */
open class CustomAutoCompleteTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.autoCompleteTextViewStyle
) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr) {

    init {
        attrs?.let { FontManager.setFontFromAttributeSet(context, it, this) }
    }
}
