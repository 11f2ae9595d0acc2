/*
 * Lists one mall's permits, each row inflated from item_shopping_permit_status and bound by
 * PermitByMallViewHolder with the permit and the mall given at construction. Only the QR image has
 * a listener, so the callback gets code 402 with the permit and position, and taps elsewhere on
 * the row send nothing.
 */
package com.lorvolia.permit.shopping.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.domain.models.Mall
import com.lorvolia.permit.shopping.domain.models.Permit
import com.lorvolia.permit.shopping.presentation.adapters.viewholders.PermitByMallViewHolder

class PermitsByMallAdapter(private val mCallback: (view: View, permit: Permit, type: Int, position:Int) -> Unit, private val mall: Mall)
    : BaseRecyclerAdapter<Permit, PermitByMallViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermitByMallViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_shopping_permit_status, parent, false)
        return PermitByMallViewHolder(view)
    }

    override fun onBindViewHolder(holder: PermitByMallViewHolder, position: Int) {
        val context: Context = holder.itemView.context
        val permit = items[position]
        // Every row shares the same mall, so showing another mall's permits needs a new adapter.
        holder.bind(mall = mall, permit = permit)
        // 402: QR code clicked
        holder.ivQRCode.setOnClickListener {
            mCallback.invoke(it, permit, 402, position)
        }
    }

}
