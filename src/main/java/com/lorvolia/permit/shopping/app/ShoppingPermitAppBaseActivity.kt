/*
 * Base screen for the shopping permit app that applies the current language when created and can
 * register the device with the backend. Registration first reads a stored flag from the
 * controller's preferences. Only when that flag is false does it ask the controller for a request,
 * subscribe to it and set the flag on success.
 */
package com.lorvolia.permit.shopping.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.utils.LocaleUtil
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

@Suppress("UNUSED_EXPRESSION")
open class ShoppingPermitAppBaseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleUtil.setLocale(this@ShoppingPermitAppBaseActivity, CURRENT_LANG)
    }

    /**
     * The caller owns the returned Disposable. Null means nothing was subscribed, either because
     * the device is already registered or because the controller returned no request.
     */
    fun checkIfDeviceIsRegistered(context: Context): Disposable? {

        val isDeviceRegistered = ShoppingPermitAppController.getInstance().getBoolPrefs("IsDeviceRegistered", false)
        if(!isDeviceRegistered){
            val loginResponseObs = ShoppingPermitAppController.getInstance().getDeviceRegistrationObservable()
            loginResponseObs?.let { loginResponseObservable ->
                return loginResponseObservable.subscribe(Consumer {
                    ShoppingPermitAppController.getInstance().setPref("IsDeviceRegistered", true)
                    Log.d("TAG", "Device Registered successfully")
                }, Consumer {
                    it.message?.let { msg -> Log.d("TAG", msg) }
                })
            }
        }else{
            Log.d("TAG", "Device is Registered Previously")
        }

        return null
    }

}
