package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.isVideo
import com.lorvolia.corona.R
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.app.Consts
import com.lorvolia.corona.presentation.activities.VideoPlayerActivity
import com.lorvolia.corona.presentation.adapters.InformationItemsAdapter
import com.lorvolia.corona.presentation.viewmodels.EducationViewModel

/**
 * Guidelines tab of the dashboard: the information cards, which open InformationActivity with the
 * card's type, and the guideline items from GET education. A video item plays in
 * VideoPlayerActivity; any other item opens the guidelines sheet.
 */
class GuidelinesFragmentV2 : BaseFragment() {

    private val educationViewModel: EducationViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_guidelines_v2, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setInformationCards(
            childFragmentManager.findFragmentById(R.id.fragInfoCards) as DashboardInfoCardsFragment,
            requireContext()
        )

        val adapter = InformationItemsAdapter { _, education, _ ->
            val banner = ApiManger.BASE_URL_ASSETS + (education.banner ?: "")
            if (banner.isVideo()) {
                VideoPlayerActivity.play(requireContext(), banner)
            } else {
                InformationBottomSheetFragment.newInstance(Consts.EXTRAS_INFO_TYPE_GUIDELINES)
                    .show(childFragmentManager, "Guidelines")
            }
        }
        view.findViewById<RecyclerView>(R.id.rvVideos).adapter = adapter

        educationViewModel.resource.observe(viewLifecycleOwner, Observer { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> resource.data?.let { adapter.setItems(ArrayList(it.education)) }
                Resource.Status.ERROR -> showError(resource)
                else -> {}
            }
        })
        educationViewModel.getEducationList(
            InformationBottomSheetFragment.CATEGORIES[Consts.EXTRAS_INFO_TYPE_GUIDELINES],
            BaseActivity.CURRENT_LANG, size = 20
        )
    }
}
