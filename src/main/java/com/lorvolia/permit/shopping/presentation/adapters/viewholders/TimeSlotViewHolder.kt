/*
 * Shows one time slot row with its title, its open-to-close range and a tick when the slot is
 * selected.
 */
package com.lorvolia.permit.shopping.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.domain.models.TimeSlot

class TimeSlotViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val tvSlotTitle by lazy { itemView.findViewById<CustomTextView>(R.id.tvSlotTitle) }
    private val tvSlotTime by lazy { itemView.findViewById<CustomTextView>(R.id.tvSlotTime) }
    private val ivTick by lazy { itemView.findViewById<ImageView>(R.id.ivTick) }

    fun bind(
        timeSlot: TimeSlot
    ) {
        // The title comes from the nested timeSlot object, not from this slot's own fields.
        tvSlotTitle.text = timeSlot.timeSlot.title
        // An open of "10:00" and a close of "11:00" show as "10:00 - 11:00".
        tvSlotTime.text = "${timeSlot.open} - ${timeSlot.close}"

        // INVISIBLE keeps the tick's space, so the row's layout does not shift when selection
        // toggles.
        ivTick.visibility = if (timeSlot.isSelected) View.VISIBLE else View.INVISIBLE
    }

}
