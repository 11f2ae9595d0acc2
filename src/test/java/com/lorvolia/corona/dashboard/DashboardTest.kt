/*
 * Exercises UserDashboardActivity under Robolectric with a signed-in user. The tests cover every
 * bottom-navigation tab and the screens its buttons start, recreation of the activity,
 * remote-config flags, an unreachable backend, the move and shopping permit modules with logout,
 * and the wristband in settings. The tab and click extensions drive the UI, and opened checks each
 * screen the dashboard should start. Several tests change process-wide state: remote config, the
 * current language, a system property and the permit controllers' static fields. They reset or
 * restore what they change, and withdrawConsoleValues runs after every test.
 */
package com.lorvolia.corona.dashboard

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorvolia.base.core.BaseActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.RemoteConfig
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.presentation.activities.ArticleDetailActivity
import com.lorvolia.corona.presentation.activities.GetHelpActivity
import com.lorvolia.corona.presentation.activities.HealthCardActivityV2
import com.lorvolia.corona.presentation.activities.InformationActivity
import com.lorvolia.corona.presentation.activities.LandingActivity
import com.lorvolia.corona.presentation.activities.PlacesActivity
import com.lorvolia.corona.presentation.activities.SupportFormActivity
import com.lorvolia.corona.presentation.activities.UpdateProfileActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.presentation.activities.VideoPlayerActivity
import com.lorvolia.corona.presentation.activities.VisaTypeActivity
import com.lorvolia.corona.presentation.activities.WebViewActivity
import com.lorvolia.corona.presentation.fragments.StubViewFragment
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.presentation.activities.MoveRequestOnBoardingActivity
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.presentation.activities.ShoppingRequestOnBoardingActivity
import com.lorvolia.permit.shopping.presentation.activities.ShoppingPermitsActivity
import com.lorvolia.permit.shopping.data.remote.ShoppingUserApiService
import com.lorvolia.smart.ble.domain.helpers.BLEDeviceType
import com.lorvolia.smart.ble.domain.models.BLEDevice
import com.lorvolia.smart.ble.presentation.fragments.BleConnectionFragment
import androidx.viewpager2.widget.ViewPager2
import com.lorvolia.base.ui.ViewPager2Adapter
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import androidx.fragment.app.DialogFragment
import org.robolectric.shadows.ShadowToast

/** The dashboard's tabs, permit cards and wristband as a signed-in user meets them on UserDashboardActivity. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /**
     * Runs after each test to drop values published through FirebaseRemoteConfig and put a default
     * RemoteConfig back on BaseAppController, so flags set by one test cannot hide or show modules
     * in the next.
     */
    @After
    fun withdrawConsoleValues() {
        FirebaseRemoteConfig.clear()
        BaseAppController.remoteConfig = RemoteConfig()
    }

    private fun UserDashboardActivity.tab(id: Int) {
        // Setting selectedItemId switches tabs the same way a tap on that bottom-navigation item
        // does.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = id
    }

    private fun UserDashboardActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun signedInUserUsesEveryTab() {
        SignedIn.user(name = "Omar Saleh")
        // The badge flag is stored as true first, so finding it false after the notifications tab
        // opens shows that the tab cleared it.
        AppController.instance.setPref("AnnouncementsNotificationsBadge", true)
        val screen = startDashboard()
        val d = screen.get()
        waitUntil { d.shows("Omar Saleh") && d.findViewById<RecyclerView>(R.id.rvHealthCards).adapter!!.itemCount == 1 }
        d.click(R.id.btnViewAll); d.opened<HealthCardActivityV2>()
        d.click(R.id.layoutUserInfo)
        // The edit screen is built from the intent the dashboard started, and the dashboard is
        // paused and stopped while the edit screen is in use. The restart and resume below then
        // replay a return to the dashboard, where the new name is expected.
        val edit = Robolectric.buildActivity(UpdateProfileActivity::class.java, d.opened<UpdateProfileActivity>()).setup().get()
        screen.pause().stop()
        edit.findViewById<EditText>(R.id.etFullName).setText("Omar Nasser")
        edit.findViewById<View>(R.id.btnSave).performClick()
        // Waiting for the edit screen to finish means the save has completed before the dashboard
        // is resumed.
        waitUntil { edit.isFinishing }
        screen.restart().resume()
        assertTrue(d.shows("Omar Nasser"))
        d.click(R.id.btnGetHelp); d.opened<GetHelpActivity>()
        d.click(R.id.ivPlaces); d.opened<PlacesActivity>()

        d.tab(R.id.navigation_guidelines)
        waitUntil { d.shows("Keep your distance") }
        d.findViewById<RecyclerView>(R.id.rvVideos).clickItem(0)
        assertEquals(ApiManger.BASE_URL_ASSETS + "edu-distance.mp4", d.opened<VideoPlayerActivity>().getStringExtra("VideoUrl"))
        val guidelines = d.supportFragmentManager.findFragmentByTag("GuidelinesFragment")!!
        // The second video row opens a child fragment tagged Guidelines inside GuidelinesFragment.
        // The second row of that list must start InformationActivity with CardType 0, and the -1
        // default makes a missing extra fail.
        d.findViewById<RecyclerView>(R.id.rvVideos).clickItem(1)
        waitUntil { guidelines.childFragmentManager.findFragmentByTag("Guidelines") != null }
        guidelines.requireView().findViewById<RecyclerView>(R.id.recyclerView).clickItem(1)
        assertEquals(0, d.opened<InformationActivity>().getIntExtra("CardType", -1))

        d.tab(R.id.navigation_updates)
        waitUntil { d.shows("440,000") }

        d.tab(R.id.navigation_notifications)
        waitUntil { d.shows("Free testing") }
        // The default passed is true, so false here can only come from a stored value.
        assertFalse(AppController.instance.getBoolPrefs("AnnouncementsNotificationsBadge", true))
        d.findViewById<RecyclerView>(R.id.rvAnnouncements).clickItem(0)
        assertEquals("announcement-1", d.opened<ArticleDetailActivity>().getStringExtra("ArticleId"))

        d.tab(R.id.navigation_settings)
        waitUntil { d.shows("Having trouble? Contact support") }
        d.click(R.id.btnUpdateProfile); d.opened<UpdateProfileActivity>()
        d.click(R.id.btnUpdateDocuments); d.opened<VisaTypeActivity>()
        d.click(R.id.btnPrivacyPolicy); d.opened<WebViewActivity>()
        d.click(R.id.btnHavingTrouble); d.opened<SupportFormActivity>()
        d.click(R.id.btnShareApp)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).nextStartedActivity.action)
        d.click(R.id.btnRateApp)
        assertEquals("market://details?id=ae.gov.dha.covid19", shadowOf(d).nextStartedActivity.dataString)
        d.click(R.id.btnChangeLanguage)
        ShadowLooper.idleMainLooper()
        val settings = d.supportFragmentManager.findFragmentByTag("SettingsFragment")!!
        val picker = settings.childFragmentManager.findFragmentByTag("LanguageDialog") as DialogFragment
        // Choosing the second entry in the language dialog should switch to Arabic: a new
        // UserDashboardActivity is started and this one finishes.
        shadowOf((picker.dialog as AlertDialog).listView).performItemClick(1)
        d.opened<UserDashboardActivity>()
        assertEquals("ar", BaseActivity.CURRENT_LANG)
        assertTrue(d.isFinishing)
        // CURRENT_LANG is read through BaseActivity rather than an instance, so it is set back to
        // English for the tests that follow.
        BaseActivity.CURRENT_LANG = "en"
    }

    @Test
    fun turningTheScreenKeepsOneCopyOfEachTab() {
        SignedIn.user()
        val screen = startDashboard()
        screen.get().tab(R.id.navigation_updates)
        waitUntil { screen.get().shows("440,000") }
        // Recreating after a tab has been shown checks that restored fragments are not added a
        // second time. The manager must hold six fragments, and no tag may repeat.
        screen.recreate()
        val tags = screen.get().supportFragmentManager.fragments.map { it.tag }
        assertEquals(6, tags.size)
        assertEquals(tags.distinct(), tags)
    }

    @Test
    fun remoteConfigFlagsHideTheModules() {
        SignedIn.user()
        // An empty config object leaves every module flag unset, so the permit button, the places
        // icon and the wristband layout are all expected to be gone.
        FirebaseRemoteConfig.publish("android_config", "{}")
        var d = openDashboard()
        assertEquals(View.GONE, d.findViewById<View>(R.id.fabPermitOptions).visibility)
        assertEquals(View.GONE, d.findViewById<View>(R.id.ivPlaces).visibility)
        assertEquals(View.GONE, d.findViewById<View>(R.id.layoutBLE).visibility)

        FirebaseRemoteConfig.publish("android_config", """{"mdl_status_move_permit":"up"}""")
        // The dashboard is opened again after publishing. With only the move permit up, its card
        // shows and the shopping card stays hidden.
        d = openDashboard()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.fabPermitOptions).visibility)
        assertEquals(View.GONE, d.findViewById<View>(R.id.cardShoppingPermit).visibility)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.cardMovePermit).visibility)
    }

    @Test
    fun unreachableServerGivesTheFailureMessageAndTheStubPage() {
        SignedIn.user()
        // The previous stub.backend value is kept and restored in finally, because a system
        // property outlives the test.
        val server = System.getProperty("stub.backend")
        System.setProperty("stub.backend", "http://127.0.0.1:9")
        try {
            val d = openDashboard()
            val pager = d.findViewById<ViewPager2>(R.id.statsViewPager)
            // When the stats cannot load, the pager's first page is expected to be a
            // StubViewFragment, and the latest toast should carry err_no_internet.
            waitUntil { (pager.adapter as? ViewPager2Adapter)?.createFragment(0) is StubViewFragment }
            waitUntil { ShadowToast.getTextOfLatestToast() == d.getString(R.string.err_no_internet) }
        } finally {
            System.setProperty("stub.backend", server)
        }
    }

    @Test
    fun permitCardsEnterTheModulesAndLogoutEndsEverySession() {
        // Both permit controllers' static fields are set to null by reflection before signing in,
        // so no controller kept from an earlier test in the same process carries over.
        MovePermitAppController::class.java.getDeclaredField("sharedController").apply { isAccessible = true }.set(null, null)
        ShoppingPermitAppController::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
        SignedIn.user()
        val d = openDashboard()
        d.click(R.id.fabPermitOptions)
        d.click(R.id.cardMovePermit)
        d.opened<MoveRequestOnBoardingActivity>()
        d.click(R.id.fabPermitOptions)
        d.click(R.id.cardShoppingPermit)
        d.opened<ShoppingRequestOnBoardingActivity>()
        // Entering the move module must have left that module an access token of its own.
        assertTrue(MovePermitAppController.getInstance().getPrefs("AccessToken").isNotEmpty())
        // once onboarded on the shopping server, the card opens the permits
        val shopping = ShoppingPermitAppController.getInstance()
        // The visa type is saved as resident on the shopping server, using that module's own token
        // and user id. After this, the same card should open ShoppingPermitsActivity instead of
        // onboarding.
        ApiManger.newRequest(ShoppingUserApiService::class.java, shopping.getPrefs("AccessToken")).updateUserVisaTypeDetail(
            ApiManger.BASE_URL_SHOPPING_API + "users/details/" + shopping.userId_2,
            hashMapOf("userVisaType" to ApiManger.createPartFromString("resident")), arrayListOf()).blockingGet()
        d.click(R.id.fabPermitOptions)
        d.click(R.id.cardShoppingPermit)
        d.opened<ShoppingPermitsActivity>()

        d.tab(R.id.navigation_settings)
        d.click(R.id.btnLogout)
        d.opened<LandingActivity>()
        // After logout the main session must be inactive, and both permit modules must have lost
        // their access tokens.
        assertFalse(AppController.instance.isSessionActive())
        assertEquals("", MovePermitAppController.getInstance().getPrefs("AccessToken"))
        assertEquals("", ShoppingPermitAppController.getInstance().getPrefs("AccessToken"))
    }

    @Test
    fun settingsTabRegistersTheConnectedWristbandAndReportsItsLoss() {
        val user = SignedIn.user()
        val d = openDashboard()
        d.tab(R.id.navigation_settings)
        val settings = d.supportFragmentManager.findFragmentByTag("SettingsFragment")!!
        val wristband = settings.childFragmentManager.findFragmentById(R.id.fragBleConnection) as BleConnectionFragment
        val device = BLEDevice(visibleName = "B7", model = BLEDeviceType.B7, macAddress = "AA:BB:CC:DD:EE:FF")
        // The fragment is told of a connection directly. Once it reports the device as registered,
        // the server copy should hold the MAC without colons, so AA:BB:CC:DD:EE:FF comes back as
        // AABBCCDDEEFF.
        wristband.onDeviceConnected(device)
        waitUntil { wristband.isDeviceRegisteredOnServer() }
        val token = AppController.instance.sessionAccessToken
        val saved = ApiManger.newRequest(UserApiService::class.java, token).getUserById(user.id).blockingGet().data
        assertEquals("AABBCCDDEEFF", saved.wearableDevices!![0].deviceID)
        val work = WorkManager.getInstance(d)
        // getWorkInfosByTag returns a future, and get() blocks for the list. Registration should
        // enqueue PeriodicWorker work, and losing the device should enqueue OneTimeWorker work.
        waitUntil { work.getWorkInfosByTag("PeriodicWorker").get().isNotEmpty() }
        wristband.onDeviceDisconnected(device)
        waitUntil { work.getWorkInfosByTag("OneTimeWorker").get().isNotEmpty() }
    }
}
