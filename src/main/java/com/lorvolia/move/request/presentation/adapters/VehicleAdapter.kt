/*
 * Lists vehicles as item_car rows. Every row action goes through one callback that receives an
 * integer action code along with the view, the vehicle and the position.
 */
package com.lorvolia.move.request.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.move.request.R
import com.lorvolia.move.request.domain.models.Vehicle
import com.lorvolia.move.request.presentation.adapters.viewholders.VehicleViewHolder

class VehicleAdapter(internal val mCallback: (view: View, item: Vehicle, action:Int, position: Int) -> Unit) : BaseRecyclerAdapter<Vehicle , VehicleViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_car, parent, false)
        return VehicleViewHolder(view)
    }

    override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {
        val context = holder.itemView.context
        val item = getItems()[position]
        holder.bind(item)
        // Action codes: 400 edit, 401 delete, 402 request move permit, 403 details
        holder.tvRequestMovePermit.setOnClickListener {
            mCallback(it,item, 402, position)
        }

        // A tap anywhere else on the row sends code 403, while the permit text has its own
        // listener that sends 402.
        holder.itemView.setOnClickListener {
            mCallback(it,item, 403, position)
        }

        // Each tap on the more icon builds a new PopupMenu from menu_car, anchored to that icon.
        // Edit and delete send codes 400 and 401, and the callback receives the icon view, not the
        // menu item.
        holder.ivMore.setOnClickListener { view ->
            val popupMenu = PopupMenu(context, holder.ivMore)
            popupMenu.inflate(R.menu.menu_car)
            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.action_edit -> {
                        mCallback(view, item, 400, position)
                    }

                    R.id.action_delete -> {
                        mCallback(view, item, 401, position)
                    }
                }
                // Returning true marks every menu click as handled, including ids other than edit
                // and delete, which send no callback.
                true
            }
            popupMenu.show()
        }
    }
}
