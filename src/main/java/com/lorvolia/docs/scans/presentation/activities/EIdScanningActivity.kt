/*
 * Runs two scanner rounds through onActivityResult, front then back, and keeps both image uris
 * across recreation. Once the back arrives, readCard reads the text of both images off the main
 * thread and fills an EmiratesInfo with readEmiratesId. It then opens the results screen. A
 * non-null backUri also marks a read that is still owed, so a recreated activity starts that read
 * again.
 */
package com.lorvolia.docs.scans.presentation.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.lorvolia.docs.scans.R
import com.lorvolia.docs.scans.base.ScanBaseActivity
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scans the front and then the back of an Emirates ID, reads what it can of the card and lets the
 * user check it in EIdScanningResultsActivity, whose RESULT_OK and "EmiratesInfo" go back to the
 * caller.
 */
class EIdScanningActivity : ScanBaseActivity() {
    private var frontUri: Uri? = null
    private var backUri: Uri? = null
    private var readJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eid_scanning)
        frontUri = savedInstanceState?.getParcelable(KEY_FRONT)
        backUri = savedInstanceState?.getParcelable(KEY_BACK)
        showCameraDisclosure(findViewById(R.id.btnScanEid))
        // A saved back uri means the read had not yet opened the results screen, so the read runs
        // again.
        backUri?.let { readCard(frontUri, it) }
    }

    fun btnCaptureEidOnClick(view: View) {
        checkIfPermissionGranted(view) { openScanner(REQ_FRONT) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Any round that does not return RESULT_OK, a cancelled scan included, ends the whole
            // flow.
            resultCode != RESULT_OK -> finish()
            requestCode == REQ_FRONT -> {
                frontUri = data?.getParcelableExtra("scannedResult")
                // The back is asked for straight after the front, with no screen in between.
                openScanner(REQ_BACK)
            }
            requestCode == REQ_BACK -> {
                backUri = data?.getParcelableExtra("scannedResult")
                readCard(frontUri, backUri)
            }
            requestCode == REQ_RESULTS -> {
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }

    private fun readCard(front: Uri?, back: Uri?) {
        // Only one read runs at a time, because a new read cancels the one before it.
        readJob?.cancel()
        readJob = GlobalScope.launch(Dispatchers.Main) {
            val emiratesInfo = EmiratesInfo(frontImgUrl = "$front", backImgUrl = "$back")
            // The front lines come first, so when a field is found on both sides, the back's value
            // is read later and wins.
            withContext(Dispatchers.IO) { readEmiratesId(readTextLines(front) + readTextLines(back), emiratesInfo) }
            val intent = Intent(this@EIdScanningActivity, EIdScanningResultsActivity::class.java)
            intent.putExtra("EmiratesInfo", emiratesInfo)
            // Cleared before the results screen opens, so a recreation after that point does not
            // read the card again.
            backUri = null
            startActivityForResult(intent, REQ_RESULTS)
        }
    }

    override fun onDestroy() {
        // GlobalScope is not tied to the activity, so the read has to be cancelled here.
        readJob?.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_FRONT, frontUri)
        outState.putParcelable(KEY_BACK, backUri)
    }

    companion object {
        private const val REQ_FRONT = 1
        private const val REQ_BACK = 2
        private const val REQ_RESULTS = 99
        private const val KEY_FRONT = "FrontUri"
        private const val KEY_BACK = "BackUri"
        private val ID_NUMBER = Regex("784-?(\\d{4})-?(\\d{7})-?(\\d)")
        private val DATE = Regex("\\d{2}/\\d{2}/\\d{4}")

        /**
         * Fills what the card's text lines give: the ID number anywhere (dashes added), and the
         * labelled "Name:", "Nationality:", "Sex:" (M or F), "Date of Birth:" and "Expiry Date:"
         * (dd/MM/yyyy). What is not found stays empty for the user to type.
         */
        fun readEmiratesId(lines: List<String>, info: EmiratesInfo) {
            for (line in lines) {
                // Spaces are removed before matching. For example, "784 1990 1234567 1" becomes
                // "784199012345671" and is stored as "784-1990-1234567-1". When several lines
                // match, the last one wins.
                ID_NUMBER.find(line.replace(" ", ""))?.let {
                    info.idNumber = "784-${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}"
                }
                val label = line.substringBefore(':').trim().lowercase(Locale.ENGLISH)
                // A line without a colon gives an empty value and is skipped, but only after the
                // ID number check above.
                val value = line.substringAfter(':', "").trim()
                if (value.isEmpty()) continue
                when (label) {
                    "name" -> info.fullName = value
                    "nationality" -> info.nationality = value
                    "sex" -> info.gender = value.take(1).uppercase(Locale.ENGLISH)
                    "date of birth" -> DATE.find(value)?.let { info.dateOfBirth = it.value }
                    "expiry date" -> DATE.find(value)?.let { info.expiration = it.value }
                }
            }
            // For example, "A B C D" gives first name A, middle name "B C" and last name D. A
            // single word sets only the first name, an empty middle name, and leaves the last name
            // as it was.
            val names = info.fullName.split(" ").filter { it.isNotEmpty() }
            if (names.isEmpty()) return
            info.firstName = names.first()
            info.middleName = names.drop(1).dropLast(1).joinToString(" ")
            if (names.size > 1) info.lastName = names.last()
        }
    }
}
