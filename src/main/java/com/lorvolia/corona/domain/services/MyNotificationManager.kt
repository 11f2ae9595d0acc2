/*
 * Builds and posts notifications on one fixed channel and relays notification events within the
 * process. On Android 8 and later, createNotificationChannel must run before notify, which
 * sendNotification here and the messaging service both do first. sendNotificationBroadcast
 * republishes a notification's action, payload and id as a local broadcast for in-app listeners.
 * loadAvatarIfAvailable fetches an avatar named in the JSON payload and reposts the same
 * notification id with it as the large icon.
 */
package com.lorvolia.corona.domain.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.R
import com.lorvolia.corona.presentation.activities.SplashActivity
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import org.json.JSONException
import org.json.JSONObject

object MyNotificationManager {
    const val NOTIFICATION_CHANNEL_ID = "ae.gov.dha.covid19.channel"

    fun createNotificationChannel(
        context: Context,
        channelName: String = "COVID-19",
        description: String = "DXB Smart application",
        isMuted: Boolean = false
    ) {

        // Channels exist only from API 26, so on older versions this does nothing; the defaults
        // give an audible, default-importance channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance =
                if (isMuted) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance)

            // Configure the notification channel.
            channel.description = description
            // A muted channel has no sound or vibration but keeps blue lights, at low importance.
            if (isMuted) {
                channel.setSound(null, null)
                channel.enableLights(true)
                channel.lightColor = Color.BLUE
                channel.enableVibration(false)
            }
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Posts a title-only notification that opens SplashActivity with its parent stack. getUniqueId
     * is called separately for the request code and for the notification id.
     */
    fun sendNotification(context: Context, message: String) {
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        createNotificationChannel(context)
        val intent = Intent(context, SplashActivity::class.java)
        val resultPendingIntent =
            TaskStackBuilder.create(context)
                .addParentStack(SplashActivity::class.java).addNextIntent(intent)
                .getPendingIntent(
                    getUniqueId(),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
        val mBuilder =
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(message)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
        val notification = mBuilder.build()
        mNotificationManager.notify(getUniqueId(), notification)
    }

    private fun getUniqueId(): Int {
        // Milliseconds modulo 10000 gives a value from 0 to 9999; for example, a clock value
        // ending in 12345 gives 2345, so ids repeat every ten seconds.
        return (System.currentTimeMillis() % 10000).toInt()
    }

    fun sendNotificationBroadcast(
        context: Context,
        notificationAction: String,
        payload: String, notificationId: Int
    ) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        // The intent's action is the notification action itself, so receivers register for names
        // such as "CHAT_MESSAGE". LocalBroadcastManager delivers it only inside this process.
        val intent = Intent(notificationAction)
        intent.putExtra("NotificationPayload", payload)
        intent.putExtra("NotificationId", notificationId)
        intent.putExtra("IsFromNotification", true)
        localBroadcastManager.sendBroadcast(intent)
    }

    fun loadAvatarIfAvailable(
        notificationId: Int,
        payload: String,
        notificationBuilder: NotificationCompat.Builder,
        notificationManager: NotificationManagerCompat
    ) {
        // An empty payload skips loading, and a payload that is not a JSON object only prints a
        // stack trace. The avatar value is appended to BASE_URL_ASSETS to form the image address.
        if (payload.isNotEmpty() && !TextUtils.isEmpty(payload)) {
            try {
                val payloadObj = JSONObject(payload)
                if (payloadObj.has("avatar")) {
                    ImageLoader.getInstance()
                        .loadImage(
                            ApiManger.BASE_URL_ASSETS + payloadObj.getString("avatar"),
                            object : SimpleImageLoadingListener() {
                                override fun onLoadingFailed(
                                    imageUri: String?,
                                    view: View?,
                                    failReason: FailReason?
                                ) {
                                    Log.d("TAG", "Image not loaded")
                                }

                                override fun onLoadingComplete(
                                    imageUri: String?,
                                    view: View?,
                                    loadedImage: Bitmap?
                                ) {
                                    Log.d("TAG", "Image loaded")
                                    // The same builder gets the image and is reposted under the
                                    // same id, replacing the shown notification; on failure the
                                    // app-logo icon stays.
                                    notificationBuilder.setLargeIcon(loadedImage)
                                    notificationManager?.notify(
                                        notificationId,
                                        notificationBuilder.build()
                                    )
                                }
                            })
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }
}
