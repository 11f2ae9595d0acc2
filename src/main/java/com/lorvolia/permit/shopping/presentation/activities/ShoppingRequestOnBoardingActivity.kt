/*
 * Collects an identity document scan from the signed-in user and uploads its fields and images as
 * that user's visa-type details. Two click handlers record a visa type and launch either the
 * Emirates ID scanner or the passport scanner, first routing through the scanning tutorial while
 * the "ShowScanTutorial" preference is still true. onActivityResult forwards the tutorial's return
 * to the matching scanner and hands the scanners' OK results to the two result handlers. Passport
 * and visa data are read as JSON from the "Scan.prefs" preferences, while Emirates ID data comes
 * from the result intent's extras. Both paths build text parts plus file parts for one multipart
 * upload, which on success replaces the session user and opens the permits screen.
 */
package com.lorvolia.permit.shopping.presentation.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.startAsNewTask
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.domain.models.PassportInfo
import com.lorvolia.docs.scans.domain.models.VisaInfo
import com.lorvolia.docs.scans.presentation.activities.EIdScanningActivity
import com.lorvolia.docs.scans.presentation.activities.PassportScanningActivity
import com.lorvolia.docs.scans.presentation.activities.ScanningTutorialActivity
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.app.ShoppingPermitAppBaseActivity
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ShoppingRequestOnBoardingActivity : ShoppingPermitAppBaseActivity() {
    /**
     * Request codes for the tutorial: 0 and 1 both continue to the Emirates ID scanner and 2 to
     * the passport scanner. The scanners themselves use 99 and 98, so their results never match
     * these.
     */
    private var REQ_CITIZEN = 0
    private val REQ_RESIDENT = 1
    private val REQ_VISITOR = 2
    /**
     * Set by the card click handlers before scanning and sent as the "userVisaType" part. It stays
     * empty until a card is picked.
     */
    private var userVisaType: String = ""
    var globalPassportInfo: PassportInfo? = null
    var globalvisaInfo: VisaInfo? = null
    /**
     * Holds the upload subscription so onDestroy can dispose it.
     */
    private val disposable = CompositeDisposable()
    var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_request_visa_type)
        val user= ShoppingPermitAppController.getInstance().currentUser
        userId= user?.id ?: ""
        // With no signed-in user id, the upload URL would have no user, so the screen closes.
        // finish() does not stop onCreate, and the layout is already set.
        if(userId.isEmpty()){
            finish()
        }
    }

    /**
     * Emirates ID card: records "citizen". If the tutorial is still pending, it runs first with
     * REQ_RESIDENT, and onActivityResult then opens the scanner with code 99. The flag is cleared
     * inside the 100 ms delayed block, so it turns false only once the tutorial is launched.
     */
    fun cardTypeEIDOnClick(view: View) {
        userVisaType = "citizen"
        if (ShoppingPermitAppController.getInstance().getBoolPrefs("ShowScanTutorial", true)) {
            Handler().postDelayed({
                ScanningTutorialActivity::class.startForResult(this, REQ_RESIDENT)
                ShoppingPermitAppController.getInstance().setPref("ShowScanTutorial", false)
            }, 100)
        } else {
            EIdScanningActivity::class.startForResult(this, 99)
        }
    }

    /**
     * Passport card: records "visitor" and follows the same tutorial-then-scanner flow with
     * REQ_VISITOR. The scanner gets "IsVisaRequired" false and reports back with code 98.
     */
    fun cardTypePassportOnClick(view: View) {
        userVisaType = "visitor"
        if (ShoppingPermitAppController.getInstance()
                .getBoolPrefs("ShowScanTutorial", true)
        ) {
            Handler().postDelayed({
                ScanningTutorialActivity::class.startForResult(this, REQ_VISITOR)
                ShoppingPermitAppController.getInstance().setPref("ShowScanTutorial", false)
            }, 100)
        } else {
            val intent = Intent(this, PassportScanningActivity::class.java)
            intent.putExtra("IsVisaRequired", false)
            startActivityForResult(intent, 98)
        }
    }

    /**
     * Tutorial codes continue to their scanner whatever the resultCode is. Scanner codes proceed
     * only on RESULT_OK, so a cancelled scan leaves the screen unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_CITIZEN || requestCode == REQ_RESIDENT) {
            EIdScanningActivity::class.startForResult(this, 99)
        } else if (requestCode == REQ_VISITOR) {
            val intent = Intent(this, PassportScanningActivity::class.java)
            intent.putExtra("IsVisaRequired", false)
            startActivityForResult(intent, 98)
        } else if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK)
                onEidResults(data)
        } else if (requestCode == 98) {
            if (resultCode == Activity.RESULT_OK)
                onPassportResults(data)
        }
    }

    /**
     * Ignores the intent. Passport and visa JSON are both read from "Scan.prefs", and either one
     * alone is enough to upload.
     */
    private fun onPassportResults(data: Intent?) {
        val spinKitView = findViewById<SpinKitView>(R.id.spinKit)
        spinKitView.show()
        var passportInfo: PassportInfo?
        var visaInfo: VisaInfo? = null
        val gson = Gson()
        val json = PreferenceUtility.getPreference(
            this,
            "Scan.prefs",
            "PassportInfo",
            ""
        ).toString()
        val visaJson = PreferenceUtility.getPreference(
            this,
            "Scan.prefs",
            "VisaInfo",
            ""
        )
        // Only when both stored strings are blank does it abort with a toast.
        if (json.isBlank() && visaJson.isBlank()) {
            showToast(R.string.err_went_wrong)
            return
        }
        val postData = HashMap<String, RequestBody>()
        val fileParts = ArrayList<MultipartBody.Part>()
        // Added before parsing, so the request carries the visa type even if neither document
        // yields fields.
        postData["userVisaType"] = ApiManger.createPartFromString(userVisaType)
        if (!json.isBlank()) {
            passportInfo = gson.fromJson(json, PassportInfo::class.java)
            globalPassportInfo = passportInfo
            // Guards JSON that deserializes to null. In that case no passport parts are added.
            if (passportInfo != null) {
                val frontImgUrl = passportInfo.frontImgUrl
                val frontImgBody = ApiManger.prepareFilePart(
                    this,
                    "passportNumberFrontImage",
                    Uri.parse(frontImgUrl)
                )
                // prepareFilePart may return null. The image is then left out, while the expiry
                // and number parts are still sent.
                if (frontImgBody != null) fileParts.add(frontImgBody)
                postData["passportInfo.expiryDate"] =
                    ApiManger.createPartFromString(passportInfo.expiration)
                postData["passportInfo.passportNumber"] =
                    ApiManger.createPartFromString(passportInfo.passportNumber)
            }
        }

        // Independent of the passport block. For example, with only visa JSON stored, the request
        // holds userVisaType plus the two entryPermitInfo parts and the image.
        if (!visaJson.isBlank()) {
            visaInfo = gson.fromJson(visaJson, VisaInfo::class.java)
            globalvisaInfo = visaInfo
            if (visaInfo != null) {
                val frontImgUrl = visaInfo.frontImgUrl
                val frontImgBody = ApiManger.prepareFilePart(
                    this,
                    "entryPermitFrontImage",
                    Uri.parse(frontImgUrl)
                )
                if (frontImgBody != null) fileParts.add(frontImgBody)
                postData["entryPermitInfo.expiryDate"] =
                    ApiManger.createPartFromString(visaInfo.expiration)
                postData["entryPermitInfo.enteryPermitNo"] =
                    ApiManger.createPartFromString(visaInfo.permitNumber)
            } else {
                // Shows a toast, but the upload below still runs with whatever parts were
                // collected.
                showToast(getString(R.string.err_went_wrong))
            }
        }

        updateUserDetailInformation(
            userId,
            postData,
            fileParts
        )
    }

    /**
     * Reads a parcelable "EmiratesInfo" from the result extras. Missing extras or a missing object
     * returns before any request is made.
     */
    private fun onEidResults(data: Intent?) {
        val spinKitView = findViewById<SpinKitView>(R.id.spinKit)
        spinKitView.show()

        val postData = HashMap<String, RequestBody>()
        val fileParts = ArrayList<MultipartBody.Part>()
        if (data == null || data.extras == null)
            return

        val emiratesInfo: EmiratesInfo? = data.extras?.getParcelable("EmiratesInfo")
        Log.d("EmiratesId", emiratesInfo?.fullName ?: "Name is empty")
        if (emiratesInfo == null) return
        emiratesInfo.apply {
            val frontImgUrl = emiratesInfo.frontImgUrl
            val frontImgBody = ApiManger.prepareFilePart(
                this@ShoppingRequestOnBoardingActivity,
                "emiratesIDFrontImage",
                Uri.parse(frontImgUrl)
            )
            // Front and back images are separate file parts, and each one is skipped on its own if
            // it could not be prepared.
            if (frontImgBody != null) fileParts.add(frontImgBody)

            val backImgUrl = emiratesInfo.backImgUrl
            val backImgBody = ApiManger.prepareFilePart(
                this@ShoppingRequestOnBoardingActivity,
                "emiratesIDBackImage",
                Uri.parse(backImgUrl)
            )

            if (backImgBody != null) fileParts.add(backImgBody)
            // Missing name parts are left out of the fullName that is sent.
            val fullName = listOf(
                emiratesInfo.firstName,
                emiratesInfo.middleName,
                emiratesInfo.lastName
            ).filterNot { it.isNullOrBlank() }.joinToString(" ")
            // For example, firstName "Sara", middleName null and lastName "Ali" give "Sara Ali".
            // Unlike the passport path, a fullName part is sent here.
            postData["fullName"] = ApiManger.createPartFromString(fullName)
            postData["userVisaType"] = ApiManger.createPartFromString(userVisaType)
            postData["emiratesIDInfo.expiryDate"] =
                ApiManger.createPartFromString(emiratesInfo.expiration)
            postData["emiratesIDInfo.emiratesID"] =
                ApiManger.createPartFromString(emiratesInfo.idNumber)
        }
        updateUserDetailInformation(userId, postData, fileParts)
    }

    /**
     * Builds a client with the session access token and posts the parts to BASE_URL_SHOPPING_API +
     * "users/details/" + userId. The request runs on the io scheduler, and callbacks return to the
     * main thread because they touch views.
     */
    private fun updateUserDetailInformation(
        userId: String,
        postData: HashMap<String, RequestBody>,
        fileParts: ArrayList<MultipartBody.Part>
    ) {
        disposable.add(
            com.lorvolia.base.data.remote.ApiManger.newRequest(
                com.lorvolia.permit.shopping.data.remote.ShoppingUserApiService::class.java,
                com.lorvolia.permit.shopping.app.ShoppingPermitAppController.getInstance().sessionAccessToken
            ).updateUserVisaTypeDetail(com.lorvolia.base.data.remote.ApiManger.BASE_URL_SHOPPING_API + "users/details/"+userId, postData, fileParts)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { response: com.lorvolia.base.domain.responses.BasicResponse<com.lorvolia.permit.shopping.domain.responses.UserResponse> ->
                        com.lorvolia.permit.shopping.app.ShoppingPermitAppController.getInstance().saveUserSession(user = response.data.user)
                        // On success, the session user is replaced with the returned user, the
                        // spinner is hidden and the stored scan JSON is removed. The permits
                        // screen is then started through startAsNewTask.
                        val skv = findViewById<com.github.ybq.android.spinkit.SpinKitView>(com.lorvolia.permit.shopping.R.id.spinKit)
                        skv.hide()
                        removePrefs()
                        ShoppingPermitsActivity::class.startAsNewTask(this)
                    },
                    { throwable ->
                        val skv = findViewById<com.github.ybq.android.spinkit.SpinKitView>(com.lorvolia.permit.shopping.R.id.spinKit)
                        skv.hide()
                        // On failure, only the spinner is hidden and the message, if any, is
                        // toasted. The stored scan JSON is kept.
                        throwable.message?.let { showToast(it) }
                    }
                )
            )
    }
    /**
     * Deletes both stored scan entries. It is called only after a successful upload, so later
     * passport results cannot reuse them.
     */
    private fun removePrefs(){
        PreferenceUtility.removePreferences(
            this,
            "Scan.prefs",
            "PassportInfo"
        )
        PreferenceUtility.removePreferences(this,
            "Scan.prefs",
            "VisaInfo"
        )
    }
    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels any in-flight upload, so its callbacks never run against this
        // destroyed activity.
        disposable.dispose()
    }
}
