/*
 * Builds GMSFirebaseMessagingService with Robolectric and calls its callbacks directly, as the
 * messaging host would. A new token must register the device. Each message action is sent as a
 * RemoteMessage whose data holds title, body, action and a JSON payload. Effects are read from app
 * prefs, from posted notifications through the NotificationManager shadow, and from activities
 * started on the application. The last test follows a notification's content intent through
 * SplashActivity.
 */
package com.lorvolia.corona.dashboard

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.services.GMSFirebaseMessagingService
import com.lorvolia.corona.presentation.activities.ArticleDetailActivity
import com.lorvolia.corona.presentation.activities.SplashActivity
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The messaging host hands GMSFirebaseMessagingService a token and messages. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * Both are getters, so every use reads the current application and controller.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppController.instance

    private fun service() = Robolectric.buildService(GMSFirebaseMessagingService::class.java).create().get()

    /**
     * Builds a data-only message. The payload is a raw string, so its shape comes entirely from
     * each test.
     */
    private fun message(action: String, payload: String) = RemoteMessage.Builder("sender@fcm.googleapis.com")
        .setData(mapOf("title" to "COVID-19", "body" to "News", "action" to action, "payload" to payload)).build()

    /**
     * Lists every notification posted so far through the shadowed NotificationManager.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Here "ejson" is itself an escaped JSON string holding the id, unlike the other payloads,
     * which nest an object.
     */
    private val announcement = """{"ejson":"{\"_id\":\"announcement-1\"}"}"""

    @Test
    fun newTokenRegistersTheDevice() {
        SignedIn.user()
        service().onNewToken("push-token-1")
        // Registration runs asynchronously. Once the flag is stored, the saved token must equal
        // the one given.
        waitUntil { prefs.getBoolPrefs("IsDeviceRegistered", false) }
        assertEquals("push-token-1", prefs.getPrefs("DeviceRegistrationToken"))
    }

    @Test
    fun eachActionGivesItsNotificationBadgeDialogOrScreen() {
        SignedIn.user()
        val push = service()
        push.onMessageReceived(message("ANNOUNCEMENTS", announcement))
        assertTrue(prefs.getBoolPrefs("AnnouncementsNotificationsBadge", false))
        push.onMessageReceived(message("CHAT_MESSAGE", """{"ejson":{"senderId":"doctor-1"}}"""))
        assertTrue(prefs.getBoolPrefs("ChatNotificationBadge", false))
        push.onMessageReceived(message("INQUIRY_UPDATE", """{"ejson":{"message":"Your test is booked"}}"""))
        push.onMessageReceived(message("INQUIRY_UPDATE", "")) // skipped: no notification, the booked message stays
        push.onMessageReceived(message("GEOFENCE_UPDATE", """{"ejson":{"centroid":[25.2,55.3],"radius":120}}"""))
        assertEquals("25.2,55.3", prefs.getPrefs("UserCheckInLocation"))
        assertEquals(120f, prefs.getFloatPrefs("UserCheckInRadius", 0f))
        // Three notifications: the announcement, the chat and the first inquiry update. The
        // geofence message and the skipped one post none.
        assertEquals(3, notifications().size)
        push.onMessageReceived(message("CALL_START", """{"ejson":{"callInfo":{"userId":"doctor-1","userName":"Dr. Amina Saleh",
            "role":"paramedic"},"receiverInfo":{"userId":"u","userName":"me","role":"user"},"notificationType":"CALL_START",
            "roomID":"room-1","callType":1,"token":"t"}}"""))
        // CALL_START opens the call screen at once instead of posting a notification.
        assertEquals(IncomingOutgoingCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        push.onMessageReceived(message("INFECTED", "{}"))
        // INFECTED turns the current user into a patient and restarts the app through
        // SplashActivity.
        assertTrue(prefs.currentUser!!.isPatient)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val dashboard = openDashboard()
        // The stored inquiry message reappears as a WarningDialogFragment tagged "InquiryUpdate"
        // when the dashboard next opens.
        val update = dashboard.supportFragmentManager.findFragmentByTag("InquiryUpdate") as WarningDialogFragment
        assertEquals("Your test is booked", update.arguments?.getString("message"))

        push.onMessageReceived(message("LOGOUT", "{}"))
        // A LOGOUT message alone ends the session.
        assertFalse(prefs.isSessionActive())
    }

    @Test
    fun tappingANotificationRoutesThroughTheSplash() {
        SignedIn.user()
        val push = service()
        push.onMessageReceived(message("ANNOUNCEMENTS", announcement))
        push.onMessageReceived(message("CHAT_MESSAGE", """{"ejson":{"senderId":"doctor-1"}}"""))
        // savedIntent is the intent each notification's PendingIntent would fire. Each carries its
        // action as "NotificationAction".
        val taps = notifications().map { shadowOf(it.contentIntent).savedIntent }
        assertEquals(setOf("ANNOUNCEMENTS", "CHAT_MESSAGE"), taps.map { it.getStringExtra("NotificationAction") }.toSet())
        val tap = taps.first { it.getStringExtra("NotificationAction") == "ANNOUNCEMENTS" }
        // Given the tapped intent, the splash goes on to the article whose id came in the
        // announcement payload.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        assertEquals("announcement-1", splash.opened<ArticleDetailActivity>().getStringExtra("ArticleId"))
    }
}
