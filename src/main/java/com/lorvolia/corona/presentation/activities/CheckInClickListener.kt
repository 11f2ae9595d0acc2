package com.lorvolia.corona.presentation.activities

import android.view.View
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.data.repos.LocationRepository
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.concurrent.Executors

/**
 * Checks the patient in: a geofence log with the last known location (inside or outside the
 * check-in area) goes to the server, and the sheet then offers the alerts (SOS, call back).
 */
class CheckInClickListener<T>(private val activity: T) : View.OnClickListener
        where T : AppBaseActivity, T : GetHelpSheetHost {

    override fun onClick(view: View) {
        // The log is posted in the background; the toast and the hidden sheet do not wait for its
        // answer.
        LocationRepository.getInstance(activity.applicationContext, Executors.newSingleThreadExecutor())
            .postGeoFenceLogs(activity.userId)
        activity.showToast(R.string.msg_checked_in)
        // Check-in is turned off at once, so a second tap cannot post another log.
        activity.disableCheckIn()
        activity.bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
    }
}
