/*
 * Shows a bottom sheet styled with CustomBottomSheetDialogTheme whose content comes from the
 * warning dialog layout. The style is set in onCreate, before onCreateView runs. The inflated view
 * is returned unattached, so the sheet adds it to its own container.
 */
package com.lorvolia.base.ui.dialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ParticipantsBottomSheetDialog : BottomSheetDialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("TAG", "Im here")
        return inflater.inflate(R.layout.fragment_dialog_warning, container, false)
    }

    companion object {

        fun newInstance(): ParticipantsBottomSheetDialog {
            return ParticipantsBottomSheetDialog()
        }
    }
}
