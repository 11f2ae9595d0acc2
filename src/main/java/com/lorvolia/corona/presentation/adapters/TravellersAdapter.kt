/*
 * Lists TravellerInfo entries as rows inflated from item_family_taveling_along. Each row has
 * separate edit and delete icons, and each icon passes its view and the row's traveller to its own
 * callback. The row itself gets no click listener here.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.TravellerInfo
import com.lorvolia.corona.presentation.adapters.viewholders.TravelingFamilyMemberViewHolder

class TravellersAdapter(
    private val mEditCallback: (View, TravellerInfo) -> Unit,
    private val mDeleteCallback: (View, TravellerInfo) -> Unit
) :
    BaseRecyclerAdapter<TravellerInfo, TravelingFamilyMemberViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TravelingFamilyMemberViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_family_taveling_along, parent, false)
        return TravelingFamilyMemberViewHolder(view)
    }

    override fun onBindViewHolder(holder: TravelingFamilyMemberViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // Both icon listeners are set on every bind, so a recycled row edits or deletes the
        // traveller it currently shows.
        holder.ivEdit.setOnClickListener { mEditCallback(it, item) }
        holder.ivDelete.setOnClickListener { mDeleteCallback(it, item) }
    }
}
