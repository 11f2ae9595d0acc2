package com.lorvolia.corona.testing

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.data.requests.SignUpRequest
import com.lorvolia.corona.domain.models.User
import kotlin.random.Random

/**
 * A user signed up and verified on the stub backend, with the session stored the way
 * PhoneVerificationActivity stores it, and the device check's flag stored as the app stores it once
 * the check has passed (tests begin behind the check).
 */
object SignedIn {

    /**
     * "+9715" plus 8 digits from 10,000,000 to 99,999,998, e.g. "+971510000000"; random so
     * repeated sign-ups on the shared server do not hit an existing phone.
     */
    fun newPhone() = "+9715" + (10_000_000 + Random.nextInt(89_999_999))

    /**
     * The default Emirates ID is "784-1990-" plus 7 random digits (1,000,000 to 9,999,998) plus
     * "-1", random for the same reason as the phone.
     */
    fun user(
        phone: String = newPhone(),
        name: String = "Layla Haddad",
        visaType: String = "resident",
        emiratesId: String = "784-1990-" + (1_000_000 + Random.nextInt(8_999_999)) + "-1"
    ): User {
        StubBackend.start()
        val service = ApiManger.newRequest(UserApiService::class.java)
        val request = SignUpRequest(
            fullName = name, gender = "female", birthDate = "1990-03-05T00:00:00.000Z",
            emiratesID = emiratesId, phone = phone, userVisaType = visaType, countryId = "country-ae",
            countryName = "United Arab Emirates", language = "en", os = "android"
        )
        // The sign-up reply is not used; the server prints an OTP for the phone, which verify
        // reads from its log.
        service.signUp("test-udid", request).blockingGet()
        return verify(service, phone)
    }

    /** A seeded patient (+971500000001 has doctor-1 assigned, +971500000002 no doctor), logged in by OTP. */
    fun patient(phone: String = "+971500000001"): User {
        StubBackend.start()
        val service = ApiManger.newRequest(UserApiService::class.java)
        // Logging in makes the server print a fresh OTP for this phone.
        service.login(hashMapOf("phone" to phone)).blockingGet()
        return verify(service, phone)
    }

    private fun verify(service: UserApiService, phone: String): User {
        val verified = service.verifyPhone(StubBackend.otpFor(phone), phone).blockingGet()
        // A refused code fails the test here with the server's message, not later at a null user.
        check(verified.status) { "verify-phone refused: ${verified.message}" }
        val app = AppController.instance
        app.saveUserSession(verified.accessToken, verified.user)
        app.setPref("IsUserPhoneApproved", true)
        // A static flag rather than a preference, so it is set directly on the controller.
        AppController.isSafetynetPassed = true
        app.setPref("IsLanguageSelected", true)
        app.setPref("ShowSop", false)
        // saveUserSession is expected to have set currentUser; if it has not, this throws.
        return app.currentUser!!
    }
}
