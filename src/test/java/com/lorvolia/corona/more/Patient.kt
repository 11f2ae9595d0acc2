package com.lorvolia.corona.more

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.testing.StubBackend

/** The seeded patient (+971500000001, doctor-1 assigned) logged in by OTP, the session stored as the app stores it. */
fun signedInPatient(): User {
    StubBackend.start()
    val phone = "+971500000001"
    val service = ApiManger.newRequest(UserApiService::class.java)
    service.login(hashMapOf("phone" to phone)).blockingGet()
    val verified = service.verifyPhone(StubBackend.otpFor(phone), phone).blockingGet()
    val app = AppController.instance
    app.saveUserSession(verified.accessToken, verified.user)
    app.setPref("IsUserPhoneApproved", true)
    AppController.isSafetynetPassed = true
    app.setPref("IsLanguageSelected", true)
    app.setPref("ShowSop", false)
    return app.currentUser!!
}
