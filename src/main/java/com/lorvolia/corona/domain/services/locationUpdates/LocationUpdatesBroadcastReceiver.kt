/*
 * Receives batched fused-location broadcasts and turns each fix into a UserTracking record. Each
 * record is tagged with the stored user id, the current "UserInBound" flag and whether the app is
 * in the foreground. Every record is passed to LocationRepository.addLocation in batch order. Both
 * preferences are read once per broadcast, so every fix in a batch shares the same in-bound value.
 */
package com.lorvolia.corona.domain.services.locationUpdates

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.repos.LocationRepository
import com.lorvolia.corona.domain.models.UserTracking
import com.google.android.gms.location.LocationResult
import java.util.Date
import java.util.concurrent.Executors

private const val TAG = "LUBroadcastReceiver"

class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive() context:$context, intent:$intent")
        val userId: String = AppController.getInstance().getPrefs("UserId", "")
        // This value reflects the last geofence transition written by GeofenceBroadcastReceiver,
        // and it is false until one occurs.
        val inBound: Boolean = AppController.getInstance().getBoolPrefs("UserInBound", false)

        if (intent.action == ACTION_PROCESS_UPDATES) {
            // Broadcasts with another action, or with no location result in the intent, are
            // dropped.
            LocationResult.extractResult(intent)?.let { locationResult ->
                val locations = locationResult.locations.map { location ->
                    val date = Date(location.time).toString()
                    // The in-bound flag fills both inBound and userBinding, and the coordinates
                    // are stored as latitude then longitude. The date is the fix time, in epoch
                    // milliseconds, formatted with Date.toString in the default time zone.
                    UserTracking(
                        userId, userId, sourceDate = date, inBound = inBound,
                        coordinates = arrayListOf(location.latitude, location.longitude),
                        foreground = isAppInForeground(context),
                        userBinding = inBound
                    )
                }
                // A batch may hold several locations because of maxWaitTime, and each one is
                // stored.
                if (locations.isNotEmpty()) {
                    val executor = Executors.newSingleThreadExecutor()
                    val repository = LocationRepository.getInstance(context, executor)
                    locations.forEach { repository.addLocation(it) }
                }

            }
        }
    }

    /**
     * The app counts as foreground only if the process named after the package has
     * IMPORTANCE_FOREGROUND. A null process list counts as background.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val apps: List<ActivityManager.RunningAppProcessInfo>? = manager.runningAppProcesses
        if (apps != null) {
            for (app in apps) {
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (app.processName == context.packageName) {
                        return true
                    }
                }
            }
        }
        return false
    }

    companion object {
        /**
         * This value must match the action set on the PendingIntent in LocationManager.
         */
        const val ACTION_PROCESS_UPDATES =
            "com.lorvolia.corona.domain.services.locationUpdates.action" + ".PROCESS_UPDATES"
    }
}
