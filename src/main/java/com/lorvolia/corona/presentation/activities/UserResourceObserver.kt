package com.lorvolia.corona.presentation.activities

import androidx.lifecycle.Observer
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.services.geofence.GeofenceManager
import kotlinx.android.synthetic.main.activity_patient_dashboard.*

/**
 * The dashboards' fresh user: it becomes the current user, a patient's quarantine area becomes the
 * check-in area (prefs and geofence), and the patient dashboard learns the assigned doctor.
 */
class UserResourceObserver(private val activity: AppBaseActivity) : Observer<Resource<User>> {

    override fun onChanged(resource: Resource<User>?) {
        resource ?: return
        // The pull-to-refresh spinner stops on any finished result, errors included.
        if (resource.status != Resource.Status.LOADING && activity is PatientDashboardActivity) {
            activity.swipeRefreshLayout.isRefreshing = false
        }
        when (resource.status) {
            Resource.Status.SUCCESS -> resource.data?.let { user ->
                AppController.instance.setCurrentUser(user)
                if (activity is PatientDashboardActivity) {
                    // With no assigned doctor the id becomes "", not the previous value.
                    activity.assignedDoctorId = user.userDetail?.assignedToDoctor ?: ""
                }
                // Without a geofence from patientInfo, the saved check-in area and geofence are
                // left as they were.
                user.patientInfo?.geoFence(user.id)?.let { geoFence ->
                    AppController.instance.setPref("UserCheckInLocation", geoFence.toCommaString())
                    AppController.instance.setPref("UserCheckInRadius", geoFence.radius)
                    // Both callbacks ignore their result. The prefs above are written even if
                    // adding the geofence fails.
                    GeofenceManager().addGeofence(activity, geoFence, { }, { _ -> })
                }
            }
            Resource.Status.ERROR, Resource.Status.EMPTY -> activity.showErrorToast(resource)
            else -> {}
        }
    }
}
