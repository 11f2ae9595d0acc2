/*
 * Shows Inquiry items in a RecyclerView. Each row is inflated from item_inquiry and filled by
 * InquiryViewHolder. A tap anywhere on the row sends the tapped view and its item to the callback
 * given at construction.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Inquiry
import com.lorvolia.corona.presentation.adapters.viewholders.InquiryViewHolder

class InquiresAdapter(
    private val mCallback: (View, Inquiry) -> Unit
) :
    BaseRecyclerAdapter<Inquiry, InquiryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InquiryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_inquiry, parent, false)
        return InquiryViewHolder(view)
    }

    override fun onBindViewHolder(holder: InquiryViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // The listener is replaced on every bind, so a recycled row reports the item it shows now,
        // not the one it showed before.
        holder.itemView.setOnClickListener { mCallback(it, item) }
    }

}
