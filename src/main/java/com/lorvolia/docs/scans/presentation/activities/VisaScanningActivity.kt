/*
 * Lets the user scan a visa page, reads a permit number from it with on-device text recognition,
 * and passes the result to VisaScanningResultsActivity. The Scan button checks camera permission
 * and then opens the external ScanActivity. That activity returns an image Uri, which is decoded
 * into resultBitmap and shown. OCR then runs on an IO thread while a Main-thread coroutine waits
 * for it. When OCR finishes, the coroutine starts the results screen, and ocrJob and onDestroy
 * share the work of recycling the bitmap.
 */
package com.lorvolia.docs.scans.presentation.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.View
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.FeedImageView
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.docs.scans.R
import com.lorvolia.docs.scans.base.ScanBaseActivity
import com.lorvolia.docs.scans.domain.models.VisaInfo
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import com.scanlibrary.BitmapUtils
import com.scanlibrary.ScanActivity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class VisaScanningActivity : ScanBaseActivity(),
    WarningDialogFragment.WarningDialogListener {
    private var resultUri: Uri? = null
    private var resultBitmap: Bitmap? = null
    private var ocrJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visa_scanning)

        // The disclosure listener's positive path only runs the permission check with an empty
        // action, so the scanner never opens from here; a negative answer closes the screen.
        val dialogMessage: String = getString(R.string.msg_camera_storage_permission_disclosure_visa)
        showProminentDisclosureDialogIfNeeded(this, Manifest.permission.CAMERA,
            dialogMessage, object : WarningDialogFragment.WarningDialogListener {
                override fun onDialogPositiveClick(dialog: DialogFragment) {
                    val btnScanVisa: CustomButton = findViewById(R.id.btnScanVisa)
                    checkIfPermissionGranted(btnScanVisa) {}
                }

                override fun onDialogNegativeClick(dialog: DialogFragment) {
                    dialog.dismiss()
                    finish()
                }

                override fun onDismiss(dialog: DialogFragment) {
                    // Nothing to do...
                }
            })
    }

    /**
     * Request code 2 is the one onActivityResult checks for the scanned page.
     */
    private fun openScanActivity() {
        val intent = Intent(this, ScanActivity::class.java)
        intent.putExtra("selectContent", 4)
        startActivityForResult(intent, 2)
    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result not matched below, including a cancelled scan, finishes this activity. A
        // successful scan with no extras, or one whose bitmap fails to load, leaves the screen
        // open with nothing changed.
        when {
            requestCode == 2 && resultCode == RESULT_OK -> {
                //Getting the scanned visa page
                if (data != null) {
                    val extras: Bundle? = data.extras
                    if (extras != null) {
                        resultUri = extras.getParcelable("scannedResult")
                        try {
                            // The image is shown before OCR starts, so the user sees the page
                            // while recognition runs.
                            resultBitmap = BitmapUtils.getBitmap(this, resultUri)
                            findViewById<FeedImageView>(R.id.ivVisaPage).setImageBitmap(resultBitmap)
                            getVisaPageInformation()
                        } catch (exception: IOException) {
                            exception.printStackTrace()
                        }
                    }
                }
            }

            // The results screen returns RESULT_OK only after saving, so the whole flow ends here
            // and passes OK back to the caller.
            requestCode == REQUEST_CODE_VISA_SCANNING && resultCode == RESULT_OK -> {
                //Return to previous activity in case of total flow ends.
                setResult(RESULT_OK)
                finish()
            }

            else -> {
                finish()
            }
        }

    }

    /**
     * The bitmap is copied to a local so the coroutine checks and recycles the same object, even
     * if resultBitmap is replaced later.
     */
    private fun getVisaPageInformation() {
        val recognizer: TextRecognizer = TextRecognizer.Builder(applicationContext).build()
        val visaInfo = VisaInfo()
        val bitmap = resultBitmap
        // OCR runs on Dispatchers.IO, while the check and the navigation run back on Main because
        // they touch the activity. ocrJob stays active until this block ends, which tells
        // onDestroy to leave the bitmap alone.
        ocrJob = GlobalScope.launch(Dispatchers.Main) {
            val selfieDeferred = async(Dispatchers.IO) {
                processImage(visaInfo, recognizer, bitmap)
            }
            selfieDeferred.await()
            // If the activity died during OCR, the coroutine owns the bitmap and recycles it, then
            // stops before starting the results screen.
            if (isDestroyed) {
                if (bitmap != null && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
                return@launch
            }
            visaInfo.splitFullName()
            // The Uri is sent as a string and parsed back by the results activity.
            visaInfo.frontImgUrl = "$resultUri"

            val intent = Intent(this@VisaScanningActivity, VisaScanningResultsActivity::class.java)
            intent.putExtra(KEY_EXTRAS_VISA, visaInfo)
            startActivityForResult(intent, REQUEST_CODE_VISA_SCANNING)
        }
    }

    /**
     * Every recognised line is tested, and a later match overwrites an earlier one. A line is kept
     * only if it is exactly 16 characters long, contains '/' and has no ASCII letters. For
     * example, "1234/5678/901234" is accepted, while "AB34/5678/901234" is rejected.
     */
    internal suspend fun processImage(visaInfo: VisaInfo, textRecognizer: TextRecognizer, bitmap: Bitmap?) {
        val frame: Frame = Frame.Builder().setBitmap(bitmap).build()
        val items: SparseArray<TextBlock> = textRecognizer.detect(frame)
        for (i in 0 until items.size()) {
            val item: TextBlock = items.valueAt(i)
            for (text in item.components) {
                val lineText = text.value.trim()
                Log.d("TAG", lineText)
                if (lineText.length == 16 && lineText.contains("/")) {
                    val regex = "[a-zA-Z]".toRegex()
                    val containsAlphabets: Boolean = regex.containsMatchIn(lineText)
                    if (!containsAlphabets) {
                        visaInfo.permitNumber = lineText
                    }
                }
            }
        }

    }
    @SuppressLint("NewApi")
    fun btnCaptureVisaOnClick(view: View) {
        // The scanner opens only inside the permission callback, so it opens only once the check
        // passes.
        checkIfPermissionGranted(view) {
            // Open Scan Activity ...
            openScanActivity()
        }
    }

    /**
     * When this activity acts as a warning-dialog listener, a positive click shows the bundled
     * sample visa image. A negative click or a dismiss does nothing.
     */
    override fun onDialogPositiveClick(dialog: DialogFragment) {
        findViewById<FeedImageView>(R.id.ivVisaPage)?.setImageResource(R.drawable.ocr_sample_visa)
    }

    override fun onDialogNegativeClick(dialog: DialogFragment) {}

    override fun onDismiss(dialog: DialogFragment) {}

    @Override
    override fun onDestroy() {
        // The bitmap is recycled only once and only if it exists; while OCR is running, the OCR
        // coroutine recycles it instead. It must not be used after this activity is destroyed.
        if (ocrJob?.isActive != true && resultBitmap != null && !resultBitmap!!.isRecycled) {
            resultBitmap!!.recycle()
        }
        super.onDestroy()
    }

    companion object {
        const val REQUEST_CODE_VISA_SCANNING: Int = 98
        const val KEY_EXTRAS_VISA: String = "VisaInfo"
    }
}
