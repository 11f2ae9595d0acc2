/*
 * Dashboard screen for a signed-in patient. It lets them call or chat with an assigned doctor,
 * reach family members, and use a get-help bottom sheet for check-in, SOS and call-back. onCreate
 * wires everything only when AppController has a current user id. UserViewModel and ChatsViewModel
 * results come back through LiveData observers, which update the badges and the sheet. The
 * announcement badge is driven by a shared LiveData in AppController that is backed by a stored
 * preference. Subscriptions from the device-registration check go into a CompositeDisposable that
 * is disposed in onDestroy.
 */
package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lorvolia.base.core.enums.Role
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.domain.models.CallerInfo
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.ui.viewmodels.ChatsViewModel
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.fragments.DashboardInfoCardsFragment
import com.lorvolia.corona.presentation.fragments.GlobalUpdatesFragment
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.LocationUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_patient_dashboard.*

class PatientDashboardActivity : AppBaseActivity(), GetHelpSheetHost {

    // Assigned in onCreate before the current-user check, so it exists even when the rest of the
    // screen is not wired.
    override lateinit var bottomSheet: BottomSheetBehavior<LinearLayout>
    // Only assigned when a current user id exists; reading it before then throws
    // UninitializedPropertyAccessException.
    override lateinit var userViewModel: UserViewModel
    private lateinit var chatViewModel: ChatsViewModel
    private val disposable = CompositeDisposable()

    override var userId = ""
    // Starts empty, so the call and chat buttons show the no-doctor dialog until something assigns
    // a non-empty id.
    var assignedDoctorId: String = ""
    override var isSOSRequest: Boolean = false
    private var isTraveler: Boolean = false
    // Looked up again each time onPrepareOptionsMenu runs; it is unset until the options menu has
    // been prepared.
    lateinit var viewNotificationBadge : View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_dashboard)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val ivToolbarIcon = findViewById<ImageView>(R.id.ivToolbarIcon)
        ivToolbarIcon.visibility = View.VISIBLE

        bottomSheet = BottomSheetBehavior.from(get_help_for_patient)

        val fragGUpdates =
            supportFragmentManager.findFragmentById(R.id.fragGlobalUpdates) as GlobalUpdatesFragment


        // With no current user id, none of the listeners, observers or view models below are set
        // up, and the screen stays inert.
        AppController.instance.currentUser?.id?.let {
            userId = it
            isTraveler = AppController.instance.currentUser?.isTraveller ?: false

            // Travelers get neither the patient feature layout nor the get-help sheet.
            if (isTraveler)
            {
                layoutPatientFeatures.gone()
                get_help_for_patient.gone()
            }

            userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
            userViewModel.userResource.observe(this, UserResourceObserver(this))
            userViewModel.alertsResource.observe(this,  AlertsResourceObserver(this))

            userViewModel.getUserById(userId)

            AppController.instance.currentUser?.let { user ->
                userViewModel.getUserById(user.id)
            }

            setInformationCards(
                supportFragmentManager.findFragmentById(R.id.fragInfoCards) as DashboardInfoCardsFragment,
                this
            )

            // The check may return no subscription; any it does return is kept so onDestroy can
            // dispose it.
            checkIfDeviceIsRegistered()?.let { subscription ->
                disposable.add(subscription)
            }

            ivCallDoctor.setOnClickListener {

                // The call needs a current user to build a session; without one, makeCallSession
                // returns null and the click does nothing.
                if (assignedDoctorId.isNotNullNorEmpty()) {
                    makeCallSession()?.let {
                        makeOutgoingCallWith(it,
                            AppController.instance.sessionAccessToken)
                    }
                }
                else
                {
                    doctorAssignmentDialog()
                }
            }

            ivChatDoctor.setOnClickListener {
                if (assignedDoctorId.isNotNullNorEmpty()) {
                    // The unread badge is cleared here, on opening the chat, and not by the
                    // unread-messages observer.
                    chatNotificationBadge.visibility = View.INVISIBLE
                    val bundle = Bundle()
                    bundle.putString("MyId", userId)
                    bundle.putString("ReceiverId", assignedDoctorId)
                    bundle.putString("PatientId", userId)
                    // The CallSession entry is optional and is left out of the bundle when there
                    // is no current user.
                    makeCallSession()?.let {
                        bundle.putParcelable("CallSession", it)
                    }
                    bundle.putString("Token",  AppController.instance.sessionAccessToken)
                    start(ChatActivity::class, this, bundle)
                }
                else
                {
                    doctorAssignmentDialog()
                }
            }

            cvCallToFamily.setOnClickListener {
                start(FamilyMembersListActivity::class, this)
            }

            // A pull reloads both the user data and the embedded global-updates fragment.
            swipeRefreshLayout.setOnRefreshListener {
                userViewModel.getUserById(userId)
                fragGUpdates.onRefresh()
            }

            initGetHelpBottomSheet()

            // A stored inquiry message is shown on every launch while the preference still holds a
            // non-empty value.
            val msg = AppController.instance.getPrefs("InquiryUpdate", "")
            if (msg.isNotNullNorEmpty()) {
                displayInquiryUpdates(msg)
            }

            setupChatViewModel()

        }
    }

    private fun doctorAssignmentDialog()
    {
        val dialog = WarningDialogFragment.newInstance(
            getString(R.string.lbl_call_to_doctor),
            getString(R.string.msg_no_doc_assigned),
            null,
            getString(R.string.lbl_ok))
        dialog.setListener(DoctorAssignmentDialogListener())
        dialog.show(supportFragmentManager, "CallDoctor")
    }

    // Builds the session with the patient as callee (USER role) and the doctor as caller
    // (PARAMEDIC role), under the localized doctor label. The session id is the doctor id followed
    // by the patient id, so doctor "d1" and patient "u7" give "d1u7". Returns null when no user is
    // signed in.
    private fun makeCallSession(): CallSession? {
        AppController.instance.currentUser?.let {
            val callee = CallerInfo(it.id, it.name ?: "", Role.USER.toString())
            val caller = CallerInfo(assignedDoctorId, getString(R.string.lbl_doctor), Role.PARAMEDIC.toString())
            val caller2Id = caller.userId + callee.userId

            return CallSession(callee, caller, "CALL_START", caller2Id)
        }
        return null
    }

    private fun setupChatViewModel() {
        chatViewModel = ViewModelProviders.of(this).get(ChatsViewModel::class.java)
        chatViewModel.unreadMessagesResource.observe(this, Observer { resource ->
            if (resource != null) {
                when (resource.status) {
                    Resource.Status.SUCCESS -> {
                        // A null payload counts as no unread messages. This observer only ever
                        // shows the badge and never hides it, and statuses other than SUCCESS are
                        // ignored.
                        val unreadMessages = resource.data?.unreadMessages ?: arrayListOf()
                        if (unreadMessages.isNotEmpty()) {
                            chatNotificationBadge.visibility = View.VISIBLE
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a permission granted in settings takes effect on return. GPS
        // enabling is only requested once the permission is held.
        LocationUtils.checkIfLocationPermissionGranted(
            this,
            get_help_for_patient,
            onLocPermissionGranted = { isPermissionGranted, fromCache ->
                if (isPermissionGranted) {
                    LocationUtils.enableGPS(this, {}, {})
                }
            })
        // setupChatViewModel runs in onCreate only for a current user; without one there is no
        // chat to count.
        if (::chatViewModel.isInitialized)
            chatViewModel.getUnreadMessages(userId, AppController.instance.sessionAccessToken)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check which request we're responding to
        if (requestCode == LocationUtils.REQUEST_ENABLE_GPS) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // A successful GPS-enable result is only logged; a refusal is reported to the user
                // with a toast.
                Log.d("TAG", "Access granted")
            } else
            {
                showToast("Access not granted")
            }
        }
    }

    private fun initGetHelpBottomSheet() {
        // The sheet starts hidden; the header click below is the way this class opens it.
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheet.setBottomSheetCallback(InitGetHelpBottomSheetCallback())

        lblBottomSheetHeader.setOnClickListener {
            // Toggles between hidden and half-expanded. Any other state, such as expanded or
            // collapsed by dragging, also goes to hidden on the next tap.
            bottomSheet.state =
                if (bottomSheet.state == BottomSheetBehavior.STATE_HIDDEN)
                    BottomSheetBehavior.STATE_HALF_EXPANDED
                else
                    BottomSheetBehavior.STATE_HIDDEN
        }
        // Each listener gets this activity as its GetHelpSheetHost, so it can read userId and
        // isSOSRequest and call disableCheckIn.
        btnCheckIn.setOnClickListener(CheckInClickListener(this))
        btnSOS.setOnClickListener(SosClickListener(this))
        btnCallBack.setOnClickListener(CallBackClickListener(this))
    }

    // Turns the sheet into get-help mode: red tint, check-in section hidden, alerts section shown.
    override fun disableCheckIn() {
        lblBottomSheetHeader.text = getString(R.string.lbl_get_help)
        get_help_for_patient.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorRed))
        layoutCheckIn.gone()
        layoutAlerts.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_dashboard, menu)

        // hide regions
        menu?.findItem(R.id.action_regions)?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Assumes the menu is non-null and that it contains the announcements item with a
        // FrameLayout action view; otherwise this throws.
        val announcementMenuItem = menu!!.findItem(R.id.action_announcements)
        val actionView = announcementMenuItem.actionView as FrameLayout
        viewNotificationBadge = actionView.findViewById<View>(R.id.viewNotificationBadge)
        // Opening announcements clears both the live flag and the stored preference, so the badge
        // stays off after a restart.
        actionView.setOnClickListener {
            AppController.instance.newAnnouncementNotification.postValue(false)
            AppController.instance.setPref("AnnouncementsNotificationsBadge", false)
            start(AnnouncementListActivity::class, this)
        }
        // The observer is tied to this activity's lifecycle and toggles the badge between VISIBLE
        // and GONE.
        AppController.instance.newAnnouncementNotification.observe(this, Observer { newNotification ->
            viewNotificationBadge.visibility = if (newNotification) View.VISIBLE else View.GONE
        })
        // Seeds the LiveData from the stored preference. postValue delivers on the main thread
        // later, so the badge updates after this method returns.
        AppController.instance.newAnnouncementNotification.postValue(AppController.instance.getBoolPrefs("AnnouncementsNotificationsBadge", false))
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_settings) {
            start(SettingsActivity::class, this)
        } else if (item.itemId == android.R.id.home) {
            finish()
        }
        // Settings and home are handled here, yet the result always comes from super, so other
        // items fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy and cancels every subscription collected in onCreate.
        disposable.dispose()
    }

    override fun onBackPressed() {
        // super is not called, so a back press does not finish the activity on its own; only the
        // rate-app dialog is shown.
        rateThisAppDialog()
    }
}
