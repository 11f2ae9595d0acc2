package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Education
import com.lorvolia.corona.presentation.viewmodels.EducationViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Sheet for one information topic (Consts.EXTRAS_INFO_TYPE_SYMPTOMS..FAQS): the topic's items from
 * GET education, one EducationCardFragment page each.
 */
class InformationBottomSheetFragment : BottomSheetDialogFragment() {

    private val educationViewModel: EducationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.bottom_sheet_information, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val type = requireArguments().getInt(ARG_TYPE)
        view.findViewById<TextView>(R.id.tvTitle).setText(TITLES[type])

        val items = ArrayList<Education>()
        val pager = view.findViewById<ViewPager2>(R.id.vpInformation)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = items.size
            override fun createFragment(position: Int): Fragment = EducationCardFragment.newInstance(items[position])
        }

        educationViewModel.resource.observe(viewLifecycleOwner, Observer { resource ->
            if (resource.status == Resource.Status.LOADING) return@Observer
            view.findViewById<View>(R.id.pbLoading).gone()
            resource.data?.let {
                items.clear()
                items.addAll(it.education)
                pager.adapter?.notifyDataSetChanged()
            }
            if (resource.status == Resource.Status.ERROR) {
                showToast(resource.message ?: getString(resource.messageRes ?: R.string.err_went_wrong))
            }
            if (items.isEmpty()) view.findViewById<View>(R.id.tvNoInformation).show()
        })
        educationViewModel.getEducationList(CATEGORIES[type], BaseActivity.CURRENT_LANG, size = 20)
    }

    /** The host keeps one sheet per topic and shows it on every tap, so an open sheet stays as it is. */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!isAdded) super.show(manager, tag)
    }

    companion object {
        private const val ARG_TYPE = "CardType"

        /** GET education categories, by type. */
        val CATEGORIES = arrayOf("symptoms", "preventions", "treatments", "guidelines", "faqs")
        private val TITLES = intArrayOf(
            R.string.lbl_symptoms, R.string.lbl_preventions, R.string.lbl_treatments,
            R.string.lbl_guidelines, R.string.lbl_faqs
        )

        fun newInstance(type: Int) = InformationBottomSheetFragment().apply {
            arguments = Bundle().apply { putInt(ARG_TYPE, type) }
        }
    }
}
