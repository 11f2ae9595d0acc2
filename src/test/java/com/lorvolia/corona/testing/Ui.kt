package com.lorvolia.corona.testing

import android.app.Activity
import android.view.View
import org.robolectric.shadows.ShadowLooper

/** True when a view on the screen shows this text. */
fun Activity.shows(text: String): Boolean = ArrayList<View>().also {
    window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
}.isNotEmpty()

fun Activity.shows(resId: Int): Boolean = shows(getString(resId))

/**
 * Runs the main looper until the condition holds, for work that comes back from another thread
 * (requests to the stub backend); fails after the timeout.
 */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}
