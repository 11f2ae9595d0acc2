/*
 * Nests callback interfaces inside an otherwise empty Interfaces class, so callers name them as
 * Interfaces.Name. Implementers supply the behaviour, and the owning component calls it.
 */
package com.lorvolia.base.core

import android.view.View

class Interfaces {

    interface OnFragmentStartListener {
        fun onFragmentStarted()
    }

    // Interface for Server Response =================================
    interface OnTimeOutExceptionListener {
        /**
         * The method name starts with an uppercase letter, so implementations must override
         * exactly OnTimeOutException.
         */
        fun OnTimeOutException(url: String)
    }

    interface OnPostExecutionListener {
        /**
         * The listener receives the raw response text and an integer status, and parsing is left
         * to it.
         */
        fun onPostExecution(response: String, status: Int)
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * The type parameter lets each caller pass its own item type along with the view and position.
     */
    interface OnClickListener<T> {
        fun onClick(view: View, position: Int, clickedObject: T)
    }

    interface OnViewClickListener<T> {
        fun onClick(view: View, clickedObject: T)
    }

    interface OnViewLongClickListener {
        fun onLongClick(view: View, position: Int)
    }

    interface OnNotifyDataSetChangeListener {
        fun onNotifyDataSetChanged(height: Int)
    }

    /**
     * Both callbacks receive the DialogFragment that fired them.
     */
    interface InputDialogListener<T> {
        fun onDialogPositiveClick(dialog: androidx.fragment.app.DialogFragment, response: T)
        fun onDialogNegativeClick(dialog: androidx.fragment.app.DialogFragment)
    }

    interface FragmentCallbacks {
        fun rateThisApp()
        fun refreshRemoteConfigs()
    }
}
