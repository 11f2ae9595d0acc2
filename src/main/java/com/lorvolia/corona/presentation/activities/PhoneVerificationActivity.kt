package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.activity.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.responses.StatusResponse
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.setSingleOnClickListener
import com.google.android.gms.auth.api.phone.SmsRetriever
import kotlinx.android.synthetic.main.activity_phone_verification.*

/**
 * The code sent after sign-up ("OTPType" 5), phone login (6) or e-mail login (7, with "Email") is
 * checked here (GET auth/verify-phone or PUT auth/verifyEmail); the SMS retriever may fill it in.
 * A verified code opens the session and routes the user on.
 */
class PhoneVerificationActivity : AppBaseActivity() {

    private val viewModel: UserViewModel by viewModels()
    private var resendTimer: CountDownTimer? = null
    // Without the extra this is 5 (sign-up). Only 7 switches the message, resend and verify calls
    // to the e-mail address.
    private var otpType = 5
    private var phone = ""
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_verification)

        otpType = intent.getIntExtra("OTPType", 5)
        email = intent.getStringExtra("Email") ?: ""
        // The phone comes from prefs, not the intent. Every type but 7 verifies and resends
        // against it.
        phone = AppController.instance.getPrefs("UserPhone")
        tvVerificationMessage.text = getString(R.string.msg_enter_code, if (otpType == 7) email else phone)

        btnVerify.setSingleOnClickListener { verify() }
        tvResend.setOnClickListener {
            if (otpType == 7) viewModel.authenticateEmail(hashMapOf("email" to email))
            else viewModel.resendOTP(phone)
        }
        setObservers()
        // The back-off saved by the last resend is restored here, so leaving and reopening the
        // screen does not cut the wait short.
        startResendTimer(AppController.instance.getLongPrefs("RetryBackoffTimer"))
        startSmsRetriever()
    }

    /**
     * Play services then hands the verification SMS to SmsBroadcastReceiver (declared in the
     * manifest), which posts the code to otpObserver.
     */
    private fun startSmsRetriever() {
        SmsRetriever.getClient(this).startSmsRetriever()
            .addOnFailureListener { Log.d("PhoneVerification", "SMS retriever not started: ${it.message}") }
    }

    private fun verify() {
        // Nothing is sent until ValidationUtils accepts the field. Otherwise it shows the message
        // built here. The trimmed text is the code sent.
        if (ValidationUtils.isValidInput(etOtp, String.format(getString(R.string.err_valid_input), getString(R.string.hint_otp)), 4)) {
            val otp = etOtp.textContent.trim()
            if (otpType == 7) viewModel.verifyEmail(hashMapOf("email" to email, "otp" to otp))
            else viewModel.verifyPhone(otp, phone)
        }
    }

    private fun setObservers() {
        // otpObserver lives in the companion, and LiveData hands its last value to each new
        // observer. A code left from an earlier screen would be filled in, which is why onDestroy
        // clears it.
        otpObserver.observe(this, Observer {
            // Only a read code is filled in and verified straight away, with no tap needed. Any
            // other status leaves the field for typing.
            if (it?.status == Resource.Status.SUCCESS) {
                etOtp.textContent = it.data ?: ""
                verify()
            }
        })

        viewModel.statusResource.observe(this, Observer {
            // The null set in onDestroy, or no value yet, is ignored.
            it ?: return@Observer
            if (it.status == Resource.Status.LOADING) spinKit.show() else spinKit.hide()
            when (it.status) {
                // A false status keeps the user here, with the server message or a generic error
                // in a dialog.
                Resource.Status.SUCCESS -> it.data?.let { response ->
                    if (response.status) completeSession(response)
                    else showDialog(response.message ?: getString(R.string.err_went_wrong))
                }
                Resource.Status.ERROR, Resource.Status.EMPTY -> showErrorToast(it)
                else -> {}
            }
        })

        // A new code was asked for; a blocked number gets the server's message and a longer wait.
        viewModel.sessionResource.observe(this, Observer {
            it ?: return@Observer
            if (it.status == Resource.Status.LOADING) spinKit.show() else spinKit.hide()
            when (it.status) {
                Resource.Status.SUCCESS -> it.data?.apply {
                    // The toast is shown only for a plain success. A refusal or a non-zero
                    // back-off shows the server message instead.
                    if (status && backoffRetryTime <= 0) showToast(getString(R.string.msg_phone_verification_code))
                    else showDialog(msg)
                    // This is stored even when 0, so a later visit starts with resending enabled.
                    AppController.instance.setPref("RetryBackoffTimer", backoffRetryTime)
                    startResendTimer(backoffRetryTime)
                }
                Resource.Status.ERROR, Resource.Status.EMPTY -> showErrorToast(it)
                else -> {}
            }
        })
    }

    /**
     * The session opens with the token and user of the verified code, and the phone counts as
     * approved (isSessionActive needs both); the user is then routed on.
     */
    private fun completeSession(response: StatusResponse) {
        AppController.instance.saveUserSession(response.accessToken, response.user)
        AppController.instance.setPref("IsUserPhoneApproved", true)
        moveToDestination(AppController.instance.currentUser, this)
    }

    /** Resending stays off for the back-off the server gave (seconds); none leaves it on. */
    private fun startResendTimer(seconds: Long) {
        // Any running countdown is cancelled first, so two timers never write the label.
        resendTimer?.cancel()
        tvResend.isEnabled = seconds <= 0
        tvResend.setText(R.string.lbl_resend_code)
        if (seconds <= 0) return
        resendTimer = object : CountDownTimer(seconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The + 1 rounds up, so the label never reads 0 while still disabled. With 29 400
                // ms left it shows 30; with 600 ms left it shows 1.
                tvResend.text = getString(R.string.lbl_resend_code_in, millisUntilFinished / 1000 + 1)
            }

            override fun onFinish() {
                tvResend.isEnabled = true
                tvResend.setText(R.string.lbl_resend_code)
            }
        }.start()
    }

    override fun onDestroy() {
        // Cancelled so onTick never touches the views of a destroyed screen.
        resendTimer?.cancel()
        // A code read for this screen must not fill in the next one.
        otpObserver.value = null
        super.onDestroy()
    }

    companion object {
        /** Written by SmsBroadcastReceiver: the code read from the SMS, or its timeout. */
        val otpObserver = MutableLiveData<Resource<String>>()
    }
}
