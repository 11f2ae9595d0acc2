/*
 * Function forms of textContent: trimmed when read, untrimmed when written.
 */
package com.lorvolia.base.utils.extensions

import android.widget.TextView

fun TextView.getTextContent(): String = textContent

fun TextView.setTextContent(text: String) {
    textContent = text
}
