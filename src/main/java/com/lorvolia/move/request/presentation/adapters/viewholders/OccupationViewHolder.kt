/*
 * Binds one occupation row in a RecyclerView, showing its title and a tick only when the item is
 * selected. INVISIBLE keeps the tick's space, so titles stay aligned whether the row is selected
 * or not.
 */
package com.lorvolia.move.request.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.move.request.R
import com.lorvolia.move.request.domain.models.Occupation

class OccupationViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    private val tvTitle by lazy { itemView.findViewById<CustomTextView>(R.id.tvTitle) }
    private val ivTick by lazy { itemView.findViewById<ImageView>(R.id.ivTick) }

    fun bind(occupation: Occupation) {
        tvTitle.text = occupation.title
        ivTick.visibility = if (occupation.isSelected) View.VISIBLE else View.INVISIBLE
    }
}
