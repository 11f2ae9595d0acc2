/*
 * Listens for SMS Retriever broadcasts and publishes the outcome through
 * PhoneVerificationActivity.otpObserver. On success it strips a fixed prefix from the message and
 * publishes the first remaining line as a success Resource. A timeout, or any other status,
 * publishes an error Resource.
 */
package com.lorvolia.corona.domain.services.smsReceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.corona.presentation.activities.PhoneVerificationActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsBroadcastReceiver : BroadcastReceiver() {
    companion object{
        private const val TAG = "SmsBroadcastReceiver"
    }
    var otpReceiveInterface: OtpReceivedInterface? = null

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive: ")
        // Intents with any other action are ignored, and null extras also do nothing.
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            extras?.let {
                when ((it[SmsRetriever.EXTRA_STATUS] as Status).statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get SMS message contents
                        val otp = it[SmsRetriever.EXTRA_SMS_MESSAGE] as String

                        Log.d(TAG, "onReceive: Success $otp")
                        val parsedOtp = parseOtp(otp)

                        PhoneVerificationActivity.otpObserver.value = Resource.success(parsedOtp)
                    }
                    CommonStatusCodes.TIMEOUT -> {
                        // Timeout Error
                        Log.d(TAG, "onReceive: failure")
                        PhoneVerificationActivity.otpObserver.value = Resource.error("Timeout error")
                    }
                    else -> {
                        // Statuses other than SUCCESS and TIMEOUT are reported with the same
                        // timeout message.
                        PhoneVerificationActivity.otpObserver.value = Resource.error("Timeout error")
                    }
                }
            }
        }
    }

    /**
     * For example, "<#> Your OTP is: 123456\nxyz" loses its prefix and becomes "123456\nxyz", and
     * the split returns "123456". If the prefix is absent, the whole first line is returned
     * unchanged.
     */
    private fun parseOtp(message : String): String {
        val edited = message.replace("<#> Your OTP is: ", "")
        // Extracting OTP from SMS text
        return edited.split("\n").toTypedArray()[0]
    }

}
