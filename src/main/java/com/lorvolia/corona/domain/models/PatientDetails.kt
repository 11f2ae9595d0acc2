/*
 * Parcelable patient record with two approval flags, a radius and centroid locations read from
 * JSON key centroid, which geoFence turns into one MyGeoFence.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcelable

import com.lorvolia.corona.domain.services.geofence.MyGeoFence
import com.lorvolia.corona.domain.services.models.Location
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
class PatientDetails(
    var isSecurityApproval: Boolean = false,
    var isDHATreatedApproval: Boolean = false,
    var radius: Int = 0,
    @SerializedName("centroid")
    var locations: ArrayList<Location>? = null
) : Parcelable {

    // Geofence around the first centroid, or null when there is none
    fun geoFence(requestId : String) : MyGeoFence? {
        // The == true comparison treats a null list like an empty one, so the !! below only runs
        // on a non-empty list.
        return if (locations?.isNotEmpty() == true)
            MyGeoFence(requestId, locations!![0].position.latitude, locations!![0].position.longitude, radius)
        else
            null
    }

}
