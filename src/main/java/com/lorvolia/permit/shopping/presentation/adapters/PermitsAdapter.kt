/*
 * Lists malls as permit rows inflated from item_permit and bound by PermitViewHolder. All taps go
 * to one callback, told apart by an int code: the request-permit text reports 402 and the rest of
 * the row reports 403, each with the mall and its bound position.
 */
package com.lorvolia.permit.shopping.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.domain.models.Mall
import com.lorvolia.permit.shopping.presentation.adapters.viewholders.PermitViewHolder

class PermitsAdapter(private val mCallback: (view: View, mall: Mall, type: Int, position:Int) -> Unit)
    : BaseRecyclerAdapter<Mall, PermitViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermitViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_permit, parent, false)
        return PermitViewHolder(view)
    }

    override fun onBindViewHolder(holder: PermitViewHolder, position: Int) {
        val context: Context = holder.itemView.context
        val mall = items[position]
        holder.bind(mall)
        // 402: request shopping permit
        holder.tvRequestShoppingPermit.setOnClickListener {
            mCallback.invoke(it, mall, 402, position)
        }

        // 403: item clicked
        holder.itemView.setOnClickListener {
            mCallback.invoke(it, mall, 403, position)
        }
    }

}
