/*
 * Decides whether the user is inside a stored check-in circle and reacts to the answer. It reports
 * coordinates or geofence logs to the server through the shared userRepository, and it starts or
 * stops continuous location updates through LocationManager. Both addLocation and postGeoFenceLogs
 * compare the in-bounds result with the receivingLocationUpdates LiveData. They start updates when
 * the user is out and updates are off, and stop them when the user is back and updates are on. The
 * bounds checks in addLocation and all server calls run on the injected executor, and the single
 * instance is built lazily by getInstance.
 */
package com.lorvolia.corona.data.repos

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.lifecycle.LiveData
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.UserTracking
import com.lorvolia.corona.domain.services.locationUpdates.LocationManager
import java.util.Date
import java.util.concurrent.ExecutorService

/**
 * The constructor is private, so instances come only from getInstance in the companion.
 */
class LocationRepository private constructor(
    private val locationManager: LocationManager,
    val executor: ExecutorService
){

    /**
     * Exposes the manager's LiveData directly; callers below treat a null value as false.
     */
    val receivingLocationUpdates: LiveData<Boolean> = locationManager.receivingLocationUpdates

    /**
     * Runs entirely on the executor, so the caller returns before the bounds check or the upload
     * happens.
     */
    fun addLocation(userTracking: UserTracking) {
        executor.execute {
            var isUserInBounds =
                isUserInsideGeoFence(userTracking.coordinates)

            // onMove is the inverse of the bounds check; for example, a point 350 m from check-in
            // with the default 300 m radius gets onMove = true.
            userTracking.onMove = !isUserInBounds
            // The result is only logged and errors are printed; the subscription is not kept, so
            // it cannot be cancelled here.
            userRepository.sendCoordinates(userTracking).subscribe(
                { response ->
                    Log.d("TAG", "User Tracking Coordinates Sent")
                },
                { throwable -> throwable.printStackTrace() }
            )

            // A LiveData with no value yet counts as not receiving updates.
            val updateStatus = receivingLocationUpdates.value?.let {
                it
            } ?: run {
                false
            }
            // Only two of the four combinations act: out of bounds with updates off starts them,
            // and in bounds with updates on stops them; the other two leave the current state
            // unchanged.
            if (!isUserInBounds && !updateStatus) startLocationUpdates()
            else if (isUserInBounds && updateStatus) {
                // user returned back within check-in inside bounds
                stopLocationUpdates()
            }
            Log.d("TAG", userTracking.toString())
        }
    }



    /**
     * The list is neither stored nor sent; only its size is logged on the executor.
     */
    fun addLocations(userTrackingEntities: List<UserTracking>) {
        executor.execute {
            Log.d("TAG", "${userTrackingEntities.size}")
        }
    }



    fun startLocationUpdates() {
        locationManager.startLocationUpdates()
    }

    fun stopLocationUpdates() {
        locationManager.stopLocationUpdates()
    }


    /**
     * The bounds check runs in the last-location callback, and only the upload is moved to the
     * executor.
     */
    fun postGeoFenceLogs(userId:String, source: String?="phone", isBLEDisconnected:Boolean=false) {
        // Inside this lambda, it is the device's last known Location, whose latitude and longitude
        // become the coordinates list.
        locationManager.getLastLocation {
            val coordinates = arrayListOf(it.latitude, it.longitude)
            // a BLE disconnect always counts as out of bounds
            var isUserInBound = isBLEDisconnected.not() && isUserInsideGeoFence(coordinates)
            val updatingStatus = receivingLocationUpdates.value?.let {
                it
            } ?: run { false }


            // the stored value is read but not used
            val userInBoundPref = AppController.getInstance().getBoolPrefs("UserInBound", isUserInBound)

            if(isUserInBound == false && updatingStatus == false) {
                startLocationUpdates()
            }
            else if (isUserInBound == true && updatingStatus == true) {
                // user returned back within check-in inside bounds
                stopLocationUpdates()
            }


            // The start or stop decision above happens before this upload is queued.
            executor.execute {
                // userId fills the first two fields, a null source falls back to "phone", and the
                // timestamp is taken from the location's own time, not the current clock.
                val userTracking = UserTracking(
                    userId,
                    userId,
                    source ?: "phone",
                    Date(it.time).toString(),
                    false,
                    isUserInBound,
                    coordinates
                )
                userRepository.postGeofenceLogs(userTracking).subscribe(
                    { Log.d("TAG", "Geo fence log updated") },
                    { throwable -> throwable.printStackTrace() }
                )
            }

        }

    }



    companion object {

        /**
         * Volatile lets the double-checked locking in getInstance see a fully built instance from
         * other threads.
         */
        @Volatile
        private var instance: LocationRepository? = null

        /**
         * Shared by every caller of the companion and reassignable, since it is a public var.
         */
        var userRepository = UserRepository()

        /**
         * Only the first call's context and executor are used; later arguments are ignored once
         * the instance exists.
         */
        fun getInstance(context: Context, executor: ExecutorService): LocationRepository {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = LocationRepository(LocationManager.getInstance(context), executor)
                    }
                }
            }
            return instance!!
        }

        /**
         * boolean - Returns true if current user is inside the permissible geo fence else false
         * */
        fun isUserInsideGeoFence(coordinates: ArrayList<Double>): Boolean {
            // The check-in location is stored as "latitude,longitude" text, and the radius
            // defaults to 300, compared in metres.
            val defaultValue = "0.0,0.0"
            val checkInLoc = AppController.getInstance().getPrefs("UserCheckInLocation", defaultValue)
            val floatDefaultValue = 300.0f
            val maxRadius = AppController.getInstance().getFloatPrefs("UserCheckInRadius", floatDefaultValue)

            // Expects at least two comma-separated numeric parts; the first is latitude and the
            // second longitude.
            val split: List<String> = checkInLoc.split(",")

            val checkedInLocation = Location("A")
            checkedInLocation.latitude = split.get(0).toDouble()
            checkedInLocation.longitude = split.get(1).toDouble()

            val userCurrentLocation = Location("B")
            userCurrentLocation.latitude = coordinates.get(0)
            userCurrentLocation.longitude = coordinates.get(1)

            // distanceTo returns metres, and a distance exactly equal to the radius counts as
            // inside; for example, 300.0 with radius 300 returns true.
            val distance = userCurrentLocation.distanceTo(checkedInLocation)
            Log.i("TAG", "Current distance between user location and checked-in location $distance")
            return distance <= maxRadius
        }



    }



}
