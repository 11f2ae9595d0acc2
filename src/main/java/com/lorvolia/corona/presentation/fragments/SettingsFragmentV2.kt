/*
 * Runs the settings screen: it shows the current language and app version, links each settings row
 * to its action, and hosts a child BLE connection fragment whose callbacks register a wristband
 * and report the user's location. onAttach captures the host callbacks. onViewCreated then reads
 * the stored user id, fills the labels, attaches the BLE listener unless remote config puts the
 * BLE module under maintenance, and sets the click listeners. On connect the chain is: register
 * device, mark as registered, post geofence logs, fetch last location, then submit an inquiry,
 * with a blocking overlay shown meanwhile. Two disposable groups split lifetimes: viewDisposable
 * follows the view and disposable follows the fragment.
 */
package com.lorvolia.corona.presentation.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.core.Interfaces
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.dialogs.CustomLanguagePicker
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startForLocale
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.data.remote.ContactsApiService
import com.lorvolia.corona.data.repos.LocationRepository
import com.lorvolia.corona.domain.enums.OSType
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.domain.models.Inquiry
import com.lorvolia.corona.domain.services.locationUpdates.LocationManager
import com.lorvolia.corona.domain.workers.BLEConnectivityWorker
import com.lorvolia.corona.domain.workers.BLEDisConnectivityWorker
import com.lorvolia.corona.presentation.activities.SupportFormActivity
import com.lorvolia.corona.presentation.activities.UpdateProfileActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.presentation.activities.VisaTypeActivity
import com.lorvolia.corona.presentation.activities.WebViewActivity
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.smart.ble.domain.helpers.BLEConnectionCallbacks
import com.lorvolia.smart.ble.domain.helpers.BLEManager
import com.lorvolia.smart.ble.domain.models.BLEDevice
import com.lorvolia.smart.ble.presentation.fragments.BleConnectionFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Implements the language picker listener, so a choice made in the picker shown from
 * btnChangeLanguage comes back to onLanguageSelected.
 */
class SettingsFragmentV2 : BaseFragment(), CustomLanguagePicker.LanguageSelectionListener {

    /**
     * Assigned in onAttach, so any use before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentCallback: Interfaces.FragmentCallbacks

    /**
     * Holds the disconnect timers and is disposed in onDestroy. Once a CompositeDisposable is
     * disposed, RxJava disposes anything added to it afterwards at once.
     */
    val disposable = CompositeDisposable()

    /**
     * Holds the registration and inquiry requests. It is cleared in onDestroyView rather than
     * disposed, so it stays usable if the same fragment instance creates a new view.
     */
    private val viewDisposable = CompositeDisposable()

    /**
     * Stays empty until onViewCreated reads the "UserId" pref. It is the id passed to every
     * geofence log post in this fragment.
     */
    var userId = ""


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Interfaces.FragmentCallbacks; any other host makes this cast
        // throw ClassCastException during attach.
        fragmentCallback = context as Interfaces.FragmentCallbacks
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read again on every view creation, falling back to "" when the pref is absent.
        userId =
            AppController.getInstance().getPrefs("UserId", "")
        fragmentCallback.refreshRemoteConfigs()
        val currentLanguageLabel = AppController.getInstance().currentLanguageLabel
        requireView().findViewById<CustomTextView>(R.id.tvLanguageSelected).text =
            currentLanguageLabel
        requireView().findViewById<CustomTextView>(R.id.tvAppVersion).text = getString(
            R.string.lbl_version, String.format(
                "7.5-gms", Locale.getDefault()
            )
        )

        // A hard cast: it throws if the layout has no fragBleConnection or if that fragment is of
        // another type.
        val fragment = (childFragmentManager.findFragmentById(R.id.fragBleConnection) as BleConnectionFragment)
        // Under maintenance no listener is attached, so this screen neither registers devices nor
        // schedules the BLE workers.
        if (BaseAppController.getRemoteConfig().isBleModuleUnderMaintenance) {
            requireView().findViewById<FrameLayout>(R.id.layoutBLE).visibility = View.GONE
        } else {
            requireView().findViewById<FrameLayout>(R.id.layoutBLE).visibility = View.VISIBLE
            // The listener is attached only while an activity is present, and that activity is
            // captured for LocationManager and the worker calls.
            activity?.let { activity ->
                fragment.setBleConnectionListener(object : BLEConnectionCallbacks {
                    override fun onDeviceConnected(bleDevice: BLEDevice?) {
                        // Once the device is marked registered, later connections return here.
                        // Because the whole callback exits, BLEConnectivityWorker is not started
                        // again either.
                        if (fragment.isDeviceRegisteredOnServer()) return
                        // Register the wristband once, then report the current location
                        bleDevice?.let {
                            // The overlay blocks the screen until a success or error path below
                            // hides it.
                            requireView().findViewById<FrameLayout>(R.id.layoutBlockingView).show()
                            // The MAC with colons removed becomes the id, e.g. "AA:BB:CC:DD:EE:FF"
                            // gives "AABBCCDDEEFF", sent with OSType.Ble and the model name. If
                            // the call returns null, the safe call skips the subscription.
                            AppController.getInstance().makeRequestObservable(
                                it.macAddress.replace(":", ""), "", null,
                                OSType.Ble, it.model.name
                            )?.subscribe(Consumer { response ->
                                fragment.markAsRegisteredOnServer()
                                // After markAsRegisteredOnServer, the guard at the top of
                                // onDeviceConnected stops any repeat registration.
                                Log.d("TAG", "BLE Device Registered successfully")
                                // The geofence log post runs only while the fragment still has a
                                // context, using a fresh single-thread executor.
                                context?.let { context ->
                                    LocationRepository.getInstance(
                                        context,
                                        Executors.newSingleThreadExecutor()
                                    )
                                        .postGeoFenceLogs(
                                            userId
                                        )
                                }
                                // The inquiry is built only once a last location is delivered, and
                                // it is skipped if the fragment's view is gone by then.
                                LocationManager.getInstance(activity)
                                    .getLastLocation { lastLoc ->
                                        if (view == null) return@getLastLocation
                                        // Built from the stored id, nationality, phone and name
                                        // prefs, the current language, fixed status strings and a
                                        // [latitude, longitude] list from the last location.
                                        val inquiry = Inquiry(
                                            AppController.getInstance()
                                                .getPrefs("UserId"),
                                            BaseActivity.CURRENT_LANG,
                                            AppController.getInstance()
                                                .getPrefs("UserNationality"),
                                            AppController.getInstance()
                                                .getPrefs("UserPhone"),
                                            AppController.getInstance()
                                                .getPrefs("UserName"), "yes",
                                            "yes", "",
                                            arrayListOf(lastLoc.latitude, lastLoc.longitude),
                                            "done", "positive"
                                        )
                                        // Runs on the io scheduler and is observed on the main
                                        // thread, so the overlay is hidden on the UI thread.
                                        // Adding it to viewDisposable cancels it when the view is
                                        // destroyed.
                                        viewDisposable.add(ApiManger.newRequest(
                                            ContactsApiService::class.java,
                                            AppController.getInstance().sessionAccessToken
                                        )
                                            .submitInquiriesForYourSelf(inquiry)
                                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                            .subscribe(Consumer { inquiryResponse ->
                                                requireView().findViewById<FrameLayout>(R.id.layoutBlockingView).gone()
                                                inquiryResponse?.let {
                                                    requireView().findViewById<FrameLayout>(R.id.layoutBlockingView).gone()
                                                }
                                            },
                                                Consumer { e ->
                                                    e.printStackTrace()
                                                    // requireView() throws if the fragment's view was
                                                    // destroyed before a late response arrives, so
                                                    // these requests are cleared in onDestroyView.
                                                    requireView().findViewById<FrameLayout>(R.id.layoutBlockingView).gone()
                                                }))
                                    }
                            }, Consumer {
                                // The registration error path logs the message when there is one,
                                // then removes the overlay so the screen is usable again.
                                it.message?.let { message ->
                                    Log.d("TAG", message)
                                }
                                requireView().findViewById<FrameLayout>(R.id.layoutBlockingView).gone()
                            })?.let { d -> viewDisposable.add(d) }
                        }
                        // Started on every connection that passes the registration guard, even
                        // when bleDevice is null.
                        BLEConnectivityWorker.startPeriodicWorkRequest(activity)
                    }

                    override fun onDeviceConnectionFailure(bleDevice: BLEDevice?) {
                        // Only logs; a failed connection schedules no work and posts nothing.
                        Log.d("TAG", "Wristband Disconnected - Settings")
                    }

                    override fun onDeviceDisconnected(bleDevice: BLEDevice?) {
                        // A null device skips the delayed check, but the one-time disconnection
                        // worker below still starts.
                        bleDevice?.let {
                            // The delay is the model's maxConnectionDelay in seconds. If the model
                            // reports 30, the check runs 30 seconds after the disconnect.
                            disposable.add(
                                Observable.timer(
                                    it.model.maxConnectionDelay().toLong(),
                                    TimeUnit.SECONDS
                                )
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Consumer {
                                        // When the timer fires, a restored connection only shows a
                                        // toast. Otherwise the geofence logs are posted with the
                                        // user id, null and a true flag.
                                        context?.let { context ->
                                            if (BLEManager.getInstance(context)
                                                    .isConnectionEstablished
                                            ) {
                                                showToast("Connection Established Settings!")
                                            } else {
                                                LocationRepository
                                                    .getInstance(
                                                        context,
                                                        Executors.newSingleThreadExecutor()
                                                    )
                                                    .postGeoFenceLogs(
                                                        userId,
                                                        null,
                                                        true
                                                    )
                                            }
                                        }
                                    })
                            )
                        }
                        // Scheduled immediately on each disconnect, independent of the delayed
                        // check's outcome.
                        BLEDisConnectivityWorker.startOneTimeWorkRequest(activity)
                    }
                })
            }
        }
        // The picker is shown in childFragmentManager with this fragment as its listener.
        requireView().findViewById<LinearLayout>(R.id.btnChangeLanguage).setOnClickListener {
            CustomLanguagePicker.newInstance(this@SettingsFragmentV2, true)
                .show(childFragmentManager, "LanguageDialog")
        }

        requireView().findViewById<LinearLayout>(R.id.btnUpdateProfile).setOnClickListener {
            // Passes the nullable context straight to the start extension.
            UpdateProfileActivity::class.start(
                context
            )
        }

        requireView().findViewById<LinearLayout>(R.id.btnUpdateDocuments)
            .setOnClickListener { VisaTypeActivity::class.start(context) }
        requireView().findViewById<LinearLayout>(R.id.btnPrivacyPolicy).setOnClickListener {
            WebViewActivity::class.start(context)
        }

        requireView().findViewById<LinearLayout>(R.id.btnRateApp).setOnClickListener {
            fragmentCallback.rateThisApp()
        }
        // Shares a plain-text message built from msg_share_app and the chosen link through a
        // chooser, so the user picks the target app.
        requireView().findViewById<LinearLayout>(R.id.btnShareApp).setOnClickListener {
            val referenceLink = if ("GOOGLE" == "HUAWEI") {
                "https://links.example/share-app"
            } else {
                "https://applinks.example/share-app"
            }
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT, getString(
                    R.string.msg_share_app,
                    referenceLink
                )
            )
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share)))
        }
        // Logs the user out of AppController first, then the move-permit controller, then the
        // shopping-permit controller.
        requireView().findViewById<LinearLayout>(R.id.btnLogout).setOnClickListener {
            AppController.getInstance().logoutUser(requireActivity())
            MovePermitAppController.getInstance().logoutUser()
            ShoppingPermitAppController.getInstance().logoutUser()
        }
        requireView().findViewById<LinearLayout>(R.id.btnHavingTrouble).setOnClickListener {
            SupportFormActivity::class.start(
                context
            )
        }
    }

    /**
     * Picking the language already in use returns early, so the dashboard is not restarted
     * needlessly.
     */
    override fun onLanguageSelected(selectedLocale: String) {
        if (BaseActivity.CURRENT_LANG == selectedLocale) return
        // The language is stored in the static CURRENT_LANG and in AppController, applied to the
        // context locale, and the move-permit config collections are cleared before the dashboard
        // restarts.
        BaseActivity.CURRENT_LANG = selectedLocale
        AppController.getInstance().setCurrentLanguage(selectedLocale)
        context?.let { LocaleUtil.setLocale(it, selectedLocale) }
        MovePermitAppController.getInstance().configDataViewModel?.clearCollections()
        // requireActivity throws IllegalStateException if the fragment has been detached by the
        // time a language is chosen.
        UserDashboardActivity::class.startForLocale(requireActivity())
    }

    companion object {
        private const val ARG_ARTICLE = "ARG_ARTICLE"
        /**
         * Puts the article into the arguments bundle as a Parcelable under ARG_ARTICLE.
         */
        fun newInstance(news: Article): SettingsFragmentV2 {
            val fragment = SettingsFragmentV2()
            val args = Bundle()
            args.putParcelable(ARG_ARTICLE, news)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending registration and inquiry requests, so their callbacks cannot call
        // requireView on a destroyed view.
        viewDisposable.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the pending disconnect timers. The registration and inquiry requests above are
        // in viewDisposable, cleared in onDestroyView.
        disposable.dispose()
    }
}
