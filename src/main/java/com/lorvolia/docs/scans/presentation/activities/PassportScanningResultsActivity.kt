/*
 * Shows the passport details from a scan so the user can review and edit them, then saves them and
 * either moves on to a visa scan or returns. onCreate reads a PassportInfo and a visa flag from
 * the intent extras, then fills the fields and the front-side image. Tapping the expiry field
 * opens a date picker. On Next, the passport number must not be blank. The edited expiry and the
 * uppercased number are written back into the same PassportInfo, which is stored as JSON in
 * preferences before navigation. The visa scan's outcome comes back through onActivityResult and
 * is passed on to this screen's caller.
 */
package com.lorvolia.docs.scans.presentation.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.FeedImageView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.getTextContent
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.docs.scans.R
import com.lorvolia.docs.scans.base.PreferenceUtility
import com.lorvolia.docs.scans.base.ScanBaseActivity
import com.lorvolia.docs.scans.domain.models.PassportInfo
import com.google.gson.Gson
import com.santalu.maskedittext.MaskEditText
import com.scanlibrary.BitmapUtils

import java.util.Locale
import java.util.regex.Pattern

class PassportScanningResultsActivity : ScanBaseActivity() {
    private var frontUri: Uri? = null
    private var passportInfo: PassportInfo? = null
    /**
     * Stays true only when the intent has no extras; if extras exist but lack the key, getBoolean
     * yields false.
     */
    private var isVisaRequired = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passport_scanning_results)
        intent.extras?.let {
            @Suppress("DEPRECATION")
            passportInfo = it.getParcelable("PassportInfo")
            isVisaRequired = it.getBoolean("IsVisaRequired")
            it.clear()
        }
        passportInfo?.let {
            // If the bitmap can't be decoded from this Uri, the image view keeps whatever its
            // layout shows.
            frontUri = Uri.parse(it.frontImgUrl)

            findViewById<CustomEditText>(R.id.etFullName).setText(it.firstName)
            findViewById<MaskEditText>(R.id.etPassportNumber).setText(it.passportNumber)
            findViewById<CustomEditText>(R.id.etPassportNumberExpiry).setText(it.expiration)
            // The safe call allows a layout without a nationality field.
            findViewById<CustomEditText>(R.id.etNationality)?.setText(it.nationality)

            val bmp = BitmapUtils.getBitmap(this, frontUri)
            if(bmp != null) findViewById<FeedImageView>(R.id.ivFrontSide).setImageBitmap(bmp)
        }

        findViewById<CustomEditText>(R.id.etPassportNumberExpiry).setOnClickListener {
            // btnNextOnClick later parses this text as dd/MM/yyyy, so the picker's output format
            // must match that pattern.
            DateUtils.datePicker(supportFragmentManager, tag = "ExpiryDialog",
                onDateSelected = {
                    findViewById<CustomEditText>(R.id.etPassportNumberExpiry).setText(DateUtils.getFormattedDate(it))
                })
        }
    }

    fun btnBackOnClick(view: View) {
        finish()
    }

    private fun isValidPassportId(passportId: String) = Pattern.compile("784-[0-9]{4}-[0-9]{7}-[0-9]").matcher(passportId).matches()

    /**
     * Only the passport number is checked: an empty or whitespace-only value sets an error on that
     * field and returns false, and any other value passes.
     */
    private fun isAllInputsValid(): Boolean {
        with(findViewById<MaskEditText>(R.id.etPassportNumber).getTextContent().uppercase(Locale.ENGLISH)) {
            findViewById<CustomEditText>(R.id.etPassportNumberExpiry).getTextContent()
            if(isBlank()) {
                findViewById<MaskEditText>(R.id.etPassportNumber).error = String.format(getString(R.string.err_valid_input), getString(R.string.hint_passport_number).lowercase(Locale.getDefault()))
                return false
            }
        }
        return true
    }

    fun btnNextOnClick(view: View) {
        if(isAllInputsValid()) {
            passportInfo?.let {
                // An empty expiry keeps the scanned expiration unchanged; otherwise the
                // day/month/year text is converted to the ISO-style timestamp pattern.
                if(findViewById<CustomEditText>(R.id.etPassportNumberExpiry).getTextContent().isNotEmpty())
                    it.expiration = DateUtils.format(findViewById<CustomEditText>(R.id.etPassportNumberExpiry).getTextContent(), "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true)

                it.passportNumber = findViewById<MaskEditText>(R.id.etPassportNumber).getTextContent().uppercase(Locale.ENGLISH)

                // The PassportInfo is changed in place and saved under the key "PassportInfo"; if
                // it is null, nothing is saved but navigation still goes ahead.
                savePassportInfo("PassportInfo", it)
            }

            // REQUEST_CODE_VISA_SCANNING hands control to the visa scan; its outcome is relayed in
            // onActivityResult.
            if(isVisaRequired)
                startForResult(VisaScanningActivity::class, this, VisaScanningActivity.REQUEST_CODE_VISA_SCANNING)
            else {
                setResult(RESULT_OK)
                finish()
        }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancelled visa scan, finishes without calling setResult, so
        // the caller receives the default cancelled result.
        if(resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        } else {
            finish()
        }
    }

    // Stores the passport info as JSON in the scan preferences
    private fun savePassportInfo(key: String, value: PassportInfo) {
        // The whole object is serialized, so anything that reads it back must deserialize it as a
        // PassportInfo.
        val jsonObject = Gson().toJson(value)
        PreferenceUtility.setPreference(this, "Scan.prefs", key, jsonObject)
    }
}
