/*
 * Shows the visa data read by VisaScanningActivity, lets the user correct it, and saves it.
 * onCreate reads the VisaInfo parcel and fills the permit number, the expiry date and the
 * front-page image. Tapping the expiry field opens a date picker that writes a formatted date into
 * it. Next checks that the permit number is not blank and copies the edited fields back into
 * visaInfo. It then stores the data as JSON in preferences and returns RESULT_OK, which ends the
 * scanning activity too.
 */
package com.lorvolia.docs.scans.presentation.activities

import android.net.Uri
import android.os.Bundle
import android.view.View
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.FeedImageView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.getTextContent
import com.lorvolia.docs.scans.R
import com.lorvolia.docs.scans.base.PreferenceUtility
import com.lorvolia.docs.scans.base.ScanBaseActivity
import com.lorvolia.docs.scans.domain.models.VisaInfo
import com.google.gson.Gson
import com.santalu.maskedittext.MaskEditText
import com.scanlibrary.BitmapUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

class VisaScanningResultsActivity : ScanBaseActivity() {
    companion object {
        private const val REQ_CODE_MEMBER_INFO = 1234
    }
    private var visaInfo: VisaInfo? = null
    private var frontUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visa_scanning_results)

        val extras: Bundle? = intent.extras
        if (extras != null) {
            // The key is shared with VisaScanningActivity, which puts the parcel under the same
            // name.
            visaInfo = extras.getParcelable(VisaScanningActivity.KEY_EXTRAS_VISA)
        }
        if (visaInfo != null) {
            // frontImgUrl holds the Uri string set by the scanning screen, and the image is
            // decoded again from it here.
            frontUri = Uri.parse(visaInfo?.frontImgUrl)
            // Setting extracted info to views
            findViewById<MaskEditText>(R.id.etVisaNumber).setText(visaInfo?.permitNumber)
            findViewById<CustomEditText>(R.id.etVisaExpiry).setText(visaInfo?.expiration)
            findViewById<FeedImageView>(R.id.ivFrontSide).setImageBitmap(
                BitmapUtils.getBitmap(this, frontUri)
            )
        }
        // The picker's result replaces the field text, so the field holds the display format that
        // btnNextOnClick later parses as dd/MM/yyyy.
        findViewById<CustomEditText>(R.id.etVisaExpiry).setOnClickListener {
            DateUtils.datePicker(supportFragmentManager, tag = "ExpiryDialog",
                onDateSelected = { timeInMillis ->
                    findViewById<CustomEditText>(R.id.etVisaExpiry)
                        .setText(DateUtils.getFormattedDate(timeInMillis))
                })
        }

    }

    fun btnBackOnClick(view: View) {
        finish()
    }

    /** Checks whether the given permit number matches the expected ID format. */
    private fun isValidPermitId(permitId: String): Boolean {
        // matches() needs the whole string to fit the pattern, so "784-1234-1234567-1" passes but
        // the same text with a trailing space does not.
        val pattern: Pattern = Pattern.compile("784-[0-9]{4}-[0-9]{7}-[0-9]")
        val matcher: Matcher = pattern.matcher(permitId)
        return matcher.matches()
    }

    private fun isAllInputsValid(): Boolean {
        // Only the permit number is required; an empty expiry is allowed and leaves
        // visaInfo.expiration unchanged.
        if (findViewById<MaskEditText>(R.id.etVisaNumber).getTextContent().isBlank()) {
            findViewById<MaskEditText>(R.id.etVisaNumber).error = String.format(getString(R.string.err_valid_input), getString(R.string.lbl_visa_number))
            return false
        }
        return true
    }

    fun btnNextOnClick(view: View) {
        if (isAllInputsValid()) {
            // Text typed by the user overwrites the number found by OCR.
            visaInfo?.permitNumber = findViewById<MaskEditText>(R.id.etVisaNumber).getTextContent()
            if (findViewById<CustomEditText>(R.id.etVisaExpiry).getTextContent().isNotEmpty()) {
                // The picked date is turned from the dd/MM/yyyy field format into the
                // yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern before it is stored.
                visaInfo?.expiration = DateUtils.format(findViewById<CustomEditText>(R.id.etVisaExpiry).getTextContent(),
                    "dd/MM/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true)
            }

            // Saving info to preferences
            saveVisaInfo(VisaScanningActivity.KEY_EXTRAS_VISA, visaInfo!!)
            // VisaScanningActivity treats this RESULT_OK as the end of the flow and closes itself.
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun saveVisaInfo(key: String, value: VisaInfo) {
        // Preferences hold only strings, so the model is stored as Gson JSON in "Scan.prefs" under
        // the given key.
        val valueStr: String = Gson().toJson(value)
        PreferenceUtility.setPreference(this@VisaScanningResultsActivity, "Scan.prefs", key, valueStr)
    }

}
