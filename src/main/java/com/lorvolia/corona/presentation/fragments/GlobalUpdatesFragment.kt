package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.corona.R
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.presentation.viewmodels.PressReleasesViewModel

/**
 * The latest global updates (GET globalUpdates), one ArticleBannerFragment page each; the host's
 * pull to refresh calls onRefresh.
 */
class GlobalUpdatesFragment : BaseFragment() {

    private val pressReleasesViewModel: PressReleasesViewModel by viewModels()
    private val articles = ArrayList<Article>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_global_updates, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.vpGlobalUpdates)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = articles.size
            override fun createFragment(position: Int): Fragment = ArticleBannerFragment.newInstance(articles[position])
            // Pages are keyed by article, so a refresh that brings other articles makes new pages.
            override fun getItemId(position: Int) = articles[position].id.hashCode().toLong()
            override fun containsItem(itemId: Long) = articles.any { it.id.hashCode().toLong() == itemId }
        }
        pressReleasesViewModel.globalUpdatesResource.observe(viewLifecycleOwner, Observer { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> resource.data?.let { replaceArticles(it.articles) }
                Resource.Status.EMPTY -> replaceArticles(arrayListOf())
                Resource.Status.ERROR -> showError(resource)
                else -> {}
            }
            pager.adapter?.notifyDataSetChanged()
        })
        onRefresh()
    }

    fun onRefresh() {
        pressReleasesViewModel.getGlobalUpdates(BaseActivity.CURRENT_LANG)
    }

    private fun replaceArticles(newArticles: List<Article>) {
        articles.clear()
        articles.addAll(newArticles)
    }
}
