package com.lorvolia.corona.utils

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on only when the previous one passed at least interval ms ago, so a double tap
 * does not start the same action twice.
 */
class SingleClickListener(private val interval: Long = 1000L, private val onSingleClick: (View) -> Unit) :
    View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(view: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < interval) return
        lastClickTime = now
        onSingleClick(view)
    }
}
