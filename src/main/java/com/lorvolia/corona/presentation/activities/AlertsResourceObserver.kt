/*
 * Observes an alert request for an activity that is both an AppBaseActivity and a
 * GetHelpSheetHost, reading its bottomSheet and isSOSRequest. On success it hides the sheet and
 * shows a dialog; errors and empty results become a toast.
 */
package com.lorvolia.corona.presentation.activities

import androidx.lifecycle.Observer
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.domain.responses.StatusResponse
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Reports the outcome of an SOS alert or a call-back request (isSOSRequest tells which was sent).
 */
class AlertsResourceObserver<T>(private val activity: T) : Observer<Resource<BasicResponse<StatusResponse>>>
        where T : AppBaseActivity, T : GetHelpSheetHost {

    override fun onChanged(resource: Resource<BasicResponse<StatusResponse>>?) {
        // A null emission is ignored.
        resource ?: return
        when (resource.status) {
            Resource.Status.SUCCESS -> {
                // The sheet is hidden on every SUCCESS, even when the server reports status false.
                activity.bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                val response = resource.data
                // A request can succeed while the body carries status false. In that case the
                // server's message, or the generic error, is shown instead.
                if (response?.status == true) {
                    activity.showDialog(
                        activity.getString(if (activity.isSOSRequest) R.string.msg_sos_sent else R.string.msg_call_back_requested)
                    )
                } else {
                    activity.showDialog(response?.message ?: activity.getString(R.string.err_went_wrong))
                }
            }
            // Any other status, such as loading, changes nothing.
            Resource.Status.ERROR, Resource.Status.EMPTY -> activity.showErrorToast(resource)
            else -> {}
        }
    }
}
