/*
 * Shows the results of an Emirates ID scan for the user to check and edit, then hands the edited
 * data back to the calling screen. onCreate reads an EmiratesInfo parcelable from the
 * "EmiratesInfo" extra, fills the text fields and keeps the front and back image URIs. It loads
 * those URIs as bitmaps into a two-page ViewPager2 whose page changes drive the dot indicators.
 * The gender and date fields open picker dialogs instead of taking typed input. btnNextOnClick
 * validates the fields, copies them back into the same EmiratesInfo object and returns it with
 * RESULT_OK, while btnBackOnClick returns RESULT_CANCELED.
 */
package com.lorvolia.docs.scans.presentation.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.ViewPager2Adapter
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.getTextContent
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.docs.scans.R
import com.lorvolia.docs.scans.base.ScanBaseActivity
import com.lorvolia.docs.scans.domain.models.EmiratesInfo
import com.lorvolia.docs.scans.presentation.fragments.ImageViewFragment
import com.santalu.maskedittext.MaskEditText
import com.scanlibrary.BitmapUtils
import com.lorvolia.base.ui.dialogs.ItemPickerDialog
import kotlinx.android.synthetic.main.activity_eid_scanning_results.*
import java.io.IOException
import java.util.Date
import java.util.regex.Pattern
import okhttp3.MultipartBody
import okhttp3.RequestBody

class EIdScanningResultsActivity : ScanBaseActivity() {
    /**
     * Stays null when the extra is absent; every later use goes through a safe call, so the fields
     * are then left empty.
     */
    private var emiratesInfo: EmiratesInfo? = null
    private var isEmiratesIdEditMode: Boolean = false
    /**
     * Parsed from the scan's image URL strings in onCreate and written back as strings to the
     * result in btnNextOnClick.
     */
    private var frontUri: Uri? = null
    private var backUri: Uri? = null
    /**
     * Holds two dots in pager order: index 0 for the front image and index 1 for the back image.
     */
    private lateinit var indicators: Array<ImageView>

    companion object {
        private const val DIALOG_TAG_GENDER = "GenderDialog"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eid_scanning_results)

        // The array order must match the order in which the pager fragments are added below, or
        // updateIndicators lights the wrong dot.
        indicators = arrayOf(findViewById(R.id.ivDot1), findViewById(R.id.ivDot2))
        intent.extras?.let {
            emiratesInfo = it.getParcelable("EmiratesInfo")
        }

        emiratesInfo?.let {
            frontUri = Uri.parse(it.frontImgUrl)
            backUri = Uri.parse(it.backImgUrl)

            etFirstName.setText(it.firstName)
            etMiddleName.setText(it.middleName)
            etLastName.setText(it.lastName)
            etIdNumber.setText(it.idNumber)
            etIdExpiry.setText(it.expiration)
            etDob.setText(it.dateOfBirth)
            etNationality?.setText(it.nationality)

            val gender = it.gender
            // The visible text gets a localized label and the tag gets a fixed value, because
            // btnNextOnClick reads the tag. A scanned "M" or "Male" becomes tag "male". A
            // non-empty value starting with any other letter leaves the field as the layout set
            // it.
            when {
                TextUtils.isEmpty(gender) -> {
                    etGender.setText("")
                    etGender.tag = ""
                }
                gender.startsWith("M") -> {
                    etGender.setText(getString(R.string.lbl_male))
                    etGender.tag = "male"
                }
                gender.startsWith("F") -> {
                    etGender.setText(getString(R.string.lbl_female))
                    etGender.tag = "female"
                }
            }
        }

        val adapter = ViewPager2Adapter(this)

        // Both bitmaps load in one try block. If the front image throws, neither page is added. If
        // only the back throws, the pager shows just the front page.
        try {
            val frontBitmap = BitmapUtils.getBitmap(this, frontUri)
            adapter.addFragment(ImageViewFragment.newInstance(frontBitmap), "Front")

            val backBitmap = BitmapUtils.getBitmap(this, backUri)
            adapter.addFragment(ImageViewFragment.newInstance(backBitmap), "Back")
        } catch (e: IOException) {
            e.printStackTrace()
        }

        viewPager.adapter = adapter
        // Keeps the dots in step with swipes by passing the selected page index to
        // updateIndicators.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateIndicators(position)
            }
        })


        // The label and value arrays are indexed by the same position, so they must have the same
        // length and order; the label is shown and the value is stored in the tag.
        etGender.setOnClickListener {
            val items = resources.getStringArray(R.array.array_gender_only)
            val itemsValues = resources.getStringArray(R.array.array_gender_only_values)
            ItemPickerDialog.newInstance(
                getString(R.string.hint_gender),
                items,
                R.style.AppCompatAlertDialogStyle
            ).apply {
                setSelectionListener(object : ItemPickerDialog.ItemPickerListener {
                    override fun onSelected(dialog: DialogFragment, which: Int) {
                        this@EIdScanningResultsActivity.etGender.setText(items[which])
                        this@EIdScanningResultsActivity.etGender.tag = itemsValues[which]
                    }

                    override fun onDismiss(dialog: DialogInterface) {}

                    override fun onCancel(dialog: DialogInterface) {}
                })
                show(supportFragmentManager, DIALOG_TAG_GENDER)
            }
        }

        // The text set here is later read as "dd/MM/yyyy" by DateUtils.format in btnNextOnClick,
        // so this pattern and that one have to produce and accept the same layout.
        etDob.setOnClickListener {
            DateUtils.datePicker(
                supportFragmentManager = supportFragmentManager,
                onDateSelected = { date -> etDob.setText(DateUtils.getFormattedDate(date, "%02d/%02d/%02d")) })
        }

        etIdExpiry.setOnClickListener {
            DateUtils.datePicker(
                supportFragmentManager = supportFragmentManager,
                tag = "ExpiryDialog",
                onDateSelected = { date -> etIdExpiry.setText(DateUtils.getFormattedDate(date)) })
        }
    }

    /**
     * Lights only the dot whose index equals the page position and darkens the rest. For example,
     * position 1 gives dot 0 dark and dot 1 light.
     */
    internal fun updateIndicators(position: Int) {
        indicators.forEachIndexed { i, imageView ->
            when (i) {
                position -> imageView.setImageResource(R.drawable.shape_circle_light)
                else -> imageView.setImageResource(R.drawable.shape_circle_dark)
            }
        }
    }

    /**
     * Leaves without a result extra, so the caller gets RESULT_CANCELED and keeps its own data.
     */
    fun btnBackOnClick(view: View) {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * matches() requires the whole string to fit. "784-1990-1234567-1" passes, while the same
     * digits without hyphens, or with a prefix other than 784, fail.
     */
    private fun isValidEmiratesId(eid: String): Boolean {
        val pattern = Pattern.compile("784-[0-9]{4}-[0-9]{7}-[0-9]")
        val matcher = pattern.matcher(eid)
        return matcher.matches()
    }

    /**
     * Builds text parts keyed by form field names and a list of file parts for the two images. The
     * full name here comes from the stored emiratesInfo values, not from the edited text fields.
     */
    private fun updateEmiratesId() {
        val parts: HashMap<String, RequestBody> = HashMap()

        val submitFormDetails = ArrayList<MultipartBody.Part>()
        parts["emiratesInfo.fullName"] = ApiManger.createPartFromString(
            String.format(
                "%s %s %s",
                emiratesInfo?.firstName,
                emiratesInfo?.middleName,
                emiratesInfo?.lastName
            )
        )
        parts["emiratesInfo.expiryDate"] = ApiManger.createPartFromString(
            DateUtils.format(
                etIdExpiry.getTextContent(),
                "dd/MM/yyyy",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                true
            )
        )
        parts["emiratesInfo.birthDate"] = ApiManger.createPartFromString(
            DateUtils.format(
                etDob.getTextContent(),
                "dd/MM/yyyy",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                true
            )
        )
        parts["emiratesInfo.emiratesID"] =
            ApiManger.createPartFromString(etIdNumber.getTextContent())
        parts["emiratesInfo.nationality"] =
            ApiManger.createPartFromString(etNationality.getTextContent())

        // The second let runs only when prepareFilePart returns non-null, so a URI that cannot
        // become a part is skipped rather than added.
        frontUri?.let {
            ApiManger.prepareFilePart(this, "emiratesInfo.frontImage", it)
        }?.let {
            submitFormDetails.add(it)
        }

        backUri?.let {
            ApiManger.prepareFilePart(this, "emiratesInfo.backImage", it)
        }?.let {
            submitFormDetails.add(it)
        }
    }

    /**
     * The date-of-birth check runs first. A birth date at or after now sets an error on etDob and
     * returns false without checking anything else. Otherwise the && chain stops at the first
     * failing field, so only one error shows at a time. First and last names need at least 3
     * characters. The middle name, gender and ID are not checked here.
     */
    private fun isAllInputsValid(): Boolean {
        val expiryDate = etIdExpiry.getTextContent()
        val dob = etDob.getTextContent()
        val expiryTimeStampMillis = DateUtils.getTimestampInSeconds(expiryDate)
        val dobTimeStampMillis = DateUtils.getTimestampInSeconds(dob)
        // Date().time is in milliseconds, so dividing by 1000 puts it in the same seconds unit as
        // the two timestamps above.
        val currentTimeStamp = Date().time / 1000
        if (dobTimeStampMillis >= currentTimeStamp) {
            val errMsg = getString(R.string.err_valid_input, getString(R.string.hint_dob).toLowerCase())
            ValidationUtils.setError(etDob, errMsg)
        } else if (ValidationUtils.isValidInput(
                etFirstName,
                getString(
                    R.string.err_valid_input_with_length,
                    getString(R.string.hint_first_name).toLowerCase(),
                    3
                ),
                3
            ) &&
            ValidationUtils.isValidInput(
                etLastName,
                getString(
                    R.string.err_valid_input_with_length,
                    getString(R.string.hint_last_name).toLowerCase(),
                    3
                ),
                3
            ) &&
            ValidationUtils.isValidInput(
                etNationality,
                getString(R.string.err_valid_input, getString(R.string.hint_nationality).toLowerCase())
            ) &&
            ValidationUtils.isValidInput(
                etDob,
                getString(R.string.err_valid_input, getString(R.string.hint_dob).toLowerCase())
            ) &&
            ValidationUtils.isValidInput(
                etIdExpiry,
                getString(R.string.err_valid_input, getString(R.string.hint_expiry_date).toLowerCase())
            )
        ) {
            return true
        }

        return false
    }

    /**
     * The order matters: field validation, then the ID pattern with a toast on failure, then the
     * copy into emiratesInfo. A bad ID therefore never changes the object that is returned.
     */
    fun btnNextOnClick(view: View) {
        if (isAllInputsValid()) {
            if (!isValidEmiratesId(etIdNumber.getTextContent())) {
                showToast(R.string.msg_wrong_eid)
                return
            }

            emiratesInfo?.apply {
                firstName = etFirstName.getTextContent()
                middleName = etMiddleName.getTextContent()
                lastName = etLastName.getTextContent()
                idNumber = etIdNumber.getTextContent()
                // Both dates are converted from the displayed "dd/MM/yyyy" text into the timestamp
                // pattern before they are returned, so the caller receives the converted form, not
                // what the user saw.
                expiration = DateUtils.format(
                    etIdExpiry.getTextContent(),
                    "dd/MM/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    true
                )
                dateOfBirth = DateUtils.format(
                    etDob.getTextContent(),
                    "dd/MM/yyyy",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    true
                )
                nationality = etNationality.getTextContent()
                // Reads the tag rather than the text, so the result holds the array value or the
                // scan-derived "male"/"female", not the localized label.
                gender = etGender.tag.toString().trim()
                // Joins the three names with single spaces. An empty middle name leaves two
                // spaces, for example "Ali  Khan".
                fullName = String.format("%s %s %s", firstName, middleName, lastName)
                frontImgUrl = frontUri.toString()
                backImgUrl = backUri.toString()
            }

            val intent = Intent().apply {
                // Sends back the same instance that was received, updated in place, under the key
                // it was read from.
                putExtra("EmiratesInfo", emiratesInfo)
            }

            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun setDebugData() {
    }
}
