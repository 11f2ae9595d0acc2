package com.lorvolia.base.utils.extensions

import android.widget.TextView

/** The trimmed text of the view; setting it replaces the text. */
var TextView.textContent: String
    get() = text.toString().trim()
    set(value) {
        // Stored untrimmed; trimming applies only when read.
        text = value
    }
