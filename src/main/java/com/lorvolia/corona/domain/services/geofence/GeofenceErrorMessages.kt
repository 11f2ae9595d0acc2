package com.lorvolia.corona.domain.services.geofence

import android.content.Context
import android.content.res.Resources
import com.lorvolia.corona.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes

/**
 * Defines error messages for geofencing errors. Error messages can be looked up by
 * geofence status code or by passing an exception.
 */
object GeofenceErrorMessages {
    /**
     * Returns an error message String from an Exception from the Geofence APIs.
     *
     * @param e the Geofence exception
     * @return String containing more information about the error.
     */
    fun getErrorString(context: Context, e: Exception):String {
        // Assigned exactly once in either branch, so it can stay a val.
        val errorString: String
        // Only ApiException carries a status code; any other exception maps to the generic
        // unknown-error text.
        if (e is ApiException) {
            // Get the status code.
           errorString=getErrorString(context,e.getStatusCode())
        } else {
            // Handle other kinds of errors.
            errorString=context.resources.getString(R.string.geofence_unknown_error)
        }
        return errorString
    }

    /**
     * Returns an error message String from error code.
     *
     * @param errorCode the Geofence API code
     * @return String containing more information about the error.
     */
    fun getErrorString(context: Context, errorCode: Int): String {
        val resources: Resources = context.getResources()
        // Only three geofence status codes get their own text; every other code, including general
        // API codes, falls through to the unknown-error string.
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> resources
                .getString(R.string.geofence_not_available)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> resources
                .getString(R.string.geofence_too_many_geofences)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> resources
                .getString(R.string.geofence_too_many_pending_intents)
            else -> resources.getString(R.string.geofence_unknown_error)
        }
    }
}
