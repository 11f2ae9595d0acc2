/*
 * Posts local notifications through one fixed notification channel. sendNotification first calls
 * createNotificationChannel so the channel exists on API 26 and above, then builds a notification
 * on that channel and posts it through the system NotificationManager. Below API 26 channel
 * creation is skipped, and the channel id passed to the builder has no effect there.
 */
package com.lorvolia.base.domain.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lorvolia.base.R

object MyNotificationManager {

    /**
     * Shared by channel creation and the builder; changing it registers a separate channel and
     * leaves the old one on the device.
     */
    private const val NOTIFICATION_CHANNEL_ID: String = "Covid19.channel"

    /**
     * @param isMuted set true for a channel with IMPORTANCE_LOW, no sound and no vibration
     */
    fun createNotificationChannel(context: Context, name: String = "COVID-19",
                                  description: String = "DXB Smart application",
                                  isMuted: Boolean = false){
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel with this id exists, the system keeps its first importance and sound,
            // so a later call with a different isMuted does not change them.
            val importance = if(isMuted) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
                this.description = description
                if (isMuted) {
                    this.setSound(null, null)
                    enableLights(true)
                    lightColor = Color.BLUE
                    enableVibration(false)
                }
            }
            // Register the channel with the system
            val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
            notificationManager.createNotificationChannel(channel)
        }
    }


    fun sendNotification(message: String, activity: Context) {
        val notificationManager: NotificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel(activity)
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(activity, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(message)
                .setAutoCancel(true)

        // The fixed id 99 means each call replaces the notification left by the previous call
        // instead of adding another one.
        notificationManager.notify(99, notificationBuilder.build())

    }

    private fun getUniqueId(): Int {
        return ((System.currentTimeMillis() % 10000).toInt())
    }

}
