/*
 * Binds one TravellerInfo to a list row with name, passport number, date of birth and gender, and
 * exposes its edit and delete icons. Views are found lazily on first access. bind reformats the
 * birth date to "MMM d, yyyy" and maps the gender string to a localized label.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.TravellerInfo

class TravelingFamilyMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvName by lazy { itemView.findViewById<CustomTextView>(R.id.tvTravellerName) }
    private val tvPassportNumber by lazy { itemView.findViewById<CustomTextView>(R.id.tvPassportNumber) }
    private val tvDateOfBirth by lazy { itemView.findViewById<CustomTextView>(R.id.tvDateOfBirth) }
    private val tvGender by lazy { itemView.findViewById<CustomTextView>(R.id.tvGender) }
    /**
     * Public, unlike the text views, so code holding this holder can reach the icons.
     */
    val ivEdit by lazy { itemView.findViewById<ImageView>(R.id.ivEdit) }
    val ivDelete by lazy { itemView.findViewById<ImageView>(R.id.ivDelete) }

    fun bind(traveller: TravellerInfo) {
        // First and last name are joined with a single space.
        tvName.text = "${traveller.firstName} ${traveller.lastName}"
        tvPassportNumber.text = traveller.passportNumber

        // The date is set only when DOB is non-empty and formats to a non-empty string; otherwise
        // tvDateOfBirth keeps its previous text.
        if (traveller.DOB.isNotEmpty()) {
            val dob = DateUtils.format(
                traveller.DOB,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "MMM d, yyyy"
            )

            if (dob.isNotEmpty())
                tvDateOfBirth.text = dob
        }

        if (traveller.gender.isNotEmpty()) {
            // The check is case-sensitive: "male" shows male, but "Male" or any other non-empty
            // value shows female.
            if (traveller.gender.startsWith("m"))
                tvGender.text = itemView.context.getString(R.string.lbl_male)
            else
                tvGender.text = itemView.context.getString(R.string.lbl_female)
        } else
            tvGender.text = "--"

    }
}
