/*
 * Shows a titled list of strings in an AlertDialog and reports the tapped index, cancel and
 * dismiss events to an ItemPickerListener. The listener comes from setSelectionListener if that is
 * called before attach. Otherwise onAttach takes it from the source fragment or, if there is none,
 * from the host context. The dialog's own cancel and dismiss callbacks are passed on one-to-one to
 * the listener.
 */
package com.lorvolia.base.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * Title, items and theme live in the arguments, so a recreated instance still has them.
 */
class ItemPickerDialog : DialogFragment() {

    private var mListener: ItemPickerListener? = null
    private var sourceFragment: Fragment? = null
    private val title get() = requireArguments().getString("title")
    private val items get() = requireArguments().getStringArray("items")

    /**
     * A missing key reads as 0, which AlertDialog.Builder treats as the default alert dialog
     * theme.
     */
    private val themeResId get() = requireArguments().getInt("themeResId")

    interface ItemPickerListener {
        fun onSelected(dialog: DialogFragment, which: Int)
        fun onCancel(dialog: DialogInterface)
        fun onDismiss(dialog: DialogInterface)
    }

    companion object {
        fun newInstance(
            title: String,
            items: Array<String>,
            themeResId: Int
        ): ItemPickerDialog {
            val dialog = ItemPickerDialog()
            dialog.arguments = Bundle().apply {
                putString("title", title)
                putStringArray("items", items)
                putInt("themeResId", themeResId)
            }
            return dialog
        }

        fun newInstance(
            title: String,
            items: Array<String>,
            themeResId: Int,
            sourceFragment: Fragment
        ): ItemPickerDialog {
            val dialog = newInstance(
                title,
                items,
                themeResId
            )
            dialog.sourceFragment = sourceFragment
            return dialog
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (mListener != null) return // return if already set using setSelectionListener()

        try {
            // A null sourceFragment casts to null and falls back to the context; a non-null
            // fragment that does not implement the interface throws here instead of falling back.
            mListener = sourceFragment as ItemPickerListener? ?: context as ItemPickerListener
        } catch (e: ClassCastException) {
            // Rethrows with a readable message whichever of the two casts failed.
            throw ClassCastException("You must implement ItemPickerListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity(), themeResId)
        builder.setCancelable(false)
            .setTitle(title)
            .setItems(items) { di, i ->
                mListener?.onSelected(this@ItemPickerDialog, i)
            }

        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Forwarded after the base handling; with no listener the event is dropped.
        mListener?.onCancel(dialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mListener?.onDismiss(dialog)
    }

    /**
     * Takes precedence over the lookup in onAttach only when called before the fragment attaches.
     */
    fun setSelectionListener(mListener: ItemPickerListener) {
        this.mListener = mListener
    }
}
