/*
 * Checks the patient side of UserDashboardActivity for patients seeded by SignedIn.patient. It
 * covers the quarantine countdown, the stored check-in location, chat and calls to the doctor, the
 * family call list, and the help sheet with check-in. A second patient with no doctor and no
 * location permission is answered with fragments instead of the usual screens.
 */
package com.lorvolia.corona.dashboard

import com.lorvolia.corona.testing.SignedIn
import android.Manifest
import android.view.View
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.RemoteConfig
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.activities.FamilyMembersListActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The patient sheet and the patient dashboard, for the seeded patients logged in by OTP. */
@RunWith(RobolectricTestRunner::class)
class PatientDashboardTest {

    /**
     * remoteConfig is static, so it is put back to its default after each test.
     */
    @After
    fun withdrawConsoleValues() {
        FirebaseRemoteConfig.clear()
        BaseAppController.remoteConfig = RemoteConfig()
    }

    private fun UserDashboardActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun patientSeesQuarantineReachesTheDoctorAndChecksIn() {
        SignedIn.patient()
        // Granting fine and background location lets the dashboard go on to its check-in work. The
        // second test grants neither.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val d = openDashboard()
        // "10" is the quarantine day count worked out from the seeded patient's data.
        waitUntil { d.findViewById<TextView>(R.id.tvQuarantineDays).text.toString() == "10" }
        assertTrue(d.shows("Sample Patient"))
        // The check-in location is kept in prefs as "latitude,longitude" once the dashboard has
        // fetched it.
        waitUntil { AppController.instance.getPrefs("UserCheckInLocation") == "25.2048,55.2708" }
        d.click(R.id.ivChatDoctor)
        assertEquals("doctor-1", d.opened<ChatActivity>().getStringExtra("ReceiverId"))
        d.click(R.id.ivCallDoctor)
        d.opened<IncomingOutgoingCallActivity>()
        d.click(R.id.cvCallToFamily)
        d.opened<FamilyMembersListActivity>()

        d.click(R.id.btnGetHelp)
        // Get help must open the bottom sheet. Only the hidden state is ruled out, so either
        // collapsed or expanded passes.
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, d.bottomSheet.state)
        d.click(R.id.btnCheckIn)
        // Checking in is confirmed by a toast and reveals the alerts layout.
        assertEquals(d.getString(R.string.msg_checked_in), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.layoutAlerts).visibility)
    }

    @Test
    fun patientWithoutDoctorOrLocationPermissionIsTold() {
        // The phone number selects a different seeded patient, one without a doctor.
        SignedIn.patient("+971500000002")
        val d = openDashboard()
        // With no location permission granted, the dashboard adds a fragment tagged "Tag", yet
        // this patient's own check-in location is still stored.
        waitUntil { d.supportFragmentManager.findFragmentByTag("Tag") != null }
        waitUntil { AppController.instance.getPrefs("UserCheckInLocation") == "25.1,55.2" }
        d.click(R.id.ivCallDoctor)
        val profile = d.supportFragmentManager.findFragmentByTag("PatientProfileFragment")!!
        // With no doctor assigned, the call button adds a "CallDoctor" child fragment to the
        // patient profile instead of starting a call.
        waitUntil { profile.childFragmentManager.findFragmentByTag("CallDoctor") != null }
    }
}
