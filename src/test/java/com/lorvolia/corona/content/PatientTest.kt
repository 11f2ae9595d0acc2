/*
 * Runs the patient's own screens under Robolectric against the backend that ApiManger reaches,
 * signing a patient in and starting UserDashboardActivity before each test. One test adds a family
 * member through the dialog on FamilyMembersListActivity and checks the dial intent for that
 * member's row. The other posts the doctor's messages straight to ChatApiService. It then checks
 * what ChatActivity shows, that it marks messages read and sends and stores the reply, and how it
 * formats message times.
 */
package com.lorvolia.corona.content

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.data.remote.ChatApiService
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.activities.FamilyMembersListActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.opened
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/** The patient's own screens, opened from the patient profile tab. */
@RunWith(RobolectricTestRunner::class)
class PatientTest {

    private lateinit var patientId: String
    private lateinit var dashboard: UserDashboardActivity
    /**
     * This is a getter, so each use builds a new request with the session token current at that
     * moment, and that token exists only after openProfile has signed the patient in.
     */
    private val chats get() = ApiManger.newRequest(ChatApiService::class.java, AppController.instance.sessionAccessToken)

    @Before
    fun openProfile() {
        patientId = SignedIn.patient().id
        dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java).setup().get()
    }

    @Test
    fun familyMembersAreListedAddedAndCalled() {
        waitUntil { dashboard.findViewById<View>(R.id.cvCallToFamily).isShown }
        dashboard.findViewById<View>(R.id.cvCallToFamily).performClick()
        val family = opened<FamilyMembersListActivity>(dashboard)
        family.findViewById<View>(R.id.btnAddFamilyMember).performClick()
        // Running the main looper lets the add-member dialog appear before getLatestDialog is
        // read.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etFullName).setText("Mona Saleh")
        dialog.findViewById<EditText>(R.id.etCountryCode).setText("971")
        dialog.findViewById<EditText>(R.id.etPhoneNumber).setText("501112233")
        dialog.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { family.shows("Mona Saleh") }
        val rows = family.findViewById<RecyclerView>(R.id.recyclerView)
        // The new member is expected as the last laid-out row. Its call icon should start a dial
        // intent that joins country code and phone with nothing between, so "971" and "501112233"
        // give "tel:971501112233".
        rows.getChildAt(rows.childCount - 1).findViewById<View>(R.id.ivCallIcon).performClick()
        val call = shadowOf(family).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:971501112233", call.dataString)
    }

    /**
     * Posts as doctor-1 and blocks on the server's answer, so the message is stored before the app
     * is asked to load it.
     */
    private fun say(text: String) = chats.post(hashMapOf("message" to text, "senderId" to "doctor-1",
        "receiverId" to patientId, "patientId" to patientId)).blockingGet()

    @Test
    fun chatWithTheDoctorShowsSendsAndMarksRead() {
        // The doctor's side is outside the app: the doctor writes first.
        say("How are you feeling today?")
        // The chat opens once the profile knows the assigned doctor.
        waitUntil {
            // The click is repeated inside the wait until a started activity is recorded, and
            // peekNextStartedActivity leaves that intent in place for opened to read.
            dashboard.findViewById<View>(R.id.ivChatDoctor).performClick()
            shadowOf(dashboard).peekNextStartedActivity() != null
        }
        val chat = opened<ChatActivity>(dashboard)
        waitUntil { chat.shows("How are you feeling today?") }
        // The open chat is expected to mark the doctor's message read, which leaves the server's
        // unread list for the patient empty.
        waitUntil { chats.getUnreadMessages(patientId).blockingGet().data.unreadMessages.isEmpty() }

        chat.findViewById<EditText>(R.id.etMessage).setText("Better, thank you")
        chat.findViewById<View>(R.id.btnSend).performClick()
        waitUntil { chat.shows("Better, thank you") }
        // The first entry returned is expected to be the newest one, the patient's reply, with the
        // patient as sender and doctor-1 as receiver.
        val stored = chats.get(patientId, 50, 0).blockingGet().data.chatData.first()
        assertEquals(listOf("Better, thank you", patientId, "doctor-1"), listOf(stored.message, stored.senderId, stored.receiverId))

        // The doctor answers; the push service tells the open chat, which reloads in the order written.
        say("Keep resting.")
        BaseAppController.newChatMessageNotification.value = true
        waitUntil { chat.shows("Keep resting.") }
        val rows = chat.findViewById<RecyclerView>(R.id.rvMessages)
        // RecyclerView children are only the rows laid out, so takeLast(3) compares the bottom
        // three visible rows with the conversation in the order it was written.
        val shown = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvMessage).text.toString() }
        assertEquals(listOf("How are you feeling today?", "Better, thank you", "Keep resting."), shown.takeLast(3))

        // The server's UTC times are shown in the phone's time zone.
        val zone = TimeZone.getDefault()
        // The default zone is changed before rebinding so the rows format their times in it. A UTC
        // createdAt of 10:00 should show as 02:00 PM in Asia/Dubai, four hours ahead.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"))
        try {
            // notifyDataSetChanged makes the bound rows rebind, and idleMainLooper runs that pass,
            // so tvTime is rewritten under the new zone.
            rows.adapter!!.notifyDataSetChanged()
            ShadowLooper.idleMainLooper()
            val sent = chats.get(patientId, 50, 0).blockingGet().data.chatData.first { it.message == "Keep resting." }
            val local = Instant.parse(sent.createdAt).atZone(ZoneId.of("Asia/Dubai"))
            assertEquals(DateTimeFormatter.ofPattern("MMM d, hh:mm a", Locale.getDefault()).format(local),
                rows.getChildAt(rows.childCount - 1).findViewById<TextView>(R.id.tvTime).text.toString())
        } finally {
            // The default zone is JVM-wide, so it is put back in finally, before later tests
            // format times.
            TimeZone.setDefault(zone)
        }
    }
}
