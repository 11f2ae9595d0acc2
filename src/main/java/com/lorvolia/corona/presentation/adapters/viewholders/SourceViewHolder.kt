/*
 * Fills a list row with a source's localized title and the number of records for that source.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.SourceStats

class SourceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvName: CustomTextView by lazy { itemView.findViewById(R.id.tvName) }
    private val tvCount: CustomTextView by lazy { itemView.findViewById(R.id.tvRecordsCount) }

    fun bind(stats: SourceStats) {
        // The title is localized with the language held in BaseActivity.CURRENT_LANG at the moment
        // bind runs, so rows bound after a language change pick up the new value.
        tvName.text = stats.source.title.toLocalized(BaseActivity.CURRENT_LANG)
        tvCount.text = stats.count.toString()
    }
}
