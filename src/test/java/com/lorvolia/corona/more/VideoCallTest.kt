/*
 * Tests video calls in both directions. Push messages are fed straight into
 * GMSFirebaseMessagingService, and the screens are driven by clicks and looper time. ring() sends
 * the CALL_START push and builds the call screen the service started. meetingStarted() checks the
 * hand-off to the Jitsi meeting activity and that the running-call flag follows the call screen's
 * life. Each test compares StubBackend's count of call-notification posts with a count read
 * beforehand, so the number of requests an action sends is asserted exactly.
 */
package com.lorvolia.corona.more

import com.lorvolia.corona.testing.SignedIn
import android.app.NotificationManager
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.services.GMSFirebaseMessagingService
import com.lorvolia.corona.presentation.activities.PatientDashboardActivity
import com.lorvolia.corona.testing.StubBackend
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import java.util.concurrent.TimeUnit
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The doctor's call arrives by push; the patient's call starts from the patient dashboard. */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    private val app get() = AppController.instance
    /**
     * Read fresh on every use, so a value kept before an action can be compared with one read
     * after it.
     */
    private val calls get() = StubBackend.served("POST", "notifications/callNotification")

    /**
     * Builds the real service, creates it and hands it a message whose data holds the action and
     * payload. The sender string is there only because the builder requires one.
     */
    private fun push(action: String, payload: String) = Robolectric.buildService(GMSFirebaseMessagingService::class.java)
        .create().get().onMessageReceived(RemoteMessage.Builder("calls@fcm.googleapis.com")
            .setData(mapOf("action" to action, "payload" to payload)).build())

    /** The doctor rings: the CALL_START push opens the incoming call screen. */
    private fun ring(): ActivityController<IncomingOutgoingCallActivity> {
        val me = SignedIn.patient()
        // The room id is the caller's id followed by the receiver's, which is why the room checked
        // later reads as the two ids joined.
        val session = """{"ejson":{"callInfo":{"userId":"doctor-1","userName":"Dr. Amal","role":"paramedic"},
            "receiverInfo":{"userId":"${me.id}","userName":"${me.name}","role":"user"},"notificationType":"CALL_START",
            "roomID":"doctor-1${me.id}","callType":1,"token":"room-token"}}"""
        push("CALL_START", session)
        // The service starts the call screen from the application, so the intent is taken from the
        // application's shadow.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(IncomingOutgoingCallActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(IncomingOutgoingCallActivity::class.java, intent).setup()
    }

    /** The meeting opens in the call SDK and the finished call screen is closed, as the system closes it. */
    private fun meetingStarted(room: String, call: ActivityController<IncomingOutgoingCallActivity>) {
        // Accepting, or the outgoing timer, finishes the call screen before the meeting opens.
        assertTrue(call.get().isFinishing)
        val meeting = shadowOf(app).nextStartedActivity
        assertEquals(JitsiMeetActivity::class.java.name, meeting.component?.className)
        assertEquals(room, meeting.getStringExtra(JitsiMeetActivity.EXTRA_ROOM))
        // The flag stays set while the call screen exists. Robolectric does not destroy a
        // finishing activity by itself, so the controller is walked through pause, stop and
        // destroy, after which the flag must be cleared.
        assertTrue(BaseActivity.IS_VIDEO_CALL_RUNNING)
        call.pause().stop().destroy()
        assertFalse(BaseActivity.IS_VIDEO_CALL_RUNNING)
    }

    @Test
    fun answeringTheDoctorsCallOpensTheMeetingAndLogsIt() {
        val before = calls
        val call = ring()
        val screen = call.get()
        assertTrue(screen.shows("Dr. Amal"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutInComing).visibility)
        // The incoming push posts exactly one notification, which accepting is expected to remove.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.size())
        screen.findViewById<View>(R.id.btnAcceptCall).performClick()
        assertEquals(0, notifications.size()) // the call's notification is cleared
        meetingStarted("doctor-1patient-1", call)
        waitUntil { calls == before + 2 } // the received and the responded call logs
    }

    @Test
    fun aRejectedCallIsReportedToTheDoctor() {
        val before = calls
        val screen = ring().get()
        screen.findViewById<View>(R.id.btnRejectCall).performClick()
        // Rejecting closes the ringing screen at once, and the reports to the backend follow
        // asynchronously.
        assertTrue(screen.isFinishing)
        waitUntil { calls == before + 3 } // received log, CALL_REJECT, rejected log
    }

    @Test
    fun theDoctorHangingUpClosesTheRingingScreen() {
        val screen = ring().get()
        // A CALL_END push needs no payload. The idle runs the close that it posts to the main
        // thread.
        push("CALL_END", "")
        ShadowLooper.idleMainLooper()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aCallUnansweredForThirtySecondsIsReportedAsMissed() {
        val before = calls
        val screen = ring().get()
        // The ring timeout runs on the main looper's clock, so advancing it thirty seconds fires
        // the timeout with no real waiting.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertTrue(screen.isFinishing)
        waitUntil { calls == before + 2 } // received log, CALL_MISSED
    }

    @Test
    fun thePatientCallsTheAssignedDoctorFromTheDashboard() {
        SignedIn.patient()
        val dashboard = Robolectric.buildActivity(PatientDashboardActivity::class.java).setup().get()
        // The dashboard loads the assigned doctor asynchronously, and the call button is tapped
        // only once that id is known.
        waitUntil { dashboard.assignedDoctorId == "doctor-1" }
        val before = calls
        dashboard.findViewById<View>(R.id.ivCallDoctor).performClick()
        waitUntil { calls == before + 2 } // the call notification and its log
        // The dashboard starts the call screen, and the same screen class shows its outgoing
        // layout for a call the patient makes.
        val intent = shadowOf(app).nextStartedActivity
        val call = Robolectric.buildActivity(IncomingOutgoingCallActivity::class.java, intent).setup()
        assertEquals(View.VISIBLE, call.get().findViewById<View>(R.id.layoutOutgoing).visibility)
        assertTrue(call.get().shows(R.string.lbl_doctor))
        // Two seconds of looper time pass before the outgoing screen is expected to have handed
        // over to the meeting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        meetingStarted("doctor-1patient-1", call)
    }
}
