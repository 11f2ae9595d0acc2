package com.lorvolia.corona.presentation.activities

import android.view.View
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.domain.services.locationUpdates.LocationManager
import com.lorvolia.corona.domain.services.models.Location

/**
 * Sends an SOS alert with the patient's last known location; AlertsResourceObserver reports the
 * outcome.
 */
class SosClickListener<T>(private val activity: T) : View.OnClickListener
        where T : AppBaseActivity, T : GetHelpSheetHost {

    override fun onClick(view: View) {
        // The flag is set before the request, so it is already in place when the result comes
        // back.
        activity.isSOSRequest = true
        sendPatientAlert(activity)
    }
}

/**
 * Posts the patient alert (paramedic-support/patient-sos) with the last known location as
 * [latitude, longitude]; the result arrives on userViewModel.alertsResource.
 */
internal fun <T> sendPatientAlert(activity: T) where T : AppBaseActivity, T : GetHelpSheetHost {
    // The alert is sent only from the location callback, so nothing goes out until the last
    // location is delivered.
    LocationManager.getInstance(activity.applicationContext).getLastLocation {
        activity.userViewModel.sendSOSAlert(
            activity.userId,
            Location(coordinates = arrayListOf(it.latitude, it.longitude))
        )
    }
}
