/*
 * Lists time slots in rows inflated from item_time_slot and filled by TimeSlotViewHolder. A tap
 * anywhere on a row passes the view, the slot and its position to the constructor callback, with
 * no type code as in the permit adapters.
 */
package com.lorvolia.permit.shopping.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.domain.models.TimeSlot
import com.lorvolia.permit.shopping.presentation.adapters.viewholders.TimeSlotViewHolder

class TimeSlotsAdapter(private val mCallback: (view: View, timeslot: TimeSlot, position:Int) -> Unit)
    : BaseRecyclerAdapter<TimeSlot, TimeSlotViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_time_slot, parent, false)
        return TimeSlotViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimeSlotViewHolder, position: Int) {
        val timeSlot = items[position]
        holder.bind(timeSlot)
        // A rebind sets a fresh listener, replacing the one left from the row's previous slot.
        holder.itemView.setOnClickListener {
            mCallback.invoke(it, timeSlot, position)
        }
    }

}
