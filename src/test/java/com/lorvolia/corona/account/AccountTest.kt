/*
 * Robolectric tests that walk the account screens as a user would, against StubBackend. Each
 * screen is built, filled and pressed, and the next screen is built from the intent it started,
 * through opened. Shared helpers fill the sign-up form, pick list items and dates from dialogs,
 * and verify a code both wrongly and rightly, checking the session before and after. Loaders are
 * awaited with waitUntil, and the main looper clock is moved on where screens accept one tap a
 * second.
 */
package com.lorvolia.corona.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.domain.enums.VisaType
import com.lorvolia.corona.presentation.activities.CountryListActivity
import com.lorvolia.corona.presentation.activities.LandingActivity
import com.lorvolia.corona.presentation.activities.LoginActivity
import com.lorvolia.corona.presentation.activities.PhoneVerificationActivity
import com.lorvolia.corona.presentation.activities.SignUpActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.presentation.activities.VisaTypeActivity2
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.StubBackend
import com.lorvolia.corona.testing.opened
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.tap
import com.lorvolia.corona.testing.waitUntil
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Landing, sign-up, log-in and verification, screen by screen against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private val app get() = AppController.instance

    @Before
    fun behindTheChecks() {
        // Each test starts a fresh StubBackend and sets the SafetyNet flag and the language and
        // ShowSop prefs, so every test begins past those checks.
        StubBackend.start()
        AppController.isSafetynetPassed = true
        app.setPref("IsLanguageSelected", true)
        app.setPref("ShowSop", false)
    }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    /** Clicks on screens that take one tap a second. */
    private fun Activity.press(id: Int) {
        // Moving the looper clock on by one second before each click lets two presses in a row
        // both count.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        findViewById<View>(id).performClick()
    }

    private fun chooseFromList(index: Int) {
        // Idles first so the dialog opened by the last click is showing, then clicks the item at
        // index in its list.
        ShadowLooper.idleMainLooper()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(index)
    }

    /** The date picker opens; the date the user picks is handed to it as its OK button does. */
    private fun pickBirthDate(form: SignUpActivity, date: LocalDate) {
        form.findViewById<View>(R.id.etDOB).performClick()
        ShadowLooper.idleMainLooper()
        val picker = form.supportFragmentManager.findFragmentByTag("DatePicker") as MaterialDatePicker<*>
        // The picker keeps its OK listeners in a private field. It is read here by reflection and
        // typed to take a Long selection.
        @Suppress("UNCHECKED_CAST")
        val onOk = MaterialDatePicker::class.java.getDeclaredField("onPositiveButtonClickListeners")
            .apply { isAccessible = true }.get(picker) as Set<MaterialPickerOnPositiveButtonClickListener<Long>>
        // The selection is in milliseconds at UTC midnight, so 1990-03-05 gives 636595200000.
        onOk.forEach { it.onPositiveButtonClick(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()) }
        picker.dismiss()
    }

    /** Fills the form as a resident from India; returns the local number. */
    private fun fill(form: SignUpActivity): String {
        form.field(R.id.etFullName).setText("Omar Nasser")
        form.findViewById<View>(R.id.etGender).performClick()
        chooseFromList(0)
        pickBirthDate(form, LocalDate.of(1990, 3, 5))
        form.findViewById<View>(R.id.acCountries).performClick()
        val request = shadowOf(form).peekNextStartedActivity()
        // The country list is asked for with CountriesType 1, and the picked country comes back
        // when its result is handed to the form.
        assertEquals(1, request.getIntExtra("CountriesType", 0))
        val countries = opened<CountryListActivity>(form)
        waitUntil { countries.shows("India") }
        countries.tap("India")
        shadowOf(form).receiveResult(request, shadowOf(countries).resultCode, shadowOf(countries).resultIntent)
        // A 9-digit number from 510000000 to 599999998, typed with a leading 0. For example,
        // nextInt 23456789 gives 533456789, typed as 0533456789.
        val number = "5" + (10_000_000 + Random.nextInt(89_999_999))
        form.field(R.id.etPhone).setText("0$number")
        // ID numbers take the form 784-1990-NNNNNNN-1, with the 7 digits drawn at random, like the
        // passport number's.
        form.field(R.id.etIdNumber).setText("784-1990-" + (1_000_000 + Random.nextInt(8_999_999)) + "-1")
        form.field(R.id.etPassportNumber).setText("n" + Random.nextInt(1_000_000, 9_999_999))
        form.findViewById<CheckBox>(R.id.cbPrivacyPolicy).isChecked = true
        return number
    }

    /**
     * The cast picks putExtra's Parcelable overload for the VisaType extra.
     */
    private fun signUpForm(type: VisaType = VisaType.RESIDENT) = Robolectric.buildActivity(
        SignUpActivity::class.java, Intent(app, SignUpActivity::class.java).putExtra("VisaType", type as android.os.Parcelable)
    ).setup().get()

    /**
     * Enters a wrong code, then the one the server sent: typed, or read from the SMS that the
     * phone hands to the app; returns where the user is sent.
     */
    private fun verify(screen: PhoneVerificationActivity, code: String, bySms: Boolean = false): Intent {
        // The wrong code only has to differ from the real one: 111111 when the real code is
        // 000000, and 000000 otherwise.
        screen.field(R.id.etOtp).setText(if (code == "000000") "111111" else "000000")
        screen.press(R.id.btnVerify)
        waitUntil { screen.dialogText("Message") == "The code is wrong or has expired" }
        assertFalse(app.isSessionActive())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        if (bySms) {
            // Grants the app the SMS retriever's sender permission, then broadcasts a successful
            // retrieval whose message text contains the code.
            shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
            app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP is: $code\nFA+9qCX9VSu"))
        } else {
            screen.field(R.id.etOtp).setText(code)
            screen.press(R.id.btnVerify)
        }
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        // Only the right code opens a session, and the screen then starts the next activity.
        assertTrue(app.isSessionActive())
        // nextStartedActivity also takes the intent off the queue, unlike the peek used above.
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun aNewUserSignsUpFromTheLandingScreenVerifiesAndReachesTheDashboard() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        landing.findViewById<View>(R.id.btnSignUp).performClick()
        assertTrue(landing.isFinishing)
        val types = opened<VisaTypeActivity2>(landing)
        types.tap(types.getString(R.string.lbl_resident))
        val form = opened<SignUpActivity>(types)
        val number = fill(form)
        form.press(R.id.btnDone)
        waitUntil { shadowOf(form).peekNextStartedActivity() != null }
        val verification = opened<PhoneVerificationActivity>(form)
        // OTPType 5 marks a sign-up code. Log-in by phone uses 6 and log-in by e-mail uses 7 in
        // the tests below.
        assertEquals(5, verification.intent.getIntExtra("OTPType", 0))
        // The number is stored with +971 in place of the leading 0 typed into the form.
        assertEquals("+971$number", app.getPrefs("UserPhone"))
        // a new code asked for replaces the first one
        val first = StubBackend.otpFor("+971$number")
        verification.findViewById<View>(R.id.tvResend).performClick()
        val second = StubBackend.otpFor("+971$number")   // each code is handed out once: this is the new one
        assertNotEquals(first, second)

        val next = verify(verification, second)
        // A verified sign-up reaches the dashboard with the name and nationality entered on the
        // form.
        assertEquals(UserDashboardActivity::class.java.name, next.component?.className)
        assertEquals("Omar Nasser", app.currentUser?.name)
        assertEquals("country-in", app.getPrefs("UserNationality"))
    }

    @Test
    fun theSignUpFormRefusesBadInputAndShowsTheServersRefusals() {
        val form = signUpForm()
        val number = fill(form)
        // The checks are tried one by one: the privacy policy, the phone number, a birth date two
        // days ahead, then a short ID number. Each is fixed before the next is tried.
        form.findViewById<CheckBox>(R.id.cbPrivacyPolicy).isChecked = false
        form.press(R.id.btnDone)
        assertEquals(form.getString(R.string.err_privacy_policy), form.dialogText("error"))
        form.findViewById<CheckBox>(R.id.cbPrivacyPolicy).isChecked = true

        form.field(R.id.etPhone).setText("0123")
        form.press(R.id.btnDone)
        assertEquals(form.getString(R.string.err_valid_phone), form.field(R.id.etPhone).error)
        form.field(R.id.etPhone).setText(number)
        pickBirthDate(form, LocalDate.now().plusDays(2))
        form.press(R.id.btnDone)
        assertNotNull(form.field(R.id.etDOB).error)
        pickBirthDate(form, LocalDate.of(1990, 3, 5))
        form.field(R.id.etIdNumber).setText("784-1990-123")
        form.press(R.id.btnDone)
        assertEquals(form.getString(R.string.lbl_invalid_eid), form.field(R.id.etIdNumber).error)
        // After two more seconds with every refusal shown, no next screen has been started.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertNull(shadowOf(form).nextStartedActivity)

        // three codes asked for and none used: the number is blocked for a while
        form.field(R.id.etIdNumber).setText("784-1990-" + (1_000_000 + Random.nextInt(8_999_999)) + "-1")
        // Each of the three requests succeeds and opens a screen, whose intent is taken off the
        // queue. The fourth request is refused.
        repeat(3) {
            form.press(R.id.btnDone)
            waitUntil { shadowOf(form).nextStartedActivity != null }
        }
        form.press(R.id.btnDone)
        waitUntil { form.dialogText("Message")?.startsWith("Too many codes") == true }

        // a number that is already registered
        form.field(R.id.etPhone).setText("500000001")
        // The stub treats 500000001 as already registered, and the form accepts it without the
        // leading 0.
        form.press(R.id.btnDone)
        waitUntil { form.dialogText("Message") == "This number is already registered. Please log in." }
    }

    @Test
    fun aKnownNumberLogsInByCodeAndAnUnknownOneGoesOnToSignUp() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        landing.findViewById<View>(R.id.btnLogin).performClick()
        val login = opened<LoginActivity>(landing)
        login.field(R.id.etPhone).setText("0500000001")
        login.press(R.id.btnLogin)
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val verification = Robolectric.buildActivity(PhoneVerificationActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        assertEquals(6, verification.get().intent.getIntExtra("OTPType", 0))
        // bySms enters the code through the SMS broadcast instead of typing it.
        val next = verify(verification.get(), StubBackend.otpFor("+971500000001"), bySms = true)
        assertEquals(UserDashboardActivity::class.java.name, next.component?.className)
        assertEquals("patient-1", app.currentUser?.id)
        verification.pause().stop().destroy() // the dashboard's new task clears it

        val number = "5" + (10_000_000 + Random.nextInt(89_999_999))
        login.field(R.id.etPhone).setText(number)
        login.press(R.id.btnLogin)
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        // An unknown number gets a toast and is sent on to choose a visa type. The sign-up form
        // then opens with the number already filled in.
        assertEquals("No account uses this number. Please sign up.", ShadowToast.getTextOfLatestToast())
        val types = opened<VisaTypeActivity2>(login)
        types.tap(types.getString(R.string.lbl_visitor))
        val form = opened<SignUpActivity>(types)
        assertEquals(number, form.field(R.id.etPhone).text.toString())
        // A visitor's form has no ID number field.
        assertEquals(View.GONE, form.field(R.id.etIdNumber).visibility)
    }

    @Test
    fun aKnownEmailLogsInByCodeAndAnUnknownOneIsRefused() {
        val user = SignedIn.user()
        val email = "omar.${Random.nextInt(100_000, 999_999)}@mail.example"
        // The e-mail is set through the user API with the signed-in user's token, before logging
        // out.
        ApiManger.newRequest(UserApiService::class.java, app.sessionAccessToken)
            .updateUser(user.id, hashMapOf("email" to email)).blockingGet()
        app.logoutUser()
        // logoutUser starts the landing screen, and that intent builds it here.
        val landing = Robolectric.buildActivity(LandingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        landing.findViewById<View>(R.id.btnLogin).performClick()
        val login = opened<LoginActivity>(landing)
        // tvLoginType switches the form over to its e-mail field.
        login.findViewById<View>(R.id.tvLoginType).performClick()
        login.field(R.id.etEmail).setText("nobody@mail.example")
        login.press(R.id.btnLogin)
        waitUntil { login.dialogText("Message") == "No account uses this e-mail address" }

        login.field(R.id.etEmail).setText(email)
        login.press(R.id.btnLogin)
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val verification = opened<PhoneVerificationActivity>(login)
        assertEquals(7, verification.intent.getIntExtra("OTPType", 0))
        val next = verify(verification, StubBackend.otpFor(email))
        assertEquals(UserDashboardActivity::class.java.name, next.component?.className)
        assertEquals(user.id, app.currentUser?.id)
    }

    @Test
    fun theLandingScreenChangesTheLanguage() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        landing.tap(landing.getString(R.string.lbl_change_language))
        // Item 1 of the language list selects the code "ar".
        chooseFromList(1)
        assertEquals("ar", app.currentLanguageCode)
        // The landing screen starts itself again to apply the language and finishes the old
        // instance.
        val again = opened<LandingActivity>(landing)
        assertTrue(landing.isFinishing)
        // The new instance shows its label in Arabic.
        assertTrue(again.shows("تسجيل الدخول"))
    }
}
