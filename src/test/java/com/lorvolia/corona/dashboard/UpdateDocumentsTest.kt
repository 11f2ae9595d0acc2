/*
 * Runs the resident document update in VisaTypeActivity. The Emirates ID scanner is answered with
 * a synthetic EmiratesInfo result whose image URLs point at real JPEG files. upload makes the
 * choice and feeds the result back, and each test then checks what VisaTypeActivity did with it. A
 * successful upload opens the dashboard and updates the current user. An ID already held by
 * another account leads through an error dialog to the support form.
 */
package com.lorvolia.corona.dashboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.activities.SupportFormActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.presentation.activities.VisaTypeActivity
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.waitUntil
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.presentation.activities.EIdScanningActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Update documents from VisaTypeActivity, the scan handing back its Emirates ID result. */
@RunWith(RobolectricTestRunner::class)
class UpdateDocumentsTest {

    /**
     * Writes a 32x20 JPEG at quality 80 into the cache dir and returns its file URI, so the scan
     * result points at images that can really be read and uploaded.
     */
    private fun picture(name: String): String {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return Uri.fromFile(file).toString()
    }

    /** Picks "resident", and answers the Emirates ID scan with this card. */
    private fun upload(idNumber: String): VisaTypeActivity {
        // Turning the tutorial off makes choosing resident start the scanner directly, which the
        // next assertion relies on.
        AppController.instance.setPref("ShowScanTutorial", false)
        val visa = Robolectric.buildActivity(VisaTypeActivity::class.java).setup().get()
        // The click handler only needs some View argument, so a throwaway one is passed.
        visa.cardTypeResidentOnClick(View(visa))
        val scan = shadowOf(visa).nextStartedActivityForResult
        assertEquals(EIdScanningActivity::class.java.name, scan.intent.component?.className)
        val card = EmiratesInfo(idNumber = idNumber, firstName = "Omar", middleName = "K", lastName = "Saleh",
            dateOfBirth = "1990-03-05T00:00:00.000Z", expiration = "2030-01-01T00:00:00.000Z",
            frontImgUrl = picture("front.jpg"), backImgUrl = picture("back.jpg"))
        // Delivers RESULT_OK to the pending scan request with the card under "EmiratesInfo", as
        // the scanner itself would.
        shadowOf(visa).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("EmiratesInfo", card))
        return visa
    }

    @Test
    fun scannedEmiratesIdIsUploadedAndTheDashboardOpens() {
        SignedIn.user()
        // The stored name joins first, middle and last with single spaces, giving "Omar K Saleh".
        upload("784-1990-7777777-1").opened<UserDashboardActivity>()
        assertEquals("Omar K Saleh", AppController.instance.currentUser?.name)
        assertEquals("784-1990-7777777-1", AppController.instance.currentUser?.userDetail?.emiratesIdInfo?.number)
    }

    @Test
    fun documentOfAnotherAccountOffersSupport() {
        // The first call seeds an account already holding this ID, and the second signs in a new
        // user, so uploading the same ID is refused.
        SignedIn.user(emiratesId = "784-1980-1111111-1")
        SignedIn.user()
        val visa = upload("784-1980-1111111-1")
        waitUntil { visa.supportFragmentManager.findFragmentByTag("error") != null }
        val dialog = visa.supportFragmentManager.findFragmentByTag("error") as WarningDialogFragment
        // The dialog's negative button is the one that leads to the support form.
        dialog.requireView().findViewById<View>(com.lorvolia.base.R.id.btnNegative).performClick()
        visa.opened<SupportFormActivity>()
    }
}
