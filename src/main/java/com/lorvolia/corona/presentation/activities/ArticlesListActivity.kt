package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.corona.R
import com.lorvolia.corona.app.Consts
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.domain.responses.ArticleResponse
import com.lorvolia.corona.presentation.adapters.ArticlesAdapter
import com.lorvolia.corona.presentation.viewmodels.PressReleasesViewModel

/**
 * The press releases, newest first and ten a page. The filter screen picks the language, the
 * title text and the day they are released since; a tap opens the release in
 * ArticleDetailActivity.
 */
class ArticlesListActivity : PagedListActivity<Article, ArticleResponse>() {
    private val pressReleasesViewModel: PressReleasesViewModel by viewModels()

    override val adapter = ArticlesAdapter({ _, article ->
        val extras = Bundle()
        extras.putString("ArticleId", article.id)
        // The detail screen reads these two keys; the type tells it the id is a press release.
        extras.putString("ArticleType", "PRESS_RELEASE")
        start(ArticleDetailActivity::class, this, extras)
    })
    override val titleRes = R.string.lbl_press_releases

    // Null until the filter screen sets them; the language then falls back to the app's.
    private var language: String? = null
    private var text: String? = null
    private var since: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every page, the first and the later ones, comes back through this one LiveData; showPage
        // tells them apart by the page last asked for.
        pressReleasesViewModel.resource.observe(this, Observer { showPage(it) })
        load(0)
    }

    /**
     * A null language falls back to the app's current language on each request, so a reset filter
     * follows the app. Ten rows a page, and totalCount ends the paging.
     */
    override fun request(page: Int) = pressReleasesViewModel.getPressReleasesList(
        language ?: BaseActivity.CURRENT_LANG, text, since, size = 10, page = page
    )

    override fun rows(response: ArticleResponse) = response.articles

    override fun total(response: ArticleResponse) = response.totalCount

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_articles, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter) {
            startForResult(FilterActivity::class, this, Consts.REQ_CODE_FILTER)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** FilterActivity answers with every filter, null where none was chosen; Reset clears them. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled filter screen gives no RESULT_OK, so the filters and the rows shown stay as
        // they were.
        if (requestCode == Consts.REQ_CODE_FILTER && resultCode == Activity.RESULT_OK && data != null) {
            language = data.getStringExtra(Consts.EXTRAS_LANGUAGE)
            text = data.getStringExtra(Consts.EXTRAS_TITLE)
            since = data.getStringExtra(Consts.EXTRAS_SINCE)
            // New filters start again from page 0, which replaces the rows instead of appending to
            // them.
            load(0)
        }
    }
}
