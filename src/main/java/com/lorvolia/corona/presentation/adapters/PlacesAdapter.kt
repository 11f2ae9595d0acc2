/*
 * Shows Place items as cards inflated from item_place and filled by PlaceViewHolder. The card
 * width and height can be forced from code, and a tap on a card sends the view and its item to the
 * callback.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Place
import com.lorvolia.corona.presentation.adapters.viewholders.PlaceViewHolder

class PlacesAdapter(
    var cardWidth: Int = -1,
    var cardHeight: Int = -1,
    private val mCallback: (View, Place) -> Unit
) : BaseRecyclerAdapter<Place, PlaceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_place, parent, false)
        // Inflating with the parent as root, without attaching, gives the view layout params of
        // the parent's type, and those are edited here.
        val lp = view.layoutParams

        // -1 keeps the size from the layout
        if (cardWidth != -1) {
            lp.width = cardWidth
        }

        if (cardHeight != -1) {
            lp.height = cardHeight
        }
        // Assigning the params back makes the view lay out with the new size.
        view.layoutParams = lp
        return PlaceViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // The item is captured at bind time, so a tap reports the item that was bound last, even
        // if the list changed without a rebind.
        holder.itemView.setOnClickListener { mCallback(it, item) }
    }
}
