/*
 * Builds a paged list on PagedListActivity. This class supplies the adapter, the title, the
 * request for a page and how to read rows and the total from a response. The view model's resource
 * LiveData feeds each answer back to showPage.
 */
package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Announcement
import com.lorvolia.corona.domain.responses.AnnouncementResponse
import com.lorvolia.corona.presentation.adapters.AnnouncementsAdapter
import com.lorvolia.corona.presentation.viewmodels.AnnouncementsViewModel

/**
 * The announcements, newest first and ten a page; a tap opens the announcement in
 * ArticleDetailActivity. The callers clear the unread badge before they open this screen.
 */
class AnnouncementListActivity : PagedListActivity<Announcement, AnnouncementResponse>() {
    private val announcementsViewModel: AnnouncementsViewModel by viewModels()

    /**
     * The click sends only the id and the type, so ArticleDetailActivity fetches the announcement
     * itself by id.
     */
    override val adapter = AnnouncementsAdapter { _, announcement ->
        val extras = Bundle()
        extras.putString("ArticleId", announcement.id)
        extras.putString("ArticleType", "ANNOUNCEMENTS")
        start(ArticleDetailActivity::class, this, extras)
    }
    override val titleRes = R.string.lbl_announcements

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is registered before load(0), so the first page's answer reaches showPage.
        announcementsViewModel.resource.observe(this, Observer { showPage(it) })
        load(0)
    }

    /**
     * Pages start at 0, as load(0) shows. Each page asks for 10 items in the current app language.
     */
    override fun request(page: Int) =
        announcementsViewModel.getAnnouncementsList(BaseActivity.CURRENT_LANG, size = 10, page = page)

    override fun rows(response: AnnouncementResponse) = response.announcements

    override fun total(response: AnnouncementResponse) = response.total
}
