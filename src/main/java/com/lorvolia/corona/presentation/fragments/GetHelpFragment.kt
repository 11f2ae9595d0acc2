/*
 * Drives a screen where a user can ask for help for themselves or report a case for someone else,
 * and can browse helpline and hospital contacts. When the view is created, the fragment loads the
 * contact list from the contacts service and splits it by type into two lists. It then wires the
 * form controls, which write into local variables and fields that submitQuery reads later.
 * Submitting means validating the form, confirming a disclaimer dialog, and then sending either an
 * Inquiry or a CaseReport depending on forMyself. Both network subscriptions go into one
 * CompositeDisposable, which onDestroyView clears.
 */
package com.lorvolia.corona.presentation.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.data.remote.ContactsApiService
import com.lorvolia.corona.domain.models.CaseReport
import com.lorvolia.corona.domain.models.HelpContact
import com.lorvolia.corona.domain.models.Inquiry
import com.lorvolia.corona.presentation.adapters.HelpContactsAdapter
import com.lorvolia.corona.utils.LocationUtils
import com.lorvolia.corona.utils.setSingleOnClickListener
import com.lorvolia.corona.utils.start
import com.lorvolia.corona.utils.stop
import com.facebook.shimmer.ShimmerFrameLayout
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.chip.ChipGroup
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Hosts the get-help form and contact lists; child LocationFragment supplies the position attached
 * to submissions.
 */
class GetHelpFragment : BaseFragment() {

    companion object {
        /**
         * Always attaches an empty arguments Bundle, so arguments is non-null for instances
         * created here.
         */
        fun newInstance() =
            GetHelpFragment().apply {
                arguments = Bundle()
            }
    }
    /**
     * Child fragment declared in the layout under R.id.fragLocation; submitQuery reads its
     * mCurrentLocation when the user submits.
     */
    private lateinit var fragLocation: LocationFragment

    val PERMISSION_ID = 42

    /**
     * Sent with every submission; stays empty until a location is read, and then holds exactly two
     * values in the order latitude, longitude.
     */
    private var coordinates = arrayListOf<Double>()
    /**
     * Both network calls are added here; it is cleared in onDestroyView so callbacks do not reach
     * requireView() after the view is gone.
     */
    private val disposable = CompositeDisposable()
    private var querySubmitted = true
    /**
     * Chooses which request submitQuery sends (Inquiry when true, CaseReport when false) and which
     * label texts the radio listener shows; starts true to match the default rbForMyself
     * selection.
     */
    var forMyself = true
    /**
     * Sent as the relation in CaseReport; holds "family" until the spinner reports a selection,
     * after which it holds the lowercased array entry.
     */
    private var selectedRelation = "family"

    /**
     * Controls whether the rbOthers option is visible at all; read from remote config in
     * onViewCreated.
     */
    private var showOthersSection = true

    private lateinit var layoutEmergencyContacts: LinearLayout

    private lateinit var shimmerHelplines: ShimmerFrameLayout
    private lateinit var shimmerHospitals: ShimmerFrameLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_get_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragLocation = childFragmentManager.findFragmentById(R.id.fragLocation) as LocationFragment

        layoutEmergencyContacts = view.findViewById(R.id.layoutEmergencyContacts)

        shimmerHelplines = view.findViewById(R.id.shimmerHelplines)
        shimmerHospitals = view.findViewById(R.id.shimmerHospitals)

        // Remote config is read once per view creation, so a change there only shows up on the
        // next onViewCreated.
        showOthersSection = BaseAppController.remoteConfig.showGetHelpOthersSection
        querySubmitted = AppController.instance.getBoolPrefs("IsGetHelpQuerryGenerated", false)
        // The stored flag is overridden so the inquiry form is always available
        querySubmitted = false

        // With showOthersSection false, rbOthers is GONE, which leaves only the for-myself path
        // reachable from the radio group.
        val rbOthers = requireView().findViewById<RadioButton>(R.id.rbOthers)
        rbOthers.visibility = if (showOthersSection) View.VISIBLE else View.GONE

        if (querySubmitted) {
            forMyself = false
            if (showOthersSection) {
                rbOthers.isChecked = true
                requireView().findViewById<LinearLayout>(R.id.layoutGetHelpForOthers).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.layoutGetHelp).visibility = View.GONE
                requireView().findViewById<CustomButton>(R.id.btnSubmitInquiryLayout).visibility = View.GONE

                requireView().findViewById<CustomTextView>(R.id.lblInquirySubmitted).visibility = View.VISIBLE
            }
        } else {
            // The radio group listener is only attached further down, so this initial check does
            // not run the label-switching code; the labels keep their layout texts.
            requireView().findViewById<RadioButton>(R.id.rbForMyself).isChecked = true
        }

        // Filled by the contacts request callback; each adapter receives its list through setItems
        // once the response arrives.
        val helplines = arrayListOf<HelpContact>()
        val hospitals = arrayListOf<HelpContact>()

        // Tapping a helpline goes straight to the dialer, while tapping a hospital first asks
        // whether to call or get directions.
        val adapterHelpLines = HelpContactsAdapter { view, contact ->
            dialNumber(contact.contactNumber)
        }

        // getDimension returns pixels as a Float, which toInt truncates; for example, 152.5px
        // becomes 152.
        val adapterHospitals = HelpContactsAdapter(resources.getDimension(R.dimen.card_size_medium).toInt()) { view, contact ->
            chooseAction(contact)
        }

        // Placeholders run until a non-null response reaches the success callback.
        shimmerHelplines.start()
        shimmerHospitals.start()

        // Runs the request on the io scheduler and delivers results on the main thread, because
        // the callback touches views through requireView().
        disposable.add(
            ApiManger.newRequest(ContactsApiService::class.java, AppController.instance.sessionAccessToken)
                .get().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                if (it != null) {
                    shimmerHelplines.stop()
                    shimmerHospitals.stop()
                    // When status is false nothing is added, so both lists stay empty and the
                    // blocks below hide both sections.
                    if (it.status) {
                        // Only the types "hospital" and "helpline" are kept, so other types are
                        // dropped; e.g. 3 hospitals, 2 helplines and 1 other yield lists of 3 and
                        // 2.
                        hospitals.addAll(it.data.contacts.filter { it.type == "hospital" })
                        helplines.addAll(it.data.contacts.filter { it.type == "helpline" })
                    }

                    // Each section's list and header are shown or hidden together, based on
                    // whether its filtered list is empty.
                    if (helplines.isEmpty()) {
                        requireView().findViewById<RecyclerView>(R.id.rvHelpLines).visibility = View.GONE

                        layoutEmergencyContacts.visibility = View.GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.rvHelpLines).visibility = View.VISIBLE

                        layoutEmergencyContacts.visibility = View.VISIBLE
                    }

                    if (hospitals.isEmpty()) {
                        requireView().findViewById<RecyclerView>(R.id.rvHospitals).visibility = View.GONE

                        requireView().findViewById<LinearLayout>(R.id.layoutSpecializedHospitals)?.visibility = View.GONE

                    } else {
                        requireView().findViewById<RecyclerView>(R.id.rvHospitals).visibility = View.VISIBLE

                        requireView().findViewById<LinearLayout>(R.id.layoutSpecializedHospitals)?.visibility = View.VISIBLE

                    }

                    adapterHelpLines.setItems(helplines)
                    adapterHospitals.setItems(hospitals)
                }

            }, {
                it.printStackTrace()
            })
        )

        // Helplines are laid out in a two-column grid.
        val manager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.rvHelpLines).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.rvHelpLines).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.rvHelpLines).adapter = adapterHelpLines

        requireView().findViewById<RecyclerView>(R.id.rvHospitals).adapter = adapterHospitals

        // Plain local vars captured by the listeners below and by the submit lambda, so
        // submitQuery receives whatever value the chips hold at confirmation time, defaulting to
        // "no".
        var symptoms = "no"
        var tested = "no"
        // Reads checkedChipId from the group rather than the callback arguments; when no chip is
        // checked, neither branch matches and the previous value stays.
        requireView().findViewById<ChipGroup>(R.id.chipsGroupCoronaSymptoms)
            .setOnCheckedChangeListener { chip, check ->
                when (requireView().findViewById<ChipGroup>(R.id.chipsGroupCoronaSymptoms)
                    .checkedChipId) {
                    R.id.chipSymptomsNo -> {
                        symptoms = "no"
                    }
                    R.id.chipSymptomsYes -> {
                        symptoms = "yes"
                    }
                }
            }

        requireView().findViewById<ChipGroup>(R.id.chipsGroupCoronaTested)
            .setOnCheckedChangeListener { chip, check ->
                when (requireView().findViewById<ChipGroup>(R.id.chipsGroupCoronaTested)
                    .checkedChipId) {
                    R.id.chipTestedNo -> {
                        tested = "no"
                    }
                    R.id.chipTestedYes -> {
                        tested = "yes"
                    }
                }
            }

        // Switching choices updates forMyself, shows or hides the others section, and then rewords
        // the symptom and test labels for the chosen subject.
        requireView().findViewById<RadioGroup>(R.id.groupGetHelpFor).setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rbForMyself) {
                if (querySubmitted) {
                    showToast(getString(R.string.msg_inquiry_successfull))

                    if (showOthersSection) {
                        requireView().findViewById<RadioButton>(R.id.rbOthers).isChecked = true
                    }
                } else {
                    // forMyself is only set back to true here, so rbOthers keeps it false until
                    // the user picks rbForMyself again.
                    forMyself = true

                    requireView().findViewById<LinearLayout>(R.id.layoutGetHelpForOthers).visibility =
                        View.GONE
                }
            } else if (checkedId == R.id.rbOthers) {
                forMyself = false
                requireView().findViewById<LinearLayout>(R.id.layoutGetHelpForOthers).visibility = View.VISIBLE
            }

            // Runs after either branch above, so the labels always follow the current forMyself
            // value.
            if (forMyself) {
                requireView().findViewById<CustomTextView>(R.id.lblSymptoms).text = getText(R.string.lbl_have_symptoms)
                requireView().findViewById<CustomTextView>(R.id.lblTested).text = getText(R.string.lbl_corona_tested)
            } else {
                requireView().findViewById<CustomTextView>(R.id.lblSymptoms).text = getText(R.string.lbl_other_have_symptoms)
                requireView().findViewById<CustomTextView>(R.id.lblTested).text = getText(R.string.lbl_other_corona_tested)
            }
        }

        requireView().findViewById<Spinner>(R.id.spRelation).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                position: Int,
                p3: Long
            ) {
                // The position indexes R.array.array_relation_help, and the entry is lowercased
                // with Locale.ENGLISH so the value sent does not depend on the device locale; e.g.
                // an entry "Friend" becomes "friend".
                selectedRelation = resources.getStringArray(R.array.array_relation_help)[position].toLowerCase(
                    Locale.ENGLISH)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }

        // Validation depends on the mode: for myself, the comments field must be valid; for
        // others, the name and phone fields must be valid. Any failure returns before the
        // disclaimer is shown.
        requireView().findViewById<CustomButton>(R.id.btnSubmitInquiry).setSingleOnClickListener {
            if (forMyself) {
                if (!ValidationUtils.isValidInput(requireView().findViewById<CustomEditText>(R.id.etComments),
                        getString(R.string.err_valid_input, getString(R.string.lbl_comments).toLowerCase())
                    )) {
                    return@setSingleOnClickListener
                }
            } else {
                // Either check failing blocks submission: both a valid name and a valid phone
                // number are needed. The phone check passes 5 as an extra
                // argument to isValidInput.
                if (!ValidationUtils.isValidInput(requireView().findViewById<CustomEditText>(R.id.etName),
                        getString(R.string.err_invalid_input)) || !
                    ValidationUtils.isValidInput(requireView().findViewById<CustomEditText>(R.id.etPhoneNumber),
                        getString(R.string.err_invalid_input), 5)) {
                    return@setSingleOnClickListener
                }
            }

            // When there is no current user or the user has no id, the click ends here after
            // validation, with no dialog and no request.
            AppController.instance.currentUser?.id?.let { userId ->
                WarningDialogFragment.newInstance(
                    title = getString(R.string.lbl_disclaimer),
                    message = getString(R.string.msg_disclaimer),
                    positiveButtonTitle = getString(R.string.lbl_submit),
                    negativeButtonTitle = getString(R.string.lbl_cancel),
                    fragment = this
                ).apply {
                    setListener(object : WarningDialogFragment.WarningDialogListener {
                        override fun onDialogPositiveClick(dialog: DialogFragment) {
                            // tested and symptoms are read when the user confirms, so chip changes
                            // made while the dialog is open would not apply; values reflect the
                            // state at click time.
                            submitQuery(userId, tested, symptoms)
                        }

                        override fun onDialogNegativeClick(dialog: DialogFragment) {
                        }

                        override fun onDismiss(dialog: DialogFragment) {
                        }
                    })
                }.show(childFragmentManager, "Disclaimer")
            }

        }

        // Reveals the inquiry form and hides the button that opened it, which is a one-way switch
        // within this view.
        requireView().findViewById<CustomButton>(R.id.btnSubmitInquiryLayout).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.layoutGetHelp).show()

            requireView().findViewById<CustomButton>(R.id.btnSubmitInquiryLayout).gone()
        }

    }

    override fun onDestroyView() {
        // Clearing before super disposes pending subscriptions, so their callbacks cannot call
        // requireView() after the view is gone.
        disposable.clear()
        super.onDestroyView()
    }

    /**
     * Builds the self-inquiry from the stored user profile preferences, the current language, the
     * comments field, and the coordinates field as it stands after submitQuery updates it.
     */
    private fun getInquiryParams(userId: String, tested: String, symptoms: String): Inquiry {
        val current_LANG = BaseActivity.CURRENT_LANG
        val userNationality = AppController.instance.getPrefs("UserNationality")
        val userPhone = AppController.instance.getPrefs("UserPhone")
        val userName = AppController.instance.getPrefs("UserName")

        val comments = requireView().findViewById<CustomEditText>(R.id.etComments)!!.textContent

        return Inquiry(
            userId, current_LANG, userNationality, userPhone, userName, tested, symptoms, comments,
            coordinates
        )
    }

    /**
     * Builds the report for another person: the stored user name and phone identify the reporter,
     * while etName and selectedRelation describe the person being reported.
     */
    private fun getCaseReportingParams(userId: String, tested: String, symptoms: String) : CaseReport {
        val userName = AppController.instance.getPrefs("UserName")
        val userPhone = AppController.instance.getPrefs("UserPhone")
        val comments = requireView().findViewById<CustomEditText>(R.id.etComments).textContent
        val name = requireView().findViewById<CustomEditText>(R.id.etName).textContent

        return CaseReport(userId, userName, userPhone, comments, name, selectedRelation, tested, symptoms, coordinates)

    }

    /**
     * Shows the loading spinner, refreshes coordinates, builds the request for the current mode,
     * and subscribes; the spinner is hidden again on a non-null response or on error.
     */
    fun submitQuery(userId: String, tested: String, symptoms: String) {
        requireView().findViewById<SpinKitView>(R.id.spinKit)?.visibility = View.VISIBLE

        // Coordinates are replaced only when a location is available; e.g. latitude 24.7 and
        // longitude 46.7 give [24.7, 46.7]. Without a location, the list keeps its previous
        // values, or stays empty on the first submit.
        if (fragLocation.mCurrentLocation != null) {
            coordinates.clear()
            coordinates.add(fragLocation.mCurrentLocation!!.latitude)
            coordinates.add(fragLocation.mCurrentLocation!!.longitude)
        }

        val apiService = ApiManger.newRequest(ContactsApiService::class.java, AppController.instance.sessionAccessToken)
        // The others request is built first and replaced when forMyself is true, so
        // getCaseReportingParams runs in both modes and reads etName even for a self inquiry.
        var apiCallSelfInquiry = apiService.submitInquiriesForOthers(getCaseReportingParams(userId, tested, symptoms))

        if (forMyself) {
            apiCallSelfInquiry = apiService.submitInquiriesForYourSelf(getInquiryParams(userId, tested, symptoms))
        }

        disposable.add(
            apiCallSelfInquiry.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
                    if (it != null) {
                        requireView().findViewById<SpinKitView>(R.id.spinKit)?.visibility = View.GONE
                        // When status is false, the server's message is shown as a toast and the
                        // form stays open for another attempt.
                        if (it.status) {
                            if (forMyself) {
                                // Only self inquiries record this preference; reports for others
                                // leave it unchanged.
                                AppController.instance.setPref("IsGetHelpQuerryGenerated", true)
                            }

                            WarningDialogFragment.newInstance(message = getString(R.string.msg_query_submitted),
                                positiveButtonTitle = getString(R.string.lbl_ok),
                                fragment = this
                            ).apply {
                                setListener(object : WarningDialogFragment.WarningDialogListener {
                                    override fun onDialogPositiveClick(dialog: DialogFragment) {
                                        // Confirming the success dialog finishes the hosting
                                        // activity, which leaves the help screen.
                                        this@GetHelpFragment.activity?.finish()
                                    }

                                    override fun onDialogNegativeClick(dialog: DialogFragment) {
                                    }

                                    override fun onDismiss(dialog: DialogFragment) {
                                    }
                                })
                            }.show(childFragmentManager, "Message")
                        } else {
                            showToast(it.message)
                        }
                    }

                }, {
                    it.printStackTrace()
                    // On error, only the spinner is hidden; the form stays as filled in, so the
                    // user can submit again.
                    requireView().findViewById<SpinKitView>(R.id.spinKit)?.visibility = View.GONE
                })
        )

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, e.g. "tel:12345", and leaves placing
     * the call to the user.
     */
    private fun dialNumber(contactNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$contactNumber")
        startActivity(intent)
    }

    /**
     * Gives hospital contacts a choice: the positive button dials, and the negative button opens
     * map directions.
     */
    private fun chooseAction(contact: HelpContact) {
        WarningDialogFragment.newInstance(
            title = getString(R.string.msg_contact_popup),
            message = contact.title,
            positiveButtonTitle = getString(R.string.action_make_call),
            negativeButtonTitle = getString(R.string.action_get_directions)
        ).apply {
            setListener(object : WarningDialogFragment.WarningDialogListener {
                override fun onDialogPositiveClick(dialog: DialogFragment) {
                    dialNumber(contact.contactNumber)
                }

                override fun onDialogNegativeClick(dialog: DialogFragment) {
                    // Directions open only when the fragment still has a context and the contact
                    // carries a latitude; otherwise the tap does nothing.
                    this@GetHelpFragment.context?.let { context ->
                        contact.location?.position?.latitude?.let { latitude ->
                            LocationUtils.openDirectionsInMap(context, latitude, contact.location!!.position!!.longitude)
                        }
                    }
                }

                override fun onDismiss(dialog: DialogFragment) {
                }
            })
        }.show(childFragmentManager, "Action")

    }
}
