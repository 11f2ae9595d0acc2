/*
 * Signs in a patient, sends the check-in area by push, and then broadcasts a geofence exit, a
 * location fix and a geofence entry with the extras Play services uses. The exit must clear the
 * UserInBound pref and switch on LocationManager's receivingLocationUpdates. Each fix must make
 * exactly one POST to userTracking on StubBackend, and the entry must switch tracking off again.
 */
package com.lorvolia.corona.more

import com.lorvolia.corona.testing.SignedIn
import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.RemoteMessage
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.services.GMSFirebaseMessagingService
import com.lorvolia.corona.domain.services.geofence.GeofenceBroadcastReceiver
import com.lorvolia.corona.domain.services.locationUpdates.LocationManager
import com.lorvolia.corona.domain.services.locationUpdates.LocationUpdatesBroadcastReceiver
import com.lorvolia.corona.testing.StubBackend
import com.lorvolia.corona.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The location host's part is played as Play services would play it: the check-in area comes
 * by push, the geofence transition and the location fixes come as the intents the host sends to the
 * manifest's receivers. (Registering the geofence itself fails here: no geofence service.)
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    /**
     * Read on each use so that it always gives the live controller.
     */
    private val app get() = AppController.instance

    /**
     * The geofence is written to a parcel and its bytes sent as the one-item list the receiver
     * expects, together with the transition kind and the triggering location. The main looper is
     * then drained so the receiver has run before anything is asserted.
     */
    private fun transition(kind: Int, fence: Geofence, at: Location) {
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        app.sendBroadcast(Intent(app, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", kind)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            .putExtra("com.google.android.location.intent.extra.triggering_location", at))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds a "fused" fix at the given coordinates, stamped with the current time.
     */
    private fun fix(latitude: Double, longitude: Double) = Location("fused").also {
        it.latitude = latitude
        it.longitude = longitude
        it.time = System.currentTimeMillis()
    }

    @Test
    fun leavingTheCheckInAreaStartsTrackingAndEachFixIsPosted() {
        val patient = SignedIn.patient()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val push = RemoteMessage.Builder("geofence@fcm.googleapis.com").setData(mapOf("action" to "GEOFENCE_UPDATE",
            "payload" to """{"ejson":{"centroid":[25.2048,55.2708],"radius":100}}""")).build()
        Robolectric.buildService(GMSFirebaseMessagingService::class.java).create().get().onMessageReceived(push)
        assertEquals("25.2048,55.2708", app.getPrefs("UserCheckInLocation", ""))
        // Waits until the failed geofence registration reports not added before any transition is
        // sent.
        waitUntil { !AppController.isGeofenceAdded() }

        // The request id is the patient's id, and the circle matches the pushed centre and 100 m
        // radius, with both enter and exit transitions.
        val fence = Geofence.Builder().setRequestId(patient.id!!).setCircularRegion(25.2048, 55.2708, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT).build()
        // The exit fix is 0.0052 degrees of latitude, about 580 m, from the centre before
        // longitude is even counted, which is well outside 100 m.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, fence, fix(25.2100, 55.2800))
        assertFalse(app.getBoolPrefs("UserInBound", true))
        val tracking = LocationManager.getInstance(app).receivingLocationUpdates
        assertEquals(true, tracking.value)

        // The POST count is taken first, so the check below is relative and unaffected by traffic
        // from earlier steps.
        val posted = StubBackend.served("POST", "userTracking")
        app.sendBroadcast(Intent(app, LocationUpdatesBroadcastReceiver::class.java)
            .setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(fix(25.25, 55.35)))))
        // Exactly one more POST is expected for the single fix in the batch.
        waitUntil { StubBackend.served("POST", "userTracking") == posted + 1 }

        // The entry fix is 0.0001 degrees from the centre on each axis, about 15 m, which is
        // inside the circle.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, fence, fix(25.2049, 55.2709))
        assertTrue(app.getBoolPrefs("UserInBound", false))
        assertEquals(false, tracking.value)
    }
}
