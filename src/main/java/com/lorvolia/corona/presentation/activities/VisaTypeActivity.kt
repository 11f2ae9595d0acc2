/*
 * Lets the user pick a residency category through click handlers, then runs a scan flow and
 * uploads the result. The flow is an optional one-time scanning tutorial, then the Emirates ID
 * scanner for citizen and resident, or the passport scanner for visitor and GCC citizen. The
 * handlers set userVisaType and isVisaRequired, and onActivityResult and the result handlers read
 * them later, so a card click must come before any result. Request codes route each result:
 * tutorial codes 0, 1 and 2 lead to a scanner, 99 brings ID data in the intent extras, and 98
 * means passport and visa JSON were saved under "Scan.prefs". Both result paths end in
 * updateUserDetailInformation, which on success stores the session, clears the saved scans and
 * opens the dashboard as a new task.
 */
package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startAsNewTask
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.domain.responses.UserResponse
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.domain.models.PassportInfo
import com.lorvolia.docs.scans.domain.models.VisaInfo
import com.lorvolia.docs.scans.presentation.activities.EIdScanningActivity
import com.lorvolia.docs.scans.presentation.activities.PassportScanningActivity
import com.lorvolia.docs.scans.presentation.activities.ScanningTutorialActivity
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_visa_type_v2.*

import okhttp3.MultipartBody
import okhttp3.RequestBody

class VisaTypeActivity : AppBaseActivity() {
    /**
     * Request codes for the tutorial screen: 0 and 1 lead on to the Emirates ID scanner and 2 to
     * the passport scanner; they must stay distinct from the scanner codes 99 and 98 used below.
     */
    private var REQ_CITIZEN = 0
    private val REQ_RESIDENT = 1
    private val REQ_VISITOR = 2
    /**
     * Filled from the passport JSON in onPassportResults and used to build the upload parts.
     */
    var globalPassportInfo: PassportInfo? = null
    var globalvisaInfo: VisaInfo? = null
    /**
     * Set before the passport scanner starts (true for visitor, false for GCC citizen), passed to
     * it as "IsVisaRequired", and read again in onPassportResults to decide whether visa data is
     * mandatory and sent.
     */
    private var isVisaRequired = false

    /**
     * Holds the upload subscription; it is disposed in onDestroy so a late response no longer
     * reaches this activity's views.
     */
    private val disposable = CompositeDisposable()
    /**
     * Sent as the "userVisaType" part; it stays empty until a card is clicked.
     */
    private var userVisaType= ""
    var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visa_type_v2)

        // The toolbar is only set up when the inflated layout contains ivToolbarIcon.
        if (findViewById<ImageView>(R.id.ivToolbarIcon) != null) {
            setSupportActionBar(toolbar)
            ivToolbarIcon.visibility = View.VISIBLE
        }
        // Read once at creation and used as the path id of every upload; it defaults to an empty
        // string.
        userId = AppController.getInstance().getPrefs("UserId", "")
    }

    /**
     * On first use the tutorial opens with code REQ_RESIDENT, so its OK result goes on to the ID
     * scanner. The flag is cleared inside the runnable, 100 ms after the click, so later clicks
     * open the scanner directly.
     */
    fun cardTypeCitizenOnClick(view: View) {
        userVisaType = "citizen"
        val showScanTutorial = AppController.getInstance().getBoolPrefs("ShowScanTutorial",true)
        if(showScanTutorial) {
            Handler().postDelayed({
                ScanningTutorialActivity::class.startForResult(this@VisaTypeActivity, REQ_RESIDENT)
                AppController.getInstance().setPref("ShowScanTutorial",false)
            }, 100)
        }else EIdScanningActivity::class.startForResult(this@VisaTypeActivity, 99)
    }

    /**
     * Same path as the citizen card; only the category sent to the server differs.
     */
    fun cardTypeResidentOnClick(view: View) {
        userVisaType = "resident"
        val showScanTutorial = AppController.getInstance().getBoolPrefs("ShowScanTutorial",true)
        if(showScanTutorial){
            Handler().postDelayed({
                ScanningTutorialActivity::class.startForResult(this@VisaTypeActivity, REQ_RESIDENT)
                AppController.getInstance().setPref("ShowScanTutorial",false)
            }, 100)
        }else EIdScanningActivity::class.startForResult(this@VisaTypeActivity, 99)
    }

    /**
     * Visitors need a visa, so the passport scanner is told to require one and its result returns
     * under code 98.
     */
    fun cardTypeVisitorOnClick(view: View) {
        userVisaType = "visitor"
        val showScanTutorial = AppController.getInstance().getBoolPrefs("ShowScanTutorial",true)
        if(showScanTutorial){
            Handler().postDelayed({
                ScanningTutorialActivity::class.startForResult(this@VisaTypeActivity, REQ_VISITOR)
                AppController.getInstance().setPref("ShowScanTutorial",false)
            },100)
        }else{
            isVisaRequired = true
            val intent = Intent(this, PassportScanningActivity::class.java)
            intent.putExtra("IsVisaRequired", isVisaRequired)
            startActivityForResult(intent, 98)
        }
    }
    /**
     * Shares REQ_VISITOR with the visitor card; onActivityResult tells the two apart through
     * userVisaType.
     */
    fun cardTypeGccCitizenOnClick(view: View){
        userVisaType = "GCC Citizen"
        val showScanTutorial = AppController.getInstance().getBoolPrefs("ShowScanTutorial",true)
        if(showScanTutorial){
            Handler().postDelayed({
                ScanningTutorialActivity::class.startForResult(this@VisaTypeActivity, REQ_VISITOR)
                AppController.getInstance().setPref("ShowScanTutorial",false)
            },100)
        }else{
            isVisaRequired = false
            val intent = Intent(this@VisaTypeActivity, PassportScanningActivity::class.java)
            intent.putExtra("IsVisaRequired", isVisaRequired)
            startActivityForResult(intent, 98)
        }
    }

    /**
     * Results other than RESULT_OK are ignored, so cancelling any step leaves the screen
     * unchanged. Example: tutorial OK with code 2 while userVisaType is "visitor" gives
     * isVisaRequired true and starts the passport scanner with code 98.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CITIZEN || requestCode == REQ_RESIDENT) {
                EIdScanningActivity::class.startForResult(this@VisaTypeActivity, 99)
            } else if (requestCode == REQ_VISITOR) {
                // GCC citizens share the visitor tutorial flow but need no visa
                isVisaRequired = userVisaType != "GCC Citizen"
                val intent = Intent(this, PassportScanningActivity::class.java)
                intent.putExtra("IsVisaRequired", isVisaRequired)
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
    }

    /**
     * Reads the JSON the scanner saved in preferences, not the intent. Example: a GCC citizen with
     * blank visa JSON passes the check; a visitor with blank visa JSON gets the error toast.
     */
    private fun onPassportResults(data: Intent?) {
        spinKit.show()

        val gson = Gson()
        val passportJson = PreferenceUtility.getPreference(this, "Scan.prefs", "PassportInfo", "").toString()
        val visaJson = PreferenceUtility.getPreference(this, "Scan.prefs", "VisaInfo", "").toString()
        // Visa data is only mandatory when the scan flow asked for a visa
        if (!passportJson.isBlank() && (!visaJson.isBlank() || !isVisaRequired)) {
            globalPassportInfo = gson.fromJson(passportJson, PassportInfo::class.java)
            // Gson returns null for an empty string, so without visa JSON globalvisaInfo is null
            // and the visa image part below is skipped.
            globalvisaInfo = gson.fromJson(visaJson, VisaInfo::class.java)

            val nameOfUserPassport = globalPassportInfo?.fullName ?: "Name is empty"
            Log.d("EmiratesId",nameOfUserPassport);
            val nameOfUserVisa = globalvisaInfo?.fullName ?: "Name is empty"
            Log.d("EmiratesId",nameOfUserVisa);

            // Dotted keys name nested fields of the server's form; images go separately as file
            // parts.
            val partMapBody = HashMap<String, RequestBody?>()
            val fileParts = ArrayList<MultipartBody.Part>()
            globalPassportInfo?.frontImgUrl?.let {
                val uri = Uri.parse(it)
                val file = ApiManger.prepareFilePart(this,"passportNumberFrontImage",uri)
                if(file!=null) fileParts.add(file)
            }

            globalvisaInfo?.frontImgUrl?.let {
                val uri = Uri.parse(it)
                val file = ApiManger.prepareFilePart(this,"entryPermitFrontImage",uri)
                if(file!=null) fileParts.add(file)
            }

            partMapBody.put("userVisaType",ApiManger.createPartFromString(userVisaType))
            // Visa fields are sent only when required; the non-blank visa check above is what the
            // !! rely on.
            if(isVisaRequired){
                partMapBody.put("entryPermitInfo.expiryDate",ApiManger.createPartFromString(globalvisaInfo!!.expiration))
                partMapBody.put("entryPermitInfo.enteryPermitNo",ApiManger.createPartFromString(globalvisaInfo!!.permitNumber))
            }
            // The passport fields are always sent and depend on the non-blank passport check
            // above.
            partMapBody.put("passportInfo.expiryDate",ApiManger.createPartFromString(globalPassportInfo!!.expiration))
            partMapBody.put("passportInfo.passportNumber",ApiManger.createPartFromString(globalPassportInfo!!.passportNumber))

            updateUserDetailInformation(userId, partMapBody,fileParts)

        } else {
            // No request is made, so the spinner shown on entry is hidden here.
            spinKit.hide()
            showToast(R.string.err_went_wrong)
        }
    }

    private fun onEidResults(data: Intent?) {
        var nameOfUser: String
        val partMapBody = HashMap<String, RequestBody?>()
        val fileParts = ArrayList<MultipartBody.Part>()
        // If the scanner returned no extras or no EmiratesInfo, nothing is sent.
        data?.extras?.run {

            // The spinner starts only once an EmiratesInfo exists, so a missing result leaves no
            // spinner running.
            var emiratesInfo : EmiratesInfo? = getParcelable("EmiratesInfo")
            nameOfUser = emiratesInfo?.fullName ?: "Name is empty"

            Log.d("EmiratesId", nameOfUser);
            emiratesInfo?.run {
                spinKit.show()
                var uri = Uri.parse(this.frontImgUrl)
                val frontfilePart = ApiManger.prepareFilePart(this@VisaTypeActivity,"emiratesIDFrontImage",uri)
                if(frontfilePart!=null) fileParts.add(frontfilePart)

                uri = Uri.parse(this.backImgUrl)
                val backfilePart = ApiManger.prepareFilePart(this@VisaTypeActivity,"emiratesIDBackImage",uri)
                if(backfilePart!=null) fileParts.add(backfilePart)

                // Joins the three name parts with single spaces and replaces the logged name, e.g.
                // "A", "B", "C" gives "A B C".
                nameOfUser = String.format("%s %s %s",firstName,middleName,lastName)
                partMapBody.put("fullName",ApiManger.createPartFromString(nameOfUser))
                partMapBody.put("userVisaType",ApiManger.createPartFromString(userVisaType))
                partMapBody.put("emiratesIDInfo.expiryDate",ApiManger.createPartFromString(expiration))
                partMapBody.put("emiratesIDInfo.birthDate",ApiManger.createPartFromString(dateOfBirth))
                partMapBody.put("emiratesIDInfo.emiratesID",ApiManger.createPartFromString(idNumber))


                updateUserDetailInformation(userId,partMapBody,fileParts)
            }
        }

    }


    /**
     * Builds UserApiService with the session token, runs the call on the IO scheduler and handles
     * the reply on the main thread, where the views are touched. Success, duplicate record and any
     * other failure each end differently; a thrown error only hides the spinner and may show a
     * toast.
     */
    private fun updateUserDetailInformation(userId: String, partMapBody:HashMap<String, RequestBody?>, fileParts: ArrayList<MultipartBody.Part>) {

        disposable.add(
            ApiManger.newRequest(
                UserApiService::class.java,
                AppController.getInstance().sessionAccessToken
            )
                .updateUserVisaTypeDetail(userId, partMapBody, fileParts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Consumer<BasicResponse<UserResponse>> {
                    override fun accept(response: BasicResponse<UserResponse>) {
                        spinKit.hide()

                        run {
                            if (response.status) {
                                AppController.getInstance()
                                    .saveUserSession(userInfo = response.data.userInfo)
                                // Clears the stored scans so a later passport flow cannot reuse
                                // them.
                                removePrefs()
                                UserDashboardActivity::class.startAsNewTask(this@VisaTypeActivity)
                            } else if (response.data.duplicateRecord) {

                                // A duplicate record offers retry, which only closes the dialog so
                                // a card can be picked again, or contact support.
                                val fragment =
                                    WarningDialogFragment.newInstance(
                                        getString(R.string.lbl_error),
                                        response.message,
                                        getString(R.string.lbl_retry),
                                        getString(R.string.lbl_contact_support)
                                    )
                                fragment.setListener(object :
                                    WarningDialogFragment.WarningDialogListener {
                                    override fun onDialogPositiveClick(dialog: DialogFragment) {
                                        dialog.dismiss()
                                    }

                                    override fun onDialogNegativeClick(dialog: DialogFragment) {
                                        SupportFormActivity::class.start(this@VisaTypeActivity)
                                    }

                                    override fun onDismiss(dialog: DialogFragment) {

                                    }
                                })

                                // Not cancelable, so the dialog closes only through one of its two
                                // buttons.
                                fragment.isCancelable = false
                                fragment.show(supportFragmentManager, "error")

                            } else {
                                // Covers every other failure, using the server's message.
                                showDialog(response.message)
                            }
                        }
                    }
                }, object: Consumer<Throwable> {
                    override fun accept(t: Throwable) {
                        spinKit.hide()
                        // A throwable without a message hides the spinner but shows no toast.
                        t.message?.let { this@VisaTypeActivity.showToast(message = it) }
                    }
                })
        )
    }


    /**
     * Deletes the two keys onPassportResults reads, in the same "Scan.prefs" file.
     */
    internal fun removePrefs() {
        PreferenceUtility.removePreferences(this, "Scan.prefs", "PassportInfo")
        PreferenceUtility.removePreferences(this, "Scan.prefs", "VisaInfo")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending upload from calling back into the destroyed activity.
        disposable.dispose()
    }

    /**
     * Settings opens SettingsActivity and home closes this screen; every case still returns the
     * superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_settings -> {
                SettingsActivity::class.start(this)
            }

            android.R.id.home -> finish()

            else -> {
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
