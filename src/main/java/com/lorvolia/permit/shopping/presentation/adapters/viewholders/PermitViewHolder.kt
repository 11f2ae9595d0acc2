/*
 * Fills a mall row with the mall's title, address and address detail. The request-permit text and
 * the more icon are exposed publicly but get no listener here, so whatever holds this holder must
 * attach their click handling.
 */
package com.lorvolia.permit.shopping.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.domain.models.Mall

class PermitViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val tvMallName by lazy { itemView.findViewById<CustomTextView>(R.id.tvMallName) }
    private val tvMallAddress by lazy { itemView.findViewById<CustomTextView>(R.id.tvMallAddress) }
    private val tvMallLocation by lazy { itemView.findViewById<CustomTextView>(R.id.tvMallLocation) }
    val tvRequestShoppingPermit by lazy { itemView.findViewById<CustomTextView>(R.id.tvRequestShoppingPermit) }
    val ivMore by lazy { itemView.findViewById<ImageView>(R.id.ivMore) }

    fun bind(
        mall: Mall
    ) {
        tvMallName.text = mall.title
        tvMallAddress.text = mall.address
        tvMallLocation.text = mall.addressDetail
    }

}
