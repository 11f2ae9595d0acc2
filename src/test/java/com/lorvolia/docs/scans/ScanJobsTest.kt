/*
 * Tests the document scanning flows. These are the ID card and the passport followed by a visa,
 * the tutorial, and ScanActivity's check that a picture is turned the right way. Each scanner
 * starts its next screen for a result. The tests build that screen themselves from the recorded
 * intent, then hand its result back with receiveResult. Results are relayed innermost first, since
 * Robolectric does not pass results between activities by itself. Pictures are blank bitmaps saved
 * through BitmapUtils.getUri, so only their sizes matter.
 */
package com.lorvolia.docs.scans

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.corona.testing.waitUntil
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.domain.models.PassportInfo
import com.lorvolia.docs.scans.domain.models.VisaInfo
import com.lorvolia.docs.scans.presentation.activities.EIdScanningActivity
import com.lorvolia.docs.scans.presentation.activities.PassportScanningActivity
import com.lorvolia.docs.scans.presentation.activities.ScanningTutorialActivity
import com.scanlibrary.BitmapUtils
import com.scanlibrary.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanJobsTest {
    /**
     * The Robolectric application, created anew for each test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Camera permission is granted up front so that the scanners never stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // FileProvider keeps the first test's data folder in a static cache; each test has its own
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    /**
     * Gives a blank bitmap of the given size a content Uri. At 320 by 200 the picture is wider
     * than tall, which ScanActivity accepts without turning.
     */
    private fun picture(width: Int, height: Int): Uri =
        BitmapUtils.getUri(app, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))

    /**
     * setClass sets the component to T whatever intent is passed, and the intent's extras are
     * kept.
     */
    private inline fun <reified T : Activity> start(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent.setClass(app, T::class.java)).setup().get()

    /** The screen that the activity started for a result, started in its turn. */
    private inline fun <reified T : Activity> next(from: Activity): Pair<Intent, T> {
        var started: Intent? = null
        // Polls with peek, which leaves the record in place, because the screen may be started
        // only after posted work has run.
        waitUntil { shadowOf(from).peekNextStartedActivityForResult()?.also { started = it.intent } != null }
        // Removes the record just peeked, so the next call to scan() or next() sees the request
        // that follows.
        shadowOf(from).nextStartedActivityForResult
        assertEquals(T::class.java.name, started!!.component!!.className)
        // The started intent is copied, so the activity gets its own intent with the same extras.
        return started!! to start(Intent(started))
    }

    /** Hands the camera's picture back through ScanActivity, as the scan library does. */
    private fun scan(from: Activity, picture: Uri) {
        // Takes the scanner's pending request for the scan screen and answers it with the
        // picture's Uri under the key the scanner reads.
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, started.intent.component!!.className)
        assertEquals(4, started.intent.getIntExtra("selectContent", 0))
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("scannedResult", picture))
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    private fun relay(from: Activity, started: Intent, child: Activity) {
        // The child must already have finished with RESULT_OK, and its result intent becomes the
        // parent's result for the intent it started.
        assertEquals(Activity.RESULT_OK, shadowOf(child).resultCode)
        shadowOf(from).receiveResult(started, Activity.RESULT_OK, shadowOf(child).resultIntent)
    }

    @Test
    fun emiratesIdIsScannedCheckedAndReturned() {
        val scanner = start<EIdScanningActivity>()
        scanner.click(R.id.btnScanEid)
        // Scanned twice, one picture for each side, after which the results screen is started.
        scan(scanner, picture(320, 200))
        scan(scanner, picture(320, 200))
        val (started, results) = next<com.lorvolia.docs.scans.presentation.activities.EIdScanningResultsActivity>(scanner)
        results.type(R.id.etFirstName, "Ali")
        results.type(R.id.etLastName, "Saleh")
        results.type(R.id.etNationality, "India")
        results.type(R.id.etDob, "05/03/1990")
        results.type(R.id.etIdExpiry, "01/01/2030")
        results.type(R.id.etIdNumber, "784199012345671")
        results.click(R.id.etGender)
        ShadowLooper.idleMainLooper()
        // Position 1 of the gender list fills the field with the female label.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        assertEquals(app.getString(R.string.lbl_female), results.findViewById<EditText>(R.id.etGender).text.toString())
        results.click(R.id.btnNext)
        // The ID number as plain digits is refused with a toast and the screen stays open. The
        // hyphenated form below is accepted.
        assertEquals(app.getString(R.string.msg_wrong_eid), ShadowToast.getTextOfLatestToast())
        assertFalse(results.isFinishing)
        results.type(R.id.etIdNumber, "784-1990-1234567-1")
        results.click(R.id.btnNext)
        relay(scanner, started, results)

        // The scanner finishes with RESULT_OK only after its results screen has returned that
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        val info = shadowOf(scanner).resultIntent.getParcelableExtra<EmiratesInfo>("EmiratesInfo")!!
        assertEquals("784-1990-1234567-1", info.idNumber)
        assertEquals("Ali  Saleh", info.fullName)
        // A day/month/year entry is stored as year-month-day at midnight UTC with milliseconds,
        // which shows the day is read first.
        assertEquals("1990-03-05T00:00:00.000Z", info.dateOfBirth)
        // The gender is stored as a lower-case word, not as the label shown in the field.
        assertEquals("female", info.gender)
        assertEquals("2030-01-01T00:00:00.000Z", info.expiration)
        // The back picture's Uri is stored in the result and still decodes to a bitmap.
        assertTrue(BitmapUtils.getBitmap(app, Uri.parse(info.backImgUrl)).width > 0)
    }

    @Test
    fun passportThenVisaEndInScanPrefs() {
        // IsVisaRequired makes the passport results screen go on to the visa scanner instead of
        // finishing.
        val scanner = start<PassportScanningActivity>(Intent().putExtra("IsVisaRequired", true))
        scanner.click(R.id.btnScanPassport)
        scan(scanner, picture(320, 200))
        val (started, passport) = next<com.lorvolia.docs.scans.presentation.activities.PassportScanningResultsActivity>(scanner)
        passport.type(R.id.etPassportNumber, "a1234567")
        passport.click(R.id.btnNext)
        val (visaStarted, visaScanner) = next<com.lorvolia.docs.scans.presentation.activities.VisaScanningActivity>(passport)
        visaScanner.click(R.id.btnScanVisa)
        scan(visaScanner, picture(320, 200))
        val (visaResultsStarted, visa) = next<com.lorvolia.docs.scans.presentation.activities.VisaScanningResultsActivity>(visaScanner)
        visa.type(R.id.etVisaNumber, "201/2021/1234567")
        visa.click(R.id.btnNext)
        // Relayed innermost first: visa results to the visa scanner, that scanner to passport
        // results, and those results to the passport scanner. Each one finishes with RESULT_OK
        // only after its child has returned.
        relay(visaScanner, visaResultsStarted, visa)
        relay(passport, visaStarted, visaScanner)
        relay(scanner, started, passport)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)

        // Both records are stored as Gson JSON in the Scan.prefs preference file, under their
        // class names as keys.
        val prefs = { key: String -> PreferenceUtility.getPreference(app, "Scan.prefs", key) }
        // The passport number typed in lower case is stored in upper case.
        assertEquals("A1234567", Gson().fromJson(prefs("PassportInfo"), PassportInfo::class.java).passportNumber)
        val visaInfo = Gson().fromJson(prefs("VisaInfo"), VisaInfo::class.java)
        assertEquals("201/2021/1234567", visaInfo.permitNumber)
        assertTrue(BitmapUtils.getBitmap(app, Uri.parse(visaInfo.frontImgUrl)).width > 0)
    }

    @Test
    fun tutorialLastPageReturnsToTheCaller() {
        val tutorial = start<ScanningTutorialActivity>()
        // Jumps straight to page index 3 without animation, and that page's selection alone
        // finishes the tutorial with RESULT_OK.
        tutorial.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(3, false)
        ShadowLooper.idleMainLooper()
        assertTrue(tutorial.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).resultCode)
    }

    @Test
    fun portraitIsRefusedAndTurnedPictureIsSaved() {
        val scan = start<ScanActivity>(Intent().putExtra("selectContent", 4))
        // On start, ScanActivity launches the camera with an output Uri, and the picture has to be
        // written there.
        val capture = shadowOf(scan).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use {
            // Writes a 100 by 200 PNG to that Uri in place of the camera, so the picture is taller
            // than wide.
            Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The result has no data because the picture is read from the output Uri.
        shadowOf(scan).receiveResult(capture, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()

        scan.click(com.scanlibrary.R.id.btnSave)
        // Saving a portrait picture is refused with the rotation toast, and the screen stays open.
        assertEquals(app.getString(com.scanlibrary.R.string.msg_rotation_req), ShadowToast.getTextOfLatestToast())
        assertFalse(scan.isFinishing)
        // One right turn swaps the sides, so the 100 by 200 picture becomes 200 by 100 and is
        // accepted.
        scan.click(com.scanlibrary.R.id.btnRotateRight)
        scan.click(com.scanlibrary.R.id.btnSave)
        waitUntil { scan.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        val saved = BitmapUtils.getBitmap(app, shadowOf(scan).resultIntent.getParcelableExtra("scannedResult"))
        assertEquals(200, saved.width)
        assertEquals(100, saved.height)
    }
}
