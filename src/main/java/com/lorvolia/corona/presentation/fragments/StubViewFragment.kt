/*
 * A placeholder screen that shows either a loading spinner or a stub image, chosen by a flag
 * passed through newInstance. onViewCreated reads the flag from arguments and gives the two views
 * opposite visibility calls, so exactly one of them is meant to show.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.corona.R
import com.lorvolia.corona.app.BaseFragment
import com.github.ybq.android.spinkit.SpinKitView

class StubViewFragment : BaseFragment() {

    companion object {
        private const val ARG_SHOW_LOADING = "ARG_SHOW_LOADING"

        /**
         * showLoading defaults to true, so a plain newInstance() shows the spinner.
         */
        fun newInstance(showLoading: Boolean = true): StubViewFragment {
            val fragment = StubViewFragment()
            val bundle = Bundle()
            bundle.apply {
                putBoolean(ARG_SHOW_LOADING, showLoading)
            }

            fragment.apply {
                arguments = bundle
            }

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_stub_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // If the arguments or the key are missing, neither view is touched and both keep their
            // layout visibility.
            if (it.containsKey(ARG_SHOW_LOADING)) {
                // newInstance always stores a Boolean under this key, so the cast holds for
                // fragments it creates.
                val isLoading = it.get(ARG_SHOW_LOADING) as Boolean
                if (isLoading) {
                    requireView().findViewById<SpinKitView>(R.id.spinKit).show()
                    requireView().findViewById<ImageView>(R.id.ivStubImage).gone()
                } else {
                    requireView().findViewById<SpinKitView>(R.id.spinKit).gone()
                    requireView().findViewById<ImageView>(R.id.ivStubImage).show()
                }
            }
        }
    }

}
