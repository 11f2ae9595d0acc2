/*
 * Inflates article banner rows for a RecyclerView, optionally forcing each row's width or height,
 * and binds the article at each position from the base adapter's item list. Taps on a whole row
 * are passed to mCallback with the tapped view and that article.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.presentation.adapters.viewholders.ArticleViewHolder

/**
 * Adapter to Show the Articles on the Article Page
 *
 * @property mCallback The Callback method/function/lambda to detect the Article click (It Include a minor tap)
 *
 */
class ArticlesAdapter(
    private val mCallback: (view: View, article: Article) -> Unit,
    var cardWidth: Int = -1,
    var cardHeight: Int = -1
): BaseRecyclerAdapter<Article, ArticleViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_article_banner, parent, false)
        val layoutParams = view.layoutParams
        // A value of -1 keeps the size from the layout file, so MATCH_PARENT, which is also -1,
        // cannot be requested here. Any other value, such as 300, overrides that dimension in
        // pixels.
        if (cardWidth != -1)
            layoutParams.width = cardWidth
        if (cardHeight != -1)
            layoutParams.height = cardHeight
        view.layoutParams = layoutParams
        return ArticleViewHolder(view)
    }

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        val article = getItems()[position]
        holder.bind(article)
        holder.itemView.setOnClickListener {
            mCallback(it, article)
        }
    }
}
