/*
 * Applies the CURRENT_LANG locale on creation and requests all config data when occupations or
 * plate sources are missing. It also offers a one-time device registration.
 * checkIfDeviceIsRegistered reads a stored boolean flag. If the flag is unset, it subscribes to
 * the registration observable and sets the flag once that succeeds.
 */
package com.lorvolia.move.request.app

import android.os.Bundle
import android.util.Log
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.utils.LocaleUtil
import io.reactivex.disposables.Disposable

open class MoveAppBaseActivity : BaseActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appController = MovePermitAppController.getInstance()
        LocaleUtil.setLocale(this, CURRENT_LANG)

        if (isConfigEmpty(appController)) {
            appController.configDataViewModel?.getAllConfigData(CURRENT_LANG)
        }
    }

    private fun isConfigEmpty(appController: MovePermitAppController): Boolean {
        // With no view model this yields false, so onCreate skips the config request.
        return appController.configDataViewModel?.run {
            occupations.isNullOrEmpty() || plateSources.isNullOrEmpty()
        } ?: false

    }

     /**
      * Returns null when the flag is already set or no observable exists; otherwise the caller
      * holds the subscription.
      */
     fun checkIfDeviceIsRegistered():Disposable? {
        return if (!MovePermitAppController.getInstance()
                .getBoolPrefs("IsDeviceRegistered", false)
        ) {
            MovePermitAppController.getInstance().getDeviceRegistrationObservable()?.subscribe(
                { data ->
                    MovePermitAppController.getInstance().setPref("IsDeviceRegistered", true)
                    Log.d("TAG", "Device Registered successfully")
                },
                { t -> t.message?.let { Log.d("TAG", it) } }
            )
        }else{
            Log.d("TAG", "Device is Registered Previously")
            null
        }
    }
}
