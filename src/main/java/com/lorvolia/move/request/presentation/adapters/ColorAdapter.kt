/*
 * Shows vehicle colors as item_vehicle_color rows. Each row's holder renders its color using the
 * language code given at construction. A tap on the row passes the view, the color and the
 * position to the callback.
 */
package com.lorvolia.move.request.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.move.request.R
import com.lorvolia.move.request.domain.models.VehicleColor
import com.lorvolia.move.request.presentation.adapters.viewholders.ColorViewHolder

class ColorAdapter(private val mCallback: (view: View, item: VehicleColor, position: Int) -> Unit, val languageCode:String) :
    BaseRecyclerAdapter<VehicleColor, ColorViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_vehicle_color, parent, false)
        return ColorViewHolder(view)
    }

    /**
     * The row's item is read from the base adapter's current items by position. The click listener
     * is set again on every bind, so a recycled row reports its latest item.
     */
    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val context = holder.itemView.context
        val item = getItems()[position]
        holder.bind(item,languageCode)
        holder.itemView.setOnClickListener {
            mCallback(it, item, position)
        }
    }
}
