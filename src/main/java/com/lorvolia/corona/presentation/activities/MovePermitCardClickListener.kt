/*
 * Handles the card tap in one of three ways. Maintenance mode opens MaintenanceActivity and stops.
 * An active move session with a user id fetches that user. Otherwise the COVID user signs up on
 * the move server with the COVID session token, and the returned session is saved before the user
 * is fetched with the new token. In both non-maintenance paths the permit options close at once
 * through fabClosePermitOptions, before any network answer arrives.
 */
package com.lorvolia.corona.presentation.activities

import android.view.View
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.data.remote.MoveUserApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_dashboard_user.*

/**
 * The move-permit card: with a move session the user is fetched from the move server, otherwise
 * the COVID user signs up there first; the dashboard then opens the vehicles or the onboarding.
 */
class MovePermitCardClickListener(private val activity: UserDashboardActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (BaseAppController.remoteConfig.isMovePermitUnderMaintenance) {
            // Returning here skips the click that closes the permit options.
            activity.start<MaintenanceActivity>(false)
            return
        }
        val movePermitApp = MovePermitAppController.getInstance()
        // Both a live session and a non-empty id are needed; if either is missing, the user signs
        // up again.
        if (movePermitApp.isSessionActive() && movePermitApp.getUserId_2().isNotEmpty()) {
            // A null token is passed on as an empty string.
            activity.getMoveUserById(movePermitApp, movePermitApp.getSessionAccessToken() ?: "")
        } else {
            // The device registration token is copied into the move prefs before sign-up.
            movePermitApp.setPref("DeviceRegistrationToken", AppController.instance.getPrefs("DeviceRegistrationToken"))
            // The subscription goes into the activity's disposable, so it is disposed together
            // with the activity's other calls.
            activity.disposable.add(
                ApiManger.newRequest(MoveUserApiService::class.java, AppController.instance.sessionAccessToken)
                    .signUp(params = activity.getCovidUserRequestBody())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The session is saved before the fetch, so the move controller already
                        // holds the new token and user.
                        movePermitApp.saveUserSession(it.accessToken, it.user)
                        activity.getMoveUserById(movePermitApp, it.accessToken)
                    }, {
                        it.printStackTrace()
                        // A failed sign-up only shows a toast; nothing is saved, and the next tap
                        // tries again.
                        activity.showToast(activity.getString(R.string.err_went_wrong))
                    })
            )
        }
        activity.fabClosePermitOptions.performClick()
    }
}
