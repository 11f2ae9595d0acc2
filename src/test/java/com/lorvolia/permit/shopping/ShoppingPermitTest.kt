/*
 * Exercises the shopping permit flow against the stub backend: onboarding with a scanned Emirates
 * ID, requesting a time slot and opening its QR code, and the refusal of a repeated booking.
 * Before each test, baseInstance is set to the Robolectric application, the controller is fetched,
 * and a new user is signed up through UserRepository with the session saved. Screens are built one
 * at a time from the intents their starters queued, and results are passed back with
 * receiveResult.
 */
package com.lorvolia.permit.shopping

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.corona.testing.StubBackend
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.presentation.activities.EIdScanningActivity
import com.lorvolia.docs.scans.presentation.activities.ScanningTutorialActivity
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.data.repos.UserRepository
import com.lorvolia.permit.shopping.presentation.activities.ByMallPermitsActivity
import com.lorvolia.permit.shopping.presentation.activities.MallsListActivity
import com.lorvolia.permit.shopping.presentation.activities.QRCodePermitActivity
import com.lorvolia.permit.shopping.presentation.activities.ShoppingPermitsActivity
import com.lorvolia.permit.shopping.presentation.activities.ShoppingRequestOnBoardingActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShoppingPermitTest {

    private lateinit var controller: ShoppingPermitAppController

    /** What the dashboard card does first: hand over the push token, sign up on the shopping server, store the session. */
    @Before
    fun signUp() {
        StubBackend.start()
        BaseAppController.baseInstance = RuntimeEnvironment.getApplication()
        controller = ShoppingPermitAppController.getInstance()
        controller.setPref("DeviceRegistrationToken", "push-token")
        // A random eight-digit suffix keeps each run's phone, e-mail and password unique on the
        // server that all sandboxes share; the one value fills all three.
        val phone = "+9715" + (10000000..99999999).random()
        val body = hashMapOf("fullName" to "Sara Shopper", "phone" to phone, "email" to "$phone@user.example",
            "password" to phone, "confirmPassword" to phone, "role" to "user")
        val response = UserRepository().signUp(body).blockingGet()
        controller.saveUserSession(response.accessToken, response.user)
    }

    /**
     * Unlike the shared tap, this takes the first match whether it is shown or not and climbs to
     * the view whose parent is a RecyclerView, clicking the whole row. Text outside a list makes
     * the climb end in a failed cast.
     */
    private fun Activity.tap(text: String) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var row = found.first()
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
    }

    /** Chooses a mall and one of its slots for today on the request screen and sends the request. */
    private fun request(mall: String, slot: String, intent: Intent? = null): MallsListActivity {
        // A null intent opens the screen directly, while the permits test passes the intent that
        // its add button queued.
        val screen = Robolectric.buildActivity(MallsListActivity::class.java, intent).setup().get()
        waitUntil { screen.shows(mall) }
        screen.tap(mall)
        // The slots appear only after the chosen mall's request answers, so a second wait is
        // needed before tapping one.
        waitUntil { screen.shows(slot) }
        screen.tap(slot)
        screen.findViewById<View>(R.id.btnRequestPermit).performClick()
        return screen
    }

    @Test
    fun onboardingUploadsTheScannedIdAndOpensThePermits() {
        val onboarding = Robolectric.buildActivity(ShoppingRequestOnBoardingActivity::class.java).setup().get()
        onboarding.findViewById<View>(R.id.cardTypeEID).performClick()
        // Advances the looper by 100 ms so that work the card click posts within that time runs
        // before the queue is read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        val tutorial = shadowOf(onboarding).nextStartedActivityForResult
        assertEquals(ScanningTutorialActivity::class.java.name, tutorial.intent.component?.className)
        // Cancelling the tutorial is followed by the scanner starting, which the next assertion
        // checks.
        shadowOf(onboarding).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null)
        val scanner = shadowOf(onboarding).nextStartedActivityForResult
        assertEquals(EIdScanningActivity::class.java.name, scanner.intent.component?.className)
        // Emptying the queue leaves only what the scan result starts for the wait below.
        shadowOf(onboarding).clearNextStartedActivities()

        // the scanner's answer: both sides of the card and what was read from them
        val side = { name: String -> Uri.fromFile(File(onboarding.cacheDir, name).apply { writeBytes(ByteArray(64)) }).toString() }
        // Each side of the card is a 64-byte file in the cache directory, handed over as its file
        // URI string.
        val card = EmiratesInfo(idNumber = "784-1990-1234567-1", firstName = "Sara", lastName = "Shopper",
            expiration = "2030-01-01T00:00:00.000Z", frontImgUrl = side("front.jpg"), backImgUrl = side("back.jpg"))
        shadowOf(onboarding).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("EmiratesInfo", card))
        // The upload goes to the stub server, so the next screen starts only once its answer comes
        // back; peeking waits without taking the intent from the queue.
        waitUntil { shadowOf(onboarding).peekNextStartedActivity() != null }

        val next = shadowOf(onboarding).nextStartedActivity
        assertEquals(ShoppingPermitsActivity::class.java.name, next.component?.className)
        assertTrue(controller.isSessionActive)
        val permits = Robolectric.buildActivity(ShoppingPermitsActivity::class.java, next).setup().get()
        assertTrue(permits.shows("784-1990-1234567-1"))
    }

    @Test
    fun requestingATimeSlotAddsAnUpcomingPermitWithItsQrCode() {
        val permits = Robolectric.buildActivity(ShoppingPermitsActivity::class.java).setup().get()
        // The new user has no permits yet, so the empty-state image shows that loading has
        // finished.
        waitUntil { permits.findViewById<View>(R.id.ivStubImage).visibility == View.VISIBLE }
        permits.findViewById<View>(R.id.fabAddPermit).performClick()
        val requestIntent = shadowOf(permits).nextStartedActivityForResult
        assertEquals(MallsListActivity::class.java.name, requestIntent.intent.component?.className)

        val malls = request("Mall of the Emirates", "Noon", requestIntent.intent)
        waitUntil { malls.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(malls).resultCode)
        // No result is delivered between the two screens automatically, so the permits screen gets
        // RESULT_OK here and is then expected to list the new permit.
        shadowOf(permits).receiveResult(requestIntent.intent, Activity.RESULT_OK, null)
        waitUntil { permits.shows("Mall of the Emirates") }

        permits.tap("Mall of the Emirates")
        val byMallIntent = shadowOf(permits).nextStartedActivityForResult.intent
        val byMall = Robolectric.buildActivity(ByMallPermitsActivity::class.java, byMallIntent).setup().get()
        // the upcoming tab lists the permit, the past tab nothing
        val rows = { byMall.supportFragmentManager.fragments.map { it.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount } }
        // Counts are read per fragment in the manager's order; a list with no adapter yet gives
        // null, so the wait also covers lists that are still loading.
        waitUntil { rows() == listOf(1, 0) }
        assertTrue(byMall.shows("Accepted") && byMall.shows("12:00 to 14:00"))

        byMall.findViewById<View>(R.id.ivQRCode).performClick()
        val qrIntent = shadowOf(byMall).nextStartedActivity
        val qr = Robolectric.buildActivity(QRCodePermitActivity::class.java, qrIntent).setup().get()
        assertTrue(qr.shows("Noon | 12:00 to 14:00") && qr.shows("Sara Shopper"))
        // A drawable on the QR view shows that a code was produced for the permit.
        assertNotNull(qr.findViewById<ImageView>(R.id.ivQRCode).drawable)
    }

    @Test
    fun aSlotAlreadyBookedIsRefused() {
        // The same user asks for the same mall and slot twice; the first request must finish
        // before the second is sent.
        val first = request("City Centre Deira", "Morning")
        waitUntil { first.isFinishing }
        val again = request("City Centre Deira", "Morning")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This time slot is full or already booked by you", ShadowToast.getTextOfLatestToast())
        // The refused request leaves the screen open, while an accepted one finishes it.
        assertFalse(again.isFinishing)
    }
}
