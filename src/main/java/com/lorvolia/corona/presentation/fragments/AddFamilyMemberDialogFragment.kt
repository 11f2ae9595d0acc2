/*
 * Builds a titleless alert dialog with a transparent window background that collects a family
 * member's name, country code, phone number and relation, and hands the result to a
 * caller-supplied callback. Callers create it through newInstance, which stores the callback in
 * mCallback. The callback is kept only in memory, not in the arguments bundle. On save, the phone
 * field is validated first; only then is a FamilyMember built, passed to the callback, and the
 * dialog dismissed.
 */
package com.lorvolia.corona.presentation.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.getTextContent
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.responses.FamilyMember
import com.lorvolia.corona.utils.setSingleOnClickListener

class AddFamilyMemberDialogFragment : DialogFragment() {

    /**
     * When null, a valid save still dismisses the dialog, but the safe call below delivers the
     * member to no one.
     */
    var mCallback: ((FamilyMember) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fragmentActivity = activity
        // The AlertDialog.Builder needs the host activity as its context, so dialog creation fails
        // fast when the fragment is not attached.
        if (fragmentActivity == null) {
            throw IllegalStateException("Activity cannot be null")
        }

        val builder = AlertDialog.Builder(fragmentActivity)

        // Get the layout inflater
        val inflater = requireActivity().layoutInflater

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val dialogView = inflater.inflate(R.layout.pop_up_add_family_member, null)
        val etFullName = dialogView.findViewById<CustomEditText>(ae.gov.dha.covid19.R.id.etFullName)
        val etCountryCode = dialogView.findViewById<CustomEditText>(R.id.etCountryCode)
        val etPhoneNumber = dialogView.findViewById<CustomEditText>(ae.gov.dha.covid19.R.id.etPhoneNumber)
        val spRelation = dialogView.findViewById<Spinner>(ae.gov.dha.covid19.R.id.spRelation)
        val btnSave = dialogView.findViewById<CustomButton>(ae.gov.dha.covid19.R.id.btnSave)

        // Consumes clicks on the country code field without any action
        etCountryCode.setOnClickListener {
        }

        btnSave.setSingleOnClickListener {
            // The dialog stays open unless ValidationUtils accepts the phone field with this error
            // text and the value 5.
            if (ValidationUtils.isValidInput(
                    etPhoneNumber,
                    getString(R.string.err_valid_phone),
                    5
                )
            ) {
                val fullName = etFullName.getTextContent()
                val countryCode = etCountryCode.getTextContent()
                // The country code and number are joined with no separator, so "+971" and
                // "501234567" become "+971501234567".
                val phone = "$countryCode${etPhoneNumber.getTextContent()}"
                // The relation is stored as the text of whichever spinner item is selected.
                val selectedRelation = spRelation.selectedItem.toString()

                val familyMember = FamilyMember(
                    fullName = fullName,
                    phone = phone,
                    relatedTo = selectedRelation
                )
                mCallback?.invoke(familyMember)
                dismiss()
            }

        }
        builder.setView(dialogView)
        val dialogInstance = builder.create()
        // The title is removed and the background made transparent after create() but before the
        // dialog is shown, so only the inflated layout's own background is visible.
        dialogInstance.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialogInstance.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return dialogInstance
    }

    companion object {
        fun newInstance(mCallback: (FamilyMember) -> Unit): AddFamilyMemberDialogFragment {
            val addFamilyMemberDialogFragment = AddFamilyMemberDialogFragment()
            addFamilyMemberDialogFragment.mCallback = mCallback
            return addFamilyMemberDialogFragment
        }
    }


}
