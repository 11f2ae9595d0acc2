/*
 * Shows one article from one of three sources, chosen in onCreate: a parcelled Article shown at
 * once, an announcement fetched by id, or else a press release or global update fetched by id. The
 * fetch branches observe a view model's LiveData before calling it, and whenLoaded turns each
 * emission into the progress bar, the content or an error toast. Every path ends in show, which
 * fills the title, body, date and banner.
 */
package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.isImage
import com.lorvolia.base.utils.extensions.isValidUrl
import com.lorvolia.base.utils.extensions.isVideo
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.presentation.viewmodels.AnnouncementsViewModel
import com.lorvolia.corona.presentation.viewmodels.PressReleasesViewModel
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.activity_article_detail.*

/**
 * One press release, global update or announcement. Either the whole "Article" comes with the
 * intent, or "ArticleId" with "ArticleType" (PRESS_RELEASE, GLOBAL_UPDATE or ANNOUNCEMENTS, as a
 * notification names it) and the item is fetched. The result is always RESULT_OK, which tells a
 * screen opened from a notification to go on to the dashboard.
 */
class ArticleDetailActivity : AppBaseActivity() {
    // Only one of the two view models is used per launch, depending on the type.
    private val pressReleasesViewModel: PressReleasesViewModel by viewModels()
    private val announcementsViewModel: AnnouncementsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The result is set before anything loads, so it holds even when loading fails or the user
        // leaves early.
        setResult(Activity.RESULT_OK)

        // A parcelled Article wins over ArticleId and ArticleType when both are present.
        val article = intent.getParcelableExtra<Article>("Article")
        // Missing extras become "". With no Article and no type, the else branch then requests a
        // press release with an empty id.
        val id = intent.getStringExtra("ArticleId") ?: ""
        val type = intent.getStringExtra("ArticleType") ?: ""
        val language = BaseActivity.CURRENT_LANG
        when {
            // This path always uses the global updates title. The date falls back to createdAt
            // when releaseDate is null.
            article != null -> {
                title = getString(R.string.lbl_global_updates)
                show(article.title, article.detail, article.bannerUrl, article.releaseDate ?: article.createdAt)
            }
            // The comparison ignores case, so "announcements" also matches.
            type.equals("ANNOUNCEMENTS", true) -> {
                title = getString(R.string.lbl_announcements)
                announcementsViewModel.announcement.observe(this, Observer {
                    // Announcements pass no banner, so show hides ivBanner.
                    whenLoaded(it) { announcement ->
                        show(announcement.title, announcement.message, null, announcement.createdAt)
                    }
                })
                announcementsViewModel.getAnnouncementsById(id, language)
            }
            else -> {
                // Any other type, including PRESS_RELEASE or an empty one, loads a press release.
                val isGlobalUpdate = type.equals("GLOBAL_UPDATE", true)
                title = getString(if (isGlobalUpdate) R.string.lbl_global_updates else R.string.lbl_press_releases)
                pressReleasesViewModel.articleDetailResource.observe(this, Observer {
                    whenLoaded(it) { detail ->
                        show(detail.title?.toLocalized(language), detail.detail?.toLocalized(language), detail.banner, detail.releaseDate)
                    }
                })
                // The request is made after the observer is attached in the branch above.
                if (isGlobalUpdate) pressReleasesViewModel.getGlobalUpdateById(id, language)
                else pressReleasesViewModel.getPressReleasesById(id, language)
            }
        }
    }

    // LOADING shows the progress bar and stops there. Any other status hides the bar. SUCCESS with
    // data calls onLoaded, while SUCCESS with null data, or any other status, shows the error
    // toast.
    private fun <T> whenLoaded(resource: Resource<T>, onLoaded: (T) -> Unit) {
        if (resource.status == Resource.Status.LOADING) {
            progressBar.show()
            return
        }
        progressBar.gone()
        val data = resource.data
        if (resource.status == Resource.Status.SUCCESS && data != null) onLoaded(data) else showErrorToast(resource)
    }

    /** A banner that is an image is shown; one that is a video plays on a tap; without one it is hidden. */
    private fun show(heading: String?, body: String?, banner: String?, date: String?) {
        tvTitle.text = heading
        tvDescription.text = body
        // The input pattern expects an ISO timestamp with milliseconds and a literal Z. In the
        // output, '' writes a literal apostrophe before the two-digit year.
        tvDateTime.text = DateUtils.format(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM d, ''yy | hh:mm a")
        // A null banner still gives the bare base URL, so the next check tests banner itself
        // before the URL.
        val url = ApiManger.BASE_URL_ASSETS + (banner ?: "")
        when {
            // The cases are checked in order. An empty banner or an invalid URL hides the view
            // before any extension test.
            banner.isNullOrEmpty() || !url.isValidUrl() -> ivBanner.gone()
            // Extensions are read before any '?', so "a.png?x=1" counts as an image.
            url.isImage() -> ImageLoader.getInstance().displayImage(url, ivBanner, AppController.instance.displayImageOptions)
            // A video banner loads no image and stays visible. A tap hands the URL to
            // VideoPlayerActivity.
            url.isVideo() -> ivBanner.setOnClickListener { VideoPlayerActivity.play(this, url) }
            else -> ivBanner.gone()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like back, so the caller receives the RESULT_OK set in onCreate.
        onBackPressed()
        return true
    }
}
