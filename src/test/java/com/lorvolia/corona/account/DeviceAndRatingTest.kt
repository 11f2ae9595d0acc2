/*
 * Drives a signed-in user through the dashboards to check device registration, rating and sharing.
 * Each test calls SignedIn.user(), builds an activity with Robolectric, then reads the outcome
 * from app preferences or from the intents the shadows recorded. Preferences are the shared state:
 * a push token seeded before launch, the registered and rated flags the app writes back, and a
 * help-request flag that makes leaving ask for a rating once.
 */
package com.lorvolia.corona.account

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.activities.DashboardActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.waitUntil
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Device registration, and rating and sharing, for a signed-in user against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class DeviceAndRatingTest {

    private val app get() = AppController.instance

    @Test
    fun theDashboardRegistersTheDeviceWithThePushToken() {
        SignedIn.user()
        // the messaging host has handed its token, which the app keeps as it does in onNewToken
        app.setPref("DeviceRegistrationToken", "push-token-" + Random.nextInt(1_000_000))
        Robolectric.buildActivity(UserDashboardActivity::class.java).setup()
        // Registration is not done by the time setup returns, so the test waits for the flag
        // rather than asserting at once.
        waitUntil { app.getBoolPrefs("IsDeviceRegistered", false) }
    }

    @Test
    fun settingsRateAndShareTheApp() {
        SignedIn.user()
        val dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java).setup().get()
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_settings
        // Selecting the tab only starts the switch; idling the main looper lets the settings
        // screen attach so its buttons can be found.
        ShadowLooper.idleMainLooper()
        dashboard.findViewById<View>(R.id.btnRateApp).performClick()
        // nextStartedActivity removes the intent it returns, so the share check below sees the
        // chooser and not this store intent.
        assertEquals("market://details?id=ae.gov.dha.covid19", shadowOf(dashboard).nextStartedActivity.dataString)
        assertTrue(app.getBoolPrefs("HasUserRated", false))

        dashboard.findViewById<View>(R.id.btnShareApp).performClick()
        val chooser = shadowOf(dashboard).nextStartedActivity
        // The chooser carries the actual send intent in EXTRA_INTENT; the !! fails the test if it
        // is absent.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://applinks.example/share-app"))
    }

    @Test
    fun leavingAfterAHelpRequestAsksForARatingOnce() {
        SignedIn.user()
        app.setPref("IsGetHelpQuerryGenerated", true)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.onBackPressed()
        ShadowLooper.idleMainLooper()
        val dialog = dashboard.supportFragmentManager.findFragmentByTag("DIALOG_RATING") as DialogFragment
        dialog.requireView().findViewById<TextView>(R.id.btnPositive).performClick()
        // The store is started from the application rather than the activity, so the test reads
        // the application's shadow and expects FLAG_ACTIVITY_NEW_TASK, which Android needs to
        // start an activity outside an activity context.
        val store = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=ae.gov.dha.covid19", store.dataString)
        assertTrue(store.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(dashboard.isFinishing)

        // A fresh dashboard with the same preferences: no rating dialog this time, yet back still
        // finishes it, so the prompt is shown once only.
        val again = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        again.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertNull(again.supportFragmentManager.findFragmentByTag("DIALOG_RATING"))
        assertTrue(again.isFinishing)
    }
}
