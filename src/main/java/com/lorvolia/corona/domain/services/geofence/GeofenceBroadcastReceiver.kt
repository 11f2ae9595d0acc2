/*
 * Reacts to geofence transitions by recording whether the user is inside the fence and switching
 * tracking to match. An exit sets the "UserInBound" preference to false and asks
 * LocationRepository to start location updates. An entry sets it to true and asks it to stop them.
 * Error events are turned into text by GeofenceErrorMessages, logged, and otherwise ignored.
 */
package com.lorvolia.corona.domain.services.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.repos.LocationRepository
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.util.concurrent.Executors

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    private val LOG_TAG = "GeofenceReceiver"
    override fun onReceive(context: Context, intent: Intent) {
        // fromIntent yields null when the intent carries no geofencing data, and the receiver then
        // does nothing.
        val geofencingEvent =GeofencingEvent.fromIntent(intent) ?: return
        if (geofencingEvent.hasError()) {
            val errorMessage: String = GeofenceErrorMessages.getErrorString(context,
                geofencingEvent.errorCode)
            Log.e(LOG_TAG, errorMessage)
            return
        }
        // Get the transition type.
        val geofenceTransition = geofencingEvent.geofenceTransition

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.e(LOG_TAG, "Exiting geo fence")
            // LocationUpdatesBroadcastReceiver reads this flag for every fix it stores, so it is
            // written before updates are started.
            AppController.getInstance().setPref("UserInBound", false)
            val executor = Executors.newSingleThreadExecutor()
            LocationRepository.getInstance(context,executor).startLocationUpdates()
        }else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER){
            Log.e(LOG_TAG, "Entering geo enter")
            AppController.getInstance().setPref("UserInBound", true)
            val executor = Executors.newSingleThreadExecutor()
            LocationRepository.getInstance(context, executor).stopLocationUpdates()
        }
    }
}
