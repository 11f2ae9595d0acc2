package com.lorvolia.corona.testing

import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** True when a view on the screen shows this text. */
fun Activity.shows(text: String): Boolean = ArrayList<View>().also {
    // Collects views whose displayed text contains this text, ignoring case.
    window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
}.isNotEmpty()

fun Activity.shows(resId: Int): Boolean = shows(getString(resId))

/** Taps the shown view with this text, or the first clickable view that holds it (a list row). */
fun Activity.tap(text: String) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    // Throws when no view with the text is shown.
    var view = found.first { it.isShown }
    // Climbs to the nearest clickable ancestor, stopping at the root, so text inside a list row
    // taps the row.
    while (!view.isClickable && view.parent is View) view = view.parent as View
    view.performClick()
}

/** The screen that [from] started, created as the system would create it. */
inline fun <reified T : Activity> opened(from: Activity): T {
    // Removes the started intent, so the next call sees the following start.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(T::class.java.name, intent?.component?.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/**
 * Runs the main looper until the condition holds, for work that comes back from another thread
 * (requests to the stub backend); fails after the timeout.
 */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Runs posted callbacks before each check, so results delivered to the main thread are
        // seen.
        ShadowLooper.idleMainLooper()
        if (condition()) return
        // The condition is checked once more after the last idle before this can fail, so it is
        // always checked at least once.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}
