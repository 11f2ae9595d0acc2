/*
 * Lets the user choose identity-card or passport scanning, shows the scan tutorial on the first
 * scan only, then uploads the scanned details as a multipart user-detail update. On create it
 * loads the current user id, looks up the country given in the "CountryCode" extra to fill
 * countryId and countryCode, and shows a warning dialog about exempted professions. The two click
 * handlers set userVisaType and start either the tutorial or a scanner. onActivityResult sends
 * tutorial returns on to the matching scanner and passes scanner results to the two builders,
 * which fill a part map and file list for updateUserDetailInformation. Every network subscription
 * goes into one CompositeDisposable, which onDestroy disposes.
 */
package com.lorvolia.move.request.presentation.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.fragment.app.DialogFragment

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.domain.models.PassportInfo
import com.lorvolia.docs.scans.domain.models.VisaInfo
import com.lorvolia.docs.scans.presentation.activities.EIdScanningActivity
import com.lorvolia.docs.scans.presentation.activities.PassportScanningActivity
import com.lorvolia.docs.scans.presentation.activities.ScanningTutorialActivity
import com.lorvolia.move.request.R
import com.lorvolia.move.request.app.MoveAppBaseActivity
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.data.remote.CountryApiService
import com.lorvolia.move.request.data.remote.MoveUserApiService
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_move_request_visa_type.*

import okhttp3.MultipartBody
import okhttp3.RequestBody

class MoveRequestOnBoardingActivity : MoveAppBaseActivity() {

    /**
     * Request code for the tutorial when it is opened from the identity-card path.
     * onActivityResult treats it the same as REQ_CITIZEN (0): both lead to the identity-card
     * scanner.
     */
    private val REQ_RESIDENT = 1
    private var REQ_CITIZEN = 0

    /**
     * Request code for the tutorial when it is opened from the passport path.
     */
    private val REQ_VISITOR = 2

    /**
     * Set to "citizen" or "visitor" by the click handlers before any scanner starts, and sent as
     * the "userVisaType" part. It stays "" if neither handler has run.
     */
    private var userVisaType: String = ""

    /**
     * countryCode starts from the intent extra and may be replaced by the code the lookup returns.
     * countryId stays empty unless the lookup returns at least one country.
     */
    private var countryCode: String = ""
    private var countryId: String = ""
    /**
     * Holds the country lookup and the user update so onDestroy can cancel both.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Filled only by onPassportResults, from JSON stored under "Scan.prefs".
     */
    var globalVisaInfo: VisaInfo? = null
    var globalPassportInfo: PassportInfo? = null

    /**
     * Empty when there is no current user. It is appended to the update URL as is.
     */
    var userId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_request_visa_type)
        val user = MovePermitAppController.instance.currentUser
        userId = user?.id ?: ""

        // The lookup runs only when the intent has extras. If the extras lack "CountryCode", it
        // runs with an empty code.
        val extras = intent.extras
        if (extras != null) {

            if (extras.containsKey("CountryCode")) {
                countryCode = extras.getString("CountryCode") as String
            }

            getCountry(MovePermitAppController.instance.sessionAccessToken)
        }

        // Shown on every onCreate. Only the positive button does anything; the negative button and
        // dismiss are no-ops.
        val dialogFragment = WarningDialogFragment.newInstance(
            getString(R.string.lbl_exempted_professions),
            getString(R.string.msg_exempted_professions),
            getString(R.string.lbl_view_professions),
            getString(R.string.lbl_proceed)
        )
        dialogFragment.setListener(object : WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) {
                OccupationListActivity::class.start(this@MoveRequestOnBoardingActivity)
            }

            override fun onDialogNegativeClick(dialog: DialogFragment) {
            }

            override fun onDismiss(dialog: DialogFragment) {
            }
        })
        dialogFragment.show(supportFragmentManager, "Professions")
    }

    /**
     * Runs asynchronously. If a passport scan finishes before the reply arrives, countryId is
     * still empty and the nationality parts are left out.
     */
    private fun getCountry(authToken: String?) {
        val request = ApiManger.newRequest(CountryApiService::class.java, authToken)
        disposable.add(
            request.getCountry(code = countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        if (response.data.countries.isNotEmpty()) {
                            // Only the first country is used. An empty list leaves both fields
                            // unchanged, and errors are only printed.
                            val country = response.data.countries[0]
                            countryId = country._id
                            countryCode = country.code
                        }
                    }, { t ->
                        t.printStackTrace()
                    }
                )
        )
    }

    /**
     * "ShowScanTutorial" defaults to true, so the first tap opens the tutorial with REQ_RESIDENT.
     * Later taps go straight to the scanner with request code 99.
     */
    fun cardTypeEIDOnClick(view: View) {
        userVisaType = "citizen"
        val showTutorial =
            MovePermitAppController.instance.getBoolPrefs("ShowScanTutorial", true)
        if (showTutorial) {
            // The no-argument Handler posts to the current thread's looper, here the main thread,
            // so the tutorial starts there 100 ms after the tap.
            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    ScanningTutorialActivity::class.startForResult(
                        this@MoveRequestOnBoardingActivity,
                        REQ_RESIDENT
                    )
                    // The flag is cleared only inside the delayed runnable, after the tutorial has
                    // been started.
                    val sharedPreferences = MovePermitAppController.instance
                    sharedPreferences.setPref("ShowScanTutorial", false)
                }
            }, 100)

        } else {
            EIdScanningActivity::class.startForResult(this, 99)
        }
    }

    /**
     * Same flow as the identity-card handler, but the tutorial uses REQ_VISITOR and the scanner
     * uses request code 98 with "IsVisaRequired" set to false.
     */
    fun cardTypePassportOnClick(view: View) {
        userVisaType = "visitor"
        val showTutorial =
            MovePermitAppController.instance.getBoolPrefs("ShowScanTutorial", true)
        if (showTutorial) {
            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    ScanningTutorialActivity::class.startForResult(
                        this@MoveRequestOnBoardingActivity,
                        REQ_VISITOR
                    )
                    val sharedPreferences = MovePermitAppController.instance
                    sharedPreferences.setPref("ShowScanTutorial", false)
                }
            }, 100)
        } else {
            val intent = Intent(this, PassportScanningActivity::class.java)
            intent.putExtra("IsVisaRequired", false)
            startActivityForResult(intent, 98)
        }
    }

    /**
     * Tutorial returns start the scanner whatever their resultCode. Scanner results are handled
     * only on RESULT_OK, and other request codes are ignored. Example: a first passport tap opens
     * the tutorial with code 2; its return starts PassportScanningActivity with 98, and RESULT_OK
     * then calls onPassportResults.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the scan tutorial opens the matching scanner; 99 and 98 are the scanner results
        if (requestCode == REQ_CITIZEN || requestCode == REQ_RESIDENT) {
            EIdScanningActivity::class.startForResult(this, 99)
        } else if (requestCode == REQ_VISITOR) {
            val intent = Intent(this, PassportScanningActivity::class.java)
            intent.putExtra("IsVisaRequired", false)
            startActivityForResult(intent, 98)
        } else if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                onEidResults(data)
            }
        } else if (requestCode == 98) {
            if (resultCode == Activity.RESULT_OK) {
                onPassportResults(data)
            }
        }
    }

    /**
     * Reads the scan output from "Scan.prefs" rather than from the returned intent. It shows a
     * toast and returns only when both the passport and visa JSON are blank.
     */
    private fun onPassportResults(data: Intent?) {
        spinKit.show()
        val gson = Gson()
        val context = this@MoveRequestOnBoardingActivity
        val passportInfoJson = PreferenceUtility.getPreference(context, "Scan.prefs", "PassportInfo", "")
        val visaInfoJson = PreferenceUtility.getPreference(context, "Scan.prefs", "VisaInfo", "")

        if (passportInfoJson.isNullOrBlank() && visaInfoJson.isNullOrBlank()) {
            showToast(R.string.err_went_wrong)
            return
        }

        val partMapBody = HashMap<String, RequestBody>()
        val fileParts: ArrayList<MultipartBody.Part> = ArrayList()
        // userVisaType is always sent; the nationality parts are sent only once the lookup has
        // filled countryId.
        partMapBody.put("userVisaType", ApiManger.createPartFromString(userVisaType)!!)

        if (countryId.isNotNullNorEmpty()) {
            partMapBody["nationality.countryId"] = ApiManger.createPartFromString(countryId)!!
            partMapBody["nationality.countryCode"] = ApiManger.createPartFromString(countryCode)!!
        }

        // A file part is added only when prepareFilePart returns one, while the expiry date and
        // passport number are always added once the JSON parses.
        if (!passportInfoJson.isNullOrBlank()) {
            globalPassportInfo = gson.fromJson(passportInfoJson, PassportInfo::class.java)
            globalPassportInfo?.let {
                val frontImgUri = Uri.parse(it.frontImgUrl)
                ApiManger.prepareFilePart(
                    context,
                    "passportNumberFrontImage",
                    frontImgUri
                )?.let { filePart -> fileParts.add(filePart) }
                partMapBody.put(
                    "passportInfo.expiryDate",
                    ApiManger.createPartFromString(it.expiration)!!
                )
                partMapBody.put(
                    "passportInfo.passportNumber",
                    ApiManger.createPartFromString(it.passportNumber)!!
                )
            }
        }

        // The visa image is optional because frontImgUrl may be null, but the expiry date and
        // permit number are always added when visa JSON exists.
        if (!visaInfoJson.isNullOrBlank()) {
            globalVisaInfo = gson.fromJson(visaInfoJson, VisaInfo::class.java)
            globalVisaInfo?.frontImgUrl?.let {
                val frontImgUri = Uri.parse(it)
                ApiManger.prepareFilePart(
                    context,
                    "entryPermitFrontImage",
                    frontImgUri
                )?.let { filePart -> fileParts.add(filePart) }
            }
            partMapBody.put(
                "entryPermitInfo.expiryDate",
                ApiManger.createPartFromString(globalVisaInfo!!.expiration)!!
            )
            partMapBody.put(
                "entryPermitInfo.enteryPermitNo",
                ApiManger.createPartFromString(globalVisaInfo!!.permitNumber)!!
            )
        }
        // The request is sent even when only one of the two JSON values was present.
        updateUserDetailInformation(userId, partMapBody, fileParts)
    }

    /**
     * Takes an EmiratesInfo parcelable from the result extras under "EmiratesInfo". If the extras
     * or the info are missing, no request is sent.
     */
    private fun onEidResults(data: Intent?) {
        spinKit.show()
        val partMapBody = HashMap<String, RequestBody>()
        val fileParts: ArrayList<MultipartBody.Part> = ArrayList()
        data?.extras?.let {
            val eiDInfo = it.getParcelable<EmiratesInfo>("EmiratesInfo")
            Log.d("EmiratesId", "${eiDInfo?.fullName ?: "Name is empty"}")
            val context = this@MoveRequestOnBoardingActivity

            if (eiDInfo != null) {
                val frontImgUri = Uri.parse(eiDInfo.frontImgUrl)
                ApiManger.prepareFilePart(
                    context,
                    "emiratesIDFrontImage",
                    frontImgUri
                )?.let { filePart -> fileParts.add(filePart) }
                val backImgUri = Uri.parse(eiDInfo.backImgUrl)
                ApiManger.prepareFilePart(
                    context,
                    "emiratesIDBackImage",
                    backImgUri
                )?.let { filePart -> fileParts.add(filePart) }

                // The three names are joined with single spaces. For example, "A", "B" and "C"
                // give "A B C"; an empty middle name leaves two spaces between the others.
                val fullName = String.format("%s %s %s", eiDInfo.firstName, eiDInfo.middleName, eiDInfo.lastName)
                partMapBody["fullName"] = ApiManger.createPartFromString(fullName)!!
                partMapBody["userVisaType"] = ApiManger.createPartFromString(userVisaType)!!

                partMapBody.put(
                    "emiratesIDInfo.expiryDate",
                    ApiManger.createPartFromString(eiDInfo.expiration)!!
                )
                partMapBody.put(
                    "emiratesIDInfo.emiratesID",
                    ApiManger.createPartFromString(eiDInfo.idNumber)!!
                )

                // Unlike the passport path, no nationality parts are added here.
                updateUserDetailInformation(userId, partMapBody, fileParts)
            }
        }
    }

    private fun updateUserDetailInformation(
        userId: String,
        partMapBody: HashMap<String, RequestBody>,
        fileParts: ArrayList<MultipartBody.Part>
    ) {
        val apiRequest = ApiManger.newRequest(
            MoveUserApiService::class.java,
            MovePermitAppController.instance.sessionAccessToken
        )
        // The URL is built by plain concatenation. For example, userId "42" gives
        // BASE_URL_MOVE_API + "users/details/42".
        val url = ApiManger.BASE_URL_MOVE_API + "users/details/" + userId
        disposable.add(
            apiRequest.updateUserDetail(url, partMapBody, fileParts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.status) {
                        // When status is true, the returned user is saved as the session and the
                        // occupation is set to "Other" in both the preference and the current
                        // user's detail.
                        val appController = MovePermitAppController.instance
                        appController.saveUserSession(user = response.data.user)
                        appController.setPref("UserOccupation", "Other")
                        appController.currentUser?.userDetail?.occupation = "Other"
                    } else {
                        this@MoveRequestOnBoardingActivity.showToast(
                            getString(R.string.err_invalid_input)
                        )
                    }
                    // After any response, whatever its status, the spinner is hidden, the scan
                    // prefs are cleared and VehicleListActivity starts. On a failed call only a
                    // toast appears, so the scan prefs stay in place.
                    spinKit.hide()
                    removePrefs()
                    VehicleListActivity::class.start(this@MoveRequestOnBoardingActivity, true)
                }, {
                    spinKit.hide()
                    it.message?.let { err_msg ->
                        this@MoveRequestOnBoardingActivity.showToast(err_msg)
                    }
                })
        )
    }

    /**
     * Clears both scan keys so a later passport scan cannot resend earlier data.
     */
    private fun removePrefs() {
        PreferenceUtility.removePreferences(this@MoveRequestOnBoardingActivity, "Scan.prefs", "PassportInfo")
        PreferenceUtility.removePreferences(this@MoveRequestOnBoardingActivity, "Scan.prefs", "VisaInfo")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels pending requests, so their callbacks never reach the views of a
        // destroyed activity.
        disposable.dispose()
    }

    /**
     * Opens the same list as the dialog's positive button.
     */
    fun btnViewExemptedProfessions(view: View) {
        OccupationListActivity::class.start(this)
    }
}
