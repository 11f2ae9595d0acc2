package com.lorvolia.corona.content

import android.app.Activity
import android.view.View
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.testing.StubBackend
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Taps the shown view with this text, or the first clickable view that holds it (a list row). */
fun Activity.tap(text: String) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    var view = found.first { it.isShown }
    while (!view.isClickable && view.parent is View) view = view.parent as View
    view.performClick()
}

/** Opens the screen that [from] started, with the intent it started it with. */
inline fun <reified T : Activity> follow(from: Activity): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(T::class.java.name, intent.component?.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** Presses a button of the latest dialog (a WarningDialogFragment's btnPositive, say). */
fun pressInDialog(id: Int) {
    ShadowLooper.idleMainLooper()
    ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    ShadowLooper.idleMainLooper()
}

