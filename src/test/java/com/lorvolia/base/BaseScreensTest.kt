/*
 * Builds the two base screens in Robolectric and checks the message on each: the maintenance
 * notice, and the reason the device check failed.
 */
package com.lorvolia.base

import android.widget.TextView
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.base.ui.activities.SafetynetCheckerActivity
import com.lorvolia.corona.testing.shows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseScreensTest {

    @Test
    fun maintenanceScreenOpensAndRetryCloses() {
        val activity = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        assertTrue(activity.shows(R.string.msg_maintenance))
        // The retry button is expected to finish the maintenance screen, so isFinishing is the
        // only sign that the click took effect.
        activity.findViewById<TextView>(R.id.btnRetry).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceCheckScreenExplainsTheFailure() {
        val activity = Robolectric.buildActivity(SafetynetCheckerActivity::class.java).setup().get()
        assertTrue(activity.shows(R.string.msg_device_check_failed))
    }
}
