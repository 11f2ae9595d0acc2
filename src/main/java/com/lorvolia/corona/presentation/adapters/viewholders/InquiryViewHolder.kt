/*
 * Holds an inquiry row's title, description and date views, each found lazily on first access.
 * Binding sets all three to empty text, so no text from a previously bound item stays on a
 * recycled row.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Inquiry

class InquiryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvTitle: CustomTextView by lazy { itemView.findViewById<CustomTextView>(com.scanlibrary.R.id.tvTitle) }
    private val tvDescription: CustomTextView by lazy { itemView.findViewById<CustomTextView>(ae.gov.dha.covid19.R.id.tvDescription) }
    private val tvDate: CustomTextView by lazy { itemView.findViewById<CustomTextView>(R.id.tvDate) }

    fun bind(inquiry: Inquiry) {
        tvTitle.text = ""
        tvDescription.text = ""
        tvDate.text = ""
    }
}
