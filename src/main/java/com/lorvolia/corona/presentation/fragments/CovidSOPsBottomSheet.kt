package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.Consts
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The COVID-19 safety rules, shown by the splash while pref ShowSop is true; "Got it" clears the
 * pref, so the rules are not shown again until it is reset at logout.
 */
class CovidSOPsBottomSheet : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.bottom_sheet_covid_sops, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnGotIt).setOnClickListener {
            AppController.instance.setPref(Consts.PREFS_SHOW_SOP, false)
            dismiss()
        }
    }

    /** The splash shows the sheet from a delayed callback; by then its state may already be saved. */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!manager.isStateSaved && !isAdded) super.show(manager, tag)
    }

    companion object {
        fun newInstance() = CovidSOPsBottomSheet()
    }
}
