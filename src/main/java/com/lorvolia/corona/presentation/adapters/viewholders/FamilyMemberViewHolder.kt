/*
 * Shows one family member's name, phone and relation as text in a list row. Each view is looked up
 * on first use and then kept for the holder's lifetime.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.responses.FamilyMember

class FamilyMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvName by lazy { itemView.findViewById<CustomTextView>(R.id.tvName) }
    private val tvContact by lazy { itemView.findViewById<CustomTextView>(R.id.tvContact) }
    private val tvRelation by lazy { itemView.findViewById<CustomTextView>(R.id.tvRelation) }
    /**
     * Public, unlike the text views, so code outside the holder can reach the call icon; `bind`
     * never touches it.
     */
    val ivCallIcon by lazy { itemView.findViewById<ImageView>(R.id.ivCallIcon) }

    fun bind(familyMember: FamilyMember) {
        tvName.text = familyMember.name
        tvContact.text = familyMember.phone
        tvRelation.text = familyMember.relation
    }
}
