/*
 * Keeps one process-wide object that starts and stops fused location updates and fetches the last
 * known location. Updates are delivered as broadcasts through a PendingIntent to
 * LocationUpdatesBroadcastReceiver, so they keep arriving when no activity is running. Whether
 * updates are active is published through a read-only LiveData backed by a private mutable one.
 * The same PendingIntent is used to start and stop the updates, which is how the client matches
 * the removal to the earlier request.
 */
package com.lorvolia.corona.domain.services.locationUpdates

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvolia.corona.utils.hasPermission
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import java.util.concurrent.TimeUnit

private const val TAG = "MyLocationManager"

/**
 * The first context passed to getInstance is kept for the life of the process, and later calls
 * ignore their argument.
 */
@SuppressLint("StaticFieldLeak")
class LocationManager private constructor(private val context: Context) {

    private val _receivingLocationUpdates: MutableLiveData<Boolean> = MutableLiveData(false)

    val receivingLocationUpdates: LiveData<Boolean>
        get() = _receivingLocationUpdates

    companion object {
        @Volatile
        private var INSTANCE: LocationManager? = null

        /**
         * Volatile makes a published instance visible to all threads, and the second null check
         * inside the lock stops two racing threads from each creating one.
         */
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocationManager(context).also { INSTANCE = it }
            }
    }

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * With maxWaitTime at 2 minutes and the interval at 60 s, the provider may hold fixes and
     * deliver them in batches, for example two per broadcast, which is why the receiver maps a
     * list.
     */
    private val locationRequest: LocationRequest =
        LocationRequest().apply {
            interval = TimeUnit.SECONDS.toMillis(60)
            fastestInterval = TimeUnit.SECONDS.toMillis(30)
            maxWaitTime = TimeUnit.MINUTES.toMillis(2)
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

    @Throws(SecurityException::class)
    fun startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates()")
        @Suppress("DEPRECATION")
        if (!context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return
        }

        try {
            // The flag is posted true before the request completes. The failure listener only
            // logs, so the flag returns to false only when requestLocationUpdates throws
            // SecurityException synchronously.
            _receivingLocationUpdates.postValue(true)
            fusedLocationClient
                .requestLocationUpdates(locationRequest, locationUpdatePendingIntent)
                .addOnSuccessListener {
                    Log.i(TAG, "requestLocationUpdatesWithCallback onSuccess")
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "requestLocationUpdatesWithCallback onFailure:${e.message}")
                }
        } catch (e: SecurityException) {
            _receivingLocationUpdates.postValue(false)
            Log.e(TAG, "Location permission revoked; details: $e")
            e.printStackTrace()
        }
    }

    fun stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates()")
        _receivingLocationUpdates.postValue(false)
        fusedLocationClient
            .removeLocationUpdates(locationUpdatePendingIntent)
    }

    /**
     * The callback runs only when a cached location exists. If the last location is null, it is
     * logged and the callback is never called.
     */
    fun getLastLocation(mCallback:(Location)->Unit) {
        Log.d(TAG, "getLastLocation()")
        fusedLocationClient.getLastLocation().addOnSuccessListener { location: Location? ->
            if (location != null) {
                mCallback(location)
            }else{
                Log.d(TAG,"is null")
            }
        }
    }

    /*
     * Uses a BroadcastReceiver to handle location updates from the fused location provider client
     * that are delivered when the app is in the background
     */
    private val locationUpdatePendingIntent: PendingIntent by lazy {
        // LocationUpdatesBroadcastReceiver ignores broadcasts that lack this action.
        val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

}
