/*
 * Shows a Region's name in the single text view of a recycled list row.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Region

class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Looked up once on first access and reused on later binds.
     */
    private val tvName: CustomTextView by lazy { itemView.findViewById(R.id.tvName) }
    fun bind(item: Region) {
        tvName.text = item.name
    }
}
