package com.lorvolia.corona.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.view.View
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority

object LocationUtils {

    // The dashboards read the answer of the GPS dialog under this request code.
    const val REQUEST_ENABLE_GPS = 999
    const val REQUEST_LOCATION_PERMISSION = 998

    /**
     * Reports whether fine and background location are both granted, and whether the user has
     * declined before (rationale). Without fine location it asks for it first.
     */
    fun checkIfLocationPermissionGranted(
        activity: Activity,
        rootView: View,
        onLocPermissionGranted: (isPermissionGranted: Boolean, isRationale: Boolean) -> Unit
    ) {
        val hasFineLocation = activity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val isGranted = hasFineLocation && activity.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val isRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        if (!hasFineLocation && !isRationale)
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION_PERMISSION
            )
        onLocPermissionGranted(isGranted, isRationale)
    }

    /**
     * Checks the device's location settings for high accuracy; when they can be fixed, the
     * system's dialog is shown (answer under REQUEST_ENABLE_GPS) and onFailure is called.
     */
    fun enableGPS(activity: Activity, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 60000L).build()
        LocationServices.getSettingsClient(activity)
            .checkLocationSettings(LocationSettingsRequest.Builder().addLocationRequest(request).build())
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e ->
                if (e is ResolvableApiException) {
                    try {
                        e.startResolutionForResult(activity, REQUEST_ENABLE_GPS)
                    } catch (ignored: IntentSender.SendIntentException) {
                    }
                }
                onFailure()
            }
    }

    /**
     * Opens driving directions to the given point in a maps app or the browser.
     */
    fun openDirectionsInMap(context: Context, latitude: Double, longitude: Double) {
        val uri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$latitude,$longitude")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
