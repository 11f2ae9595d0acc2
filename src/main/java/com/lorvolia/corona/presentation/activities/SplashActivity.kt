/*
 * Runs the launch screen: onCreate reads saved preferences, starts a health-card sync for a saved
 * user not yet synced, and either forces a language choice or schedules the SOP sheet. Once a
 * language is set, onResume checks the network and device validation, then startApp reads remote
 * configs and goes to maintenance, an update dialog, or a fresh user fetch. The needToBlock flag
 * is shared between onResume and startApp so that these steps do not repeat after a resume.
 * Choosing a language restarts the activity, so its next onCreate takes the other branch.
 * onDestroy cancels the pending delayed post and the subscription.
 */
package com.lorvolia.corona.presentation.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.activity.viewModels
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.base.ui.activities.SafetynetCheckerActivity
import com.lorvolia.base.ui.dialogs.CustomLanguagePicker
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.NetworkUtil
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startAsNewTask
import com.lorvolia.base.utils.extensions.startForLocale
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.domain.models.SplashEvent
import com.lorvolia.corona.presentation.fragments.CovidSOPsBottomSheet
import com.lorvolia.corona.presentation.fragments.OnboardingFragment
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.start
import com.lorvolia.corona.utils.stop
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppBaseActivity(),
    CustomLanguagePicker.LanguageSelectionListener {

    // Bound in onCreate after setContentView; the cast throws if that id holds a different
    // fragment type.
    private lateinit var fragOnboarding: OnboardingFragment
    // Copied from the "IsLanguageSelected" preference; while false, onResume does nothing, leaving
    // the picker as the only path forward.
    private var isLanguageSelected = false
    // Set to true when startApp shows the update dialog or begins the user fetch, so later
    // onResume calls skip the network, validation and config steps.
    private var needToBlock = false
    private val userViewModel: UserViewModel by viewModels()

    // Holds the user-fetch subscription; disposing it in onDestroy stops its callbacks from
    // touching views after destruction.
    private var disposable: CompositeDisposable = CompositeDisposable()
    private var splashEvents = arrayListOf<SplashEvent>()
    // Empty when no user is saved; then both the health-card sync and the user fetch are skipped.
    private var userId = ""

    private val covidSOPsBottomSheet = CovidSOPsBottomSheet.newInstance()
    // Created without a Looper, so it uses the thread that builds the activity, which is the main
    // thread; it carries the delayed SOP post.
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        fragOnboarding = supportFragmentManager.findFragmentById(R.id.fragOnboarding) as OnboardingFragment

        isLanguageSelected = AppController.instance.getBoolPrefs("IsLanguageSelected", false)
        val isHealthCardsSynced = AppController.instance.getBoolPrefs("HasHealthCardsSynced", false)

        userId = AppController.instance.currentUser?.id ?: ""

        // Only a saved user whose cards are not flagged as synced triggers the fetch; a missing
        // flag counts as not synced.
        if (userId.isNotNullNorEmpty() && !isHealthCardsSynced){
            userViewModel.getHealthCards(userId)
        }

        if(!isLanguageSelected) {
            val picker = CustomLanguagePicker.newInstance(true)
            // Cannot be dismissed without a choice; onLanguageSelected then restarts this
            // activity.
            picker.isCancelable = false
            picker.show(supportFragmentManager, "LanguagePicker")
        } else {
            // The preference defaults to true, so the sheet is shown unless it was stored as
            // false; posting through handler lets onDestroy cancel it.
            if(AppController.instance.getBoolPrefs("ShowSop", true)){
                handler.postDelayed({
                    covidSOPsBottomSheet.show(
                        supportFragmentManager,
                        covidSOPsBottomSheet.tag
                    )
                }, 500)
            }
        }

        // Stopped again in each startApp outcome that reveals the button.
        shGetStarted.start()

        btnGetStarted.setOnClickListener {
            moveToDestination(AppController.instance.getSavedUser(), this)
        }
    }

    override fun onResume() {
        super.onResume()

        if (isLanguageSelected && !needToBlock) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                if (!AppController.isSafetynetPassed) {
                    // A true result sets the process-wide flag, so later resumes go straight to
                    // startApp; false replaces this task with the checker screen.
                    checkDeviceValidation("GOOGLE" == "GOOGLE") {
                        if(it){
                            AppController.isSafetynetPassed = true
                            startApp()
                        } else {
                            SafetynetCheckerActivity::class.startAsNewTask(this)
                        }

                    }
                } else {
                    startApp()
                }

            } else {
                // Offline: only the dialog is shown, and nothing else runs on this resume.
                showNetworkConnectivityDialog(this)
            }
        }
    }

    private fun startApp (){
        // The success flag is ignored; the maintenance check comes first and the update check
        // second, and only after both pass is the user fetched.
        getRemoteConfigs { success, remoteConfig ->
            if (remoteConfig.isCovidUnderMaintenance) {
                MaintenanceActivity::class.start(this)
            } else {
                if (remoteConfig.isCovidAppUpdateNeeded(75)) {
                    needToBlock = true
                    showUpdateAppDialog("ae.gov.dha.covid19", this)
                } else {

                    if (userId.isNotEmpty()) {
                        needToBlock = true
                        disposable.add(
                            ApiManger.newRequest(
                                UserApiService::class.java,
                                AppController.instance.sessionAccessToken
                            )
                                .getUserById(userId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    {
                                        // On success the loading UI is hidden and the button shown
                                        // before the stored user is refreshed.
                                        spinKit?.gone()
                                        shGetStarted.stop()
                                        btnGetStarted.show()

                                        val user =
                                            it.data
                                        // The fresh user and its wearable devices are stored
                                        // first, so getSavedUser below returns the updated data.
                                        AppController.instance.setCurrentUser(user)
                                        AppController.instance.saveLastBLEDevice(user.wearableDevices)

                                        val savedUser = AppController.instance.getSavedUser()
                                        // Navigation happens automatically only when the launching
                                        // intent has extras; otherwise it waits for the button.
                                        intent.extras?.let { extras ->
                                            moveToDestination(savedUser, this, extras)
                                        }
                                    },
                                    {
                                        it.printStackTrace()
                                        btnGetStarted.show()
                                        shGetStarted.stop()
                                        // A session error is detected by "401" appearing in the
                                        // message text; it shows a toast, while any other error
                                        // shows its message or a generic one in a dialog.
                                        if (it.message?.contains("401") == true) {
                                            showToast(getString(R.string.toast_err_session))
                                        } else {
                                            showDialog(it.message ?: getString(R.string.err_went_wrong))
                                        }
                                    }
                                )
                        )

                    } else {
                        // With no user saved, the button is simply revealed.
                        shGetStarted.stop()
                        btnGetStarted.show()
                    }

                }
            }
        }
    }

    // The preference is stored before the restart, so the new instance skips the picker.
    override fun onLanguageSelected(selectedLocale: String) {
        AppController.instance.setPref("IsLanguageSelected", true)
        AppController.instance.currentLanguage = selectedLocale
        LocaleUtil.setLocale(this, selectedLocale)
        SplashActivity::class.startForLocale(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TAG", "Splash Activity: $resultCode")
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback, including the delayed SOP sheet.
        handler.removeCallbacksAndMessages(null)
        disposable.dispose()
    }
}
