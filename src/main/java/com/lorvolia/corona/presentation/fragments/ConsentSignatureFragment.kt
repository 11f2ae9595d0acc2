/*
 * A bottom sheet that captures a hand-drawn signature and publishes it as a bitmap to
 * resourceSignatures on the activity-scoped TravelViewModel, then dismisses. The Clear button
 * wipes the pad; the pad's signing callbacks do nothing. show is overridden to set
 * DialogFragment's private shown flags by reflection and commit with state loss allowed. The sheet
 * also dismisses itself whenever it is paused.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.corona.R
import com.lorvolia.corona.presentation.viewmodels.TravelViewModel
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.lang.reflect.Field

class ConsentSignatureFragment : BottomSheetDialogFragment() {
    private val TAG = "ConsentSignatureFrag"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_consent_signature, container, false)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built, for the custom
        // bottom-sheet theme to apply.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }
    /**
     * Scoped to the host activity, so anything there observing resourceSignatures receives the
     * saved bitmap.
     */
    private val travelViewModel: TravelViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SignaturePad>(R.id.signaturePad)
            .setOnSignedListener(object : SignaturePad.OnSignedListener {
                override fun onStartSigning() {

                    //Event triggered when the pad is touched
                }

                override fun onSigned() {

                    //Event triggered when the pad is signed
                }

                override fun onClear() {

                    //Event triggered when the pad is cleared
                }
            })

        requireView().findViewById<CustomButton>(R.id.btnClear).setOnClickListener {
            requireView().findViewById<SignaturePad>(R.id.signaturePad).clear()
        }
        requireView().findViewById<CustomButton>(R.id.btnSave).setOnClickListener {
            val resourceSignatures = requireView().findViewById<SignaturePad>(R.id.signaturePad).signatureBitmap
            travelViewModel.resourceSignatures.value = resourceSignatures
            dismiss()

        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Because this override commits the transaction itself, it sets the flags that the base
        // show() would set: mDismissed to false and mShownByMe to true. getDeclaredField throws
        // NoSuchFieldException, uncaught here, if either private field name does not exist.
        val mDismissed: Field = DialogFragment::class.java.getDeclaredField("mDismissed")
        mDismissed.setAccessible(true)
        mDismissed.setBoolean(this, false)
        val mShownByMe: Field = DialogFragment::class.java.getDeclaredField("mShownByMe")
        mShownByMe.setAccessible(true)
        mShownByMe.setBoolean(this, true)
        // commitAllowingStateLoss lets the sheet be added after state has been saved. An
        // IllegalStateException from the transaction is only logged, and the sheet is then not
        // shown.
        try {
            manager.beginTransaction()
                .add(this, tag)
                .commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            Log.d(TAG, "show: Warning dialog failed to display.")
        }
    }

    /**
     * Dismissing on every pause means leaving the screen discards any signature that has not been
     * saved.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

}
