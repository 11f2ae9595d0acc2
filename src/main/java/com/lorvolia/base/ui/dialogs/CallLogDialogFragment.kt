/*
 * Builds a dialog that asks whether a call was answered and, unless the flag is set, whether the
 * person is in the quarantine area, plus free-text comments, and passes a CallLog to a callback.
 * The two chip-group listeners write into local flags that the submit handler captures, so the
 * CallLog uses whichever chips were checked last at the moment of the click. newInstance sets the
 * callback and flag before the dialog is built, and submitting builds the CallLog, invokes the
 * callback and dismisses the dialog.
 */
package com.lorvolia.base.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.lorvolia.base.R
import com.lorvolia.base.domain.models.CallLog
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.extensions.getTextContent
import com.google.android.material.chip.ChipGroup

class CallLogDialogFragment : DialogFragment() {

    /**
     * Receives the built CallLog on submit; if it is null, submitting still dismisses the dialog
     * but reports nothing.
     */
    private var mCallback: ((CallLog) -> Unit)? = null
    private var fragment: Fragment? = null

    /**
     * When true, onCreateDialog hides the quarantine question, so the CallLog always carries the
     * default inQuarantineArea of true.
     */
    private var isFromDoctor: Boolean = false

    companion object {
        fun newInstance(
            isFromDoctor: Boolean,
            callback: ((CallLog) -> Unit)? = null
        ): CallLogDialogFragment {
            val callLogDialogFragment = CallLogDialogFragment()
            callLogDialogFragment.mCallback = callback
            callLogDialogFragment.isFromDoctor = isFromDoctor
            return callLogDialogFragment
        }

        /**
         * Delegates to the other factory for callback and flag, then also records the calling
         * fragment.
         */
        fun newInstance(
            isFromDoctor: Boolean,
            callingFragment: Fragment,
            callback: ((CallLog) -> Unit)? = null
        ): CallLogDialogFragment {
            val callLogDialogFragment = newInstance(isFromDoctor, callback)
            callLogDialogFragment.fragment = callingFragment

            return callLogDialogFragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Needs an attached activity; without one this throws IllegalStateException instead of
        // returning a dialog.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.fragment_dialog_call_log, null)

            builder.setView(view)


            // Defaults used if the user submits without touching a chip group: not answered, and
            // in the area.
            var isCalledAnswered = false
            var inQuarantineArea = true

            val group = view.findViewById<ChipGroup>(R.id.chipsGroupCallAnswered)
            val groupInQuarantineArea =
                view.findViewById<ChipGroup>(R.id.chipsGroupInQuarantineArea)

            val lblInQuarantineArea = view.findViewById<CustomTextView>(R.id.lblInQuarantineArea)

            if (isFromDoctor){
                groupInQuarantineArea.visibility = View.GONE
                lblInQuarantineArea.visibility = View.GONE
            }

            group.setOnCheckedChangeListener(object : ChipGroup.OnCheckedChangeListener{
                override fun onCheckedChanged(chipGroup: ChipGroup?, checkedId: Int) {
                    // Reads the group's current checked chip instead of checkedId; if no chip is
                    // checked, neither branch matches and the flag keeps its previous value.
                    when (group!!.checkedChipId){
                        R.id.answerYes -> {
                            isCalledAnswered = true
                        }
                        R.id.answerNo -> {
                            isCalledAnswered = false
                        }
                    }
                }
            })

            groupInQuarantineArea.setOnCheckedChangeListener(object : ChipGroup.OnCheckedChangeListener{
                override fun onCheckedChanged(group: ChipGroup?, checkedId: Int) {
                    when (groupInQuarantineArea!!.checkedChipId){
                        R.id.inAreaYes -> {
                            inQuarantineArea = true
                        }
                        R.id.inAreaNo -> {
                            inQuarantineArea = false
                        }
                    }
                }
            })

            val etComments = view.findViewById<CustomEditText>(R.id.etComments)
            val btnSubmit = view.findViewById<CustomButton>(R.id.btnSubmit)

            btnSubmit.setOnClickListener {
                // Flags are read at click time, so tapping Yes and then No before submitting gives
                // isCalledAnswered = false.
                var comments = etComments.getTextContent()
                val log = CallLog(
                    isCalledAnswered,
                    inQuarantineArea = inQuarantineArea,
                    comments = comments
                )
                mCallback?.invoke(log)

                dismiss()
            }
            val dialog = builder.create()
            // Removes the title area and makes the window background transparent, so only what the
            // inflated layout draws is visible.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false)
            return dialog
        } ?: throw IllegalStateException("Activity cannot be null")
    }


}
