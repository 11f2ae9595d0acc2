/*
 * Shows Region items as cards inflated from item_region and filled by RegionViewHolder. An
 * optional fixed width or height overrides the layout's size when each card is created, and a tap
 * sends the view and its region to the callback.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Region
import com.lorvolia.corona.presentation.adapters.viewholders.RegionViewHolder

class RegionAdapter(
    var cardWidth: Int = -1,
    var cardHeight: Int = -1,
    private val mCallback: (View, Region) -> Unit
) :
    BaseRecyclerAdapter<Region, RegionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_region, parent, false)
        val lp = view.layoutParams
        // -1 keeps the size from the layout
        if (cardWidth != -1) {
            lp.width = cardWidth
        }
        if (cardHeight != -1) {
            lp.height = cardHeight
        }
        // Assigning the edited params back applies the forced size before the holder is returned.
        view.layoutParams = lp
        return RegionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // The click listener is reset on each bind, so reused cards report their current region.
        holder.itemView.setOnClickListener { mCallback(it, item) }
    }

}
