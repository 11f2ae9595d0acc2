/*
 * Binds one HelpContact to a help-contacts row. The avatar icon and its background tint are chosen
 * by an exact, case-sensitive match on the contact's title, and every branch fills the name and
 * number views from the title and contact number.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.HelpContact

class HelpContactsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each view is looked up once, on first access, and the same reference is reused for every
     * later bind of this recycled holder.
     */
    private val avatar: ImageView by lazy { itemView.findViewById<ImageView>(ae.gov.dha.covid19.R.id.avatar) }
    private val tvName: TextView by lazy { itemView.findViewById<TextView>(R.id.tvName) }
    private val tvContactNumber: TextView by lazy { itemView.findViewById<TextView>(R.id.tvContactNumber) }

    fun bind(item: HelpContact) {
        // Example: the title "Ambulance" shows ic_ambulance on colorRedBg, while "ambulance" or
        // any other unlisted title falls through to ic_hospital on colorBlueBg; "DHA" and "Dubai
        // Police" both use colorGreyBg.
        when (item.title) {
            "DHA" -> {
                avatar.setImageResource(R.drawable.ic_dha)
                avatar.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.colorGreyBg))
                tvName.text = item.title
                tvContactNumber.text = item.contactNumber
            }
            "Ambulance" -> {
                avatar.setImageResource(R.drawable.ic_ambulance)
                avatar.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.colorRedBg))
                tvName.text = item.title
                tvContactNumber.text = item.contactNumber
            }
            "Dubai Police" -> {
                avatar.setImageResource(R.drawable.ic_police)
                avatar.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.colorGreyBg))
                tvName.text = item.title
                tvContactNumber.text = item.contactNumber
            }
            else -> {
                avatar.setImageResource(R.drawable.ic_hospital)
                avatar.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.colorBlueBg))
                tvName.text = item.title
                tvContactNumber.text = item.contactNumber
            }
        }
    }
}
