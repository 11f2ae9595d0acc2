package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import kotlinx.android.synthetic.main.activity_list.*

/**
 * A list screen over pages of rows from a server response: pull to refresh reloads page 0, and
 * scrolling to the last row fetches the next page until the list holds all the rows the server
 * counts.
 */
abstract class PagedListActivity<T, P> : AppBaseActivity() {

    protected abstract val adapter: BaseRecyclerAdapter<T, *>

    @get:StringRes
    protected abstract val titleRes: Int

    @get:LayoutRes
    protected open val layoutRes: Int = R.layout.activity_list

    private var page = 0

    /** Asks the view model for one page; the answer comes back through [showPage]. */
    protected abstract fun request(page: Int)

    protected abstract fun rows(response: P): List<T>

    /** How many rows the server holds in all; a screen without paging gives the page's size. */
    protected open fun total(response: P): Int = rows(response).size

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(titleRes)

        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only a downward scroll that reaches the end asks for more, and never while a
                // page is pending or once every row is in.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && !adapter.isLoading && !adapter.allItemsLoaded)
                    load(page + 1)
            }
        })
        swipeRefreshLayout.setOnRefreshListener { load(0) }
    }

    protected fun load(page: Int) {
        // The page is set before the request, so showPage knows whether the answer replaces or
        // appends.
        this.page = page
        adapter.setLoading(true)
        swipeRefreshLayout.isRefreshing = true
        request(page)
    }

    /** Page 0 replaces the rows and later pages append theirs; a failed page keeps the rows shown. */
    protected fun showPage(resource: Resource<P>) {
        // LOADING leaves the spinner and the loading flag as load() set them.
        if (resource.status == Resource.Status.LOADING) return
        adapter.setLoading(false)
        swipeRefreshLayout.isRefreshing = false
        val response = resource.data
        if (resource.status == Resource.Status.SUCCESS && response != null) {
            val rows = ArrayList(rows(response))
            if (page == 0) adapter.setItems(rows) else adapter.appendItems(rows)
            // With totalCount 25 at ten a page, page 2 brings the adapter to 25 rows and no
            // further page is asked for. An empty page also ends the paging, even if the count
            // says more.
            adapter.setAllItemsLoaded(rows.isEmpty() || adapter.itemCount >= total(response))
        } else if (resource.status == Resource.Status.EMPTY) {
            if (page == 0) adapter.setItems(arrayListOf())
            adapter.setAllItemsLoaded(true)
        } else {
            // The failed page is asked for again at the next scroll to the end.
            if (page > 0) page--
            showErrorToast(resource)
        }
        // Checked after every outcome, so a failed first load also shows the empty text.
        tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
