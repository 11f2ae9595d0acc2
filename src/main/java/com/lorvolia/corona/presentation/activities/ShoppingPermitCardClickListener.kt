package com.lorvolia.corona.presentation.activities

import android.view.View
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.data.remote.ShoppingUserApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_dashboard_user.*

/**
 * The shopping-permit card: with a shopping session the user is fetched from the shopping server,
 * otherwise the COVID user signs up there first; the dashboard then opens the permits or the
 * onboarding.
 */
class ShoppingPermitCardClickListener(private val activity: UserDashboardActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        // Under maintenance no request is made, and the return also skips closing the permit
        // options.
        if (BaseAppController.remoteConfig.isShoppingPermitUnderMaintenance) {
            activity.start<MaintenanceActivity>(false)
            return
        }
        val shoppingPermitApp = ShoppingPermitAppController.getInstance()
        // A session without userId_2 counts as none, and the user is signed up again.
        if (shoppingPermitApp.isSessionActive() && shoppingPermitApp.userId_2.isNotEmpty()) {
            activity.getShoppingUserById(shoppingPermitApp, shoppingPermitApp.getSessionAccessToken() ?: "")
        } else {
            // The device token is copied into the shopping prefs before the sign-up request.
            shoppingPermitApp.setPref("DeviceRegistrationToken", AppController.instance.getPrefs("DeviceRegistrationToken"))
            // The COVID session token authorises the sign-up. The subscription joins
            // activity.disposable.
            activity.disposable.add(
                ApiManger.newRequest(ShoppingUserApiService::class.java, AppController.instance.sessionAccessToken)
                    .signUp(params = activity.getCovidUserRequestBody())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The shopping session is saved before the user is fetched with the new
                        // token.
                        shoppingPermitApp.saveUserSession(it.accessToken, it.user)
                        activity.getShoppingUserById(shoppingPermitApp, it.accessToken)
                    }, {
                        // On failure only a toast appears. No session is saved, so the next tap
                        // tries the sign-up again.
                        it.printStackTrace()
                        activity.showToast(activity.getString(R.string.err_went_wrong))
                    })
            )
        }
        // The options close at once, not when the request finishes.
        activity.fabClosePermitOptions.performClick()
    }
}
