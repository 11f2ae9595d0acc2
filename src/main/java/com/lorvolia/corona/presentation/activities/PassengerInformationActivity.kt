/*
 * Drives the arrival form around one travel request held in AppController. onCreate fetches the
 * pending request, or creates one when none comes back. Every result is stored in
 * AppController.currentTravelRequest, and then showRequest redraws the step buttons, the
 * travel-info status and the family list from it. The dialogs and the travel information fragment
 * report back only through the TravelViewModel LiveData observed here. The submitting flag picks
 * out the one update whose answer closes the screen.
 */
package com.lorvolia.corona.presentation.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.TravelRequest
import com.lorvolia.corona.presentation.adapters.TravellersAdapter
import com.lorvolia.corona.presentation.fragments.ConsentSignatureFragment
import com.lorvolia.corona.presentation.fragments.FamilyInfoFragment
import com.lorvolia.corona.presentation.fragments.TravelInfoFragment
import com.lorvolia.corona.presentation.viewmodels.TravelViewModel
import com.lorvolia.corona.utils.setSingleOnClickListener
import kotlinx.android.synthetic.main.activity_passenger_information.*
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The traveller's arrival form. It resumes the pending travel request or creates one, then the
 * traveller fills the travel information (TravelInfoFragment, which comes back here once saved),
 * adds or removes the family members travelling along (FamilyInfoFragment) and signs the consent
 * (ConsentSignatureFragment). Submit sends the signature with the request (PUT
 * users/travelRequest). The fragments share this activity's TravelViewModel.
 */
class PassengerInformationActivity : AppBaseActivity() {
    private val travelViewModel: TravelViewModel by viewModels()
    /**
     * Empty when no user is signed in, and every ViewModel call below passes it as it is.
     */
    private val userId: String get() = AppController.instance.currentUser?.id ?: ""
    /**
     * True only from Submit's update call until that update's success or error arrives.
     */
    private var submitting = false

    // Editing a member is not offered: FamilyInfoFragment only adds one.
    private val travellersAdapter = TravellersAdapter({ _, _ -> }, { _, traveller ->
        travelViewModel.deleteFamilyMember(userId, AppController.currentTravelRequestId, traveller.id)
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passenger_information)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.lbl_passenger_information)
        rvTravellers.adapter = travellersAdapter

        // Any back stack change redraws the steps, so they show again and the travel-info status
        // is read again when the travel information form closes.
        supportFragmentManager.addOnBackStackChangedListener { showRequest() }
        btnTravelInfo.setSingleOnClickListener {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, TravelInfoFragment())
                .addToBackStack(null)
                .commit()
        }
        // The tag lets the family result observer find this dialog and dismiss it once the member
        // is saved.
        btnAddFamilyMember.setSingleOnClickListener { FamilyInfoFragment().show(supportFragmentManager, TAG_FAMILY_INFO) }
        btnConsent.setSingleOnClickListener { ConsentSignatureFragment().show(supportFragmentManager, "ConsentSignature") }
        btnSubmit.setSingleOnClickListener { submit() }

        // A pending request that is found is resumed. A successful answer without data means none
        // exists, so one is created.
        travelViewModel.resourcePendingTravelRequest.observe(this, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> it.data?.let { request -> setRequest(request) }
                    ?: createRequestOnce()
                // No pending request: a new one is started, with its steps not done yet.
                Resource.Status.ERROR -> createRequestOnce()
                else -> progressBar.show()
            }
        })
        // LiveData hands its current value to a new observer straight away, so after recreation
        // the request created earlier arrives again. Comparing by identity with this snapshot
        // means clearTravelingPrefs runs only for a request created while this activity is
        // watching.
        val createdBefore = travelViewModel.resourceCreateTravelRequest.value
        travelViewModel.resourceCreateTravelRequest.observe(this, Observer {
            onResult(it) { request ->
                if (it !== createdBefore) AppController.clearTravelingPrefs()
                setRequest(request)
            }
        })
        travelViewModel.resourceFamilyTravelRequest.observe(this, Observer {
            onResult(it) { response ->
                (supportFragmentManager.findFragmentByTag(TAG_FAMILY_INFO) as? DialogFragment)?.dismiss()
                // The answer carries the whole updated request, which replaces the one in
                // AppController so the family list redraws.
                setRequest(response.travelRequest)
            }
        })
        travelViewModel.resourceSignatures.observe(this, Observer {
            ivSignature.setImageBitmap(it)
        })
        // The travel information form saves through the same LiveData; only Submit's answer closes
        // this screen.
        travelViewModel.resourceUpdateTravelRequest.observe(this, Observer {
            if (!submitting) return@Observer
            onResult(it) { request ->
                submitting = false
                AppController.currentTravelRequest = request
                showToast(getString(R.string.msg_travel_request_submitted))
                finish()
            }
            // An error lets Submit be tried again, and onResult has already shown the toast. A
            // LOADING value keeps the flag set.
            if (it.status == Resource.Status.ERROR) submitting = false
        })

        // Draws from what AppController already holds before any answer arrives. The steps stay
        // disabled while no request id is known.
        showRequest()
        // The ViewModel survives recreation and its LiveData deliver the last answers again, so
        // the fetch runs only on a first start.
        if (savedInstanceState == null) travelViewModel.getPendingTravelRequests(userId)
    }

    private fun createRequestOnce() {
        // A null value means no creation has been asked for yet. A pending-request result
        // delivered again, such as an ERROR after rotation, therefore does not create a second
        // request.
        if (travelViewModel.resourceCreateTravelRequest.value == null) travelViewModel.createTravelRequest(userId)
    }

    private fun <T> onResult(resource: Resource<T>, onSuccess: (T) -> Unit) {
        if (resource.status == Resource.Status.LOADING) {
            progressBar.show()
            return
        }
        progressBar.gone()
        val data = resource.data
        // A SUCCESS with null data goes the same way as an error and shows the error toast.
        if (resource.status == Resource.Status.SUCCESS && data != null) onSuccess(data) else showErrorToast(resource)
    }

    private fun setRequest(request: TravelRequest) {
        progressBar.gone()
        AppController.currentTravelRequest = request
        showRequest()
    }

    /**
     * The steps open once a request is known; Submit needs the travel information and a signature.
     * They are hidden while the travel information form is open over them.
     */
    private fun showRequest() {
        val hasRequest = AppController.currentTravelRequestId.isNotEmpty()
        val travelInfoDone = AppController.instance.getBoolPrefs("IsTravelInfoCompleted", false)
        // The steps are hidden while any fragment is on the back stack, which the travel
        // information form joins when it opens.
        layoutSteps.visibility = if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
        btnTravelInfo.isEnabled = hasRequest
        btnAddFamilyMember.isEnabled = hasRequest
        btnConsent.isEnabled = hasRequest
        btnSubmit.isEnabled = hasRequest
        tvTravelInfoStatus.text = getString(if (travelInfoDone) R.string.lbl_step_done else R.string.lbl_step_pending)
        travellersAdapter.setItems(AppController.currentTravelRequest.familyMembers ?: arrayListOf())
    }

    private fun submit() {
        val signature: Bitmap? = travelViewModel.resourceSignatures.value
        when {
            // The checks run in order, travel information first and then the signature, so only
            // the first missing step is reported.
            !AppController.instance.getBoolPrefs("IsTravelInfoCompleted", false) ->
                showToast(getString(R.string.msg_complete_travel_info))
            signature == null -> showToast(getString(R.string.msg_sign_consent))
            else -> {
                val png = ByteArrayOutputStream().also { signature.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val part = MultipartBody.Part.createFormData(
                    "signature", "signature.png", png.toByteArray().toRequestBody("image/png".toMediaTypeOrNull())
                )
                submitting = true
                // The request id travels as a multipart form field named "_id", next to the PNG
                // part named "signature".
                travelViewModel.updateTravelRequest(
                    userId,
                    hashMapOf("_id" to ApiManger.createPartFromString(AppController.currentTravelRequestId)),
                    arrayListOf(part)
                )
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back, so it closes the travel information form first when that form is
        // open.
        onBackPressed()
        return true
    }

    companion object {
        private const val TAG_FAMILY_INFO = "FamilyInfo"
    }
}
