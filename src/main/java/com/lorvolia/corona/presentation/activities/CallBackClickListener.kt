package com.lorvolia.corona.presentation.activities

import android.view.View
import com.lorvolia.corona.app.AppBaseActivity

/**
 * Asks for a call back: the same patient alert as SOS, marked as a call-back request so that
 * AlertsResourceObserver reports it as one.
 */
class CallBackClickListener<T>(private val activity: T) : View.OnClickListener
        where T : AppBaseActivity, T : GetHelpSheetHost {

    override fun onClick(view: View) {
        // False marks this alert as a call back rather than an SOS.
        activity.isSOSRequest = false
        sendPatientAlert(activity)
    }
}
