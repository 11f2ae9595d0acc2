package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.UserHealthCard
import com.lorvolia.corona.presentation.adapters.viewholders.HealthCardViewHolder

/**
 * Adapter to Show the Health Cards on the Medical Reports Page
 *
 * @property mCallback The Callback method/function/lambda to detect the Health Card Item click (It Include a minor tap)
 *
 */
class HealthCardAdapter(
    var cardWidth: Int = -1,
    var cardHeight: Int = -1,
    private val mCallback: (view: View, userHealthCard: UserHealthCard) -> Unit
): BaseRecyclerAdapter<UserHealthCard, HealthCardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HealthCardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_health_card_v2, parent, false )
        val layoutParams = view.layoutParams
        // -1 keeps the width or height from item_health_card_v2; any other value replaces it in
        // pixels. Example: cardHeight 200 makes each card 200 px tall.
        if (cardWidth != -1)
            layoutParams.width = cardWidth
        if (cardHeight != -1)
            layoutParams.height = cardHeight
        // The params are set back so the changed size is applied at the next layout.
        view.layoutParams = layoutParams
        return HealthCardViewHolder(view)
    }

    override fun onBindViewHolder(holder: HealthCardViewHolder, position: Int) {
        val healthCard = getItems()[position]
        holder.bind(healthCard)
        // Reset on each bind so a recycled card reports the health card it shows now.
        holder.itemView.setOnClickListener {
            mCallback(it, healthCard)
        }
    }

}
