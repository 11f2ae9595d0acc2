/*
 * The settings screen shows the current language, the app version and a hosted BLE connection
 * fragment, and has handlers for language change, logout, rating, sharing and back navigation. A
 * remote config flag decides whether the BLE section appears and whether its connection callbacks
 * are wired up. When a device that is not yet registered connects, it is registered through
 * AppController. On success, the last known location is fetched and an inquiry is submitted. A
 * blocking overlay covers the screen during this chain and is hidden on every completion or error
 * path. Every such connection also starts a periodic BLE worker.
 */
package com.lorvolia.corona.presentation.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.dialogs.CustomLanguagePicker
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.startForLocale
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.ContactsApiService
import com.lorvolia.corona.domain.enums.OSType
import com.lorvolia.corona.domain.models.Inquiry
import com.lorvolia.corona.domain.services.locationUpdates.LocationManager
import com.lorvolia.corona.domain.workers.BLEConnectivityWorker
import com.lorvolia.corona.domain.workers.BLEDisConnectivityWorker
import com.lorvolia.corona.utils.VariantUtils
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.smart.ble.domain.helpers.BLEConnectionCallbacks
import com.lorvolia.smart.ble.domain.models.BLEDevice
import com.lorvolia.smart.ble.presentation.fragments.BleConnectionFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.Locale

class SettingsActivity : AppBaseActivity(), CustomLanguagePicker.LanguageSelectionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The result of this fetch is not used here; the maintenance check below reads
        // BaseAppController's remote config directly.
        getRemoteConfigs { success, _ -> }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CustomTextView>(R.id.tvToolbarTitle).text = getString(R.string.lbl_settings)
        val currentLanguageLabel = AppController.getInstance().currentLanguageLabel
        findViewById<CustomTextView>(R.id.tvLanguageSelected).text = currentLanguageLabel


        findViewById<CustomTextView>(R.id.tvAppVersion).text = getString(R.string.lbl_version, String.format("7.5-gms", Locale.getDefault()))

        // This is a hard cast: if fragBleConnection is missing or is not a BleConnectionFragment,
        // onCreate throws.
        val fragment: BleConnectionFragment = supportFragmentManager.findFragmentById(R.id.fragBleConnection) as BleConnectionFragment
        // When this flag is true, the BLE layout is hidden and no connection listener is set, so
        // this screen does not react to connect or disconnect events.
        val isBleBackendUpdating = BaseAppController.getRemoteConfig().isBleModuleUnderMaintenance

        if (isBleBackendUpdating) {
            findViewById<FrameLayout>(R.id.layoutBLE).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.layoutBLE).visibility = View.VISIBLE

            fragment.setBleConnectionListener(object : BLEConnectionCallbacks {

                override fun onDeviceDisconnected(bleDevice: BLEDevice?) {
                    // Each disconnect enqueues a one-time disconnectivity worker.
                    BLEDisConnectivityWorker.startOneTimeWorkRequest(applicationContext)
                }

                override fun onDeviceConnectionFailure(bleDevice: BLEDevice?) {
                    Log.d("TAG", "Wristband Disconnected - Settings")

                }

                override fun onDeviceConnected(bleDevice: BLEDevice?) {

                    // Returning here skips both the registration and the periodic worker start at
                    // the end of this callback.
                    if (fragment.isDeviceRegisteredOnServer()) {
                        return
                    }


                    // A null device skips registration, but execution still reaches the periodic
                    // worker start below.
                    bleDevice?.let {
                        findViewById<FrameLayout>(R.id.layoutBlockingView).show()

                        // Colons are removed from the MAC address, so "AA:BB:CC:DD:EE:FF" is sent
                        // as "AABBCCDDEEFF". On success, the fragment is marked as registered so
                        // that later connections return early.
                        AppController.getInstance().makeRequestObservable(it.macAddress.replace(":", ""), "", osType = OSType.Ble, model = it.model.name)?.subscribe(
                            { baseModel ->
                                fragment.markAsRegisteredOnServer()
                                Log.d("TAG", "BLE Device Registered successfully")

                                // The inquiry is built from stored user prefs, CURRENT_LANG and a
                                // two-element list of latitude then longitude. The request runs on
                                // the io scheduler and its result is delivered on the main thread.
                                LocationManager.getInstance(this@SettingsActivity).getLastLocation {
                                    val inquiry = Inquiry(
                                        AppController.getInstance().getPrefs("UserId"), CURRENT_LANG,
                                        AppController.getInstance().getPrefs("UserNationality"), AppController.getInstance().getPrefs("UserPhone"),
                                        AppController.getInstance().getPrefs("UserName"), "yes", "yes",
                                        "", arrayListOf(it.latitude, it.longitude), "done", "positive"
                                    )

                                    // Because of the safe-call chain, if newRequest yields null,
                                    // no inquiry is sent.
                                    ApiManger.newRequest(ContactsApiService::class.java, AppController.getInstance().sessionAccessToken)?.submitInquiriesForYourSelf(inquiry)
                                        ?.subscribeOn(Schedulers.io())
                                        ?.observeOn(AndroidSchedulers.mainThread())
                                        ?.subscribe({
                                            findViewById<FrameLayout>(R.id.layoutBlockingView).gone()

                                            if (it != null) {
                                                findViewById<FrameLayout>(R.id.layoutBlockingView).gone()
                                            }
                                        }, {
                                            // A failed inquiry still hides the overlay, so the
                                            // screen does not stay blocked.
                                            it.printStackTrace()
                                            findViewById<FrameLayout>(R.id.layoutBlockingView).gone()
                                        })
                                }

                            },
                            { throwable ->
                                throwable.message?.let { it1 -> Log.d("TAG", it1) }
                                // A registration error logs its message only when the message is
                                // non-null.
                                findViewById<FrameLayout>(R.id.layoutBlockingView).gone()

                            }
                        )
                    }

                    // This runs right after subscribe returns, without waiting for the result, so
                    // the periodic worker starts whether registration succeeds or fails.
                    BLEConnectivityWorker.startPeriodicWorkRequest(applicationContext)

                }
            })
        }
    }

    override fun onLanguageSelected(selectedLocale: String) {
        // Picking the current language again returns early and avoids a needless restart.
        if (CURRENT_LANG == selectedLocale) return
        CURRENT_LANG = selectedLocale
        AppController.getInstance().setCurrentLanguage(selectedLocale)
        LocaleUtil.setLocale(this, selectedLocale)
        // The move-permit controller's cached config collections, if that view model exists, are
        // cleared before startForLocale relaunches this screen.
        MovePermitAppController.getInstance().configDataViewModel?.clearCollections()
        startForLocale<SettingsActivity>()
    }

    fun btnChangeLanguageOnClick(view: View) {
        CustomLanguagePicker.newInstance(true).show(supportFragmentManager, "LanguageDialog")
    }

    fun btnLogoutOnClick(view: View) {
        // Logout runs on the main app controller first, then on the move-permit controller, then
        // on the shopping-permit controller.
        AppController.getInstance().logoutUser(this)
        MovePermitAppController.getInstance().logoutUser()
        ShoppingPermitAppController.getInstance().logoutUser()
    }

    fun btnUpdateProfileOnClick(view: View) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home button is routed to onBackPressed, and the item is still passed to super, whose
        // result is returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)

    }

    override fun onBackPressed() {
        // super is not called; Back always goes to the destination chosen for the saved user.
        moveToDestination(AppController.getInstance().savedUser, this)
    }

    fun btnRateAppOnClick(view: View) {
        // The activity is passed as a WeakReference, so the rating helper does not hold a strong
        // reference to this screen.
        VariantUtils.rateThisApp(WeakReference(this), "com.example.healthapp")
    }

    fun btnShareAppOnClick(view: View) {
        // The share text fills a string resource with the share link, and Android's chooser lets
        // the user pick the target app.
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_share_app, "https://share.example/smart-app"))
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, getString(R.string.action_share)))
    }
}
