/*
 * Shows permit option cards and a close button, and passes the close tap to a callback given
 * through newInstance. Both option cards have click listeners that do nothing.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorvolia.corona.R
import com.lorvolia.corona.app.BaseFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class PermitOptionsFragment : BaseFragment() {
    /**
     * Called when the close button is tapped. It is a plain field that is not saved in the
     * arguments, so it is not restored if the system recreates the fragment.
     */
    var mCallback: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_permit_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<MaterialCardView>(R.id.cardShoppingPermit).setOnClickListener {
        }

        requireView().findViewById<MaterialCardView>(R.id.cardMovePermit).setOnClickListener {
        }

        requireView().findViewById<FloatingActionButton>(R.id.fabClosePermitOptions).setOnClickListener {
            // With no callback set, tapping close does nothing.
            mCallback?.invoke()
        }
    }

    companion object {
        val TAG = "PermitOptions"

        /**
         * The callback defaults to null, which gives a fragment whose close button has no effect.
         */
        fun newInstance(mCallback: (() -> Unit)? = null) =
            PermitOptionsFragment().also { it.mCallback = mCallback }
    }
}
