/*
 * Takes one scan of the data page, reads its text off the main thread and fills a PassportInfo
 * with readMrz. It then opens the results screen and passes on whether a visa step follows. While
 * a read runs, its flag and the image uri are saved so that a recreated activity starts it again.
 * Any scan or results round without RESULT_OK finishes the flow.
 */
package com.lorvolia.docs.scans.presentation.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.lorvolia.docs.scans.R
import com.lorvolia.docs.scans.base.ScanBaseActivity
import com.lorvolia.docs.scans.domain.models.PassportInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scans a passport's data page, reads its machine-readable zone and lets the user check it in
 * PassportScanningResultsActivity (then the visa when "IsVisaRequired"); the results are kept in
 * "Scan.prefs" and RESULT_OK goes back to the caller.
 */
class PassportScanningActivity : ScanBaseActivity() {
    private var isVisaRequired = false
    private var readJob: Job? = null
    private var pendingUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passport_scanning)
        isVisaRequired = intent.getBooleanExtra("IsVisaRequired", false)
        showCameraDisclosure(findViewById(R.id.btnScanPassport))
        // Starts again a read that was still running when the activity was destroyed, before it
        // had opened the results screen.
        if (savedInstanceState?.getBoolean("IsReadingPassport") == true) {
            readPassport(savedInstanceState.getParcelable<Uri>("PassportUri"))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // isActive turns false once the coroutine has finished, which is after the results screen
        // was asked for.
        outState.putBoolean("IsReadingPassport", readJob?.isActive == true)
        outState.putParcelable("PassportUri", pendingUri)
    }

    override fun onDestroy() {
        // GlobalScope does not follow the activity's lifecycle, so the read is cancelled here.
        readJob?.cancel()
        super.onDestroy()
    }

    fun btnCapturePassportOnClick(view: View) {
        checkIfPermissionGranted(view) { openScanner(REQ_SCAN) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode != RESULT_OK -> finish()
            requestCode == REQ_SCAN -> readPassport(data?.getParcelableExtra("scannedResult"))
            requestCode == REQ_RESULTS -> {
                // No data is attached, so the caller gets only RESULT_OK.
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    private fun readPassport(uri: Uri?) {
        pendingUri = uri
        readJob = GlobalScope.launch(Dispatchers.Main) {
            val passportInfo = PassportInfo(frontImgUrl = "$uri")
            withContext(Dispatchers.IO) { readMrz(readTextLines(uri), passportInfo) }
            val intent = Intent(this@PassportScanningActivity, PassportScanningResultsActivity::class.java)
            intent.putExtra("PassportInfo", passportInfo)
            intent.putExtra("IsVisaRequired", isVisaRequired)
            startActivityForResult(intent, REQ_RESULTS)
        }
    }

    companion object {
        private const val REQ_SCAN = 2
        private const val REQ_RESULTS = 98
        /**
         * matches needs the whole line to fit: exactly 44 characters, each A–Z, 0–9 or "<".
         */
        private val MRZ_LINE = Regex("[A-Z0-9<]{44}")

        /**
         * Reads the two 44-character lines of a passport's machine-readable zone (the first one
         * starting with "P"): names, nationality code, and the passport number and the expiry
         * (dd/MM/yyyy) when their check digits match. What is not found stays empty.
         */
        fun readMrz(lines: List<String>, info: PassportInfo) {
            val mrz = lines.map { it.replace(" ", "").uppercase(Locale.ENGLISH) }
            // Finds the first line that starts with P and, like the line after it, is a full
            // 44-character zone line. Without such a pair nothing is filled.
            val i = mrz.indices.firstOrNull {
                mrz[it].startsWith("P") && MRZ_LINE.matches(mrz[it]) && MRZ_LINE.matches(mrz.getOrElse(it + 1) { "" })
            } ?: return
            // For example, "P<XYZAB<<CD<EF<<<" gives "AB" and "CD<EF<<<", so fullName becomes "CD
            // EF AB", with the given names first.
            val names = mrz[i].substring(5).split("<<", limit = 2)
            info.fullName = "${names.getOrElse(1) { "" }} ${names[0]}".replace('<', ' ').trim().replace(Regex(" +"), " ")
            info.splitFullName()
            val data = mrz[i + 1]
            // When the check digit does not match, passportNumber is left unset, and the padding
            // "<" is dropped from a matching one.
            if (checkDigit(data.substring(0, 9)) == data[9]) info.passportNumber = data.substring(0, 9).trimEnd('<')
            info.nationality = data.substring(10, 13).trimEnd('<')
            val expiry = data.substring(21, 27)
            if (checkDigit(expiry) == data[27]) {
                // For example, the YYMMDD value "251231" becomes "31/12/2025". The century is
                // always taken as 20.
                info.expiration = "${expiry.substring(4)}/${expiry.substring(2, 4)}/20${expiry.substring(0, 2)}"
            }
        }

        /** ICAO 9303: values 0-9, A=10..Z=35, "<"=0, weighted 7, 3, 1, summed modulo 10. */
        private fun checkDigit(field: String): Char = '0' + field.foldIndexed(0) { i, sum, c ->
            val value = when (c) {
                in '0'..'9' -> c - '0'
                in 'A'..'Z' -> c - 'A' + 10
                else -> 0
            }
            // For example, "AB12" gives 10×7 + 11×3 + 1×1 + 2×7 = 118, so the check digit is '8'.
            sum + value * intArrayOf(7, 3, 1)[i % 3]
        } % 10
    }
}
