/*
 * Shows the signed-in patient's profile screen: personal details, quarantine progress, a
 * horizontal pager of health cards, doctor call and chat shortcuts, and an unread-chat badge. The
 * screen is first drawn from the cached user held by AppController. LiveData observers on
 * UserViewModel then refresh it: the user result rewrites the cached user, the assigned doctor id
 * and the geofence prefs; the quarantine result fills the progress ring; the health-card result
 * drives the adapter, the shimmer placeholder and the swipe-refresh spinner. onViewCreated must
 * build the adapter and the views before the setup calls use them. chatViewModel is created there
 * too, and onResume later uses it to ask for the unread-message count. Pull-to-refresh clears the
 * card list and sends the user, quarantine and health-card requests again.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.domain.responses.UnreadMessage
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.ui.viewmodels.ChatsViewModel
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.mask
import com.lorvolia.base.utils.extensions.setTextContent
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.enums.VisaType
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.responses.Quarantine
import com.lorvolia.corona.domain.services.geofence.GeofenceManager
import com.lorvolia.corona.presentation.activities.FamilyMembersListActivity
import com.lorvolia.corona.presentation.activities.HealthCardActivityV2
import com.lorvolia.corona.presentation.activities.UpdateProfileActivity
import com.lorvolia.corona.presentation.adapters.HealthCardAdapter
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.start
import com.lorvolia.corona.utils.stop
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import me.tankery.lib.circularseekbar.CircularSeekBar
import java.util.Locale

/**
 * Profile tab for patients, built on BaseFragment so it can use its call helpers and the
 * inquiry-update display.
 */
class PatientProfileFragmentV2 : BaseFragment() {

    private val userViewModel: UserViewModel by viewModels()
    private lateinit var adapter: HealthCardAdapter
    /**
     * Stays empty when there is no cached user, and the user and quarantine requests are then sent
     * with an empty id.
     */
    private var userId = ""
    private var user: User? = null
    private var isTraveler = false
    private var isSOSRequest = false
    /**
     * Filled only by a successful user response. Until then, both doctor buttons open the
     * no-doctor dialog instead of calling or chatting.
     */
    private var assignedDoctorId = ""
    /**
     * Assigned first thing in onViewCreated because setupUserInfo writes to it, both from
     * onViewCreated and from the user observer.
     */
    private lateinit var layoutVerified: LinearLayout
    /**
     * Assigned in setupChatViewModel during onViewCreated, which the fragment lifecycle runs
     * before onResume reads it.
     */
    private lateinit var chatViewModel: ChatsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_patient_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutVerified = view.findViewById(R.id.layoutVerified)

        // Seeds the screen from the cached user. If there is none, userId, user and isTraveler
        // keep their defaults.
        val currentUser = AppController.instance.getCurrentUser()
        if (currentUser != null) {
            user = currentUser
            userId = currentUser.id ?: ""
            isTraveler = currentUser.isTraveller
        }


        //hide some stuff for traveler user
        if (isTraveler) {
            // Decided once from the cached user. A later user response does not show or hide this
            // section again.
            requireView().findViewById<View>(R.id.layoutPatientFeatures).gone()
        }

        requireView().findViewById<View>(R.id.layoutUserInfo).setOnClickListener {
            start(UpdateProfileActivity::class, context)
        }

        //call the assigned doctor
        requireView().findViewById<ImageView>(R.id.ivCallDoctor).setOnClickListener {

            // An empty doctor id means no doctor is assigned, so the dialog explains this instead
            // of starting a call.
            if (assignedDoctorId.isNotNullNorEmpty()) {
                val session = AppBaseActivity.makeCallSession(
                    senderId = assignedDoctorId,
                    senderType = getString(R.string.lbl_doctor)
                )
                // makeCallSession can return null, and then the tap does nothing. Otherwise the
                // call starts with the current session token.
                session?.let { s -> makeOutgoingCallWith(s, AppController.instance.sessionAccessToken) }
            } else {
                doctorAssignmentDialog()
            }
        }

        requireView().findViewById<ImageView>(R.id.ivChatDoctor).setOnClickListener {

            if (assignedDoctorId.isNotNullNorEmpty()) {
                // Hides the unread badge as the chat opens. The unread observer can show it again
                // when onResume fetches messages after returning.
                requireView().findViewById<View>(R.id.chatNotificationBadge).visibility = View.INVISIBLE
                val bundle = Bundle().apply {
                    // MyId and PatientId both carry userId because the person viewing this screen
                    // is the patient in the chat.
                    putString("MyId", userId)
                    putString("ReceiverId", assignedDoctorId)
                    putString("PatientId", userId)
                    // Adds the call session only when one can be built, so the chat still opens
                    // without it.
                    val callSession = AppBaseActivity.makeCallSession(
                        senderId = assignedDoctorId,
                        senderType = getString(R.string.lbl_doctor)
                    )
                    callSession?.let { session ->
                        putParcelable("CallSession", session)
                    }
                    putString("Token", AppController.instance.sessionAccessToken)
                }
                start(ChatActivity::class, context, bundle)
            } else {
                doctorAssignmentDialog()
            }
        }

        //go to family members
        requireView().findViewById<MaterialCardView>(R.id.cvCallToFamily)
            .setOnClickListener { start(FamilyMembersListActivity::class, context) }

        //show inquiry update
        AppController.instance.getPrefs("InquiryUpdate", "").let {
            // The stored inquiry-update text is passed on only when it is non-empty. An empty pref
            // shows nothing.
            if (it.length > 0) {
                displayInquiryUpdates(it)
            }
        }

        // Any tapped card opens the full health-card screen; the position and the item are
        // ignored.
        adapter = HealthCardAdapter { _, _ ->
            start(HealthCardActivityV2::class, context)
        }

        requireView().findViewById<RecyclerView>(R.id.rvHealthCards).let {
            // The snap helper makes the horizontal list stop on one card at a time, like a pager.
            PagerSnapHelper().attachToRecyclerView(it)
        }

        requireView().findViewById<RecyclerView>(R.id.rvHealthCards).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvHealthCards).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.rvHealthCards).adapter = adapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                // Resets the adapter's paging flags and empties its list before the requests, so
                // the health-card observer refills it from scratch.
                adapter.allItemsLoaded = false
                adapter.setLoading(false)
                adapter.items = arrayListOf()
                // Health cards are requested with the cached user's id, while the other two
                // requests use userId. Both come from the same cached user.
                user?.id?.let { id -> userViewModel.getHealthCards(id) }
                userViewModel.getQuarantineDetail(userId)
                userViewModel.getUserById(userId)
            }

        // setObservers registers the observers and sends the user and quarantine requests.
        // setupUserInfo then draws the cached user at once, and setupMedicalCards relies on the
        // adapter built above.
        setObservers()
        setupUserInfo()
        setupMedicalCards()
        setupTravelLayout()
        setupChatViewModel()
    }

    private fun setObservers() {
        // Only SUCCESS changes state here. ERROR and LOADING are ignored, and EMPTY shows an error
        // toast.
        userViewModel.userResource.observe(viewLifecycleOwner, Observer { event ->
            event?.let { res ->
                when (res.status) {
                    Resource.Status.SUCCESS -> {
                        res.data?.let { _user ->
                            AppController.instance.setCurrentUser(_user)
                            user = _user
                            setupUserInfo()

                            _user.userDetail?.apply {
                                // A null assignment becomes an empty string, which sends both
                                // doctor buttons to the dialog.
                                assignedDoctorId = assignedToDoctor ?: ""
                            }

                            //update geo fence
                            _user.patientInfo?.geoFence(userId)?.let { geoFence ->
                                AppController.instance.setPref("UserCheckInLocation", geoFence.toCommaString())
                                // Saves the check-in centre and radius as prefs, then registers
                                // the geofence with empty callbacks. Registration is skipped while
                                // the fragment has no context.
                                AppController.instance.setPref("UserCheckInRadius", geoFence.radius)
                                context?.let { ctx ->
                                    GeofenceManager().addGeofence(ctx, geoFence, { }, { _ -> })
                                }
                            }
                        }
                    }
                    Resource.Status.ERROR -> {}
                    Resource.Status.LOADING -> {}
                    Resource.Status.EMPTY -> showErrorToast(res)
                }
            }
        })


        userViewModel.quarantineDetail.observe(viewLifecycleOwner, Observer { event ->
            event?.let { res ->
                when (res.status) {
                    Resource.Status.SUCCESS -> {
                        res.data?.let {
                            // Passes the data on only when the response has a body. A successful
                            // response with no data leaves the quarantine card as it is.
                            setupQuarantineDetail(res.data)
                        }
                    }
                    Resource.Status.ERROR -> {
                    }
                    Resource.Status.LOADING -> {
                    }
                    Resource.Status.EMPTY -> showErrorToast(res)
                }
            }
        })

        // Sends the first requests after both observers are registered; swipe-to-refresh sends
        // them again.
        userViewModel.getUserById(userId)
        userViewModel.getQuarantineDetail(userId)
    }

    private fun setupUserInfo() {
        user?.let { u ->
            requireView().findViewById<TextView>(R.id.tvFullName).text = u.name ?: ""
            requireView().findViewById<TextView>(R.id.tvContact).text = "+${u.phone}"
            if (u.verifiedUser) layoutVerified.visibility = View.VISIBLE
            else layoutVerified.visibility = View.GONE
            u.userDetail?.apply {
                requireView().findViewById<TextView>(R.id.tvNationality).text =
                    if (nationality.isEmpty()) "" else nationality[0].countryName
                // Lowercases with the English locale so the match does not change with the device
                // language. Any other value shows "--" and leaves the avatar image unchanged.
                when (gender?.toLowerCase(Locale.ENGLISH)) {
                    "male" -> {
                        requireView().findViewById<ImageView>(R.id.ivAvatar)
                            .setImageResource(R.drawable.ic_male)
                        requireView().findViewById<TextView>(R.id.tvGender).text =
                            getString(R.string.lbl_male)
                    }
                    "female" -> {
                        requireView().findViewById<ImageView>(R.id.ivAvatar)
                            .setImageResource(R.drawable.ic_female)
                        requireView().findViewById<TextView>(R.id.tvGender).text =
                            getString(R.string.lbl_female)
                    }
                    else -> requireView().findViewById<TextView>(R.id.tvGender).text = "--"
                }
                requireView().findViewById<TextView>(R.id.tvAge).text =
                    "${DateUtils.getAge(birthDate)} ${getString(R.string.lbl_years)}"
                requireView().findViewById<TextView>(R.id.tvVisaType).text =
                    userVisaType?.capitalize()
                // Maps the four known visa type names to localized labels. Any other value,
                // including null, shows "--".
                when (userVisaType) {
                    VisaType.CITIZEN.toString() -> requireView().findViewById<TextView>(R.id.tvVisaType).text =
                        getString(R.string.lbl_uae_national)
                    VisaType.RESIDENT.toString() -> requireView().findViewById<TextView>(R.id.tvVisaType).text =
                        getString(R.string.lbl_visa_type_resident)
                    VisaType.VISITOR.toString() -> requireView().findViewById<TextView>(R.id.tvVisaType).text =
                        getString(R.string.lbl_visa_type_visitor)
                    VisaType.GCC_CITIZEN.toString() -> requireView().findViewById<TextView>(R.id.tvVisaType).text =
                        getString(R.string.lbl_gcc_citizen)
                    else -> requireView().findViewById<TextView>(R.id.tvVisaType).text = "--"
                }
                // The ID field prefers the masked Emirates ID, then the raw passport number, then
                // "--".
                if (emiratesIdInfo?.number.isNotNullNorEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvEmiratesId).text =
                        emiratesIdInfo?.number.mask()
                } else if (passportInfo?.passportNumber.isNotNullNorEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvEmiratesId).text =
                        passportInfo?.passportNumber
                } else {
                    requireView().findViewById<TextView>(R.id.tvEmiratesId).text = "--"
                }
            }
        }
    }

    private fun setupQuarantineDetail(quarantineDetail: Quarantine?) {
        quarantineDetail?.let {
            // With no last quarantine date the whole quarantine card is hidden.
            if (it.lastQuarantineDate.isNullOrEmpty()) {
                requireView().findViewById<View>(R.id.layoutQuarantineStatus).gone()
            } else {
                requireView().findViewById<View>(R.id.layoutQuarantineStatus).show()
                // A null end date becomes an empty string, so the check below skips the end label.
                val quarantineEndDate = it.endQuarantineDate ?: ""
                // Each date is formatted in its own try block, so a bad start date does not stop
                // the end date. Dates are read in the UTC ISO pattern shown and displayed as short
                // month, day and year; on failure the exception message is shown as a toast.
                try {
                    val startQuarantineDate = it.lastQuarantineDate
                    if (startQuarantineDate.isNotNullNorEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvQuarantineStarts).setTextContent(
                            DateUtils.format(
                                startQuarantineDate,
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                "MMM d, yyyy",
                                true
                            )
                        )
                    }
                } catch (e: Exception) {
                    showToast(e.message ?: "")
                }
                try {
                    if (quarantineEndDate.isNotNullNorEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvQuarantineEnds).setTextContent(
                            DateUtils.format(
                                quarantineEndDate,
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                "MMM d, yyyy",
                                true
                            )
                        )
                    }
                } catch (e: Exception) {
                    showToast(e.message ?: "")
                }
                // The ring's maximum is the full quarantine period, so progress is measured as
                // days out of the period.
                requireView().findViewById<CircularSeekBar>(R.id.pbQuarantineDays).max =
                    it.quarantinePeriod.toFloat()
                // Zero or more days: the count is shown and used as the ring progress. For
                // example, 5 days in a 14-day period shows "5" with the ring at 5 of 14.
                if (quarantineDetail.qurantineDays >= 0) {
                    requireView().findViewById<TextView>(R.id.tvQuarantineDays).setTextContent(
                        quarantineDetail.qurantineDays.toString()
                    )
                    requireView().findViewById<CircularSeekBar>(R.id.pbQuarantineDays).progress =
                        quarantineDetail.qurantineDays.toFloat()
                    // Counts above 9 use the plural label. Counts from 0 to 9 use the singular
                    // label.
                    if (quarantineDetail.qurantineDays > 9) {
                        requireView().findViewById<TextView>(R.id.lblQuarantineDays).text =
                            getString(R.string.lbl_days)
                    } else {
                        requireView().findViewById<TextView>(R.id.lblQuarantineDays).text =
                            getString(R.string.lbl_day)
                    }
                } else {
                    // A negative count is shown with its minus sign swapped for a plus, so -3
                    // shows as "+3", and the ring is drawn full at the period length.
                    requireView().findViewById<TextView>(R.id.tvQuarantineDays).setTextContent(
                        quarantineDetail.qurantineDays.toString().replace("-", "+")
                    )
                    requireView().findViewById<CircularSeekBar>(R.id.pbQuarantineDays).progress =
                        quarantineDetail.quarantinePeriod.toFloat()
                }
            }
        } ?: run {
            // A null quarantine detail hides the card, the same as having no start date.
            requireView().findViewById<View>(R.id.layoutQuarantineStatus).gone()
        }
    }

    private fun setupMedicalCards() {
        requireView().findViewById<TextView>(R.id.btnViewAll).setOnClickListener {
            start(HealthCardActivityV2::class, context)
        }

        // Drives the card pager, the empty stub, the shimmer placeholder and the refresh spinner
        // from each health-card result.
        userViewModel.resourceHealthCards.observe(
            viewLifecycleOwner,
            Observer { res ->
                res?.let {
                    when (res.status) {
                        Resource.Status.SUCCESS -> {
                            res.data?.healthCards?.let { healthCards ->
                                adapter.items = healthCards
                                adapter.notifyDataSetChanged()

                                if (healthCards.size > 0) {
                                    AppController.instance.setPref("HasHealthCardsSynced", true)
                                } else {
                                    AppController.instance.setPref("HasHealthCardsSynced", false)
                                }
                            }

                            // Checks the adapter's count rather than the response. A success
                            // without a card list therefore keeps showing whatever the adapter
                            // already holds.
                            if (adapter.itemCount > 0) {
                                requireView().findViewById<View>(R.id.stubHealthCard).gone()
                                requireView().findViewById<Group>(R.id.groupHealthCard).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<View>(R.id.stubHealthCard).show()
                                requireView().findViewById<Group>(R.id.groupHealthCard).visibility = View.INVISIBLE
                            }
                            // Success always ends the shimmer and the pull-to-refresh spinner.
                            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).stop()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        }

                        Resource.Status.ERROR -> {
                            // On an error, the shimmer keeps running when there is nothing to show
                            // and stops when cards are on screen. The spinner is cleared either
                            // way.
                            if (adapter.itemCount > 0) {
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).stop()
                            } else {
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).start()
                            }
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        }

                        Resource.Status.LOADING -> {
                            // Loading only starts the shimmer. The spinner is cleared by the other
                            // branches.
                            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).start()
                        }

                        Resource.Status.EMPTY -> {
                            // An empty result is handled like an error: the shimmer keeps running
                            // only while the pager has no cards.
                            if (adapter.itemCount > 0) {
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).stop()
                            } else {
                                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerHealthCards).start()
                            }
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        }
                    }
                }
            }
        )
        // The first health-card request, skipped when the cached user has no id.
        user?.id?.let { id -> userViewModel.getHealthCards(id) }
    }

    private fun setupTravelLayout() {
        // A remote-config flag decides whether the traveller section is shown.
        if (BaseAppController.remoteConfig.isArrivalModuleUnderMaintenance) {
            requireView().findViewById<FrameLayout>(R.id.layoutTravellers).visibility = View.GONE
        } else {
            requireView().findViewById<FrameLayout>(R.id.layoutTravellers).visibility = View.VISIBLE
        }
    }

    private fun setupChatViewModel() {
        // Scopes the chat view model to this fragment, so it lasts across view re-creation within
        // the fragment.
        chatViewModel = ViewModelProviders.of(this).get(ChatsViewModel::class.java)
        chatViewModel.unreadMessagesResource.observe(
            viewLifecycleOwner,
            Observer { res ->
                res?.let {
                    when (res.status) {
                        Resource.Status.SUCCESS -> {
                            val unreadMessages: ArrayList<UnreadMessage> =
                                res.data?.unreadMessages ?: ArrayList()
                            // This only turns the badge on. Tapping the chat button is what hides
                            // it.
                            if (unreadMessages.isNotEmpty()) {
                                requireView().findViewById<View>(R.id.chatNotificationBadge).visibility = View.VISIBLE
                            }
                        }
                        Resource.Status.ERROR -> {}

                        Resource.Status.LOADING -> {}

                        Resource.Status.EMPTY -> {}
                    }
                }
            }
        )
    }

    private fun doctorAssignmentDialog() {
        val dialog = WarningDialogFragment.newInstance(
            getString(R.string.lbl_call_to_doctor),
            getString(R.string.msg_no_doc_assigned),
            null,
            getString(R.string.lbl_ok)
        )
        // All callbacks are empty, so the dialog only informs the user and closes.
        dialog.listener = object : WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) {}

            override fun onDialogNegativeClick(dialog: DialogFragment) {}

            override fun onDismiss(dialog: DialogFragment) {}
        }
        // Shown with the child fragment manager under the tag "CallDoctor".
        dialog.show(childFragmentManager, "CallDoctor")
    }

    override fun onResume() {
        super.onResume()
        // Checks for unread messages on every resume, including when coming back from
        // ChatActivity, so the badge can reappear.
        chatViewModel.getUnreadMessages(userId, AppController.instance.sessionAccessToken)
    }

    companion object {
        /**
         * Bundle key under which newInstance stores its argument.
         */
        private const val ARG_PROFILE = "ARG_PROFILE"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param news News to display
         * @return A new instance of fragment PatientProfileFragmentV2.
         */
        fun newInstance(news: Article) =
            PatientProfileFragmentV2().apply {
                // Stores the given Article as a parcelable under ARG_PROFILE.
                arguments = Bundle().apply {
                    putParcelable(ARG_PROFILE, news)
                }
            }
    }
}
