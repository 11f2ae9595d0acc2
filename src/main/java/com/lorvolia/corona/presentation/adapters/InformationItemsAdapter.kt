/*
 * Shows Education items as cards and reports taps through mCallback with the view, the item and
 * its bound position. The card size is applied once, when each view holder is created, and
 * recycled views keep that size. cardWidth and cardHeight are val, so the size stays the same for
 * the adapter's whole life.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Education
import com.lorvolia.corona.presentation.adapters.viewholders.InformationItemViewHolder

/**
 * Adapter to Show the Information Educations on the Information Page
 *
 * @property mCallback The Callback method/function/lambda to detect the Information Educations Item click (It Include a minor tap)
 *
 */
class InformationItemsAdapter(
    val cardWidth: Int = -1,
    val cardHeight: Int = -1,
    val mCallback: (view: View, card: Education, position: Int) -> Unit
) : BaseRecyclerAdapter<Education, InformationItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InformationItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_information, parent, false)
        val layoutParams = view.layoutParams
        // A value of -1 leaves the layout's own size in place.
        if (cardWidth != -1)
            layoutParams.width = cardWidth
        if (cardHeight != -1)
            layoutParams.height = cardHeight
        view.layoutParams = layoutParams
        return InformationItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: InformationItemViewHolder, position: Int) {
        val card = getItems()[position]
        holder.bind(card)
        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound. It stays accurate only until the
            // list changes without this row being rebound.
            mCallback(it, card, position)
        }
    }

}
