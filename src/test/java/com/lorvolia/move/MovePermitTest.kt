/*
 * Tests the move permit module's jobs: adding, editing and deleting vehicles, requesting permits,
 * onboarding with a scanned ID, and the list of exempted professions. Before each test a new
 * account is signed up through UserRepository against StubBackend. The module's singleton
 * controller is rebuilt and the account's session and push token are stored in it. Screens are
 * then started as the main app starts them, and startedFrom() follows the intents each screen
 * fires. Some tests create data directly through the API services and read it back, so the state
 * the screens show can be checked against what the backend stores.
 */
package com.lorvolia.move

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.testing.StubBackend
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.presentation.activities.EIdScanningActivity
import com.lorvolia.move.request.R
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.data.remote.PermitApiService
import com.lorvolia.move.request.data.remote.VehicleApiService
import com.lorvolia.move.request.data.repos.UserRepository
import com.lorvolia.move.request.presentation.activities.AddMovePermitActivity
import com.lorvolia.move.request.presentation.activities.AddVehicleActivity
import com.lorvolia.move.request.presentation.activities.MovePermitListActivity
import com.lorvolia.move.request.presentation.activities.MoveRequestOnBoardingActivity
import com.lorvolia.move.request.presentation.activities.OccupationListActivity
import com.lorvolia.move.request.presentation.activities.VehicleListActivity
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The move permit jobs through the module's screens, started as the main app starts them, against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class MovePermitTest {

    /**
     * Set in signUp() before any test runs and kept for the whole test.
     */
    private lateinit var app: MovePermitAppController

    /** What the dashboard card does: a move account, its session stored, the main app's push token copied. */
    @Before
    fun signUp() {
        StubBackend.start()
        // The base controller must point at this test's application before the module controller
        // is built from it.
        BaseAppController.baseInstance = RuntimeEnvironment.getApplication()
        // the controller is a process-wide singleton: build it anew for this test's application
        MovePermitAppController::class.java.getDeclaredField("sharedController").apply { isAccessible = true }.set(null, null)
        // Adds a random seven-digit suffix so each test signs up with its own number, which is
        // also used as the email's local part and as the password.
        val phone = "+97150" + (1000000..9999999).random()
        val account = UserRepository().signUp(
            hashMapOf("fullName" to "Sara Ali", "phone" to phone, "email" to "$phone@mail.example",
                "password" to phone, "confirmPassword" to phone, "role" to "user")
        ).blockingGet()
        app = MovePermitAppController.getInstance()
        // The push token is stored before the session, as the main app's copy would already be
        // there.
        app.setPref("DeviceRegistrationToken", "push-token")
        app.saveUserSession(account.accessToken, account.user)
    }

    /**
     * Takes and checks the next started intent, then builds that screen from it so that its extras
     * arrive.
     */
    private inline fun <reified T : Activity> startedFrom(activity: Activity): T {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun vehicleList(): VehicleListActivity =
        Robolectric.buildActivity(VehicleListActivity::class.java).setup().get().also {
            // The form's origin and destination suggestions come from these move areas, so the
            // list is ready only once they have loaded.
            waitUntil { app.configDataViewModel!!.moveAreas.isNotEmpty() }
        }

    private fun select(activity: Activity, spinner: Int, position: Int) {
        activity.findViewById<Spinner>(spinner).setSelection(position)
        // The spinner's selection listener runs from posted work, and idling lets dependent fields
        // update.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Null until the dialog with that tag has been added and has a view.
     */
    private fun dialogView(activity: AddMovePermitActivity, tag: String): View? =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.view

    /** The public transport form of the vehicle list, filled but for the reason. */
    private fun permitForm(list: VehicleListActivity): AddMovePermitActivity {
        list.findViewById<View>(R.id.tvRequestPublicTransportMovePermit).performClick()
        val form = startedFrom<AddMovePermitActivity>(list)
        listOf(R.id.acOrigin to 0, R.id.acDestination to 1).forEach { (id, area) ->
            // the user taps the suggestion at this position
            form.findViewById<AutoCompleteTextView>(id).apply {
                // Calls the field's click listener with a ListView that holds the field's own
                // adapter, so a listener that reads its parent gets the suggestion at that
                // position.
                onItemClickListener.onItemClick(ListView(form).also { it.adapter = adapter }, null, area, area.toLong())
            }
        }
        form.findViewById<EditText>(R.id.etDate)
            .setText(SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Date(System.currentTimeMillis() + 86_400_000)))
        listOf(R.id.etTimeFrom to 9, R.id.etTimeTo to 10).forEach { (id, hour) ->
            form.findViewById<View>(id).performClick()
            ShadowLooper.idleMainLooper()
            // The picker the click just showed is the last fragment added.
            val picker = form.supportFragmentManager.fragments.last() as TimePickerDialog
            // Hours 9 and 10 with zero minutes and seconds give a one-hour window.
            picker.onTimeSetListener.onTimeSet(picker, hour, 0, 0)
            // Dismissed so the second field's picker becomes the last fragment in turn.
            picker.dismiss()
        }
        return form
    }

    @Test
    fun addedVehicleIsListed() {
        val list = vehicleList()
        // Device registration runs in the background once the list opens, and the test waits until
        // it is recorded in preferences.
        waitUntil { app.getBoolPrefs("IsDeviceRegistered", false) }
        list.findViewById<View>(R.id.fabAddCar).performClick()
        // Peek leaves the intent in place for startedFrom, and the same intent is later used to
        // hand the form's result back to the list.
        val request = shadowOf(list).peekNextStartedActivity()
        val form = startedFrom<AddVehicleActivity>(list)
        form.findViewById<EditText>(R.id.etPlateCode).setText("K")
        form.findViewById<EditText>(R.id.etPlateNumber).setText("24680")
        select(form, R.id.spCarMake, 1)
        select(form, R.id.spCarModel, 1)
        select(form, R.id.spVehicleType, 1)
        // Clicks the first entry of the form's list.
        form.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The save handler is called directly, and the View passed in only fills the parameter.
        form.btnSaveOnClick(View(form))
        waitUntil { form.isFinishing }
        // The list gets the form's own result code, as if the form had returned it, and reloads.
        shadowOf(list).receiveResult(request, shadowOf(form).resultCode, null)
        // The row shows the plate code and number separated by a space.
        waitUntil { list.shows("K 24680") }
        assertTrue(list.shows("Corolla"))
    }

    private fun rowMenu(list: VehicleListActivity, item: Int) {
        list.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.ivMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the chosen item from the row's menu.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun editedVehicleKeepsItsDetailsThenIsDeleted() {
        // The vehicle is created through the API before the list opens, so the list loads it on
        // start.
        ApiManger.newRequest(VehicleApiService::class.java, app.sessionAccessToken).addVehicle(
            userId = app.currentUser!!.id,
            params = hashMapOf("emirate" to "Dubai", "plateCode" to "D", "plateNumber" to "13579", "make" to "Nissan",
                "makeId" to "2", "model" to "Patrol", "modelId" to "22", "type" to "SUV", "typeId" to "2",
                "colors" to "Red", "colorsId" to "4")
        ).blockingGet()
        val list = vehicleList()
        waitUntil { list.shows("D 13579") }
        rowMenu(list, R.id.action_edit)
        val request = shadowOf(list).peekNextStartedActivity()
        val form = startedFrom<AddVehicleActivity>(list)
        // Only the plate number changes; the make, model and colour must come through the edit
        // unchanged.
        form.findViewById<EditText>(R.id.etPlateNumber).setText("97531")
        form.btnSaveOnClick(View(form))
        waitUntil { form.isFinishing }
        shadowOf(list).receiveResult(request, shadowOf(form).resultCode, null)
        waitUntil { list.shows("D 97531") }
        assertTrue(list.shows("Patrol") && list.shows("Red"))

        rowMenu(list, R.id.action_delete)
        (list.supportFragmentManager.findFragmentByTag("UpdateApp") as DialogFragment).requireView()
            .findViewById<View>(R.id.btnPositive).performClick()
        waitUntil { !list.shows("D 97531") }
        assertEquals(list.getString(R.string.msg_vehicle_deleted_successfully), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun requestedPermitIsListedAsPending() {
        val list = vehicleList()
        val form = permitForm(list)
        // The reason is left at the spinner's default, which the permit list later shows.
        form.btnApplyOnClick(View(form))
        waitUntil { dialogView(form, "Done") != null }
        assertEquals(form.getString(R.string.msg_query_submitted),
            dialogView(form, "Done")!!.findViewById<TextView>(R.id.tvMessage).text.toString())
        list.btnPublicTransportationOnClick(View(list))
        val permits = startedFrom<MovePermitListActivity>(list)
        // A newly requested permit is listed with PENDING status.
        waitUntil { permits.shows("PENDING") }
        assertTrue(permits.shows("Groceries"))
    }

    @Test
    fun permitWithoutAReasonIsRefused() {
        val form = permitForm(vehicleList())
        // Position 2 of the reason spinner reveals the free-text reason field.
        select(form, R.id.spReason, 2)
        val otherReason = form.findViewById<EditText>(R.id.etOtherReason)
        assertEquals(View.VISIBLE, otherReason.visibility)
        // Applying with that field empty sets an error on it and submits nothing.
        form.btnApplyOnClick(View(form))
        assertNotNull(otherReason.error)
        otherReason.setText("Pharmacy")
        form.btnApplyOnClick(View(form))
        waitUntil { dialogView(form, "Done") != null }
        // The account is new, so the only permit stored is the one just sent, and it carries the
        // typed reason as its comments.
        val stored = ApiManger.newRequest(PermitApiService::class.java, app.sessionAccessToken)
            .get(userId = app.currentUser!!.id, vehicleId = null, transportationId = null).blockingGet().data.moveRequests
        assertEquals(listOf("Pharmacy"), stored.map { it.userComments })
    }

    @Test
    fun onboardingUploadsTheScannedId() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MoveRequestOnBoardingActivity::class.java)
            .putExtra("CountryCode", "AE")
        val onboarding = Robolectric.buildActivity(MoveRequestOnBoardingActivity::class.java, intent).setup().get()
        // Choosing the ID card starts a screen after a short delay, and 100 ms of looper time lets
        // that start happen.
        onboarding.cardTypeEIDOnClick(View(onboarding))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The first screen started is answered with RESULT_OK and no data, after which the ID
        // scanner is started.
        shadowOf(onboarding).receiveResult(shadowOf(onboarding).nextStartedActivity, Activity.RESULT_OK, null)
        val scan = shadowOf(onboarding).nextStartedActivity
        assertEquals(EIdScanningActivity::class.java.name, scan.component?.className)
        // Three-byte files are enough to stand as the card's front and back pictures for the
        // upload.
        val (front, back) = listOf("front", "back").map { File(onboarding.cacheDir, "$it.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) } }
        val card = EmiratesInfo(idNumber = "784-1990-1234567-1", firstName = "Sara", lastName = "Ali",
            expiration = "2030-01-01T00:00:00.000Z", frontImgUrl = front.path, backImgUrl = back.path)
        shadowOf(onboarding).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("EmiratesInfo", card))
        // The upload and profile update run in the background, and the vehicle list is started
        // only after they finish.
        waitUntil { shadowOf(onboarding).peekNextStartedActivity() != null }
        assertEquals(VehicleListActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component?.className)
        // Onboarding with an ID card stores the visa type as citizen and keeps the card number in
        // the signed-in user's details.
        assertEquals("citizen", app.getPrefs("UserVisaType"))
        assertEquals("784-1990-1234567-1", app.currentUser?.userDetail?.emiratesIdInfo?.number)
    }

    @Test
    fun exemptedProfessionsAreListed() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MoveRequestOnBoardingActivity::class.java)
            .putExtra("CountryCode", "AE")
        val onboarding = Robolectric.buildActivity(MoveRequestOnBoardingActivity::class.java, intent).setup().get()
        (onboarding.supportFragmentManager.findFragmentByTag("Professions") as DialogFragment).requireView()
            .findViewById<View>(R.id.btnPositive).performClick()
        val professions = startedFrom<OccupationListActivity>(onboarding)
        // The list loads from the backend, so the test waits for an entry to appear.
        waitUntil { professions.shows("Doctor") }
    }
}
