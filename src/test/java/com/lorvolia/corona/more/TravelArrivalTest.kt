/*
 * Walks a signed-in visitor through the arrival form and reads the result back in the travel
 * history. Helpers repeat the user's steps in order. form() waits for the travel request to exist,
 * tap() spaces clicks a second apart, travelInfo() opens the information fragment and chooses the
 * arrival mode on its sheet, and pick() chooses from a list dialog. The main looper is idled after
 * each step so that posted fragment transactions and dialogs have run before the next lookup. The
 * tests cover the full submission, keeping state across screen recreation, and refusing incomplete
 * input.
 */
package com.lorvolia.corona.more

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.corona.R
import com.lorvolia.corona.presentation.activities.PassengerInformationActivity
import com.lorvolia.corona.presentation.activities.TravelHistoryActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.fragments.TravelInfoFragment
import com.lorvolia.corona.presentation.fragments.TravelingBottomSheetFragment
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The arrival form (travel information, family travelling along, consent) and the travel history. */
@RunWith(RobolectricTestRunner::class)
class TravelArrivalTest {

    /**
     * Sets up the signed-in visitor and then builds the arrival form, so the form's start sees
     * that account.
     */
    private fun form(): PassengerInformationActivity {
        SignedIn.user(visaType = "visitor")
        val form = Robolectric.buildActivity(PassengerInformationActivity::class.java).setup().get()
        waitUntil { form.findViewById<View>(R.id.btnTravelInfo).isEnabled } // a new request is started
        return form
    }

    private fun PassengerInformationActivity.tap(id: Int) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS) // taps a second apart
        findViewById<View>(id).performClick()
        // Runs whatever the click posted, such as fragment commits or a dialog being shown.
        ShadowLooper.idleMainLooper()
    }

    /** Opens the travel information form and chooses how the traveller arrives, as the form asks first. */
    private fun travelInfo(form: PassengerInformationActivity, layout: Int): TravelInfoFragment {
        form.tap(R.id.btnTravelInfo)
        // After the tap the form's container holds the information fragment, and the fragment
        // shows the mode sheet through its child fragment manager.
        val info = form.supportFragmentManager.findFragmentById(R.id.container) as TravelInfoFragment
        // The sheet is committed after the fragment starts, so the test polls for it before
        // clicking a mode.
        waitUntil { info.childFragmentManager.findFragmentByTag("TravellingBottomSheet") != null }
        (info.childFragmentManager.findFragmentByTag("TravellingBottomSheet") as DialogFragment)
            .requireView().findViewById<View>(layout).performClick()
        // Lets the sheet close and the fragment switch to the chosen mode's fields before any
        // field is picked.
        ShadowLooper.idleMainLooper()
        return info
    }

    /**
     * The field opens an AlertDialog list, and the item is chosen by position. The latest dialog
     * must therefore be the one this field just opened.
     */
    private fun Fragment.pick(field: Int, item: Int) {
        requireView().findViewById<View>(field).performClick()
        ShadowLooper.idleMainLooper()
        // Positions index whatever list the dialog holds, so 0 and 1 are simply the first and
        // second entries.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(item)
        ShadowLooper.idleMainLooper()
    }

    private fun Fragment.type(field: Int, text: String) = requireView().findViewById<EditText>(field).setText(text)

    @Test
    fun aTravellerRegistersTheArrivalByAirWithFamilyAndSignatureThenSeesItInTheHistory() {
        val form = form()
        val info = travelInfo(form, R.id.layoutByAir)
        info.pick(R.id.etArrivalAirport, 0)
        info.pick(R.id.etArrivalAirportTerminal, 1)
        info.pick(R.id.etFinalDestination, 0)
        info.type(R.id.etFlightNumber, "EK 924")
        info.type(R.id.etDepartureAirport, "Cairo International")
        info.type(R.id.etArrivalDate, "2026-12-20") // as the date picker writes the picked day
        // Saving pops the information fragment off the back stack. An empty back stack means the
        // form is showing again.
        info.requireView().findViewById<View>(R.id.btnSave).performClick()
        waitUntil { form.supportFragmentManager.backStackEntryCount == 0 }
        // The form marks each completed step with the done label.
        assertTrue(form.shows(R.string.lbl_step_done))

        form.tap(R.id.btnAddFamilyMember)
        val member = form.supportFragmentManager.findFragmentByTag("FamilyInfo") as DialogFragment
        member.type(R.id.etFirstName, "Huda")
        member.type(R.id.etSurname, "Nasser")
        // The number is typed in lower case, as a user might enter it.
        member.type(R.id.etPassportNumber, "a1234567")
        // The value is read day first, then month: the row below shows the month named from the
        // middle part and the day from the first part.
        member.type(R.id.etDob, "03-05-2015")
        member.requireView().findViewById<View>(R.id.btnSave).performClick()
        waitUntil { form.shows("Huda Nasser") }
        assertTrue(form.shows("May 3, 2015"))
        val travellers = form.findViewById<RecyclerView>(R.id.rvTravellers)
        // Deleting the only row empties the list, so the travel request is submitted with no
        // family member.
        travellers.getChildAt(0).findViewById<View>(R.id.ivDelete).performClick()
        waitUntil { travellers.adapter?.itemCount == 0 }

        form.tap(R.id.btnConsent)
        val consent = form.supportFragmentManager.findFragmentByTag("ConsentSignature") as DialogFragment
        val pad = consent.requireView().findViewById<View>(R.id.signaturePad)
        // All three events share one time, with x running 20, 120, 220 and y at half of x. Down,
        // move and up make a single stroke, so the pad holds a signature when Save is pressed.
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 220f).forEach { (action, x) ->
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, x / 2, 0))
        }
        consent.requireView().findViewById<View>(R.id.btnSave).performClick()
        // Runs the save posted by the consent dialog before the form is submitted.
        ShadowLooper.idleMainLooper()

        form.tap(R.id.btnSubmit)
        waitUntil { form.isFinishing }
        // The form finishes and toasts the submitted message only once the request has gone
        // through.
        assertEquals(form.getString(R.string.msg_travel_request_submitted), ShadowToast.getTextOfLatestToast())

        // A fresh history screen loads its list from the backend, so it shows what the submission
        // stored.
        val history = Robolectric.buildActivity(TravelHistoryActivity::class.java).setup().get()
        // The ISO date typed in the arrival field is expected back as day, short month name, comma
        // and year.
        waitUntil { history.shows("20 Dec, 2026") }
        assertTrue(history.shows(R.string.lbl_by_air))
    }

    @Test
    fun turningTheScreenKeepsTheRequestTheStepsDoneAndTheOpenSheet() {
        SignedIn.user(visaType = "visitor")
        val screen = Robolectric.buildActivity(PassengerInformationActivity::class.java).setup()
        waitUntil { screen.get().findViewById<View>(R.id.btnTravelInfo).isEnabled }
        val info = travelInfo(screen.get(), R.id.layoutBySea)
        info.pick(R.id.etPortName, 0)
        info.type(R.id.etShipNameNumber, "MSC Bellissima")
        info.type(R.id.etArrivalDate, "2026-12-22")
        info.pick(R.id.etFinalDestination, 0)
        info.requireView().findViewById<View>(R.id.btnSave).performClick()
        waitUntil { screen.get().supportFragmentManager.backStackEntryCount == 0 }
        // The request id is kept so that recreation can be shown to reuse the same request rather
        // than start a new one.
        val request = AppController.currentTravelRequestId
        // recreate() runs the full destroy and create cycle that a rotation causes.
        screen.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals(request, AppController.currentTravelRequestId)
        assertTrue(screen.get().shows(R.string.lbl_step_done))

        screen.get().tap(R.id.btnTravelInfo)
        // Recreated with the mode sheet open; the fragment manager restores both the information
        // fragment and its child sheet.
        screen.recreate()
        val sheet = (screen.get().supportFragmentManager.findFragmentById(R.id.container) as TravelInfoFragment)
            .childFragmentManager.findFragmentByTag("TravellingBottomSheet")
        // The tag resolves to the restored sheet type itself, so the restored fragment is the
        // sheet and not something else under that tag.
        assertTrue(sheet is TravelingBottomSheetFragment)
    }

    @Test
    fun theFormRefusesMissingFieldsAndSubmitWaitsForEachStep() {
        val form = form()
        // Submit checks the steps in order, so with nothing done it asks for travel information
        // first.
        form.tap(R.id.btnSubmit)
        assertEquals(form.getString(R.string.msg_complete_travel_info), ShadowToast.getTextOfLatestToast())

        val info = travelInfo(form, R.id.layoutBySea)
        info.pick(R.id.etPortName, 0)
        info.requireView().findViewById<View>(R.id.btnSave).performClick()
        // Saving without the ship name sets that field's layout error to the field's own label
        // text.
        assertEquals(form.getString(R.string.lbl_ship_name_number),
            info.requireView().findViewById<TextInputLayout>(R.id.tilShipNameNumber).error)
        info.type(R.id.etShipNameNumber, "MSC Bellissima")
        info.type(R.id.etArrivalDate, "2026-12-21")
        info.pick(R.id.etFinalDestination, 1)
        // Moves the clock a second on so that the second Save is not dropped as a repeated tap.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        info.requireView().findViewById<View>(R.id.btnSave).performClick()
        waitUntil { form.supportFragmentManager.backStackEntryCount == 0 }

        // With travel information done but no signature, submit asks for consent next.
        form.tap(R.id.btnSubmit)
        assertEquals(form.getString(R.string.msg_sign_consent), ShadowToast.getTextOfLatestToast())
    }
}
