/*
 * Lists move requests as item_permit_status rows, each bound by PermitViewHolder. A tap hands the
 * view and the MoveRequest to the callback, with no position passed.
 */
package com.lorvolia.move.request.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.move.request.R
import com.lorvolia.move.request.domain.models.MoveRequest
import com.lorvolia.move.request.presentation.adapters.viewholders.PermitViewHolder

class PermitsAdapter(
    private val mCallback: (view: View, item: MoveRequest) -> Unit
) : BaseRecyclerAdapter<MoveRequest, PermitViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermitViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_permit_status, parent, false)
        return PermitViewHolder(view)
    }

    /**
     * The listener captures the item read at bind time, so a click reports the request shown when
     * the row was last bound.
     */
    override fun onBindViewHolder(holder: PermitViewHolder, position: Int) {
        val item = getItems()[position]
        holder.bind(item)
        holder.itemView.setOnClickListener {
            mCallback(it, item)
        }
    }
}
