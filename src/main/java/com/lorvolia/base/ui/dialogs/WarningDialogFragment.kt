package com.lorvolia.base.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.lorvolia.base.R
import com.lorvolia.base.utils.extensions.gone

/**
 * A title, a message and up to two buttons. A null or empty label hides its button; each button
 * reports to the listener and closes the dialog. The listener is the one set, else the given
 * fragment, else the host activity, when they implement WarningDialogListener.
 */
class WarningDialogFragment : DialogFragment() {

    interface WarningDialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment)
        fun onDialogNegativeClick(dialog: DialogFragment)
        fun onDismiss(dialog: DialogFragment)
    }

    @set:JvmName("assignListener")
    var listener: WarningDialogListener? = null

    private var fragment: Fragment? = null

    fun setListener(listener: WarningDialogListener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (listener == null) listener = (fragment ?: context) as? WarningDialogListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dialog_warning, container, false)
        val args = requireArguments()
        bind(view.findViewById(R.id.tvTitle), args.getString(ARG_TITLE))
        bind(view.findViewById(R.id.tvMessage), args.getString(ARG_MESSAGE))
        bind(view.findViewById(R.id.btnPositive), args.getString(ARG_POSITIVE)) {
            listener?.onDialogPositiveClick(this)
        }
        bind(view.findViewById(R.id.btnNegative), args.getString(ARG_NEGATIVE)) {
            listener?.onDialogNegativeClick(this)
        }
        return view
    }

    private fun bind(view: TextView, text: String?, onClick: (() -> Unit)? = null) {
        if (text.isNullOrEmpty()) {
            view.gone()
            return
        }
        view.text = text
        onClick?.let { view.setOnClickListener { _ -> it(); dismissAllowingStateLoss() } }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_NEGATIVE = "negative"

        fun newInstance(
            title: String? = null,
            message: String?,
            positiveButtonTitle: String? = null,
            negativeButtonTitle: String? = null,
            fragment: Fragment? = null
        ): WarningDialogFragment = WarningDialogFragment().also {
            it.arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
                putString(ARG_POSITIVE, positiveButtonTitle)
                putString(ARG_NEGATIVE, negativeButtonTitle)
            }
            it.fragment = fragment
        }
    }
}
