/*
 * Shows the user's permits at one mall, read from the hosting activity's intent. The newInstance
 * flag picks upcoming or past permits. onViewCreated builds the adapter, observes the view model
 * with viewLifecycleOwner, and then calls getPermitByMall with the user id, mall id, language and
 * flag. An intent without a mall leaves the list empty and fetches nothing.
 */
package com.lorvolia.permit.shopping.presentation.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.github.ybq.android.spinkit.SpinKitView
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.app.ShoppingAppConsts
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.domain.models.Mall
import com.lorvolia.permit.shopping.presentation.activities.QRCodePermitActivity
import com.lorvolia.permit.shopping.presentation.adapters.PermitsByMallAdapter
import com.lorvolia.permit.shopping.presentation.viewmodels.PermitsViewModel

/**
 * The user's permits at the mall that the hosting screen was started with: the upcoming ones, or
 * the past ones. Tapping a permit's QR code opens it full size.
 */
class PermitsListFragment : Fragment() {

    companion object {
        private const val ARG_IS_LATEST = "IsLatest"

        /**
         * Create the fragment through this method, because the fetch reads the flag with
         * requireArguments, which throws for a fragment made without arguments.
         */
        fun newInstance(isLatest: Boolean): PermitsListFragment {
            return PermitsListFragment().apply {
                arguments = Bundle().apply { putBoolean(ARG_IS_LATEST, isLatest) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_permits_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a mall in the intent the view stays blank: no adapter, no observer and no fetch.
        val mall = activity?.intent?.getParcelableExtra<Mall>(ShoppingAppConsts.EXTRAS_MALL) ?: return
        val spinKit = view.findViewById<SpinKitView>(R.id.spinKit)

        // 402: the QR code of a permit was tapped
        val adapter = PermitsByMallAdapter({ _, permit, _, _ ->
            startActivity(
                Intent(requireContext(), QRCodePermitActivity::class.java)
                    .putExtra(ShoppingAppConsts.EXTRAS_MALL, mall)
                    .putExtra(ShoppingAppConsts.EXTRAS_PERMIT, permit)
            )
        }, mall)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Scoped to this fragment, so an upcoming and a past instance on the same screen keep
        // separate data.
        val permitsViewModel = ViewModelProviders.of(this).get(PermitsViewModel::class.java)
        // Tied to the view's lifecycle, so the observer is removed when the view is destroyed and
        // is not added twice when the view is recreated.
        permitsViewModel.permitsByMallData.observe(viewLifecycleOwner, Observer { res ->
            when (res.status) {
                Resource.Status.LOADING -> show(spinKit)
                Resource.Status.SUCCESS -> {
                    gone(spinKit)
                    // A null data or null permits list shows an empty list.
                    adapter.setItems(ArrayList(res.data?.permits ?: listOf()))
                }
                else -> {
                    // EMPTY is treated like ERROR here: the spinner hides and the error toast
                    // appears.
                    gone(spinKit)
                    showErrorToast(res)
                }
            }
        })
        // The flag is passed as given: true asks for upcoming permits, false for past ones.
        permitsViewModel.getPermitByMall(
            ShoppingPermitAppController.getInstance().userId, mall.id, BaseActivity.CURRENT_LANG,
            requireArguments().getBoolean(ARG_IS_LATEST)
        )
    }
}
