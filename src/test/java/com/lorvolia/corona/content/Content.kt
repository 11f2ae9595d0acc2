package com.lorvolia.corona.content

import android.view.View
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Presses a button of the latest dialog (a WarningDialogFragment's btnPositive, say). */
fun pressInDialog(id: Int) {
    // Runs pending work so the dialog is on screen before its button is looked up.
    ShadowLooper.idleMainLooper()
    ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    // Runs whatever the click posted, such as the next dialog or screen.
    ShadowLooper.idleMainLooper()
}

