/*
 * Tests the get-help screen: calling helplines, directions to hospitals, and submitting an inquiry
 * for oneself or for someone else. Before each test the device gets location permission, an
 * enabled GPS provider and a recent last-known fix; then get help is opened from the dashboard and
 * the inquiry form is shown. submit() drives the two-dialog flow, disclaimer then confirmation,
 * and reports success by whether the screen finished, so the tests can read results back from the
 * server and preferences.
 */
package com.lorvolia.corona.content

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.InquiriesApiService
import com.lorvolia.corona.presentation.activities.GetHelpActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.opened
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.tap
import com.lorvolia.corona.testing.waitUntil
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GetHelpTest {

    /**
     * Set in the before hook; every test and helper works on this one screen.
     */
    private lateinit var help: GetHelpActivity

    /** The location host knows where the device is; the user opens get help from the dashboard. */
    @Before
    fun openGetHelp() {
        SignedIn.user()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // The current time makes the fix recent, and this latitude and longitude pair is what
            // the inquiry is expected to carry.
            latitude = 25.2048; longitude = 55.2708; time = System.currentTimeMillis()
        })
        val dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java).setup().get()
        dashboard.findViewById<View>(R.id.btnGetHelp).performClick()
        help = opened(dashboard)
        // Waits for the helplines and hospitals to load before the form is opened.
        waitUntil { help.shows("DHA") && help.shows("Rashid Hospital") }
        help.findViewById<View>(R.id.btnSubmitInquiryLayout).performClick()
    }

    private fun type(id: Int, text: String) = help.findViewById<EditText>(id).setText(text)

    /** Submits, accepts the disclaimer and the confirmation; true when the server took it. */
    private fun submit(): Boolean {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // past the button's double-tap guard
        // Counting shown dialogs before the click tells whether the click opened a new one; no new
        // dialog means validation stopped the form.
        val before = ShadowDialog.getShownDialogs().size
        help.findViewById<View>(R.id.btnSubmitInquiry).performClick()
        ShadowLooper.idleMainLooper()
        if (ShadowDialog.getShownDialogs().size == before) return false
        pressInDialog(R.id.btnPositive)
        val message = help.getString(R.string.msg_query_submitted)
        // The message is checked so that the second press lands on the confirmation and not on the
        // disclaimer.
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text == message }
        pressInDialog(R.id.btnPositive)
        // Finishing after the confirmation is the sign that the server accepted the inquiry.
        return help.isFinishing
    }

    @Test
    fun inquiryForMyselfCarriesMyLocation() {
        type(R.id.etComments, "Fever since yesterday")
        assertTrue(submit())
        // Reads the inquiry back from the server with the session token and the user's id.
        val sent = ApiManger.newRequest(InquiriesApiService::class.java, AppController.instance.sessionAccessToken)
            .get(AppController.instance.currentUser!!.id).blockingGet().data.inquiries
        assertEquals("Fever since yesterday", sent.userComments)
        // Latitude comes before longitude, matching the last known location set up earlier.
        assertEquals(listOf(25.2048, 55.2708), sent.coordinates)
        assertTrue(AppController.instance.getBoolPrefs("IsGetHelpQuerryGenerated", false))
    }

    @Test
    fun helplinesDialAndHospitalsShowTheWay() {
        help.tap("DHA")
        assertEquals("tel:800342", shadowOf(help).nextStartedActivity.dataString)
        help.tap("Rashid Hospital")
        pressInDialog(R.id.btnNegative)
        // The negative button of the hospital dialog starts a directions intent whose data ends
        // with the hospital's coordinates.
        assertTrue(shadowOf(help).nextStartedActivity.dataString!!.endsWith("destination=25.2366,55.3155"))
    }

    @Test
    fun reportAboutSomeoneElse() {
        help.findViewById<View>(R.id.rbOthers).performClick()
        assertTrue(help.findViewById<View>(R.id.layoutGetHelpForOthers).isShown)
        type(R.id.etName, "Omar Haddad")
        type(R.id.etPhoneNumber, "0501234567")
        assertTrue(submit())
    }

    @Test
    fun validationKeepsAnIncompleteFormFromTheServer() {
        // With nothing typed, submit opens no dialog and puts an error on the comments field.
        assertFalse(submit())
        assertNotNull(help.findViewById<EditText>(R.id.etComments).error)
        help.findViewById<View>(R.id.rbOthers).performClick()
        // Switching to someone else makes phone and name required as well.
        assertFalse(submit())
        type(R.id.etPhoneNumber, "0501234567")
        assertFalse(submit())
        type(R.id.etName, "Omar Haddad")
        // Comments are still empty here, so a report about someone else needs only the name and
        // phone.
        assertTrue(submit())
    }
}
