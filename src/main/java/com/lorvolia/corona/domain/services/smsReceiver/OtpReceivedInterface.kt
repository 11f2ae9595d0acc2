/*
 * Callback contract for delivering a received OTP or reporting a timeout.
 */
package com.lorvolia.corona.domain.services.smsReceiver

interface OtpReceivedInterface {
    fun onOtpReceived(otp: String)
    fun onOtpTimeout()
}
