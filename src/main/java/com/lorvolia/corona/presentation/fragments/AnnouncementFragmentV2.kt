/*
 * Shows announcements in pages of ten, replacing the list on a refresh and adding to its end on
 * scroll. The page field holds the last page asked for, and the adapter's loading and all-loaded
 * flags stop repeated or needless requests. One observer handles every answer, and a failure steps
 * page back so the same page is asked for again.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.app.Consts
import com.lorvolia.corona.presentation.activities.ArticleDetailActivity
import com.lorvolia.corona.presentation.adapters.AnnouncementsAdapter
import com.lorvolia.corona.presentation.viewmodels.AnnouncementsViewModel

/**
 * Announcements tab of the dashboard: pages of GET announcements in the app language; a tap opens
 * the announcement in ArticleDetailActivity. Showing the tab clears the announcements badge.
 */
class AnnouncementFragmentV2 : BaseFragment() {

    private val announcementsViewModel: AnnouncementsViewModel by viewModels()
    private lateinit var adapter: AnnouncementsAdapter
    /**
     * Zero-based index of the page last requested. A value of 0 means the list is being reloaded
     * from the start.
     */
    private var page = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_announcements_v2, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = AnnouncementsAdapter { _, announcement ->
            val extras = Bundle()
            extras.putString(Consts.EXTRAS_ARTICLE_ID, announcement.id)
            extras.putString(Consts.EXTRAS_ARTICLE_TYPE, "ANNOUNCEMENTS")
            start(ArticleDetailActivity::class, context, extras)
        }
        val rvAnnouncements = view.findViewById<RecyclerView>(R.id.rvAnnouncements)
        rvAnnouncements.layoutManager = LinearLayoutManager(context)
        rvAnnouncements.adapter = adapter
        // The next page is asked for when the last row comes into view.
        rvAnnouncements.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The two flags block a second request while one is running, and any request after
                // the last page has come in.
                if (!adapter.isLoading && !adapter.allItemsLoaded && !recyclerView.canScrollVertically(1)) {
                    loadPage(page + 1)
                }
            }
        })
        // A pull to refresh starts again from page 0, and its answer replaces the list.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { loadPage(0) }

        announcementsViewModel.resource.observe(viewLifecycleOwner, Observer { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> resource.data?.let { response ->
                    if (page == 0) adapter.setItems(ArrayList(response.announcements))
                    else adapter.appendItems(ArrayList(response.announcements))
                    // For example, with a total of 23 and pages of 10, paging stops after page 2
                    // once 23 items are held. An empty page also stops paging.
                    adapter.setAllItemsLoaded(response.announcements.isEmpty() || adapter.itemCount >= response.total)
                    showList()
                }
                // LOADING leaves the loading flag set, so the scroll listener asks for nothing
                // more in the meantime.
                Resource.Status.LOADING -> return@Observer
                else -> {
                    if (resource.status == Resource.Status.ERROR) showError(resource)
                    // For example, if page 2 fails, page goes back to 1, so the next scroll to the
                    // end asks for page 2 again.
                    if (page > 0) page--
                    showList()
                }
            }
            // Reached after every value that is not LOADING, including a SUCCESS without data.
            adapter.setLoading(false)
        })
        loadPage(0)
        // A tab shown again by a hide/show transaction gets onHiddenChanged rather than a new
        // view, so both paths clear the badge.
        if (!isHidden) clearBadge()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) clearBadge()
    }

    private fun loadPage(page: Int) {
        this.page = page
        adapter.setLoading(true)
        announcementsViewModel.getAnnouncementsList(BaseActivity.CURRENT_LANG, size = PAGE_SIZE, page = page)
    }

    private fun showList() {
        // Ends the pull-to-refresh spinner whether or not the load worked.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        val tvNoAnnouncements = requireView().findViewById<View>(R.id.tvNoAnnouncements)
        if (adapter.itemCount == 0) tvNoAnnouncements.show() else tvNoAnnouncements.gone()
    }

    private fun clearBadge() {
        // postValue may be called from any thread. The pref stores the same cleared state.
        AppController.instance.newAnnouncementNotification.postValue(false)
        AppController.instance.setPref("AnnouncementsNotificationsBadge", false)
    }

    companion object {
        private const val PAGE_SIZE = 10
    }
}
