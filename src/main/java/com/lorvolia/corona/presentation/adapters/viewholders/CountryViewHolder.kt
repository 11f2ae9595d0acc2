/*
 * Binds a country to a picker row. The row shows the calling code and the localized name in one
 * line, the flag as text and a tick when the country is selected.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Country

class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvName by lazy { itemView.findViewById<CustomTextView>(R.id.tvName) }
    /**
     * Despite its prefix this is a TextView, and the flag is shown as text.
     */
    private val ivFlag by lazy { itemView.findViewById<TextView>(R.id.ivFlag) }
    private val ivTick by lazy { itemView.findViewById<ImageView>(R.id.ivTick) }

    fun bind(country: Country) {
        // A calling code of 44 gives "(+44) " followed by the localized name.
        tvName.text = "(+${country.toCallingCode()}) ${country.toLocaleName()}"
        ivFlag.text = country.flag.toString()
        // INVISIBLE keeps the tick's space, so names stay aligned whether or not the row is
        // selected.
        ivTick.visibility = if (country.isSelected) View.VISIBLE else View.INVISIBLE
    }
}
