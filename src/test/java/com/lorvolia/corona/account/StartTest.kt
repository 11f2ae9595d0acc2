/*
 * Tests the launch path from the launcher splash through its gates: language choice and the rules
 * sheet on a first run, fetching a stored user, session errors, the network and device checks, and
 * maintenance and update decisions from remote config. Each launch starts the stub backend and
 * builds SplashActivity from a launcher intent, and the flags and preferences set before launch
 * decide how far the splash gets. Remote config is global, so tests publish values into
 * FirebaseRemoteConfig and the after hook clears them and puts back the original config object.
 */
package com.lorvolia.corona.account

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.base.ui.activities.SafetynetCheckerActivity
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.presentation.activities.LandingActivity
import com.lorvolia.corona.presentation.activities.SplashActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.StubBackend
import com.lorvolia.corona.testing.opened
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The text of the message dialog (WarningDialogFragment) shown under [tag]. */
fun FragmentActivity.dialogText(tag: String): String? {
    // Idles first so pending fragment transactions are committed; a missing tag, a fragment that
    // is not a DialogFragment, or a view not yet created all give null rather than an exception.
    ShadowLooper.idleMainLooper()
    val dialog = supportFragmentManager.findFragmentByTag(tag) as? DialogFragment
    return dialog?.view?.findViewById<TextView>(R.id.tvMessage)?.text?.toString()
}

/** The start and its gates: the launcher's splash from a first run on, against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app get() = AppController.instance
    /**
     * Captured when JUnit builds the instance, which it does afresh for every test, so each test
     * restores the config it started with.
     */
    private val remoteConfig = BaseAppController.remoteConfig

    @After
    fun withdrawConsoleValues() {
        // Published values are withdrawn before the saved object goes back, so neither a published
        // value nor a replaced config reaches the next test.
        FirebaseRemoteConfig.clear()
        BaseAppController.remoteConfig = remoteConfig
    }

    private fun launch(): SplashActivity {
        StubBackend.start()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, SplashActivity::class.java.name)
        // setup() drives the activity through create, start and resume, so the splash has begun
        // its checks when this returns.
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /**
     * Marks the device check, the language choice and the rules sheet as already done, so the
     * tests that call this reach the remote-config decisions.
     */
    private fun behindTheChecks() {
        AppController.isSafetynetPassed = true
        app.setPref("IsLanguageSelected", true)
        app.setPref("ShowSop", false)
    }

    @Test
    fun firstRunPicksALanguageShowsTheRulesAndGetStartedOpensLanding() {
        AppController.isSafetynetPassed = true
        val splash = launch()
        ShadowLooper.idleMainLooper()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Get started stays hidden while no language has been chosen.
        assertFalse(splash.findViewById<TextView>(R.id.btnGetStarted).isShown)
        // Position 1 of the picker is the choice the next assertions show as Arabic; the splash
        // then restarts itself and finishes.
        shadowOf(picker.listView).performItemClick(1)

        val restarted = opened<SplashActivity>(splash)
        assertTrue(splash.isFinishing)
        assertEquals("ar", app.currentLanguageCode)
        // restarted in Arabic: its button and the onboarding pages (GET splashs) in that language
        waitUntil { restarted.shows("ابدأ") && restarted.shows("ابق آمناً") }
        // the rules sheet comes up half a second later; "got it" keeps it away from then on
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        // single() fails unless exactly one dialog fragment is attached, so the sheet must be the
        // only dialog on screen.
        val sheet = restarted.supportFragmentManager.fragments.single { it is DialogFragment } as DialogFragment
        sheet.requireView().findViewById<TextView>(R.id.btnGotIt).performClick()
        assertFalse(app.getBoolPrefs("ShowSop", true))
        // remote config as published: nothing, so the shipped defaults keep every module up
        val config = BaseAppController.remoteConfig
        // Any one module flag being true fails this check.
        assertFalse(config.isMovePermitUnderMaintenance || config.isShoppingPermitUnderMaintenance || config.isBleModuleUnderMaintenance || config.isPlacesModuleDown)

        restarted.findViewById<TextView>(R.id.btnGetStarted).performClick()
        opened<LandingActivity>(restarted)
    }

    @Test
    fun aStoredUserIsFetchedAndGetStartedOpensTheDashboard() {
        val user = SignedIn.user()
        // the profile changed on the server since the user was stored
        ApiManger.newRequest(UserApiService::class.java, app.sessionAccessToken)
            .updateUser(user.id, hashMapOf("fullName" to "Layla Haddad Saleh")).blockingGet()
        val splash = launch()
        // The button shows only once the start has finished, so waiting on it also puts the name
        // check after the user fetch.
        waitUntil { splash.findViewById<TextView>(R.id.btnGetStarted).isShown }
        assertEquals("Layla Haddad Saleh", app.currentUser?.name)
        splash.findViewById<TextView>(R.id.btnGetStarted).performClick()
        // Reads the component without opening the screen; the class name is enough to tell the
        // dashboard from landing.
        assertEquals(UserDashboardActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun anExpiredSessionIsToldOnTheSplash() {
        SignedIn.user()
        app.setPref("AccessTo ken", "expired")
        val splash = launch()
        waitUntil { ShadowToast.getTextOfLatestToast() == splash.getString(R.string.toast_err_session) }
    }

    @Test
    fun theStartStopsWithoutANetworkAndWhenTheDeviceCheckFails() {
        app.setPref("IsLanguageSelected", true)
        app.setPref("ShowSop", false)
        // The current network is kept so it can be restored for the second launch.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        var splash = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The no-internet message appears in a plain AlertDialog and is read through the platform
        // message id.
        assertEquals(splash.getString(R.string.err_no_internet), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // no Play services here, so the device check fails
        connectivity.setActiveNetworkInfo(network)
        splash = launch()
        // peek leaves the intent queued so opened can still take it.
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        opened<SafetynetCheckerActivity>(splash)
        // The failed check leaves the flag false after the launch.
        assertFalse(AppController.isSafetynetPassed)
    }

    @Test
    fun remoteConfigPutsTheAppUnderMaintenance() {
        behindTheChecks()
        FirebaseRemoteConfig.publish("server_status", "down")
        var splash = launch()
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertTrue(opened<MaintenanceActivity>(splash).shows(R.string.msg_maintenance))

        // Cleared between launches so the second case shows that android_config alone is enough,
        // without server_status still set to down.
        FirebaseRemoteConfig.clear()
        FirebaseRemoteConfig.publish("android_config", """{"app_status_covid":"down"}""")
        splash = launch()
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        opened<MaintenanceActivity>(splash)
    }

    @Test
    fun aNewerVersionAsksForTheUpdate() {
        behindTheChecks()
        FirebaseRemoteConfig.publish("android_config", """{"app_version_covid":76,"app_status_covid":"up"}""")
        val splash = launch()
        waitUntil { splash.supportFragmentManager.findFragmentByTag("UpdateApp") != null }
        val dialog = splash.supportFragmentManager.findFragmentByTag("UpdateApp") as DialogFragment
        // Idles so the dialog's view exists before its button is looked up.
        ShadowLooper.idleMainLooper()
        dialog.requireView().findViewById<TextView>(R.id.btnPositive).performClick()
        assertEquals("market://details?id=ae.gov.dha.covid19", shadowOf(splash).nextStartedActivity.dataString)
        // Accepting the update opens the store and closes the splash.
        assertTrue(splash.isFinishing)
    }
}
