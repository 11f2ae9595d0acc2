package com.lorvolia.base.utils.extensions

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children

fun View.show() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * INVISIBLE keeps the view's space in the layout, while gone() frees it.
 */
fun View.hide() {
    visibility = View.INVISIBLE
}

/**
 * The JvmName avoids a clash with View.show(), which compiles to the same JVM signature. gone
 * works the same way.
 */
@JvmName("showView")
fun show(view: View) = view.show()

@JvmName("goneView")
fun gone(view: View) = view.gone()

/**
 * Both INVISIBLE and GONE read false. A parent's visibility is not considered.
 */
val View.isVisible: Boolean get() = visibility == View.VISIBLE

fun View.enable() {
    isEnabled = true
    alpha = 1f
}

/** Enables the group and everything inside it, at full opacity. */
fun ViewGroup.enableWithChildren() {
    enable()
    // Every descendant gets alpha 1 back, including views dimmed on their own.
    children.forEach { if (it is ViewGroup) it.enableWithChildren() else it.enable() }
}

/** Disables the group and everything inside it, dimmed so the user sees it can't be used. */
fun ViewGroup.disableWithChildren() {
    isEnabled = false
    alpha = 0.5f
    // Only the group is dimmed, because its alpha already applies to all it draws. Children are
    // just disabled.
    children.forEach { if (it is ViewGroup) it.disableWithChildren() else it.isEnabled = false }
}

/** Right-aligns the texts when this language code is Arabic, left-aligns them otherwise. */
fun String?.alignByLocale(vararg views: TextView) = alignByLocale(this, *views)

@JvmName("alignViewsByLocale")
fun alignByLocale(language: String?, vararg views: TextView) {
    // Case-insensitive. Null and every other code give left to right.
    val direction = if (language.equals("ar", true)) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
    views.forEach {
        it.textDirection = direction
        // TEXT_START follows the direction, so right-to-left texts align right.
        it.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
    }
}
