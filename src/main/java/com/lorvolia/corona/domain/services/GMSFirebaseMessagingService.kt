/*
 * Turns Firebase Cloud Messaging traffic into app state changes and on-screen notifications. A new
 * token is saved to preferences and then sent through the app controller's device-registration
 * observable; when that succeeds, the device is marked as registered and subscribed to topics.
 * Each incoming message is reduced to title, body, action and payload strings, taken from the data
 * map when it has entries and otherwise from the notification block, and passed to
 * sendNotification. There the action string picks a side effect and decides whether the
 * notification plays sound. The shared needsToAbort flag, cleared per message, decides whether
 * anything is posted at all.
 */
package com.lorvolia.corona.domain.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.repos.LocationRepository
import com.lorvolia.corona.domain.services.geofence.GeofenceManager
import com.lorvolia.corona.domain.services.geofence.MyGeoFence
import com.lorvolia.corona.presentation.activities.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import java.util.Random
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class GMSFirebaseMessagingService : FirebaseMessagingService() {
    private var TAG = "FirebaseService"
    /**
     * Set true by any branch of sendNotification or notifyIncomingCall that handles a message
     * silently, and read once at the end of sendNotification to skip posting; it lives across
     * calls, so it must be cleared before each message.
     */
    private var needsToAbort: Boolean = false

    /**
     * Held so that onDestroy can dispose the registration subscription.
     */
    private var disposable: Disposable? = null

    /**
     * Called when a new token for the default Firebase project is
     * generated.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")
        sendRegistrationToServer(token)
    }

    /**
     * Stores the token and registers the device with the server.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        // The token is stored before registration is attempted, so it is kept even when the
        // observable is null (the safe call then skips registration) or the request fails.
        AppController.instance.setPref("DeviceRegistrationToken", token)
        // Topics are subscribed only in the success callback, after the server accepts the device;
        // on error only the message is logged and IsDeviceRegistered is left unchanged.
        disposable = AppController.instance.deviceRegistrationObservable?.subscribe({
            AppController.instance.setPref("IsDeviceRegistered", true)
            Log.d("TAG", "Device Registered successfully")

            AppController.instance.subscribeForTopics()
        }) {
            it.message?.let { it1 -> Log.d("TAG", it1) }
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a data payload.
        var title = getString(R.string.app_name)
        var body = getString(R.string.app_description)
        var action = ""
        var imageUrl = ""
        Log.d(TAG, "From: " + remoteMessage.from + " message_type " + remoteMessage.messageType)
        // Cleared here so a flag left over from an earlier message cannot suppress this one.
        needsToAbort = false

        // A non-empty data map wins and the notification block is then ignored. A missing title
        // keeps the app name, and an empty title becomes the announcement label. Missing body and
        // action become empty strings.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            remoteMessage.data["title"]?.let { title = it }

            if (title.isEmpty())
                title = getString(R.string.lbl_new_annoucement)

            body = remoteMessage.data["body"] ?: ""

            action = remoteMessage.data["action"] ?: ""

            // The data value "payload" travels on as the fourth argument of sendNotification,
            // which parses it as JSON for calls, geofences, inquiries and avatars.
            remoteMessage.data["payload"]?.let { imageUrl = it }

            remoteMessage.data["summaryText"] ?: getString(R.string.app_description)
        } else {
            // With neither data nor a notification block, the title and body keep the app name and
            // description defaults and the action stays empty.
            remoteMessage.notification?.let {
                title = it.title ?: ""
                body = it.body ?: ""
                action = it.clickAction ?: ""
                imageUrl = ""
            }
        }
        sendNotification(title, body, action, imageUrl)
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notificationAction FCM notification action param.
     * @param payload      FCM notification body payload.
     */
    private fun sendNotification(
        title: String,
        body: String,
        notificationAction: String,
        payload: String
    ) {
        // One random value serves as both the notification id and the PendingIntent request code,
        // so each message gets its own intent rather than reusing an earlier one.
        val notificationId = Random().nextInt()
        // Starts muted, and only branches that set this to false get sound. CALL_START, CALL_END,
        // CALL_REJECT, GEOFENCE_UPDATE, AUTO_TRACKING and LOGOUT stay muted, while an empty or
        // unknown action is audible.
        var isMuted = true

        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra("NotificationAction", notificationAction)
        intent.putExtra("NotificationPayload", payload)
        intent.putExtra("NotificationId", notificationId)
        intent.putExtra("IsFromNotification", true)
        // NEW_TASK with CLEAR_TASK makes a tap restart the app from SplashActivity, replacing any
        // existing task, with the action, payload and id as extras.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId /* Request code */,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, MyNotificationManager.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.app_logo)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.app_logo))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
        if (title.isNotEmpty()) {
            notificationBuilder.setContentTitle(title)
        }

        // Actions match case-insensitively, so "call_start" takes the same branch as "CALL_START".
        if (notificationAction.isNotEmpty()) {
            if (notificationAction.equals("CALL_START", ignoreCase = true)) {

                // If a call is already running or the payload is malformed, nothing is posted.
                // Otherwise the call screen is launched and a muted notification is still posted.
                try {
                    notifyIncomingCall(payload, notificationId)
                } catch (e: JSONException) {
                    Log.e(TAG, "Invalid call payload", e)
                    needsToAbort = true
                }

            } else if (notificationAction.equals("CALL_END", ignoreCase = true) || notificationAction.equals(
                    "CALL_REJECT",
                    ignoreCase = true
                )) {
                // Call end or reject only posts true to callEndedNotification; a muted
                // notification is still shown.
                BaseAppController.callEndedNotification.postValue(true)
            }
            else if (notificationAction.equals("PRESS_RELEASE", ignoreCase = true)) {
                isMuted = false
                AppController.instance.newPressReleaseNotification.postValue(true)
                AppController.instance.setPref("ReleaseNotificationsBadge", true)
            } else if (notificationAction.equals("ANNOUNCEMENTS", ignoreCase = true)) {
                isMuted = false
                AppController.instance.newAnnouncementNotification.postValue(true)
                AppController.instance.setPref("AnnouncementsNotificationsBadge", true)
            } else if (notificationAction.equals("INFECTED", ignoreCase = true)) {
                isMuted = false
                // Marks the in-memory user as a patient. In the foreground the splash screen is
                // reopened, and in the background the flag is persisted as IsUserPatient instead.
                AppController.instance.currentUser?.isPatient = true
                if (AppController.instance.isForeground(this))
                    goToSplashScreen(notificationId)
                else
                    AppController.instance.setPref("IsUserPatient", true)


            } else if (notificationAction.equals("DOCTOR_ASSIGNED", ignoreCase = true)) {
                isMuted = false
                if (AppController.instance.isForeground(this))
                    goToSplashScreen(notificationId)
            } else if (notificationAction.equals("GEOFENCE_UPDATE", ignoreCase = true)) {
                try {
                    updateGeofence(payload)
                } catch (e: JSONException) {
                    Log.e(TAG, "Invalid geofence payload", e)
                } catch (e: NumberFormatException) {
                    Log.e(TAG, "Invalid geofence payload", e)
                }
                // A geofence update is always silent, whether or not its payload parses.
                needsToAbort = true
            } else if (notificationAction.equals("CHAT_MESSAGE", ignoreCase = true)) {
                isMuted = false
                BaseAppController.newChatMessageNotification.postValue(true)
                AppController.instance.setPref("ChatNotificationBadge", true)
            } else if (notificationAction.equals("INQUIRY_UPDATE", ignoreCase = true)) {
                isMuted = false
                // JSONObject throws JSONException on a malformed payload or a missing
                // ejson.message. Such a message is logged and skipped.
                try {
                    // Expects {"ejson":{"message":...}}; the message is stored under InquiryUpdate
                    // alongside the announcement badge, and a parse failure posts nothing.
                    val payloadObj = JSONObject(payload)
                    val message = payloadObj.getJSONObject("ejson").getString("message")
                    AppController.instance.newAnnouncementNotification.postValue(true)
                    AppController.instance.setPref("AnnouncementsNotificationsBadge", true)
                    AppController.instance.setPref("InquiryUpdate", message)
                } catch (e: JSONException) {
                    Log.e(TAG, "Invalid inquiry payload", e)
                    needsToAbort = true
                }
            } else if (notificationAction.equals("AUTO_TRACKING", ignoreCase = true)) {

                // Uploads geofence logs for the stored user id (empty when unset) on a fresh
                // single-thread executor, and shows nothing.
                val userId = AppController.instance.getPrefs("UserId", "")
                LocationRepository.getInstance(
                    this,
                    Executors.newSingleThreadExecutor()
                ).postGeoFenceLogs(userId)
                needsToAbort = true
            } else if (notificationAction.equals("LOGOUT", ignoreCase = true)) {
                // In the foreground the user is fully logged out; otherwise only the session is
                // cleared. No notification is shown in either case.
                if (AppController.instance.isForeground(this))
                    AppController.instance.logoutUser()
                else
                    AppController.instance.clearUserSession()
                needsToAbort = true
            } else {
                isMuted = false
            }
        } else {
            isMuted = false
        }
        // Muted notifications drop to low priority with no defaults and no sound; on Android 8 and
        // later the channel's importance governs instead of this priority.
        if (isMuted) {
            Log.d(TAG, "Notification is muted")
            notificationBuilder.priority = NotificationCompat.PRIORITY_LOW
            notificationBuilder.setDefaults(0)
            notificationBuilder.setSound(null)
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
            notificationBuilder.setSound(defaultSoundUri)
        }
        // The order of posting is: create the channel, post the notification, broadcast the action
        // locally, then start an asynchronous avatar load that may repost under the same id.
        if (!needsToAbort) {
            // Since android Oreo notification channel is needed.
            MyNotificationManager.createNotificationChannel(this)

            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(notificationId, notificationBuilder.build())

            MyNotificationManager.sendNotificationBroadcast(
                this,
                notificationAction,
                payload,
                notificationId
            )

            MyNotificationManager.loadAvatarIfAvailable(
                notificationId,
                payload,
                notificationBuilder,
                notificationManager
            )
        }
    }

    private fun updateGeofence(payload: String) {
        val payloadObj = JSONObject(payload)
        val ejsonObject = payloadObj.getJSONObject("ejson")
        val centroidArray = ejsonObject.getJSONArray("centroid")
        val lat = centroidArray.get(0).toString().toDouble()
        val lon = centroidArray.get(1).toString().toDouble()
        val newRadius = ejsonObject.getDouble("radius").toFloat()

        AppController.instance.setPref("UserCheckInRadius", newRadius)
        val userId = AppController.instance.getPrefs("UserId", "")

        val geofenceObj = MyGeoFence(
            userId, lat, lon, newRadius
        )
        AppController.instance.setPref("UserCheckInLocation", geofenceObj.toCommaString())
        GeofenceManager().addGeofence(
            applicationContext,
            geofenceObj,
            {
                AppController.setGeofenceAdded(true)
            },
            {
                AppController.setGeofenceAdded(false)
            })
    }

    /**
     * NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP reuses a
     * splash screen already on top instead of stacking another.
     */
    private fun goToSplashScreen(notificationId: Int) {
        val splashScreenIntent = Intent(this, SplashActivity::class.java)
        splashScreenIntent.putExtra("NotificationId", notificationId)
        splashScreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        splashScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(splashScreenIntent)
    }

    /**
     * When a video call is already running, the flag is set and the payload is never parsed, so a
     * malformed payload cannot throw on that path. Otherwise the ejson object is mapped to a
     * CallSession by Gson, its callType is set to 2, and it is sent with the session access token.
     */
    private fun notifyIncomingCall(payload: String, notificationId: Int) {
        if (!BaseActivity.IS_VIDEO_CALL_RUNNING) {
            val callIntent = Intent(this, IncomingOutgoingCallActivity::class.java)

            val payloadObj = JSONObject(payload)
            val ejsonObject = payloadObj.getJSONObject("ejson")
            val callSession: CallSession = Gson().fromJson(ejsonObject.toString(), CallSession::class.java)
            callSession.callType = 2

            callIntent.putExtra("CallSession", callSession)
            callIntent.putExtra("NotificationId", notificationId)
            callIntent.putExtra("ExtrasAuthToken", AppController.instance.sessionAccessToken)
            callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(callIntent)
        } else {
            needsToAbort = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops a pending registration callback from running after the service is
        // gone.
        disposable?.dispose()
    }
}
