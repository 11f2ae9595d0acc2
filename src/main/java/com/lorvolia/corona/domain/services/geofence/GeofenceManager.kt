/*
 * Registers and removes circular geofences with the Play services geofencing client. addGeofence
 * builds a Geofence from a MyGeoFence and checks the fine-location permission. It then registers
 * the geofence with a broadcast PendingIntent aimed at GeofenceBroadcastReceiver and reports the
 * outcome through the success or failure callback, with failures turned into text by
 * GeofenceErrorMessages. Without the permission, neither callback is called and only a debug line
 * is logged. removeGeofence unregisters geofences by request id.
 */
package com.lorvolia.corona.domain.services.geofence

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener

class GeofenceManager {
    fun addGeofence(
        context: Context,
        mGeoFence: MyGeoFence,
        success: () -> Unit,
        failure: (errorMessage: String) -> Unit
    ) {

        val geofence = buildGeofence(mGeoFence)

        if (geofence != null)
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val builder = GeofencingRequest.Builder()
                // INITIAL_TRIGGER_EXIT makes a user who is already outside the region get an exit
                // event at once, so GeofenceBroadcastReceiver marks them out of bounds straight
                // away. A user already inside gets no initial enter event, so UserInBound keeps
                // its earlier value.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                    .addGeofence(geofence)
                val request = builder.build()

                // The same component with request code 0 and FLAG_UPDATE_CURRENT resolves to the
                // same PendingIntent on every call, so all geofences added here deliver to one
                // receiver.
                val geofencePendingIntent: PendingIntent by lazy {
                    val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
                // The listeners run asynchronously once Play services answers. An ApiException
                // maps to a message for its status code, and any other exception maps to the
                // unknown-error string.
                val result = LocationServices.getGeofencingClient(context)
                    .addGeofences(request, geofencePendingIntent)
                    .addOnFailureListener(OnFailureListener { e ->
                        failure(GeofenceErrorMessages.getErrorString(context, e))
                    }).addOnSuccessListener {
                        success()
                    }
                result
            } else {
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                )
                Log.d("TAG", "Permission is needed")
            }

    }

    /**
     * The ids must equal the ones set through getRequestId() in buildGeofence. The varargs are
     * copied into a list because the client takes a List.
     */
    fun removeGeofence(context: Context, vararg requestIds: String) {
        val ids = ArrayList<String>()
        requestIds.forEach {
            ids.add(it)
        }
        LocationServices.getGeofencingClient(context).removeGeofences(ids)
    }

    /**
     * Enter and exit are the only transitions GeofenceBroadcastReceiver acts on, and the radius is
     * in meters around the given latitude and longitude.
     */
    private fun buildGeofence(mGeoFence: MyGeoFence): Geofence {
        return Geofence.Builder()
            // Set the request ID of the geofence. This is a string to identify this
            // geofence.
            .setRequestId(mGeoFence.getRequestId())

            // Set the circular region of this geofence.
            .setCircularRegion(
                mGeoFence.latitude,
                mGeoFence.longitude,
                mGeoFence.radius
            )

            // An expiration duration of -1 means the geofence never expires.
            .setExpirationDuration(-1)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            // Create the geofence.
            .build()
    }

}
