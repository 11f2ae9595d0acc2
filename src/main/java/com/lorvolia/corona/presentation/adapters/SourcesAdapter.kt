/*
 * Lists SourceStats items in cards inflated from layout_card_source and filled by
 * SourceViewHolder. A tap on a card passes the view and its stats to the callback given at
 * construction.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.SourceStats
import com.lorvolia.corona.presentation.adapters.viewholders.SourceViewHolder

class SourcesAdapter(
    val mCallback: (View, SourceStats) -> Unit
) : BaseRecyclerAdapter<SourceStats, SourceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The parent supplies the layout params but the view is not attached here, because the
        // RecyclerView attaches the holder's view itself.
        val view = inflater.inflate(R.layout.layout_card_source, parent, false)
        return SourceViewHolder(view)
    }

    override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // Each bind sets a new listener, which replaces the one left on a recycled card.
        holder.itemView.setOnClickListener { mCallback(it, item) }
    }
}
