/*
 * Toggles between phone and e-mail input, validates the chosen field and sends it through
 * UserViewModel. sessionResource then chooses between the server's dialog, sign-up and code
 * verification. The country picker, started with request code 230, fills the flag and the calling
 * code that phoneNumber() prepends. isEmailLogin is read both when sending and when the answer
 * arrives, so verify() follows the mode shown at answer time.
 */
package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.removeLeadingZeros
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.Country
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.setSingleOnClickListener
import kotlinx.android.synthetic.main.activity_login.*

/**
 * Log in with a phone number (POST auth/sign-in) or an e-mail address (PUT auth/sendEmailOTP): a
 * known account gets a code and goes on to the verification screen, an unknown number goes on to
 * sign-up with the number filled in.
 */
class LoginActivity : AppBaseActivity() {

    private val viewModel: UserViewModel by viewModels()
    // Starts in phone mode; setEmailLogin keeps this flag and the visible field in step.
    private var isEmailLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        layoutCountryCode.setSingleOnClickListener {
            // Request code 230 must match the check in onActivityResult.
            startForResult(CountryListActivity::class, this, 230)
        }
        // Each tap flips the mode, and the hidden field keeps its text.
        tvLoginType.setOnClickListener { setEmailLogin(!isEmailLogin) }
        btnLogin.setSingleOnClickListener { btnLoginOnClick() }
        setObserver()
    }

    private fun setEmailLogin(emailLogin: Boolean) {
        isEmailLogin = emailLogin
        if (emailLogin) {
            layoutPhone.gone()
            etEmail.show()
            tvLoginType.setText(R.string.lbl_login_with_phone)
        } else {
            etEmail.gone()
            layoutPhone.show()
            tvLoginType.setText(R.string.lbl_login_with_email)
        }
    }

    private fun btnLoginOnClick() {
        if (isEmailLogin) {
            // The e-mail is sent trimmed, with an empty phone number in the same body.
            if (ValidationUtils.isValidInput(etEmail, String.format(getString(R.string.err_valid_input), getString(R.string.hint_email)))) {
                viewModel.authenticateEmail(AppController.instance.getUserRequestBody(phoneNumber = "", email = etEmail.textContent.trim()))
            }
        } else if (ValidationUtils.isValidInput(etPhone, getString(R.string.err_valid_phone), 5)) {
            // The body carries the full number from phoneNumber() and an empty e-mail.
            viewModel.authenticateUser(AppController.instance.getUserRequestBody(phoneNumber = phoneNumber(), email = ""))
        }
    }

    /**
     * The calling code and the number without leading zeros, as sign-up sends it: "+971" and
     * "0501234567" give "+971501234567".
     */
    private fun phoneNumber() = tvCountryCode.textContent + etPhone.textContent.removeLeadingZeros()

    private fun setObserver() {
        viewModel.sessionResource.observe(this, Observer {
            it ?: return@Observer
            if (it.status == Resource.Status.LOADING) spinKit.show() else spinKit.hide()
            when (it.status) {
                Resource.Status.SUCCESS -> it.data?.apply {
                    // The order matters: a refusal or an active block is checked before
                    // userExists, so a blocked unknown number gets the dialog, not sign-up.
                    when {
                        // A refused request, or a number blocked for a while, shows the server's message.
                        !status || (backoffRetryTime > 0 && msg.isNotNullNorEmpty()) -> showDialog(msg)
                        // Only an explicit false goes to sign-up; missing data, or a null
                        // userExists, falls through to verification.
                        data?.userExists == false -> {
                            showToast(msg)
                            signUp()
                        }
                        else -> verify(backoffRetryTime)
                    }
                }
                Resource.Status.ERROR, Resource.Status.EMPTY -> showErrorToast(it)
                else -> {}
            }
        })
    }

    /** An unknown number: sign-up starts with the user type, then the form gets this number. */
    private fun signUp() {
        // The phone is passed as typed, leading zeros included, with the flag and the calling code
        // taken from their labels.
        val bundle = Bundle()
        bundle.putString("CountryFlag", tvFlag.textContent)
        bundle.putString("CountryCode", tvCountryCode.textContent)
        bundle.putString("PhoneNumber", etPhone.textContent)
        start(VisaTypeActivity2::class, this, bundle)
    }

    /** A code was sent: the verification screen reads the phone and the resend back-off from the prefs. */
    private fun verify(backoffRetryTime: Long) {
        showToast(getString(R.string.msg_phone_verification_code))
        // Stored for PhoneVerificationActivity, which starts its resend timer from this value.
        AppController.instance.setPref("RetryBackoffTimer", backoffRetryTime)
        val bundle = Bundle()
        // The e-mail travels in the bundle, while the phone goes into the prefs under "UserPhone",
        // where the verification screen reads it.
        if (isEmailLogin) {
            bundle.putInt("OTPType", 7)
            bundle.putString("Email", etEmail.textContent.trim())
        } else {
            AppController.instance.setPref("UserPhone", phoneNumber())
            bundle.putInt("OTPType", 6)
        }
        start(PhoneVerificationActivity::class, this, bundle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 230 && resultCode == Activity.RESULT_OK) {
            // A result without the extra leaves the flag and the calling code unchanged.
            data?.getParcelableExtra<Country>("Country")?.let {
                tvFlag.text = it.flag
                tvCountryCode.text = it.toCallingCode()
            }
        }
    }
}
