package com.lorvolia.corona.presentation.activities

import androidx.fragment.app.DialogFragment
import com.lorvolia.base.ui.dialogs.WarningDialogFragment

/**
 * The "no doctor assigned" notice only informs: its button closes it and nothing else happens.
 */
class DoctorAssignmentDialogListener : WarningDialogFragment.WarningDialogListener {

    /**
     * All three callbacks stay empty: whichever way the notice closes, nothing follows.
     */
    override fun onDialogPositiveClick(dialog: DialogFragment) {}

    override fun onDialogNegativeClick(dialog: DialogFragment) {}

    override fun onDismiss(dialog: DialogFragment) {}
}
