/*
 * Shows a non-cancelable alert dialog whose content is the pop_up_message layout and passes any
 * tap on that content to a callback given at creation. newInstance builds the fragment and stores
 * the callback in a private field. onCreateDialog later inflates the layout and wires its click
 * listener to that field. onCreateView makes the window background transparent and removes the
 * title bar before the default view creation runs.
 */
package com.lorvolia.move.request.presentation.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorvolia.move.request.R

/**
 * The click callback is attached through newInstance.
 */
class MessageDialogFragment : DialogFragment() {
    /**
     * Null until newInstance sets it; if it stays null, taps on the dialog content do nothing.
     */
    private var mCallback: ((v: View) -> Unit)? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE )
        // Set on the fragment so the dialog cannot be cancelled, matching the builder's
        // setCancelable(false).
        isCancelable = false
        return super.onCreateView(inflater, container, savedInstanceState)
    }



    /**
     * Throws IllegalStateException when the fragment has no attached activity, since the builder
     * and inflater both come from it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setCancelable(false)
            val view = it.layoutInflater.inflate(R.layout.pop_up_message, null)
            view.setOnClickListener {
                // The listener sits on the inflated root view, so a tap anywhere in the content
                // calls the callback with that root view.
                mCallback?.invoke(it)
            }
            builder.setView(view)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    companion object {
        fun newInstance(mCallback: (v: View) -> Unit): MessageDialogFragment {
            val messageDialogFragment = MessageDialogFragment()
            messageDialogFragment.mCallback = mCallback
            return messageDialogFragment
        }
    }
}
