/*
 * Runs the signed-in user's dashboard. On creation it checks that there is a current user, then
 * builds a bottom navigation whose tabs are fragments added once and switched by hide and show. It
 * also sets a help button and bottom sheet to suit whether the user is a patient or a traveler. A
 * floating button reveals shopping and move permit cards, which the remote config can hide.
 * getShoppingUserById and getMoveUserById load a permit user over the network, save its session
 * and choose the next screen from the user's visa type. All network subscriptions share one
 * CompositeDisposable, which onDestroy disposes.
 */
package com.lorvolia.corona.presentation.activities

import android.Manifest
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.core.Interfaces
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.openSettings
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.fragments.AnnouncementFragmentV2
import com.lorvolia.corona.presentation.fragments.GuidelinesFragmentV2
import com.lorvolia.corona.presentation.fragments.PatientProfileFragmentV2
import com.lorvolia.corona.presentation.fragments.ProfileFragmentV2
import com.lorvolia.corona.presentation.fragments.SettingsFragmentV2
import com.lorvolia.corona.presentation.fragments.UpdatesFragmentV2
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.LocationUtils
import com.lorvolia.corona.utils.VariantUtils
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.data.remote.MoveUserApiService
import com.lorvolia.move.request.presentation.activities.MoveRequestOnBoardingActivity
import com.lorvolia.move.request.presentation.activities.VehicleListActivity
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.data.remote.ShoppingUserApiService
import com.lorvolia.permit.shopping.presentation.activities.ShoppingPermitsActivity
import com.lorvolia.permit.shopping.presentation.activities.ShoppingRequestOnBoardingActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_dashboard_user.*
import java.lang.ref.WeakReference

/**
 * Every overridden member, including bottomSheet, isSOSRequest, userId, userViewModel,
 * disableCheckIn, refreshRemoteConfigs and rateThisApp, belongs to the implemented interfaces or
 * AppBaseActivity.
 */
class UserDashboardActivity : AppBaseActivity(), Interfaces.FragmentCallbacks, GetHelpSheetHost {

    /**
     * Assigned in onCreate before setObserver and initGetHelpBottomSheet use it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var bottomSheet: BottomSheetBehavior<LinearLayout>

    private val TAG_PROFILE = "PROFILE"
    private val TAG_GUIDELINES = "GUIDELINES"
    private val TAG_UPDATES = "UPDATES"
    private val TAG_ANNOUNCEMENTS = "ANNOUNCEMENTS"
    private val TAG_SETTINGS = "SETTINGS"

    /**
     * Both flags stay false until onCreate reads the current user, and they stay false when that
     * user is missing.
     */
    private var isPatient = false
    private var isTraveler = false
    override var isSOSRequest = false

    /**
     * Empty until onCreate copies the current user's id into it.
     */
    override var userId = ""

    override val userViewModel: UserViewModel by viewModels()
    /**
     * Collects every request subscription this activity starts so that onDestroy can cancel them
     * in one call.
     */
    val disposable = CompositeDisposable()

    /**
     * Each tab fragment is created once per activity instance and reused, so switching tabs keeps
     * its state instead of rebuilding it.
     */
    private val userProfileFragment: Fragment = ProfileFragmentV2()
    private val patientProfileFragment: Fragment = PatientProfileFragmentV2()
    private val guidelinesFragment: Fragment = GuidelinesFragmentV2()
    private val updatesFragment: Fragment = UpdatesFragmentV2()
    private val announcementsFragment: Fragment = AnnouncementFragmentV2()
    private val settingsFragment: Fragment = SettingsFragmentV2()

    private val fragmentManager: FragmentManager = supportFragmentManager
    /**
     * Tracks the one fragment that is visible now; every tab switch hides this one before showing
     * the next, which keeps exactly one tab on screen.
     */
    private var active: Fragment = userProfileFragment
    /**
     * Points to patientProfileFragment or userProfileFragment, depending on the user, once
     * addFragments has run.
     */
    private var profileFragment: Fragment = userProfileFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_user)

        findViewById<ImageView>(R.id.ivToolbarIcon).visibility = View.VISIBLE
        setSupportActionBar(toolbar)
        setupBottomNavigationBar()

        //  If the current user is missing, log out
        AppController.instance.currentUser?.let {
            // Starts loading the full user; the result arrives through userResource, which
            // setObserver observes further down, and LiveData still hands over the latest value to
            // an observer added later.
            userViewModel.getUserById(it.id)
        } ?: run {
            AppController.instance.logoutUser(this)
        }

        // With no current user id the rest of onCreate is skipped, so the help sheet, the
        // observers and the permit cards are never set up; the bottom navigation, however, was
        // already built above.
        AppController.instance.currentUser?.id?.let {
            userId = it
        } ?: return

        isTraveler = AppController.instance.currentUser?.isTraveller ?: false
        isPatient = AppController.instance.currentUser?.isCurrentlyPatient
            ?: false
        // The help sheet's behaviour is taken from the get_help_for_patient layout, which must sit
        // in a coordinator parent for BottomSheetBehavior.from to succeed.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.get_help_for_patient))

        setObserver()
        showProminentDisclosureBottomSheetIfNeeded(
            context = this,
            rootLayout = container
        )

        // Patient status wins over traveler status: a user who is both gets the accent-coloured
        // check-in button, while a traveler who is not a patient loses both the sheet and the
        // button.
        if (isPatient) {
            findViewById<TextView>(R.id.btnGetHelp).text =
                getString(R.string.lbl_check_in)
            findViewById<TextView>(R.id.btnGetHelp).backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this,
                        R.color.colorAccent
                    )
                )
        } else if (isTraveler) {
            findViewById<LinearLayout>(R.id.get_help_for_patient).gone()
            findViewById<TextView>(R.id.btnGetHelp).visibility = View.GONE
        }

        // Patients toggle the check-in sheet, everyone else opens the help screen
        findViewById<TextView>(R.id.btnGetHelp).setOnClickListener {
            // Because initGetHelpBottomSheet starts the sheet hidden, a patient's first tap opens
            // it half expanded and the next tap hides it again.
            if (isPatient) {
                if (bottomSheet.state == BottomSheetBehavior.STATE_HIDDEN)
                    bottomSheet.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                else
                    bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
            } else {
                start(GetHelpActivity::class, this@UserDashboardActivity)
            }
        }

        // Only the icon is hidden when the places module is down; its click listener below is
        // still attached.
        if (BaseAppController.remoteConfig.isPlacesModuleDown) {
            findViewById<ImageView>(R.id.ivPlaces).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.ivPlaces).setOnClickListener {
            start(PlacesActivity::class, this@UserDashboardActivity)
        }

        // A stored non-empty InquiryUpdate preference is shown as soon as the dashboard opens; an
        // empty string means there is nothing to show.
        val inquiryUpdate = AppController.instance.getPrefs("InquiryUpdate", "")
        if (inquiryUpdate.isNotEmpty()) {
            displayInquiryUpdates(inquiryUpdate)
        }

        // The check may return no disposable, in which case nothing is tracked.
        checkIfDeviceIsRegistered()?.let { disposable.add(it) }
        setupMoveAndShoppingPermit()

        initGetHelpBottomSheet()

        // Only patients are asked for location. With the permission granted, GPS is enabled and
        // both callbacks do nothing; without it, the warning dialog is shown, passing on whether a
        // rationale applies.
        if (isPatient) {
            LocationUtils.checkIfLocationPermissionGranted(this, get_help_for_patient) { isGranted, isRationale ->
                if (isGranted) {
                    LocationUtils.enableGPS(
                        this,
                        onSuccess = {
                        }, onFailure = {
                        })
                } else {
                    showLocationDialog(isRationale)
                }
            }
        }
    }

    /**
     * Builds a non-cancelable warning dialog, so the user must choose one of its two buttons. With
     * isRationale true the message explains the need and the positive button opens this app's
     * system settings. Otherwise the positive button requests background location with request
     * code 123 on Android Q and above, and does nothing on older versions. Choosing the negative
     * button closes the whole dashboard.
     */
    fun showLocationDialog(isRationale: Boolean = false) {
        val messageText = if (isRationale)
            getString(R.string.permission_location_rationale)
        else
            getString(R.string.permission_user_location)
        val title = getString(R.string.lbl_location)
        val warningDialog = WarningDialogFragment.newInstance(
            title = title, message = messageText,
            positiveButtonTitle = getString(R.string.lbl_settings),
            negativeButtonTitle = getString(R.string.lbl_later)
        )
        warningDialog.isCancelable = false
        warningDialog.setListener(object : WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) {
                if (isRationale) {
                    openSettings(packageName, this@UserDashboardActivity)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            123
                        )
                    }
                }
            }

            override fun onDialogNegativeClick(dialog: DialogFragment) {
                finish()
            }

            override fun onDismiss(dialog: DialogFragment) {
            }

        })
        warningDialog.show(supportFragmentManager, "Tag")
    }

    /**
     * Hands every result straight to the superclass; no request code, including the 123 used
     * above, is handled here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Both observers are tied to this activity's lifecycle, so they stop receiving values once it
     * is destroyed, and each receives the activity to act on.
     */
    private fun setObserver() {

        userViewModel.userResource.observe(
            this,
            UserResourceObserver(this)
        )

        userViewModel.alertsResource.observe(
            this@UserDashboardActivity,
            AlertsResourceObserver(this@UserDashboardActivity)
        )
    }

    /**
     * The floating button and the options layout swap visibility: opening shows the cards and
     * hides the button, and closing reverses this.
     */
    private fun setupMoveAndShoppingPermit() {
        // Get Permit Options
        fabPermitOptions.setOnClickListener {
            fabPermitOptions.gone()
            layoutPermitOptions.show()
        }

        fabClosePermitOptions.setOnClickListener {
            layoutPermitOptions.gone()
            fabPermitOptions.show()
        }

        // When both permits are under maintenance the whole menu button goes; when only shopping
        // is, only its card goes. The move card is then decided separately below, so with only
        // move down the button stays and shows just the shopping card.
        if (BaseAppController.remoteConfig.isShoppingPermitUnderMaintenance &&
            BaseAppController.remoteConfig.isMovePermitUnderMaintenance
        ) {
            fabPermitOptions.gone()
        } else if (BaseAppController.remoteConfig.isShoppingPermitUnderMaintenance) {
            cardShoppingPermit.gone()
        } else {
            cardShoppingPermit.show()
        }

        cardShoppingPermit.setOnClickListener(ShoppingPermitCardClickListener(this))

        if (BaseAppController.remoteConfig.isMovePermitUnderMaintenance) {
            cardMovePermit.gone()
        } else {
            cardMovePermit.show()
        }

        cardMovePermit.setOnClickListener(MovePermitCardClickListener(this))
    }

    /**
     * Each handled item hides active, shows its fragment and updates active. For example, moving
     * from profile to updates commits hide(profile).show(updates) and sets active to
     * updatesFragment. An unknown item id returns false, so the selection is not applied.
     */
    private fun setupBottomNavigationBar() {

        addFragments()

        bottomNavigation.setOnNavigationItemSelectedListener {

            when (it.itemId) {
                R.id.navigation_updates -> {
                    fragmentManager.beginTransaction().hide(active).show(updatesFragment)
                        .commit()
                    active = updatesFragment
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.navigation_notifications -> {
                    fragmentManager.beginTransaction().hide(active).show(announcementsFragment)
                        .commit()
                    active = announcementsFragment
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.navigation_guidelines -> {
                    fragmentManager.beginTransaction().hide(active).show(guidelinesFragment)
                        .commit()
                    active = guidelinesFragment
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.navigation_profile -> {
                    fragmentManager.beginTransaction().hide(active).show(profileFragment)
                        .commit()
                    active = profileFragment
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.navigation_settings -> {
                    fragmentManager.beginTransaction().hide(active).show(settingsFragment)
                        .commit()
                    active = settingsFragment
                    return@setOnNavigationItemSelectedListener true
                }
            }
            false
        }
    }

    /**
     * After recreation the FragmentManager restores the old tagged fragments. They are removed
     * synchronously with commitNow, so they are gone before addFragments adds the new instances
     * under the same tags and no duplicates pile up in the container.
     */
    private fun removeRestoredFragments() {
        val transaction = fragmentManager.beginTransaction()
        listOf(
            "PatientProfileFragment", "UserProfileFragment", "GuidelinesFragment",
            "UpdatesFragment", "AnnouncementsFragment", "SettingsFragment"
        ).mapNotNull { fragmentManager.findFragmentByTag(it) }.forEach { transaction.remove(it) }
        transaction.commitNow()
    }

    /**
     * Must run before any tab switch, since the navigation listener only hides and shows fragments
     * that are already added.
     */
    private fun addFragments() {

        removeRestoredFragments()

        // Patients and travelers get the patient profile; everyone else gets the user profile. The
        // chosen profile is added visible and becomes the starting active tab.
        AppController.instance.currentUser?.let { currentUser ->
            if (currentUser.isCurrentlyPatient || currentUser.isTraveller) {
                profileFragment = patientProfileFragment
                fragmentManager.beginTransaction().add(
                    com.lorvolia.base.R.id.container, patientProfileFragment,
                    "PatientProfileFragment"
                ).commit()
            } else {
                profileFragment = userProfileFragment
                fragmentManager.beginTransaction().add(
                    com.lorvolia.base.R.id.container, userProfileFragment,
                    "UserProfileFragment"
                ).commit()
            }
        }
        active = profileFragment

        // Each other tab is added and hidden in its own transaction; these commits are queued and
        // run in order after the profile transaction.
        fragmentManager.beginTransaction()
            .add(com.lorvolia.base.R.id.container, guidelinesFragment, "GuidelinesFragment")
            .hide(guidelinesFragment).commit()

        fragmentManager.beginTransaction()
            .add(com.lorvolia.base.R.id.container, updatesFragment, "UpdatesFragment")
            .hide(updatesFragment).commit()

        fragmentManager.beginTransaction()
            .add(
                com.lorvolia.base.R.id.container, announcementsFragment,
                "AnnouncementsFragment"
            )
            .hide(announcementsFragment).commit()

        fragmentManager.beginTransaction()
            .add(com.lorvolia.base.R.id.container, settingsFragment, "SettingsFragment")
            .hide(settingsFragment).commit()
    }

    /**
     * Builds the request URL from the shopping base URL plus "users/" and the controller's
     * userId_2, runs it on the IO scheduler and handles it on the main thread. A non-null response
     * saves the session before navigating, so the next screen finds it. Errors are printed and
     * shown as a toast.
     */
    fun getShoppingUserById(
        shoppingPermitAppController: ShoppingPermitAppController,
        token: String
    ) {

        disposable.add(
            ApiManger.newRequest(ShoppingUserApiService::class.java, token)
                .getUserById(
                    ApiManger.BASE_URL_SHOPPING_API
                            + "users/" + shoppingPermitAppController.userId_2
                )
                .subscribeOn(
                    Schedulers.io()
                ).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribe(
                    {
                        if (it != null) {

                            shoppingPermitAppController.saveUserSession(
                                user = it.data
                            )

                            navigateShopping(it.data)
                        } else {
                            showToast(
                                getString(R.string.err_went_wrong)
                            )
                        }
                    }, {
                        it.printStackTrace()

                        showToast(
                            getString(R.string.err_went_wrong)
                        )
                    }
                )
        )
    }

    /**
     * Works like getShoppingUserById but against the move API, with the id taken from getUserId_2
     * and navigateMove choosing the screen.
     */
    fun getMoveUserById(
        moveApp: MovePermitAppController,
        token: String
    ) {

        disposable.add(
            ApiManger.newRequest(MoveUserApiService::class.java, token)
                .getUserById(
                    ApiManger.BASE_URL_MOVE_API
                            + "users/" + moveApp.getUserId_2()
                )
                .subscribeOn(
                    Schedulers.io()
                ).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribe(
                    {
                        if (it != null) {

                            moveApp.saveUserSession(
                                user = it.data
                            )

                            navigateMove(it.data)
                        } else {
                            showToast(
                                getString(R.string.err_went_wrong)
                            )
                        }
                    }, {
                        it.printStackTrace()

                        showToast(
                            getString(R.string.err_went_wrong)
                        )
                    }
                )
        )
    }

    /**
     * With no user detail the user goes to onboarding. A visa type that is an empty string also
     * leads to onboarding, while any other value, including a missing visa type, opens the permits
     * list. For example, userVisaType "" starts ShoppingRequestOnBoardingActivity and null starts
     * ShoppingPermitsActivity.
     */
    private fun navigateShopping(
        shoppingUser: com.lorvolia.permit.shopping.domain.models.User
    ) {

        if (shoppingUser.userDetail != null) {
            shoppingUser.userDetail ?: run {
                start(
                    ShoppingPermitsActivity::class, this@UserDashboardActivity
                )
                return
            }

            if (shoppingUser.userDetail!!.userVisaType?.isEmpty() == true) {
                start(
                    ShoppingRequestOnBoardingActivity::class, this@UserDashboardActivity
                )
            } else {
                start(
                    ShoppingPermitsActivity::class, this@UserDashboardActivity
                )
            }
        } else {
            start(
                ShoppingRequestOnBoardingActivity::class, this@UserDashboardActivity
            )
        }
    }

    /**
     * Routes like navigateShopping, with VehicleListActivity as the list screen. Both onboarding
     * routes pass the stored UserNationalityCode as CountryCode, which is empty when it was never
     * saved.
     */
    private fun navigateMove(
        moveUser: com.lorvolia.move.request.domain.models.User
    ) {

        if (moveUser.userDetail != null) {
            moveUser.userDetail ?: run {
                start(
                    VehicleListActivity::class, this@UserDashboardActivity
                )
                return
            }

            if (moveUser.userDetail!!.userVisaType?.isEmpty() == true) {
                val bundle = Bundle()
                bundle.putString(
                    "CountryCode",
                    AppController.instance.getPrefs("UserNationalityCode", "")
                )

                start(
                    MoveRequestOnBoardingActivity::class,
                    this@UserDashboardActivity,
                    bundle
                )
            } else {
                start(
                    VehicleListActivity::class, this@UserDashboardActivity
                )
            }
        } else {
            val bundle = Bundle()
            bundle.putString(
                "CountryCode",
                AppController.instance.getPrefs("UserNationalityCode", "")
            )

            start(
                MoveRequestOnBoardingActivity::class,
                this@UserDashboardActivity,
                bundle
            )
        }
    }

    /**
     * Every value comes from stored preferences and becomes an empty string when missing. The
     * email is the stored phone joined to a fixed mail domain, and the phone is also used for both
     * password fields.
     */
    fun getCovidUserRequestBody(): HashMap<String, String> {

        val userName =
            AppController.instance.getPrefs("UserName", "")
        val userMobile =
            AppController.instance.getPrefs("UserPhone", "")

        return hashMapOf(
            "fullName" to userName,
            "phone" to userMobile,
            "email" to "$userMobile@mail.example",
            "password" to userMobile,
            "confirmPassword" to userMobile,
            "role" to "user"
        )
    }

    /**
     * Starting hidden is what the help button's toggle relies on; each action button's listener
     * receives this activity as its host.
     */
    private fun initGetHelpBottomSheet() {
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheet.setBottomSheetCallback(InitGetHelpBottomSheetCallback())

        btnCheckIn.setOnClickListener(CheckInClickListener(this))
        btnSOS.setOnClickListener(SosClickListener(this))
        btnCallBack.setOnClickListener(CallBackClickListener(this))
    }

    /**
     * Switches the sheet from patient check-in to get-help mode: both labels become get help, the
     * button and sheet are tinted red, and the check-in layout is swapped for the alerts layout.
     */
    override fun disableCheckIn() {
        findViewById<TextView>(R.id.btnGetHelp).text = getString(R.string.lbl_get_help)
        findViewById<CustomTextView>(R.id.lblBottomSheetHeader).text =
            getString(R.string.lbl_get_help)
        findViewById<TextView>(R.id.btnGetHelp).backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,
                    R.color.colorRed
                )
            )
        findViewById<LinearLayout>(R.id.get_help_for_patient).backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,
                    R.color.colorRed
                )
            )
        findViewById<LinearLayout>(R.id.layoutCheckIn).gone()
        findViewById<LinearLayout>(R.id.layoutAlerts).show()
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy so that no pending request result reaches this activity
        // once it is destroyed.
        disposable.dispose()

        super.onDestroy()
    }

    override fun refreshRemoteConfigs() {
        // Refetches remote configs and ignores the callback; flags already applied in onCreate are
        // not re-evaluated here.
        getRemoteConfigs { _, _ -> }
    }

    override fun rateThisApp() {
        // Passes the activity inside a WeakReference, so the helper does not keep it in memory.
        VariantUtils.rateThisApp(WeakReference(this), "ae.gov.dha.covid19")
    }
}
