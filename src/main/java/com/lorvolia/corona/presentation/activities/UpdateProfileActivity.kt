package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.util.Patterns
import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.dialogs.ItemPickerDialog
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.lorvolia.corona.utils.setSingleOnClickListener
import com.google.android.material.datepicker.DateValidatorPointBackward
import kotlinx.android.synthetic.main.activity_update_profile.*

/**
 * Edits the signed-in user's name, e-mail, gender and date of birth (PUT users/v2). The answer
 * replaces the saved user, and the screen closes with RESULT_OK.
 */
class UpdateProfileActivity : AppBaseActivity() {
    private val userViewModel: UserViewModel by viewModels()
    private var gender = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.lbl_update_profile)

        val genders = resources.getStringArray(R.array.array_gender_only)
        // This array runs parallel to genders. The same index gives the label shown and the value
        // sent.
        val genderValues = resources.getStringArray(R.array.array_gender_only_values)
        val user = AppController.instance.currentUser
        etFullName.setText(user?.name)
        etEmail.setText(user?.email)
        gender = user?.userDetail?.gender ?: ""
        // A gender with no match in the values leaves the field blank, but the old value stays in
        // gender and is sent back unchanged.
        genderValues.indexOf(gender).takeIf { it >= 0 }?.let { etGender.setText(genders[it]) }
        // The server keeps the day as ISO UTC midnight; the field shows it as dd/MM/yyyy.
        etDOB.setText(DateUtils.format(user?.userDetail?.birthDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy", true))

        etGender.setOnClickListener {
            val picker = ItemPickerDialog.newInstance(getString(R.string.hint_gender), genders, R.style.AppCompatAlertDialogStyle)
            picker.setSelectionListener(object : ItemPickerDialog.ItemPickerListener {
                override fun onSelected(dialog: DialogFragment, which: Int) {
                    etGender.setText(genders[which])
                    // The server value is kept, not the shown label.
                    gender = genderValues[which]
                }

                override fun onDismiss(dialog: DialogInterface) {}
                override fun onCancel(dialog: DialogInterface) {}
            })
            picker.show(supportFragmentManager, "GenderDialog")
        }
        etDOB.setOnClickListener {
            // DateValidatorPointBackward.now() allows only today or earlier.
            DateUtils.datePicker(supportFragmentManager, DateValidatorPointBackward.now()) {
                // This text must be dd/MM/yyyy, the pattern that save() parses.
                etDOB.setText(DateUtils.getFormattedDate(it))
            }
        }

        // While loading, the observer returns early, so the error path never runs.
        userViewModel.userResource.observe(this, Observer { resource ->
            if (resource.status == Resource.Status.LOADING) {
                progressBar.show()
                return@Observer
            }
            progressBar.gone()
            val updated = resource.data
            // A success without a user is handled as an error.
            if (resource.status == Resource.Status.SUCCESS && updated != null) {
                AppController.instance.saveUserSession(userInfo = updated)
                showToast(getString(R.string.msg_profile_updated))
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                showErrorToast(resource)
            }
        })

        // The user is read once, at creation. With none, an empty id is sent.
        btnSave.setSingleOnClickListener { save(user?.id ?: "") }
    }

    private fun save(userId: String) {
        if (!ValidationUtils.isValidInput(etFullName, getString(R.string.err_valid_input, getString(R.string.hint_full_name))))
            return
        // An empty e-mail passes and is sent as an empty string. A non-empty one must match
        // Patterns.EMAIL_ADDRESS.
        val email = etEmail.textContent
        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ValidationUtils.setError(etEmail, getString(R.string.err_valid_input, getString(R.string.hint_email)))
            return
        }
        val params = hashMapOf("fullName" to etFullName.textContent, "email" to email, "gender" to gender)
        // Following the server's ISO form above, "05/03/1990" becomes "1990-03-05T00:00:00.000Z".
        // An empty result leaves birthDate out of the request.
        val birthDate = DateUtils.format(etDOB.textContent, "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true)
        if (birthDate.isNotEmpty()) params["birthDate"] = birthDate
        userViewModel.updateUser(userId, params)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves exactly like back.
        onBackPressed()
        return true
    }
}
