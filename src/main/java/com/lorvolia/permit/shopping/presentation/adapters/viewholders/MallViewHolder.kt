/*
 * Holds one mall row, finding the title text and tick image once on first use and reusing them on
 * each bind.
 */
package com.lorvolia.permit.shopping.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.domain.models.Mall

class MallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvTitle: CustomTextView by lazy {
        itemView.findViewById<CustomTextView>(R.id.tvTitle)
    }

    private val ivTick: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.ivTick)
    }

    fun bind(mall: Mall)
    {
        tvTitle.text = mall.title
        // INVISIBLE rather than GONE keeps the tick's space in the layout when the mall is not
        // selected.
        ivTick.visibility = if(mall.isSelected) View.VISIBLE else View.INVISIBLE
    }
}
