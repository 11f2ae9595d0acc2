/*
 * Lists TravelRequest items as rows inflated from item_travel_history and filled by
 * TravelHistoryViewHolder. A tap on any row sends the view and that request to the callback, which
 * decides what happens next.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.TravelRequest
import com.lorvolia.corona.presentation.adapters.viewholders.TravelHistoryViewHolder

class TravelHistoryAdapter(private val mCallback: (View, TravelRequest) -> Unit) :
    BaseRecyclerAdapter<TravelRequest, TravelHistoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TravelHistoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_travel_history, parent, false)
        return TravelHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: TravelHistoryViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // The item is captured when the row is bound, so a recycled row reports the request it now
        // shows.
        holder.itemView.setOnClickListener { mCallback(it, item) }
    }
}
