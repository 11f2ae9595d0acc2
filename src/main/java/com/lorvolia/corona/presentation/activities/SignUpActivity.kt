/*
 * Collects a user's sign-up or profile-update details, validates them, and submits an encrypted
 * request through UserViewModel. When the server accepts the request, it moves on to phone
 * verification. On creation it reads the current user and looks up the device's public IP by
 * trying each configured finder URL in turn. It also makes sure an encrypted device id is stored
 * in preferences before any submission reads it. Intent extras choose the visa type, which decides
 * which id fields show and which country list is offered, while pickers for country, gender, date
 * and calling code fill form fields. A tap on the done button runs nested checks, builds the
 * SignUpRequest from form values, stored prefs and myIp, and the sessionResource observer then
 * reacts to loading, success and error states.
 */
package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.dialogs.ItemPickerDialog
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.NetworkUtil
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.isVisible
import com.lorvolia.base.utils.extensions.removeLeadingZeros
import com.lorvolia.base.utils.extensions.RSAencrypt
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.corona.BuildConfig
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.data.requests.SignUpRequest
import com.lorvolia.corona.domain.enums.OSType
import com.lorvolia.corona.domain.enums.VisaType
import com.lorvolia.corona.domain.models.Country
import com.lorvolia.corona.domain.models.Device
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.setSingleOnClickListener
import com.google.android.material.datepicker.DateValidatorPointBackward

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.android.synthetic.main.activity_sign_up.*

import org.json.JSONException
import org.json.JSONObject

class SignUpActivity : BaseActivity() {

    private val viewModel: UserViewModel by viewModels()
    private val compositeDisposable = CompositeDisposable()
    /**
     * Nationality id sent in the request. It stays empty until picked from the country list
     * (request 229) or preset by the citizen branch, and while empty it blocks submission.
     */
    private var countryId = ""
    private var countryName = ""
    /**
     * Holds the entry from the gender values array, not the displayed label; keeps "male" if the
     * picker is never used.
     */
    private var gender = "male"
    private var userId = ""
    private var visaType = VisaType.RESIDENT
    /**
     * Passed to CountryListActivity as "CountriesType"; only the GCC citizen branch changes it, to
     * 2.
     */
    private var countriesType = 1
    internal val DIALOG_TAG_GENDER = "GenderDialog"
    /**
     * Filled asynchronously by getPublicIp; if no lookup has succeeded by submit time, the request
     * carries an empty string.
     */
    private var myIp = ""
    /**
     * Index of the next finder URL to try; it is post-incremented on each attempt, so retries walk
     * the configured list in order.
     */
    private var ipIteration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        val currentUser = AppController.getInstance().getCurrentUser()
        // An empty id means no logged-in user, which selects the sign-up label below rather than
        // the update label.
        userId = currentUser?.id ?: ""

        // Formatting with an empty string fills the label's placeholder with nothing.
        tvHavingTrouble.text = String.format(getString(R.string.lbl_having_trouble), "")

        if (userId.isEmpty()) //if no user is logged in yet
            btnDone.text = getString(R.string.lbl_sign_up) //show button text with sign up label
        else
            btnDone.text = getString(R.string.lbl_update) //show button tex with update label

        //check if internet available or not
        if (NetworkUtil.isNetworkAvailable(this)) {
            // The first lookup uses index 0 and leaves ipIteration at 1, so any failure continues
            // from the next URL in getPublicIp.
            getPublicIp(BaseAppController.getRemoteConfig().publicIpFinder.get(ipIteration++))
        } else {
            showNetworkConnectivityDialog(this)
        }

        // Must run before any submit, because btnSignupOnClick reads both stored values from
        // preferences.
        saveEncryptedUDID()

        acCountries.setSingleOnClickListener {
            //open the country list to pick the nationality
            val bundle = Bundle()
            bundle.putInt("CountriesType", countriesType)
            // Request code 229 is handled in onActivityResult, where it sets countryId and
            // countryName.
            startForResult(CountryListActivity::class, this, 229, bundle)
        }

        etGender.setOnClickListener {
            val arrayValue = resources.getStringArray(R.array.array_gender_only)
            val arrayID = resources.getStringArray(R.array.array_gender_only_values)
            val pickerDialog = ItemPickerDialog.newInstance(getString(R.string.hint_gender), arrayValue, R.style.AppCompatAlertDialogStyle)
            pickerDialog.setSelectionListener(object : ItemPickerDialog.ItemPickerListener {
                override fun onSelected(dialog: DialogFragment, which: Int) {
                    etGender.setText(arrayValue[which])
                    // The label and value arrays are indexed in parallel by the same position, so
                    // both resources must keep the same order and length.
                    etGender.tag = arrayID[which]
                    gender = arrayID[which]
                }

                override fun onDismiss(dialog: DialogInterface) {}
                override fun onCancel(dlgInterface: DialogInterface) {}
            })
            pickerDialog.show(supportFragmentManager, DIALOG_TAG_GENDER)
        }

        etDOB.setOnClickListener {
            // DateValidatorPointBackward.now() limits picking to dates up to today;
            // isAllInputsValid separately rejects a date whose timestamp is not before the current
            // time.
            DateUtils.datePicker(supportFragmentManager, DateValidatorPointBackward.now(), null,
                { dateValue ->
                    etDOB.setText(DateUtils.getFormattedDate(dateValue))
                })
        }

        // A local captured by both lambdas below; it starts false on each onCreate and only the
        // checkbox listener changes it.
        var privacyPolicyAccepted = false
        cbPrivacyPolicy.setOnCheckedChangeListener { buttonView, isChecked ->
            privacyPolicyAccepted = isChecked
        }

        btnDone.setSingleOnClickListener {
            if (privacyPolicyAccepted) btnSignupOnClick()
            else this.showErrorMessage(title = getString(R.string.err_privacy_policy_title), message = getString(R.string.err_privacy_policy))
        }

        layoutCountryCode.setSingleOnClickListener {
            // Request code 230 returns a calling code and flag for the phone field, not the
            // nationality.
            startForResult(CountryListActivity::class, this, 230)
        }

        intent?.apply {
            extras?.apply {
                // An absent extra falls back to RESIDENT, matching the field's default.
                visaType = getParcelable<VisaType>("VisaType") ?: VisaType.RESIDENT
                // Visitors hide the id number. Residents show both id fields. Citizens make the
                // passport optional and hide the country picker because nationality is preset. GCC
                // citizens hide the id number and get country list type 2.
                when (visaType) {
                    VisaType.VISITOR -> {
                        etIdNumber.visibility = View.GONE
                        etPassportNumber.visibility = View.VISIBLE
                        etPassportNumber.hint = getString(R.string.hint_passport_number)
                        acCountries.visibility = View.VISIBLE
                    }
                    VisaType.RESIDENT -> {
                        etIdNumber.visibility = View.VISIBLE
                        etPassportNumber.visibility = View.VISIBLE
                        etPassportNumber.hint = getString(R.string.hint_passport_number)
                        acCountries.visibility = View.VISIBLE
                    }
                    VisaType.CITIZEN -> {
                        etIdNumber.visibility = View.VISIBLE
                        etPassportNumber.visibility = View.VISIBLE
                        etPassportNumber.hint = getString(R.string.hint_passport_number_optional)
                        acCountries.visibility = View.GONE
                        // Presetting the nationality here lets the countryId check in
                        // btnSignupOnClick pass without a pick.
                        countryId = "5db03c690942a725b45dd32e"
                        countryName = if (CURRENT_LANG.equals("en", true)) "United Arab Emirates" else "الإمارات العربية المتحدة"
                    }
                    VisaType.GCC_CITIZEN -> {
                        countriesType = 2
                        etIdNumber.gone()
                        etPassportNumber.show()
                        etPassportNumber.hint = getString(R.string.hint_passport_number)
                        acCountries.show()
                    }
                }
                // Optional prefill extras; each one is applied only when present in the bundle.
                getString("CountryFlag")?.apply {
                    tvFlag.textContent = this
                }
                getString("CountryCode")?.apply {
                    etCountryCode1.textContent = this
                }
                getString("PhoneNumber")?.apply {
                    etPhone.textContent = this
                }
            }
        }
        // Registered last, after the views and fields are set up, since the observer toggles
        // spinKit and reads the phone fields.
        setObserver()
    }

    /**
     * Calls the given URL through UserApiService on an io thread and handles the result on the
     * main thread. The subscription is kept in compositeDisposable so onDestroy can cancel it.
     */
    private fun getPublicIp(url: String) {
        compositeDisposable.add(
            ApiManger.newRequest(UserApiService::class.java).getPublicIp(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // A null result shows a generic error and does not try another URL.
                        if (it != null) myIp = it.ip
                        else this.showToast(getString(R.string.err_went_wrong))
                    },
                    {
                        // Stops once ipIteration equals the list size, meaning every URL has been
                        // tried. With three URLs, attempts use indexes 0, 1 and 2, and the third
                        // failure sees 3 and stops.
                        if (ipIteration == BaseAppController.getRemoteConfig().publicIpFinder.size) {
                            return@subscribe
                        }
                        it.printStackTrace()
                        // Retries recursively with the next URL and advances the index again.
                        getPublicIp(BaseAppController.getRemoteConfig().publicIpFinder.get(ipIteration++))
                    }
                )
        )
    }

    private fun saveEncryptedUDID() {
        //generate a device uuid, encrypt it and save both in shared pref if either is missing
        var uuid = AppController.getInstance().getPrefs("UniqueDeviceId")
        var encUDID = AppController.getInstance().getPrefs("EncryptedUDID")
        // Both values are regenerated together when either is missing, so the stored encrypted
        // value always comes from the stored uuid.
        if (uuid.isEmpty() || encUDID.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            // Encrypted with the public key from remote config. The plain uuid later goes into
            // Device, and the encrypted one is passed to signUpUser.
            encUDID = uuid.RSAencrypt(BaseAppController.getRemoteConfig().encryptionPublicKey)
            AppController.getInstance().setPref("UniqueDeviceId", uuid)
            AppController.getInstance().setPref("EncryptedUDID", encUDID)
        }
    }

    private fun setObserver() {
        viewModel.sessionResource.observe(this, Observer {
            it?.apply {
                // The spinner is visible only while the status is LOADING.
                if (this.status == Resource.Status.LOADING) spinKit.show() else spinKit.hide()
                when (this.status) {
                    Resource.Status.SUCCESS -> {
                        this.data?.apply {
                            // Inside data?.apply, status and msg resolve to the response data's
                            // own fields, not the Resource status.
                            if (status) {
                                // A positive backoff with a message shows that message and stays
                                // on this screen without navigating.
                                if (backoffRetryTime > 0 && msg?.isNotNullNorEmpty() == true) {
                                    showDialog(msg)
                                } else {
                                    this@SignUpActivity.showToast(getString(R.string.msg_phone_verification_code))
                                    // Built the same way as the phone in the request: the calling
                                    // code text followed by the phone text after
                                    // removeLeadingZeros.
                                    val phoneNumber = "${etCountryCode1.text}" + etPhone.textContent.removeLeadingZeros()
                                    AppController.getInstance().setPref("UserPhone", phoneNumber)
                                    // Here backoffRetryTime is zero or less, or its message was
                                    // empty; the value is stored for later reads.
                                    AppController.getInstance().setPref("RetryBackoffTimer", backoffRetryTime)
                                    setResult(Activity.RESULT_OK)
                                    val bundle = Bundle()
                                    // Bundle value read by PhoneVerificationActivity.
                                    bundle.putInt("OTPType", 5)
                                    start(PhoneVerificationActivity::class, this@SignUpActivity, bundle)
                                }
                            } else showDialog(msg)
                        }
                    }
                    // ERROR and EMPTY both show an error toast built from the resource.
                    Resource.Status.ERROR -> this@SignUpActivity.showErrorToast(this)
                    Resource.Status.EMPTY -> this@SignUpActivity.showErrorToast(this)
                    else -> {}
                }
            }
        })
    }

    /**
     * Each check must pass before the next runs, so only the first failing field is flagged. The
     * order is name, gender, date, calling code, phone (with 5 passed to isValidInput), then
     * isAllInputsValid, then the country.
     */
    private fun btnSignupOnClick() {
        if (ValidationUtils.isValidInput(etFullName, String.format(getString(R.string.err_valid_input), getString(R.string.hint_full_name)))) {
            if (ValidationUtils.isValidInput(etGender, String.format(getString(R.string.err_valid_input), getString(R.string.hint_gender)))) {
                if (ValidationUtils.isValidInput(etDOB, String.format(getString(R.string.err_valid_input), getString(R.string.hint_dob)))) {
                    // An empty calling code stops the submit here without any message.
                    if (etCountryCode1.text.toString().isNotNullNorEmpty()) {
                        if (ValidationUtils.isValidInput(etPhone, getString(R.string.err_valid_phone), 5)) {
                            if (isAllInputsValid()) {
                                val name = etFullName.text.toString()
                                var dob = etDOB.textContent
                                // Converts the picker's dd/MM/yyyy display text into the timestamp
                                // pattern sent to the server, passing true to DateUtils.format.
                                dob = DateUtils.format(dob, "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true)
                                var emiratesID = etIdNumber.textContent
                                // Uppercased with the English locale so the result does not depend
                                // on the device locale's case rules.
                                val passportID = etPassportNumber.textContent.uppercase(Locale.ENGLISH)
                                val phone = "${etCountryCode1.text}" + etPhone.textContent.removeLeadingZeros()
                                // The "GOOGLE" flavor reports Android and any other flavor reports
                                // Huawei, both lowercased.
                                val osType = if (BuildConfig.FLAVOR == "GOOGLE") OSType.Android.name.lowercase(Locale.ENGLISH)
                                else OSType.Huawei.name.lowercase(Locale.ENGLISH)

                                if (countryId.isNotEmpty()) {
                                    try {
                                        val encryptedUDID = AppController.getInstance().getPrefs("EncryptedUDID")
                                        val phoneNumber = JSONObject()
                                        phoneNumber.put("encPhone", phone)
                                        // The phone is wrapped in a JSON object under "encPhone"
                                        // and RSA-encrypted, then sent alongside the plain phone
                                        // field.
                                        val reportRequest = phoneNumber.toString().RSAencrypt(BaseAppController.getRemoteConfig().encryptionPublicKey, true)

                                        val signUpRequest = SignUpRequest(
                                            name, gender, dob, emiratesID, passportID, phone, "",
                                            visaType.toString(), countryId, countryName, CURRENT_LANG, osType, myIp, reportRequest,
                                            Device(
                                                Build.VERSION.RELEASE,
                                                AppController.getInstance().getPrefs("UniqueDeviceId"),
                                                "7.5-gms", BaseAppController.getDeviceName(), CURRENT_LANG, osType
                                            )
                                        )
                                        // The outcome arrives through sessionResource, which is
                                        // handled in setObserver.
                                        viewModel.signUpUser(encryptedUDID, signUpRequest)
                                    } catch (ex: JSONException) {
                                        // Only JSON building errors are caught here, and in that
                                        // case nothing is sent.
                                        ex.printStackTrace()
                                    }
                                } else this.showToast(getString(R.string.msg_select_country))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the checks beyond emptiness and returns false at the first failure, after setting an
     * error on that field.
     */
    private fun isAllInputsValid(): Boolean {
        val dob = etDOB.textContent
        val dobTimestamp = DateUtils.getTimestampInSeconds(dob)

        // Date().time is in milliseconds, so dividing by 1000 compares seconds with seconds; a
        // date of today or later is rejected.
        if (dobTimestamp >= Date().time / 1000) {
            val errorMsg = String.format(getString(R.string.err_valid_input), getString(R.string.hint_dob))
            ValidationUtils.setError(etDOB, errorMsg)
            return false
        }

        // The passport is required only while its field is visible and the visa type is not
        // CITIZEN.
        if (etPassportNumber.isVisible && etPassportNumber.text.toString().isEmpty() && visaType != VisaType.CITIZEN) {
            ValidationUtils.setError(etPassportNumber, getString(R.string.lbl_invalid_passport))
            return false
        }

        // The id number is validated whenever its field is visible, which covers the resident and
        // citizen branches.
        if (etIdNumber.isVisible && !ValidationUtils.isValidEmiratesId(etIdNumber.textContent)) {
            ValidationUtils.setError(etIdNumber, getString(R.string.lbl_invalid_eid))
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 229 returns the nationality, and 230 returns the phone calling code.
        when (requestCode) {
            229 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.getParcelableExtra<Country>("Country")?.apply {
                        countryId = this.id
                        countryName = this.name.toLocalized(CURRENT_LANG)
                        acCountries.textContent = countryName
                        // Stores the country's iso2 code, or an empty string when the country has
                        // no code.
                        AppController.getInstance().setPref("UserNationalityCode", this.countryCode?.iso2 ?: "")
                    } ?: run { this@SignUpActivity.showToast(getString(R.string.msg_select_country)) }
                } else this@SignUpActivity.showToast(getString(R.string.msg_select_country))
            }
            230 -> {
                // A missing intent or a missing Country extra both show the select-country toast.
                data?.apply {
                    getParcelableExtra<Country>("Country")?.apply {
                        tvFlag.text = this.flag
                        // The calling code text from toCallingCode is what btnSignupOnClick later
                        // puts in front of the phone number.
                        etCountryCode1.text = this.toCallingCode()
                    } ?: run { this@SignUpActivity.showToast(getString(R.string.msg_select_country)) }
                } ?: run {
                    this@SignUpActivity.showToast(getString(R.string.msg_select_country))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any IP lookup still in flight so its callbacks do not run after the activity is
        // gone.
        compositeDisposable.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    fun btnHavingTroubleOnClick(view: View) {
        start(SupportFormActivity::class, this)
    }

    fun btnPrivacyPolicyOnClick(view: View) {
        start(WebViewActivity::class, this)
    }
}
